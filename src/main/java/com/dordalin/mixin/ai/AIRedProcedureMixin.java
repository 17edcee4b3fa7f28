/*
 * Takes over the per-tick movement of a Red entity once its Gojo player owner releases the charge.
 * It steps Red three blocks per tick along the owner's look direction and cancels AIRedProcedure
 * for that tick. Before that, for owners who are Gojo without Six Eyes, it counts Red's life and
 * forces an early detonation once a charge cap of 20 is passed. Every stop writes the same reset
 * to Red's persistent data and returns without cancelling, so the original procedure runs that
 * tick from cnt1 0 with flag_start set. Stops come from the owner's m_6047_ check, a block or
 * entity in the path, or the charge cap.
 */
package com.dordalin.mixin.ai;

import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.technique.TechniqueRoleService;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIRedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicOwnerExistProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIRedProcedure.class, remap = false)
public class AIRedProcedureMixin {
    private static final double SIX_EYES_OPTIONAL_RELEASE_OWNER_CNT1_GATE = 20.0D;
    /**
     * This charge limit is used twice in handleNoSixEyesLifetime: against the owner's cnt1 after
     * release, and against the owner's cnt5 while charging.
     */
    private static final double NO_SIX_EYES_RED_CHARGE_CAP = 20.0D;

    /**
     * Every reset path sets this, after which shouldUsePurpleFlight refuses flight for the rest of
     * Red's life, since nothing here clears it.
     */
    private static final String FORCE_NORMAL_KEY = "jjaddon_red_force_normal";
    /**
     * True while this mixin is moving Red. It also switches getImpactInflate from 0.5 to 0.
     */
    private static final String RED_FLYING_KEY = "jjaddon_red_flying";
    /**
     * Counts the handleNoSixEyesLifetime calls that pass its gates, and stands in for the owner's
     * cnt1 when that is not positive.
     */
    private static final String NO_SIX_EYES_LIFE_TICKS_KEY = "jjaddon_red_no_sixeyes_ticks";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$redirectRedToBlue(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        try {
            if (shouldBypassAddon(world, entity)) {
                return;
            }

            Entity owner = getOwner(world, entity);
            // Runs before the flight check, so a forced detonation, which sets FORCE_NORMAL_KEY,
            // already makes shouldUsePurpleFlight return false on the same tick.
            handleNoSixEyesLifetime(world, entity, owner);
            if (!shouldUsePurpleFlight(world, entity)) {
                return;
            }

            if (owner == null) return;
            try {
                if (owner instanceof LivingEntity livingOwner) {
                    // shouldUsePurpleFlight lets an owner with m_6047_ true through only once Red
                    // is flying. This branch therefore halts Red mid-flight when the charge is
                    // released and m_6047_ is true.
                    boolean charging = !isChargeReleased(livingOwner);
                    if (!charging && livingOwner.m_6047_()) {
                        entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                        entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                        entity.getPersistentData().m_128379_("flag_start", true);
                        entity.getPersistentData().m_128347_("cnt1", 0);
                        try {
                            entity.m_20334_(0.0, 0.0, 0.0);
                            // Zeroes velocity and re-applies Red's current position and rotation.
                            // Failures are ignored because the reset flags are already written.
                            entity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                        } catch (Throwable ignored) {
                        }
                        return;
                    }
                }
            } catch (Throwable ignored) {}

            // Entity contact at Red's current box is checked only while flying, and a hit resets
            // Red before any move.
            boolean inFlight = isRedFlying(entity);
            if (inFlight) {
                if (hasImpactWithEntity(world, entity, owner)) {
                    entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                    entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                    entity.getPersistentData().m_128379_("flag_start", true);
                    entity.getPersistentData().m_128347_("cnt1", 0);

                    try {
                        entity.m_20334_(0.0, 0.0, 0.0);
                        entity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                    } catch (Throwable ignored) {}

                    return;
                }
            }

            Vec3 redPos = entity.m_20182_();
            Vec3 dir = owner != null ? owner.m_20154_() : entity.m_20154_();
            // The step is dir at length 3, so Red covers three blocks per tick.
            Vec3 step = dir.m_82541_().m_82490_(3.0);

            // Collision is checked only once Red is already flying, so on the first takeover tick
            // Red moves without any check.
            if (inFlight && world instanceof Level level) {
                AABB destAABB = entity.m_20191_().m_82369_(step);
                // Bounds are floored to block coordinates and looped inclusively, so a box
                // spanning x 1.2 to 3.7 checks blocks 1, 2 and 3.
                int minX = (int) Math.floor(destAABB.f_82288_);
                int maxX = (int) Math.floor(destAABB.f_82291_);
                int minY = (int) Math.floor(destAABB.f_82289_);
                int maxY = (int) Math.floor(destAABB.f_82292_);
                int minZ = (int) Math.floor(destAABB.f_82290_);
                int maxZ = (int) Math.floor(destAABB.f_82293_);

                boolean collided = false;
                for (int xi = minX; xi <= maxX && !collided; xi++) {
                    for (int yi = minY; yi <= maxY && !collided; yi++) {
                        for (int zi = minZ; zi <= maxZ && !collided; zi++) {
                            BlockPos pos = new BlockPos(xi, yi, zi);
                            BlockState state = level.m_8055_(pos);
                            try {
                                // A block whose m_60812_ shape is non-empty stops Red, while
                                // blocks with an empty shape let it pass.
                                if (!state.m_60812_(level, pos).m_83281_()) {
                                    entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                                    entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                                    entity.getPersistentData().m_128379_("flag_start", true);
                                    entity.getPersistentData().m_128347_("cnt1", 0);
                                    try {
                                        entity.m_20334_(0.0, 0.0, 0.0);
                                        entity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                                    } catch (Throwable ignored) {}
                                    collided = true;
                                    // break leaves only the z loop, and the !collided tests end
                                    // the outer loops.
                                    break;
                                }
                            } catch (Throwable ignored) {
                                // ignore block collision checks
                            }
                        }
                    }
                }
                try {
                    // Searches the box swept from Red to its destination, excluding the owner, Red itself and BlueEntity
                    // instances. The same filter is used in hasImpactWithEntity and
                    // hasRaycastImpact.
                    List<Entity> hits = level.m_6249_(entity, destAABB.m_82400_(getImpactInflate(entity)),
                            e -> e != owner && e != entity && !(e instanceof BlueEntity) && !e.m_213877_());
                    // The box is inflated by getImpactInflate, which is 0 here because Red is
                    // flying.
                    if (!hits.isEmpty()) {
                        entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                        entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                        entity.getPersistentData().m_128379_("flag_start", true);
                        entity.getPersistentData().m_128347_("cnt1", 0);
                        try {
                            entity.m_20334_(0.0, 0.0, 0.0);
                            entity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                        } catch (Throwable ignored) {}
                        return;
                    }
                } catch (Throwable ignored) {}

                // Runs even after a block collision, so a collided Red may be reset again here,
                // and both cases return before moving.
                if (hasRaycastImpact(level, entity, owner, dir)) {
                    entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                    entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                    entity.getPersistentData().m_128379_("flag_start", true);
                    entity.getPersistentData().m_128347_("cnt1", 0);
                    try {
                        entity.m_20334_(0.0, 0.0, 0.0);
                        entity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
                    } catch (Throwable ignored) {}
                    return;
                }
                // A block hit with no entity or ray hit still returns here, leaving the original
                // procedure to run.
                if (collided) return;
            }

            // Yaw is atan2(z, x) minus 90, so direction (0, 0, 1) gives 90 - 90 = 0 and (1, 0, 0)
            // gives -90. Pitch is the negated elevation angle, so straight up, (0, 1, 0), gives
            // -90.
            double yaw = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0;
            double pitch = -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));

            // Position, motion and every rotation setter take their values from the same step and
            // angles, so they stay consistent.
            entity.m_7678_(redPos.f_82479_ + step.f_82479_, redPos.f_82480_ + step.f_82480_, redPos.f_82481_ + step.f_82481_, (float) yaw, (float) pitch);
            entity.m_20256_(step);
            entity.m_146922_((float) yaw);
            entity.m_146926_((float) pitch);
            entity.m_5616_((float) yaw);
            entity.getPersistentData().m_128379_(RED_FLYING_KEY, true);
            // Only this path cancels, and every return above lets AIRedProcedure run normally.
            ci.cancel();
        } catch (Throwable ignored) {}
    }

    /**
     * The first failing rule keeps the original logic. The owner must be a Player, must have
     * released the charge, and must not have m_6047_ true unless Red is already flying.
     */
    private static boolean shouldUsePurpleFlight(LevelAccessor world, Entity entity) {
        if (shouldBypassAddon(world, entity)) return false;
        if (entity.getPersistentData().m_128471_(FORCE_NORMAL_KEY)) return false;
        // Red flagged as Purple keeps the original logic.
        try {
            if (entity.getPersistentData().m_128471_("flag_purple")) return false;
        } catch (Throwable ignored) {
        }

        Entity owner = getOwner(world, entity);
        if (owner instanceof LivingEntity living) {
            if (!(owner instanceof Player)) {
                return false;
            }

            if (!isChargeReleased(living)) {
                return false;
            }

            boolean inFlight = false;
            try {
                inFlight = entity.getPersistentData().m_128471_(RED_FLYING_KEY);
            } catch (Throwable ignored) {
            }

            if (living.m_6047_() && !inFlight) {
                return false;
            }

            return isGojoOwner(owner);
        }
        return false;
    }

    /**
     * A server player counts only when TechniqueRoleService reports Gojo and GojoSixEyesService
     * does not report them as lacking Six Eyes. Non-player owners count when they are one of the
     * two Gojo entity types.
     */
    private static boolean isGojoOwner(Entity owner) {
        if (owner instanceof ServerPlayer serverPlayer) {
            if (GojoSixEyesService.isGojoWithoutSixEyes(serverPlayer)) return false;
            return TechniqueRoleService.isGojo(serverPlayer);
        }
        return owner instanceof GojoSatoruEntity || owner instanceof GojoSatoruSchoolDaysEntity;
    }

    /**
     * Uses Red's current box rather than the swept one, with the same exclusion filter as the
     * other impact checks.
     */
    private static boolean hasImpactWithEntity(LevelAccessor world, Entity red, Entity owner) {
        if (world instanceof Level level) {
            AABB area = red.m_20191_().m_82400_(getImpactInflate(red));
            List<Entity> hits = level.m_6249_(red, area,
                    e -> e != owner && e != red && !(e instanceof BlueEntity) && !e.m_213877_());
            return !hits.isEmpty();
        }
        return false;
    }

    /**
     * Returns null unless the owner-exists procedure passes, OWNER_UUID is non-empty and the world
     * is a ServerLevel. A malformed UUID string throws and is caught as null.
     */
    private static Entity getOwner(LevelAccessor world, Entity entity) {
        try {
            if (!LogicOwnerExistProcedure.execute(world, entity)) return null;
            String uuid = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid == null || uuid.isEmpty()) return null;
            if (!(world instanceof ServerLevel serverLevel)) return null;
            return serverLevel.m_8791_(UUID.fromString(uuid));
        } catch (Throwable ignored) {
            return null;
        }
    }
    private static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
        return false;
    }

    /**
     * A false PRESS_Z means released, while a read failure counts as still charging.
     */
    private static boolean isChargeReleased(LivingEntity living) {
        try {
            return !living.getPersistentData().m_128471_("PRESS_Z");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Also returns 0.5 when the read fails.
     */
    private static double getImpactInflate(Entity red) {
        try {
            // no inflate while flying
            if (!red.getPersistentData().m_128471_(RED_FLYING_KEY)) return 0.5D;
            return 0.0D;
        } catch (Throwable ignored) {
            return 0.5D;
        }
    }

    /** True once the addon has taken over Red's flight. */
    private static boolean isRedFlying(Entity red) {
        try {
            return red.getPersistentData().m_128471_(RED_FLYING_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Applies only to server-side Player owners that GojoSixEyesService reports as Gojo without
     * Six Eyes and that lack the ZONE effect, and only while Red has no flag_start.
     */
    private static void handleNoSixEyesLifetime(LevelAccessor world, Entity red, Entity owner) {
        if (!(owner instanceof Player player) || !(owner instanceof LivingEntity livingOwner)) return;
        if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) return;
        if (world instanceof Level level && level.m_5776_()) return;
        if (hasZoneEffect(livingOwner)) return;
        if (red.getPersistentData().m_128471_("flag_start")) return;

        double lifeTicks = red.getPersistentData().m_128459_(NO_SIX_EYES_LIFE_TICKS_KEY) + 1.0;
        red.getPersistentData().m_128347_(NO_SIX_EYES_LIFE_TICKS_KEY, lifeTicks);

        try {
            boolean released = isChargeReleased(livingOwner);
            double ownerChargeCnt1 = getOwnerChargeCnt1(owner, lifeTicks);
            // After release, Red detonates once the owner's cnt1 exceeds 20, with Red's own tick
            // count standing in when cnt1 is not positive. Example: owner cnt1 0 and lifeTicks 21
            // gives 21 > 20, so Red detonates.
            if (released && ownerChargeCnt1 > NO_SIX_EYES_RED_CHARGE_CAP) {
                forceNoSixEyesDetonation(owner, red);
                return;
            }

            if (released) return;

            double cnt5 = owner.getPersistentData().m_128459_("cnt5");
            // The negated less-than also detonates on a NaN cnt5. While charging, reaching 20
            // detonates, and below that PRESS_Z is set to true on the owner.
            if (!(cnt5 < NO_SIX_EYES_RED_CHARGE_CAP)) {
                forceNoSixEyesDetonation(owner, red);
                return;
            }

            owner.getPersistentData().m_128379_("PRESS_Z", true);
        } catch (Throwable ignored) {}
    }

    /**
     * Releases the owner's charge, sets skill to 0 and writes the same reset as the flight stops,
     * but without re-applying position.
     */
    private static void forceNoSixEyesDetonation(Entity owner, Entity red) {
        owner.getPersistentData().m_128379_("PRESS_Z", false);
        owner.getPersistentData().m_128347_("skill", 0.0d);
        red.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
        red.getPersistentData().m_128379_(RED_FLYING_KEY, false);
        red.getPersistentData().m_128379_("flag_start", true);
        red.getPersistentData().m_128347_("cnt1", 0.0d);
        red.m_20334_(0.0, 0.0, 0.0);
    }

    private static double getOwnerChargeCnt1(Entity owner, double fallbackTicks) {
        if (owner == null) return fallbackTicks;
        try {
            double cnt1 = owner.getPersistentData().m_128459_("cnt1");
            return cnt1 > 0.0 ? cnt1 : fallbackTicks;
        } catch (Throwable ignored) {
            return fallbackTicks;
        }
    }

    private static boolean hasZoneEffect(LivingEntity living) {
        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            return zone != null && living.m_21023_(zone);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Raycasts from Red's position along {@code dir}, over half the suction range,
     * for blocks or entities in the path.
     */
    private static boolean hasRaycastImpact(Level level, Entity red, Entity owner, Vec3 dir) {
        // Example: a cnt6 of 2 gives a suction range of 8, so the ray runs 4 blocks. A cnt6 of 0
        // gives the minimum of 1 and a 0.5-block ray.
        double range = getBlueSuctionRange(red) * 0.5D;
        if (range <= 0.0D) return false;

        Vec3 start = red.m_20182_();
        Vec3 end = start.m_82549_(dir.m_82541_().m_82490_(range));

        // Uses OUTLINE block shapes with fluids ignored, so fluids never stop Red here. A block
        // hit returns before entities are checked.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, red));
        if (blockHit != null && blockHit.m_6662_() != HitResult.Type.MISS) {
            return true;
        }

        // Entities are searched in Red's box stretched along the ray, using the same exclusion
        // filter.
        AABB area = red.m_20191_().m_82369_(dir.m_82541_().m_82490_(range));
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, red, start, end, area,
                e -> e != owner && e != red && !(e instanceof BlueEntity) && !e.m_213877_());
        return entityHit != null;
    }

    private static double getBlueSuctionRange(Entity red) {
        try {
            double cnt6 = red.getPersistentData().m_128459_("cnt6");
            return Math.max(1.0D, 4.0D * cnt6);
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }

}
