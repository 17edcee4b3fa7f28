/*
 * Server-side Forge listener that reacts to advancements, respawns and logins of players. On an
 * advancement it first revokes three skill advancements from players lacking Six Eyes and, if
 * anything was revoked, stops after a level sync. Otherwise it runs the grade-based revive
 * restore, the High-Speed Speed boost and the Infinity grant for Six-Eyes-less Gojo players, in
 * that order. The handlers then sync the addon PlayerLevel mirror, which recomputes dependent
 * values only when the mirrored level changed. Respawn additionally replays the host's
 * completed-advancement procedure and recomputes unconditionally.
 */
package com.dordalin.entity.advancement;

import com.dordalin.entity.ct.GojoSixEyesService;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerLevelRecomputeService;

import java.util.ArrayList;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CompletedAdvancementProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdvancementSyncService {
	private AdvancementSyncService() {
	}

	/**
	 * Host ids checked here: the first three are withheld from players without Six Eyes,
	 * sorcerer_grade_1 unlocks the Infinity grant, and completely_physically_gifted gates the
	 * Speed boost.
	 */
	private static final ResourceLocation JJC_SKILL_HIGH_SPEED = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
			"skill_high_speed");
	private static final ResourceLocation JJC_SKILL_STRIKE_STRENGTHENING = ResourceLocation
			.fromNamespaceAndPath("jujutsucraft", "skill_strike_strengthening");
	private static final ResourceLocation JJC_SKILL_HOLLOW_TECHNIQUE_PURPLE = ResourceLocation
			.fromNamespaceAndPath("jujutsucraft", "skill_hollow_technique_purple");
	private static final ResourceLocation JJC_SKILL_INFINITY = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
			"skill_infinity");
	private static final ResourceLocation JJC_SORCERER_GRADE_1 = ResourceLocation.fromNamespaceAndPath("jujutsucraft",
			"sorcerer_grade_1");
	private static final ResourceLocation JJC_COMPLETELY_PHYSICALLY_GIFTED = ResourceLocation
			.fromNamespaceAndPath("jujutsucraft", "completely_physically_gifted");

	@SubscribeEvent
	public static void onAdvancement(AdvancementEvent event) {
		// Only server players on a server-side level are handled, so grants and revokes run
		// against the server's advancement data and the client-side copy of the event is ignored.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.m_9236_().m_5776_())
			return;

		ResourceLocation id = null;
		// Reading the id is wrapped so a failing getter can't abort the handler; a missing or
		// unreadable id ends it with nothing changed and no level sync.
		try {
			if (event.getAdvancement() != null) {
				id = event.getAdvancement().m_138327_();
			}
		} catch (Throwable ignored) {
			// be defensive
			id = null;
		}
		if (id == null)
			return;

		// A true result means criteria were just revoked, so the remaining handlers are skipped;
		// for a player without Six Eyes a revoked High-Speed advancement therefore never reaches
		// the boost below.
		if (enforceSixEyesAdvancementRequirement(player, id)) {
			syncAddonPlayerLevelAndRecompute(player);
			return;
		}

		// 1) Restore revive stock on sorcerer grade advancement.
		handleReviveRestoreOnGradeAdvancement(player, id);

		// 2) Raise the Speed effect on the High-Speed advancement for physically gifted players.
		handleHighSpeedBoost(player, id);

		// 3) If player has NOT the SixEyes ability but has the sorcerer-grade-1
		// advancement,
		// ensure they get the `skill_infinity` advancement so they can toggle infinity
		// manually.
		handleNoSixEyesGojoInfinityGrant(player, id);

		// Advancements can affect level-limited selections/cooldown gating; refresh the
		// addon PlayerLevel mirror.
		syncAddonPlayerLevelAndRecompute(player);
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		if (player.m_9236_().m_5776_())
			return;

		// Replay the host's completed-advancement procedure unless it is suppressed
		// for this respawn.
		try {
			// Only a true JJA_SUPPRESS_COMPLETED_ADVANCEMENT_ON_RESPAWN flag in persistent data
			// skips the replay; the flag is read here and not cleared.
			if (player.getPersistentData().m_128471_("JJA_SUPPRESS_COMPLETED_ADVANCEMENT_ON_RESPAWN")) {
				// Replay suppressed for this respawn.
			} else {
			CompletedAdvancementProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(),
					player.m_20189_(), player);
			}
		} catch (Throwable t) {
			// Don't brick respawn if external replay fails.
			DordaLinConstants.LOGGER
					.warn("AdvancementSyncService: respawn CompletedAdvancementProcedure execution failed", t);
		}

		syncAddonPlayerLevelAndRecompute(player);

		// Always recompute after respawn so dependent values match the current
		// PlayerLevel.
		try {
			// The sync above recomputes only when the level changed, and this call runs
			// regardless, so a respawn that changed the level recomputes twice.
			PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(player);
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.warn("AdvancementSyncService: respawn PlayerLevel recompute failed", t);
		}
	}

	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		try {
			if (!(event.getEntity() instanceof ServerPlayer player))
				return;
			if (player.m_9236_().m_5776_())
				return;
			// Login runs the Infinity check without any advancement event, covering players who
			// already hold sorcerer_grade_1 when they join.
			maybeGrantNoSixEyesGojoInfinity(player);
			syncAddonPlayerLevelAndRecompute(player);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Reads the mirrored PlayerLevel, lets PlayerLevelSyncService update it, reads it again and
	 * recomputes only on a difference: 4.0 before and 5.0 after triggers a recompute, 5.0 both
	 * times does not. Double.compare treats two NaN readings as equal, and a capability that fails
	 * both reads gives 0.0 twice, so neither case recomputes.
	 */
	public static void syncAddonPlayerLevelAndRecompute(ServerPlayer player) {
		if (player == null)
			return;
		double before = readPlayerLevel(player);
		PlayerLevelSyncService.syncPlayerLevel(player);
		double after = readPlayerLevel(player);
		if (Double.compare(after, before) != 0) {
			try {
				PlayerLevelRecomputeService.recomputeAfterPlayerLevelChange(player);
			} catch (Throwable t) {
				DordaLinConstants.LOGGER.warn("AdvancementSyncService: PlayerLevel recompute after sync failed", t);
			}
		}
	}

	private static void handleReviveRestoreOnGradeAdvancement(ServerPlayer player, ResourceLocation id) {
		if (!isSorcererGradeAdvancement(id))
			return;
		int rank = parseReviveRestoreRank(id);
		// A rank of 0 or below, as from an unparseable suffix, means no restore.
		if (rank <= 0)
			return;
		try {
			// The stock is set to 3 first and then handed, with the parsed rank, to
			// restoreReviveRemainingToMaxIfRankIncreased, so that call starts from a stock of 3.
			ReviveService.setReviveRemaining(player, 3);
			ReviveService.restoreReviveRemainingToMaxIfRankIncreased(player, rank);
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.warn("AdvancementSyncService: revive restore on grade advancement failed", t);
		}
	}

	private static void handleHighSpeedBoost(ServerPlayer player, ResourceLocation id) {
		// React only to the High-Speed advancement.
		if (!JJC_SKILL_HIGH_SPEED.equals(id))
			return;
		// Skip for an active Gojo without Six Eyes.
		if (GojoSixEyesService.isActiveGojoWithoutSixEyes(player))
			return;

		// Require the physical-gift advancement before applying any boost.
		if (!hasAdvancement(player, JJC_COMPLETELY_PHYSICALLY_GIFTED))
			return;

		try {
			// The boost only raises an existing Speed effect; with none active nothing is added.
			MobEffectInstance current = player.m_21124_(MobEffects.f_19596_); // SPEED
			if (current == null)
				return;
			// One amplifier level above the current one, capped at 255: amplifier 1 (Speed II)
			// becomes 2 (Speed III), while 255 stays 255.
			int nextAmp = Math.min(current.m_19564_() + 1, 255);
			// The new effect copies the duration and the remaining settings of the current
			// instance; if the six-argument constructor is absent at runtime, the five-argument
			// one is used instead.
			try {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, current.m_19557_(), nextAmp,
						current.m_19571_(), current.m_19572_(), current.m_19575_()));
			} catch (NoSuchMethodError e) {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, current.m_19557_(), nextAmp,
						current.m_19571_(), current.m_19572_()));
			}
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.warn("AdvancementSyncService: high-speed boost handling failed", t);
		}
	}

	/**
	 * Returns true only when at least one criterion was actually revoked. Players with Six Eyes,
	 * ids outside the three skills, a missing server, an unknown advancement, and progress that is
	 * neither done nor has completed criteria all give false.
	 */
	private static boolean enforceSixEyesAdvancementRequirement(ServerPlayer player, ResourceLocation id) {
		if (!isSixEyesRequiredAdvancement(id))
			return false;
		if (GojoSixEyesService.hasSixEyes(player))
			return false;
		if (player.m_20194_() == null)
			return false;
		try {
			Advancement advancement = player.m_20194_().m_129889_().m_136041_(id);
			if (advancement == null)
				return false;
			AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
			// Completed criteria are copied into a list before any revoke, so the loop below works
			// on a fixed set while the progress changes.
			ArrayList<String> completedCriteria = new ArrayList<>();
			for (String criterion : progress.m_8220_()) {
				completedCriteria.add(criterion);
			}
			if (!progress.m_8193_() && completedCriteria.isEmpty())
				return false;
			boolean revoked = false;
			for (String criterion : completedCriteria) {
				// One revoke that reports a change is enough to make the result true, even if
				// others report none.
				if (player.m_8960_().m_135998_(advancement, criterion)) {
					revoked = true;
				}
			}
			return revoked;
		} catch (Throwable t) {
			DordaLinConstants.LOGGER
					.warn("AdvancementSyncService: six-eyes advancement requirement enforcement failed", t);
			return false;
		}
	}

	private static boolean isSixEyesRequiredAdvancement(ResourceLocation id) {
		if (id == null)
			return false;
		return JJC_SKILL_HIGH_SPEED.equals(id)
				|| JJC_SKILL_STRIKE_STRENGTHENING.equals(id)
				|| JJC_SKILL_HOLLOW_TECHNIQUE_PURPLE.equals(id);
	}

	/**
	 * Reacts only to sorcerer_grade_1 itself; other grade advancements don't trigger the grant
	 * here.
	 */
	private static void handleNoSixEyesGojoInfinityGrant(ServerPlayer player, ResourceLocation id) {
		// Only care when the player has just received the sorcerer-grade-1 advancement.
		if (!JJC_SORCERER_GRADE_1.equals(id))
			return;
		maybeGrantNoSixEyesGojoInfinity(player);
	}

	/**
	 * Shared by the advancement and login paths: an active Gojo without Six Eyes who has completed
	 * sorcerer_grade_1 gets every remaining criterion of skill_infinity, and a done skill_infinity
	 * is left alone.
	 */
	private static void maybeGrantNoSixEyesGojoInfinity(ServerPlayer player) {
		if (player == null || player.m_20194_() == null)
			return;

		// Only applies to an active Gojo without Six Eyes.
		if (!GojoSixEyesService.isActiveGojoWithoutSixEyes(player))
			return;

		// Must have the sorcerer-grade-1 advancement.
		if (!hasAdvancement(player, JJC_SORCERER_GRADE_1))
			return;

		try {
			Advancement adv = player.m_20194_().m_129889_().m_136041_(JJC_SKILL_INFINITY);
			if (adv == null)
				return;
			AdvancementProgress progress = player.m_8960_().m_135996_(adv);
			if (progress.m_8193_())
				return;
			for (String criteria : progress.m_8219_()) {
				player.m_8960_().m_135988_(adv, criteria);
			}
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.warn("AdvancementSyncService: no-six-eyes Gojo infinity grant failed", t);
		}
	}

	/**
	 * Accepts every jujutsucraft path starting with sorcerer_grade_, sorcerer_grade_special
	 * included, and dordalin paths starting with sorcerer_grade_special_; parseReviveRestoreRank
	 * then decides whether anything is restored.
	 */
	private static boolean isSorcererGradeAdvancement(ResourceLocation id) {
		if (id == null)
			return false;
		if ("jujutsucraft".equals(id.m_135827_())) {
			String path = id.m_135815_();
			if ("sorcerer_grade_special".equals(path))
				return true;
			return path != null && path.startsWith("sorcerer_grade_");
		}
		if ("dordalin".equals(id.m_135827_())) {
			String path = id.m_135815_();
			return path != null && path.startsWith("sorcerer_grade_special_");
		}
		return false;
	}

	/**
	 * Maps grade ids to a revive rank, where 0 means no restore. jujutsucraft:sorcerer_grade_3
	 * gives 3 and jujutsucraft:sorcerer_grade_special gives 20.
	 * dordalin:sorcerer_grade_special_2 gives 24 and dordalin:sorcerer_grade_special_6
	 * gives 0.
	 */
	private static int parseReviveRestoreRank(ResourceLocation id) {
		if (id == null)
			return 0;
		if ("jujutsucraft".equals(id.m_135827_())) {
			String path = id.m_135815_();
			if ("sorcerer_grade_special".equals(path))
				return 20;
			if (path == null || !path.startsWith("sorcerer_grade_"))
				return 0;
			// The suffix after sorcerer_grade_ must be an integer: sorcerer_grade_3 gives 3, while
			// jujutsucraft:sorcerer_grade_special_2 leaves "special_2", fails to parse and gives
			// 0.
			String suffix = path.substring("sorcerer_grade_".length());
			try {
				return Integer.parseInt(suffix);
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		if ("dordalin".equals(id.m_135827_())) {
			String path = id.m_135815_();
			if (path == null || !path.startsWith("sorcerer_grade_special_"))
				return 0;
			String suffix = path.substring("sorcerer_grade_special_".length());
			try {
				int stage = Integer.parseInt(suffix);
				// Stages 1 to 5 map to 22 through 30 in steps of 2, all above the special grade's
				// 20; stage 0, 6 or any other gives 0.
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

	/**
	 * As with AdvancementService.isAdvancementDone, a missing server, an unknown id or any thrown
	 * error reads as not done.
	 */
	private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
		if (player == null || player.m_20194_() == null || id == null)
			return false;
		try {
			var adv = player.m_20194_().m_129889_().m_136041_(id);
			if (adv == null)
				return false;
			return player.m_8960_().m_135996_(adv).m_8193_();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Reads PlayerLevel from the host's player-variables capability; a missing capability or a
	 * thrown error gives 0.0.
	 */
	private static double readPlayerLevel(ServerPlayer player) {
		if (player == null)
			return 0.0;
		try {
			return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.map(cap -> cap.PlayerLevel)
					.orElse(0.0);
		} catch (Throwable ignored) {
			return 0.0;
		}
	}
}
