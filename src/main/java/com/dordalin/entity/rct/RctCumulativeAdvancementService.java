/*
 * Decides which reverse-technique advancements a server player has earned, based on their
 * cumulative RCT heal total. A base threshold is scaled by the upgrade-difficulty game rule. It is
 * then cut by multipliers for cursed spirits, Six Eyes, innate prodigy talent and the efficiency
 * advancements, and each award applies its own config multiplier to that base. The host
 * reverse_cursed_technique_2 award is checked before both brain awards, which require it to be
 * complete. Nested catch blocks keep one failing lookup or award from stopping the later ones, and
 * the Choso and Itadori efficiency checks run last.
 */
package com.dordalin.entity.rct;

import com.dordalin.entity.advancement.RctEfficiencyAdvancementService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared advancement unlock logic for cumulative RCT heal.
 */
public final class RctCumulativeAdvancementService {

    private RctCumulativeAdvancementService() {
    }

    /**
     * Returns at once for a null player or a null m_20194_ result, since every lookup below goes
     * through it. Every threshold is re-evaluated on each call, but only advancements not yet done
     * are awarded, so repeated calls after each heal award nothing twice.
     */
    public static void maybeAwardFromCumulativeHeal(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        try {
            double difficultyForAuto = player.m_9236_().m_46469_()
                    .m_46215_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
            // Worked example: with the game rule at 5 the base is 200 * (1 + 5 / 10) = 300; at 0
            // it is 200.
            double baseThreshold = 200.0 * (1.0 + difficultyForAuto / 10.0);

            boolean isCursedSpirit = PlayerPersistentData.isCursedSpirit(player);
            boolean hasSixEyes = false;
            boolean hasHiguruma = false;
            // If this block throws, both the Six Eyes and talent flags stay false, so the
            // threshold simply gets no reduction from them.
            try {
                // When the capability is absent, a freshly constructed PlayerVariables is read
                // instead, so FlagSixEyes takes that instance's default.
                JujutsucraftModVariables.PlayerVariables hostVars = player.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                        null).orElse(new JujutsucraftModVariables.PlayerVariables());
                hasSixEyes = hostVars.FlagSixEyes;
                if (PlayerPersistentData.hasInnateProdigyTalent(player)) {
                    hasHiguruma = true;
                }
            } catch (Throwable t) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ReverseRCTMixin: SixEyes/Higuruma check failed", t);
                }
            }

            // Reductions multiply together: a cursed spirit with Six Eyes gets 0.5 * 0.1 = 0.05.
            // An efficiency advancement on top makes it 0.025, which turns a 300 base into 7.5.
            double reduction = 1.0;
            if (isCursedSpirit)
                reduction *= 0.5;
            if (hasSixEyes)
                reduction *= 0.1;
            if (hasHiguruma)
                reduction *= 0.1;

            // Either efficiency advancement halves the threshold once; holding both still applies
            // a single 0.5. If this lookup throws, the halving is skipped and the method
            // continues.
            try {
                ServerAdvancementManager advSvc = player.m_20194_().m_129889_();
                Advancement chosoAdv = advSvc.m_136041_(
                        ResourceLocation.fromNamespaceAndPath("dordalin",
                                "choso_rct_efficiency_enhancement"));
                Advancement itadoriAdv = advSvc.m_136041_(
                        ResourceLocation.fromNamespaceAndPath("dordalin",
                                "itadori_rct_efficiency_enhancement"));
                boolean hasChosoEff = (chosoAdv != null)
                        && player.m_8960_().m_135996_(chosoAdv).m_8193_();
                boolean hasItadoriEff = (itadoriAdv != null)
                        && player.m_8960_().m_135996_(itadoriAdv).m_8193_();
                if (hasChosoEff || hasItadoriEff) {
                    reduction *= 0.5;
                }
            } catch (Throwable ignored) {
            }

            baseThreshold = baseThreshold * reduction;

            // @formatter:off
            double current = PlayerPersistentData.getCumulativeRCTHeal(player);

            // The stored total, which RctCumulativeHealService raises before calling here, is
            // compared against each threshold below. Any exception in this block ends the
            // remaining awards in it.
            try {
                // Each config multiplier is floored at 0.0001, so a zero or negative setting
                // cannot make a threshold zero or negative and award with no heal at all.
                double rctOutputThreshold = baseThreshold * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_OUTPUT.get());
                double brainResetThreshold = baseThreshold * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_DESTRUCTION.get());
                double brainThreshold = baseThreshold * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_REGENERATION.get());
                double autoThreshold = baseThreshold * Math.max(0.0001, DordaLinConfigs.RCT_ADV_THRESHOLD_MULTIPLIER_AUTO.get());

                // The host advancement needs twice the output threshold, e.g. 600 for a 300 base
                // with an output multiplier of 1. Its own try block keeps a failure here from
                // skipping the dordalin awards that follow.
                try {
                    double hostReverseThreshold = rctOutputThreshold * 2.0;
                    if (!isCursedSpirit && current >= hostReverseThreshold) {
                        Advancement hostAdv = player.m_20194_().m_129889_().m_136041_(
                                ResourceLocation.fromNamespaceAndPath("jujutsucraft",
                                        "reverse_cursed_technique_2"));
                        if (hostAdv != null) {
                            boolean done = player.m_8960_().m_135996_(hostAdv).m_8193_();
                            if (!done) {
                                try {
                                    // Tries the criterion named like the advancement first; if
                                    // that throws, the fallback passes each name from m_8219_ on
                                    // the progress object in turn.
                                    player.m_8960_().m_135988_(hostAdv, "reverse_cursed_technique_2");
                                } catch (Throwable ignored) {
                                    try {
                                        AdvancementProgress progress = player
                                                .m_8960_()
                                                .m_135996_(hostAdv);
                                        for (String criteria : progress.m_8219_()) {
                                            player.m_8960_().m_135988_(hostAdv, criteria);
                                        }
                                    } catch (Throwable ignored2) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Both brain checks run after the host award above and re-read its completion
                // rather than reusing an earlier value. Neither is awarded while the host
                // advancement is missing or incomplete, and cursed spirits are excluded.
                if (!isCursedSpirit && current >= brainResetThreshold) {
                    Advancement rctBrainDestructionAdvancement = player.m_20194_()
                            .m_129889_().m_136041_(
                                    ResourceLocation.fromNamespaceAndPath(
                                            "dordalin",
                                            "rct_brain_destruction"));
                    Advancement hostReverseAdv = player.m_20194_().m_129889_()
                            .m_136041_(
                                    ResourceLocation.fromNamespaceAndPath("jujutsucraft",
                                            "reverse_cursed_technique_2"));
                    boolean hasHostReverse = (hostReverseAdv != null)
                            && player.m_8960_().m_135996_(hostReverseAdv).m_8193_();
                    if (rctBrainDestructionAdvancement != null && hasHostReverse) {
                        boolean doneBrain = player.m_8960_().m_135996_(rctBrainDestructionAdvancement)
                                .m_8193_();
                        if (!doneBrain) {
                            player.m_8960_().m_135988_(rctBrainDestructionAdvancement, "rct_brain_destruction");
                        }
                    }
                }

                // Regeneration also requires brain destruction to be enabled in config. It uses
                // its own multiplier, so it can unlock before or after destruction.
                if (!isCursedSpirit && current >= brainThreshold) {
                    Advancement rctBrainRegenerationAdvancement = player.m_20194_()
                            .m_129889_().m_136041_(
                                    ResourceLocation.fromNamespaceAndPath(
                                            "dordalin",
                                            "rct_brain_regeneration"));
                    Advancement hostReverseAdv = player.m_20194_().m_129889_()
                            .m_136041_(
                                    ResourceLocation.fromNamespaceAndPath("jujutsucraft",
                                            "reverse_cursed_technique_2"));
                    boolean hasHostReverse = (hostReverseAdv != null)
                            && player.m_8960_().m_135996_(hostReverseAdv).m_8193_();
                    if (rctBrainRegenerationAdvancement != null
                            && DordaLinConfigs.isBrainDestructionEnabled()
                            && hasHostReverse) {
                        boolean doneRegen = player
                                .m_8960_().m_135996_(rctBrainRegenerationAdvancement).m_8193_();
                        if (!doneRegen) {
                            player.m_8960_().m_135988_(rctBrainRegenerationAdvancement, "rct_brain_regeneration");
                        }
                    }
                }

                // rct_output needs the feature enabled. When the innate-talent game rule is on, it
                // also needs the player's innate output talent; with the rule off, any non-cursed
                // player past the threshold qualifies.
                if (!isCursedSpirit && current >= rctOutputThreshold) {
                    Advancement rctOutputAdvancement = player.m_20194_().m_129889_()
                            .m_136041_(
                                    ResourceLocation
                                            .fromNamespaceAndPath("dordalin", "rct_output"));

                    if (rctOutputAdvancement != null && DordaLinConfigs.ENABLE_RCT_OUTPUT.get()) {
                        boolean allowedByTalent = !isInnateRctOutputTalentRuleEnabled(player)
                                || PlayerPersistentData.hasInnateRctOutputTalent(player);
                        if (allowedByTalent) {
                            boolean doneOutput = player.m_8960_()
                                    .m_135996_(rctOutputAdvancement).m_8193_();
                            if (!doneOutput) {
                                player.m_8960_().m_135988_(rctOutputAdvancement, "rct_output");
                            }
                        }
                    }
                }

                // rct_auto is the only award in this method without the cursed-spirit exclusion.
                if (current >= autoThreshold && DordaLinConfigs.ENABLE_RCT_AUTO.get()) {
                    Advancement rctAutoAdvancement = player.m_20194_().m_129889_()
                            .m_136041_(
                                    ResourceLocation.fromNamespaceAndPath(
                                            "dordalin",
                                            "rct_auto"));
                    if (rctAutoAdvancement != null) {
                        boolean doneAuto = player.m_8960_().m_135996_(rctAutoAdvancement).m_8193_();
                        if (!doneAuto) {
                            player.m_8960_().m_135988_(rctAutoAdvancement, "rct_auto");
                        }
                    }
                }
            } catch (Throwable t) {
                // The full stack trace is logged only in debug mode; otherwise a warning carries
                // just the exception class name.
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("ReverseRCTMixin: awarding rct_output advancement failed", t);
                } else {
                    DordaLinConstants.LOGGER.warn(
                            "ReverseRCTMixin: awarding rct_output advancement failed: {}", t.getClass().getSimpleName());
                }
            }

            // These run after the thresholds were reduced, so an efficiency advancement earned
            // here only lowers thresholds from the next call on.
            RctEfficiencyAdvancementService.maybeAwardChoso(player);
            RctEfficiencyAdvancementService.maybeAwardItadori(player);
            // @formatter:on

        } catch (Throwable ignored) {
        }
    }

    /**
     * If reading the boolean game rule fails, the rule counts as off, which means no innate talent
     * is needed for rct_output.
     */
    private static boolean isInnateRctOutputTalentRuleEnabled(ServerPlayer player) {
        try {
            return player.m_9236_().m_46469_()
                    .m_46207_(DordaLinGameRules.INNATE_RCT_OUTPUT_TALENT);
        } catch (Throwable t) {
            return false;
        }
    }
}
