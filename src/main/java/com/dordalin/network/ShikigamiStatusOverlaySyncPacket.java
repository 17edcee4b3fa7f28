/*
 * Syncs a show flag and a fixed block of ten text lines to the client, which stores them in the
 * local player's persistent data through ShikigamiStatusOverlayHandler.applyOverlay. The
 * constructor always normalizes its input to exactly ten non-null strings, so encode and decode
 * can use a fixed count with no length prefix. Handling is deferred to the main thread and runs
 * only on the client.
 */
package com.dordalin.network;

import com.dordalin.event.ShikigamiStatusOverlayHandler;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ShikigamiStatusOverlaySyncPacket {

    private final boolean show;
    private final String[] lines;

    public ShikigamiStatusOverlaySyncPacket(boolean show, String[] lines) {
        this.show = show;
        // A null array falls back to emptyLines(), entries past ten are dropped, and missing or
        // null entries become empty strings; for example, a 3-element array yields those 3 lines
        // plus seven empty ones.
        this.lines = new String[10];
        String[] src = lines == null ? ShikigamiStatusOverlayHandler.emptyLines() : lines;
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = i < src.length && src[i] != null ? src[i] : "";
        }
    }

    public static void encode(ShikigamiStatusOverlaySyncPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.show);
        for (int i = 0; i < msg.lines.length; i++) {
            // Each of the ten lines is written in index order, and decode's loop reads them back
            // in the same order.
            buf.m_130070_(msg.lines[i]);
        }
    }

    public static ShikigamiStatusOverlaySyncPacket decode(FriendlyByteBuf buf) {
        boolean show = buf.readBoolean();
        String[] lines = new String[10];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = buf.m_130277_();
        }
        return new ShikigamiStatusOverlaySyncPacket(show, lines);
    }

    public static void handle(ShikigamiStatusOverlaySyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> handleClient(msg)));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ShikigamiStatusOverlaySyncPacket msg) {
        // When the client has no player, the update is discarded rather than stored.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        ShikigamiStatusOverlayHandler.applyOverlay(player.getPersistentData(), msg.lines, msg.show);
    }
}
