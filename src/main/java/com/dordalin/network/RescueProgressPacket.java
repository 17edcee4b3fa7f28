/*
 * Carries a rescue-progress flag and a seconds count to the client, where handle passes both to
 * RescueClientState.set on the main thread. The wire layout is a boolean followed by an int, and
 * the buffer constructor must read them in the same order that encode writes them.
 */
package com.dordalin.network;

import com.dordalin.client.revive.RescueClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RescueProgressPacket {

    public final boolean active;
    public final int secondsLeft;

    public RescueProgressPacket(boolean active, int secondsLeft) {
        this.active = active;
        this.secondsLeft = secondsLeft;
    }

    public RescueProgressPacket(FriendlyByteBuf buffer) {
        this.active = buffer.readBoolean();
        this.secondsLeft = buffer.readInt();
    }

    public static void encode(RescueProgressPacket msg, FriendlyByteBuf buffer) {
        buffer.writeBoolean(msg.active);
        buffer.writeInt(msg.secondsLeft);
    }

    public static RescueProgressPacket decode(FriendlyByteBuf buffer) {
        return new RescueProgressPacket(buffer);
    }

    public static void handle(RescueProgressPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The update is queued onto the main thread and runs only on the client distribution, so a
        // dedicated server that receives this packet does nothing with it.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RescueClientState.set(msg.active, msg.secondsLeft)));
        ctx.setPacketHandled(true);
    }
}
