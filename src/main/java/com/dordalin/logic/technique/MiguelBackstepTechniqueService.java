/*
 * Runs the host mod's backstep on the server: its key-press and backstep procedures run with a
 * marker flag set in the player's persistent data. Afterwards the flag is always cleared and the
 * key-release procedure is run.
 */
package com.dordalin.logic.technique;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.procedures.KeyBackstepOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyBackstepOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.WhenBackStepProcedure;
import net.minecraft.world.entity.player.Player;

public final class MiguelBackstepTechniqueService {

    private MiguelBackstepTechniqueService() {}

    /**
     * Triggers jujutsucraft's normal miguel backstep procedures.
     * A persistent flag is set while the procedures run and cleared afterwards.
     */
    public static void performBackstep(Player player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return; // server-side only

        try {
            PlayerPersistentData.setBoolean(player, "JJA_MIGUEL_BACKSTEP_TECHNIQUE", true);
            KeyBackstepOnKeyPressedProcedure.execute(player);
            WhenBackStepProcedure.execute(player.m_9236_(), player);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. With debug logging enabled the full trace is
            // logged; otherwise a warning with only the exception class name is logged.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("MiguelBackstepTechniqueService: backstep trigger failed", e);
            } else {
                DordaLinConstants.LOGGER.warn("MiguelBackstepTechniqueService: backstep trigger failed: {}", e.getClass().getSimpleName());
            }
        } finally {
            // Runs whether or not the procedures threw, so the flag never stays true and the key
            // is always released. Each step has its own guard, so a failure in one cannot skip the
            // other.
            try {
                PlayerPersistentData.setBoolean(player, "JJA_MIGUEL_BACKSTEP_TECHNIQUE", false);
            } catch (Throwable ignored) {}

            try {
                KeyBackstepOnKeyReleasedProcedure.execute(player);
            } catch (Throwable ignored) {}
        }
    }
}
