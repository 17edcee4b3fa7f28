/*
 * Pushes a fresh snapshot of a server player's technique slots to that player's client right after
 * the activation procedure finishes. It uses the same packet and channel as the expiry hook.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TechniqueSlotsSyncPacket;

import net.mcreator.jujutsucraft.procedures.InstantSpiritBodyofDistortedKillingProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for InstantSpiritBodyofDistortedKillingProcedure
 * 
 * Syncs technique slots to client when Instant Spirit Body of Distorted Killing
 * is activated.
 */
@Mixin(value = InstantSpiritBodyofDistortedKillingProcedure.class, remap = false)
public class InstantSpiritBodyofDistortedKillingProcedureMixin {

    /**
     * Injected at TAIL so the snapshot includes the slot changes made by activation; entities that
     * are not server players, and client-side levels, send nothing.
     */
    @Inject(method = "execute", at = @At("TAIL"))
    private static void dordalin$syncTechniqueSlots(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && !player.m_9236_().m_5776_()) {
            TechniqueSlotsSyncPacket packet = TechniqueSlotsSyncPacket.fromPlayer(player);
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
