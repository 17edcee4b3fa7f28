// Stand-in for the companion mod's BalancedRandomCharacterSelectionService: gives the player a random character of the chosen side.
package com.jujutsutweaks.event.selection;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class BalancedRandomCharacterSelectionService {
    /** The characters (technique ids) the mod knows by id. */
    private static final double[] TECHNIQUES = {-1, 2, 6, 7, 15, 18, 19, 29, 30, 33, 34, 39};

    /**
     * Replaces the player's technique by one drawn evenly from the others (so it always changes), records
     * the side (curse user 1, cursed spirit -1, both -2, neither 0) and the cursed-spirit flag, and syncs.
     */
    @SuppressWarnings("rawtypes")
    public static void runReplacement(LevelAccessor world, double x, double y, double z, Player entity, HashMap guistate,
            boolean curseUser, boolean cursedSpirit) {
        if (entity == null) {
            return;
        }
        JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return;
        }
        double current = vars.PlayerCurseTechnique;
        int others = 0;
        for (double t : TECHNIQUES) {
            if (Double.compare(t, current) != 0) {
                others++;
            }
        }
        int pick = entity.m_217043_().m_188503_(others);
        for (double t : TECHNIQUES) {
            if (Double.compare(t, current) != 0 && pick-- == 0) {
                vars.PlayerCurseTechnique = t;
                break;
            }
        }
        vars.SecondTechnique = false;
        vars.PlayerSelectCurseTechnique = 0;
        vars.PlayerProfession = curseUser && cursedSpirit ? -2 : curseUser ? 1 : cursedSpirit ? -1 : 0;
        entity.getPersistentData().m_128379_("CursedSpirit", cursedSpirit);
        vars.syncPlayerVariables(entity);
    }
}
