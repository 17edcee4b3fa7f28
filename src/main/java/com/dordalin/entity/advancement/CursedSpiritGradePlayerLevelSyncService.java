/*
 * Maps the "dordalin" cursed-spirit rank advancements to a numeric PlayerLevel and mirrors that
 * level onto the "jujutsucraft" sorcerer-grade advancements. When a "cursed_spirit_" advancement
 * event fires, onAdvancement picks the highest mapped rank whose progress passes m_8193_, then
 * runs the grade mirror. If the level differs, it writes PlayerLevel to the capability, syncs it
 * and runs the recompute service. onPlayerTick repeats the grade mirror for cursed-spirit players
 * from their current PlayerLevel, at most once per cooldown window. The window is tracked by a
 * game-time stamp in the player's persistent data.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.util.PlayerLevelRecomputeService;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class CursedSpiritGradePlayerLevelSyncService {
	/**
	 * Persistent-data key holding the game time of the last tick-driven grade mirror; read and
	 * written only by onPlayerTick.
	 */
	private static final String LAST_HOST_GRADE_MIRROR_TICK_KEY = "JJA_LAST_HOST_GRADE_MIRROR_TICK";
	/**
	 * Minimum game-time gap between tick-driven mirrors.
	 */
	private static final int HOST_GRADE_MIRROR_COOLDOWN_TICKS = 40;

	/**
	 * Order matters: onAdvancement takes the first qualifying entry, so entries must stay sorted
	 * by level from highest to lowest. The values line up with the thresholds in
	 * grantHostSorcererGradeForLevel.
	 */
	private static final List<Map.Entry<ResourceLocation, Double>> LEVEL_MAPPING_DESC = List.of(
			// Sorted descending (Highest Advancement First)
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_special_5"), 30.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_special_4"), 28.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_special_3"), 26.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_special_2"), 24.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_special_1"), 22.0),

			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_1"), 13.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_1_semi"), 11.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_2"), 9.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_2_semi"), 7.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_3"), 4.0),
			Map.entry(ResourceLocation.fromNamespaceAndPath("dordalin", "cursed_spirit_grade_4"), 2.0)
	);

	/**
	 * Holds only static event handlers, so it is never instantiated.
	 */
	private CursedSpiritGradePlayerLevelSyncService() {
	}

	@SubscribeEvent
	public static void onAdvancement(AdvancementEvent event) {
		if (event == null) return;
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.m_9236_().m_5776_()) return;
			if (player.m_20194_() == null) return;
		// Only advancements in the "dordalin" namespace whose path starts with "cursed_spirit_" go
		// on; any exception while reading the id ends the handler.
		try {
			ResourceLocation id = event.getAdvancement().m_138327_();
			if (id == null) return;
			if (!"dordalin".equals(id.m_135827_())) return;
			String path = id.m_135815_();
			if (!path.startsWith("cursed_spirit_")) return;
			} catch (Throwable ignored) {
			return;
		}

		ServerAdvancementManager advSvc = player.m_20194_().m_129889_();
		Double desiredLevel = null;
		// Iterate descending (30 -> 2)
		for (Map.Entry<ResourceLocation, Double> entry : LEVEL_MAPPING_DESC) {
			Advancement adv = advSvc.m_136041_(entry.getKey());
					if (adv == null) continue;
					try {
					var prog = player.m_8960_().m_135996_(adv);
						if (!prog.m_8193_()) continue;
						desiredLevel = entry.getValue();
					} catch (Throwable e) { continue; }
					break; // Stop at first match (highest rank)
				}

		if (desiredLevel == null) return;

		// Mirror the host grade even if the level doesn't change.
		try { grantHostSorcererGradeForLevel(player, desiredLevel); } catch (Throwable e) {}

		// Falls back to 1.0 when the capability is absent or the read throws.
		double before;
		try {
			before = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.map(v -> v.PlayerLevel)
					.orElse(1.0);
		} catch (Throwable ignored) {
			before = 1.0;
		}
		// An unchanged level skips the write, the sync and the recompute, although the grade
		// mirror above has already run.
		if (Double.compare(before, desiredLevel.doubleValue()) == 0) return;

		// Copied into a local so the lambda can capture it.
		double targetLevel = desiredLevel.doubleValue();
		try {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> {
				v.PlayerLevel = targetLevel;
				v.syncPlayerVariables(player);
			});
		} catch (Throwable e) { }

		// Runs after the capability write, so the recompute sees the new level.
		try { PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(player); } catch (Throwable e) { }
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event == null) return;
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer player)) return;
		if (player.m_9236_().m_5776_()) return;
		if (player.m_20194_() == null) return;
		if (!PlayerPersistentData.isCursedSpirit(player)) return;

		final long gameTime;
		try {
			gameTime = player.m_9236_().m_46467_();
		} catch (Throwable ignored) {
			return;
		}
		// Defaults to 0 when nothing is stored or the read fails, so the first run happens once
		// gameTime reaches 40.
		long last = 0L;
		try {
			last = player.getPersistentData().m_128454_(LAST_HOST_GRADE_MIRROR_TICK_KEY);
		} catch (Throwable ignored) {
		}
		// Example: last = 1000 skips at gameTime 1039 (gap 39) and runs at 1040.
		if (gameTime - last < HOST_GRADE_MIRROR_COOLDOWN_TICKS) return;
		try {
			// Stamped before granting, so a failing grant still waits out the full cooldown.
			player.getPersistentData().m_128356_(LAST_HOST_GRADE_MIRROR_TICK_KEY, gameTime);
		} catch (Throwable ignored) {
		}

		// The 1.0 fallback is below every threshold, so it grants nothing.
		double level;
		try {
			level = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.map(v -> v.PlayerLevel)
					.orElse(1.0);
		} catch (Throwable ignored) {
			level = 1.0;
		}
		try { grantHostSorcererGradeForLevel(player, level); } catch (Throwable e) {}
	}

	/**
	 * Thresholds are cumulative. Level 9 grants sorcerer_grade_4, grade_3, grade_2_semi and
	 * grade_2; any level of 22 or more grants all seven. Non-cursed-spirit players are skipped.
	 */
	private static void grantHostSorcererGradeForLevel(ServerPlayer player, double level) {
		if (player == null) return;
		if (player.m_20194_() == null) return;
		if (!PlayerPersistentData.isCursedSpirit(player)) return;
		ServerAdvancementManager advSvc = player.m_20194_().m_129889_();
		if (level >= 2) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_4")));
		if (level >= 4) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_3")));
		if (level >= 7) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_2_semi")));
		if (level >= 9) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_2")));
		if (level >= 11) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_1_semi")));
		if (level >= 13) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_1")));
		if (level >= 22) grantAllCriteria(player, advSvc.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special")));
	}
	
		/**
		 * Returns early when the progress already passes m_8193_. Otherwise it awards each name
		 * from m_8219_ one by one, and a failure on one criterion does not stop the rest.
		 */
		private static void grantAllCriteria(ServerPlayer player, Advancement adv) {
			if (player == null || adv == null) return;
			try {
				var prog = player.m_8960_().m_135996_(adv);
				if (prog.m_8193_()) return;
				for (String criterion : prog.m_8219_()) {
		try { player.m_8960_().m_135988_(adv, criterion); } catch (Throwable e) { }
		}
	} catch (Throwable e) { }
}
}
