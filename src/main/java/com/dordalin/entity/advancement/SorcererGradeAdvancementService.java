/*
 * Each server tick, this service promotes a non-cursed-spirit player through five addon special
 * grades based on fame. On each end-phase player tick it reads fame and the difficulty gamerule,
 * and first asks SorcererGradeService to record the host grade advancements. It then tries
 * special_1 through special_5 in ascending order. Each tier needs fame of at least its base times
 * difficulty, plus the host special grade (for tier 1) or the previous addon tier, so one tick can
 * grant several tiers in a row. Every successful grant runs triggerImmediateRecompute, which
 * recomputes CE max and tops up current CE by the gain.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ✅ Addon-side sorcerer grade advancements.
 *
 * Addon advancements:
 * - sorcerer_grade_special_1: 8000 × difficulty AND host has sorcerer_grade_special
 * - sorcerer_grade_special_2: 12000 × difficulty AND player has sorcerer_grade_special_1
 * - sorcerer_grade_special_3: 16000 × difficulty AND player has sorcerer_grade_special_2
 * - sorcerer_grade_special_4: 20000 × difficulty AND player has sorcerer_grade_special_3
 * - sorcerer_grade_special_5: 24000 × difficulty AND player has sorcerer_grade_special_4
 * 
 * ✅ Only runs when NOT cursed spirit
 * ✅ Uses gamerule-based difficulty
 * ✅ Immediate CE recompute after award.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SorcererGradeAdvancementService {

    /**
     * Private constructor; the class is used only through its static event handler.
     */
    private SorcererGradeAdvancementService() {
    }

    /**
     * Per-thread reentry flag: while one recompute is running on a thread, a nested
     * triggerImmediateRecompute on that thread skips the host and addon recompute block.
     */
    private static final ThreadLocal<Boolean> IMMEDIATE_RECOMPUTE_GUARD =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Forge fires PlayerTickEvent in both START and END phases; handling only END runs the
        // checks once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Only server-side player objects carry the advancement tracker and server used below.
        if (!(event.player instanceof net.minecraft.server.level.ServerPlayer)) {
            return;
        }
        final net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) event.player;
        // Second guard that also skips the tick when the player's level reports the client side.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        tick(player);
    }

    private static void tick(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // Every advancement lookup below goes through the server, so without one there is
            // nothing to check.
            if (player.m_20194_() == null) {
                return;
            }
            // A missing capability falls back to a fresh, unattached PlayerVariables, so the fame
            // read below never hits a null.
            net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars =
                    player.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables());

            final double fame = vars.PlayerFame;

            // Difficulty scales every tier threshold; for example, difficulty 2 makes special_1
            // need 16000 fame and special_5 need 48000.
            final int difficulty = JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(player.m_9236_());

            // Do not compute/award addon grades for cursed spirits.
            final boolean cursedSpirit = com.dordalin.system.util.PlayerPersistentData.isCursedSpirit(player);
            // Cursed spirits skip everything below, including the host grade sync and the periodic
            // level smoothing.
            if (cursedSpirit) {
                return;
            }

            // ✅ Ensure host sorcerer-grade advancements are recorded from fame; addon thresholds depend on them.
            ensureHostSorcererGradeProgress(player, fame);

            // Addon custom special advancements
            maybeAwardSpecial1(player, fame, difficulty);
            // Order matters: each tier checks its predecessor after the previous call's award
            // attempt in this same tick.
            maybeAwardSpecial2(player, fame, difficulty);
            maybeAwardSpecial3(player, fame, difficulty);
            maybeAwardSpecial4(player, fame, difficulty);
            maybeAwardSpecial5(player, fame, difficulty);

            // Smooth player levels from fame every ~1s (periodic tick only)
            if (DordaLinConfigs.ENABLE_SMOOTH_PLAYER_LEVEL_FROM_FAME.get() && player.f_19797_ % 20 == 0) {
                // Runs independently of any award; an award also calls this sync through
                // triggerImmediateRecompute.
                AdvancementSyncService.syncAddonPlayerLevelAndRecompute(player);
            }
        } catch (Exception e) {
            // Tick failures are logged only at debug level, with the full stack trace only when
            // debug logging is enabled.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: tick failed", e);
            } else {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: tick failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * sorcerer_grade_special_1: 8000 × difficulty AND host has sorcerer_grade_special
     */
    private static void maybeAwardSpecial1(net.minecraft.server.level.ServerPlayer player, double fame, int difficulty) {
        try {
            // Returns early when the server has no advancement with this id, so a missing
            // definition silently disables the tier.
            net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_1"));
            if (adv == null) {
                return;
            }
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            // An already completed tier stops here, so a granted tier never re-triggers the
            // recompute on later ticks.
            if (progress.m_8193_()) {
                return;
            }

            // Example: difficulty 3 gives 24000; fame exactly equal to the threshold qualifies,
            // because only a strictly smaller value returns.
            final double threshold = 8000.0d * (double) difficulty;
            if (Double.compare(fame, threshold) < 0) {
                return;
            }

            // The gate for tier 1 is the host mod's own special grade, which
            // ensureHostSorcererGradeProgress may have granted earlier in this tick.
            final boolean hasHostSpecial = hasAdvancement(player, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special"));
            if (!hasHostSpecial) {
                return;
            }

            // The criterion granted is named after the advancement path; the recompute runs only
            // when the call reports success.
            final boolean awarded = player.m_8960_().m_135988_(adv, "sorcerer_grade_special_1");
            if (awarded) {
                triggerImmediateRecompute(player);
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: award special_1 failed", e);
            } else {
                // Without debug logging, a failed award logs a warning with only the exception
                // class, and the tick goes on to the next tier.
                DordaLinConstants.LOGGER.warn("SorcererGradeAdvancementService: award special_1 failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * sorcerer_grade_special_2: 12000 × difficulty AND player has sorcerer_grade_special_1
     */
    private static void maybeAwardSpecial2(net.minecraft.server.level.ServerPlayer player, double fame, int difficulty) {
        try {
            net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_2"));
            if (adv == null) {
                return;
            }
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) {
                return;
            }

            // Example: difficulty 2 needs 24000 fame, and special_1 must already be done.
            final double threshold = 12000.0d * (double) difficulty;
            if (Double.compare(fame, threshold) < 0) {
                return;
            }

            final boolean hasPrev = hasAdvancement(player, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_1"));
            if (!hasPrev) {
                return;
            }

            final boolean awarded = player.m_8960_().m_135988_(adv, "sorcerer_grade_special_2");
            if (awarded) {
                triggerImmediateRecompute(player);
            }
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: award special_2 failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("SorcererGradeAdvancementService: award special_2 failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * sorcerer_grade_special_3: 16000 × difficulty AND player has sorcerer_grade_special_2
     */
    private static void maybeAwardSpecial3(net.minecraft.server.level.ServerPlayer player, double fame, int difficulty) {
        try {
            net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_3"));
            if (adv == null) return;
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) return;

            // Example: difficulty 2 needs 32000 fame, and special_2 must already be done.
            final double threshold = 16000.0d * (double) difficulty;
            if (Double.compare(fame, threshold) < 0) return;

            final boolean hasPrev = hasAdvancement(player, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_2"));
            if (!hasPrev) return;

            final boolean awarded = player.m_8960_().m_135988_(adv, "sorcerer_grade_special_3");
            if (awarded) triggerImmediateRecompute(player);
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: award special_3 failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("SorcererGradeAdvancementService: award special_3 failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * sorcerer_grade_special_4: 20000 × difficulty AND player has sorcerer_grade_special_3
     */
    private static void maybeAwardSpecial4(net.minecraft.server.level.ServerPlayer player, double fame, int difficulty) {
        try {
            net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_4"));
            if (adv == null) return;
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) return;

            // Example: difficulty 2 needs 40000 fame, and special_3 must already be done.
            final double threshold = 20000.0d * (double) difficulty;
            if (Double.compare(fame, threshold) < 0) return;

            final boolean hasPrev = hasAdvancement(player, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_3"));
            if (!hasPrev) return;

            final boolean awarded = player.m_8960_().m_135988_(adv, "sorcerer_grade_special_4");
            if (awarded) triggerImmediateRecompute(player);
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: award special_4 failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("SorcererGradeAdvancementService: award special_4 failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * sorcerer_grade_special_5: 24000 × difficulty AND player has sorcerer_grade_special_4
     */
    private static void maybeAwardSpecial5(net.minecraft.server.level.ServerPlayer player, double fame, int difficulty) {
        try {
            net.minecraft.advancements.Advancement adv =
                    player.m_20194_().m_129889_().m_136041_(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_5"));
            if (adv == null) return;
            net.minecraft.advancements.AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (progress.m_8193_()) return;

            // Example: difficulty 2 needs 48000 fame, and special_4 must already be done.
            final double threshold = 24000.0d * (double) difficulty;
            if (Double.compare(fame, threshold) < 0) return;

            final boolean hasPrev = hasAdvancement(player, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dordalin", "sorcerer_grade_special_4"));
            if (!hasPrev) return;

            final boolean awarded = player.m_8960_().m_135988_(adv, "sorcerer_grade_special_5");
            if (awarded) triggerImmediateRecompute(player);
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: award special_5 failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("SorcererGradeAdvancementService: award special_5 failed: {}", e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reports false for an unknown id or on any exception, so an unreadable prerequisite blocks
     * the next tier instead of granting it.
     */
    private static boolean hasAdvancement(net.minecraft.server.level.ServerPlayer player, net.minecraft.resources.ResourceLocation id) {
        try {
            net.minecraft.advancements.Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
            if (adv == null) {
                return false;
            }
            return player.m_8960_().m_135996_(adv).m_8193_();
        } catch (Exception e) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: hasAdvancement check failed for {}", id, e);
            }
            return false;
        }
    }

    /**
     * Ensures host sorcerer-grade advancements exist for this player based on current fame.
     */
    private static void ensureHostSorcererGradeProgress(net.minecraft.server.level.ServerPlayer player, double fame) {
        // Null player or level makes the host sync a no-op, leaving the addon tiers to rely on
        // whatever host progress already exists.
        if (player == null) return;
        if (player.m_9236_() == null) return;
        try {
            SorcererGradeService.awardSorcererGradeAdvancements(player.m_9236_(), player, fame);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("SorcererGradeAdvancementService: host sorcerer-grade sync failed", t);
            }
        }
    }

    /**
     * Immediately recompute CE pools and derived stats after addon advancement award,
     * then top up current CE by the gained max.
     */
    private static void triggerImmediateRecompute(net.minecraft.server.level.ServerPlayer player) {
        // Values captured before any recompute; the CE top-up below is measured against them.
        final double oldCeMax = readPlayerCeMax(player);
        final double oldCe = readPlayerCe(player);

        try {
            // A nested call on the same thread skips the host procedure and the addon sync, but
            // still runs the physical-ability step and the CE top-up.
            if (Boolean.TRUE.equals(IMMEDIATE_RECOMPUTE_GUARD.get())) {
                return;
            }
            IMMEDIATE_RECOMPUTE_GUARD.set(Boolean.TRUE);
            try {
                // Run the host's completed-advancement procedure, then Addon player-level & CE max.
                net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure.execute(
                        player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player
                );
                AdvancementSyncService.syncAddonPlayerLevelAndRecompute(player);
            } finally {
                // Cleared in finally, so an exception from either recompute cannot leave the
                // thread permanently guarded.
                IMMEDIATE_RECOMPUTE_GUARD.remove();
            }
        } catch (Throwable ignored) {
        }

        try {
            // Refreshes physical stats after the recompute; failures are ignored so the CE top-up
            // still runs.
            net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure.execute(player);
        } catch (Throwable ignored) {
        }

        final double newCeMax = readPlayerCeMax(player);
        // The top-up happens only when CE max actually grew; an equal or lower max leaves current
        // CE untouched.
        if (Double.compare(newCeMax, oldCeMax) > 0) {
            // Example: old max 1000, old CE 600, new max 1500 gives expected min(1100, 1500) =
            // 1100; if the recompute already left CE at 900, delta is 200, so only the missing
            // part is added.
            final double expected = Math.min(oldCe + (newCeMax - oldCeMax), newCeMax);
            final double cur = readPlayerCe(player);
            final double delta = expected - cur;
            // The small epsilon ignores floating-point noise; a non-finite delta (for example from
            // an infinite max) is skipped.
            if (Double.isFinite(delta) && delta > 1.0E-6d) {
                refillCursedEnergyDelta(player, delta, newCeMax);
            }
        }
    }

    /**
     * Returns 0 when the capability is absent or the read throws, which makes the snapshot
     * conservative.
     */
    private static double readPlayerCe(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        try {
            return player.getCapability(
                    net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).map(cap -> cap.PlayerCursePower)
             .orElse(0.0D);
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Same fallback to 0; a 0 old max means any positive new max counts as growth in the top-up.
     */
    private static double readPlayerCeMax(net.minecraft.server.level.ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        try {
            return player.getCapability(
                    net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).map(cap -> cap.PlayerCursePowerMAX)
             .orElse(0.0D);
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Rejects a non-positive or non-finite delta or max before touching the capability.
     */
    private static void refillCursedEnergyDelta(net.minecraft.server.level.ServerPlayer player, double delta, double ceMax) {
        if (player == null || !Double.isFinite(delta) || !Double.isFinite(ceMax) || delta <= 0.0D || ceMax <= 0.0D) {
            return;
        }
        try {
            player.getCapability(
                    net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY,
                    null
            ).ifPresent(cap -> {
                net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables vars = cap;
                // Adds the delta but never lets CE exceed the new max.
                final double newCe = Math.min(vars.PlayerCursePower + delta, ceMax);
                vars.PlayerCursePower = newCe;
                // Sends the changed variables to the client so the CE display updates.
                vars.syncPlayerVariables(player);
            });
        } catch (Throwable ignored) {
        }
    }
}
