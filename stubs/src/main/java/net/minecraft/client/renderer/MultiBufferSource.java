// Stand-in for Minecraft's MultiBufferSource: the vertex buffers handed to renderers; empty, as nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
