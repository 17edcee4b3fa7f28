/*
 * Extends the Projection Sorcery procedure through Mixin hooks on execute. The HEAD injection
 * stores the caster, the server level and a per-call contact flag in thread-locals. The two
 * redirects around the effect call read them, so the first 30-duration projection freeze landing
 * on another entity removes the caster's frames and turns the caster toward it. At RETURN, for a
 * player who passes technique 19.0 and has the JJA_CT_NAOYA flag, the hook service may replace the
 * current cast's frames with twenty frames laid along the look ray. The thread-locals are then
 * cleared.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.system.util.PlayerPersistentData;
import com.jujutsutweaks.system.util.HostPredicates;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SkillProjectionSorceryProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into Projection Sorcery: keeps the caster and level for the duration
 * of {@code execute}, handles the first freeze contact on another entity, and
 * for players with the fast-frame option respawns all twenty frames at once.
 */
@Mixin(value = SkillProjectionSorceryProcedure.class, remap = false)
public class SkillProjectionSorceryProcedureMixin {

    /**
     * Per-thread context for the current execute call: set at HEAD, read by the freeze redirects,
     * and removed at RETURN so nothing carries into a later call on the same thread.
     */
    private static final ThreadLocal<Entity> CASTER = new ThreadLocal<>();
    /**
     * Holds null when execute runs with a world that is not a ServerLevel, which makes
     * onFreezeApplied skip its frame clearing and turning.
     */
    private static final ThreadLocal<ServerLevel> LEVEL = new ThreadLocal<>();

    /**
     * Set once a freeze contact has been handled during the current
     * {@code execute} call, so later freeze applications in the same call
     * are left alone.
     */
    private static final ThreadLocal<Boolean> CONTACT_HANDLED = new ThreadLocal<>();

    /**
     * Runs before the procedure body so the redirects below can see the caster and level;
     * resetting the flag to FALSE here lets each execute call handle one contact of its own.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$storeContext(LevelAccessor world, Entity entity, CallbackInfo ci) {
        CASTER.set(entity);
        CONTACT_HANDLED.set(Boolean.FALSE);
        if (world instanceof ServerLevel serverLevel) {
            LEVEL.set(serverLevel);
        } else {
            LEVEL.set(null);
        }
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jja$clearContext(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // tryAccelerateInitialFrames takes world and caster straight from the arguments, so it
        // does not depend on the thread-locals removed after it.
        SkillProjectionSorceryProcedureHookService.tryAccelerateInitialFrames(
                world, entity);
        CASTER.remove();
        LEVEL.remove();
        CONTACT_HANDLED.remove();
    }

    // The effect call site is matched both by its obfuscated and by its
    // named method; require = 0 lets either one go unmatched. Both handlers
    // route to the same service method.

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            remap = false,
            require = 0)
    private static boolean jja$onFreezeAppliedObf(LivingEntity living,
                                                  MobEffectInstance instance) {
        // Delegates so the effect is still applied and its result goes back to the procedure
        // unchanged.
        return SkillProjectionSorceryProcedureHookService.onFreezeApplied(living, instance);
    }

    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
            remap = true,
            require = 0)
    private static boolean jja$onFreezeAppliedNamed(LivingEntity living,
                                                    MobEffectInstance instance) {
        // Same delegation for the named target, which is remapped (remap = true), unlike the
        // redirect above.
        return SkillProjectionSorceryProcedureHookService.onFreezeApplied(living, instance);
    }

    // =================================================================
    // Helpers
    // =================================================================

    private static final class SkillProjectionSorceryProcedureHookService {
        /**
         * Rebuilds a player's initial frames in one go. It does nothing unless every check passes:
         * a server level, a player caster with the fast-frame option, cnt1 exactly 2 with cnt3 at
         * 0, a non-zero NameRanged, at least one frame of this cast and a positive cnt2. Only then
         * are the old frames removed and twenty new ones spawned, so any early return leaves the
         * existing frames as they were.
         */
        private static void tryAccelerateInitialFrames(
                LevelAccessor world,
                Entity caster) {
            if (!(world instanceof ServerLevel level)) {
                return;
            }
            // A ServerLevel is also a Level; this check only binds the Level view that
            // calculateFramePositions needs for clipping rays.
            if (!(world instanceof Level clipLevel)) {
                return;
            }
            if (!(caster instanceof Player playerCaster)) {
                return;
            }
            if (!isFastFrameEnabled(playerCaster)) {
                return;
            }

            CompoundTag casterTag = caster.getPersistentData();
            if (Double.compare(casterTag.m_128459_("cnt1"), 2.0D) != 0
                    || casterTag.m_128459_("cnt3") != 0.0D) {
                return;
            }

            // NameRanged ties frames to this cast. findProjectionFrames keeps only frames whose
            // NameRanged_ranged equals it, and the new frames store it under that key so later
            // lookups find them. A value of 0 means there is no cast to match.
            double nameRanged = casterTag.m_128459_("NameRanged");
            if (nameRanged == 0.0D) {
                return;
            }
            List<Entity> castFrames = findProjectionFrames(
                    level,
                    caster,
                    nameRanged);
            if (castFrames.isEmpty()) {
                return;
            }

            // The owner name is copied from the first existing frame so the new frames keep it;
            // when that frame has none, a name string taken from the caster is used instead.
            String ownerName = castFrames.get(0).getPersistentData().m_128461_("owner_name");
            if (ownerName == null || ownerName.isEmpty()) {
                ownerName = caster.m_5446_().getString();
            }
            double strength = getProjectionStrength(playerCaster);
            // cnt2 seeds the distance of frame 2 onward; a value of 0 or below stops here, before
            // anything has been removed.
            double cnt2 = casterTag.m_128459_("cnt2");
            if (cnt2 <= 0.0D) {
                return;
            }
            Vec3 eye = caster.m_20299_(1F);
            Vec3 look = caster.m_20252_(1F);
            // A degenerate look vector is replaced by +Z so the ray trace and the last frame's
            // direction still have a usable direction.
            if (look.m_82556_() <= EPS) {
                look = new Vec3(0D, 0D, 1D);
            }
            Vec3[] positions = calculateFramePositions(
                    clipLevel,
                    caster,
                    casterTag,
                    eye,
                    look,
                    cnt2,
                    strength);

            // Only frames matching this cast's NameRanged are removed here; frames from the
            // caster's other casts stay.
            for (Entity frame : castFrames) {
                frame.m_146870_();
            }

            // Frame N is placed at positions[N-1] and faces the next frame's position, so frame 1
            // faces from positions[0] toward positions[1]. The last frame has no successor and
            // faces along the caster's look direction.
            for (int frameIndex = 1; frameIndex <= PROJECTION_FRAME_COUNT; frameIndex++) {
                Vec3 pos = positions[frameIndex - 1];
                Vec3 direction = frameIndex < PROJECTION_FRAME_COUNT
                        ? positions[frameIndex].m_82546_(pos)
                        : look;
                spawnProjectionFrame(
                        level,
                        caster,
                        ownerName,
                        nameRanged,
                        frameIndex,
                        pos,
                        direction);
            }
        }

        /**
         * Common handler for both call-site redirects. Always applies the
         * effect; on the first projection-sorcery freeze (duration 30) that
         * lands on an entity other than the caster, removes the caster's
         * frames and turns the caster toward the target.
         */
        private static boolean onFreezeApplied(LivingEntity living,
                                               MobEffectInstance instance) {
            // With no entity, nothing is applied and false goes back to the procedure.
            if (living == null) {
                return false;
            }

            // The effect is applied before any checks; the procedure sees this result, and contact
            // handling runs only when it reported success.
            boolean applied = living.m_7292_(instance);
            if (!applied) {
                return applied;
            }
            if (instance == null) {
                return applied;
            }
            if (Boolean.TRUE.equals(CONTACT_HANDLED.get())) {
                return applied;
            }

            MobEffect effect = instance.m_19544_();
            if (effect != JujutsucraftModMobEffects.PROJECTION_SORCERY.get()
                    || instance.m_19557_() != 30) {
                return applied;
            }

            Entity caster = CASTER.get();
            ServerLevel level = LEVEL.get();
            // Without stored context, for example when execute ran with a non-server world, no
            // contact is handled.
            if (caster == null || level == null) {
                return applied;
            }
            // A freeze on the caster itself leaves the flag unset, so a later hit on another
            // entity in the same call can still count.
            if (caster == living) {
                return applied;
            }

            clearProjectionFrames(level, caster);
            faceTargetHorizontally(caster, living);
            // Set only after a real contact, which limits clearing and turning to one per execute
            // call.
            CONTACT_HANDLED.set(Boolean.TRUE);
            return applied;
        }

        /**
         * Removes every {@link JujutsucraftModEntities#ENTITY_PROJECTION_SORCERY}
         * frame owned by <code>caster</code> within 1024 blocks of the caster.
         */
        private static void clearProjectionFrames(ServerLevel level,
                                                  Entity caster) {
            // spawnProjectionFrame writes this same caster string into OWNER_UUID, so the frames
            // it creates match on the plain string comparison in isOwnedByCaster.
            String casterUuid = caster.m_20149_();
            // The caster's box is grown by FRAME_CLEANUP_RADIUS on each side; frames outside it
            // are kept.
            AABB searchBox = caster.m_20191_().m_82400_(FRAME_CLEANUP_RADIUS);
            for (Entity frame : level.m_6249_(
                    caster,
                    searchBox,
                    (Entity candidate) -> candidate.m_6095_() == JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get()
                            && isOwnedByCaster(
                                    candidate.getPersistentData(),
                                    casterUuid,
                                    caster.m_20148_()))) {
                frame.m_146870_();
            }
        }

        /**
         * Checks the frame's {@code OWNER_UUID} against the caster, accepting
         * it either as a stored UUID or as a UUID string.
         */
        private static boolean isOwnedByCaster(CompoundTag tag,
                                               String casterUuid,
                                               UUID casterId) {
            if (tag == null) {
                return false;
            }
            try {
                if (tag.m_128403_("OWNER_UUID")
                        && casterId.equals(tag.m_128342_("OWNER_UUID"))) {
                    return true;
                }
            } catch (Throwable ignored) {
                // Not stored as a UUID — fall through to the string form.
            }
            String ownerUuid = tag.m_128461_("OWNER_UUID");
            if (ownerUuid == null || ownerUuid.isEmpty()) {
                return false;
            }
            // A string OWNER_UUID is compared as-is first and parsed afterwards. An upper-case
            // UUID string fails this equals check but parses to the same UUID, so it still
            // matches.
            if (casterUuid.equals(ownerUuid)) {
                return true;
            }
            try {
                // A string that is not a UUID makes fromString throw, which counts as not owned.
                return casterId.equals(UUID.fromString(ownerUuid));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        private static void faceTargetHorizontally(Entity caster,
                                                   Entity target) {
            // Only the horizontal offset is used; the caster's current pitch is kept further down.
            double dx = target.m_20185_() - caster.m_20185_();
            double dz = target.m_20189_() - caster.m_20189_();
            // A target almost straight above or below (squared horizontal distance under EPS)
            // gives no usable yaw, so the caster is left as it is.
            if (dx * dx + dz * dz < EPS) {
                return;
            }
            // atan2(dz, dx) in degrees minus 90. A target toward +Z (dx 0, dz 1) gives 90 - 90 =
            // yaw 0; a target toward +X (dx 1, dz 0) gives yaw -90.
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
            float pitch = caster.m_146909_();
            if (caster instanceof ServerPlayer serverPlayer) {
                // For a server player, the new yaw and pitch are also sent through its connection
                // together with its current position; any failure there is swallowed so the
                // rotation below is still set.
                try {
                    serverPlayer.f_8906_.m_9774_(
                            serverPlayer.m_20185_(),
                            serverPlayer.m_20186_(),
                            serverPlayer.m_20189_(),
                            yaw,
                            pitch);
                } catch (Throwable ignored) {
                }
                serverPlayer.f_19864_ = true;
            }
            // The same yaw goes to the rotation setter and to two further yaw setters so all of
            // them agree.
            caster.m_146922_(yaw);
            caster.m_146926_(pitch);
            caster.m_5616_(yaw);
            caster.m_5618_(yaw);
        }

        private static boolean isFastFrameEnabled(Player player) {
            if (player == null) {
                return false;
            }
            try {
                // Both conditions are required: technique 19.0 according to HostPredicates, where
                // a RuntimeException counts as no match, and the JJA_CT_NAOYA flag in the player's
                // persistent data.
                if (!HostPredicates.isPlayerTechnique(player, 19.0)) {
                    return false;
                }
            } catch (RuntimeException ignored) {
                return false;
            }
            return PlayerPersistentData.getBoolean(player, "JJA_CT_NAOYA");
        }

        private static List<Entity> findProjectionFrames(
                ServerLevel level,
                Entity caster,
                double nameRanged) {
            String casterUuid = caster.m_20149_();
            AABB searchBox = caster.m_20191_().m_82400_(FRAME_CLEANUP_RADIUS);
            // Owner matching works as in clearProjectionFrames, but NameRanged_ranged must also
            // equal this cast's NameRanged exactly under Double.compare; the result is copied into
            // a new ArrayList.
            return new ArrayList<>(level.m_6249_(
                    caster,
                    searchBox,
                    frame -> frame.m_6095_() == JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get()
                            && isOwnedByCaster(
                                    frame.getPersistentData(),
                                    casterUuid,
                                    caster.m_20148_())
                            && Double.compare(
                                            frame.getPersistentData().m_128459_("NameRanged_ranged"),
                                            nameRanged) == 0));
        }

        private static double getProjectionStrength(LivingEntity caster) {
            int amplifier = 0;
            if (caster != null && caster.m_21023_(MobEffects.f_19600_)) {
                MobEffectInstance inst = caster.m_21124_(MobEffects.f_19600_);
                if (inst != null) {
                    amplifier = inst.m_19564_();
                }
            }
            // 0.5 plus 0.05 per amplifier level, capped at level 10. Without the effect the result
            // is 0.5, amplifier 2 gives 0.6, and amplifier 10 or more gives 1.0.
            return 0.5D + Math.min(amplifier, 10) * 0.1D * 0.5D;
        }

        private static Vec3[] calculateFramePositions(
                Level level,
                Entity caster,
                net.minecraft.nbt.CompoundTag casterTag,
                Vec3 eye,
                Vec3 look,
                double initialCnt2,
                double strength) {
            Vec3[] positions = new Vec3[PROJECTION_FRAME_COUNT];
            // Frame 1 stays at the position already stored in the caster's x_pos, y_pos and z_pos.
            positions[0] = new Vec3(
                    casterTag.m_128459_("x_pos"),
                    casterTag.m_128459_("y_pos"),
                    casterTag.m_128459_("z_pos"));
            // The distance accumulates from cnt2: frame k adds the step for a simulated cnt1 of k
            // + 1, and the ray from the eye along look is then clipped at the running total.
            double virtualCnt2 = initialCnt2;
            for (int frameIndex = 2; frameIndex <= PROJECTION_FRAME_COUNT; frameIndex++) {
                double virtualCnt1 = frameIndex + 1.0D;
                virtualCnt2 += projectionDistanceStep(virtualCnt1, strength);
                positions[frameIndex - 1] = rayTraceProjectionTarget(
                        level,
                        caster,
                        eye,
                        look,
                        virtualCnt2);
            }
            return positions;
        }

        /**
         * sqrt(max(cnt1 / 2, 1)) / 2 + 0.5, scaled by strength. With strength 0.5, cnt1 3 gives
         * about 0.556 and cnt1 21 gives about 1.06. Any cnt1 below 2 hits the floor of 1 and gives
         * exactly strength.
         */
        private static double projectionDistanceStep(double cnt1, double strength) {
            return (Math.sqrt(Math.max(cnt1 * 0.5D, 1.0D)) * 0.5D + 0.5D) * strength;
        }

        private static Vec3 rayTraceProjectionTarget(
                Level level,
                Entity caster,
                Vec3 eye,
                Vec3 look,
                double distance) {
            // A negative distance is clamped to 0, which makes the end point the eye itself.
            Vec3 end = eye.m_82549_(look.m_82490_(Math.max(distance, 0.0D)));
            // Blocks are clipped by their collision shapes and fluids are ignored, so a solid
            // block can cut the ray short of the requested distance.
            BlockPos hitPos = level.m_45547_(new net.minecraft.world.level.ClipContext(
                    eye,
                    end,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    caster)).m_82425_();
            // Built from integer block coordinates, so frames 2 onward sit on block corners rather
            // than at fractional points.
            return new Vec3(hitPos.m_123341_(), hitPos.m_123342_(), hitPos.m_123343_());
        }

        private static void spawnProjectionFrame(
                ServerLevel level,
                Entity caster,
                String ownerName,
                double nameRanged,
                int frameIndex,
                Vec3 position,
                Vec3 direction) {
            EntityType<?> projectionType = JujutsucraftModEntities.ENTITY_PROJECTION_SORCERY.get();
            // Created without an extra tag or initializer at the BlockPos built from position; a
            // null result skips only this frame, and the loop goes on with the rest.
            Entity spawned = ((EntityType<Entity>) projectionType).m_262451_(
                    level,
                    (CompoundTag) null,
                    (java.util.function.Consumer<Entity>) null,
                    BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_),
                    MobSpawnType.MOB_SUMMONED,
                    false,
                    false);
            if (spawned == null) {
                return;
            }

            float yaw = caster.m_146908_();
            float pitch = caster.m_146909_();
            // Without a usable direction, the frame copies the caster's yaw and pitch.
            if (direction != null && direction.m_82556_() > EPS) {
                // Yaw uses the same formula as faceTargetHorizontally. Pitch is the negated
                // elevation angle, so a direction rising 1 per 1 of horizontal travel gives pitch
                // -45.
                yaw = (float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_))
                        - 90.0D);
                double horizontal = Math.sqrt(
                        direction.f_82479_ * direction.f_82479_
                                + direction.f_82481_ * direction.f_82481_);
                pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, horizontal));
            }
            spawned.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
            spawned.m_146922_(yaw);
            spawned.m_146926_(pitch);
            spawned.m_5616_(yaw);
            spawned.m_5618_(yaw);
            spawned.m_20331_(true);
            if (spawned instanceof Mob mob) {
                mob.m_21557_(true);
            }
            // Frames 2 through 20 get a MobEffects effect lasting 100000 ticks at amplifier 0,
            // with ambient and visible both false; frame 1 gets none.
            if (spawned instanceof LivingEntity living && frameIndex >= 2) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100_000, 0, false, false));
            }

            // NameRanged_ranged and OWNER_UUID are the keys that findProjectionFrames and
            // isOwnedByCaster check, so later lookups for the same cast find these frames; cnt5
            // records the 1-based frame index.
            net.minecraft.nbt.CompoundTag tag = spawned.getPersistentData();
            tag.m_128347_("NameRanged_ranged", nameRanged);
            tag.m_128347_("cnt5", frameIndex);
            tag.m_128347_("cnt2", 1.0D);
            tag.m_128347_("x_pos", position.f_82479_);
            tag.m_128347_("y_pos", position.f_82480_);
            tag.m_128347_("z_pos", position.f_82481_);
            tag.m_128359_("owner_name", ownerName);
            tag.m_128359_("OWNER_UUID", caster.m_20149_());
            // Names run from FRAME1 to FRAME20.
            spawned.m_6593_(Component.m_237113_("FRAME" + frameIndex));

            // The frame joins the scoreboard team named after the owner only if such a team
            // exists.
            net.minecraft.world.scores.PlayerTeam team = level.m_6188_().m_83489_(ownerName);
            if (team != null) {
                level.m_6188_().m_6546_(spawned.m_20149_(), team);
            }
            // Added to the level last, after its tags, name and team are in place.
            level.m_7967_(spawned);
        }
    }

    // =================================================================
    // Constants
    // =================================================================

    private static final double FRAME_CLEANUP_RADIUS = 1024.0D;
    /**
     * Length of the positions array and the upper bound of both frame loops.
     */
    private static final int PROJECTION_FRAME_COUNT = 20;
    /**
     * Threshold below which a vector or a horizontal distance is treated as zero.
     */
    private static final double EPS = 1.0E-8D;
}
