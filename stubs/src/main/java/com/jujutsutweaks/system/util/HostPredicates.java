// Stand-in for the companion mod's HostPredicates: questions about the player asked of the host's state.
package com.jujutsutweaks.system.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class HostPredicates {
    /** True when the technique id is in either of the player's two technique slots. */
    public static boolean isPlayerTechnique(LivingEntity entity, double techniqueId) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return false;
        }
        return Double.compare(vars.PlayerCurseTechnique, techniqueId) == 0
                || Double.compare(vars.PlayerCurseTechnique2, techniqueId) == 0;
    }

    /** Whether the host lets the player start a passive technique now. */
    public static boolean isPassiveStartAllowed(Player player) {
        return player != null && LogicStartPassiveProcedure.execute(player);
    }
}
