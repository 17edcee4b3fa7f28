/*
 * Changes how advancements are granted to one player. Before award runs, Gojo players without Six
 * Eyes are refused three jujutsucraft skill advancements. Cursed spirits are given dordalin
 * cursed_spirit_special_N in place of dordalin sorcerer_grade_special_N. The swap makes a nested
 * call on the same object, guarded by a thread-local bypass flag so the re-entered hook lets it
 * through. getOrStartProgress returns an empty progress for null or blocked advancements. The
 * owning player is read by reflection, and the field is cached in a static.
 */
package com.dordalin.mixin.advancement;

import com.dordalin.constant.DordaLinConstants;
import com.dordalin.logic.ct.GojoSixEyesService;
import com.dordalin.util.PlayerPersistentData;

import java.lang.reflect.Field;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public class PlayerAdvancementsMixin {

	/**
	 * Per-thread, so a swap on one server thread can't let another thread's award skip the hook.
	 */
	private static final ThreadLocal<Boolean> dordalin$awardBypass = ThreadLocal.withInitial(() -> false);

	@Unique
	private static volatile Field dordalin$playerField;

	@Inject(method = "award(Lnet/minecraft/advancements/Advancement;Ljava/lang/String;)Z", at = @At("HEAD"), cancellable = true, require = 0)
	private void dordalin$maybeSwapAward(Advancement adv, String criteria,
			CallbackInfoReturnable<Boolean> cir) {
		try {
			// A re-entered call clears the flag and runs unchanged, skipping the Gojo block as
			// well.
			if (dordalin$awardBypass.get()) {
				dordalin$awardBypass.set(false);
				return;
			}

			ServerPlayer player = dordalin$getPlayer((PlayerAdvancements) (Object) this);
			if (adv == null || player == null)
				return;

			ResourceLocation id;
			try {
				id = adv.m_138327_();
			} catch (Throwable t) {
				DordaLinConstants.LOGGER.debug("maybeSwapAward: getId failed", t);
				return;
			}

			// The Gojo block comes before the cursed-spirit check, so it applies to cursed spirits
			// too.
			if (id != null && GojoSixEyesService.isGojoWithoutSixEyes(player) && isBlockedGojoAdvancement(id)) {
				cir.setReturnValue(false);
				return;
			}

			boolean cursedSpirit = PlayerPersistentData.isCursedSpirit(player);

			if (!cursedSpirit) {
				return;
			}

			if (id == null)
				return;

			ResourceLocation replacementId = null;

			// Cursed spirits get the cursed spirit variant of the addon's special grade
			// advancements instead.
			if (replacementId == null
					&& "dordalin".equals(id.m_135827_())
					&& id.m_135815_() != null
					&& id.m_135815_().startsWith("sorcerer_grade_special_")) {
				// The suffix is carried over as is: sorcerer_grade_special_3 becomes
				// cursed_spirit_special_3.
				String suffix = id.m_135815_().substring("sorcerer_grade_special_".length());
				replacementId = ResourceLocation.fromNamespaceAndPath(
						"dordalin",
						"cursed_spirit_special_" + suffix);
			}

			if (replacementId == null)
				return;

			try {
				Advancement replacement = player.m_20194_().m_129889_().m_136041_(replacementId);
				// If no replacement advancement exists, the original award goes ahead.
				if (replacement == null)
					return;

				// The flag is set just before the nested call and cleared in finally, so an
				// exception can't leave it set.
				dordalin$awardBypass.set(true);
				boolean result;
				try {
					result = ((PlayerAdvancements) (Object) this).m_135988_(replacement, criteria);
				} finally {
					dordalin$awardBypass.set(false);
				}
				// Cancels the original award, so the sorcerer advancement is never granted to a
				// cursed spirit. The caller gets the replacement's result.
				cir.setReturnValue(result);
				return;
			} catch (Throwable t) {
				DordaLinConstants.LOGGER.debug("maybeSwapAward: replacement award failed", t);
				return;
			}
		} catch (Throwable t) {
			DordaLinConstants.LOGGER.debug("maybeSwapAward: unexpected error", t);
			return;
		}
	}

	@Inject(method = "getOrStartProgress(Lnet/minecraft/advancements/Advancement;)Lnet/minecraft/advancements/AdvancementProgress;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void dordalin$guardNullAdvancement(Advancement adv, CallbackInfoReturnable<AdvancementProgress> cir) {
		// A null advancement yields an empty progress instead of reaching the original method.
		if (adv == null) {
			cir.setReturnValue(new AdvancementProgress());
			return;
		}

		try {
			ServerPlayer player = dordalin$getPlayer((PlayerAdvancements) (Object) this);
			if (player == null)
				return;
			ResourceLocation id = adv.m_138327_();
			if (id == null)
				return;

			if (GojoSixEyesService.isGojoWithoutSixEyes(player) && isBlockedGojoAdvancement(id)) {
				// A fresh progress reports no criteria done, so blocked advancements never read as
				// held.
				cir.setReturnValue(new AdvancementProgress());
			}
		} catch (Throwable ignored) {
		}
	}

	@Unique
	private static boolean isBlockedGojoAdvancement(ResourceLocation id) {
		if (id == null)
			return false;
		return "jujutsucraft".equals(id.m_135827_())
				&& ("skill_high_speed".equals(id.m_135815_())
						|| "skill_strike_strengthening".equals(id.m_135815_())
						|| "skill_hollow_technique_purple".equals(id.m_135815_()));
	}

	@Unique
	private static ServerPlayer dordalin$getPlayer(PlayerAdvancements self) {
		if (self == null)
			return null;
		try {
			// A null result isn't cached, so failed resolution is retried on every call.
			Field field = dordalin$playerField;
			if (field == null) {
				field = dordalin$resolvePlayerField();
				dordalin$playerField = field;
			}
			if (field == null)
				return null;
			return (ServerPlayer) field.get(self);
		} catch (Throwable ignored) {
			return null;
		}
	}

	@Unique
	private static Field dordalin$resolvePlayerField() {
		try {
			// Tries the field by name, then by its alternative name, then the first declared field
			// of type ServerPlayer.
			Field field = PlayerAdvancements.class.getDeclaredField("player");
			field.setAccessible(true);
			return field;
		} catch (Throwable ignored) {
		}
		try {
			Field field = PlayerAdvancements.class.getDeclaredField("f_135968_");
			field.setAccessible(true);
			return field;
		} catch (Throwable ignored) {
		}
		try {
			for (Field field : PlayerAdvancements.class.getDeclaredFields()) {
				if (field.getType() == ServerPlayer.class) {
					field.setAccessible(true);
					return field;
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
}
