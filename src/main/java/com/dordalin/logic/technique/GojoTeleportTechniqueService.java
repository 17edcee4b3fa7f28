/*
 * Server-side charge-and-release teleport for players whose technique check reports Gojo.
 * startCharge checks role, advancement, host passive rules and the cooldown effect, then stores a
 * charging flag and the current game tick in the player's persistent data. releaseCharge consumes
 * both keys, turns the elapsed ticks into a distance and calls performTeleport. That method
 * raycasts along the view against blocks and entities, steps the eye-level point back until the
 * hitbox fits, converts it to feet level and lifts it onto ground. It then hands the move to
 * GojoTeleportService and applies the cooldown.
 */
package com.dordalin.logic.technique;

import com.dordalin.init.DordaLinModMobEffects;
import com.dordalin.util.AdvancementCacheService;
import com.jujutsutweaks.utils.HostPredicates;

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
     * Blocks travelled per charged tick; with the 20-tick cap in releaseCharge the reach tops out
     * at 400 blocks.
     */
    private static final double DISTANCE_PER_TICK = 20.0;
    /**
     * Distance pulled back from any block or entity hit, so the player lands short of it rather
     * than on its surface.
     */
    private static final double RAYCAST_OFFSET = 2.0;
    private static final double BACKOFF_STEP = 0.25;
    /**
     * With 0.25-block steps, findSafeBackoffDestination tests 17 positions (i = 0..16), reaching
     * at most 4 blocks behind the raycast point.
     */
    private static final int MAX_BACKOFF_STEPS = 16;
    /**
     * Partial-tick value passed whenever the eye position is read.
     */
    private static final float EYE_POSITION_FACTOR = 1.0F;

    // === Grounding (align teleport/raycast to actual floor) ===
    private static final double GROUND_EPSILON = 0.01;

    private GojoTeleportTechniqueService() {}

    /**
     * Returns true only when every gate passes; the persistent writes come afterwards, and their
     * failure still yields true. A failing host check counts as a denial, while a failing cooldown
     * lookup is ignored.
     */
    public static boolean startCharge(ServerPlayer player) {
        if (player == null) return false;
        if (!TechniqueRoleService.isGojo(player)) return false;
        if (!hasTeleportAdvancement(player)) {
            try { player.m_213846_(Component.m_237115_("jujutsu.message.not_mastered")); } catch (Throwable ignored) {}
            return false;
        }

        // Respect host rules for passive techniques
        try {
            if (!HostPredicates.isPassiveStartAllowed(player)) return false;
        } catch (Throwable ignored) {
            return false;
        }

        try {
            MobEffect teleCd = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
            if (teleCd != null && player.m_21023_(teleCd)) return false;
        } catch (Throwable ignored) {}

        // Server-side charge tracking
        try {
            // The flag and start tick are read back and removed by releaseCharge, so startCharge
            // must run first for any teleport to happen.
            player.getPersistentData().m_128379_("JJA_GOJO_TELEPORT_CHARGING", true);
            player.getPersistentData().m_128356_("JJA_GOJO_TELEPORT_CHARGE_START_TICK", player.m_9236_().m_46467_());
        } catch (Throwable ignored) {}
        return true;
    }

    public static void releaseCharge(ServerPlayer player) {
        if (player == null) return;

        boolean charging;
        try {
            charging = player.getPersistentData().m_128471_("JJA_GOJO_TELEPORT_CHARGING");
        } catch (Throwable ignored) {
            return;
        }

        if (!charging) return;

        // The flag is cleared before the role check, so a release always ends the charge, even
        // when the player no longer counts as Gojo.
        try { player.getPersistentData().m_128473_("JJA_GOJO_TELEPORT_CHARGING"); } catch (Throwable ignored) {}

        if (!TechniqueRoleService.isGojo(player)) {
            clearChargeStart(player);
            return;
        }

        int ticks = 0;
        try {
            long startTick = player.getPersistentData().m_128454_("JJA_GOJO_TELEPORT_CHARGE_START_TICK");
            // Elapsed game ticks are clamped to 0..20: a start at tick 1000 released at 1007 gives
            // 7 ticks (140 blocks), and any hold of 20 ticks or more gives 20.
            ticks = (int) Math.min(20L, Math.max(0L, player.m_9236_().m_46467_() - startTick));
        } catch (Throwable ignored) {}
        clearChargeStart(player);

        // A release in the same tick as the start yields 0 and no teleport.
        if (ticks <= 0) return;
        performTeleport(player, ticks);
    }


    /**
     * Gates are checked again because advancement, host rules or cooldown may have changed between
     * start and release.
     */
    private static void performTeleport(ServerPlayer player, int ticks) {
        if (!hasTeleportAdvancement(player)) return;
        try {
            if (!HostPredicates.isPassiveStartAllowed(player)) return;
        } catch (Throwable ignored) {
            return;
        }
        try {
            MobEffect teleCd = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
            if (teleCd != null && player.m_21023_(teleCd)) return;
        } catch (Throwable ignored) {}

        double distance = ticks * DISTANCE_PER_TICK;

        Vec3 start = player.m_20299_(EYE_POSITION_FACTOR);
        Vec3 look = player.m_20154_();
        Vec3 dir = computeTeleportDirection(look, player.m_146908_());
        // A near-zero direction cannot be normalized meaningfully, so the teleport is dropped.
        if (dir.m_82556_() < 1.0e-9) return;
        Vec3 dirNormalized = dir.m_82541_();

        Vec3 end = start.m_82549_(dirNormalized.m_82490_(distance));

        Vec3 dest = end;
        // Block raycast against outline shapes, ignoring fluids; on a hit the destination becomes
        // the hit point.
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) dest = hit.m_82450_();

        // Entities are searched in the player's box swept along the whole path and grown by 1. The
        // last argument limits matches to squared distances within the block hit, so only entities
        // in front of a wall count. Spectators, non-pickable entities and Mobs for which m_21525_
        // is true are skipped.
        AABB searchBox = player.m_20191_().m_82369_(dirNormalized.m_82490_(distance)).m_82400_(1.0);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, start, end, searchBox,
                target -> !target.m_5833_() && target.m_6087_() && !(target instanceof Mob mob && mob.m_21525_()),
                dest.m_82557_(start) // cap
        );
        if (entityHit != null) {
            hit = entityHit;
            dest = entityHit.m_82450_();
        }

        // Either kind of hit pulls the point 2 blocks back toward the start.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            dest = dest.m_82546_(dirNormalized.m_82490_(RAYCAST_OFFSET));
        }

        Vec3 safeDest = findSafeBackoffDestination(player, dest, dirNormalized);
        if (safeDest != null) dest = safeDest;

        // Up to here the destination is an eye position; subtracting eye height turns it into the
        // feet position that adjustToGround and the teleport expect.
        dest = dest.m_82492_(0, player.m_20192_(), 0);
        dest = adjustToGround(level(player), player, dest);

        // Sneaking sets the includeNearby flag, which is passed along with a 3.0 value.
        boolean includeNearby = false;
        try { includeNearby = player.m_6144_(); } catch (Throwable ignored) {}
        com.dordalin.logic.technique.GojoTeleportService.teleportPreservingOffsets(player, dest, includeNearby, 3.0d);

        // Cooldown effect
        try {
            MobEffect cooldown = DordaLinModMobEffects.COOLDOWN_TIME_TELEPORT.get();
            // The cooldown lasts the charge ticks plus 20, so a 7-tick charge gives 27 ticks;
            // startCharge and performTeleport refuse while it is active.
            player.m_7292_(new MobEffectInstance(cooldown, Math.max(1, ticks) + 20, 0, true, true));
        } catch (Throwable ignored) {}
    }

    /**
     * Looking almost straight up or down leaves too little horizontal component, so the yaw
     * supplies a flat heading instead (yaw 90 gives (-1, 0, 0)). Otherwise the full look vector is
     * used, vertical part included.
     */
    private static Vec3 computeTeleportDirection(Vec3 look, float yaw) {
        Vec3 lookHorizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (lookHorizontal.m_82553_() < 1.0e-6) {
            double rad = Math.toRadians(yaw);
            return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        }
        return look.m_82541_();
    }


    private static boolean hasTeleportAdvancement(ServerPlayer player) {
        try {
            return AdvancementCacheService.hasAdvancement(player, "dordalin", "gojo_teleport");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void clearChargeStart(ServerPlayer player) {
        try { player.getPersistentData().m_128473_("JJA_GOJO_TELEPORT_CHARGE_START_TICK"); } catch (Throwable ignored) {}
    }

    /**
     * Walks back from dest toward the player in 0.25-block steps and returns the first point where
     * the hitbox, shifted so its eye position sits there, collides with nothing. If none of the 17
     * points fits, the original dest is returned, so the result is never null.
     */
    private static Vec3 findSafeBackoffDestination(ServerPlayer player, Vec3 dest, Vec3 dirNormalized) {
        ServerLevel level = player.m_284548_();
        AABB baseBox = player.m_20191_();
        Vec3 basePos = player.m_20299_(EYE_POSITION_FACTOR);

        for (int i = 0; i <= MAX_BACKOFF_STEPS; i++) {
            Vec3 candidate = dest.m_82546_(dirNormalized.m_82490_(i * BACKOFF_STEP));
            AABB moved = baseBox.m_82386_(candidate.f_82479_ - basePos.f_82479_,
                    candidate.f_82480_ - basePos.f_82480_,
                    candidate.f_82481_ - basePos.f_82481_);
            if (level.m_45756_(player, moved)) return candidate;
        }
        return dest;
    }

    /**
     * Only ever raises the destination: the ground top is found by scanning down from dest, and
     * dest.y is kept when it is already higher. Example: dest.y 62.5 inside a solid block at y 62
     * gives a ground top and targetY of 63.01. Heights 63.01, 63.51 ... 65.01 are then tried for a
     * collision-free box, falling back to targetY if all of them collide.
     */
    private static Vec3 adjustToGround(Level level, ServerPlayer player, Vec3 dest) {
        // Find the surface block under the destination so the player doesn't get teleported into the floor.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        // Walk down until we find a non-air block (or hit the level bottom).
        while (pos.m_123342_() > level.m_141937_() && level.m_8055_(pos).m_60795_()) {
            pos.m_122184_(0, -1, 0);
        }

        double groundTopY = pos.m_123342_() + 1.0 + GROUND_EPSILON; // top surface of that block
        double targetY = Math.max(dest.f_82480_, groundTopY);

        // If the player would collide at this Y, nudge upward a few steps.
        AABB baseBox = player.m_20191_();
        // This is the feet position, matching dest, which has already been converted from eye
        // level to feet level.
        Vec3 basePos = player.m_20182_();

        for (int i = 0; i <= 4; i++) {
            double y = targetY + i * 0.5;
            AABB moved = baseBox.m_82386_(dest.f_82479_ - basePos.f_82479_,
                    y - basePos.f_82480_,
                    dest.f_82481_ - basePos.f_82481_);
            if (level.m_45756_(player, moved)) {
                return new Vec3(dest.f_82479_, y, dest.f_82481_);
            }
        }

        return new Vec3(dest.f_82479_, targetY, dest.f_82481_);
    }


    private static Level level(ServerPlayer player) {
        return player.m_9236_();
    }
}
