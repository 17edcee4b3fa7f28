/*
 * Client-to-server request with no payload that asks to give up while downed. If the server also
 * sees the sender as downed, ReviveService.requestDeath runs. If not, the server sends that player
 * a DownedStatePacket with every field false or 0.
 */
package com.dordalin.network;

import com.dordalin.entity.revive.ReviveService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class DownedGiveUpPacket {
	public DownedGiveUpPacket() {}
	public DownedGiveUpPacket(FriendlyByteBuf buf) {}

	public static void encode(DownedGiveUpPacket msg, FriendlyByteBuf buf) {}

	public static DownedGiveUpPacket decode(FriendlyByteBuf buf) {
		return new DownedGiveUpPacket(buf);
	}

	public static void handle(DownedGiveUpPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer sender = ctx.getSender();
			if (sender == null) return;
			// The downed check is made on the server, so a client that wrongly thinks it is downed
			// cannot trigger a death.
			if (ReviveService.isDowned(sender)) {
				ReviveService.requestDeath(sender);
				return;
			}

			// Not downed on the server: resync the client so it clears any stale downed state.
			try {
				// A failed send is ignored, and nothing else is done for that request.
				DordaLinNetworking.PACKETHANDLER.send(
						PacketDistributor.PLAYER.with(() -> sender),
						new DownedStatePacket(false, false, 0, 0)
				);
			} catch (Throwable ignored) {
			}
		});
		ctx.setPacketHandled(true);
	}
}
