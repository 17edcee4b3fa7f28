/*
 * Picks a random standable spot near a point, and moves a player (optionally with nearby players)
 * to a destination while keeping each one's offset from the caster. findRandomNearbyPosition
 * samples offsets inside a disc and passes each to liftAboveObstacles, which climbs until two
 * stacked blocks are empty. teleportPreservingOffsets uses getNearbyPlayers to gather the group
 * before moving each member. No state is kept between calls.
 */
package com.dordalin.entity.technique;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GojoTeleportService {
	/**
	 * The loop runs i from 0 through this value inclusive, so seven heights are checked counting
	 * the starting block.
	 */
	private static final int MAX_SAFE_GROUND_ATTEMPTS = 6;

	private GojoTeleportService() {}

	public static Vec3 findRandomNearbyPosition(ServerLevel level, Vec3 center, int radiusBlocks) {
		if (level == null || center == null) return center;
		// A negative radius becomes 0, so nextInt(1) always yields 0 and the only offset is the
		// center itself.
		int r = Math.max(0, radiusBlocks);
		RandomSource rng = level.getRandom();
		for (int attempt = 0; attempt < 24; attempt++) {
			// For r=3, nextInt(7)-3 gives -3..3 on each axis; the next check drops corners such as
			// (3,3), since 18 > 9.
			int dx = rng.nextInt(r * 2 + 1) - r;
			int dz = rng.nextInt(r * 2 + 1) - r;
			if (dx * dx + dz * dz > r * r) continue;
			Vec3 candidate = new Vec3(center.x + dx + 0.5, center.y, center.z + dz + 0.5);
			// liftAboveObstacles returns non-null for any non-null candidate, so the first offset
			// that lands inside the disc is the one used.
			Vec3 safe = liftAboveObstacles(level, candidate);
			if (safe != null) {
				return safe;
			}
		}
		// Reached only when none of the 24 sampled offsets fell inside the disc.
		return liftAboveObstacles(level, center);
	}

	private static Vec3 liftAboveObstacles(ServerLevel level, Vec3 dest) {
		if (level == null || dest == null) return dest;
		BlockPos bp = BlockPos.containing(dest.x, dest.y, dest.z);
		for (int i = 0; i <= MAX_SAFE_GROUND_ATTEMPTS; i++) {
			BlockPos feet = bp.above(i);
			// Both the feet block and the head block must be empty; the result keeps x and z and
			// takes the integer Y of the feet block.
			if (level.isEmptyBlock(feet) && level.isEmptyBlock(feet.above())) {
				return new Vec3(dest.x, feet.getY(), dest.z);
			}
		}
		return dest;
	}

	public static List<ServerPlayer> getNearbyPlayers(ServerPlayer center, double radius) {
		List<ServerPlayer> result = new ArrayList<>();
		if (center == null) return result;
		try {
			Vec3 c = center.position();
			// The box is a cube of half-side radius, and the distance check below trims it to a
			// sphere. The caster is at distance 0, so it is normally in the result.
			AABB box = new AABB(c, c).inflate(Math.max(0.0, radius));
			for (ServerPlayer p : center.serverLevel().getEntitiesOfClass(ServerPlayer.class, box)) {
				if (p == null || p.isRemoved() || p.serverLevel() != center.serverLevel()) continue;
				if (p.position().distanceTo(c) <= radius + 1.0e-6) {
					result.add(p);
				}
			}
		} catch (Throwable ignored) {
		}
		return result;
	}

	public static void teleportPreservingOffsets(ServerPlayer caster, Vec3 casterDestination, boolean includeNearbyPlayers, double radius) {
		if (caster == null || casterDestination == null) return;
		ServerLevel level = caster.serverLevel();
		Vec3 origin = caster.position();
		// The caster is normally in the nearby list, so that list is empty only if the lookup
		// threw before adding anyone; the caster alone is then used.
		List<ServerPlayer> players = includeNearbyPlayers ? getNearbyPlayers(caster, radius) : List.of(caster);
		if (includeNearbyPlayers && players.isEmpty()) {
			players = List.of(caster);
		}
		for (ServerPlayer p : players) {
			try {
				// origin was captured before the loop, so teleporting the caster first does not
				// change the offsets of the other players.
				Vec3 offset = p.position().subtract(origin);
				Vec3 dest = casterDestination.add(offset);
				p.teleportTo(level, dest.x, dest.y, dest.z, p.getYRot(), p.getXRot());
				// Clears fall distance accumulated before the jump so it is not applied on
				// arrival.
				p.fallDistance = 0f;
			} catch (Throwable ignored) {
			}
		}
	}
}
