// Stand-in for the host mod's DomainExpansionOnEffectActiveTickProcedure: a host procedure the mod calls or hooks; plain body (the host's own logic is not rebuilt).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class DomainExpansionOnEffectActiveTickProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        double power = entity.getPersistentData().m_128459_("DomainPower") + 0.5;
        entity.getPersistentData().m_128379_("DomainWinning", power > 0);
        entity.getPersistentData().m_128379_("Failed", !(power > 0));
        if (entity instanceof LivingEntity _livEnt) {
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 20, 0, false, false));
            _livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 20, 0, false, false, true));
        }
    }
}
