// Stand-in for the host mod's LogicConfilmDomainProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class LogicConfilmDomainProcedure {
    public static boolean execute(LevelAccessor world, Entity entity) {
        if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()))
            return _livEnt.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()).m_19564_() < 2;
        return true;
    }
}
