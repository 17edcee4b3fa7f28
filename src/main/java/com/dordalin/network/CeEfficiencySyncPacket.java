/*
 * Carries one double, the CE efficiency value, from server to client and stores it on the client
 * player through PlayerPersistentData. fromPlayer reads the value on the sending side, and encode
 * writes it as a single double that the buffer constructor reads back. handle defers the write to
 * the main thread and runs it only on the client distribution.
 */
package com.dordalin.network;

import com.dordalin.system.util.PlayerPersistentData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class CeEfficiencySyncPacket {

    private final double ceEfficiency;

    public CeEfficiencySyncPacket(double ceEfficiency) {
        this.ceEfficiency = ceEfficiency;
    }

    public CeEfficiencySyncPacket(FriendlyByteBuf buf) {
        this.ceEfficiency = buf.readDouble();
    }

    /**
     * Builds the packet from the player's current PlayerPersistentData value, so sending it
     * mirrors that value to the receiving client.
     */
    public static CeEfficiencySyncPacket fromPlayer(Player player) {
        return new CeEfficiencySyncPacket(PlayerPersistentData.getCeEfficiency(player));
    }

    /**
     * The wire format is exactly one double, and the buffer constructor must read the same.
     */
    public static void encode(CeEfficiencySyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.ceEfficiency);
    }

    public static CeEfficiencySyncPacket decode(FriendlyByteBuf buf) {
        return new CeEfficiencySyncPacket(buf);
    }

    public static void handle(CeEfficiencySyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is enqueued on the main thread; on a dedicated server the client lambda is
        // never run.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(pkt)));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(CeEfficiencySyncPacket pkt) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Nothing is stored when there is no local player, so a packet arriving then is dropped.
        if (player == null) return;
        PlayerPersistentData.setCeEfficiency(player, pkt.ceEfficiency);
    }
}
