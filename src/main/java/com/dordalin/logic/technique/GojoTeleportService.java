/*
 * Stateless helpers. findRandomNearbyPosition picks integer offsets inside a disc and lifts each
 * through liftAboveObstacles. getNearbyPlayers collects players within a sphere around a player.
 * teleportPreservingOffsets moves the caster, and optionally those nearby players, keeping each
 * player's offset from the caster's starting position.
 */
package com.dordalin.logic.technique;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Reusable Gojo-style teleport helpers.
 */
public final class GojoTeleportService {

    /**
     * Counting the starting block, liftAboveObstacles checks seven heights.
     */
    private static final int MAX_SAFE_GROUND_ATTEMPTS = 6;

    private GojoTeleportService() {
    }

    /**
     * Picks a random safe destination within a radius.
     */
    public static Vec3 findRandomNearbyPosition(ServerLevel level, Vec3 center, int radiusBlocks) {
        // With a null level or center, center is returned unchanged, and it may be null.
        if (level == null || center == null) return center;
        int r = Math.max(0, radiusBlocks);

        RandomSource rng = level.f_46441_;
        for (int attempt = 0; attempt < 24; attempt++) {
            // Offsets are drawn from −r to r and rejected outside the circle, so a square sample
            // becomes a disc. With r 0 the only candidate is the center column.
            int dx = rng.m_188503_((r * 2) + 1) - r;
            int dz = rng.m_188503_((r * 2) + 1) - r;
            if ((dx * dx) + (dz * dz) > (r * r)) continue;

            // Adding 0.5 centres the candidate in its block column. The height is kept as given.
            Vec3 candidate = new Vec3(center.f_82479_ + dx + 0.5, center.f_82480_, center.f_82481_ + dz + 0.5);
            Vec3 safe = liftAboveObstacles(level, candidate);
            // liftAboveObstacles returns its input when no clear space is found, so the first
            // in-disc candidate is returned. The fallback below is used only if all 24 draws land
            // outside the disc.
            if (safe != null) return safe;
        }

        return liftAboveObstacles(level, center);
    }

    /**
     * Takes a candidate location and lifts it upward until there are 2 blocks of empty space.
     */
    private static Vec3 liftAboveObstacles(ServerLevel level, Vec3 dest) {
        if (level == null || dest == null) return dest;

        BlockPos bp = BlockPos.m_274561_(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        // A height is accepted when both the feet block and the block above it pass the level
        // check. It returns the feet block's integer height and keeps x and z.
        for (int i = 0; i <= MAX_SAFE_GROUND_ATTEMPTS; i++) {
            BlockPos feet = bp.m_6630_(i);
            if (!level.m_46859_(feet) || !level.m_46859_(feet.m_7494_())) continue;

            return new Vec3(dest.f_82479_, feet.m_123342_(), dest.f_82481_);
        }

        return dest;
    }

    public static List<ServerPlayer> getNearbyPlayers(ServerPlayer center, double radius) {
        List<ServerPlayer> result = new ArrayList<>();
        if (center == null) return result;

        try {
            Vec3 c = center.m_20182_();
            AABB box = new AABB(c, c).m_82400_(Math.max(0.0, radius));
            for (ServerPlayer p : center.m_284548_().m_45976_(ServerPlayer.class, box)) {
                if (p == null) continue;
                if (p.m_213877_()) continue;
                if (p.m_284548_() != center.m_284548_()) continue;
                // The box query is a cube, and this exact distance check with 1e-6 of slack trims
                // it to a sphere. The center player is at distance 0, so it is included.
                if (p.m_20182_().m_82554_(c) <= radius + 1.0e-6) {
                    result.add(p);
                }
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * Teleport the caster and optionally nearby players while preserving relative offsets between players.
     */
    public static void teleportPreservingOffsets(ServerPlayer caster, Vec3 casterDestination, boolean includeNearbyPlayers, double radius) {
        if (caster == null || casterDestination == null) return;

        ServerLevel level = caster.m_284548_();
        // The origin is captured before any move, because the caster is in the list and may be
        // moved first. Offsets must be measured from the original position.
        Vec3 origin = caster.m_20182_();

        List<ServerPlayer> players;
        if (includeNearbyPlayers) {
            players = getNearbyPlayers(caster, radius);
            // If the lookup returns nothing, for example because it threw, only the caster is
            // moved.
            if (players.isEmpty()) players = List.of(caster);
        } else {
            players = List.of(caster);
        }

        for (ServerPlayer p : players) {
            try {
                // Example: the caster goes from (0,64,0) to (100,70,0), and a companion at
                // (2,64,1) lands at (102,70,1). Each move keeps that player's own rotation, and
                // one failure does not stop the rest.
                Vec3 offset = p.m_20182_().m_82546_(origin);
                Vec3 dest = casterDestination.m_82549_(offset);
                p.m_8999_(level, dest.f_82479_, dest.f_82480_, dest.f_82481_, p.m_146908_(), p.m_146909_());
                p.f_19789_ = 0.0f;
            } catch (Throwable ignored) {
            }
        }
    }
}
