// Stand-in for the host mod's game rules: the two rules the mod reads, registered by the host's mod class.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.level.GameRules;

public class JujutsucraftModGameRules {
    public static GameRules.Key<GameRules.IntegerValue> JUJUTSUUPGRADEDIFFICULTY;
    public static GameRules.Key<GameRules.BooleanValue> JUJUTSU_GAIN_FAME;

    public static void register() {
        // The mod's own reader falls back to 2 when the rule cannot be read; fame is awarded by default.
        JUJUTSUUPGRADEDIFFICULTY = GameRules.m_46189_("jujutsuUpgradeDifficulty", GameRules.Category.PLAYER,
                GameRules.IntegerValue.m_46312_(2));
        JUJUTSU_GAIN_FAME = GameRules.m_46189_("jujutsuGainFame", GameRules.Category.PLAYER,
                GameRules.BooleanValue.m_46250_(true));
    }
}
