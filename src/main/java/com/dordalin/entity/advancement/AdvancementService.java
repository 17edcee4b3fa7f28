/*
 * Static helpers that look up an advancement by id through the player's server advancement
 * manager, then either report whether the player's progress is complete or award every criterion
 * still missing. Null arguments, unknown ids and thrown exceptions end quietly, as false or as no
 * change.
 */
package com.dordalin.entity.advancement;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Advancement Service
 * Handles all advancement checking and granting logic
 */
public class AdvancementService {

    /**
     * Check if a player has completed an advancement
     */
    public static boolean isAdvancementDone(ServerPlayer player, ResourceLocation advancementId) {
        if (player == null || advancementId == null) return false;
        try {
            // An id the server doesn't know gives null here, which reads as not done rather than
            // as an error.
            Advancement adv = player.f_8924_.m_129889_().m_136041_(advancementId);
            if (adv == null) return false;
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Grant an advancement to a player by ID
     */
    public static void awardAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        if (player == null || advancementId == null) return;

        try {
            Advancement adv = player.f_8924_.m_129889_().m_136041_(advancementId);

            if (adv != null) {
                AdvancementProgress progress = player.m_8960_().m_135996_(adv);

                if (!progress.m_8193_()) {
                    // Only criteria not yet met are awarded, so a done advancement is left
                    // untouched and a partly done one is finished; null criterion names are
                    // skipped.
                    for (String criterion : progress.m_8219_()) {
                        if (criterion != null) {
                            player.m_8960_().m_135988_(adv, criterion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore failures while granting
        }
    }
}
