// Stand-in for Minecraft's LevelData: the world's settings; the stand-in world is not hardcore unless set so.
package net.minecraft.world.level.storage;

public class LevelData {
    private boolean hardcore;

    public boolean m_5466_() { return hardcore; }
    /** The game reads hardcore from the world's settings; the stand-in lets its starter (or a test) set it. */
    public void standInSetHardcore(boolean hardcore) { this.hardcore = hardcore; }
}
