// Stand-in for blaze3d's PoseStack: the transform stack of drawing calls, a no-op as nothing is drawn.
package com.mojang.blaze3d.vertex;

public class PoseStack {

    public void m_85836_() {
    }

    public void m_85849_() {
    }

    public void m_252880_(float x, float y, float z) {
    }
}
