/*
 * Adds each positive heal cast by a server player to that player's stored cumulative RCT total,
 * then re-checks the cumulative-heal advancements.
 */
package com.dordalin.entity.rct;

import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared server-side cumulative healing accounting for RCT-like effects.
 */
public final class RctCumulativeHealService {

    private RctCumulativeHealService() {
    }

    /**
     * Only player casters are counted, and the heal is credited to the caster rather than the
     * target. Zero or negative amounts are ignored.
     */
    public static void maybeAddCumulativeHeal(Entity caster, LivingEntity target, double healAmount) {
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (healAmount <= 0D) {
            return;
        }

        try {
            // The total is raised before the advancement check so that the check already includes
            // this heal.
            PlayerPersistentData.addCumulativeRCTHeal(player, healAmount);
            RctCumulativeAdvancementService.maybeAwardFromCumulativeHeal(player);
        } catch (Throwable ignored) {
        }
    }
}
