/*
 * Hooks the tick procedure of the reverse cursed technique effect so that several calls inside its
 * execute method run added logic. The ticking entity is pushed as the RctEligibilityService
 * context at HEAD and popped at RETURN, and the redirects read it in between as the caster. Heal
 * commands are rewritten for marked output targets, and the healing is credited to a player's
 * cumulative total. Fatigue is extended by a configured rate, PRESS_M reads as off for downed
 * CoreMode players, and tag checks are widened. After the tick, players are charged extra cost per
 * output target.
 */
package com.dordalin.mixin.rct;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.logic.rct.RctCostService;
import com.dordalin.logic.rct.RctCumulativeAdvancementService;
import com.dordalin.logic.rct.RctEligibilityService;
import com.dordalin.logic.rct.RctOutputService;
import com.dordalin.logic.revive.ReviveService;
import com.dordalin.util.PlayerPersistentData;

import java.lang.reflect.Method;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for {@link ReverseCursedTechniqueOnEffectActiveTickProcedure}.
 * <p>
 * Features:
 * - {@code Fatigue Override}: Replaces the static fatigue application with configurable rates.
 * - {@code Heal Tracking}: Adjusts RCT output heals and accumulates healed amounts.
 * - {@code Output Tracking}: Counts healed targets to apply extra RCT cost ("Output Cost").
 */
@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public class ReverseCursedTechniqueOnEffectActiveTickProcedureMixin {

	// 1. Manage the RctEligibilityService context for the duration of this procedure.
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void jjaddon$pushRctContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// The redirects below call getContextEntity while execute runs, so this push has to come
		// before any of them.
		RctEligibilityService.pushContext(entity);
	}

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jjaddon$popRctContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		RctEligibilityService.popContext();
	}

	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"),
			remap = false
	)
	private static int interceptJjcHealCommand(Commands instance, CommandSourceStack source, String command) {
		// Holds the parsed heal amount; it is replaced by the adjusted amount when output applies.
		final double[] healAmount = {0.0};

		// Commands that are not heal commands skip this block and run unchanged.
		if (command != null && command.startsWith("jjc_heal ")) {
			try {
				// The expected shape is "jjc_heal 4.0 @s", which gives parts[1] as the amount 4.0
				// and parts[2] as "@s"; a non-numeric amount throws, the outer catch absorbs it,
				// and the original command runs.
				String[] parts = command.split(" ");
				if (parts.length >= 3) {
					healAmount[0] = Double.parseDouble(parts[1]);

					// RCT Output Application
					Entity entity = source.m_81373_();
					// Defaults to the command's source entity; it becomes the caster only when
					// output adjustment succeeds.
					Entity credited = entity;
					try {
						if (entity instanceof LivingEntity target) {
							CompoundTag tag = target.getPersistentData();
							long expire = tag.m_128454_("dordalin_rct_output_expire");
							// Output applies only while the level's game time is at or before the
							// stored expiry and a caster UUID is stored; an expiry of 0 or a
							// missing one means the target is unmarked.
							if (expire > 0L && target.m_9236_() != null && target.m_9236_().m_46467_() <= expire && tag.m_128403_("dordalin_rct_output_caster_uuid")) {
								UUID casterId = tag.m_128342_("dordalin_rct_output_caster_uuid");
								// The caster is looked up by UUID only on a ServerLevel; if it is
								// not found or is not living, the amount and command stay as
								// parsed.
								Entity casterEnt = (target.m_9236_() instanceof ServerLevel sl) ? sl.m_8791_(casterId) : null;
								if (casterEnt instanceof LivingEntity caster) {
									double adjusted = RctOutputService.computeOutputHealAmount(caster, target, healAmount[0]);
									// The rebuilt command keeps only the amount and the third
									// token, so the heal that actually runs uses the adjusted
									// value.
									command = "jjc_heal " + adjusted + " " + parts[2];
									healAmount[0] = adjusted;
									credited = caster;
								}
							}
						}
					} catch (Throwable ignored) {}

					// Accumulate stats for the advancement system
					if (credited instanceof ServerPlayer player) {
						// The credited player is the output caster when output applied, otherwise
						// the command's source entity. The amount is the adjusted one when output
						// applied, otherwise the parsed one.
						PlayerPersistentData.addCumulativeRCTHeal(player, healAmount[0]);
						RctCumulativeAdvancementService.maybeAwardFromCumulativeHeal(player);
					}
				}
			} catch (Exception ignored) {}
		}

		try {
			// Runs the command through a reflective lookup of m_230957_, and falls back to a
			// direct call on any exception.
			Method method = instance.getClass().getMethod("m_230957_", CommandSourceStack.class, String.class);
			method.setAccessible(true);
			return (Integer) method.invoke(instance, source, command);
		} catch (Exception e) {
			return instance.m_230957_(source, command);
		}
	}

	// Fatigue Duration Override
	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"),
			remap = false,
			require = 0
	)
	private static boolean jjaddon$interceptAddEffectForReverseRct(LivingEntity entity, MobEffectInstance effect) {
		try {
			MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
			// Only fatigue instances get the special handling; any other effect goes straight to
			// the marking and add at the end.
			if (effect != null && effect.m_19544_() == fatigue) {
				// Skip fatigue for CursedSpirit; otherwise extend it by the configured rate.
				try {
					// Returning false reports the effect as not added, so CursedSpirit entities
					// gain no fatigue here.
					if (entity.getPersistentData().m_128471_("CursedSpirit")) return false;
				} catch (Throwable ignored) {}

				try {
					int rate = DordaLinConfigs.getTweaksRctFatigueRate();
					// A rate of 20 falls through and adds the original instance. Any other rate
					// stacks onto the current fatigue: with 100 ticks left and a rate of 30, the
					// new duration is 130, and amplifier and flags are copied.
					if (rate != 20) {

						int currentDuration = 0;
						if (entity.m_21023_(effect.m_19544_())) {
							currentDuration = entity.m_21124_(effect.m_19544_()).m_19557_();
						}

						int newDuration = currentDuration + rate;
						MobEffectInstance newInst = new MobEffectInstance(
								effect.m_19544_(),
								newDuration,
								effect.m_19564_(),
								effect.m_19571_(),
								effect.m_19572_(),
								effect.m_19575_()
						);

						try {
							Entity caster = RctEligibilityService.getContextEntity();
							// The target is marked with the rebuilt instance, so output tracking
							// sees the duration that was actually applied.
							if (caster != null) RctOutputService.maybeMarkTargetOnRctAddEffect(entity, newInst, caster);
						} catch (Throwable ignored) {}

						return entity.m_7292_(newInst);
					}
				} catch (Throwable ignored) {}
			}
		} catch (Throwable ignored) {}

		// Reached for non-fatigue effects, for a rate of 20, or when the fatigue branch threw.
		try {
			Entity caster = RctEligibilityService.getContextEntity();
			if (caster != null) RctOutputService.maybeMarkTargetOnRctAddEffect(entity, effect, caster);
		} catch (Throwable ignored) {}

		return entity.m_7292_(effect);
	}

	// 7. Prevent PRESS_M from draining while downed in CoreMode.
	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128471_(Ljava/lang/String;)Z", ordinal = 0),
			remap = false,
			require = 0
	)
	private static boolean jjaddon$skipPressMDrainForCoreMode(CompoundTag tag, String key) {
		// For a player downed in CoreMode, treat PRESS_M as off.
		if ("PRESS_M".equals(key)) {
			// The redirect targets only the first boolean read in execute (ordinal 0), and only
			// the PRESS_M key is overridden.
			try {
				Entity entity = RctEligibilityService.getContextEntity();
				// The player must be both downed and in CoreMode for PRESS_M to read as off.
				if (entity instanceof ServerPlayer sp && ReviveService.isDowned(sp) && ReviveService.isCoreMode(sp)) {
					return false;
				}
			} catch (Throwable ignored) {}
		}

		try {
			// A null tag, or a failing read, yields false.
			return tag != null && tag.m_128471_(key);
		} catch (Throwable ignored) {
			return false;
		}
	}

	// Tag Extension: also accept entities that RctEligibilityService deems eligible for RCT tags.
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
		// Plain tag membership is always computed; eligibility can only add to it, and only for
		// RCT tags while a context entity is set.
		boolean base = type.m_204039_(tag);
		Entity entity = RctEligibilityService.getContextEntity();
		return (entity != null && RctEligibilityService.isRctTag(tag))
				? (base || RctEligibilityService.isEligibleForTag(entity, tag))
				: base;
	}

	// Output Consumption & Cost Check
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jjaddon$applyOutputCost(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity instanceof ServerPlayer player) {
			try {
				// No output cost while downed.
				try {
					// Returning here skips consumeOutputTargetCount, so the count is left as it is
					// while the player is downed.
					if (ReviveService.isDowned(player)) return;
				} catch (Throwable ignored) {}

				// Only players able to use RCT output pay the output cost
				if (!com.dordalin.logic.rct.RctOutputService.canUseRctOutput(player)) {
					return;
				}

				int count = com.dordalin.logic.rct.RctOutputService.consumeOutputTargetCount(player);
				if (count > 0) {
					// Each counted target adds 2 to the extra cost, so 3 targets charge 6.
					com.dordalin.logic.rct.RctCostService.applyExtraRctCost(player, count * 2);
				}
			} catch (Throwable ignored) {}
		}
	}
}
