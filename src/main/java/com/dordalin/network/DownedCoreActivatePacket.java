/*
 * Client-to-server request with no payload that moves a downed player in core mode into reverse
 * cursed technique. On the server thread it first checks that the sender is downed and in core
 * mode. It then grants the RCT advancement through ReviveService, sets the
 * JJA_REVIVE_CORE_ACTIVATED flag in the player's persistent data and applies the jujutsucraft
 * reverse_cursed_technique effect. Each of these three steps has its own catch, so a failure in
 * one still lets the later ones run.
 */
package com.dordalin.network;

import com.dordalin.entity.revive.ReviveService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class DownedCoreActivatePacket {
	public DownedCoreActivatePacket() {}

	/**
	 * Nothing is read or written; the packet's arrival is the whole message.
	 */
	public DownedCoreActivatePacket(FriendlyByteBuf buf) {}

	public static void encode(DownedCoreActivatePacket msg, FriendlyByteBuf buf) {}

	public static DownedCoreActivatePacket decode(FriendlyByteBuf buf) {
		return new DownedCoreActivatePacket(buf);
	}

	public static void handle(DownedCoreActivatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer sender = ctx.getSender();
			// Requests from players who are not downed, or are downed but not in core mode, are
			// ignored without a reply.
			if (sender == null) return;
			if (!ReviveService.isDowned(sender)) return;
			if (!ReviveService.isCoreMode(sender)) return;

			try {
				ReviveService.grantRctAdvancementFromCoreMode(sender);
			} catch (Throwable ignored) {
			}

			// Persist core-mode activation.
			try {
				// Written through m_128379_ even if the advancement grant above threw.
				sender.getPersistentData().m_128379_("JJA_REVIVE_CORE_ACTIVATED", true);
			} catch (Throwable ignored) {
			}

			// Apply the reverse cursed technique effect indefinitely.
			try {
				MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique"));
				if (effect != null) {
					// Duration -1, amplifier 0, ambient true and visible false; skipped when the
					// effect id is not registered.
					sender.m_7292_(new MobEffectInstance(effect, -1, 0, true, false));
				}
			} catch (Throwable ignored) {
			}
		});
		// Marked handled at once; the checks run later in the queued task.
		ctx.setPacketHandled(true);
	}
}
