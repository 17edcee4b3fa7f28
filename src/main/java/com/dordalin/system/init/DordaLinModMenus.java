package com.dordalin.system.init;

import com.dordalin.system.constant.DordaLinConstants;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 이 모드에서 추가한 menu type 등록용 레지스트리
 * @see net.minecraft.world.inventory.MenuType
 */
public final class DordaLinModMenus {
    private DordaLinModMenus() {}
    /**
     * No entries are registered on this class. Any menu type added to REGISTRY still needs
     * register(bus) on the mod bus.
     */
    public static final DeferredRegister<MenuType<?>> REGISTRY =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, DordaLinConstants.MOD_ID);

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
