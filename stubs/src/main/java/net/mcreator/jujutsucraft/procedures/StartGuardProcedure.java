// Stand-in for the host mod's StartGuardProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class StartGuardProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null)
            return;
        if (entity.getPersistentData().m_128471_("PRESS_M") && entity instanceof LivingEntity _livEnt)
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), 20, 0, false, false));
    }
}
