/*
 * Adjusts the domain-expansion expiry procedure. The first 600.0 constant in execute is halved for
 * entities whose persistent data has CursedSpirit set. After the procedure returns normally, a
 * server player is sent a DomainFogSyncPacket with value 0.
 */
package com.dordalin.mixin.world.de;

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

	/**
	 * ordinal 0 targets only the first 600.0 literal in execute, and any later occurrences keep
	 * their value.
	 */
	@ModifyConstant(
			method = "execute",
			remap = false,
			constant = @Constant(doubleValue = 600.0, ordinal = 0)
	)
	private static double jja$modifyNumTimerConstant(
			double constant,
			LevelAccessor world,
			double x,
			double y,
			double z,
			Entity entity
	) {
		if (entity.getPersistentData().m_128471_("CursedSpirit")) {
			// Example: 600.0 / 2.0 gives 300.0 for a CursedSpirit entity.
			return constant / 2.0;
		}
		return constant;
	}

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void jja$clearDomainFogSync(
			LevelAccessor world,
			double x,
			double y,
			double z,
			Entity entity,
			CallbackInfo ci
	) {
		// The packet goes only to this player, and only when the world is a ServerLevel.
		if (entity instanceof ServerPlayer player && world instanceof ServerLevel) {
			DordaLinNetworking.PACKETHANDLER.send(
					PacketDistributor.PLAYER.with(() -> player),
					new DomainFogSyncPacket(0)
			);
		}
	}
}
