package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Optional "weakest player" scaling.
 *
 * If enabled, the *minimum* PlayerLevel of the non-spectator players in a level
 * is stored in the map variable STRONGEST_PLAYER.
 *
 * Only runs when enabled by config.
 */
public final class WeakestPlayerMobScalingService {

    // Per-dimension last updated game time (so we recompute at most once per dimension per tick)
    private static final ConcurrentMap<String, Long> LAST_UPDATED_GAME_TIME = new ConcurrentHashMap<>();

    private WeakestPlayerMobScalingService() {}

    /**
     * Recompute/update the stored scaling anchor (repurposed STRONGEST_PLAYER var) once per tick.
     */
    public static void updateIfEnabled(ServerLevel level) {
        if (level == null) return;
        try {
            if (!DordaLinConfigs.isTweaksWeakestPlayerMobScaling()) return;
        } catch (Throwable ignored) {
            return;
        }

        long gt;
        try {
            gt = level.m_46467_();
        } catch (Throwable ignored) {
            return;
        }

        String dim;
        try {
            dim = level.m_46472_().m_135782_().toString();
        } catch (Throwable ignored) {
            // All levels whose key lookup fails share this one throttle entry.
            dim = "unknown";
        }

        // Recorded before the scan, so a repeat call in the same tick returns early even if the
        // first call bailed out below.
        Long prev = LAST_UPDATED_GAME_TIME.put(dim, gt);
        if (prev != null && prev == gt) return;

        // Stays infinite when no non-spectator ServerPlayer is present, and then nothing is
        // written.
        double min = Double.POSITIVE_INFINITY;

        try {
            for (Player p : level.m_6907_()) {
                if (!(p instanceof ServerPlayer sp)) continue;
                try {
                    // If this check throws, the player is counted.
                    if (sp.m_5833_()) continue;
                } catch (Throwable ignored) {}

                double lv = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(vars -> vars.PlayerLevel)
                        .orElse(0.0);
                min = Math.min(min, lv);
            }
        } catch (Throwable ignored) {
            return;
        }

        if (!Double.isFinite(min)) return;

        try {
            JujutsucraftModVariables.MapVariables mv = JujutsucraftModVariables.MapVariables.get(level);
            // Syncs only on change, so an unchanged minimum costs no sync each tick.
            if (Double.compare(mv.STRONGEST_PLAYER, min) != 0) {
                mv.STRONGEST_PLAYER = min;
                mv.syncData(level);
            }
        } catch (Throwable ignored) {}
    }
}
