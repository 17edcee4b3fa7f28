// Stand-in for Minecraft's ServerChunkCache: every chunk of the stand-in level is loaded.
package net.minecraft.server.level;

public class ServerChunkCache {
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
