// Stand-in for Minecraft's Font: the text renderer handed to drawing calls; it holds nothing, as nothing is drawn.
package net.minecraft.client.gui;

public class Font {
}
