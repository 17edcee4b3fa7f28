// Stand-in for Minecraft's InventoryScreen: the player's own inventory screen (on the player's current menu, as the stand-in player has no separate inventory menu).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {

    public InventoryScreen(Player player) {
        super(player.f_36096_, player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }
}
