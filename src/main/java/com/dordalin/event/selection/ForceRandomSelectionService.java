/*
 * Decides whether forced random character selection applies to a server player and, if so,
 * performs it. performForcedRandomSelection checks isForceRandomEnabled, rolls a role and clears a
 * selection cooldown key. It then hands off to BalancedRandomCharacterSelectionService and
 * compares the player's primary technique before and after to judge success.
 * isMakiOrHakariSelected is a separate read of the two technique slots. Capability reads are
 * guarded and fall back to false or 0.0 instead of throwing.
 */
package com.dordalin.event.selection;

import com.jujutsutweaks.event.selection.BalancedRandomCharacterSelectionService;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnConfigForceRandomCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.util.LazyOptional;

public final class ForceRandomSelectionService {
    private ForceRandomSelectionService() {}

    /**
     * True only for a non-null server-side player who passes the m_7500_ check and whose config
     * procedure returns true. Any exception yields false.
     */
    public static boolean isForceRandomEnabled(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (player.m_9236_().m_5776_()) {
            return false;
        }
        if (player.m_7500_()) {
            return false;
        }
        try {
            return ReturnConfigForceRandomCursedTechniqueProcedure.execute();
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isMakiOrHakariSelected(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        try {
            JujutsucraftModVariables.PlayerVariables cap =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (cap == null) {
                return false;
            }
            double t1 = cap.PlayerCurseTechnique;
            double t2 = cap.PlayerCurseTechnique2;
            // Uses exact double comparison, and a match in either slot is enough.
            return Double.compare(t1, -1.0) == 0 || Double.compare(t2, -1.0) == 0
                    // Technique 29 is treated as Hakari, -1 as Maki.
                    || Double.compare(t1, 29.0) == 0 || Double.compare(t2, 29.0) == 0;
        } catch (Throwable ignored) {
            // best-effort
        }
        return false;
    }

    private static boolean shouldRandomizeRole(ServerPlayer player) {
        return true;
    }

    public static boolean performForcedRandomSelection(LevelAccessor world, double x, double y, double z, ServerPlayer player, HashMap guistate) {
        if (player == null) {
            return false;
        }
        if (!isForceRandomEnabled(player)) {
            return false;
        }
        boolean pickCurseUser = false;
        boolean pickCursedSpirit = false;
        if (shouldRandomizeRole(player)) {
            // A roll of 1 picks a curse user, 2 picks a cursed spirit, and any other value leaves
            // both flags false.
            int roll = player.m_217043_().m_188503_(3);
            switch (roll) {
                case 1: pickCurseUser = true; break;
                case 2: pickCursedSpirit = true; break;
                default: break;
            }
        }
        // Removes the cooldown key before the replacement runs.
        try { player.getPersistentData().m_128473_("jja_random_select_cooldown"); } catch (Throwable ignored) {}
        double beforeTechnique = getTechnique(player);
        double afterTechnique = 0.0;
        try {
            BalancedRandomCharacterSelectionService.runReplacement(world, x, y, z, player,
                    guistate != null ? guistate : new HashMap(), pickCurseUser, pickCursedSpirit);
            afterTechnique = getTechnique(player);
        } catch (Throwable ignored) {
        }
        try {
            // The callback fires only when the technique changed to a nonzero value: 0 to 12 fires
            // it, but 12 to 12 does not.
            if (Double.compare(beforeTechnique, afterTechnique) != 0 && Double.compare(afterTechnique, 0.0) != 0) {
                CharacterSelectionRandomizationService.onCharacterSelected(player);
            }
        } catch (Throwable ignored) {
        }
        // Success means a nonzero technique afterwards, even if it equals the old one. A
        // replacement that throws leaves afterTechnique at 0, so the result is false.
        return Double.compare(afterTechnique, 0.0) != 0;
    }

    /**
     * Returns 0.0, read as "no technique", whenever the capability is absent or reading it throws.
     */
    private static double getTechnique(ServerPlayer player) {
        try {
            LazyOptional<JujutsucraftModVariables.PlayerVariables> capOpt = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            if (!capOpt.isPresent()) {
                return 0.0;
            }
            return capOpt.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }
}
