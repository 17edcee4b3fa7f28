package com.dordalin.entity.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Jujutsu Addon: Reverse Cursed Technique (Output) integration hub.
 *
 * <p>
 * This service is intentionally defensive. Output is gated by a config toggle and a persisted
 * per-player on/off flag used during RCT casts.
 */
public final class RctOutputService {

	/**
	 * Per-tick target counter on the caster, paired with the tick key below that tells when it was
	 * last reset.
	 */
	private static final String RCT_OUTPUT_COUNT_KEY = "dordalin_rct_output_count";
	private static final String RCT_OUTPUT_COUNT_TICK_KEY = "dordalin_rct_output_count_tick";
	/**
	 * Written on the target to stop it being counted twice in the same tick.
	 */
	private static final String RCT_OUTPUT_TARGET_TICK_KEY = "dordalin_rct_output_target_tick";

	private RctOutputService() {
	}

	private static boolean hasRctOutputAdvancement(ServerPlayer player) {
		try {
			if (player == null || player.m_20194_() == null) return false;
			Advancement adv = player.m_20194_().m_129889_()
					.m_136041_(ResourceLocation.fromNamespaceAndPath("dordalin", "rct_output"));
			return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean isRctOutputEnabled(ServerPlayer player) {
		try {
			return PlayerPersistentData.getRctOutputEnabled(player);
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean isFeatureEnabledByGamerule(ServerPlayer player) {
		try {
			// Server-wide config value; the player parameter is unused.
			return DordaLinConfigs.ENABLE_RCT_OUTPUT.get();
		} catch (Throwable t) {
			// If reading the config throws, the feature counts as enabled. Every other gate here
			// falls back to false.
			return true;
		}
	}

	private static boolean isCursedSpirit(Entity entity) {
		try {
			if (entity instanceof Player p) {
				return PlayerPersistentData.isCursedSpirit(p);
			}
			return entity != null && entity.getPersistentData().m_128471_("CursedSpirit");
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns true if the given caster should use "RCT output" (remote) rather than "RCT input" (self-only).
	 */
	public static boolean canUseRctOutput(Entity caster) {
		// Reverse Cursed Technique (Output) is PLAYER-ONLY, requires the advancement unlock,
		// and the actual ON/OFF state is controlled by the persistent toggle.
		if (caster instanceof ServerPlayer sp) {
		if (sp.m_9236_().m_5776_()) {
			// If this code is executed on the client side, do not enable output.
			return false;
		}
			// Cursed Spirits never use RCT output.
			if (isCursedSpirit(sp)) return false;
			if (!isFeatureEnabledByGamerule(sp)) return false;
			if (!hasRctOutputAdvancement(sp)) return false;
			return isRctOutputEnabled(sp);
		}
		return false;
	}

	/**
	 * Redirect lookup for host logic: when the toggle is enabled for a player caster,
	 * treat "PRESS_M" as "true" so the game allows the targeting flow to proceed.
	 */
	public static boolean redirectPressM(CompoundTag tag, String key, Entity caster) {
		try {
			// Keys other than PRESS_M pass straight through. If the lookup throws, the result is
			// false.
			if (!"PRESS_M".equals(key)) return tag.m_128471_(key);
			if (canUseRctOutput(caster)) return true;
			return tag.m_128471_(key);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Redirect an entity-type tag check: when output is enabled for a player caster,
	 * the player entity type is treated as having the tag.
	 */
	public static boolean redirectCanUseRctOutputTag(EntityType<?> type, TagKey<EntityType<?>> tag, Entity caster) {
		try {
			// Requires PLAYER-ONLY + advancement + persistent toggle; Cursed Spirits are excluded.
			if (canUseRctOutput(caster) && type == EntityType.f_20532_) {
				return true;
			}
			return type.m_204039_(tag);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Per-target bookkeeping: mark the target so RCT effects can be correctly attributed.
	 */
	public static void maybeMarkTargetOnRctAddEffect(LivingEntity target, MobEffectInstance instance, Entity caster) {
		if (target == null) return;
		if (!canUseRctOutput(caster)) return;

		// Only react to the Reverse Cursed Technique effect itself.
		try {
			MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
			// If the registry or the instance yields null, this filter is skipped and marking goes
			// ahead.
			if (rct != null && instance != null && instance.m_19544_() != rct) return;
		} catch (Throwable ignored) {
			return;
		}

		UUID casterUuid;
		try {
			casterUuid = caster.m_20148_();
		} catch (Throwable t) {
			return;
		}
		long expire;
		try {
			// For example, at tick 1000 the mark expires at 1010. If the time cannot be read,
			// expire stays 0.
			expire = target.m_9236_().m_46467_() + 10L; // short window, refreshed by repeated effects
		} catch (Throwable ignored) {
			expire = 0L;
		}
		try {
			target.getPersistentData().m_128362_("dordalin_rct_output_caster_uuid", casterUuid);
			target.getPersistentData().m_128356_("dordalin_rct_output_expire", expire);
		} catch (Throwable ignored) {
			// no-op
		}
		try {
			caster.getPersistentData().m_128362_("dordalin_rct_output_caster_uuid", casterUuid);
			caster.getPersistentData().m_128356_("dordalin_rct_output_expire", expire);
		} catch (Throwable ignored) {
			// no-op
		}
		try {
			recordOutputTarget(caster, target);
		} catch (Throwable ignored) {
			// no-op
		}
	}

	/**
	 * Records a redirected target for the current server tick (distinct entity-level mark).
	 * Uses a persistent-data tick marker to avoid double-counting the same target within the same tick.
	 */
	private static void recordOutputTarget(Entity caster, LivingEntity target) {
		if (caster == null || target == null) return;
		// Never count the caster as a target.
		if (caster.m_20148_().equals(target.m_20148_())) return;
		if (!(caster instanceof ServerPlayer sp)) return;
		// Without a level, the tick counts as 0.
		long now = (target.m_9236_() != null) ? target.m_9236_().m_46467_() : 0;
		long lastTargetTick = target.getPersistentData().m_128454_(RCT_OUTPUT_TARGET_TICK_KEY);
		// The same target hit twice in one tick counts once. A hit in a later tick counts again.
		if (lastTargetTick == now) return;
		target.getPersistentData().m_128356_(RCT_OUTPUT_TARGET_TICK_KEY, now);
		CompoundTag tag = sp.getPersistentData();
		long lastTick = tag.m_128454_(RCT_OUTPUT_COUNT_TICK_KEY);
		// The first record in a new tick resets the counter. For example, 3 distinct targets in
		// tick 500 give 3; the first target in tick 501 gives 1.
		if (lastTick != now) {
			tag.m_128356_(RCT_OUTPUT_COUNT_TICK_KEY, now);
			tag.m_128405_(RCT_OUTPUT_COUNT_KEY, 0);
		}
		int count = tag.m_128451_(RCT_OUTPUT_COUNT_KEY);
		tag.m_128405_(RCT_OUTPUT_COUNT_KEY, count + 1);
	}

	/**
	 * Returns the number of unique redirected RCT targets recorded during the current server tick,
	 * and clears the counter so it can be consumed exactly once.
	 */
	public static int consumeOutputTargetCount(ServerPlayer caster) {
		if (caster == null) return 0;
		CompoundTag tag = caster.getPersistentData();
		int count = tag.m_128451_(RCT_OUTPUT_COUNT_KEY);
		// The counter is written only when nonzero. An unconsumed count is also reset by the next
		// tick's first record.
		if (count > 0) {
			tag.m_128405_(RCT_OUTPUT_COUNT_KEY, 0);
		}
		return count;
	}

	/**
	 * Scales outgoing heal by the ratio of caster to target strength amplifier,
	 * the caster's zone amplifier and the caster's fatigue.
	 */
	public static double computeOutputHealAmount(LivingEntity caster, LivingEntity target, double baseAmount) {
		// Null entities or a non-positive base are returned unchanged, unscaled.
		if (caster == null || target == null) return baseAmount;
		if (baseAmount <= 0.0D) return baseAmount;

		int casterAmp = 0;
		int targetAmp = 0;
		try {
			if (caster.m_21023_(MobEffects.f_19600_)) {
				MobEffectInstance inst = caster.m_21124_(MobEffects.f_19600_);
				casterAmp = (inst != null) ? inst.m_19564_() : 0;
			}
			if (target.m_21023_(MobEffects.f_19600_)) {
				MobEffectInstance inst = target.m_21124_(MobEffects.f_19600_);
				targetAmp = (inst != null) ? inst.m_19564_() : 0;
			}
		} catch (Throwable ignored) {
			// no-op
		}

		// Baseline scaling: caster amp / receiver amp
		double ratio = (casterAmp + 1.0D) / (targetAmp + 1.0D);

		// Zone multiplier: zone increases output amplification
		double advMul = 1.0D;
		double zoneMul = 1.0D;
		try {
			MobEffect zone = JujutsucraftModMobEffects.ZONE.get();
			if (zone != null && caster.m_21023_(zone)) {
				MobEffectInstance inst = caster.m_21124_(zone);
				int amp = (inst != null) ? inst.m_19564_() : 0;
				// Amplifier 0 gives 1.25 and amplifier 1 gives 1.5.
				zoneMul = 1.0D + 0.25D * (amp + 1); // +25% per zone amp
			}
		} catch (Throwable ignored) {
			// no-op
		}

		// Fatigue penalty (duration-based)
		double fatigueMul = RctEffects.getFatigueMultiplierFromDuration(caster);
		// A non-positive value counts as 1, so the division below never uses zero or a negative.
		if (fatigueMul <= 0.0D) fatigueMul = 1.0D;

		// Fatigue divides the result; for example, fatigueMul 2 halves the heal.
		double multiplier = advMul * zoneMul / fatigueMul;
		// Full example: base 10, ratio 2, zone 1.25, fatigue 1 gives 25. The result is never below
		// 0.
		return Math.max(0.0D, baseAmount * ratio * multiplier);
	}

	/**
	 * Hook for JJC heal commands; currently returns the command unchanged.
	 */
	public static String modifyJjcHealCommand(String command, Entity caster) {
		return command;
	}

	/**
	 * Hook for RCT damage amounts; currently returns the amount unchanged.
	 */
	public static float modifyRctDamageAmount(float amount, Entity caster) {
		return amount;
	}
}
