/*
 * On the end phase of each server-side player tick, checks whether the player is a cursed spirit
 * and, if so, revokes all completed criteria of the Choso and Itadori RCT-efficiency advancements
 * that are fully done. Partly completed progress is left in place, so a revoke only happens once
 * one of them is complete. Lookup and revoke errors are swallowed.
 */
package com.dordalin.entity.advancement;

import com.dordalin.system.util.PlayerPersistentData;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the Choso and Itadori RCT-efficiency advancements revoked while the player is a cursed spirit.
 */
@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedSpiritAdvancementBlocker {
	private CursedSpiritAdvancementBlocker() {
	}

	private static final ResourceLocation CHOSO_EFF = ResourceLocation.fromNamespaceAndPath("dordalin",
			"choso_rct_efficiency_enhancement");
	private static final ResourceLocation ITADORI_EFF = ResourceLocation.fromNamespaceAndPath("dordalin",
			"itadori_rct_efficiency_enhancement");

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event == null) return;
		// Reacting only to the END phase keeps the check to one pass per tick instead of two.
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer player)) return;
		if (player.m_9236_().m_5776_()) return;
		if (!PlayerPersistentData.isCursedSpirit(player)) return;

		// Only revoke if completed.
		revokeIfDone(player, CHOSO_EFF);
		revokeIfDone(player, ITADORI_EFF);
	}

	private static void revokeIfDone(ServerPlayer player, ResourceLocation id) {
		try {
			if (player == null || id == null) return;
			if (player.m_20194_() == null) return;
			Advancement adv = player.m_20194_().m_129889_().m_136041_(id);
			if (adv == null) return;
			AdvancementProgress prog = player.m_8960_().m_135996_(adv);
			if (!prog.m_8193_()) return;
			// Each revoke is wrapped so one failing criterion doesn't skip the others, and the
			// outer catch swallows lookup errors.
			for (String c : prog.m_8220_()) {
				try {
					player.m_8960_().m_135998_(adv, c);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
	}

}
