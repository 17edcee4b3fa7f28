// Stand-in for the companion mod's CursePowerMaxApi: the maximum cursed energy from the player's pool and level, and its write.
package com.jujutsutweaks.system.api;

import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public final class CursePowerMaxApi {
    private static final double EPS = 1e-6;

    /**
     * The pool (effective Former, else the stored Former) times round((2 + level) / 1.1); under the Sukuna
     * effect at least its floor; a cursed spirit adds what eating Sukuna fingers and death paintings gave.
     * 0 when there is no pool.
     */
    public static double computeMaxWithCursedSpiritFoodBonus(ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars,
            double effectiveFormerForMax) {
        if (player == null || vars == null) {
            return 0;
        }
        double former = effectiveFormerForMax;
        if (!(former > 0.0)) {
            former = vars.PlayerCursePowerFormer;
        }
        if (!(former > 0.0)) {
            return 0;
        }
        double multiplier = Math.round((2.0 + vars.PlayerLevel) / 1.1);
        if (!(multiplier > 0.0)) {
            multiplier = 1.0;
        }
        double max = former * multiplier;

        MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
        MobEffectInstance sukunaEffect = sukuna == null ? null : player.m_21124_(sukuna);
        if (sukunaEffect != null) {
            // Effect level 1..9: 3000 + 300 per level above 1; 10..20: 8000 + 1000 per level above 10.
            double level = Math.min(sukunaEffect.m_19564_() + 1.0, 20.0);
            double floor = level <= 9.0 ? 3000.0 + (level - 1.0) * 300.0 : 8000.0 + (level - 10.0) * 1000.0;
            max = Math.max(max, floor);
        }

        if (PlayerPersistentData.isCursedSpirit(player)) {
            max += Math.max(0, PlayerPersistentData.getSukunaFingerCeMaxBonus(player));
            max += Math.max(0, PlayerPersistentData.getDeathPaintingsCeMaxBonus(player));
        }
        return max;
    }

    /**
     * Stores the maximum on the player's variables and syncs them; true when it was stored. Unless forced,
     * an unchanged maximum is left alone (false).
     */
    public static boolean applyMaxCursePower(ServerPlayer player, double max, boolean force) {
        if (player == null || !(max > 0.0)) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return false;
        }
        if (!force && Math.abs(vars.PlayerCursePowerMAX - max) <= EPS) {
            return false;
        }
        vars.PlayerCursePowerMAX = max;
        vars.syncPlayerVariables(player);
        return true;
    }
}
