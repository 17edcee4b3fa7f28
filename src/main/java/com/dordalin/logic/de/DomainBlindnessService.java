package com.dordalin.logic.de;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.util.OpenBarrierDomainAutoAttackRange;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Applies blindness effect to living entities within a domain expansion
 * when the domain is an open type (domain effect amplifier &gt; 0 or cnt2 &gt; 0)
 * and build has started (cnt1 == 2).
 */
public final class DomainBlindnessService {

    private static final double EPS = 1.0e-6D;

    private DomainBlindnessService() {}

    /**
     * When the domain build starts (cnt1 == 2.0) on an open-type domain,
     * applies a 2-second blindness effect to all living entities within
     * the (open-barrier expanded) domain radius around the domain center.
     */
    public static void applyBlindnessOnStart(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (!(world instanceof Level level) || level.m_5776_()) return;

        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
        // This fires only on the call where cnt1 equals 2, so blindness is applied once per build.
        if (Math.abs(cnt1 - 2.0D) > EPS) return;

        // Open domain: domain effect amplifier > 0, otherwise cnt2 > 0
        boolean openBarrier = false;
        if (entity instanceof LivingEntity living) {
            try {
                MobEffect domainEffect = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                if (domainEffect != null) {
                    MobEffectInstance inst = living.m_21124_(domainEffect);
                    if (inst != null && inst.m_19564_() > 0) {
                        openBarrier = true;
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (!openBarrier) {
            try {
                openBarrier = entity.getPersistentData().m_128459_("cnt2") > 0.0D;
            } catch (Throwable ignored) {}
        }

        if (!openBarrier) return;

        double baseRadius = DordaLinConfigs.getDomainExpansionRadius();
        double radius = OpenBarrierDomainAutoAttackRange.expandRadiusIfOpenBarrier(baseRadius, entity);
        // The radius is doubled here and halved again at the box below, so the box half-size is
        // the expanded radius. A non-positive radius skips everything.
        radius *= 2.0D;
        if (radius <= 0.0D) return;

        // Resolve domain center from persistent data, or fall back to entity position
        double centerX = entity.getPersistentData().m_128459_("x_pos_doma");
        double centerY = entity.getPersistentData().m_128459_("y_pos_doma");
        double centerZ = entity.getPersistentData().m_128459_("z_pos_doma");
        // An all-zero stored centre is treated as unset, so a domain centred exactly at the origin
        // uses the entity position instead.
        if (Math.abs(centerX) < 1e-6 && Math.abs(centerY) < 1e-6 && Math.abs(centerZ) < 1e-6) {
            centerX = entity.m_20185_();
            centerY = entity.m_20186_();
            centerZ = entity.m_20189_();
        }

        Vec3 center = new Vec3(centerX, centerY, centerZ);
        // The area is a box, not a sphere. For example, radius 16 covers 32 blocks per axis,
        // corners included.
        AABB area = new AABB(center, center).m_82400_(radius / 2.0D);

        for (LivingEntity target : level.m_45976_(LivingEntity.class, area)) {
            // The caster is not excluded. Only removed entities are skipped.
            if (target.m_213877_()) continue;
            // 40 ticks gives 2 seconds of blindness at amplifier 0, with no ambient flag and no
            // visible particles.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
        }
    }
}
