/*
 * Keeps a player's curse-power Former and MAX in step with the technique-use count and the player
 * level. recomputeIfCtUsedChanged is the cheap entry point: it compares the rounded use count with
 * the value stored in persistent data and only then runs recomputeCursePowerFormerAndMax. That
 * method may raise Former from the innate CE pool, then hands its Former to
 * recomputeCursePowerMax. Both write through the capability, sync it, and mirror the value into
 * the passed vars. Each method returns early when player.m_9236_().m_5776_() is true.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.init.DordaLinGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public final class CursePowerScalingService {

    /**
     * Tolerance for treating the stored MAX as unchanged, which skips a write and sync for tiny
     * floating-point drift.
     */
    private static final double EPS = 1e-6;

    private CursePowerScalingService() {
    }

    public static void recomputeIfCtUsedChanged(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_())
            return;

        JujutsucraftModVariables.PlayerVariables vars;
        try {
            // Here orElse(null) is used, so a missing capability stops the recompute instead of
            // working on defaults.
            vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        } catch (Throwable ignored) {
            return;
        }
        if (vars == null)
            return;

        final int usedRounded;
        try {
            // Rounding hides small changes: 41.6 and 42.4 both round to 42, so moving between them
            // triggers nothing.
            usedRounded = (int) Math.round(vars.PlayerTechniqueUsedNumber);
        } catch (Throwable ignored) {
            return;
        }

        try {
            // The new count is stored before the recompute runs, so a recompute that later fails
            // is not retried until the count changes again.
            int last = player.getPersistentData().m_128451_("JJA_CE_POOL_LAST_CT_USED");
            if (last == usedRounded)
                return;
            player.getPersistentData().m_128405_("JJA_CE_POOL_LAST_CT_USED", usedRounded);
        } catch (Throwable ignored) {
            return;
        }

        recomputeCursePowerFormerAndMax(player, vars);
    }

    public static void recomputeCursePowerFormerAndMax(ServerPlayer player,
            JujutsucraftModVariables.PlayerVariables vars) {
        if (player == null || vars == null || player.m_9236_().m_5776_())
            return;

        // Players with technique -1, or with -1 in the second slot when SecondTechnique is set,
        // keep Former and MAX untouched.
        if (isMaki(vars))
            return;

        // Starts as the stored Former and is replaced only when the CE pool path below runs.
        double effectiveFormerForMax = vars.PlayerCursePowerFormer;
        try {
            boolean enableInnateCePoolTalent = player.m_9236_().m_46469_()
                    .m_46207_(DordaLinGameRules.INNATE_CE_POOL_TALENT);
            if (enableInnateCePoolTalent) {
                // Talent stats are rolled before the pool is read, so getCePool sees the roll for
                // the current techniques.
                PlayerPersistentData.rollTalentStatsIfTechniqueChanged(player, vars.PlayerCurseTechnique,
                        vars.PlayerCurseTechnique2, player.m_217043_());
                int cePool = PlayerPersistentData.getCePool(player);
                // A pool outside 100..400 leaves both Former and the MAX base as they were.
                if (cePool >= 100 && cePool <= 400) {
                    int difficulty = 0;
                    try {
                        // Negative difficulties clamp to 0, and a failing read also leaves 0.
                        difficulty = Math.max(0, GameRuleBridge.getJujutsuUpgradeDifficulty(player.m_9236_()));
                    } catch (Throwable ignored) {
                    }

                    // With difficulty 2 this is 14400, so 28800 uses add 2.0 to the pool.
                    double denom = 1200.0 * (10.0 + difficulty);

                    double bonus = denom > 0 ? (vars.PlayerTechniqueUsedNumber / denom) : 0.0;
                    double computedFormerForMax = cePool + bonus;
                    // Example: pool 250 with a bonus of 2.0 gives 252.0, while pool 399 with the
                    // same bonus clamps to 400.0.
                    computedFormerForMax = Math.max(100.0,
                            Math.min(400.0, computedFormerForMax));
                    effectiveFormerForMax = computedFormerForMax;

                    // Allow pool to raise Former, but never reduce it.
                    double computedFormerForHostGates = computedFormerForMax;
                    // Example: a stored Former of 300 against a computed 252 keeps 300, yet the
                    // MAX base still uses 252.
                    double ceFormer = Math.max(vars.PlayerCursePowerFormer, computedFormerForHostGates);
                    double finalCeFormer = ceFormer;
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .ifPresent(cap -> {
                                cap.PlayerCursePowerFormer = finalCeFormer;
                                cap.syncPlayerVariables(player);
                            });

                    // vars is updated even when the capability is absent, so the MAX step and the
                    // caller see the new Former.
                    vars.PlayerCursePowerFormer = finalCeFormer;
                }
            }
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("CursePowerScalingService: former recompute failed", t);
            }
        }

        try {
            recomputeCursePowerMax(player, vars, effectiveFormerForMax);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("CursePowerScalingService: max recompute failed", t);
            }
        }
    }

    private static void recomputeCursePowerMax(ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars,
            double effectiveFormerForMax) {
        if (player == null || vars == null)
            return;
        if (player.m_9236_().m_5776_())
            return;

        double playerLevel = 0.0;
        try {
            playerLevel = vars.PlayerLevel;
        } catch (Throwable ignored) {
        }

        double former = effectiveFormerForMax;
        // The !(x > 0.0) form also rejects NaN; when neither value is positive, MAX is left alone.
        if (!(former > 0.0))
            former = vars.PlayerCursePowerFormer;
        if (!(former > 0.0))
            return;

        // Example: level 0 gives round(1.82) = 2, level 5 gives round(6.36) = 6, and level 9 gives
        // 10.
        double multiplier = Math.round((2.0 + playerLevel) / 1.1);
        // Only a level far enough below zero reaches this: level -2 gives 0, which becomes 1.
        if (!(multiplier > 0.0))
            multiplier = 1.0;

        double max = former * multiplier;

        // ---- Sukuna CE/Max floor ----
        try {
            LivingEntity living = player;
            MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            if (sukuna != null && living.m_21023_(sukuna)) {
                int amp = 0;
                try {
                    amp = living.m_21124_(sukuna).m_19564_();
                } catch (Throwable ignored) {
                }
                // Amplifier 0 counts as level 1, and levels are capped at 20.
                double sukunaLevel = Math.min(amp + 1.0, 20.0);

                // Levels 1 to 9 give 3000 to 5400 in steps of 300, and levels 10 to 20 give 8000
                // to 18000 in steps of 1000; amplifier 11 gives level 12 and 10000.
                double sukunaMin = (sukunaLevel <= 9.0)
                        ? 3000.0
                                + (sukunaLevel - 1.0) * 300.0
                        : 8000.0
                                + (sukunaLevel - 10.0)
                                        * 1000.0;

                // This acts only as a floor: a computed MAX already above it is kept.
                max = Math.max(max, sukunaMin);
            }
        } catch (Throwable ignored) {
        }

        // Cursed spirits: add the Sukuna finger CE max bonus.
        try {
            // Both cursed-spirit bonuses are added after the Sukuna floor, so they stack on top of
            // it.
            if (PlayerPersistentData.isCursedSpirit(player)) {
                int bonus = PlayerPersistentData.getSukunaFingerCeMaxBonus(player);
                if (bonus > 0) {
                    max += bonus;
                }
            }
        } catch (Throwable ignored) {
        }

        // Cursed spirits: add the Death Paintings CE max bonus.
        try {
            if (PlayerPersistentData.isCursedSpirit(player)) {
                int dpBonus = PlayerPersistentData.getDeathPaintingsCeMaxBonus(player);
                if (dpBonus > 0) {
                    max += dpBonus;
                }
            }
        } catch (Throwable ignored) {
        }

        if (!(max > 0.0))
            return;

        try {
            // If reading the stored MAX throws, the write goes ahead anyway.
            if (Math.abs(vars.PlayerCursePowerMAX - max) <= EPS)
                return;
        } catch (Throwable ignored) {
        }

        double finalMax = max;
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            cap.PlayerCursePowerMAX = finalMax;
            try {
                cap.syncPlayerVariables(player);
            } catch (Throwable ignored) {
            }
        });

        // The copy in vars is set even if the capability is absent, so the caller's object can
        // differ from the stored one.
        vars.PlayerCursePowerMAX = finalMax;
    }

    private static boolean isMaki(JujutsucraftModVariables.PlayerVariables vars) {
        try {
            // Double.compare tests exact equality with -1.0, and the second slot counts only while
            // SecondTechnique is true.
            return Double.compare(vars.PlayerCurseTechnique, -1.0) == 0
                    || (vars.SecondTechnique && Double.compare(vars.PlayerCurseTechnique2, -1.0) == 0);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
