// Stand-in for Minecraft's Gui: the in-game HUD, named only as a parameter type of HUD icon hooks.
package net.minecraft.client.gui;

public class Gui {
}
