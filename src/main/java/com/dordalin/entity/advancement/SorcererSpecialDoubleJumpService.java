package com.dordalin.entity.advancement;

import net.mcreator.jujutsucraft.procedures.OnGroundProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Jujutsu Addon: Maintains Jujutsu_Craft's jump tech (jujutsucraft:double_jump_effect)
 * amplifier based on Special Grade stage advancements (1..5).
 *
 * <p>The player's jump ability is represented by the MobEffect
 * {@code jujutsucraft:double_jump_effect}. This service keeps that effect in sync
 * with the highest completed Special Grade stage.</p>
 *
 * <p>Before applying/refreshing the effect, Jujutsu_Craft's {@code OnGroundProcedure}
 * is run; the effect is only granted when that procedure returns true.</p>
 */
public final class SorcererSpecialDoubleJumpService {

	private SorcererSpecialDoubleJumpService() {}

	private static final ResourceLocation DOUBLE_JUMP_EFFECT_ID =
			ResourceLocation.fromNamespaceAndPath("jujutsucraft", "double_jump_effect");

	private static final String SPECIAL_GRADE_ADV_PREFIX = "dordalin:sorcerer_grade_special_";
	private static final int MAX_STAGE = 5;
	private static final int INFINITE_DURATION = -1;

	/**
	 * Called every server tick for each online player.
	 *
	 * @param player the connected player
	 */
	public static void onPlayerTick(ServerPlayer player) {
		// No stage means this service manages nothing. An effect the player already has is left
		// untouched.
		if (player == null || player.m_20194_() == null) return;
		int stage = getHighestSpecialStage(player);
		if (stage <= 0) return;

		// Only grant/refresh Special-grade jump amps when the host procedure allows it.
		if (!canRecoverDoubleJumpLikeHost(player)) {
			// A false result only skips granting. An effect already on the player is not removed.
			return;
		}

		MobEffect doubleJump = ForgeRegistries.MOB_EFFECTS.getValue(DOUBLE_JUMP_EFFECT_ID);
		if (doubleJump == null) return; // effect not present in this environment

		// Stages 1..5 map to amplifiers 0..4; for example, stage 3 gives amplifier 2.
		int targetAmp = stage - 1;

		MobEffectInstance cur = player.m_21124_(doubleJump);
		if (cur != null) {
			// Never downgrade if the player already has a stronger jump effect.
			if (cur.m_19564_() > targetAmp) return;

			// Already at the correct amp and unlimited -> done.
			if (cur.m_19564_() == targetAmp && cur.m_19557_() < 0) return;
		}

		// Reached with no effect, a lower amplifier, or the same amplifier with a finite duration.
		// All of these are replaced with duration -1.
		applyEffect(player, doubleJump, targetAmp);
	}

	/**
	 * Determines the highest completed Special Grade stage.
	 */
	private static int getHighestSpecialStage(ServerPlayer player) {
		// Searching downward from MAX_STAGE makes the first match the highest. Gaps are ignored:
		// holding stages 2 and 4 gives 4.
		for (int i = MAX_STAGE; i >= 1; i--) {
			if (hasAdvancement(player, SPECIAL_GRADE_ADV_PREFIX + i)) {
				return i;
			}
		}
		return 0;
	}

	private static boolean hasAdvancement(ServerPlayer player, String advIdString) {
		// Any failure, including an unknown or unloaded id, counts as not completed.
		try {
			Advancement adv = player.m_20194_().m_129889_()
					.m_136041_(ResourceLocation.m_135820_(advIdString));
			if (adv == null) return false;
			return player.m_8960_().m_135996_(adv).m_8193_();
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void applyEffect(ServerPlayer player, MobEffect effect, int targetAmp) {
		try {
			// If this five-argument constructor is absent at runtime, the six-argument form is
			// used instead.
			player.m_7292_(new MobEffectInstance(effect, INFINITE_DURATION, targetAmp, true, false));
		} catch (NoSuchMethodError e) {
			// Fallback to the constructor with an explicit showIcon flag.
			player.m_7292_(new MobEffectInstance(effect, INFINITE_DURATION, targetAmp, true, false, false));
		}
	}

	/**
	 * Runs Jujutsu_Craft's {@code OnGroundProcedure} so the host decides, with its own conditions,
	 * whether air-jump charges may be recovered.
	 */
	private static boolean canRecoverDoubleJumpLikeHost(ServerPlayer player) {
		return OnGroundProcedure.execute(player.m_9236_(), player);
	}
}
