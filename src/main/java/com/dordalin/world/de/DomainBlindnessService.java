/*
 * Gives nearby living entities a short blindness when an open-barrier domain starts. The one
 * public method acts only on a Level where m_5776_ is false, and only when the caster's cnt1 is 2
 * and either an amplified DOMAIN_EXPANSION effect or a positive cnt2 marks the domain as open. It
 * then centres a cube on the stored domain position, or on the caster, and applies the effect to
 * each living entity inside that m_213877_ does not skip.
 */
package com.dordalin.world.de;

import com.dordalin.system.config.DordaLinConfigs;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Applies blindness around an open-barrier domain when it starts.
 */
public final class DomainBlindnessService {

    private static final double EPS = 1e-6;

    private DomainBlindnessService() {
    }

    public static void applyBlindnessOnStart(LevelAccessor world, Entity entity) {
        if (entity == null) {
            return;
        }
        if (!(world instanceof Level level) || level.m_5776_()) {
            return;
        }

        // Exact-match gate with EPS tolerance, so the effect is applied only on calls where cnt1
        // equals 2 and calls at other counts do nothing.
        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
        if (Math.abs(cnt1 - 2.0) > EPS) {
            return;
        }

        boolean openBarrier = false;

        // Primary signal: active DOMAIN_EXPANSION effect amplifier.
        if (entity instanceof LivingEntity living) {
            // Any Throwable from the effect lookup is swallowed and leaves openBarrier false, so
            // the cnt2 check below decides.
            try {
                var domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
                if (domain != null) {
                    var inst = living.m_21124_(domain);
                    if (inst != null && inst.m_19564_() > 0) {
                        openBarrier = true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Secondary signal fallback: cnt2 generation/count marker.
        if (!openBarrier) {
            try {
                openBarrier = entity.getPersistentData().m_128459_("cnt2") > 0.0;
            } catch (Throwable ignored) {
            }
        }

        // Only open-barrier domains apply blindness here.
        if (!openBarrier) {
            return;
        }

        double baseRadius = DordaLinConfigs.getDomainExpansionRadius();
        // The radius is doubled here and halved again below, so the cube reaches baseRadius from
        // the centre on each axis: a radius of 22 gives a box 44 blocks wide. A non-positive
        // result skips everything.
        double range = baseRadius * 2.0;
        if (range <= 0.0) {
            return;
        }

        double centerX = entity.getPersistentData().m_128459_("x_pos_doma");
        double centerY = entity.getPersistentData().m_128459_("y_pos_doma");
        double centerZ = entity.getPersistentData().m_128459_("z_pos_doma");

        // A centre with all three coordinates within EPS of zero is treated as unset and replaced
        // by the caster's position.
        if (Math.abs(centerX) < EPS && Math.abs(centerY) < EPS && Math.abs(centerZ) < EPS) {
            centerX = entity.m_20185_();
            centerY = entity.m_20186_();
            centerZ = entity.m_20189_();
        }

        Vec3 center = new Vec3(centerX, centerY, centerZ);
        AABB area = new AABB(center, center).m_82400_(range / 2.0);
        List<LivingEntity> targets = level.m_45976_(LivingEntity.class, area);

        for (LivingEntity target : targets) {
            if (target.m_213877_()) {
                continue;
            }
            // The duration is 40 ticks, or two seconds, at amplifier 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
        }
    }
}
