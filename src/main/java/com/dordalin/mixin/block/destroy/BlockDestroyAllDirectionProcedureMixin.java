/*
 * Extends the area block-destruction procedure through Mixin hooks on its execute method. For
 * entities whose persistent data sets flag_purple, one head hook breaks curtain blocks. It then
 * clears a cube of blocks by hardness itself, zeroes the BlockRange and BlockDamage entries and
 * cancels the original. For other entities a second head hook only breaks curtain blocks, and the
 * original procedure then runs. Two redirects change tag checks inside the original: the
 * entity-type test also accepts entities with an OWNER_UUID, and the barrier block test fails for
 * a restricted Gifted breaker, either direct or resolved from its owner.
 */
package com.dordalin.mixin.block.destroy;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.system.util.GiftedHelpers;
import com.dordalin.world.curtain.CurtainService;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds curtain block breaking rules to the area block destruction procedure.
 */
@Mixin(value = BlockDestroyAllDirectionProcedure.class, remap = false)
public class BlockDestroyAllDirectionProcedureMixin {
    /**
     * Compared with the tag passed into the redirected entity-type check, so the owner bypass
     * applies only to forge:ranged_ammo.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO_TAG = TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo"));
    /**
     * Matched by identifier in the block tag redirect; every other block tag check in execute
     * passes through unchanged.
     */
    private static final TagKey<Block> BARRIER_BLOCK_TAG = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "barrier"));

    /**
     * Runs at the head of execute; a Throwable thrown before the cancel is swallowed and leaves
     * the original procedure to run as usual.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$lightweightWhenPurple(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        try {
            if (entity == null) {
                return;
            }
            if (!entity.getPersistentData().m_128471_("flag_purple")) {
                return;
            }

            jjaddon$breakCurtainBlocks(world, x, y, z, entity);

            // Edge length of the cube: a BlockRange below 1 gives 1, otherwise twice the range
            // rounded, e.g. BlockRange 2.5 gives 5.
            double RANGE = Math.round(entity.getPersistentData().m_128459_("BlockRange") >= 1.0 ? entity.getPersistentData().m_128459_("BlockRange") * 2.0 : 1.0);
            double damage = entity.getPersistentData().m_128459_("BlockDamage");
            int r = Math.max(1, (int) RANGE);
            // Offsets run from -r/2 up to ceil(r/2) exclusive, so r=5 covers -2..2 and r=6 covers
            // -3..2: exactly r positions per axis, with the extra one on the negative side for
            // even r.
            for (int xi = -r / 2; xi < Math.ceil(r / 2.0); xi++) {
                for (int yi = -r / 2; yi < Math.ceil(r / 2.0); yi++) {
                    for (int zi = -r / 2; zi < Math.ceil(r / 2.0); zi++) {
                        double xt = x + xi;
                        double yt = y + yi;
                        double zt = z + zi;
                        BlockPos pos = BlockPos.m_274561_(xt, yt, zt);
                        if (world.m_46859_(pos)) {
                            continue;
                        }
                        BlockState state = world.m_8055_(pos);
                        double hardness = state.m_60800_(world, pos);
                        // Blocks break only when hardness is strictly below BlockDamage: with
                        // damage 1.5, hardness 1.0 breaks and hardness 1.5 stays; a damage of 0
                        // breaks nothing.
                        if (hardness < 0) {
                            // Unbreakable (bedrock) block — skip
                        } else if (hardness < damage) {
                            // Only a server level is changed; on any other accessor the loop still
                            // runs, the entries are still reset and the original is still
                            // cancelled.
                            if (world instanceof ServerLevel sl) {
                                sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                            }
                        }
                    }
                }
            }

            // The reset comes after the curtain pass above, which reads these same two entries;
            // moving it earlier would make that pass see damage 0 and return at once.
            entity.getPersistentData().m_128347_("BlockRange", 0.0);

            entity.getPersistentData().m_128347_("BlockDamage", 0.0);

            // Cancelling at the head skips the whole original body, so neither redirect below is
            // reached for flag_purple entities.
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Breaks curtain blocks for entities without "flag_purple"; entities with it are
     * handled by jjaddon$lightweightWhenPurple, which cancels the original procedure.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$allowCurtainBreakOutsideLogic(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // Entities with flag_purple are handled by jjaddon$lightweightWhenPurple — skip
        if (entity.getPersistentData().m_128471_("flag_purple")) return;

        // No cancel here: the original execute continues after the curtain blocks are removed.
        jjaddon$breakCurtainBlocks(world, x, y, z, entity);
    }

    /**
     * Replaces every EntityType tag test that execute makes, with the arguments of execute
     * captured alongside.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"), remap = false)
    private static boolean jjaddon$useOwnerForRangedAmmoCheck(EntityType<?> type, TagKey<EntityType<?>> tag, LevelAccessor world, double x, double y, double z, Entity entity) {
        // A null tag is answered false instead of being passed to the real test.
        if (tag == null) {
            return false;
        }
        // Preserve the forge:ranged_ammo check, but also accept entities that carry an owner UUID.
        if (tag.equals(RANGED_AMMO_TAG)) {
            try {
                // Any non-empty OWNER_UUID string counts as ranged ammo whatever the type; an
                // exception here falls through to the normal tag test.
                if (entity != null && !entity.getPersistentData().m_128461_("OWNER_UUID").isEmpty()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return type.m_204039_(tag);
    }

    /**
     * Replaces every BlockState tag test in execute; only the barrier tag can be answered
     * differently.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;m_204336_(Lnet/minecraft/tags/TagKey;)Z"), remap = false)
    private static boolean jjaddon$denyBarrierBreakWithoutCursePowerTag(BlockState state, TagKey<Block> tag, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Tags are matched by their f_203868_ values, so an equal key built elsewhere also
        // matches; for a restricted breaker the block is reported as outside the barrier tag.
        if (tag != null && BARRIER_BLOCK_TAG.f_203868_().equals(tag.f_203868_()) && jjaddon$isRestrictedGiftedBreaker(world, entity)) {
            return false;
        }
        return state.m_204336_(tag);
    }

    /**
     * Removes curtain blocks within the destruction radius, unless the breaker is a restricted
     * Gifted or {@link CurtainService} blocks the break.
     */
    private static void jjaddon$breakCurtainBlocks(LevelAccessor world, double x, double y, double z, Entity entity) {
        try {
            // Worked out once per call, before the loop, since it depends only on the entity and
            // level.
            boolean restrictedBreaker = jjaddon$isRestrictedGiftedBreaker(world, entity);

            // Same cube size as the flag_purple path, e.g. BlockRange 3 gives range 6 and r 6.
            double range = Math.round(entity.getPersistentData().m_128459_("BlockRange") >= 1.0
                    ? entity.getPersistentData().m_128459_("BlockRange") * 2.0 : 1.0);
            double damage = entity.getPersistentData().m_128459_("BlockDamage");
            // Damage below 0.1 removes no curtain, so a zeroed BlockDamage stops this pass.
            if (damage < 0.1) return;

            int r = Math.max(1, (int) range);
            // With range 6, maxDist is 3, so the corner at offset (-3,-3,-3), about 5.2 away, is
            // skipped and only a rough sphere is checked; range 1 keeps maxDist at 1.
            double maxDist = Math.max(range * 0.5, 1.0);
            for (int xi = -r / 2; xi < Math.ceil(r / 2.0); xi++) {
                for (int yi = -r / 2; yi < Math.ceil(r / 2.0); yi++) {
                    for (int zi = -r / 2; zi < Math.ceil(r / 2.0); zi++) {
                        double xt = x + xi;
                        double yt = y + yi;
                        double zt = z + zi;
                        double dist = Math.sqrt((xt - x) * (xt - x) + (yt - y) * (yt - y) + (zt - z) * (zt - z));
                        if (dist > maxDist) continue;
                        BlockPos pos = BlockPos.m_274561_(xt, yt, zt);
                        BlockState state = world.m_8055_(pos);
                        // Only curtain blocks are removed here; their hardness plays no part, only
                        // the 0.1 damage threshold.
                        if (!state.m_60713_(DordaLinModBlocks.CURTAIN_BLOCK.get())) continue;

                        // Full-physical Gifted without curse-power tag cannot break curtain.
                        if (restrictedBreaker) {
                            continue;
                        }

                        // The block entity lookup needs a Level; on another accessor
                        // CurtainService is not consulted.
                        if (world instanceof Level level) {
                            BlockEntity be = level.m_7702_(pos);
                            if (be instanceof CurtainBlockEntity curtainBe
                                    && CurtainService.shouldBlockCurtainBreak(level, entity, curtainBe)) {
                                continue;
                            }
                        }
                        if (world instanceof ServerLevel sl) {
                            sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only when a living breaker, direct or resolved through its owner, is full-physical
     * Gifted and its m_21205_ item lacks the curse-power tag; an unresolved breaker is never
     * restricted.
     */
    private static boolean jjaddon$isRestrictedGiftedBreaker(LevelAccessor world, Entity breaker) {
        LivingEntity living = jjaddon$resolveReferenceLiving(world, breaker);
        if (living == null) return false;
        if (!GiftedHelpers.isFullPhysicalGifted(living)) return false;
        return !GiftedHelpers.hasCursePowerTag(living.m_21205_());
    }

    private static LivingEntity jjaddon$resolveReferenceLiving(LevelAccessor world, Entity entity) {
        if (entity == null) return null;
        // A living entity is its own reference, with no owner lookup.
        if (entity instanceof LivingEntity living) return living;
        // Owner lookup needs a ServerLevel; elsewhere a non-living breaker resolves to null.
        if (!(world instanceof ServerLevel serverLevel)) return null;
        try {
            UUID owner = null;
            // OWNER_UUID may be stored as a UUID or as a string; the UUID form is tried first.
            if (entity.getPersistentData().m_128403_("OWNER_UUID")) {
                owner = entity.getPersistentData().m_128342_("OWNER_UUID");
            } else if (entity.getPersistentData().m_128441_("OWNER_UUID")) {
                String raw = entity.getPersistentData().m_128461_("OWNER_UUID");
                // An empty string leaves owner null; a malformed one throws and ends in the catch
                // below, returning null.
                if (raw != null && !raw.isEmpty()) owner = UUID.fromString(raw);
            }
            if (owner == null) return null;
            Entity resolved = serverLevel.m_8791_(owner);
            // An owner that is not found or not living gives null.
            return resolved instanceof LivingEntity living ? living : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
