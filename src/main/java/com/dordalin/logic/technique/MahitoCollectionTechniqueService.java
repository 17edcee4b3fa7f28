/*
 * Server-side entry point that ignores a null player and otherwise passes the call straight to
 * MahitoAutoCollectionService.collectNearby.
 */
package com.dordalin.logic.technique;

import com.dordalin.logic.mahito.MahitoAutoCollectionService;

import net.minecraft.server.level.ServerPlayer;

public final class MahitoCollectionTechniqueService {

    private MahitoCollectionTechniqueService() {}

    public static void collectNearby(ServerPlayer player) {
        if (player == null) return;
        MahitoAutoCollectionService.collectNearby(player);
    }
}
