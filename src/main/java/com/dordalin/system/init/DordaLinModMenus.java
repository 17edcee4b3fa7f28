package com.dordalin.system.init;

import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.world.inventory.TeamChangerMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 이 모드에서 추가한 menu type 등록용 레지스트리
 * @see net.minecraft.world.inventory.MenuType
 */
public final class DordaLinModMenus {
    private DordaLinModMenus() {}
    /**
     * Any menu type added to REGISTRY still needs register(bus) on the mod bus.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, DordaLinConstants.MOD_ID);

    /**
     * IForgeMenuType.create passes along the extra buffer sent when the menu opens, so
     * TeamChangerMenu::new takes the window id, the player inventory and that buffer.
     */
    public static final RegistryObject<MenuType<TeamChangerMenu>> TEAM_CHANGER_MENU = REGISTRY.register(
            "team_changer_menu", () -> IForgeMenuType.create(TeamChangerMenu::new));

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
