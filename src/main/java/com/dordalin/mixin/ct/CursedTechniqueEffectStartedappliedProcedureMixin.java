/*
 * Charges the selected technique's cost against the player's curse power once the effect-start
 * procedure has finished, on the server only and never while domain expansion is selected. The
 * cost is read from the persistent-data key "used_technique_cost". On the same game tick as the
 * saved technique start, the charge is skipped if curse power already fell below the saved
 * baseline. While PRESS_Z is set, the cost is parked as a pending cost, and a later call without
 * it charges that pending amount instead. The result is clamped at zero and synced back to server
 * players.
 */
package com.dordalin.mixin.ct;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueEffectStartedappliedProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * หัก cost ของ technique ตอน stance apply
 * - ถ้าเป็น tick เดียวกับที่เริ่ม technique และ mana ลดไปแล้ว -> ข้าม กัน double
 * - ถ้ายังกด Z อยู่ -> เก็บ cost เป็น pending ไว้ก่อน แล้วหักทีหลัง
 *
 * ✅ ไม่แก้ถ้า isDomain
 */
@Mixin(value = CursedTechniqueEffectStartedappliedProcedure.class, remap = false)
public class CursedTechniqueEffectStartedappliedProcedureMixin {

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void jja$consumeCursePowerOnEffectStart(Entity entity, CallbackInfo ci) {
		if (!(entity instanceof Player player)) return;

		// ฝั่ง server เท่านั้น
		if (player.m_9236_().m_5776_()) return;
		if (player.m_7500_()) return;

		// ✅ Domain ห้ามแตะ
		if (isDomainExpansionSelected(player)) return;

		// cost ของ technique ที่ใช้
		double cost = 0.0;
		try { cost = player.getPersistentData().m_128459_("used_technique_cost"); } catch (Throwable ignored) {}
		// A cost of zero or below, including an absent key or a failed read that leaves 0.0, means
		// there is nothing to charge.
		if (cost <= 0.0) return;

		// ถ้าเป็น tick เดียวกับที่เริ่ม technique -> เช็คว่าหัก mana ไปแล้วหรือยัง
		try {
			long now = player.m_9236_().m_46467_();
			long startTick = player.getPersistentData().m_128454_("JJA_TECHNIQUE_START_TICK");
			if (startTick == now) {
				// เช็ค baseline mana ที่เซฟไว้
				double before = player.getPersistentData().m_128459_("JJA_TECHNIQUE_START_CURSE_POWER");
				double current = getCurrentCursePower(player);

				// ถ้า mana ลดลงแล้ว -> ข้ามรอบนี้ กัน double
				if (before > current + 0.5) {
					try { player.getPersistentData().m_128473_("JJA_TECHNIQUE_PENDING_COST"); } catch (Throwable ignored) {}
					return;
				}
			}
		} catch (Throwable ignored) {}

		// ✅ ถ้ายังกด Z อยู่ -> เก็บเป็น pending cost ไว้ก่อน
		boolean pressing = false;
		try { pressing = player.getPersistentData().m_128471_("PRESS_Z"); } catch (Throwable ignored) {}
		if (pressing) {
			// This overwrites any earlier pending value, so repeated calls while Z is held keep
			// only the latest cost.
			try { player.getPersistentData().m_128347_("JJA_TECHNIQUE_PENDING_COST", cost); } catch (Throwable ignored) {}
			return;
		}

		// consume pending ถ้ามี
		double pending = 0.0;
		try { pending = player.getPersistentData().m_128459_("JJA_TECHNIQUE_PENDING_COST"); } catch (Throwable ignored) {}
		if (pending > 0.0) {
			// The pending amount replaces the current cost rather than adding to it: a cost of 10
			// with a pending cost of 15 charges 15.
			cost = pending;
			try { player.getPersistentData().m_128473_("JJA_TECHNIQUE_PENDING_COST"); } catch (Throwable ignored) {}
		}

		final double finalCost = cost;

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(capability -> {
					double current = capability.PlayerCursePower;
					// Curse power never goes negative: current 5 with cost 8 gives 0.
					double next = Math.max(0.0D, current - finalCost);
					capability.PlayerCursePower = next;
					if (player instanceof ServerPlayer sp) {
						capability.syncPlayerVariables(sp);
					}
				});
	}

	/**
	 * Returns 0 when the player is null, the capability is absent or the read throws; the
	 * one-element array carries the value out of the lambda.
	 */
	private static double getCurrentCursePower(Player player) {
		if (player == null) return 0.0D;
		final double[] v = new double[]{0.0D};
		try {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(capability -> v[0] = capability.PlayerCursePower);
		} catch (Throwable ignored) {}
		return v[0];
	}

	/**
	 * A selected technique value of exactly 20 counts as domain expansion; otherwise the selected
	 * name must equal one of two keys, either raw or translated. A missing capability falls back
	 * to fresh variables, and any exception yields false.
	 */
	private static boolean isDomainExpansionSelected(Entity entity) {
		if (entity instanceof Player player) {
			try {
				JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				if (vars == null) return false;

				if (Double.compare(vars.PlayerSelectCurseTechnique, 20.0D) == 0) return true;

				String name = vars.PlayerSelectCurseTechniqueName;
				if (name == null) return false;

				// check by translation key and its translated text
				String domainKey = "effect.domain_expansion";
				String domainName = Component.m_237115_(domainKey).getString();
				if ((domainName != null && domainName.equals(name)) || (domainKey != null && domainKey.equals(name))) {
					return true;
				}

				// check namespaced key too
				String domainKey2 = "effect.jujutsucraft.domain_expansion";
				String domainName2 = Component.m_237115_(domainKey2).getString();
				return (domainName2 != null && domainName2.equals(name)) || (domainKey2 != null && domainKey2.equals(name));
			} catch (Throwable ignored) {
				return false;
			}
		}
		return false;
	}
}
