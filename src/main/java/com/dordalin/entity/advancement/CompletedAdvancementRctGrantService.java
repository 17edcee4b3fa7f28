/*
 * Listens to every advancement event and, for server players, awards the host's
 * reverse_cursed_technique_1 when it isn't done yet and at least one of five addon RCT
 * advancements is complete. After that it asks RctEfficiencyAdvancementService to check the Choso
 * and Itadori awards. Cursed spirits whose triggering advancement is one of the two efficiency
 * advancements are turned away before the grant. Failures in the handler are logged, with the
 * stack trace only when debug logging is on.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Auto-grants host advancements required by certain JJA content.
 *
 * - any completed JJA RCT advancement -> jujutsucraft:reverse_cursed_technique_1
 */
@Mod.EventBusSubscriber
public final class CompletedAdvancementRctGrantService {
	private CompletedAdvancementRctGrantService() {
	}

	/**
	 * Checked in this order; the first completed one triggers the host grant and is named in the
	 * log line.
	 */
	private static final List<ResourceLocation> ADDON_RCT_ADVS = List.of(
			ResourceLocation.fromNamespaceAndPath("dordalin", "rct_auto"),
			ResourceLocation.fromNamespaceAndPath("dordalin", "rct_output"),
			ResourceLocation.fromNamespaceAndPath("dordalin", "rct_brain_regeneration"),
			ResourceLocation.fromNamespaceAndPath("dordalin", "choso_rct_efficiency_enhancement"),
			ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement"));

	@SubscribeEvent
	public static void onAdvancement(AdvancementEvent event) {
		try {
			ResourceLocation id = null;
			try {
				if (event.getAdvancement() != null) {
					id = event.getAdvancement().m_138327_();
				}
			} catch (Throwable ignored) {
				id = null;
			}
			// execute runs before the efficiency checks, so in this call it only sees the addon
			// advancements completed before them.
			execute(event.getEntity(), id);

			if (event.getEntity() instanceof ServerPlayer sp) {
				RctEfficiencyAdvancementService.maybeAwardChoso(sp);
				RctEfficiencyAdvancementService.maybeAwardItadori(sp);
			}
		} catch (Throwable t) {
			// With debug logging on, the full throwable is logged at debug level; otherwise only
			// its class name goes out at warn.
			if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
				DordaLinConstants.LOGGER.debug("CompletedAdvancementRctGrantService failed", t);
			} else {
				DordaLinConstants.LOGGER.warn("CompletedAdvancementRctGrantService failed: {}",
						t.getClass().getSimpleName());
			}
		}
	}

	/**
	 * The id may be null; then the cursed-spirit test is skipped and only the player's current
	 * advancement state decides.
	 */
	public static void execute(Entity entity, ResourceLocation completedAdvId) {
		if (!(entity instanceof ServerPlayer player))
			return;

		// Cursed spirits never get the host RCT through the RCT-efficiency advancements.
		if (completedAdvId != null && (completedAdvId.equals(ResourceLocation.fromNamespaceAndPath("dordalin", "choso_rct_efficiency_enhancement"))
				|| completedAdvId.equals(ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement")))) {
			// The cursed-spirit test applies only when the triggering id is one of the two
			// efficiency advancements; any other id reaches the grant even for a cursed spirit.
			if (PlayerPersistentData.isCursedSpirit(player))
				return;
		}

		if (player.m_20194_() == null)
			return;

		// Host requirement to unlock/attach RCT.
		ServerAdvancementManager advSvc = player.m_20194_().m_129889_();
		Advancement hostRct1 = advSvc
				.m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "reverse_cursed_technique_1"));
		if (hostRct1 == null)
			return;

		// If already done, nothing to do.
		try {
			// A failure reading progress here is ignored; the loop below checks the host progress
			// again before awarding.
			AdvancementProgress progress = player.m_8960_().m_135996_(hostRct1);
			if (progress.m_8193_())
				return;
		} catch (Throwable ignored) {
		}

		// Only proceed if the player has completed ANY one of the JJA RCT advancements.
		// This prevents accidental host unlocks from unrelated advancements firing the event.
		for (ResourceLocation addon : ADDON_RCT_ADVS) {
			Advancement a = advSvc.m_136041_(addon);
			// Addon advancements the server doesn't know are skipped.
			if (a == null)
				continue;
			AdvancementProgress p = player.m_8960_().m_135996_(a);
			if (p.m_8193_()) {
				AdvancementProgress hostProg = player.m_8960_().m_135996_(hostRct1);
				if (!hostProg.m_8193_()) {
					// Each remaining criterion is awarded on its own, so one failing award doesn't
					// stop the rest.
					for (String criteria : hostProg.m_8219_()) {
						try {
							player.m_8960_().m_135988_(hostRct1, criteria);
						} catch (Throwable ignored) {
						}
					}
					DordaLinConstants.LOGGER.info("Granted host reverse_cursed_technique_1 to {} due to addon advancement {}",
							player.m_36316_().getName(), addon);
				}
				// Returns after the first completed addon advancement, whether or not the host
				// advancement still needed criteria.
				return;
			}
		}
	}
}
