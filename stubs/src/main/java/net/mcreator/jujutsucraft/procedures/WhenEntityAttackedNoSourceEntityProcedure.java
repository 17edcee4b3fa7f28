// Stand-in for the host mod's WhenEntityAttackedNoSourceEntityProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class WhenEntityAttackedNoSourceEntityProcedure {
    public static void execute(Event event, LevelAccessor world, DamageSource damagesource, Entity entity) {
        if (event != null && entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()))
            event.setCanceled(true);
    }
}
