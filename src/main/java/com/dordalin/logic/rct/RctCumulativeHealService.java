/*
 * Adds a positive heal amount done by a server player to that player's cumulative RCT heal total,
 * then re-checks the cumulative advancements; a failure in either step is swallowed rather than
 * passed to the caller.
 */
package com.dordalin.logic.rct;

import com.dordalin.util.PlayerPersistentData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RctCumulativeHealService {
    private RctCumulativeHealService() {
    }

    public static void maybeAddCumulativeHeal(Entity caster, LivingEntity target, double healAmount) {
        if (!(caster instanceof ServerPlayer player))
            return;
        if (player.m_9236_().m_5776_())
            return;
        // Zero or negative heals are dropped, so the stored total only grows through this path.
        if (healAmount <= 0)
            return;

        try {
            PlayerPersistentData.addCumulativeRCTHeal(player, healAmount);
            RctCumulativeAdvancementService.maybeAwardFromCumulativeHeal(player);
        } catch (Throwable ignored) {
        }
    }
}
