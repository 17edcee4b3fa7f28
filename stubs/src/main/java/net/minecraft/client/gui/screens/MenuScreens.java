// Stand-in for Minecraft's MenuScreens: the screen factory registered for each menu type, used when the server opens a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * The client half of a server opening a menu: the local player's menu becomes the given one
     * (built on the client) and the screen registered for its type opens on it. Returns that
     * screen, or null when no screen is registered for the type or there is no local player.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen standInOpen(MenuType<M> type, M menu, Component title) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (player == null || constructor == null) {
            return null;
        }
        Screen screen = constructor.m_96214_(menu, player.m_150109_(), title);
        player.f_36096_ = menu;
        mc.m_91152_(screen);
        return screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U m_96214_(T menu, Inventory playerInventory, Component title);
    }
}
