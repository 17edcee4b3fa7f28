/*
 * Named role checks, each passing a fixed numeric technique id to HostPredicates.isPlayerTechnique
 * through one private helper. A null player yields false. A RuntimeException from the host check
 * is swallowed and also yields false, so callers can use these methods as plain guards.
 */
package com.dordalin.logic.technique;

import com.jujutsutweaks.utils.HostPredicates;

import net.minecraft.world.entity.player.Player;

public final class TechniqueRoleService {

    private TechniqueRoleService() {}

    public static boolean isGojo(Player player) {
        return isPlayerTechnique(player, 2.0D);
    }

    public static boolean isNobara(Player player) {
        return isPlayerTechnique(player, 34.0D);
    }

    public static boolean isKashimo(Player player) {
        return isPlayerTechnique(player, 7.0D);
    }

    public static boolean isYorozu(Player player) {
        return isPlayerTechnique(player, 39.0D);
    }

    public static boolean isMahito(Player player) {
        return isPlayerTechnique(player, 15.0D);
    }

    public static boolean isGeto(Player player) {
        return isPlayerTechnique(player, 18.0D);
    }

    public static boolean isYaga(Player player) {
        return isPlayerTechnique(player, 33.0D);
    }

    public static boolean isMiguel(Player player) {
        return isPlayerTechnique(player, 30.0D);
    }

    public static boolean isMegumi(Player player) {
        return isPlayerTechnique(player, 6.0D);
    }

    /**
     * Only RuntimeException is caught here; any other Throwable propagates to the caller, unlike
     * the broader catches in the other technique services.
     */
    private static boolean isPlayerTechnique(Player player, double id) {
        if (player == null) return false;
        try {
            return HostPredicates.isPlayerTechnique(player, id);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
