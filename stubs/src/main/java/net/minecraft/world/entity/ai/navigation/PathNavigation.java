// Stand-in for Minecraft's PathNavigation: only whether a path is being followed.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    private boolean moving;

    public void m_26573_() { moving = false; }
    public boolean m_26571_() { return !moving; }
}
