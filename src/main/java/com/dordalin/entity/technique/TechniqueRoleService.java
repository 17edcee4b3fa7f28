/*
 * Answers whether a player uses one host technique id, with each named predicate fixed to its own
 * id (isGojo 2.0, isNobara 34.0, isKashimo 7.0, isMegumi 6.0, and so on). All of them go through
 * isPlayerTechnique, so none of them fails on a null player or lets a RuntimeException from the
 * host check escape.
 */
package com.dordalin.entity.technique;

import com.jujutsutweaks.system.util.HostPredicates;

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
     * Shared by every predicate: a null player, or a RuntimeException from
     * HostPredicates.isPlayerTechnique, gives false instead of propagating.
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
