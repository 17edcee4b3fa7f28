/*
 * Thin wrapper that passes a non-null player on to MahitoAutoCollectionService.collectNearby; a
 * null player is dropped without any call.
 */
package com.dordalin.entity.technique;

import com.dordalin.entity.mahito.MahitoAutoCollectionService;

import net.minecraft.server.level.ServerPlayer;

public final class MahitoCollectionTechniqueService {
	private MahitoCollectionTechniqueService() {}

	public static void collectNearby(ServerPlayer player) {
		if (player == null) return;
		MahitoAutoCollectionService.collectNearby(player);
	}
}
