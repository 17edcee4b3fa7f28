/*
 * On each server-side end-of-tick for every player, decides whether to auto-fire the host's main
 * skill for a Miguel player with the SMOOTH_PRAYER_SONG flag. handle applies the gates in order:
 * role, flag, host passive check, blocking host effects, then cursed power. The first failing gate
 * returns false. When all pass, the host main-skill key procedure runs, and this is attempted
 * again on every tick the gates stay open.
 */
package com.dordalin.entity.technique;

import com.dordalin.system.constant.DordaLinConstants;
import com.dordalin.system.util.PlayerPersistentData;
import com.jujutsutweaks.system.util.HostPredicates;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiguelSmoothPrayerService {
	private MiguelSmoothPrayerService() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// PlayerTickEvent fires in both START and END phases; handling only END runs this once per
		// tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Player player = event.player;
		if (player.level().isClientSide()) {
			return;
		}
		handle(player);
	}

	public static boolean handle(Player player) {
		if (!TechniqueRoleService.isMiguel(player)) {
			return false;
		}
		boolean smooth = PlayerPersistentData.getBoolean(player, "SMOOTH_PRAYER_SONG");
		if (!smooth) {
			return false;
		}

		// If the passive check throws, allowed stays true and the remaining gates decide.
		boolean allowed = true;
		try {
			allowed = HostPredicates.isPassiveStartAllowed(player);
		} catch (Throwable t) {
			if (DordaLinConstants.LOGGER.isDebugEnabled()) {
				DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: passive start check failed", t);
			}
		}
		if (!allowed) {
			return false;
		}
		if (hasBlockingHostEffects(player)) {
			return false;
		}
		if (!hasEnoughCursedPower(player)) {
			return false;
		}
		try {
			KeyUseMainSkillOnKeyPressedProcedure.execute(player.level(), player.getX(), player.getY(), player.getZ(), player);
			return true;
		} catch (RuntimeException e) {
			if (DordaLinConstants.LOGGER.isDebugEnabled()) {
				DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: main skill trigger failed", e);
			} else {
				DordaLinConstants.LOGGER.warn("MiguelSmoothPrayer: main skill trigger failed: {}", e.getClass().getSimpleName());
			}
			return false;
		}
	}

	private static boolean hasBlockingHostEffects(Player player) {
		if (player == null) return true;
		LivingEntity living = player;
		// Any one of these four host effects blocks the trigger.
		return hasEffectSafe(living, () -> JujutsucraftModMobEffects.COOLDOWN_TIME.get(), "cooldown_time")
				|| hasEffectSafe(living, () -> JujutsucraftModMobEffects.UNSTABLE.get(), "unstable")
				|| hasEffectSafe(living, () -> JujutsucraftModMobEffects.PRAYER_SONG.get(), "prayer_song")
				|| hasEffectSafe(living, () -> JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), "cursed_technique");
	}

	/**
	 * Returns true (blocking) on null arguments or any exception. A supplier result that is not a
	 * MobEffect, such as null, returns false and does not block.
	 */
	private static boolean hasEffectSafe(LivingEntity living, Supplier<?> effectSupplier, String effectName) {
		if (living == null || effectSupplier == null) {
			return true;
		}
		try {
			Object raw = effectSupplier.get();
			if (!(raw instanceof MobEffect effect)) {
				return false;
			}
			return living.hasEffect(effect);
		} catch (Throwable t) {
			if (DordaLinConstants.LOGGER.isDebugEnabled()) {
				DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: failed to check host effect {}", effectName, t);
			}
			return true; // Fail closed
		}
	}

	private static boolean hasEnoughCursedPower(Player player) {
		if (player == null) return false;
		// Creative players skip the cost check.
		if (player.isCreative()) return true;
		try {
			LazyOptional<JujutsucraftModVariables.PlayerVariables> vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
			if (!vars.isPresent()) {
				return false;
			}
			JujutsucraftModVariables.PlayerVariables host = vars.orElse(null);
			if (host == null) return false;
			double cost = host.PlayerSelectCurseTechniqueCost;
			// A zero or negative cost is always affordable; otherwise, for example, cost 50
			// against power 49.5 fails.
			if (cost <= 0.0) return true;
			return host.PlayerCursePower >= cost;
		} catch (Throwable t) {
			if (DordaLinConstants.LOGGER.isDebugEnabled()) {
				DordaLinConstants.LOGGER.debug("MiguelSmoothPrayer: curse power check failed", t);
			}
			return false;
		}
	}
}
