/*
 * Builds the addon's creative tab in a deferred register for the creative tab registry. The tab
 * has a translated title, uses the team changer as its icon and lists the team changer as its only
 * entry.
 */
package com.dordalin.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, modid = "dordalin")
public final class DordaLinModTabs {
	private DordaLinModTabs() {
	}

	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister
			.create(Registries.f_279569_, "dordalin");
	/**
	 * Both the tab and its icon are given as suppliers, so TEAM_CHANGER.get() runs only when the
	 * tab is built or draws its icon, not while this class loads.
	 */
	public static final RegistryObject<CreativeModeTab> JUJUTSU_ADDON = REGISTRY.register("jujutsu_addon",
			() -> CreativeModeTab.builder()
					.m_257941_(Component.m_237115_("item_group.dordalin.jujutsu_addon"))
					.m_257737_(() -> new ItemStack(DordaLinModItems.TEAM_CHANGER.get()))
					.m_257501_((parameters, output) -> {
						// This is the only item added, so the curtain block item does not appear
						// in this tab.
						output.m_246326_(DordaLinModItems.TEAM_CHANGER.get());
					})
					.m_257652_());
}
