/*
 * Hooks three changes into BlockDestroyAllDirectionProcedure.execute. At its head, entities whose
 * persistent data has flag_purple get a replacement pass: curtain blocks are handled first, then
 * every non-empty block in a cube with hardness below BlockDamage is set to air, the range and
 * damage values are zeroed and the original method is cancelled. Entities without the flag only
 * get the curtain pass before the original runs. Inside execute, the check against the
 * forge:ranged_ammo entity tag also passes for any entity carrying a non-empty OWNER_UUID string.
 * Both passes derive their cube size from BlockRange the same way.
 */
package com.dordalin.mixin.block;

import com.dordalin.block.entity.CurtainBlockEntity;
import com.dordalin.system.init.DordaLinModBlocks;
import com.dordalin.world.curtain.CurtainService;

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
 * Adjusts block destruction:
 * - Entities flagged "flag_purple" use a simplified breaking pass
 * - Curtain blocks in range can be broken unless CurtainService blocks it
 * - Entities with an owner count as ranged ammo
 */
@Mixin(value = BlockDestroyAllDirectionProcedure.class, remap = false)
public class BlockDestroyAllDirectionProcedureMixin {

    /**
     * Compared by equality in the redirect below; only checks against this tag are altered.
     */
    private static final TagKey<EntityType<?>> jjaddon$RANGED_AMMO_TAG =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    ResourceLocation.fromNamespaceAndPath("forge", "ranged_ammo")
            );

    // --- 1. LIGHTWEIGHT PASS LOGIC ---
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jjaddon$lightweightWhenPurple(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci
    ) {
        try {
            // Any exception before ci.cancel() is swallowed, so the original execute then runs as
            // usual.
            if (entity != null && entity.getPersistentData().m_128471_("flag_purple")) {
                jjaddon$breakCurtainBlocks(world, x, y, z, entity);
                // A BlockRange of 1 or more is doubled and rounded, anything less gives 1; e.g.
                // BlockRange 3 gives RANGE 6 and BlockRange 2.5 gives 5.
                double RANGE = Math.round((entity.getPersistentData().m_128459_("BlockRange") >= 1.0 ? entity.getPersistentData().m_128459_("BlockRange") * (double) 2 : (double) 1));
                double damage = entity.getPersistentData().m_128459_("BlockDamage");
                // Integer division truncates toward zero, so RANGE 6 gives offsets -3 to 2 per
                // axis (6 blocks), RANGE 5 gives -2 to 2, and RANGE 1 gives offset 0 only.
                for (int index0 = (int) (-Math.max(1, (int) RANGE) / 2); index0 < (int) Math.ceil(Math.max(1, (int) RANGE) / 2d); index0++) {
                    for (int index1 = (int) (-Math.max(1, (int) RANGE) / 2); index1 < (int) Math.ceil(Math.max(1, (int) RANGE) / 2d); index1++) {
                        for (int index2 = (int) (-Math.max(1, (int) RANGE) / 2); index2 < (int) Math.ceil(Math.max(1, (int) RANGE) / 2d); index2++) {
                            double xt = x + index0;
                            double yt = y + index1;
                            double zt = z + index2;
                            BlockPos pos = BlockPos.m_274561_(xt, yt, zt);
                            if (!world.m_46859_(pos)) {
                                BlockState state = world.m_8055_(pos);
                                double hardness = state.m_60800_(world, pos);
                                // Negative hardness values are never removed, and with BlockDamage
                                // 0 nothing is removed, since hardness would have to be at least 0
                                // and below 0; removal also needs a ServerLevel.
                                if (hardness >= 0 && hardness < damage && world instanceof ServerLevel sl) {
                                    sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                                }
                            }
                        }
                    }
                }
                // Zeroing both values means a repeated call with the same entity breaks nothing
                // further until they are set again.
                entity.getPersistentData().m_128347_("BlockRange", 0d);
                entity.getPersistentData().m_128347_("BlockDamage", 0d);
                // Cancelling skips the original destruction logic entirely for flagged entities.
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }

    // --- 2. GLOBAL BLOCK BREAKING ALLOWANCE ---
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$allowCurtainBreakOutsideLogic(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // Flagged entities are left to the lightweight pass, which calls the curtain helper
        // itself, so this hook does not run it a second time for them.
        if (entity.getPersistentData().m_128471_("flag_purple")) return; // Handled above
        jjaddon$breakCurtainBlocks(world, x, y, z, entity);
    }

    // --- 3. OWNER-AWARE AMMO CHECK ---
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"
            ),
            remap = false
    )
    private static boolean jjaddon$useOwnerForRangedAmmoCheck(EntityType<?> type, TagKey<EntityType<?>> tag, LevelAccessor world, double x, double y, double z, Entity entity) {
        // A null tag yields false without consulting the entity type.
        if (tag == null) return false;
        if (tag.equals(jjaddon$RANGED_AMMO_TAG)) {
            try {
                // Any entity whose OWNER_UUID string is non-empty counts as ranged ammo regardless
                // of its type; a lookup that throws falls back to the real tag check.
                if (entity != null && !entity.getPersistentData().m_128461_("OWNER_UUID").isEmpty()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        // All other tags, and entities without an owner string, get the normal result from
        // type.m_204039_.
        return type.m_204039_(tag);
    }

    // --- HELPER: Smart Barrier Breaking ---
    private static void jjaddon$breakCurtainBlocks(LevelAccessor world, double x, double y, double z, Entity entity) {
        try {
            double range = Math.round((entity.getPersistentData().m_128459_("BlockRange") >= 1.0
                    ? entity.getPersistentData().m_128459_("BlockRange") * (double) 2
                    : (double) 1));
            double damage = entity.getPersistentData().m_128459_("BlockDamage");
            // Damage below 0.1 skips curtain handling, which also covers the zeroed values left by
            // the lightweight pass.
            if (damage < 0.1) return;
            int r = Math.max(1, (int) range);
            // Only positions within half the range of the centre, never less than 1, are
            // considered, which rounds the cube: with range 6, maxDist is 3, so offset (-3,-3,-3)
            // at about 5.2 is skipped while (-3,0,0) is kept.
            double maxDist = Math.max(range * 0.5, 1.0);
            for (int xi = -r / 2; xi < Math.ceil(r / 2d); xi++) {
                for (int yi = -r / 2; yi < Math.ceil(r / 2d); yi++) {
                    for (int zi = -r / 2; zi < Math.ceil(r / 2d); zi++) {
                        double xt = x + xi;
                        double yt = y + yi;
                        double zt = z + zi;
                        // Since xt - x equals xi, the distance is just the length of the integer
                        // offset.
                        double dist = Math.sqrt((xt - x) * (xt - x) + (yt - y) * (yt - y) + (zt - z) * (zt - z));
                        if (dist > maxDist) continue;

                        BlockPos pos = BlockPos.m_274561_(xt, yt, zt);
                        BlockState state = world.m_8055_(pos);
                        // Curtain blocks are removed without any hardness or damage comparison;
                        // only CurtainService can veto.
                        if (state.m_60713_((Block) DordaLinModBlocks.CURTAIN_BLOCK.get())) {
                            // Check logic using Service
                            if (world instanceof Level level) {
                                BlockEntity be = level.m_7702_(pos);
                                if (be instanceof CurtainBlockEntity couple) {
                                    // The veto is consulted only when the world is a Level and the
                                    // position holds a CurtainBlockEntity; a curtain block without
                                    // that entity goes straight to removal.
                                    if (CurtainService.shouldBlockCurtainBreak(level, entity, couple)) {
                                        continue;
                                    }
                                }
                            }
                            // Without a ServerLevel the position is left untouched.
                            if (world instanceof ServerLevel sl) {
                                sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
