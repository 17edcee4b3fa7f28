package com.dordalin.mixin.rct;

import com.dordalin.logic.rct.RctEligibilityService;
import com.dordalin.logic.revive.ReviveService;
import com.dordalin.util.CallerContext;
import com.dordalin.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for {@link KeyReverseCursedTechniqueOnKeyPressedProcedure}.
 * <p>
 * It handles:
 * - <b>Guard</b>: Blocking use while downed, and while Auto-RCT is enabled with curse power at or below 50.
 * - <b>Context Management</b>: Setup RctEligibilityService context for tag redirection.
 * - <b>Auto-RCT Bypasses</b>: Ignoring the cursed technique effect and "skill" value, and muting the click sound.
 */
@Mixin(value = KeyReverseCursedTechniqueOnKeyPressedProcedure.class, remap = false)
public class KeyReverseCursedTechniqueOnKeyPressedProcedureMixin {

	// 1. Manage the RctEligibilityService context for the duration of this procedure.
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void jjaddon$pushRctContext(Entity entity, CallbackInfo ci) {
		// Pairs with the pop at RETURN; the redirects in this class read the entity through
		// getContextEntity while execute runs.
		RctEligibilityService.pushContext(entity);
	}

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jjaddon$popRctContext(Entity entity, CallbackInfo ci) {
		RctEligibilityService.popContext();
	}

	// 2. Guard: Block use while downed.
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void dordalin$blockRctWhileDowned(Entity entity, CallbackInfo ci) {

		// Only players are guarded; other entities run the procedure unchanged.
		if (entity instanceof Player player) {
			try {
				// Downed players are cancelled before the Auto-RCT check, so no message is sent
				// and PRESS_M is left as is.
				if (ReviveService.isDowned(player)) {
					RctEligibilityService.popContext();
					ci.cancel();
					return;
				}
			} catch (Throwable ignored) {}

			// While Auto-RCT is enabled, block the key once curse power is at or below 50
			// and clear the PRESS_M flag.
			try {
				boolean autoRctEnabled = PlayerPersistentData.getAutoRCT(player);
				// True only when the thread-local holds TRUE; null counts as a manual press.
				boolean autoCtx = Boolean.TRUE.equals(CallerContext.KEYREVERSE_FROM_AUTO_RCT.get());

				// A missing capability falls back to a new PlayerVariables instead of throwing.
				JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				double mode = vars.PlayerCursePower;

				// Both must hold: with Auto-RCT off any curse power passes. The bound is
				// inclusive, so 50 blocks and 50.1 passes.
				if (mode <= 50 && autoRctEnabled) {
					// Only notify on manual presses, not when triggered by Auto-RCT
					if (!autoCtx) {
						try {
							player.m_213846_(Component.m_237115_("jujutsu.message.dont_use"));
						} catch (Throwable ignored) {}
					}

					try {
						// PRESS_M is cleared even when the message is skipped.
						player.getPersistentData().m_128379_("PRESS_M", false);
					} catch (Throwable ignored) {}

					RctEligibilityService.popContext();
					ci.cancel();
				}
			} catch (Throwable ignored) {}
		}
	}

	// 8. Auto RCT Bypass: Redirect LivingEntity.m_21023_ inside KeyReverse.
	// Treats the cursed technique effect as inactive for Auto-RCT calls.
	@Redirect(
			method = "execute",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/LivingEntity;m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"
			),
			remap = false,
			require = 0
	)
	private static boolean dordalin$autoRctTreatCursedTechniqueInactive(LivingEntity living, MobEffect effect) {
		try {
			// Only the CURSED_TECHNIQUE lookup is faked, and only for Auto-RCT calls; other
			// effects use the real check.
			if (Boolean.TRUE.equals(CallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
				MobEffect cursedTech = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
				if (cursedTech != null && effect == cursedTech) return false;
			}
		} catch (Throwable ignored) {}

		try {
			// A null entity or effect reads as inactive instead of throwing.
			return living != null && effect != null && living.m_21023_(effect);
		} catch (Throwable ignored) {
			return false;
		}
	}

	// 9. Auto RCT Bypass: Redirect CompoundTag.m_128459_ (getDouble) for "skill" inside KeyReverse.
	// Ensures "skill" value is 0 for Auto-RCT checks.
	@Redirect(
			method = "execute",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/nbt/CompoundTag;m_128459_(Ljava/lang/String;)D"
			),
			remap = false,
			require = 0
	)
	private static double dordalin$autoRctTreatSkillZero(CompoundTag tag, String key) {
		try {
			if (Boolean.TRUE.equals(CallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
				// Only the "skill" key is zeroed; other doubles read normally.
				if ("skill".equals(key)) return 0.0D;
			}
		} catch (Throwable ignored) {}

		try {
			// A null tag reads as 0.
			return tag != null ? tag.m_128459_(key) : 0.0D;
		} catch (Throwable ignored) {
			return 0.0D;
		}
	}

	// 10. Auto RCT: Suppress click sound.
	@Redirect(
			method = "execute",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"
			),
			remap = false,
			require = 0
	)
	private static int dordalin$autoRctSuppressClickSound(Commands commands, CommandSourceStack source, String command) {
		try {
			if (Boolean.TRUE.equals(CallerContext.KEYREVERSE_FROM_AUTO_RCT.get())) {
				// Matched by prefix, so any command starting with "playsound ui.button.click" is
				// skipped and reported as 0; all other commands still run.
				if (command != null && command.startsWith("playsound ui.button.click")) return 0;
			}
		} catch (Throwable ignored) {}

		try {
			return commands.m_230957_(source, command);
		} catch (Throwable ignored) {
			return 0;
		}
	}

	// 11. Tag Extension: also accept entities that RctEligibilityService deems eligible for RCT tags.
	@Redirect(
			method = "execute",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/EntityType;m_204039_(Lnet/minecraft/tags/TagKey;)Z"
			),
			remap = false,
			require = 0
	)
	private static boolean jjaddon$extendRctTagCheck(EntityType<?> type, TagKey<EntityType<?>> tag) {
		// The vanilla result is computed first and eligibility can only widen it. Outside a pushed
		// context, or for non-RCT tags, the vanilla result is returned unchanged.
		boolean base = type.m_204039_(tag);
		Entity entity = RctEligibilityService.getContextEntity();
		return (entity != null && RctEligibilityService.isRctTag(tag))
				? (base || RctEligibilityService.isEligibleForTag(entity, tag))
				: base;
	}
}
