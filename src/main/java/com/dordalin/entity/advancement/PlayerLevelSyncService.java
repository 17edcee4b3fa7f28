/*
 * Moves a server player's PlayerLevel capability value toward a target and then calls
 * syncPlayerVariables. When ENABLE_SMOOTH_PLAYER_LEVEL_FROM_FAME is on and the player is not a
 * cursed spirit, the target comes from PlayerFame mapped through a piecewise-linear curve. That
 * curve is scaled by the upgrade-difficulty game rule, and each call closes 20% of the remaining
 * gap, so repeated calls converge on it. Otherwise the highest special-grade advancement held in
 * the sorcerer or cursed-spirit line picks a level from 22 to 30, which is applied only if it
 * raises the level. Any Throwable is swallowed.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.JujutsuUpgradeDifficultyGameRuleAccessor;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLevelSyncService {

    private PlayerLevelSyncService() {
    }

    public static void syncPlayerLevel(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        ServerPlayer serverPlayer = player;
        MinecraftServer server = serverPlayer.m_20194_();
        if (server == null) return;

        try {
            // A missing capability reads as level 1.0, and the later ifPresent writes then do
            // nothing.
            double currentLevel = serverPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> cap.PlayerLevel)
                    .orElse(1.0);
            double targetLevel = currentLevel;

            if (DordaLinConfigs.ENABLE_SMOOTH_PLAYER_LEVEL_FROM_FAME.get()
                    && !PlayerPersistentData.isCursedSpirit(serverPlayer)) {
                double fame = serverPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(cap -> cap.PlayerFame)
                        .orElse(0.0);
                int difficulty = JujutsuUpgradeDifficultyGameRuleAccessor.getJujutsuUpgradeDifficulty(serverPlayer.m_9236_());
                targetLevel = computeSmoothLevelFromFame(fame, difficulty);
                // Only a fifth of the gap is closed per call: current 10 with target 20 gives 12,
                // and the next call gives 13.6. This branch can also lower the level when fame
                // maps below it.
                double smoothedLevel = currentLevel + ((targetLevel - currentLevel) * 0.2);
                // The clamp keeps the result within 1 to 30, even if the stored level started
                // outside that range.
                targetLevel = clamp(smoothedLevel, 1.0, 30.0);

                // Once the level is within 0.0001 of the target, nothing is written or synced,
                // which avoids a sync on every later call.
                if (Double.compare(Math.abs(targetLevel - currentLevel), 0.0001) <= 0) {
                    return;
                }

                // This copy exists because the lambda needs an effectively final value.
                double finalLevel = targetLevel;
                serverPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .ifPresent(cap -> {
                            JujutsucraftModVariables.PlayerVariables vars = cap;
                            vars.PlayerLevel = finalLevel;
                            vars.syncPlayerVariables(serverPlayer);
                        });
                // Returning here means that, in fame mode, advancements never set the level.
                return;
            }

            // Otherwise resolve target level from unlocked advancements; the level is only ever raised.
            if (PlayerPersistentData.isCursedSpirit(serverPlayer)) {
                if (hasAdv(serverPlayer, "dordalin", "cursed_spirit_special_5")) {
                    targetLevel = 30;
                } else if (hasAdv(serverPlayer, "dordalin", "cursed_spirit_special_4")) {
                    targetLevel = 28;
                } else if (hasAdv(serverPlayer, "dordalin", "cursed_spirit_special_3")) {
                    targetLevel = 26;
                } else if (hasAdv(serverPlayer, "dordalin", "cursed_spirit_special_2")) {
                    targetLevel = 24;
                } else if (hasAdv(serverPlayer, "dordalin", "cursed_spirit_special_1")) {
                    targetLevel = 22;
                }
            } else {
                if (hasAdv(serverPlayer, "dordalin", "sorcerer_grade_special_5")) {
                    targetLevel = 30;
                } else if (hasAdv(serverPlayer, "dordalin", "sorcerer_grade_special_4")) {
                    targetLevel = 28;
                } else if (hasAdv(serverPlayer, "dordalin", "sorcerer_grade_special_3")) {
                    targetLevel = 26;
                } else if (hasAdv(serverPlayer, "dordalin", "sorcerer_grade_special_2")) {
                    targetLevel = 24;
                } else if (hasAdv(serverPlayer, "dordalin", "sorcerer_grade_special_1")) {
                    targetLevel = 22;
                }
            }

            // The level is never lowered on this path: current 29 with only special_4 held gives a
            // target of 28, so nothing changes.
            if (Double.compare(targetLevel, currentLevel) <= 0) {
                return;
            }

            double finalLevel = targetLevel;
            serverPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(cap -> {
                        JujutsucraftModVariables.PlayerVariables vars = cap;
                        vars.PlayerLevel = finalLevel;
                        vars.syncPlayerVariables(serverPlayer);
                    });
        } catch (Throwable t) {
            // Best-effort only; failures are ignored.
        }
    }

    private static double computeSmoothLevelFromFame(double fame, int difficulty) {
        // Difficulty 0 or below still scales by 1; difficulty 3 triples every fame threshold.
        double scale = Math.max(1.0, difficulty);

        double[] fameAnchors = {
                0.0,
                50.0 * scale,
                200.0 * scale,
                500.0 * scale,
                1000.0 * scale,
                1750.0 * scale,
                2750.0 * scale,
                4000.0 * scale,
                8000.0 * scale,
                12000.0 * scale,
                16000.0 * scale,
                20000.0 * scale,
                24000.0 * scale
        };

        double[] levelAnchors = {
                1.0, 2.0, 4.0, 7.0, 9.0,
                11.0, 13.0, 20.0, 22.0, 24.0,
                26.0, 28.0, 30.0
        };

        // Zero or negative fame maps straight to level 1.
        if (fame <= fameAnchors[0]) {
            return levelAnchors[0];
        }

        int last = fameAnchors.length - 1;
        // Fame at or beyond the top anchor (24000 × scale) maps to level 30.
        if (fame >= fameAnchors[last]) {
            return levelAnchors[last];
        }

        for (int i = 0; i < last; i++) {
            double leftFame = fameAnchors[i];
            double rightFame = fameAnchors[i + 1];
            if (fame <= rightFame) {
                // With scale 1, fame 1375 lies between anchors 1000 (level 9) and 1750 (level 11),
                // so t = 0.5 and the result is 10.
                double t = (fame - leftFame) / (rightFame - leftFame);
                double leftLevel = levelAnchors[i];
                double rightLevel = levelAnchors[i + 1];
                return leftLevel + ((rightLevel - leftLevel) * t);
            }
        }

        // This line is reached only for NaN fame, since every comparison above is false for it;
        // the top level is then returned.
        return levelAnchors[last];
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean hasAdv(ServerPlayer player, String ns, String path) {
        // There is no null check on the server here; syncPlayerLevel checks the server first, and
        // its catch absorbs any exception thrown here.
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        if (adv == null) return false;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        return progress.m_8193_();
    }
}
