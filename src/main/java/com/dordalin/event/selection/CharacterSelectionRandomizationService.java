/*
 * Rerolls a player's innate talents, talent stats and curse energy color override after a
 * character choice, with each step gated by game rules. onCharacterSelected runs the three steps
 * in that order and then recomputes cursed power from the capability. Each step reads both
 * technique values from the JujutsucraftModVariables capability and treats -1.0 in either one as
 * Maki, which clears or disables that step's results. Most reads and writes sit in their own try
 * blocks that swallow any Throwable.
 */
package com.dordalin.event.selection;

import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.CursePowerScalingService;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.concurrent.atomic.AtomicReference;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * [RANDOMIZER]
 * Handles logic for randomizing Innate Talents (Barrier/RCT), talent stats and curse energy color
 * when a character is selected.
 * Uses PlayerPersistentData to store state.
 */
public final class CharacterSelectionRandomizationService {

    private CharacterSelectionRandomizationService() {
    }

    /**
     * Called when a player makes a character selection.
     * Checks if random talents are enabled and regenerates them for the new technique.
     */
    public static void onCharacterSelected(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Apply random innate talents
        applyInnateTalentRoll(player);

        // Player-specific CE pool / CE efficiency / BF rolls
        applyTalentStatsRoll(player);

        // Curse energy color randomization
        applyCurseEnergyColorRandomization(player);

        // Ensure Cursed Energy Max Starting values update immediately if talents changed
        try {
            JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
            // An absent capability gives null here and the recompute is skipped; the talent and
            // color changes above still stand.
            if (vars != null) {
                // Force recompute of CE Max based on new talents
                CursePowerScalingService.recomputeCursePowerFormerAndMax(player, vars);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void applyTalentStatsRoll(ServerPlayer player) {
        boolean rollCePool = false;
        boolean rollCeEff = false;
        boolean rollBf = false;

        try {
            // Each rule is read separately, so a failing read disables only that roll and leaves
            // the other flags as read.
            rollCePool = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_CE_POOL_TALENT);
        } catch (Throwable ignored) {
        }

        try {
            rollCeEff = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT);
        } catch (Throwable ignored) {
        }

        try {
            rollBf = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BF_TALENT);
        } catch (Throwable ignored) {
        }

        // If none enabled, reset to defaults
        if (!rollCePool && !rollCeEff && !rollBf) {
            // With all three rules off, stored stats are cleared and reset to fixed defaults,
            // whereas applyInnateTalentRoll leaves its talents unchanged when its rules are off.
            try {
                PlayerPersistentData.clearTalentStats(player);
                PlayerPersistentData.setCeEfficiency(player, 1.0);
                PlayerPersistentData.setCePool(player, 200);
                PlayerPersistentData.setBfRate(player, 998);
            } catch (Throwable ignored) {
            }
            return;
        }

        // AtomicReference holders let the capability lambda pass values out; with no capability
        // both stay 0.0, which does not match the Maki check.
        AtomicReference<Double> current1 = new AtomicReference<>(0.0);
        AtomicReference<Double> current2 = new AtomicReference<>(0.0);

        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                current1.set(cap.PlayerCurseTechnique);
                current2.set(cap.PlayerCurseTechnique2);
            });
        } catch (Throwable t) {
            // A failing capability read returns without touching the stored stats.
            return;
        }

        try {
            boolean isMaki = Double.compare(current1.get(), -1.0) == 0 || Double.compare(current2.get(), -1.0) == 0;

            // Maki: no talents => none
            if (isMaki) {
                PlayerPersistentData.clearTalentStats(player);
                return;
            }

            // The three rule flags only decide whether rolling happens at all; they are not passed
            // on, so which stats change is up to these PlayerPersistentData methods.
            PlayerPersistentData.rollTalentStatsIfTechniqueChanged(
                player,
                current1.get(),
                current2.get(),
                player.m_217043_()
            );

            PlayerPersistentData.rollCeTraitsOnCharacterSelected(
                player,
                player.m_217043_()
            );
        } catch (Throwable ignored) {
        }
    }


    private static void applyInnateTalentRoll(ServerPlayer player) {
        boolean rollRct = false;
        boolean rollBarrier = false;
        boolean rollRctOutput = false;

        try {
            rollRct = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_RCT_TALENT);
        } catch (Throwable ignored) {
        }

        try {
            rollBarrier = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_BARRIER_TALENT);
        } catch (Throwable ignored) {
        }

        try {
            rollRctOutput = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.INNATE_RCT_OUTPUT_TALENT);
        } catch (Throwable ignored) {
        }

        if (!rollRct && !rollBarrier && !rollRctOutput) {
            return; // All disabled, leave talents unchanged
        }

        AtomicReference<Double> current1 = new AtomicReference<>(0.0);
        AtomicReference<Double> current2 = new AtomicReference<>(0.0);

        try {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                current1.set(cap.PlayerCurseTechnique);
                current2.set(cap.PlayerCurseTechnique2);
            });
        } catch (Throwable t) {
            return;
        }

    // Server-side innate talents
        try {
            // A match in either slot counts: current1 at -1.0 with current2 at 5.0 is still Maki,
            // and all three innate talents are then set false even if only one rule is on.
            boolean isMaki = Double.compare(current1.get(), -1.0) == 0 || Double.compare(current2.get(), -1.0) == 0;

        // Maki: no innate talents
            if (isMaki) {
            try {
                PlayerPersistentData.setInnateBarrierTalent(player, false);
                PlayerPersistentData.setInnateRctTalent(player, false);
                PlayerPersistentData.setInnateRctOutputTalent(player, false);
            } catch (Throwable ignored) {
            }
            return;
        }

            // A value of 27.0 in either slot takes the dedicated path, but only after the Maki
            // check, so -1.0 together with 27.0 counts as Maki.
            boolean isHiguruma = Double.compare(current1.get(), 27.0) == 0 || Double.compare(current2.get(), 27.0) == 0;

        // Both branches pass the three rule flags along, unlike applyTalentStatsRoll.
        if (isHiguruma) {
            // Higuruma: dedicated innate talent handling for the enabled talents
            PlayerPersistentData.ensureInnateTalentsForHiguruma(
                player,
                rollRct,
                rollBarrier,
                rollRctOutput,
                current1.get(),
                current2.get()
            );
        } else {
            // Other techniques can reroll on technique change (only if the talent is enabled)
            PlayerPersistentData.rollInnateTalentsIfTechniqueChanged(
                player,
                current1.get(),
                current2.get(),
                player.m_217043_(),
                rollRct,
                rollBarrier,
                rollRctOutput
            );
        }
        } catch (Throwable ignored) {
        }
    }

    private static void applyCurseEnergyColorRandomization(ServerPlayer player) {
        boolean enabled;
        try {
            enabled = player.m_9236_().m_46469_().m_46207_(DordaLinGameRules.RANDOMIZE_CURSE_ENERGY_COLOR_ON_CHARACTER_SELECT);
        } catch (Throwable t) {
            return;
        }

        // When the rule is off, the stored override is left as it was, including a -1 written by
        // an earlier Maki selection.
        if (!enabled) {
            return;
        }

        // Maki: clear the color override.
        try {
            AtomicReference<Double> current1 = new AtomicReference<>(0.0);
            AtomicReference<Double> current2 = new AtomicReference<>(0.0);

            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                current1.set(cap.PlayerCurseTechnique);
                current2.set(cap.PlayerCurseTechnique2);
            });

            boolean isMaki = Double.compare(current1.get(), -1.0) == 0 || Double.compare(current2.get(), -1.0) == 0;
            if (isMaki) {
                PlayerPersistentData.setCurseEnergyColorOverride(player, -1);
                return;
            }
        } catch (Throwable ignored) {
            // If capability read fails, assume not Maki and proceed.
        }

        int value;
        // A failing draw returns without writing, so the previous override stays.
        try {
            value = player.m_217043_().m_188503_(5) + 1; // 1..5
        } catch (Throwable t) {
            return;
        }

        // Unlike the steps above, this write is not wrapped in a try block, so an exception from
        // it leaves onCharacterSelected before the recompute.
        PlayerPersistentData.setCurseEnergyColorOverride(player, value);
    }
}
