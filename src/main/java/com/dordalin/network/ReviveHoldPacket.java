/*
 * Tells the server whether the sending player is holding or has released the revive input on a
 * target entity, and passes the entity id and flag to ReviveService.handleHoldPacket. The fields
 * go out as an int then a boolean, and the buffer constructor reads them back in that order.
 */
package com.dordalin.network;

import com.dordalin.entity.revive.ReviveService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server 救助按住状态同步
 * holding=true  ：正在按住
 * holding=false ：松开，救助中断
 */
public class ReviveHoldPacket {

    public final int targetEntityId;
    public final boolean holding;

    public ReviveHoldPacket(int targetEntityId, boolean holding) {
        this.targetEntityId = targetEntityId;
        this.holding = holding;
    }

    public ReviveHoldPacket(FriendlyByteBuf buf) {
        this.targetEntityId = buf.readInt();
        this.holding = buf.readBoolean();
    }

    public static void encode(ReviveHoldPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetEntityId);
        buf.writeBoolean(msg.holding);
    }

    public static ReviveHoldPacket decode(FriendlyByteBuf buf) {
        return new ReviveHoldPacket(buf);
    }

    public static void handle(ReviveHoldPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The service call is deferred to the main server thread, and a packet that has no sending
        // player is dropped before the service sees it.
        context.enqueueWork(() -> {
            ServerPlayer rescuePlayer = context.getSender();
            if (rescuePlayer == null) return;

            ReviveService.handleHoldPacket(rescuePlayer, msg.targetEntityId, msg.holding);
        });
        context.setPacketHandled(true);
    }
}
