// Stand-in for Minecraft's ClientboundSetTimePacket: game time and day time for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;
    private final boolean doDaylightCycle;

    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        this.doDaylightCycle = doDaylightCycle;
    }
}
