package com.dordalin.mixin.procedures;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.init.DordaLinModBlocks;
import com.dordalin.logic.curtain.CurtainService;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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
 * BlockDestroyAllDirectionProcedure: Two combined concerns.
 *
 * [A] Purple lightweight crushing: When flag_purple is active, blocks are broken directly and the original is cancelled.
 * [B] JJA additions: curtain blocks in range are broken subject to CurtainService rules.
 *     Ranged ammo checks treat entities with an OWNER_UUID as ranged ammo.
 *
 * Range/damage come from PersistentData "BlockRange" / "BlockDamage".
 */
@Mixin(value = BlockDestroyAllDirectionProcedure.class, remap = false)
public class BlockDestroyAllDirectionProcedureMixin {

    /**
     * Compared with equals against the tag handed to the redirected check below.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO_TAG =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo"));

    // -------------------------------------------------------------------------
    // Original A: Purple Entity Fix (Lightweight crush)
    // -------------------------------------------------------------------------

    /**
     * If flag_purple == true: crush blocks here directly and CANCEL the original.
     *
     * Block destruction:
     * - Cube loop (x, y, z around center)
     * - damage = BlockDamage, range = BlockRange * 2
     * - if blockHardness >= 0 && < damage → set AIR
     * - BlockRange / BlockDamage are reset to 0 afterwards
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$lightweightWhenPurple(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Any exception is swallowed before ci.cancel(), so the original procedure then still
        // runs.
        try {
            if (entity == null || !entity.getPersistentData().m_128471_("flag_purple")) return;
            // Curtains are handled here because the other HEAD hook skips purple entities.
            jjaddon$breakCurtainBlocks(world, x, y, z, entity);
            // A BlockRange below 1 gives an edge of 1. Otherwise the edge is twice BlockRange,
            // rounded, e.g. 2.3 becomes 4.6, which rounds to 5.
            double range = Math.round(
                    entity.getPersistentData().m_128459_("BlockRange") >= 1
                            ? entity.getPersistentData().m_128459_("BlockRange") * 2
                            : 1);
            double damage = entity.getPersistentData().m_128459_("BlockDamage");
            int r = Math.max(1, (int) range);

            // From -r/2 (integer division) up to ceil(r/2). For r=5 that is -2..2; for r=4 it is
            // -2..1, so even sizes reach one block further on the negative side.
            for (int xi = -r / 2; xi < Math.ceil(r / 2.0); xi++)
                for (int yi = -r / 2; yi < Math.ceil(r / 2.0); yi++)
                    for (int zi = -r / 2; zi < Math.ceil(r / 2.0); zi++) {
                        double xt = x + xi, yt = y + yi, zt = z + zi;
                        BlockPos target = BlockPos.m_274561_(xt, yt, zt);
                        if (world.m_46859_(target)) continue;
                        BlockState state = world.m_8055_(target);
                        double hardness = state.m_60800_(world, target);
                        // Negative hardness is never removed, and damage 0 removes nothing because
                        // the comparison is strict. Only a ServerLevel is written to.
                        if (hardness >= 0.0 && hardness < damage && world instanceof ServerLevel sl) {
                            sl.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }

            // Reset to 0 so a later run with the same entity crushes nothing until the values are
            // set again.
            entity.getPersistentData().m_128347_("BlockRange", 0.0);
            entity.getPersistentData().m_128347_("BlockDamage", 0.0);
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * [B'] JJA addition:
     * Break curtain blocks in range (subject to CurtainService rules) for non-purple entities.
     *
     * It skips this hook when entity has flag_purple, since the purple lightweight crush
     * above handles curtain blocks itself.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$allowCurtainBreakOutsideLogic(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // Purple entities already had their curtains handled by the hook above.
        if (entity.getPersistentData().m_128471_("flag_purple")) return;
        jjaddon$breakCurtainBlocks(world, x, y, z, entity);
    }

    /**
     * [B''] Ranged ammo tag check: the forge "ranged_ammo" tag check on the entity type
     * is treated as true if the entity has an OWNER_UUID.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"),
            remap = false
    )
    private static boolean jjaddon$useOwnerForRangedAmmoCheck(
            EntityType<?> type,
            TagKey<EntityType<?>> tag,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // A null tag answers false without calling the type's own check.
        if (tag == null) return false;

        // Any other tag check stays vanilla-like
        if (tag != null && tag.equals(RANGED_AMMO_TAG)) {
            try {
                if (entity != null) {
                    String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
                    // Any non-empty OWNER_UUID counts the entity as ranged ammo, whatever its
                    // type.
                    if (ownerUuid != null && !ownerUuid.isEmpty()) return true;
                }
            } catch (Throwable ignored) {
            }
        }

        // Other tags, and ranged ammo without an owner, use the type's own check.
        return type.m_204039_(tag);
    }

    private static void jjaddon$breakCurtainBlocks(
            LevelAccessor world, double x, double y, double z, Entity entity) {
        try {
            double range = Math.round(
                    entity.getPersistentData().m_128459_("BlockRange") >= 1
                            ? entity.getPersistentData().m_128459_("BlockRange") * 2
                            : 1);
            double damage = entity.getPersistentData().m_128459_("BlockDamage");
            // Below 0.1 damage no curtain breaks. The purple crush has no such floor.
            if (damage < 0.1) return;
            int r = Math.max(1, (int) range);
            // The radius is half the edge, at least 1. For r=5 it is 2.5, so the corner offsets
            // (2,2,2), at about 3.46, are skipped.
            double maxDist = Math.max(range * 0.5, 1.0);

            for (int xi = -r / 2; xi < Math.ceil(r / 2.0); xi++)
                for (int yi = -r / 2; yi < Math.ceil(r / 2.0); yi++)
                    for (int zi = -r / 2; zi < Math.ceil(r / 2.0); zi++) {
                        double xt = x + xi, yt = y + yi, zt = z + zi;
                        // The offsets are whole numbers, so this is just the length of (xi, yi,
                        // zi).
                        double dist = Math.sqrt(
                                (xt - x) * (xt - x) + (yt - y) * (yt - y) + (zt - z) * (zt - z));
                        if (dist > maxDist) continue;
                        BlockPos target = BlockPos.m_274561_(xt, yt, zt);
                        BlockState state = world.m_8055_(target);
                        if (!state.m_60713_((Block) DordaLinModBlocks.CURTAIN_BLOCK.get())) continue;
                        if (world instanceof Level level) {
                            BlockEntity be = level.m_7702_(target);
                            // A curtain whose block entity CurtainService vetoes is left in place.
                            if (be instanceof CurtainBlockEntity curtainBe && CurtainService.shouldBlockCurtainBreak(level, entity, curtainBe)) {
                                continue;
                            }
                        }
                        // Curtain blocks are removed regardless of their hardness compared with
                        // the damage.
                        if (world instanceof ServerLevel sl) sl.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                    }
        } catch (Throwable ignored) {
        }
    }
}
