package com.dordalin.mixin.ai;

import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.ct.HollowPurpleSeedService;
import com.dordalin.logic.technique.TechniqueRoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIBlueProcedure;
import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.mcreator.jujutsucraft.procedures.LogicOwnerExistProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blue Procedure Manager - Controls Blue entity lifecycle and behavior
 *
 * <p>Handles custom lifetime calculation, zone enhancement, impact detection, Red collision
 * integration, Gojo six-eyes restrictions and movement control.
 */
@Mixin(value = AIBlueProcedure.class, remap = false)
public class AIBlueProcedureMixin {

    /** Threshold for cnt6 before Blue starts behavior */
    private static final double MAX_CHARGE_THRESHOLD = 5.0;

    /** Method to extend Blue lifetime and cancel despawn if needed */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$extendBlueLifetime(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (entity == null)
            return;

        try {
            if (shouldBypassAddon(world, entity))
                return;

            // === GUARDRAIL: Only customize lifetime for Domain Mode Blue ===
            if (!shouldExtendBlue(world, entity))
                return;

            // === PURPLE COLLISION DETECTION ===
            // Check collision with Red before anything else
            // If collision triggered (Purple created), Cancel!
            if (tryTriggerPurpleOnRedEnter(world, entity)) {
                // Purple took over, so the original procedure is skipped for this Blue this tick.
                ci.cancel();
                return;
            }

            // === CUSTOM LIFETIME: Skip vanilla if we're handling it ===
            double cnt6 = entity.getPersistentData().m_128459_("cnt6");
            // Example: cnt6 5, not circle, Zone amplifier 0 gives 30 × 1.2 × 1.5 = 54 base ticks,
            // extended to 1080.
            double baseLifetime = getBaseLifetime(world, entity, cnt6);
            double extendedLifetime = baseLifetime * 20.0;

            // cnt1 is only written back once the base lifetime is passed; below it the original
            // procedure keeps its own count.
            double nextCnt1 = entity.getPersistentData().m_128459_("cnt1") + 1;

            // If extension needed (passes design duration but within extended limit): Use
            // our logic and CANCEL vanilla
            if (nextCnt1 > baseLifetime && nextCnt1 < extendedLifetime) {
                // Between base and extended lifetime, the counter and movement are handled here
                // and the original procedure is cancelled, so its despawn at the base lifetime
                // never fires.
                entity.getPersistentData().m_128347_("cnt1", nextCnt1);
                handleCustomBlueMovement(world, entity, nextCnt1 > baseLifetime);
                ci.cancel();
                return;
            }

            // Within the base lifetime the original procedure runs unchanged
            if (nextCnt1 <= baseLifetime) {
                return;
            }

            // Extended lifetime reached: keep counting and remove the Blue
            entity.getPersistentData().m_128347_("cnt1", nextCnt1);

            // Prevents infinite flying appearance via force-stopping tiny movements
            if (entity.m_20184_().m_82553_() < 0.3) {
                entity.m_20334_(0, 0, 0);
            }

            if (nextCnt1 >= extendedLifetime) {
                if (!entity.m_9236_().m_5776_())
                    entity.m_146870_();
            }

        } catch (Throwable t) {
            // Safe failover - never crash the game due to logic error
        }
    }

    /**
     * Check if Blue should have extended lifetime. ONLY triggers when: 1. cnt6 >= 5 (Domain Mode)
     * 2. owner is Gojo and not restricted by missing Six Eyes 3. Owner has ZoneEffect (Gojo's domain)
     */
    private static boolean shouldExtendBlue(LevelAccessor world, Entity entity) {
        // Check if cnt6 >= 5 (Domain Mode indicator)
        double cnt6 = entity.getPersistentData().m_128459_("cnt6");
        // Below 5 the Blue keeps its original lifetime, and no launch or Purple handling applies
        // to it.
        if (cnt6 < MAX_CHARGE_THRESHOLD)
            return false;

        // Get owner and verify Gojo
        Entity owner = getOwner(world, entity);
        if (!(owner instanceof LivingEntity living))
            return false;
        if (!isGojoOwner(owner))
            return false;
        // A Gojo without Six Eyes never gets the extension, even inside the Zone.
        if (isGojoWithoutSixEyesOwner(world, entity))
            return false;

        // Check for ZoneEffect (Gojo's domain field)
        try {
            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            // A missing registration, an absent effect or any lookup failure all mean no
            // extension.
            if (zone == null || !living.m_21023_(zone))
                return false;
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    /** Get Zone amplifier multiplier (1.2 + 0.1 * amp) */
    private static double getZoneMultiplier(LevelAccessor world, Entity entity) {
        try {
            Entity owner = getOwner(world, entity);
            if (!(owner instanceof LivingEntity living))
                return 1.0;

            MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
            if (zone == null || !living.m_21023_(zone))
                return 1.0;

            // Example: amplifier 0 gives 1.2 and amplifier 3 gives 1.5. An owner without Zone gets
            // 1.0, not 1.2.
            int amp = living.m_21124_(zone).m_19564_();
            return 1.2 + (0.1 * amp);
        } catch (Throwable t) {
            return 1.0;
        }
    }

    /**
     * Calculate base lifetime for Blue entity. Circle mode: 45, normal mode: 30 scaled by charge.
     * Zone level multiplier applied FIRST, then Six Eyes restriction.
     */
    private static double getBaseLifetime(LevelAccessor world, Entity entity, double cnt6) {
        boolean circle = entity.getPersistentData().m_128471_("circle");

        double zoneMult = getZoneMultiplier(world, entity);

        // Circle mode ignores charge. With Zone amplifier 0: circle gives 54, cnt6 5 gives 54,
        // cnt6 10 gives 72.
        double base = circle ? (45.0 * zoneMult) : (30.0 * zoneMult * (1.0 + (cnt6 * 0.1)));
        if (isGojoWithoutSixEyesOwner(world, entity)) {
            // Applied after the Zone factor, so 54 becomes 27.
            return base * 0.5;
        }
        return base;
    }

    /**
     * Check if entity belongs to Gojo (player with the Gojo technique or a Gojo Satoru entity).
     */
    private static boolean isGojoOwner(Entity owner) {
        // Players are matched by technique, other owners by entity class.
        if (owner instanceof ServerPlayer player) {
            return TechniqueRoleService.isGojo(player);
        }
        return owner instanceof GojoSatoruEntity || owner instanceof GojoSatoruSchoolDaysEntity;
    }

    /**
     * Get owner entity of a projectile.
     */
    private static Entity getOwner(LevelAccessor world, Entity entity) {
        try {
            // Yields null without an owner record, without a UUID string or off the server; a
            // malformed UUID throws inside the try and also yields null.
            if (!LogicOwnerExistProcedure.execute(world, entity))
                return null;
            String uuid = entity.getPersistentData().m_128461_("OWNER_UUID");
            if (uuid == null || uuid.isEmpty())
                return null;
            if (!(world instanceof ServerLevel serverLevel))
                return null;
            return serverLevel.m_8791_(UUID.fromString(uuid));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * If Blue touches Red, triggers Purple at the midpoint and removes both.
     */
    private static boolean tryTriggerPurpleOnRedEnter(LevelAccessor world, Entity blue) {
        if (!(world instanceof Level level))
            return false;

        // Skip if Gojo without Six Eyes
        if (isGojoWithoutSixEyesOwner(world, blue))
            return false;

        double cnt6 = blue.getPersistentData().m_128459_("cnt6");
        // Collision sensor scaling based on charge level
        double radius = Math.max(1.0, 4.0 * cnt6);
        AABB area = blue.m_20191_().m_82400_(radius / 2.0);

        // Only the first Red with charge 5 or more counts, so each Blue makes at most one Purple.
        for (RedEntity red : level.m_45976_(RedEntity.class, area)) {
            // Red must also be in Domain-Ready state
            if (red.getPersistentData().m_128459_("cnt6") < 5.0)
                continue;

            // Off the server the collision is still reported, so the caller cancels there too, but
            // nothing is spawned or removed.
            if (!blue.m_9236_().m_5776_()) {
                Entity owner = getOwner(world, blue);
                double cx = (blue.m_20185_() + red.m_20185_()) / 2.0;
                double cy = (blue.m_20186_() + red.m_20186_()) / 2.0;
                double cz = (blue.m_20189_() + red.m_20189_()) / 2.0;

                // Carry the remaining Blue lifetime over to Purple
                try {
                    double currentCnt1 = blue.getPersistentData().m_128459_("cnt1");
                    double baseLifetime = getBaseLifetime(world, blue, cnt6);
                    double extendedLifetime = baseLifetime * 20.0;

                    // Example: extended 1080 and cnt1 100 leave 980 ticks for Purple. A Blue past
                    // its extended lifetime passes 0, never a negative count.
                    int remaining = (int) Math.max(0, Math.ceil(extendedLifetime - currentCnt1));
                    HollowPurpleSeedService.instance().addEmitter(world, owner, cx, cy, cz, remaining, (int) currentCnt1,
                            cnt6);
                } catch (Throwable t) {
                }

                // Runs even when adding the emitter failed, since that failure is swallowed above.
                red.m_146870_();
                blue.m_146870_();
            }
            return true;
        }
        return false;
    }

    /**
     * Launch Blue Domain Mode projectile from player's hand, moving it along the owner's view
     * direction.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$launchBlueFromHand(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
            if (entity == null) return;
        try {
            if (shouldBypassAddon(world, entity))
                return;

            if (!shouldLaunchBlueFromHand(world, entity))
                return;

            Entity owner = getOwner(world, entity);
            if (owner == null)
                return;

            // Can remove this very Blue when another Blue of the same owner is kept, which is why
            // removal is checked right after.
            ensureSingleBlueInstance(world, entity, owner);
            if (entity.m_213877_())
                return;

            // Check if Blue should be stopped
            boolean isStopped = entity.getPersistentData().m_128471_("jjaddon_blue_stopped");

            // Also check if owner is sneaking (backup detection)
            if (isStopped || (owner instanceof LivingEntity living && living.m_6047_())) {
                // Nothing in this class clears the flag, so once set, the Blue stays still even
                // after the owner stops sneaking.
                entity.getPersistentData().m_128379_("jjaddon_blue_stopped", true);
                entity.m_20334_(0, 0, 0);
                return;
            }

            // Calculate movement based on owner's view vector
            Vec3 bluePos = entity.m_20182_();
            Vec3 dir = owner.m_20154_();
            // The step is rebuilt from the view direction every tick, so the slowdown below never
            // accumulates: each tick moves 1.45 blocks (1.5 - 0.05).
            Vec3 step = dir.m_82541_().m_82490_(1.5);

            // Block passing-through check
            if (world instanceof Level level) {
                AABB destAABB = entity.m_20191_().m_82383_(step);
                // Any collision at the destination halts the Blue for this tick instead of letting
                // it pass through blocks.
                if (level.m_186434_(entity, destAABB).iterator().hasNext()) {
                    entity.m_20334_(0, 0, 0);
                    return;
                }
            }

            // Decelerate
            double speed = step.m_82553_();
            if (speed > 0) {
                speed = Math.max(0, speed - 0.05);
                step = step.m_82541_().m_82490_(speed);
            }

            // Calculate rotation
            // Standard: Yaw = atan2(z, x) - 90, Pitch = -atan2(y, dist_xz)
            double yaw = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0;
            // Rotation comes from the view direction, which the step also follows, so facing and
            // motion agree.
            double pitch = -Math.toDegrees(Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));

            // Apply movement (using moveTo to handle both pos and rotation)
            entity.m_7678_(
                bluePos.f_82479_ + step.f_82479_,
                bluePos.f_82480_ + step.f_82480_,
                bluePos.f_82481_ + step.f_82481_,
                (float) yaw, (float) pitch
            );
            
            // Explicitly set delta and rotations for physics consistency
            entity.m_20256_(step);
            entity.m_146922_((float) yaw);
            entity.m_146926_((float) pitch);
            entity.m_5616_((float) yaw); // Head rot

            // Effects: Break all direction
            BlockDestroyAllDirectionProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);

        } catch (Throwable t) {
            // Silent catch
        }
    }

    /**
     * Redirect setDeltaMovement to prevent conflict with handleCustomBlueMovement. When we handle
     * movement, AIBlueProcedure should not override velocity.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"),
            require = 0)
    private static void jjaddon$redirectSetDeltaMovement(Entity instance, Vec3 vec3) {
        if (shouldBypassAddon(instance.m_9236_(), instance)) {
            instance.m_20256_(vec3);
            return;
        }

        if (instance instanceof BlueEntity blue) {
            // While any of these flags is set, the original procedure's velocity write is dropped,
            // so the movement set by this mixin survives the rest of execute. Other entities
            // always get the write.
            if (blue.getPersistentData().m_128471_("jjaddon_flying") ||
                blue.getPersistentData().m_128471_("force_movement") ||
                blue.getPersistentData().m_128471_("jjaddon_blue_stopped")) {
                return;
            }
        }
        instance.m_20256_(vec3);
    }

    /**
     * Redirect moveTo to prevent conflict with handleCustomBlueMovement. When we handle movement,
     * AIBlueProcedure should not override position.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;moveTo(DDDFF)V"), require = 0)
    private static void jjaddon$redirectMoveTo(Entity instance, double x, double y, double z, float yaw, float pitch) {
        if (shouldBypassAddon(instance.m_9236_(), instance)) {
            instance.m_7678_(x, y, z, yaw, pitch);
            return;
        }

        if (instance instanceof BlueEntity blue) {
            // Uses the same flags as the velocity redirect; dropping only one of the two writes
            // would let the other undo the custom movement.
            if (blue.getPersistentData().m_128471_("jjaddon_flying") ||
                blue.getPersistentData().m_128471_("force_movement") ||
                blue.getPersistentData().m_128471_("jjaddon_blue_stopped")) {
                return;
            }
        }
        instance.m_7678_(x, y, z, yaw, pitch);
    }

    /**
     * Handle custom Blue movement after the base lifetime: keeps moving along the current velocity
     * while slowing down, stops at blocks and breaks blocks along the path.
     */
    private static void handleCustomBlueMovement(LevelAccessor world, Entity entity, boolean isDecayed) {
        if (entity == null || entity.m_213877_())
            return;

        // Calculate movement
        Vec3 bluePos = entity.m_20182_();
        Vec3 currentDelta = entity.m_20184_();
        
        // Unlike the hand launch, this starts from the stored velocity, so the slowdown
        // accumulates: a speed of 0.4 stops after about 8 ticks.
        Vec3 step = currentDelta;
        double speed = step.m_82553_();
        
        // Slow down until it stops
        if (speed > 0) {
             double decel = 0.05;
             speed = Math.max(0, speed - decel);
             if (speed == 0) {
                 // An exact zero step avoids normalising a zero-length vector.
                 step = Vec3.f_82478_;
             } else {
                 step = step.m_82541_().m_82490_(speed);
             }
        }
        
        if (world instanceof Level level) {
            // The check uses the slowed step, so a block in the way stops the Blue before it
            // moves.
            AABB destAABB = entity.m_20191_().m_82383_(step);
            if (level.m_186434_(entity, destAABB).iterator().hasNext()) {
                entity.m_20334_(0, 0, 0);
                return;
            }
        }

        // Standard Yaw/Pitch calculation
        if (step.m_82556_() > 0.0001) {
            double yaw = Math.toDegrees(Math.atan2(step.f_82481_, step.f_82479_)) - 90.0;
            double pitch = -Math.toDegrees(Math.atan2(step.f_82480_, Math.sqrt(step.f_82479_ * step.f_82479_ + step.f_82481_ * step.f_82481_)));
            
            entity.m_146922_((float) yaw);
            entity.m_146926_((float) pitch);
            entity.m_5616_((float) yaw); // For head tracking
        }

        // The current yaw and pitch are reread, so a skipped rotation update keeps the previous
        // facing.
        entity.m_7678_(bluePos.f_82479_ + step.f_82479_, bluePos.f_82480_ + step.f_82480_, bluePos.f_82481_ + step.f_82481_, 
                       entity.m_146908_(), entity.m_146909_());
        entity.m_20256_(step);

        // Destroy blocks in path
        BlockDestroyAllDirectionProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    /**
     * Ensure only one Blue exists per owner.
     */
    private static void ensureSingleBlueInstance(LevelAccessor world, Entity current, Entity owner) {
        // Entity scans need a ServerLevel; on other level types, duplicates are left alone.
        if (!(world instanceof ServerLevel))
            return;
        ServerLevel level = (ServerLevel) world;

        // If current is "dying", don't trust it and don't deal against it. Let it die.
        if (current.m_213877_())
            return;

        UUID ownerUuid = owner.m_20148_();
        List<Entity> toRemove = new ArrayList<>();

        // Use standard level.m_8583_() to iterate all entities
        for (Entity other : level.m_8583_()) {
            if (!(other instanceof BlueEntity) || other == current)
                continue;
            if (other.m_213877_())
                continue;

            String otherOwnerStr = other.getPersistentData().m_128461_("OWNER_UUID");
            // Owners are matched by the stored UUID string, so a Blue without one never matches.
            if (ownerUuid.toString().equals(otherOwnerStr)) {
                // Selection logic: keep the one with the lowest tick count (ties: higher id).
                if (other.f_19797_ < current.f_19797_
                        || (other.f_19797_ == current.f_19797_ && other.m_19879_() > current.m_19879_())) {

                    // Returning here leaves any duplicates already collected in toRemove in place
                    // for this call.
                    current.m_146870_(); // The other one is kept, destroy this current.
                    return;
                } else {
                    // This current is kept, mark the other for removal.
                    toRemove.add(other);
                }
            }
        }

        // Clean up any duplicates found
        for (Entity e : toRemove) {
            // Removal waits until after the loop, so the level's entity iteration isn't changed
            // while it runs.
            e.m_146870_();
        }
    }

    /**
     * Helper method to determine if Blue should launch from hand
     */
    private static boolean shouldLaunchBlueFromHand(LevelAccessor world, Entity entity) {
        // Basic Blue logic check
        if (!shouldExtendBlue(world, entity)) {
            return false;
        }

        // Check 2: Has a living owner
        Entity owner = getOwner(world, entity);
        if (!(owner instanceof LivingEntity)) {
            return false;
        }


        return true;
    }

    /**
     * Helper method to check if Blue has hit an entity
     */
    private static boolean hasImpactWithEntity(LevelAccessor world, Entity projectile, Entity owner) {
        if (!(world instanceof Level level)) {
            return false;
        }

        try {
            List<Entity> hits =
                    level.m_6249_(projectile, projectile.m_20191_().m_82400_(0.5),
                            other -> other != owner && other != projectile && !(other instanceof BlueEntity)
                                    && !other.m_213877_());
            return !hits.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // CONFIGURATION LOGIC
    // ══════════════════════════════════════════════════════════════════

    private static boolean shouldBypassAddon(LevelAccessor world, Entity entity) {
        // Bypass is disabled
        return false;
    }

    private static boolean isGojoWithoutSixEyesOwner(LevelAccessor world, Entity entity) {
        try {
            Entity owner = getOwner(world, entity);
            // Only player owners can lack Six Eyes; Gojo NPC owners always count as having them.
            if (!(owner instanceof Player))
                return false;
            return GojoSixEyesService.isGojoWithoutSixEyes(owner);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Modify base lifetime (30.0 and 45.0) based on Zone Multiplier and Gojo Limiter.
     */
    @ModifyConstant(
            method = "execute",
            constant = {
                    @Constant(doubleValue = 30.0),
                    @Constant(doubleValue = 45.0)},
            remap = false,
            require = 0)
    private static double jjaddon$modifyBlueLifetimeConstants(double original, LevelAccessor world, double x, double y,
            double z, Entity entity) {
        // Mirrors the Zone and Six Eyes factors of getBaseLifetime. Example: 30 with Zone
        // amplifier 0 becomes 36, and 18 without Six Eyes.
        double val = original;
        // Apply Zone Multiplier
        val *= getZoneMultiplier(world, entity);

        // Apply Gojo Limiter if Gojo without Six Eyes
        if (isGojoWithoutSixEyesOwner(world, entity)) {
            val *= 0.5;
        }
        return val;
    }
}
