/*
 * Changes what happens when the domain expansion effect ends. The first 600.0 constant in execute
 * is halved for entities flagged CursedSpirit. After the procedure finishes, a server player is
 * sent a fog packet with value 0.
 */
package com.dordalin.mixin.de;

import com.dordalin.network.DomainFogSyncPacket;
import com.dordalin.network.DordaLinNetworking;

import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionEffectExpiresProcedure.class, remap = false)
public class DomainExpansionEffectExpiresProcedureMixin {

    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 600.0, ordinal = 0), remap = false)
    private static double jja$modifyNumTimerConstant(double constant, LevelAccessor world, double x, double y, double z,
            Entity entity) {
        // Example: for a CursedSpirit entity the procedure's first 600.0 becomes 300.0, while
        // other entities keep 600.0.
        if (entity.getPersistentData().m_128471_("CursedSpirit")) {
            return constant / 2.0;
        }
        return constant;
    }

    // Clear fog state when domain expires
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void jja$clearDomainFogSync(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (entity instanceof ServerPlayer player) {
            // The packet goes only from a server-side world, and only to the player whose effect
            // expired. Value 0 matches what the tick mixin sends when skill_domain is 0.
            if (world instanceof ServerLevel) {
                DordaLinNetworking.PACKETHANDLER.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new DomainFogSyncPacket(0));
            }
        }
    }

}
