// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's logic (its type).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** stillValid: whether the player may keep the menu open. */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack: shift-click of a slot. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** broadcastChanges: sends slot changes to the client; the stand-in's menus share the server's state. */
    public void m_38946_() {
    }
}
