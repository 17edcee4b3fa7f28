/*
 * Hooks the end of the expiry procedure for Instant Spirit Body of Distorted Killing, after all of
 * its changes are made. It builds a TechniqueSlotsSyncPacket from the server player's current
 * state and sends it to that one player.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.TechniqueSlotsSyncPacket;

import net.mcreator.jujutsucraft.procedures.InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure
 * 
 * Syncs technique slots to client when the
 * Instant Spirit Body of Distorted Killing effect expires.
 */
@Mixin(value = InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure.class, remap = false)
public class InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedureMixin {

    /**
     * TAIL runs after the procedure's own work, so the packet carries the post-expiry slots.
     * Non-player entities and client-side levels are skipped, and PacketDistributor.PLAYER
     * addresses the packet only to the affected player.
     */
    @Inject(method = "execute", at = @At("TAIL"))
    private static void dordalin$syncTechniqueSlotsOnExpire(
            LevelAccessor world, double x, double y, double z, Entity entity, double amplifier, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player && !player.m_9236_().m_5776_()) {
            TechniqueSlotsSyncPacket packet = TechniqueSlotsSyncPacket.fromPlayer(player);
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
