package com.dordalin.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client packet carrying the domain id of the local player's active domain. The client
 * stores it as skill_domain on its player, where the fog handler reads it; 0 clears it.
 */
public class DomainFogSyncPacket {

    private final int skillDomain;

    public DomainFogSyncPacket(int skillDomain) {
        this.skillDomain = skillDomain;
    }

    public DomainFogSyncPacket(FriendlyByteBuf buf) {
        this.skillDomain = buf.readInt();
    }

    public static void encode(DomainFogSyncPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.skillDomain);
    }

    public static DomainFogSyncPacket decode(FriendlyByteBuf buf) {
        return new DomainFogSyncPacket(buf);
    }

    public static void handle(DomainFogSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(pkt)));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(DomainFogSyncPacket pkt) {
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player yet, the value is dropped and not retried.
        if (player == null) return;
        if (pkt.skillDomain == 0) {
            player.getPersistentData().m_128473_("skill_domain");
        } else {
            // Stored as a double, the way the fog handler reads it.
            player.getPersistentData().m_128347_("skill_domain", pkt.skillDomain);
        }
    }
}
