/*
 * Injects at the start of AIRedProcedure.execute and, for a red orb whose owner is a Gojo server
 * player with a released charge, moves the orb itself 3 blocks per call along the owner's look
 * vector and cancels the original procedure. Each call first runs the no-Six-Eyes lifetime timer,
 * then checks whether flight may go on; a solid block in the swept box, a nearby entity, a ray hit
 * or the owner's m_6047_ state ends it. Ending flight sets flags on the orb so that later calls
 * fall through to the original procedure, starting at flag_start with cnt1 reset. All state lives
 * in the orb's and the owner's persistent data, so it carries over between calls.
 */
package com.dordalin.mixin.entity.ai;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.technique.TechniqueRoleService;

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

/**
 * Lets a Gojo player's released red orb fly along the owner's look direction
 * until it hits a block or an entity, then hands it back to the normal procedure.
 */
@Mixin(value = AIRedProcedure.class, remap = false)
public class AIRedProcedureMixin {

    /**
     * Released-charge threshold for no-Six-Eyes orbs: the orb detonates once the owner's cnt1 is
     * above this, or the orb's own counted ticks are above it when that cnt1 is not positive.
     */
    private static final double SIX_EYES_OPTIONAL_RELEASE_OWNER_CNT1_GATE = 20.0D;

    /**
     * While the charge is still held, an owner cnt5 below this keeps PRESS_Z forced on; at or
     * above it the orb detonates.
     */
    private static final double NO_SIX_EYES_RED_CHARGE_CAP = 20.0D;

    /**
     * Set on the orb when flight ends; once true, shouldUsePurpleFlight returns false for that orb
     * on every later call, so flight never restarts.
     */
    private static final String FORCE_NORMAL_KEY = "jjaddon_red_force_normal";

    /**
     * True after a call has moved the orb itself; the collision checks run only while it is set,
     * and it drops the entity inflate from 0.5 to 0.
     */
    private static final String RED_FLYING_KEY = "jjaddon_red_flying";

    /**
     * Per-orb counter, raised by one on each counted call and used as the fallback charge value
     * for the no-Six-Eyes gate.
     */
    private static final String NO_SIX_EYES_LIFE_TICKS_KEY = "jjaddon_red_no_sixeyes_ticks";

    /**
     * Runs before the original body; ci.cancel() skips that body for this call, and every return
     * without cancelling lets it run as usual.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$redirectRedToBlue(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null)
            return;

        // Any failure in here is swallowed, which leaves the original procedure to run.
        try {
            if (AIRedProcedureHookService.shouldBypassAddon(world, entity))
                return;

            Entity owner = AIRedProcedureHookService.getOwner(world, entity);
            // Runs before the flight gate, so no-Six-Eyes orbs still get their timer even though
            // isGojoOwner makes shouldUsePurpleFlight reject them.
            AIRedProcedureHookService.handleNoSixEyesLifetime(world, entity, owner);
            if (!AIRedProcedureHookService.shouldUsePurpleFlight(world, entity))
                return;

            if (owner == null)
                return;

            try {
                // shouldUsePurpleFlight only lets through an owner with m_6047_ set when the orb
                // is already flying, so this branch ends an active flight while the owner is in
                // that state.
                if (owner instanceof LivingEntity owningLiving) {
                    if (AIRedProcedureHookService.isChargeReleased(owningLiving) && owningLiving.m_6047_()) {
                        // Hand-back: FORCE_NORMAL_KEY blocks any further flight, flag_start with
                        // cnt1 at 0 sends the orb down the original procedure's start path, and
                        // the motion is zeroed while the orb is set back at its current
                        // coordinates and rotation.
                        entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                        entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                        entity.getPersistentData().m_128379_("flag_start", true);
                        entity.getPersistentData().m_128347_("cnt1", 0.0D);
                        try {
                            entity.m_20334_(0, 0, 0);
                            entity.m_7678_(entity.m_20185_(), entity.m_20186_(),
                                    entity.m_20189_(), entity.m_146908_(),
                                    entity.m_146909_());
                        } catch (Throwable ignored) {
                        }
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }

            // Once flying, stop chaining off-path purple motion and let the normal
            // jutsuCraft collapse path take over on the next execute call.
            boolean isFlying = AIRedProcedureHookService.isRedFlying(entity);
            // First check while flying: an entity already touching the orb's current box (no
            // inflate while flying) ends flight before any move.
            if (isFlying && AIRedProcedureHookService.hasImpactWithEntity(world, entity, owner)) {
                entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                entity.getPersistentData().m_128379_("flag_start", true);
                entity.getPersistentData().m_128347_("cnt1", 0.0D);
                try {
                    entity.m_20334_(0, 0, 0);
                    entity.m_7678_(entity.m_20185_(), entity.m_20186_(),
                            entity.m_20189_(), entity.m_146908_(),
                            entity.m_146909_());
                } catch (Throwable ignored) {
                }
                return;
            }

            Vec3 pos = entity.m_20182_();
            Vec3 dir = owner != null ? owner.m_20154_() : entity.m_20154_();
            // The step is the look direction normalized and scaled to 3, so each call moves the
            // orb 3 blocks; for example, dir (0, 0, 2) gives speed (0, 0, 3).
            Vec3 speed = dir.m_82541_().m_82490_(3.0D);

            // On the first flight call RED_FLYING_KEY is still false, so the orb makes one move
            // unchecked before any collision test.
            if (isFlying && world instanceof Level level) {
                // Box the orb would fill when swept across this step; its floored bounds give the
                // block cells to test, so an X range of 10.2 to 13.8 covers cells 10 through 13.
                AABB nextBox = entity.m_20191_().m_82369_(speed);
                int minX = (int) Math.floor(nextBox.f_82288_);
                int maxX = (int) Math.floor(nextBox.f_82291_);
                int minY = (int) Math.floor(nextBox.f_82289_);
                int maxY = (int) Math.floor(nextBox.f_82292_);
                int minZ = (int) Math.floor(nextBox.f_82290_);
                int maxZ = (int) Math.floor(nextBox.f_82293_);

                boolean blocked = false;
                for (int bx = minX; bx <= maxX && !blocked; bx++) {
                    for (int by = minY; by <= maxY && !blocked; by++) {
                        for (int bz = minZ; bz <= maxZ && !blocked; bz++) {
                            BlockPos bp = new BlockPos(bx, by, bz);
                            BlockState bs = level.m_8055_(bp);
                            try {
                                // A cell counts as soon as its block's m_60812_ shape is not
                                // empty, however little of the cell the box overlaps; the loop
                                // conditions stop at the first such cell.
                                if (!bs.m_60812_(level, bp).m_83281_()) {
                                    entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                                    entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                                    entity.getPersistentData().m_128379_("flag_start", true);
                                    entity.getPersistentData().m_128347_("cnt1", 0.0D);
                                    try {
                                        entity.m_20334_(0, 0, 0);
                                        entity.m_7678_(entity.m_20185_(), entity.m_20186_(),
                                                entity.m_20189_(), entity.m_146908_(),
                                                entity.m_146909_());
                                    } catch (Throwable ignored) {
                                    }
                                    blocked = true;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                if (blocked) {
                    return;
                }

                try {
                    // Entities in the swept box; while flying, getImpactInflate adds nothing. The
                    // filter skips the owner, the orb itself, blue orbs and entities for which
                    // m_213877_ is true.
                    List<Entity> hits = level.m_6249_(entity, nextBox.m_82400_(AIRedProcedureHookService.getImpactInflate(entity)),
                            e -> e != owner && e != entity && !(e instanceof BlueEntity) && !e.m_213877_());
                    if (!hits.isEmpty()) {
                        entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                        entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                        entity.getPersistentData().m_128379_("flag_start", true);
                        entity.getPersistentData().m_128347_("cnt1", 0.0D);
                        try {
                            entity.m_20334_(0, 0, 0);
                            entity.m_7678_(entity.m_20185_(), entity.m_20186_(),
                                    entity.m_20189_(), entity.m_146908_(),
                                    entity.m_146909_());
                        } catch (Throwable ignored) {
                        }
                        return;
                    }
                } catch (Throwable ignored) {
                }

                // The ray looks further than the 3-block step, half the suction range ahead, so a
                // target a few blocks away stops the orb early.
                if (AIRedProcedureHookService.hasRaycastImpact(level, entity, owner, dir)) {
                    entity.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
                    entity.getPersistentData().m_128379_(RED_FLYING_KEY, false);
                    entity.getPersistentData().m_128379_("flag_start", true);
                    entity.getPersistentData().m_128347_("cnt1", 0.0D);
                    try {
                        entity.m_20334_(0, 0, 0);
                        entity.m_7678_(entity.m_20185_(), entity.m_20186_(),
                                entity.m_20189_(), entity.m_146908_(),
                                entity.m_146909_());
                    } catch (Throwable ignored) {
                    }
                    return;
                }

                // Moving - prevent blue spawn/conversion, but let red fly
            }

            // Rotation from the direction: yaw is atan2(z, x) in degrees minus 90, and pitch is
            // the negated elevation angle; dir (0, 0, 1) gives yaw 0, dir (1, 0, 0) gives yaw -90
            // and dir (0, 1, 0) gives pitch -90.
            double yawDeg = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0D;
            double pitchDeg = -Math.toDegrees(Math.atan2(dir.f_82480_,
                    Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
            // Places the orb directly at pos + speed, then passes speed and the computed angles to
            // the setters below.
            entity.m_7678_(pos.f_82479_ + speed.f_82479_, pos.f_82480_ + speed.f_82480_,
                    pos.f_82481_ + speed.f_82481_, (float) yawDeg, (float) pitchDeg);
            entity.m_20256_(speed);
            entity.m_146922_((float) yawDeg);
            entity.m_146926_((float) pitchDeg);
            entity.m_5616_((float) yawDeg);

            // Marks the orb as flying so the next call runs the collision checks, then cancels the
            // original procedure for this call.
            entity.getPersistentData().m_128379_(RED_FLYING_KEY, true);
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Private wrappers that only delegate to the nested service method of the same name.
     */
    private static boolean shouldUsePurpleFlight(LevelAccessor world, Entity entity) {
        return AIRedProcedureHookService.shouldUsePurpleFlight(world, entity);
    }

    private static boolean isGojoOwner(Entity owner) {
        return AIRedProcedureHookService.isGojoOwner(owner);
    }

    private static boolean hasImpactWithEntity(LevelAccessor world, Entity red, Entity owner) {
        return AIRedProcedureHookService.hasImpactWithEntity(world, red, owner);
    }

    private static Entity getOwner(LevelAccessor world, Entity entity) {
        return AIRedProcedureHookService.getOwner(world, entity);
    }

    private static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
        return AIRedProcedureHookService.shouldBypassAddon(world, entity);
    }

    private static boolean isChargeReleased(LivingEntity living) {
        return AIRedProcedureHookService.isChargeReleased(living);
    }

    private static double getImpactInflate(Entity red) {
        return AIRedProcedureHookService.getImpactInflate(red);
    }

    private static boolean isRedFlying(Entity red) {
        return AIRedProcedureHookService.isRedFlying(red);
    }

    private static void handleNoSixEyesLifetime(LevelAccessor world, Entity red, Entity owner) {
        AIRedProcedureHookService.handleNoSixEyesLifetime(world, red, owner);
    }

    private static void forceNoSixEyesDetonation(Entity owner, Entity red) {
        AIRedProcedureHookService.forceNoSixEyesDetonation(owner, red);
    }

    private static double getOwnerChargeCnt1(Entity owner, double fallbackTicks) {
        return AIRedProcedureHookService.getOwnerChargeCnt1(owner, fallbackTicks);
    }

    private static boolean hasZoneEffect(LivingEntity living) {
        return AIRedProcedureHookService.hasZoneEffect(living);
    }

    private static boolean hasRaycastImpact(Level level, Entity red, Entity owner, Vec3 dir) {
        return AIRedProcedureHookService.hasRaycastImpact(level, red, owner, dir);
    }

    private static double getBlueSuctionRange(Entity red) {
        return AIRedProcedureHookService.getBlueSuctionRange(red);
    }

    /**
     * Holds the checks and state changes the injection uses; each of them reads or writes entity
     * persistent data by key.
     */
    private static final class AIRedProcedureHookService {
        /**
         * Flight is allowed only when the orb is not forced to normal or marked flag_purple, the
         * owner is a living player with PRESS_Z off, the owner's m_6047_ state is off unless the
         * orb is already flying, and isGojoOwner accepts the owner.
         */
        public static boolean shouldUsePurpleFlight(LevelAccessor world, Entity entity) {
            if (shouldBypassAddon(world, entity))
                return false;
            if (entity.getPersistentData().m_128471_(FORCE_NORMAL_KEY))
                return false;
            try {
                if (entity.getPersistentData().m_128471_("flag_purple"))
                    return false;
            } catch (Throwable ignored) {
            }

            Entity owner = getOwner(world, entity);
            if (!(owner instanceof LivingEntity owningLiving)) {
                return false;
            }
            if (!(owner instanceof Player)) {
                return false;
            }

            if (!isChargeReleased(owningLiving))
                return false;

            boolean isFlying = false;
            try {
                isFlying = entity.getPersistentData().m_128471_(RED_FLYING_KEY);
            } catch (Throwable ignored) {
            }

            // The m_6047_ state cannot start a flight but keeps an existing one alive here; the
            // injection then ends that flight itself.
            if (owningLiving.m_6047_() && !isFlying) {
                return false;
            }

            return isGojoOwner(owner);
        }

        /**
         * A server player counts only when TechniqueRoleService marks them as Gojo and
         * GojoSixEyesService does not report them as lacking Six Eyes; other entities count only
         * as one of the two Gojo entity types, so any other Player gives false.
         */
        public static boolean isGojoOwner(Entity owner) {
            if (owner instanceof ServerPlayer sp) {
                if (GojoSixEyesService.isGojoWithoutSixEyes(sp))
                    return false;
                return TechniqueRoleService.isGojo(sp);
            }
            return owner instanceof GojoSatoruEntity || owner instanceof GojoSatoruSchoolDaysEntity;
        }

        public static boolean hasImpactWithEntity(LevelAccessor world, Entity red, Entity owner) {
            if (!(world instanceof Level level))
                return false;
            // Inflates the orb's own box by 0.5 before flight and by 0 during it, and reports any
            // entity there other than the owner, the orb, blue orbs or entities for which
            // m_213877_ is true.
            AABB area = red.m_20191_().m_82400_(getImpactInflate(red));
            List<Entity> hits = level.m_6249_(red, area,
                    e -> e != owner && e != red && !(e instanceof BlueEntity) && !e.m_213877_());
            return !hits.isEmpty();
        }

        /**
         * Finds the owner from the OWNER_UUID string, only on a server level and only when
         * LogicOwnerExistProcedure passes; a malformed UUID or any other failure gives null.
         */
        public static Entity getOwner(LevelAccessor world, Entity entity) {
            try {
                if (!LogicOwnerExistProcedure.execute(world, entity))
                    return null;
                String uuidText = entity.getPersistentData().m_128461_("OWNER_UUID");
                if (uuidText == null || uuidText.isEmpty())
                    return null;
                if (!(world instanceof ServerLevel serverLevel))
                    return null;
                return serverLevel.m_8791_(UUID.fromString(uuidText));
            } catch (Throwable ignored) {
                return null;
            }
        }

        public static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
            return false;
        }

        /**
         * The charge counts as released whenever PRESS_Z is false; a failed read counts as still
         * held.
         */
        public static boolean isChargeReleased(LivingEntity living) {
            try {
                return !living.getPersistentData().m_128471_("PRESS_Z");
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static double getImpactInflate(Entity red) {
            try {
                return !red.getPersistentData().m_128471_(RED_FLYING_KEY) ? 0.5D : 0.0D;
            } catch (Throwable ignored) {
                return 0.5D;
            }
        }

        public static boolean isRedFlying(Entity red) {
            try {
                return red.getPersistentData().m_128471_(RED_FLYING_KEY);
            } catch (Throwable ignored) {
                return false;
            }
        }

        // Safety timer for red orbs owned by a Gojo player without Six Eyes.
        public static void handleNoSixEyesLifetime(LevelAccessor world, Entity red, Entity owner) {
            // Applies only to player owners reported as Gojo without Six Eyes, and skips when
            // level.m_5776_() is true, while the owner has the ZONE effect, and once the orb has
            // flag_start set.
            if (!(owner instanceof Player player) || !(owner instanceof LivingEntity livingOwner)) {
                return;
            }
            if (!GojoSixEyesService.isGojoWithoutSixEyes(player)) {
                return;
            }
            if (world instanceof Level level && level.m_5776_())
                return;

            if (hasZoneEffect(livingOwner)) {
                return;
            }
            if (red.getPersistentData().m_128471_("flag_start")) {
                return;
            }

            // Counts one tick per counted call and keeps the value on the orb, so it survives
            // between calls.
            double nextLifeTicks = red.getPersistentData().m_128459_(NO_SIX_EYES_LIFE_TICKS_KEY) + 1.0D;
            red.getPersistentData().m_128347_(NO_SIX_EYES_LIFE_TICKS_KEY, nextLifeTicks);

            try {
                boolean isReleased = isChargeReleased(livingOwner);
                // Owner cnt1 if positive, else the orb's tick count; owner cnt1 0 with 21 counted
                // ticks gives 21, which is above the 20 gate and detonates.
                double ownerCharge = getOwnerChargeCnt1(owner, nextLifeTicks);
                if (isReleased && ownerCharge > SIX_EYES_OPTIONAL_RELEASE_OWNER_CNT1_GATE) {
                    forceNoSixEyesDetonation(owner, red);
                    return;
                }
                // Released but not above the gate: nothing more to do on this call.
                if (isReleased) {
                    return;
                }

                // Charge still held: while owner cnt5 is under 20, PRESS_Z is forced back on to
                // keep it held; at 20 or more the orb detonates.
                double cnt5 = owner.getPersistentData().m_128459_("cnt5");
                if (cnt5 < NO_SIX_EYES_RED_CHARGE_CAP) {
                    owner.getPersistentData().m_128379_("PRESS_Z", true);
                    return;
                }

                forceNoSixEyesDetonation(owner, red);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Releases the owner's charge and clears skill, then sets the same orb flags as the
         * injection's hand-back and zeroes motion, without setting the position again.
         */
        public static void forceNoSixEyesDetonation(Entity owner, Entity red) {
            owner.getPersistentData().m_128379_("PRESS_Z", false);
            owner.getPersistentData().m_128347_("skill", 0.0D);
            red.getPersistentData().m_128379_(FORCE_NORMAL_KEY, true);
            red.getPersistentData().m_128379_(RED_FLYING_KEY, false);
            red.getPersistentData().m_128379_("flag_start", true);
            red.getPersistentData().m_128347_("cnt1", 0.0D);
            red.m_20334_(0, 0, 0);
        }

        /**
         * A null owner, a cnt1 of zero or less, or a failed read all give fallbackTicks.
         */
        public static double getOwnerChargeCnt1(Entity owner, double fallbackTicks) {
            if (owner == null) {
                return fallbackTicks;
            }
            try {
                double cnt1 = owner.getPersistentData().m_128459_("cnt1");
                return cnt1 > 0.0D ? cnt1 : fallbackTicks;
            } catch (Throwable ignored) {
                return fallbackTicks;
            }
        }

        /**
         * Gives false when the ZONE registry lookup yields null or throws.
         */
        public static boolean hasZoneEffect(LivingEntity living) {
            try {
                MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
                return zone != null && living.m_21023_(zone);
            } catch (Throwable ignored) {
                return false;
            }
        }

        public static boolean hasRaycastImpact(Level level, Entity red, Entity owner, Vec3 dir) {
            // The look-ahead is half the suction range; cnt6 2 gives range 8 and a look-ahead of
            // 4.
            double range = getBlueSuctionRange(red) * 0.5D;
            if (range <= 0.0D)
                return false;
            Vec3 start = red.m_20182_();
            Vec3 end = start.m_82549_(dir.m_82541_().m_82490_(range));
            // The block ray uses outline shapes and ignores fluids; any result other than a miss
            // counts.
            BlockHitResult blockHit = level.m_45547_(new ClipContext(
                    start, end,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, red));
            if (blockHit != null && blockHit.m_6662_() != HitResult.Type.MISS) {
                return true;
            }

            // The entity sweep covers the orb's box moved along the ray and picks entities on the
            // segment, with the same exclusions as the other entity checks.
            AABB area = red.m_20191_().m_82369_(dir.m_82541_().m_82490_(range));
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, red, start, end, area,
                    e -> e != owner && e != red && !(e instanceof BlueEntity) && !e.m_213877_());
            return entityHit != null;
        }

        /**
         * Four times cnt6, but at least 1; cnt6 0 gives 1 and cnt6 3 gives 12, and a failed read
         * gives 1.
         */
        public static double getBlueSuctionRange(Entity red) {
            try {
                double cnt6 = red.getPersistentData().m_128459_("cnt6");
                return Math.max(1.0D, 4.0D * cnt6);
            } catch (Throwable ignored) {
                return 1.0D;
            }
        }
    }
}
