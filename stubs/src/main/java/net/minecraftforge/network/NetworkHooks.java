// Stand-in for Forge's NetworkHooks: opens a menu for a server player and, when the stand-in client is that player, its screen.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    private static final Map<MenuType<?>, IContainerFactory<?>> FACTORIES = new WeakHashMap<>();
    private static int nextWindowId;

    /** A menu type whose client menus are built from the extra data the server sends (IForgeMenuType.create). */
    public static <T extends AbstractContainerMenu> MenuType<T> standInMenuType(IContainerFactory<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        FACTORIES.put(type, factory);
        return type;
    }

    /**
     * The server's menu becomes the player's open menu; the client builds its own menu of the same type
     * from the position sent as extra data and opens the screen registered for the type.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        nextWindowId = nextWindowId % 100 + 1;
        int windowId = nextWindowId;
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;

        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client == null || !client.m_20148_().equals(player.m_20148_())) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer()).m_130064_(pos);
        openClientScreen(menu.m_6772_(), windowId, client, extraData, provider);
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> void openClientScreen(MenuType<T> type, int windowId, LocalPlayer client,
            FriendlyByteBuf extraData, MenuProvider provider) {
        IContainerFactory<T> factory = (IContainerFactory<T>) FACTORIES.get(type);
        T clientMenu = factory != null
                ? factory.create(windowId, client.m_150109_(), extraData)
                : type.m_39985_(windowId, client.m_150109_());
        MenuScreens.standInOpen(type, clientMenu, provider.m_5446_());
    }
}
