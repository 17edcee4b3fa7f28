// Stand-in for the host mod's RangeAttackProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class RangeAttackProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity _livEnt))
            return;
        double chance = 0;
        if (_livEnt.m_21023_(JujutsucraftModMobEffects.ZONE.get()))
            chance = 2.0 * _livEnt.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19564_();
        boolean deep = _livEnt.m_21023_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        long roll = Math.round(Math.random() * 1000);
        if (roll / 1000.0 > 0.998 - chance / 100)
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), _livEnt.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()) ? 2000 : 200, 0, false, false));
    }
}
