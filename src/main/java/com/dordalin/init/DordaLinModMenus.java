/*
 * Holds the dordalin menu register with one menu type, built with IForgeMenuType.create from the
 * TeamChangerMenu constructor. register(bus) attaches the register to the given event bus.
 */
package com.dordalin.init;

import com.dordalin.world.inventory.TeamChangerMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DordaLinModMenus {
	private DordaLinModMenus() {
	}

	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister
			.create(ForgeRegistries.MENU_TYPES, "dordalin");
	/**
	 * IForgeMenuType.create expects a factory that also receives an extra data buffer, so the
	 * TeamChangerMenu constructor it points at must take that shape.
	 */
	public static final RegistryObject<MenuType<TeamChangerMenu>> TEAM_CHANGER_MENU = REGISTRY.register(
			"team_changer_menu", () -> IForgeMenuType.create(TeamChangerMenu::new));

	public static void register(IEventBus bus) {
		REGISTRY.register(bus);
	}
}
