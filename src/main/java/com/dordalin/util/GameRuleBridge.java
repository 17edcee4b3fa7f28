/*
 * Reads the jujutsu upgrade difficulty game rule for a world, returning 2 when the world is not a
 * Level, when m_5776_() is true, or when the read throws.
 */
package com.dordalin.util;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public final class GameRuleBridge {

    private GameRuleBridge() {
    }

    public static int getJujutsuUpgradeDifficulty(LevelAccessor world) {
        if (!(world instanceof Level level) || level.m_5776_())
            return 2;

        // Only a Level with m_5776_() false reaches this cast, and the cast sits outside the try
        // below.
        ServerLevel serverLevel = (ServerLevel) level;
        GameRules rules = serverLevel.m_46469_();
        try {
            return rules.m_46215_(JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
        } catch (Throwable t) {
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("GameRuleBridge: failed to read gamerule", t);
            }
            // The failure is logged only while the debug-logging config is on; the caller still
            // gets 2.
            return 2;
        }
    }
}
