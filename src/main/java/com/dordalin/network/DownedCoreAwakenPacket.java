package com.dordalin.network;

import com.dordalin.entity.revive.ReviveService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server signal with an empty payload, sent once when the core turns clickable. The
 * core awakening is when the downed player learns RCT.
 */
public class DownedCoreAwakenPacket {
	public DownedCoreAwakenPacket() {}

	public DownedCoreAwakenPacket(FriendlyByteBuf buf) {}

	public static void encode(DownedCoreAwakenPacket msg, FriendlyByteBuf buf) {}

	public static DownedCoreAwakenPacket decode(FriendlyByteBuf buf) {
		return new DownedCoreAwakenPacket(buf);
	}

	public static void handle(DownedCoreAwakenPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer sender = ctx.getSender();
			if (sender == null) return;
			// Ignored unless the sender is both downed and in core mode on the server.
			if (!ReviveService.isDowned(sender)) return;
			if (!ReviveService.isCoreMode(sender)) return;

			// The advancement is granted once; a repeated signal changes nothing.
			try {
				ReviveService.grantRctAdvancementFromCoreMode(sender);
			} catch (Throwable ignored) {
			}
		});
		ctx.setPacketHandled(true);
	}
}
