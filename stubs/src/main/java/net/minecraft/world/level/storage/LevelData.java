// Stand-in for Minecraft's LevelData: the world's settings; the stand-in world is never hardcore.
package net.minecraft.world.level.storage;

public class LevelData {
    public boolean m_5466_() { return false; }
}
