// Stand-in for the host mod's PlayerPhysicalAbilityProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;

public class PlayerPhysicalAbilityProcedure {
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        execute(event, event.player);
    }

    public static void execute(Entity entity) {
        execute(null, entity);
    }

    public static void execute(Event event, Entity entity) {
        if (!(entity instanceof LivingEntity _livEnt) || !_livEnt.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get()))
            return;
        // The host clamps armour at 30 and strength at 20 and rounds four attribute steps before the health step (its fifth rounding).
        double strength = Math.min(entity.getPersistentData().m_128459_("PhysicalStrength"), 20);
        double armor = Math.min(entity.getPersistentData().m_128459_("PhysicalArmor"), 30.0);
        long[] steps = {Math.round(strength / 4), Math.round(strength / 5), Math.round(armor / 4), Math.round(armor / 8)};
        long health = Math.round(strength / 2);
        if (entity.m_20194_() != null)
            entity.m_20194_().m_129892_().m_230957_(entity.m_20203_().m_81324_(), "effect give @s minecraft:health_boost infinite 0 true");
    }
}
