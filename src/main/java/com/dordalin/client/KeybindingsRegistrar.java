/*
 * Listens on the client-side mod event bus for RegisterKeyMappingsEvent and hands it to
 * DordaLinKeybinds.register. It then logs a debug line if the debug-logging config value is true.
 */
package com.dordalin.client;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers JJA keybindings on the Forge mod event bus,
 * where {@link RegisterKeyMappingsEvent} is dispatched.
 */
@Mod.EventBusSubscriber(
		modid = "dordalin",
		value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KeybindingsRegistrar {

	/**
	 * Not instantiable; the event bus calls only the static handler.
	 */
	private KeybindingsRegistrar() {
	}

	@SubscribeEvent
	public static void onRegisterKeyMappings(RegisterKeyMappingsEvent e) {
		DordaLinKeybinds.register(e);
		// The config is read after registration, so the log line appears only if register returned
		// without throwing.
		if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get())
			DordaLinConstants.LOGGER.debug("KeybindingsRegistrar: registered key mappings");
	}
}
