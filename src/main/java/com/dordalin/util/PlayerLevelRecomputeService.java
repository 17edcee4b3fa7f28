/*
 * Unless the player's level returns true from m_5776_, fetches the player's mod variables
 * capability and hands it to CursePowerScalingService to recompute former and max curse power
 * after a level change. A missing capability or any thrown error leaves everything unchanged.
 */
package com.dordalin.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLevelRecomputeService {

	private PlayerLevelRecomputeService() {
	}

	public static void recomputeAfterPlayerLevelChange(ServerPlayer player) {
		if (player == null)
			return;
		if (player.m_9236_().m_5776_())
			return;

		try {
			JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			if (vars == null)
				return;
			CursePowerScalingService.recomputeCursePowerFormerAndMax(player, vars);
		} catch (Throwable ignored) {
		}
	}

}
