/*
 * Server-side helpers that collect entities through the host mod's shikigami right-click
 * procedure. An advancement gates automatic collection: maybeAwardAutoCollection grants it once
 * grade 2 is complete and the technique check passes. autoCollectIfEligible then collects only
 * targets flagged as recently transfigured. Every collection runs inside withForceCollect, which
 * sets a flag in the player's persistent data for the duration. isForceCollect reads that flag,
 * and withForceCollect clears it afterwards.
 */
package com.dordalin.entity.mahito;

import com.jujutsutweaks.system.util.HostPredicates;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.ShikigamiRightClickedOnEntityProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;

public final class MahitoAutoCollectionService {
	private MahitoAutoCollectionService() {
	}

	/**
	 * Set only while withForceCollect runs an action, so other code can tell a forced collection
	 * from an ordinary right-click.
	 */
	public static final String TAG_FORCE_COLLECT = "jjaddon_force_collect";
	public static final String TAG_RECENT_TRANSFIGURED = "jjaddon_transfigured_recent";

	private static final ResourceLocation AUTO_COLLECTION_ADV_ID =
			ResourceLocation.fromNamespaceAndPath("dordalin", "mahito_auto_collection");
	private static final ResourceLocation GRADE2_ADV_ID =
			ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_2");

	public static boolean hasAutoCollectionAdv(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) return false;
		try {
			Advancement adv = player.m_20194_().m_129889_().m_136041_(AUTO_COLLECTION_ADV_ID);
			return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static void maybeAwardAutoCollection(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) return;
		try {
			// Stops unless the host technique predicate holds for 15.0; an exception from the
			// predicate also stops.
			if (!HostPredicates.isPlayerTechnique(player, 15.0D)) return;
		} catch (Throwable ignored) {
			return;
		}
		try {
			Advancement grade2 = player.m_20194_().m_129889_().m_136041_(GRADE2_ADV_ID);
			if (grade2 == null) return;
			AdvancementProgress grade2Progress = player.m_8960_().m_135996_(grade2);
			if (!grade2Progress.m_8193_()) return;
			Advancement adv = player.m_20194_().m_129889_().m_136041_(AUTO_COLLECTION_ADV_ID);
			if (adv == null) return;
			AdvancementProgress progress = player.m_8960_().m_135996_(adv);
			if (progress.m_8193_()) return;
			// Grants every remaining criterion so the advancement completes in one call. It
			// returns earlier if the advancement is already done or grade 2 is not.
			for (String criteria : progress.m_8219_()) {
				player.m_8960_().m_135988_(adv, criteria);
			}
		} catch (Throwable ignored) {
		}
	}

	public static void autoCollectIfEligible(ServerPlayer player, Entity target) {
		if (player == null || target == null) return;
		if (!hasAutoCollectionAdv(player)) return;
		try {
			// A missing flag reads as false, so untagged targets are skipped.
			if (!target.getPersistentData().m_128471_(TAG_RECENT_TRANSFIGURED)) return;
		} catch (Throwable ignored) {
			return;
		}
		withForceCollect(player, () ->
				ShikigamiRightClickedOnEntityProcedure.execute(player.m_9236_(), target, player));
	}

	public static void collectNearby(ServerPlayer player) {
		if (player == null) return;
		double range = getInteractionRange(player);
		AABB box = player.m_20191_().m_82400_(range);
		// Takes every living entity except the player inside the bounding box grown by the reach
		// range. A throw on one target does not stop the others.
		List<Entity> targets = player.m_9236_().m_6249_(player, box,
				e -> e != null && e.m_6084_() && e != player);
		if (targets.isEmpty()) return;
		withForceCollect(player, () -> {
			for (Entity target : targets) {
				try {
					ShikigamiRightClickedOnEntityProcedure.execute(player.m_9236_(), target, player);
				} catch (Throwable ignored) {
				}
			}
		});
	}

	public static boolean isForceCollect(Player player) {
		if (player == null) return false;
		try {
			return player.getPersistentData().m_128471_(TAG_FORCE_COLLECT);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void withForceCollect(Player player, Runnable action) {
		if (player == null || action == null) return;
		// The flag is removed in finally, so an exception from the action cannot leave it set.
		try {
			player.getPersistentData().m_128379_(TAG_FORCE_COLLECT, true);
			action.run();
		} finally {
			try {
				player.getPersistentData().m_128473_(TAG_FORCE_COLLECT);
			} catch (Throwable ignored) {
			}
		}
	}

	private static double getInteractionRange(ServerPlayer player) {
		try {
			// Falls back to 4.5 blocks when the reach attribute is absent or reading it throws,
			// and never returns less than 1.0; a reach of 0.5 gives 1.0.
			if (player.m_21051_(ForgeMod.ENTITY_REACH.get()) == null) return 4.5D;
			return Math.max(1.0D, player.m_21133_(ForgeMod.ENTITY_REACH.get()));
		} catch (Throwable ignored) {
			return 4.5D;
		}
	}
}
