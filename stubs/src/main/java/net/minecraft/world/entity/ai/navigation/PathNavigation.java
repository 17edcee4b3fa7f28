// Stand-in for Minecraft's PathNavigation: no paths are followed, so stopping has nothing to do.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void m_26573_() {}
}
