/*
 * Reads the jujutsu upgrade difficulty integer gamerule from a server level. It falls back to 2
 * when the world is not a Level, when the level is client-side, or when the read throws.
 */
package com.dordalin.system.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class JujutsuUpgradeDifficultyGameRuleAccessor {

    private JujutsuUpgradeDifficultyGameRuleAccessor() {
    }

    /**
     * Default = 2 when the gamerule can't be read.
     */
    public static int getJujutsuUpgradeDifficulty(LevelAccessor world) {
        if (!(world instanceof Level level) || level.m_5776_()) {
            return 2;
        }

        // Any Level that is not client-side is cast to ServerLevel, and this cast sits outside the
        // try block.
        ServerLevel serverLevel = (ServerLevel) level;
        GameRules rules = serverLevel.m_46469_();

        try {
            return rules.m_46215_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug(
                        "JujutsuUpgradeDifficultyGameRuleAccessor: failed to read gamerule",
                        t
                );
            }
            // Read failures are logged only when debug logging is enabled; otherwise they pass
            // silently.
            return 2;
        }
    }

}
