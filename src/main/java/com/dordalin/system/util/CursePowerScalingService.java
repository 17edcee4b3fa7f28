/*
 * Keeps a server player's curse power Former and Max in step with how often they have used their
 * cursed technique. recomputeIfCtUsedChanged compares the rounded use count with the value last
 * stored in the player's persistent data, and recomputes only when the two differ. The recompute
 * can raise Former to the innate CE pool plus a small use bonus, but only when the gamerule
 * enables it. It then passes the resulting Former value on to the Max computation. Players whose
 * technique value is -1 are left untouched, and client-side levels are ignored throughout.
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.init.DordaLinGameRules;
import com.jujutsutweaks.system.api.CursePowerMaxApi;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/**
 * Centralizes CP scaling based on CT usage:
 *  - CP Former: derived from the innate CE pool plus a CT-used bonus.
 *  - CP Max: recomputed from the effective Former.
 */
public final class CursePowerScalingService {

    /**
     * Tolerance below which a newly computed Max counts as unchanged.
     */
    private static final double EPS = 1e-6;

    private CursePowerScalingService() {
    }

    /**
     * Recompute CP Former and Max only if CT used changed.
     */
    public static void recomputeIfCtUsedChanged(ServerPlayer player) {
        // Only server-side levels are processed.
        if (player == null || player.m_9236_().m_5776_()) return;

        JujutsucraftModVariables.PlayerVariables vars;
        try {
            vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
        } catch (Throwable ignored) {
            return;
        }
        if (vars == null) return;

        final int usedRounded;
        try {
            // Rounding means a change of less than half a use does not trigger a recompute.
            usedRounded = (int) Math.round(vars.PlayerTechniqueUsedNumber);
        } catch (Throwable ignored) {
            return;
        }

        try {
            // A missing key reads as 0, so a player whose rounded count is still 0 is not
            // recomputed through this path.
            int last = player.getPersistentData()
                    .m_128451_("JJA_CE_POOL_LAST_CT_USED");
            if (last == usedRounded) {
                return;
            }
            // The new count is stored before recomputing, so a recompute that fails internally is
            // not retried until the count changes again.
            player.getPersistentData().m_128405_("JJA_CE_POOL_LAST_CT_USED", usedRounded);
        } catch (Throwable ignored) {
            return;
        }

        recomputeCursePowerFormerAndMax(player, vars);
    }

    /**
     * Recompute CP Former (and then CP Max uses updated Former).
     */
    public static void recomputeCursePowerFormerAndMax(
            ServerPlayer player,
            JujutsucraftModVariables.PlayerVariables vars) {
        if (player == null || vars == null || player.m_9236_().m_5776_()) return;

        // Do not modify vanilla/Maki path.
        if (isMaki(vars)) return;

        // Max starts from the current Former and switches to the pool-based value only when the
        // pool branch runs.
        double effectiveFormerForMax = vars.PlayerCursePowerFormer;

        // ── CP Former ──
        try {
            boolean enableCePool = player.m_9236_().m_46469_()
                    .m_46207_(DordaLinGameRules.INNATE_CE_POOL_TALENT);

            if (enableCePool) {
                int cePool = PlayerPersistentData.getCePool(player);

                // Pools outside 100 to 400 skip the Former update entirely, and Max then uses the
                // existing Former.
                if (cePool >= 100
                        && cePool <= 400) {

                    int difficulty = 0;
                    try {
                        // If the accessor throws, difficulty stays 0; a negative gamerule value is
                        // also treated as 0.
                        difficulty = Math.max(0,
                                JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(
                                        player.m_9236_()));
                    } catch (Throwable ignored) {
                    }

                    // Example: pool 200, difficulty 2 and 24000 uses give a denom of 14400, a
                    // bonus of about 1.67 and a value of 201.67; with pool 400 the sum of 401.67
                    // is clamped to 400.
                    double denom = 1200.0 * (10.0 + difficulty);
                    double bonus = denom > 0.0 ? (vars.PlayerTechniqueUsedNumber / denom) : 0.0;
                    double computedFormerForMax = cePool + bonus;
                    computedFormerForMax = Math.max(
                            100.0,
                            Math.min(400.0, computedFormerForMax));

                    effectiveFormerForMax = computedFormerForMax;

                    double computedFormerForHostGates = computedFormerForMax;
                    // Never reduce Former.
                    double ceFormer = Math.max(vars.PlayerCursePowerFormer, computedFormerForHostGates);

                    final double finalCeFormer = ceFormer;
                    // Max is fed the clamped pool value, not the never-reduced Former, so a stored
                    // Former above the pool value does not raise Max.
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                            .ifPresent(captured -> {
                                captured.PlayerCursePowerFormer = finalCeFormer;
                                captured.syncPlayerVariables(player);
                            });
                    // Keep local copy in sync
                    vars.PlayerCursePowerFormer = finalCeFormer;
                }
            }
        } catch (Throwable t) {
            // Failures are dropped silently unless debug logging is enabled, and the Max step
            // below still runs.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("CursePowerScalingService: former recompute failed", t);
            }
        }

        // ── CP Max ──
        try {
            recomputeCursePowerMax(player, vars, effectiveFormerForMax);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("CursePowerScalingService: max recompute failed", t);
            }
        }
    }

    private static void recomputeCursePowerMax(
            ServerPlayer player,
            JujutsucraftModVariables.PlayerVariables vars,
            double effectiveFormerForMax) {
        if (player == null || vars == null || player.m_9236_().m_5776_()) return;

        double max = CursePowerMaxApi.computeMaxWithCursedSpiritFoodBonus(player, vars, effectiveFormerForMax);
        // The negated comparison also rejects NaN, not only zero and negative results.
        if (!(max > 0.0)) return;

        // Avoid spamming setters if value didn't change.
        try {
            // If reading the stored Max fails, the comparison is skipped and the setter is called
            // anyway.
            if (Math.abs(vars.PlayerCursePowerMAX - max) <= EPS) return;
        } catch (Throwable ignored) {
        }

        // The local copy changes only when applyMaxCursePower reports success.
        if (CursePowerMaxApi.applyMaxCursePower(player, max, false)) {
            // Update local cached vars
            vars.PlayerCursePowerMAX = max;
        }
    }

    private static boolean isMaki(JujutsucraftModVariables.PlayerVariables vars) {
        try {
            // A value of -1 in the first technique slot, or in the second when a second technique
            // is enabled, marks the player as excluded; a failed read counts as not excluded.
            return vars.PlayerCurseTechnique == -1.0
                    || (vars.SecondTechnique && vars.PlayerCurseTechnique2 == -1.0);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
