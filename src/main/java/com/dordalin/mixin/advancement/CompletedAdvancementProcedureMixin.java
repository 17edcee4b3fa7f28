/*
 * Hooks into the jujutsucraft advancement procedure at two points. The onAdvancement hook runs
 * before the original body and does not cancel it. On a sorcerer-grade advancement with a known
 * rank, it sets the player's revives to 3 and asks ReviveService to restore them to the maximum if
 * the rank rose. On skill_high_speed, if the player also holds completely_physically_gifted and
 * isn't blocked by GojoSixEyesService, it raises the amplifier of one existing effect by one.
 * After execute finishes, the player-level variable is set from the highest addon special-grade
 * advancement held, then synced and recomputed. Failures in the execute hook and the helpers are
 * swallowed.
 */
package com.dordalin.mixin.advancement;

import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.logic.revive.ReviveService;
import com.dordalin.util.PlayerLevelRecomputeService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.AdvancementEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CompletedAdvancementProcedure.class, remap = false)
public class CompletedAdvancementProcedureMixin {

	@Inject(method = "onAdvancement", at = @At("HEAD"), remap = false)
	private static void jja$onAdvancement(AdvancementEvent event, CallbackInfo ci) {
		ResourceLocation id = event.getAdvancement().m_138327_();
		// Ids are matched as "namespace:path" strings.
		String path = id.toString();

		// -------------------------------------------------------------------
		// 1. SORCERER GRADE ADVANCEMENTS
		// -------------------------------------------------------------------
		if ((path.startsWith("jujutsucraft:sorcerer_grade_")
				|| path.startsWith("dordalin:sorcerer_grade_special_"))
				&& event.getEntity() instanceof ServerPlayer player) {
			// For example, "jujutsucraft:sorcerer_grade_3" gives 3,
			// "jujutsucraft:sorcerer_grade_special" gives 20, and
			// "dordalin:sorcerer_grade_special_2" gives 24. Unknown suffixes give 0, which
			// changes nothing.
			int rank = parseReviveRestoreRank(path);

			// Rank 0 marks an unknown or unparsable suffix, so revives are left untouched.
			if (rank > 0) {
				// Set the remaining revives to 3
				ReviveService.setReviveRemaining(player, 3);

				// Restore revives to the maximum if the rank went up
				ReviveService.restoreReviveRemainingToMaxIfRankIncreased(player, rank);
			}
		}

		// -------------------------------------------------------------------
		// 2. GOJO ADVANCEMENT
		// -------------------------------------------------------------------
		if ("jujutsucraft:skill_high_speed".equals(path) && event.getEntity() instanceof ServerPlayer player) {

			// Returning here only skips the boost below; the original procedure still runs.
			if (GojoSixEyesService.isGojoWithoutSixEyes(player)) {
				return;
			}

			if (hasAdvancement(player, "jujutsucraft:completely_physically_gifted")) {
				boostHighSpeedInitialSpeed(player);
			}
		}
	}

	/**
	 * The checks run in ascending order, so the last match wins. A player holding special_1 and
	 * special_3 gets 26. Holding none keeps the current level.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"), remap = false)
	private static void jja$executeTail(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}

		try {
			JujutsucraftModVariables.PlayerVariables vars = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			if (vars == null) {
				return;
			}

			final double originalLevel = vars.PlayerLevel;
			double newLevel = originalLevel;

			// The highest special grade advancement held decides the player level.
			if (hasAdvancement(player, "dordalin:sorcerer_grade_special_1")) {
				newLevel = 22.0;
			}
			if (hasAdvancement(player, "dordalin:sorcerer_grade_special_2")) {
				newLevel = 24.0;
			}
			if (hasAdvancement(player, "dordalin:sorcerer_grade_special_3")) {
				newLevel = 26.0;
			}
			if (hasAdvancement(player, "dordalin:sorcerer_grade_special_4")) {
				newLevel = 28.0;
			}
			if (hasAdvancement(player, "dordalin:sorcerer_grade_special_5")) {
				newLevel = 30.0;
			}

			// Sync and recompute happen only on a real change, so repeated executions with the
			// same advancements cost nothing.
			if (Double.compare(newLevel, originalLevel) != 0) {
				vars.PlayerLevel = newLevel;
				vars.syncPlayerVariables(player);
				// Recompute immediately after the player level changed
				PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(player);
			}
		} catch (Throwable ignored) {
		}
	}

	private static boolean hasAdvancement(ServerPlayer player, String advancementId) {
		try {
			// Looks the id up among the server's advancements and reads whether this player's
			// progress is done. An unknown id or any exception counts as not held.
			Advancement adv = player.m_20194_().m_129889_().m_136041_(ResourceLocation.m_135820_(advancementId));
			if (adv == null)
				return false;
			return player.m_8960_().m_135996_(adv).m_8193_();
		} catch (Throwable t) {
			return false;
		}
	}

	private static void boostHighSpeedInitialSpeed(ServerPlayer player) {
		try {
			MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
			if (current == null) {
				return;
			}

			// Capped at 255. For example, amplifier 1 becomes 2, and 255 stays 255.
			int nextAmp = Math.min(current.m_19564_() + 1, 255);
			// If the six-argument constructor is missing at runtime, the five-argument form below
			// is used, keeping the same duration and flags.
			try {
				player.m_7292_(new MobEffectInstance(
						MobEffects.f_19596_,
						current.m_19557_(),
						nextAmp,
						current.m_19571_(),
						current.m_19572_(),
						current.m_19575_()));
			} catch (NoSuchMethodError ignored) {
				player.m_7292_(new MobEffectInstance(
						MobEffects.f_19596_,
						current.m_19557_(),
						nextAmp,
						current.m_19571_(),
						current.m_19572_()));
			}
		} catch (Throwable ignored) {
		}
	}

	// Maps a sorcerer grade advancement id to the rank used for revive restoration
	private static int parseReviveRestoreRank(String id) {
		// The exact special id is checked first because its suffix "special" would not parse as a
		// number.
		if (id == null)
			return 0;
		if ("jujutsucraft:sorcerer_grade_special".equals(id))
			return 20;
		if (id.startsWith("jujutsucraft:sorcerer_grade_")) {
			String suffix = id.substring("jujutsucraft:sorcerer_grade_".length());
			try {
				return Integer.parseInt(suffix);
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		if (id.startsWith("dordalin:sorcerer_grade_special_")) {
			String suffix = id.substring("dordalin:sorcerer_grade_special_".length());
			try {
				int stage = Integer.parseInt(suffix);
				// Stages 1 to 5 give 20 + 2 × stage, the same values the execute hook writes as
				// the player level.
				return switch (stage) {
					case 1 -> 22;
					case 2 -> 24;
					case 3 -> 26;
					case 4 -> 28;
					case 5 -> 30;
					default -> 0;
				};
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		return 0;
	}
}
