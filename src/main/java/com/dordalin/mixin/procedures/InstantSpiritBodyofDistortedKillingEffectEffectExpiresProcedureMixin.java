/*
 * Sends a technique-slot sync packet to the affected player once this effect's expiry procedure
 * finishes. The TAIL injection reads the player's register mode from TechniqueHotkeyService. It
 * embeds that mode in a TechniqueSlotsSyncPacket sent through DordaLinNetworking.
 */
package com.dordalin.mixin.procedures;

import com.dordalin.logic.hotkey.TechniqueHotkeyService;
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
 * Syncs technique slots to the client when the effect expires.
 */
@Mixin(value = InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure.class, remap = false)
public class InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedureMixin {

    @Inject(method = "execute", at = @At("TAIL"))
    private static void dordalin$syncTechniqueSlotsOnExpire(LevelAccessor world, double x, double y, double z,
            Entity entity, double amplifier, CallbackInfo ci) {
        // Entities that are not a ServerPlayer are ignored. A player whose level passes the
        // m_5776_ check also returns without sending.
        if (entity instanceof ServerPlayer player) {
            if (player.m_9236_().m_5776_()) return;

            // 1. DETERMINE MODE from the hotkey service.
            boolean registerMode = TechniqueHotkeyService.isRegisterMode(player);

            // 2. SEND TECHNIQUE_SLOTS_SYNC with isRegisterMode embedded.
            TechniqueSlotsSyncPacket packet = new TechniqueSlotsSyncPacket(registerMode);
            // The packet goes only to this player through PacketDistributor.PLAYER, and no other
            // client receives it.
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
