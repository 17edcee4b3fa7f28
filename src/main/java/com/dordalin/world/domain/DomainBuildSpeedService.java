package com.dordalin.world.domain;

import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Centralizes domain build speed handling.
 */
public final class DomainBuildSpeedService {
    private static final double EPS = 1.0e-6;

    private DomainBuildSpeedService() {
    }

    /**
     * The ZoneChargeUtils divisor is used as the multiplier, clamped to at least 1. A non-finite
     * value, a value below 1, or a non-living entity gives 1.
     */
    public static double getDomainBuildMultiplier(Entity entity) {
        if (entity instanceof LivingEntity le) {
            double multiplier = ZoneChargeUtils.getDomainBuildDivisor(le);
            if (!Double.isFinite(multiplier) || multiplier < 1.0) {
                return 1.0;
            }
            return multiplier;
        }
        return 1.0;
    }

    /**
     * Returns 3.0 for living entities under the Zone effect, except for Hakari's domain; otherwise 1.0.
     */
    public static double getHostBattleBuildMultiplier(Entity entity) {
        if (entity == null) {
            return 1.0;
        }
        // The Hakari exclusion relies on resolveDomainNumber being 29.
        if ((entity instanceof LivingEntity le)
                 && !isHakariDomain(entity) && le.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
            return 3.0;
        }
        return 1.0;
    }

    /**
     * Use this to scale true gameplay time/cost counters when domain build speed is boosted.
     */
    public static double getBattleCntScaleFactor(Entity entity) {
        double scale = getDomainBuildMultiplier(entity);
        if (!Double.isFinite(scale) || scale <= 0.0) {
            return 1.0;
        }
        return scale;
    }

    /**
     * When domain build speed is multiplied, raw cnt1 advances per tick.
     * For threshold checks that run while cnt1 advances (>/</=),
     * convert the scaled threshold back into a raw threshold.
     */
    public static double getRawCnt1ThresholdForScaledComparison(Entity entity, double scaledThreshold) {
        // A non-positive or non-finite threshold is returned unchanged. Example: threshold 34 with
        // multiplier 2 gives a raw threshold of 17.
        if (!Double.isFinite(scaledThreshold) || scaledThreshold <= 0.0) {
            return scaledThreshold;
        }
        double multiplier = getDomainBuildMultiplier(entity);
        if (!Double.isFinite(multiplier) || multiplier <= EPS) {
            return scaledThreshold;
        }
        return scaledThreshold / multiplier;
    }

    /**
     * Equal-only domain triggers (or caller-required exact caps) can skip because the
     * scaled counter crosses the threshold inside a single tick. Remap that one tick to
     * the threshold so gated transforms still fire once.
     */
    public static double remapCnt1ForThresholdTrigger(Entity entity, String key, double rawCnt1,
            double threshold, String stateKey) {
        if (entity == null || key == null || !"cnt1".equals(key) || !Double.isFinite(rawCnt1)) {
            return rawCnt1;
        }
        if (!Double.isFinite(threshold) || threshold <= 0.0) {
            return rawCnt1;
        }

        var tag = entity.getPersistentData();
        // A counter at or near 0 starts a fresh cycle. Clearing the state flag lets the trigger
        // fire again in that cycle.
        if (rawCnt1 <= EPS) {
            if (stateKey != null && !stateKey.isEmpty()) {
                tag.m_128473_(stateKey);
            }
            return rawCnt1;
        }

        double multiplier = getDomainBuildMultiplier(entity);
        boolean triggeredEarly = stateKey != null && !stateKey.isEmpty() && tag.m_128471_(stateKey);
        // Assumes raw cnt1 advances by 1 per tick. Example: threshold 34, multiplier 3, raw 12.
        // Then 11*3=33 < 34 and 12*3=36 >= 34, so this tick returns 34.
        double previousRaw = Math.max(0.0, rawCnt1 - 1.0);
        boolean crossedThisTick = rawCnt1 + EPS < threshold
                && previousRaw * multiplier + EPS < threshold
                && rawCnt1 * multiplier + EPS >= threshold;

        if (crossedThisTick) {
            if (!triggeredEarly && stateKey != null && !stateKey.isEmpty()) {
                tag.m_128379_(stateKey, true);
            }
            return threshold;
        }

        // After an early trigger, the tick where raw cnt1 itself reaches the threshold returns
        // threshold + 1. This stops an equality check from firing a second time.
        if (triggeredEarly && Math.abs(rawCnt1 - threshold) <= EPS) {
            return threshold + 1.0;
        }
        return rawCnt1;
    }

    /**
     * A positive skill_domain wins. Otherwise the value of select is used.
     */
    private static double resolveDomainNumber(Entity entity) {
        if (entity == null) {
            return 0.0;
        }
        double skillDomain = entity.getPersistentData().m_128459_("skill_domain");
        if (skillDomain > 0.0) {
            return skillDomain;
        }
        return entity.getPersistentData().m_128459_("select");
    }

    private static boolean isHakariDomain(Entity entity) {
        return Math.abs(resolveDomainNumber(entity) - 29.0) <= EPS;
    }
}
