/*
 * Binds the team changer menu type to TeamChangerScreen on the client during client setup, so each
 * opened menu of that type gets a TeamChangerScreen built from the menu, player inventory and
 * title. The binding is queued through enqueueWork rather than run directly in the handler.
 */
package com.dordalin.client;

import com.dordalin.client.gui.TeamChangerScreen;
import com.dordalin.system.init.DordaLinModMenus;
import com.dordalin.world.inventory.TeamChangerMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TeamChangerScreenRegistrar {
	private TeamChangerScreenRegistrar() {
	}

	@SubscribeEvent
	public static void onClientSetup(FMLClientSetupEvent event) {
		event.enqueueWork(() ->
				MenuScreens.m_96206_(
						DordaLinModMenus.TEAM_CHANGER_MENU.get(),
						(MenuScreens.ScreenConstructor<TeamChangerMenu, TeamChangerScreen>) (menu, playerInv, title) -> new TeamChangerScreen(menu, playerInv, title)
				)
		);
	}
}
