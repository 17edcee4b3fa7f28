/*
 * Sends the player a TechniqueSlotsSyncPacket after this technique's procedure finishes, carrying
 * the register mode that TechniqueHotkeyService reports. It matches the hook on the effect's
 * expiry procedure, so both procedures end with the same sync.
 */
package com.dordalin.mixin.procedures;

import com.dordalin.logic.hotkey.TechniqueHotkeyService;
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

@Mixin(value = InstantSpiritBodyofDistortedKillingProcedure.class, remap = false)
public class InstantSpiritBodyofDistortedKillingProcedureMixin {

    /**
     * TAIL injects before the final return only, so any early return inside execute skips the
     * sync.
     */
    @Inject(method = "execute", at = @At("TAIL"))
    private static void dordalin$syncTechniqueSlots(LevelAccessor world, double x, double y, double z, 
            Entity entity, CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            if (player.m_9236_().m_5776_()) return;

            // The mode is read after execute has run, so the packet carries the service's value at
            // that moment.
            boolean registerMode = TechniqueHotkeyService.isRegisterMode(player);

            // SEND TECHNIQUE_SLOTS_SYNC with embedded mode info
            TechniqueSlotsSyncPacket packet = new TechniqueSlotsSyncPacket(registerMode);
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
