/*
 * Cancels the block-collision procedure on the server for a player touching a block entity whose
 * persistent data has DHRUV_TYPE set. This happens only when the barrier owner, whose UUID comes
 * from DhruvBarrierLifecycleService.readOwnerUuid, resolves to a ServerPlayer who has completed
 * dordalin:de_selective_surehit. AttackTargetSavedData must also not list the touching player as a
 * target of that owner. The owner, non-player entities, and every case where a lookup fails or
 * returns null let the procedure run as normal.
 */
package com.dordalin.mixin.world.de;

import com.dordalin.world.saveddata.AttackTargetSavedData;
import com.jujutsutweaks.world.domain.DhruvBarrierLifecycleService;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.DomainEntityCollidesInTheBlockProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercept the entity block collisions procedure and cancel it for a player
 * who is not targeted by the owner of a selective sure-hit barrier block
 */
@Mixin(value = DomainEntityCollidesInTheBlockProcedure.class, remap = false, priority = 1000)
public class DomainEntityCollidesInTheBlockProcedureMixin {
    /**
     * This key is read as a boolean flag, and blocks without it are ignored.
     */
    private static final String DHRUV_TYPE_KEY = "DHRUV_TYPE";

    private static final ResourceLocation SELECTIVE_SURE_HIT_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("dordalin", "de_selective_surehit");

    /**
     * Each check before the last one returns without cancelling, so collisions proceed unless
     * every condition holds.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$enforceSelectiveSureHitTargets(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        if (!(world instanceof ServerLevel serverLevel)) return;
        if (!(entity instanceof Player targetPlayer)) return;

        BlockEntity blockEntity = world.m_7702_(BlockPos.m_274561_(x, y, z));
        if (blockEntity == null) return;

        CompoundTag nbt = blockEntity.getPersistentData();
        if (!nbt.m_128471_(DHRUV_TYPE_KEY)) return;

        UUID ownerUuid = DhruvBarrierLifecycleService.readOwnerUuid(nbt);
        if (ownerUuid == null) return;
        // The owner is never filtered out by their own barrier.
        if (ownerUuid.equals(targetPlayer.m_20148_())) return;

        // If the owner UUID does not resolve to a ServerPlayer in this level, the hook does
        // nothing.
        Entity ownerEntity = serverLevel.m_8791_(ownerUuid);
        if (!(ownerEntity instanceof ServerPlayer ownerPlayer)) return;

        try {
            if (ownerPlayer.m_20194_() == null) return;
            Advancement selectiveSureHitAdvancement = ownerPlayer.m_20194_()
                    .m_129889_()
                    .m_136041_(SELECTIVE_SURE_HIT_ADVANCEMENT);
            // If the advancement is not registered, selective filtering is off for every owner.
            if (selectiveSureHitAdvancement == null) return;

            boolean hasSelectiveSureHit = ownerPlayer.m_8960_()
                    .m_135996_(selectiveSureHitAdvancement)
                    .m_8193_();
            if (!hasSelectiveSureHit) return;
        } catch (Throwable ignored) {
            return;
        }

        try {
            AttackTargetSavedData attackTargets = AttackTargetSavedData.get(serverLevel);
            if (!attackTargets.isTargetedBy(ownerUuid, targetPlayer.m_20148_())) {
                // Only players not targeted by the owner are skipped; if the saved data throws,
                // the collision proceeds.
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
