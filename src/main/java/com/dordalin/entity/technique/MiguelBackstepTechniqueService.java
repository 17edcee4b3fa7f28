/*
 * Triggers the host mod's backstep on the server side only. It sets a persistent-data flag, then
 * runs the key-pressed procedure followed by WhenBackStepProcedure. In the finally block it resets
 * the flag and runs the key-released procedure, so cleanup also happens when the trigger throws.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.procedures.KeyBackstepOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyBackstepOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.WhenBackStepProcedure;
import net.minecraft.world.entity.player.Player;

public final class MiguelBackstepTechniqueService {
	private MiguelBackstepTechniqueService() {}

	public static void performBackstep(Player player) {
		if (player == null) return;
		if (player.level().isClientSide()) return;
		try {
			PlayerPersistentData.setBoolean(player, "JJA_MIGUEL_BACKSTEP_TECHNIQUE", true);
			KeyBackstepOnKeyPressedProcedure.execute(player);
			WhenBackStepProcedure.execute(player.level(), player);
		} catch (RuntimeException e) {
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
				DordaLinConstants.LOGGER.debug("MiguelBackstepTechniqueService: backstep trigger failed", e);
			} else {
				DordaLinConstants.LOGGER.warn("MiguelBackstepTechniqueService: backstep trigger failed: {}", e.getClass().getSimpleName());
			}
		} finally {
			// Each cleanup step has its own try, so failing to reset the flag does not skip the
			// key release.
			try {
				PlayerPersistentData.setBoolean(player, "JJA_MIGUEL_BACKSTEP_TECHNIQUE", false);
			} catch (Throwable ignored) {
			}
			try {
				KeyBackstepOnKeyReleasedProcedure.execute(player);
			} catch (Throwable ignored) {
			}
		}
	}
}
