/*
 * Implements a hold-and-release teleport. startCharge checks the gates and writes a charging flag
 * and the start game time into persistent data. releaseCharge reads them back, clears them, and
 * turns the held time (capped at 20 ticks) into a distance for performTeleport. performTeleport
 * re-checks the gates and casts from the eyes along the look direction, limited to loaded chunks.
 * It stops short of the first block or entity, backs off to a collision-free spot, then settles it
 * on the ground. Finally it hands off to GojoTeleportService and applies the cooldown effect. A
 * release without a prior startCharge does nothing.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.AdvancementCacheService;
import com.jujutsutweaks.system.util.HostPredicates;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GojoTeleportTechniqueService {
	/**
	 * Blocks per charged tick, so the 20-tick cap allows at most 400 blocks.
	 */
	private static final double DISTANCE_PER_TICK = 20.0;
	/**
	 * Distance pulled back from a block or entity hit so the destination stands short of it.
	 */
	private static final double RAYCAST_OFFSET = 2.0;
	private static final double BACKOFF_STEP = 0.25;
	/**
	 * Indices 0 through 16 give 17 candidates, stepping 0.25 back each time for at most 4 blocks.
	 */
	private static final int MAX_BACKOFF_STEPS = 16;
	private static final double LOADED_CHUNK_STEP = 1.0;
	private static final float EYE_POSITION_FACTOR = 1.0f;

	private GojoTeleportTechniqueService() {
	}

	public static boolean startCharge(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		if (!TechniqueRoleService.isGojo(player)) {
			return false;
		}
		// Only this gate tells the player why it failed; the others refuse silently.
		if (!hasTeleportAdvancement(player)) {
			try {
				player.sendSystemMessage(Component.translatable("jujutsu.message.not_mastered"));
			} catch (Throwable ignored) {
			}
			return false;
		}

		try {
			if (!HostPredicates.isPassiveStartAllowed(player)) {
				return false;
			}
		} catch (Throwable t) {
			// A failing host check refuses the charge, while a failing cooldown lookup below is
			// ignored and lets the charge proceed.
			return false;
		}

		try {
			MobEffect teleCd = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
			if (teleCd != null && player.hasEffect(teleCd)) {
				return false;
			}
		} catch (Throwable ignored) {
		}

		try {
			player.getPersistentData().putBoolean("JJA_GOJO_TELEPORT_CHARGING", true);
			// Game time is stored so releaseCharge can measure how long the key was held.
			player.getPersistentData().putLong("JJA_GOJO_TELEPORT_CHARGE_START_TICK", player.level().getGameTime());
		} catch (Throwable ignored) {
		}
		return true;
	}

	public static void releaseCharge(ServerPlayer player) {
		if (player == null) {
			return;
		}
		boolean charging;
		try {
			charging = player.getPersistentData().getBoolean("JJA_GOJO_TELEPORT_CHARGING");
		} catch (Throwable t) {
			return;
		}
		if (!charging) {
			return;
		}
		try {
			// The flag is cleared before the role check, so every release ends the charge even if
			// it then aborts.
			player.getPersistentData().remove("JJA_GOJO_TELEPORT_CHARGING");
		} catch (Throwable ignored) {
		}

		if (!TechniqueRoleService.isGojo(player)) {
			clearChargeStart(player);
			return;
		}

		int ticks;
		try {
			long startTick = player.getPersistentData().getLong("JJA_GOJO_TELEPORT_CHARGE_START_TICK");
			// Elapsed ticks are clamped to 0..20; for example, start 100 and now 107 gives 7
			// ticks, which is 140 blocks.
			ticks = (int) Math.min(20L, Math.max(0L, player.level().getGameTime() - startTick));
		} catch (Throwable t) {
			ticks = 0;
		}
		clearChargeStart(player);

		// Releasing in the same tick as the start gives 0 ticks, and no teleport happens.
		if (ticks <= 0) {
			return;
		}

		performTeleport(player, ticks);
	}

	private static void performTeleport(ServerPlayer player, int ticks) {
		// The gates are checked again because effects or state may have changed while charging.
		if (!hasTeleportAdvancement(player)) {
			return;
		}
		try {
			if (!HostPredicates.isPassiveStartAllowed(player)) {
				return;
			}
		} catch (Throwable t) {
			return;
		}
		try {
			MobEffect teleCd = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
			if (teleCd != null && player.hasEffect(teleCd)) {
				return;
			}
		} catch (Throwable ignored) {
		}

		double distance = ticks * DISTANCE_PER_TICK;
		Vec3 start = player.getEyePosition(EYE_POSITION_FACTOR);
		Vec3 look = player.getLookAngle();
		Vec3 dir = computeTeleportDirection(look, player.getYRot());
		if (dir.lengthSqr() < 1.0e-9) {
			return;
		}
		Vec3 dirNormalized = dir.normalize();
		// A start inside an unloaded chunk returns start itself, which the zero-distance check
		// below turns into an abort.
		Vec3 end = clampEndToLoadedChunks(player, start, dirNormalized, distance);
		double effectiveDistance = start.distanceTo(end);
		if (effectiveDistance < 1.0e-6) {
			return;
		}
		Vec3 dest = end;

		// Ensure LOS to destination; if blocked, use hit position minus small back offset.
		HitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		// The ray is clipped against block outlines and ignores fluids.
		if (hit.getType() != HitResult.Type.MISS) {
			dest = hit.getLocation();
		}

		// Stop short of the first entity on the path.
		AABB searchBox = player.getBoundingBox().expandTowards(dirNormalized.scale(effectiveDistance)).inflate(1.0);
		// The last argument is the squared distance to the block hit (or to the end), so only
		// entities closer than the wall count. Spectators, unpickable entities and mobs with NoAI
		// are skipped.
		EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, start, end, searchBox,
				e -> !e.isSpectator()
						&& e.isPickable()
						&& (!(e instanceof Mob mob) || !mob.isNoAi()),
				dest.distanceToSqr(start));
		if (entityHit != null) {
			hit = entityHit;
			dest = entityHit.getLocation();
		}

		// hit is now the entity or block hit. For example, a wall 30 blocks away yields a point 28
		// blocks out.
		if (hit.getType() != HitResult.Type.MISS) {
			dest = dest.subtract(dirNormalized.scale(RAYCAST_OFFSET));
		}

		Vec3 safeDest = findSafeBackoffDestination(player, dest, dirNormalized);
		if (safeDest == null) {
			// No candidate in a loaded chunk was collision-free, so nothing moves.
			return;
		}
		dest = safeDest;

		// Convert from eye position to feet position.
		dest = dest.subtract(0.0, player.getEyeHeight(), 0.0);
		dest = adjustToGround(level(player), player, dest);
		if (dest == null) {
			return;
		}

		// Shift = include nearby players while teleporting (preserving offsets).
		boolean includeNearby;
		try {
			includeNearby = player.isShiftKeyDown();
		} catch (Throwable t) {
			includeNearby = false;
		}

		// With shift held, every player within 3 blocks of the caster moves along.
		GojoTeleportService.teleportPreservingOffsets(player, dest, includeNearby, 3.0);

		// Apply COOLDOWN_TIME_TELEPORT with duration = charge ticks + 20.
		try {
			MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
			player.addEffect(new MobEffectInstance(cooldown, Math.max(1, ticks) + 2 * 10, 0, true, true));
		} catch (Throwable ignored) {
		}
	}

	private static Vec3 computeTeleportDirection(Vec3 look, float yaw) {
		// If looking straight up/down, fall back to yaw.
		Vec3 lookHorizontal = new Vec3(look.x, 0.0, look.z);
		// Otherwise the full look vector, pitch included, is used, so the teleport can angle up or
		// down.
		if (lookHorizontal.length() < 1.0e-6) {
			double rad = Math.toRadians(yaw);
			// Minecraft yaw convention: 0 points to +z and 90 to -x.
			return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
		}
		return look.normalize();
	}

	private static boolean hasTeleportAdvancement(ServerPlayer player) {
		try {
			return AdvancementCacheService.hasAdvancement(player, "dordalin", "gojo_teleport");
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void clearChargeStart(ServerPlayer player) {
		try {
			player.getPersistentData().remove("JJA_GOJO_TELEPORT_CHARGE_START_TICK");
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Walks the ray in 1-block probes and returns the last probe before the first one in an
	 * unloaded chunk. For 140 blocks that is up to 140 probes.
	 */
	private static Vec3 clampEndToLoadedChunks(ServerPlayer player, Vec3 start, Vec3 dirNormalized, double requestedDistance) {
		double maxDistance = Math.max(0.0, requestedDistance);
		if (maxDistance <= 1.0e-6) {
			return start;
		}
		Level level = level(player);
		if (!isChunkLoaded(level, BlockPos.containing(start))) {
			return start;
		}
		Vec3 lastLoaded = start;
		int steps = Math.max(1, (int) Math.ceil(maxDistance / LOADED_CHUNK_STEP));
		for (int i = 1; i <= steps; i++) {
			double traveled = Math.min(maxDistance, i * LOADED_CHUNK_STEP);
			Vec3 probe = start.add(dirNormalized.scale(traveled));
			if (!isChunkLoaded(level, BlockPos.containing(probe))) {
				return lastLoaded;
			}
			lastLoaded = probe;
		}
		// Every probe was loaded, so the exact requested endpoint is returned.
		return start.add(dirNormalized.scale(maxDistance));
	}

	private static Vec3 findSafeBackoffDestination(ServerPlayer player, Vec3 dest, Vec3 dirNormalized) {
		ServerLevel level = player.serverLevel();
		AABB baseBox = player.getBoundingBox();
		Vec3 basePos = player.getEyePosition(EYE_POSITION_FACTOR);
		for (int i = 0; i <= MAX_BACKOFF_STEPS; i++) {
			Vec3 candidate = dest.subtract(dirNormalized.scale(i * BACKOFF_STEP));
			if (!isChunkLoaded(level, BlockPos.containing(candidate))) {
				// Unloaded candidates are skipped rather than ending the search.
				continue;
			}
			// The player's current box is shifted by the offset from its eyes to the candidate.
			AABB moved = baseBox.move(candidate.x - basePos.x, candidate.y - basePos.y, candidate.z - basePos.z);
			if (level.noCollision(player, moved)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Settles a feet position on the ground: it scans down through air to the first non-air block
	 * or the minimum build height, then tries five heights 0.5 apart for a collision-free box.
	 */
	private static Vec3 adjustToGround(Level level, ServerPlayer player, Vec3 dest) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(dest.x, dest.y, dest.z);
		if (!isChunkLoaded(level, pos)) {
			return null;
		}
		while (pos.getY() > level.getMinBuildHeight() && level.getBlockState(pos).isAir()) {
			pos.move(0, -1, 0);
		}
		double groundTopY = pos.getY() + 1.0 + 0.01;
		// The target is only ever raised. A point inside a block moves to that block's top plus
		// 0.01, but a midair point such as y=64.3 above ground at 63 (top 64.01) keeps 64.3.
		double targetY = Math.max(dest.y, groundTopY);

		AABB baseBox = player.getBoundingBox();
		Vec3 basePos = player.position();
		for (int i = 0; i <= 4; i++) {
			double y = targetY + i * 0.5;
			AABB moved = baseBox.move(dest.x - basePos.x, y - basePos.y, dest.z - basePos.z);
			if (level.noCollision(player, moved)) {
				return new Vec3(dest.x, y, dest.z);
			}
		}
		// No clear spot within 2 blocks above the target, so performTeleport aborts.
		return null;
	}

	private static Level level(ServerPlayer player) {
		return player.level();
	}

	private static boolean isChunkLoaded(Level level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}
		try {
			// An arithmetic shift by 4 maps blocks to 16-wide chunks, and it also works for
			// negatives: block -1 falls in chunk -1.
			int chunkX = pos.getX() >> 4;
			int chunkZ = pos.getZ() >> 4;
			return level.getChunkSource().hasChunk(chunkX, chunkZ);
		} catch (Throwable ignored) {
			return false;
		}
	}
}
