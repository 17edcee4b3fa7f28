/*
 * Decides which RCT advancements a player's cumulative RCT heal total now earns. A base threshold
 * of 400, scaled up by the JUJUTSUUPGRADEDIFFICULTY game rule, is cut by multiplicative reductions
 * for cursed spirits, the FlagSixEyes variable, the innate prodigy talent and the Choso/Itadori
 * efficiency advancements. The result is then scaled for each advancement by a config multiplier.
 * The jujutsucraft reverse_cursed_technique_2 advancement is handled first because the brain
 * destruction and regeneration awards require it. Afterwards the Choso and Itadori efficiency
 * checks in RctEfficiencyAdvancementService are run.
 */
package com.dordalin.logic.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.init.DordaLinGameRules;
import com.dordalin.logic.advancement.RctEfficiencyAdvancementService;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles cumulative RCT healing threshold logic and advancements.
 * Responsible for checking if players have reached the total healing threshold
 * to gain extraction/auto abilities.
 */
public final class RctCumulativeAdvancementService {
    private RctCumulativeAdvancementService() {
    }

    public static void maybeAwardFromCumulativeHeal(ServerPlayer player) {
        // Returns when the player or m_20194_ is null, since every advancement lookup below goes
        // through m_20194_.
        if (player == null || player.m_20194_() == null)
            return;

        try {
            double difficultyForAuto = player.m_9236_().m_46469_()
                    .m_46215_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
            // A rule value of 5 gives 400 × 1.5 = 600; a value of 0 leaves 400.
            double baseThreshold = 400.0 * (1.0 + difficultyForAuto / 10.0);

            boolean cursedSpirit = PlayerPersistentData.isCursedSpirit(player);
            boolean hasSixEyes = false;
            boolean isHiguruma = false;
            try {
                JujutsucraftModVariables.PlayerVariables hostVars = player
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
                hasSixEyes = hostVars.FlagSixEyes;
                // isHiguruma comes from hasInnateProdigyTalent; if the capability read throws,
                // whichever flag was not yet set stays false.
                if (PlayerPersistentData.hasInnateProdigyTalent(player)) {
                    isHiguruma = true;
                }
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ReverseRCTMixin: SixEyes/Higuruma check failed", t);
                }
            }

            // Reductions multiply: Six Eyes plus a Choso advancement gives 0.1 × 0.5 = 0.05, so
            // 600 drops to 30.
            double reduction = 1.0;
            if (cursedSpirit)
                reduction *= 0.5;
            if (hasSixEyes)
                reduction *= 0.1;
            if (isHiguruma)
                reduction *= 0.1;

            // Check if player has Choso or Itadori RCT efficiency advancement (50%
            // reduction)
            try {
                // If any advancement lookup here throws, the reduction built so far is kept.
                var advSvc = player.m_20194_().m_129889_();
                var chosoAdv = advSvc
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin",
                                "choso_rct_efficiency_enhancement"));
                var itadoriAdv = advSvc
                        .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin",
                                "itadori_rct_efficiency_enhancement"));
                boolean hasChosoEff = chosoAdv != null && player.m_8960_().m_135996_(chosoAdv).m_8193_();
                boolean hasItadoriEff = itadoriAdv != null && player.m_8960_().m_135996_(itadoriAdv).m_8193_();

                if (hasChosoEff || hasItadoriEff) {
                    reduction *= 0.5; // 50% reduction for Choso/Itadori
                }
            } catch (Throwable ignored) {
            }

            baseThreshold *= reduction;

            double current = PlayerPersistentData.getCumulativeRCTHeal(player);

            try {
                // Each config multiplier is floored at 0.0001, so a zero or negative value cannot
                // drop a threshold to zero or below, which would award on any total.
                double rctOutputThreshold = baseThreshold
                        * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_OUTPUT.get());
                double brainResetThreshold = baseThreshold
                        * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_DESTRUCTION.get());
                double brainThreshold = baseThreshold
                        * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_REGENERATION.get());
                double autoThreshold = baseThreshold
                        * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_AUTO.get());

                // Host reverse advancement (reverse_cursed_technique_2)
                try {
                    // The host advancement needs 2.5 times the output threshold: with a multiplier
                    // of 1, 30 × 2.5 = 75.
                    double hostReverseThreshold = rctOutputThreshold * 2.5;
                    if (!cursedSpirit && current >= hostReverseThreshold) {
                        var hostAdv = player.m_20194_().m_129889_().m_136041_(
                                ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_2"));
                        if (hostAdv != null && !player.m_8960_().m_135996_(hostAdv).m_8193_()) {
                            try {
                                // Passing the single criterion name to m_135988_ is tried first;
                                // if that throws, each criterion name listed by the progress is
                                // passed in turn.
                                player.m_8960_().m_135988_(hostAdv, "reverse_cursed_technique_2");
                            } catch (Throwable ignored0) {
                                try {
                                    var ap = player.m_8960_().m_135996_(hostAdv);
                                    for (String criteria : ap.m_8219_()) {
                                        player.m_8960_().m_135988_(hostAdv, criteria);
                                    }
                                } catch (Throwable ignored1) {
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                // rct_brain_destruction: requires the host reverse advancement
                if (!cursedSpirit && current >= brainResetThreshold) {
                    var rctBrainDestructionAdvancement = player.m_20194_().m_129889_().m_136041_(
                            ResourceLocation.fromNamespaceAndPath("dordalin", "rct_brain_destruction"));
                    // The host advancement is looked up again here, so it reflects an award made
                    // just above; one call that passes both thresholds can award both.
                    var hostReverseAdv = player.m_20194_().m_129889_().m_136041_(
                            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_2"));
                    boolean hasHostReverse = hostReverseAdv != null
                            && player.m_8960_().m_135996_(hostReverseAdv).m_8193_();
                    if (rctBrainDestructionAdvancement != null && hasHostReverse
                            && !player.m_8960_().m_135996_(rctBrainDestructionAdvancement).m_8193_()) {
                        player.m_8960_().m_135988_(rctBrainDestructionAdvancement, "rct_brain_destruction");
                    }
                }

                // rct_brain_regeneration: requires brain destruction enabled and the host reverse advancement
                if (!cursedSpirit && current >= brainThreshold) {
                    var rctBrainRegenerationAdvancement = player.m_20194_().m_129889_().m_136041_(
                            ResourceLocation.fromNamespaceAndPath("dordalin", "rct_brain_regeneration"));
                    // Checked after brain destruction, under the same host-advancement
                    // requirement, plus the brain destruction config switch.
                    var hostReverseAdv = player.m_20194_().m_129889_().m_136041_(
                            ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_2"));
                    boolean hasHostReverse = hostReverseAdv != null
                            && player.m_8960_().m_135996_(hostReverseAdv).m_8193_();
                    if (rctBrainRegenerationAdvancement != null
                            && DordaLinConfigs.isBrainDestructionEnabled()
                            && hasHostReverse
                            && !player.m_8960_().m_135996_(rctBrainRegenerationAdvancement).m_8193_()) {
                        player.m_8960_().m_135988_(rctBrainRegenerationAdvancement, "rct_brain_regeneration");
                    }
                }

                // rct_output: requires output enabled and, if the talent rule is on, the output talent
                if (!cursedSpirit && current >= rctOutputThreshold) {
                    var rctOutputAdvancement = player.m_20194_().m_129889_()
                            .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "rct_output"));
                    // If the talent game rule cannot be read, it counts as off, so the talent is
                    // not required.
                    boolean canUnlockOutput = rctOutputAdvancement != null
                            && DordaLinConfigs.ENABLE_RCT_OUTPUT.get()
                            && (!isInnateRctOutputTalentRuleEnabled(player)
                                    || PlayerPersistentData.hasInnateRctOutputTalent(player));
                    if (canUnlockOutput && !player.m_8960_().m_135996_(rctOutputAdvancement).m_8193_()) {
                        player.m_8960_().m_135988_(rctOutputAdvancement, "rct_output");
                    }
                }

                // rct_auto: should unlock from cumulative threshold whenever auto is enabled.
                if (current >= autoThreshold && DordaLinConfigs.ENABLE_RCT_AUTO.get()) {
                    // This is the only award without a cursed-spirit check, so cursed spirits can
                    // earn rct_auto, against a threshold already halved for them.
                    var rctAutoAdvancement = player.m_20194_().m_129889_()
                            .m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "rct_auto"));
                    if (rctAutoAdvancement != null && !player.m_8960_().m_135996_(rctAutoAdvancement).m_8193_()) {
                        player.m_8960_().m_135988_(rctAutoAdvancement, "rct_auto");
                    }
                }
            } catch (Throwable t) {
                // A failure in any award stops the later ones in this block (a throw in brain
                // destruction skips output and auto), but the efficiency checks below still run.
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
                    DordaLinConstants.LOGGER.debug("ReverseRCTMixin: awarding rct_output advancement failed", t);
                else
                    DordaLinConstants.LOGGER.warn(
                            "ReverseRCTMixin: awarding rct_output advancement failed: {}",
                            t.getClass().getSimpleName());
            }

            // Efficiency enhancement advancements
            RctEfficiencyAdvancementService.maybeAwardChoso(player);
            RctEfficiencyAdvancementService.maybeAwardItadori(player);

        } catch (Throwable ignored) {
        }
    }

    private static boolean isInnateRctOutputTalentRuleEnabled(ServerPlayer player) {
        try {
            // Returns the INNATE_RCT_OUTPUT_TALENT rule read through m_46207_, or false on any
            // failure.
            return player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_RCT_OUTPUT_TALENT);
        } catch (Throwable t) {
            return false;
        }
    }

}
