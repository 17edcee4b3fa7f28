/*
 * Decides whether a player using the technique with value 2.0 counts as lacking Six Eyes, which
 * decides whether that technique is nerfed. There are two checks: one accepts the technique in
 * either slot, the other only the currently active slot. Either check returns true if a persistent
 * tag is set, or else if the host mod's FlagSixEyes capability value is false. markGojoNoSixEyes
 * sets that tag, and the tag then wins over the flag.
 */
package com.dordalin.entity.ct;

import com.jujutsutweaks.system.util.HostPredicates;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class GojoSixEyesService {
    public static final String TAG_GOJO_NO_SIX_EYES = "jjaddon_gojo_no_sixeyes";

    private GojoSixEyesService() {
    }

    /**
     * The world argument is not used; the result comes only from the either-slot check.
     */
    public static boolean shouldNerfGojoTechnique(LevelAccessor world, Entity entity) {
        return isGojoWithoutSixEyes(entity);
    }

    /**
     * True for a player with the Gojo technique in either slot who is either
     * tagged as having no Six Eyes or lacks the Six Eyes flag.
     */
    public static boolean isGojoWithoutSixEyes(Entity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!isGojoInAnySlot(player)) {
            return false;
        }
        // The tag is checked before the flag, so a tagged player counts as lacking Six Eyes even
        // when FlagSixEyes is true.
        if (entity.getPersistentData().m_128471_(TAG_GOJO_NO_SIX_EYES)) {
            return true;
        }
        // Otherwise fall back to the Six Eyes flag.
        return !hasSixEyes(player);
    }

    /**
     * Strict "Gojo is currently the active technique" gate.
     */
    public static boolean isActiveGojo(Entity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }

        try {
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> {
                        // The active value comes from the second slot when SecondTechnique is set.
                        // For example, SecondTechnique true with PlayerCurseTechnique2 = 2.0 and
                        // PlayerCurseTechnique = 5.0 gives 2.0, which returns true.
                        double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
                        // This is an exact comparison, so 2.0000001 does not match.
                        return Double.compare(active, 2.0D) == 0;
                    })
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isActiveGojoWithoutSixEyes(Entity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        if (!isActiveGojo(player)) {
            return false;
        }
        if (entity.getPersistentData().m_128471_(TAG_GOJO_NO_SIX_EYES)) {
            return true;
        }
        return !hasSixEyes(player);
    }

    public static boolean hasSixEyes(Player player) {
        if (player == null) {
            return false;
        }
        try {
            // A missing capability gives false, and so does any exception, so hasSixEyes false can
            // mean either "no Six Eyes" or "unknown".
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> vars.FlagSixEyes)
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markGojoNoSixEyes(Entity entity) {
        if (entity == null) {
            return;
        }
        try {
            // The tag is stored in the entity's persistent data, so it stays set until something
            // overwrites it.
            entity.getPersistentData().m_128379_(TAG_GOJO_NO_SIX_EYES, true);
        } catch (Throwable ignored) {
            // no-op
        }
    }

    private static boolean isGojoInAnySlot(Player player) {
        if (player == null) {
            return false;
        }
        // The either-slot test is left to HostPredicates, unlike isActiveGojo, which reads the
        // capability directly.
        return HostPredicates.isPlayerTechnique(player, 2.0);
    }
}
