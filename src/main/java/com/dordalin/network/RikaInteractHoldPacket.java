/*
 * Relays a player's hold or release of an interaction input aimed at a target entity to
 * RikaInteractHandler.handleHoldPacket on the server. The payload is the target's entity id as an
 * int followed by the holding flag, and encode and the buffer constructor must keep that order.
 */
package com.dordalin.network;

import com.dordalin.event.RikaInteractHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RikaInteractHoldPacket {

    public final int targetEntityId;
    public final boolean holding;

    public RikaInteractHoldPacket(int targetEntityId, boolean holding) {
        this.targetEntityId = targetEntityId;
        this.holding = holding;
    }

    public RikaInteractHoldPacket(FriendlyByteBuf buf) {
        this.targetEntityId = buf.readInt();
        this.holding = buf.readBoolean();
    }

    public static void encode(RikaInteractHoldPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetEntityId);
        buf.writeBoolean(msg.holding);
    }

    public static RikaInteractHoldPacket decode(FriendlyByteBuf buf) {
        return new RikaInteractHoldPacket(buf);
    }

    public static void handle(RikaInteractHoldPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The handler runs later on the main server thread, and a packet without a sending player
        // is ignored, so the handler is only called with a non-null player.
        context.enqueueWork(() -> {
            ServerPlayer rikaPlayer = context.getSender();
            if (rikaPlayer == null) return;
            RikaInteractHandler.handleHoldPacket(rikaPlayer, msg.targetEntityId, msg.holding);
        });
        context.setPacketHandled(true);
    }
}
