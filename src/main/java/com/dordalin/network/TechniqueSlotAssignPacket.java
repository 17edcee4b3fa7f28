package com.dordalin.network;

import com.dordalin.event.key.TechniqueHotkeyService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client-to-server packet sent for a slot key in register mode, on press and on release. The
 * slot itself is (un)registered once by SlotKeyStatePacket on the press, so this packet changes
 * nothing and only sends the player's slots back, keeping the client's copy in step.
 */
public class TechniqueSlotAssignPacket {

    private final int slot;

    public TechniqueSlotAssignPacket(int slot) {
        this.slot = slot;
    }

    public TechniqueSlotAssignPacket(FriendlyByteBuf buf) {
        this.slot = buf.readInt();
    }

    public static void encode(TechniqueSlotAssignPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
    }

    public static TechniqueSlotAssignPacket decode(FriendlyByteBuf buf) {
        return new TechniqueSlotAssignPacket(buf);
    }

    public static void handle(TechniqueSlotAssignPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            if (sender == null) return;
            // Slots are 0-9, and outside register mode there is nothing to confirm.
            if (pkt.slot < 0 || pkt.slot > 9) return;
            if (!TechniqueHotkeyService.isRegisterMode(sender)) return;
            DordaLinNetworking.PACKETHANDLER.send(PacketDistributor.PLAYER.with(() -> sender),
                    TechniqueSlotsSyncPacket.fromPlayer(sender));
        });
        c.setPacketHandled(true);
    }
}
