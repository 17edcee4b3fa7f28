// Stand-in for Minecraft's Packet: a message for a packet listener (held, never sent over a wire).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
