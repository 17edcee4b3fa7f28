// Stand-in for Minecraft's GuiGraphics: a GUI-sized drawing surface that keeps the text and gradients drawn on it instead of drawing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<String> texts = new ArrayList<>();
    private final List<int[]> gradients = new ArrayList<>();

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
        texts.add(text.getString());
        return x;
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        texts.add(text.getString());
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        gradients.add(new int[] {x1, y1, x2, y2, colorFrom, colorTo});
    }

    /** The rendered text of each string drawn, in order. */
    public List<String> standInTexts() {
        return texts;
    }

    /** Each gradient filled: x1, y1, x2, y2, start colour, end colour. */
    public List<int[]> standInGradients() {
        return gradients;
    }
}
