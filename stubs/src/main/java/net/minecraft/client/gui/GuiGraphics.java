// Stand-in for Minecraft's GuiGraphics: a GUI-sized drawing surface whose drawing calls do nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int m_280182_() {
        return guiWidth;
    }

    public int m_280206_() {
        return guiHeight;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x;
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }
}
