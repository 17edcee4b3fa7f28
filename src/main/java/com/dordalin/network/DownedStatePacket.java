/*
 * Server-to-client snapshot of a player's downed state: the downed flag, core mode, seconds left
 * and revive remaining. The buffer holds two booleans and then two 4-byte ints, and encode and the
 * buffer constructor must keep that order in step. On the client the values are applied to
 * DownedClientState in one main-thread task.
 */
package com.dordalin.network;

import com.dordalin.client.revive.DownedClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DownedStatePacket {
	public final boolean downed;
	public final boolean coreMode;
	/**
	 * DownedGiveUpPacket sends 0 here together with downed false.
	 */
	public final int secondsLeft;
	/**
	 * Passed unchanged to DownedClientState.setReviveRemaining.
	 */
	public final int reviveRemaining;

	public DownedStatePacket(boolean downed, boolean coreMode, int secondsLeft, int reviveRemaining) {
		this.downed = downed;
		this.coreMode = coreMode;
		this.secondsLeft = secondsLeft;
		this.reviveRemaining = reviveRemaining;
	}

	public DownedStatePacket(FriendlyByteBuf buf) {
		this.downed = buf.readBoolean();
		this.coreMode = buf.readBoolean();
		// readInt and writeInt use fixed 4-byte ints, so every message is 10 bytes.
		this.secondsLeft = buf.readInt();
		this.reviveRemaining = buf.readInt();
	}

	public static void encode(DownedStatePacket msg, FriendlyByteBuf buf) {
		buf.writeBoolean(msg.downed);
		buf.writeBoolean(msg.coreMode);
		buf.writeInt(msg.secondsLeft);
		buf.writeInt(msg.reviveRemaining);
	}

	public static DownedStatePacket decode(FriendlyByteBuf buf) {
		return new DownedStatePacket(buf);
	}

	public static void handle(DownedStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			// downed and secondsLeft are set together, then core mode and revive remaining, all
			// within the same task and only on the client distribution.
			DownedClientState.set(msg.downed, msg.secondsLeft);
			DownedClientState.setCoreMode(msg.coreMode);
			DownedClientState.setReviveRemaining(msg.reviveRemaining);
		}));
		ctx.setPacketHandled(true);
	}
}
