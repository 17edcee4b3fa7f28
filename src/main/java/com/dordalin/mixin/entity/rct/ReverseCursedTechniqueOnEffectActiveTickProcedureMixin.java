/*
 * Hooks the reverse cursed technique tick procedure's execute method, which runs for one ticking
 * entity per call. The HEAD injection stores that entity in RctEligibilityService and the RETURN
 * injection removes it, so every redirect that runs in between reads the same entity through
 * getContextEntity(). The redirects then change the heal command, effect application, damage, the
 * cursed energy write, the PRESS_M read, the entity-type tag checks and the attack-target check.
 * Heal multipliers and output damage are taken from RctOutputHostAdjustmentService once per call,
 * so a value used for one call does not carry over to a later one.
 */
package com.dordalin.mixin.entity.rct;

import com.dordalin.entity.rct.RctCumulativeAdvancementService;
import com.dordalin.entity.rct.RctEligibilityService;
import com.dordalin.entity.rct.RctOutputHostAdjustmentService;
import com.dordalin.entity.rct.RctOutputTargetingService;
import com.dordalin.entity.rct.RctUtil;
import com.dordalin.entity.revive.ReviveService;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.util.PlayerPersistentData;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reverse Cursed Technique tick procedure hooks:
 * - Tracks the ticking entity as context for the other hooks.
 * - Scales jjc_heal amounts by the aggregated heal multiplier and records cumulative healing.
 * - Skips output effects on full-health targets, adjusts fatigue and records output sources.
 * - Applies aggregated output damage ignoring invulnerability frames.
 * - Adjusts the host's cursed energy drain and the PRESS_M check.
 * - Extends the RCT tag checks and output targeting.
 */
@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public class ReverseCursedTechniqueOnEffectActiveTickProcedureMixin {

    // Context Injection: Set RctEligibilityService context before execution
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jjaddon$pushRctContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Must run before any redirect in execute, because each handler treats a null context
        // entity as no context and falls back to the unchanged call.
        RctEligibilityService.pushContext(entity);
    }

    // Context Injection: Pop RctEligibilityService context after execution
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jjaddon$popRctContext(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Pairs with the push above; a RETURN injection runs before each return of execute, so the
        // context is cleared on every normal exit.
        RctEligibilityService.popContext();
    }

    /**
     * 1. Healing Logic
     * Rewrites jjc_heal commands with the aggregated heal multiplier and records the cumulative heal for players.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;m_230957_(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I"
            ),
            remap = false
    )
    private static int interceptJjcHealCommand(Commands instance, CommandSourceStack source, String command) {
        // Handing the work to the nested holder class keeps the parsing and recording out of the
        // injector method; its return value is the command's own result.
        return ReverseCursedTechniqueOnEffectActiveTickProcedureHookService.interceptJjcHealCommand(instance, source, command);
    }




    /**
     * 2. Effect Logic
     * Skips output effects on full-health targets, blocks fatigue for cursed spirits,
     * applies the configured fatigue rate and records output sources.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
            ),
            remap = false,
            require = 0 // Extra Safety: If this fails, do not crash
    )
    private static boolean jjaddon$interceptAddEffectForReverseRct(LivingEntity entity, MobEffectInstance effect) {
        // Returning false here means the effect is never added and the procedure sees it as not
        // applied. The case is a player's output effect landing on a different entity that is not
        // a cursed spirit; for example, a target at 20 of 20 health is skipped.
        try {
            // 1. Output Side
            // If a player's RCT Output applies the reverse effect to another entity
            if (jjaddon$isOutputReverseEffect(effect)) {
                Entity source = RctEligibilityService.getContextEntity();
                // Skip the effect if the target is at full health
                if (source != null && source != entity && source instanceof ServerPlayer && !jjaddon$isCursedSpirit(entity)) {
                    if (entity.m_21223_() >= entity.m_21233_()) {
                        return false;
                    }
                }
            }
        }
        catch (Throwable ignored) {}

        // Returns in this block replace the default call below, so a fatigue instance that is
        // blocked or rebuilt is never added a second time.
        try {
            // 2. Fatigue Configuration
            // If the added effect is FATIGUE
            MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();

            // Matches the registered fatigue effect by identity; any other effect goes on to the
            // default path.
            if (effect != null && effect.m_19544_() == fatigue) {
                // 1. CS Immunity
                try {
                    // Same flag that jjaddon$isCursedSpirit reads; a cursed spirit never gains
                    // fatigue through this call.
                    if (entity.getPersistentData().m_128471_("CursedSpirit")) {
                        return false;
                    }
                }
                catch (Throwable ignored) {}

                // 2. Dynamic Fatigue Amount
                try {
                    int rate = DordaLinConfigs.getTweaksRctFatigueRate();
                    // A rate of exactly 20 uses the default path with the original instance. Any
                    // other rate stacks onto what remains, so an entity with 30 ticks left and a
                    // rate of 40 ends up with 70 ticks.
                    if (rate != 20) {
                        // We need to manually construct the new instance with updated duration
                        int currentDuration = 0;

                        // Peek at existing duration
                        if (entity.m_21023_(effect.m_19544_())) {
                            MobEffectInstance existing = entity.m_21124_(effect.m_19544_());
                            currentDuration = existing.m_19557_();
                        }

                        // Calculate new duration: Current + Rate
                        // This sums up fatigue multiple times if cast consecutively.
                        int newDuration = currentDuration + rate;

                        // Only the duration changes; the amplifier and the other flags are copied
                        // from the instance the procedure built.
                        MobEffectInstance newInst = new MobEffectInstance(
                                effect.m_19544_(), newDuration, effect.m_19564_(),
                                effect.m_19571_(), effect.m_19572_(), effect.m_19575_()
                        );

                        // This direct call is not redirected again, because the redirect only
                        // replaces the call site inside execute.
                        boolean applied = entity.m_7292_(newInst);
                        return applied;
                    }
                }
                catch (Throwable ignored) {}
            }
        }
        catch (Throwable ignored) {}

        // Default behavior pass-through
        boolean applied = entity.m_7292_(effect);
        // The source is recorded only after the effect was really added. The duration-2,
        // amplifier-0 test is the same output signature that jjaddon$isOutputReverseEffect checks,
        // so the host adjustment service learns which caster reached which target.
        try {
            if (applied && effect != null && effect.m_19557_() == 2 && effect.m_19564_() == 0) {
                MobEffect reverse = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
                Entity source = RctEligibilityService.getContextEntity();
                if (reverse != null && effect.m_19544_() == reverse && source != null && source != entity) {
                    RctOutputHostAdjustmentService.recordOutputSource(source, entity);
                }
            }
        } catch (Throwable ignored) {}
        return applied;
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jjaddon$applyAggregatedOutputDamage(Entity entity, DamageSource source, float amount) {
        // The aggregated amount is taken from the living target itself; non-living entities keep
        // the original hurt call.
        if (entity instanceof LivingEntity living) {
            RctOutputHostAdjustmentService.OutputAggregationResult aggregated =
                    RctOutputHostAdjustmentService.consumeAggregatedOutputAmount(living);
            // With no batch waiting, the procedure's own source and amount are used unchanged.
            if (!aggregated.hasBatch()) return entity.m_6469_(source, amount);

            // Negative totals are clamped to zero. A NaN total stays NaN through Math.max, so it
            // and a zero total both return false without any damage.
            double adjusted = Math.max(aggregated.totalAmount(), 0.0);
            if (!Double.isFinite(adjusted) || adjusted <= 0.0) return false;

            // Clamping before the cast keeps a very large double from turning into float infinity.
            float applied = (float) Math.min(adjusted, (double) Float.MAX_VALUE);
            return jjaddon$hurtIgnoringIFrames(living, source, applied);
        }
        return entity.m_6469_(source, amount);
    }

    /**
     * Names the damage type dordalin:rct_output_true_damage. It is only a key, and it is looked up
     * again in the target level's registry on each hit.
     */
    private static final ResourceKey<DamageType> RCT_OUTPUT_TRUE_DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_,
                    ResourceLocation.fromNamespaceAndPath("dordalin", "rct_output_true_damage"));

    private static boolean jjaddon$hurtIgnoringIFrames(LivingEntity living, DamageSource source, float amount) {
        if (living == null) return false;

        DamageSource trueDamageSource = jjaddon$resolveRctOutputTrueDamageSource(living, source);
        // The timer is saved and then zeroed so that invulnerability left by an earlier hit does
        // not absorb this one.
        int previousInvulnerableTime = living.f_19802_;
        living.f_19802_ = 0;
        boolean damaged = living.m_6469_(trueDamageSource, amount);
        // Taking the larger value never shortens the timer. If the hit set it to 20 while it was
        // 10 before, it stays 20; if the hit set nothing, it goes back to 10.
        living.f_19802_ = Math.max(living.f_19802_, previousInvulnerableTime);
        return damaged;
    }

    private static DamageSource jjaddon$resolveRctOutputTrueDamageSource(LivingEntity living, DamageSource fallback) {
        if (living == null) return fallback;
        try {
            // The lookup throws when the damage type is not registered, and the catch then keeps
            // the procedure's original source.
            Registry<DamageType> damageTypes = living.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
            return new DamageSource(damageTypes.m_246971_(RCT_OUTPUT_TRUE_DAMAGE));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    // Applies the RCT efficiency adjustment to the player's cursed energy drain on the first write
    @Redirect(
            method = "execute",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePowerChange:D",
                    opcode = Opcodes.PUTFIELD,
                    ordinal = 0
            ),
            remap = false,
            require = 0
    )
    private static void jjaddon$applyRctEfficiencyHalfToHostDrain(JujutsucraftModVariables.PlayerVariables vars, double value) {
        // Only server players get the adjustment; for any other entity the value is written as the
        // procedure computed it.
        Entity entity = RctEligibilityService.getContextEntity();
        if (!(entity instanceof ServerPlayer player)) {
            vars.PlayerCursePowerChange = value;
            return;
        }

        double current = vars.PlayerCursePowerChange;
        // The drain is the drop the procedure wants to write. With 100 stored and 80 requested it
        // is 20, and if the utility reduces that to 10 the field becomes 90. A zero or negative
        // drain is a gain or no change, so it is written unchanged.
        double drain = current - value;
        if (drain <= 0.0) {
            vars.PlayerCursePowerChange = value;
            return;
        }

        double adjusted = RctUtil.applyRctEfficiencyHalfIfEligible(player, drain);
        vars.PlayerCursePowerChange = current - adjusted;
    }

    /**
     * 6. PRESS_M Override
     * Overrides the first `CompoundTag.getBoolean` read of "PRESS_M":
     * - If Core Mode (downed): report false.
     * - If Auto-cast is enabled: report true.
     * - Otherwise: the stored value.
     */
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;m_128471_(Ljava/lang/String;)Z",
                    ordinal = 0
            ),
            remap = false,
            require = 0
    )
    private static boolean jjaddon$skipPressMDrainForCoreMode(CompoundTag tag, String key) {
        // Keys other than PRESS_M, and entities that are not server players, read the stored tag
        // value.
        if ("PRESS_M".equals(key)) {
            try {
                Entity entity = RctEligibilityService.getContextEntity();
                if (entity instanceof ServerPlayer sp) {
                    // The downed core-mode check comes first, so it wins over auto-cast when both
                    // hold.
                    if (ReviveService.isDowned(sp) && ReviveService.isCoreMode(sp)) {
                        return false;
                    }
                    // If Auto-cast is enabled, report PRESS_M as set.
                    if (PlayerPersistentData.getAutoRCT(sp)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // A null tag or a failed read counts as false.
        return jjaddon$getTagBoolean(tag, key);
    }

    private static boolean jjaddon$getTagBoolean(CompoundTag tag, String key) {
        try { return tag != null && tag.m_128471_(key); } catch (Throwable ignored) { return false; }
    }

    private static boolean jjaddon$isOutputReverseEffect(MobEffectInstance effect) {
        // Reverse effects from the output step carry a duration of 2 and amplifier 0. Any other
        // duration or amplifier is treated as not an output application.
        if (effect == null || effect.m_19557_() != 2 || effect.m_19564_() != 0) return false;
        try {
            MobEffect reverse = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
            return reverse != null && effect.m_19544_() == reverse;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null entity or a failed tag read counts as not a cursed spirit, so the full-health skip
     * still applies to it.
     */
    private static boolean jjaddon$isCursedSpirit(LivingEntity entity) {
        if (entity == null) return false;
        try {
            return entity.getPersistentData().m_128471_("CursedSpirit");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stateless holder; every value it needs comes in as arguments or from the services it calls.
     */
    private static final class ReverseCursedTechniqueOnEffectActiveTickProcedureHookService {
        public static int interceptJjcHealCommand(Commands instance, CommandSourceStack source, String command) {
            String executable = command;
            double cumulativeHeal = Double.NaN;
            // Only commands of the form "jjc_heal <amount> <argument>" are rewritten. The rewrite
            // keeps just the token after the amount, so "jjc_heal 4 @s" with a multiplier of 1.5
            // becomes "jjc_heal 6.0 @s" and records 6.0.
            if (command != null && command.startsWith("jjc_heal ")) {
                try {
                    String[] parts = command.trim().split("\\s+");
                    if (parts.length >= 3) {
                        // A non-number amount throws here, and the catch leaves the command
                        // unchanged with cumulativeHeal still NaN, so nothing is recorded.
                        double hostAmount = sanitizeNonNegative(Double.parseDouble(parts[1]));
                        // The multiplier is consumed from the entity the command runs as, which
                        // for the heal command is the one being healed.
                        Entity entity = source.m_81373_();
                        if (entity instanceof LivingEntity living) {
                            RctOutputHostAdjustmentService.OutputAggregationResult aggregated =
                                    RctOutputHostAdjustmentService.consumeAggregatedHealMultiplier(living);
                            if (aggregated.hasBatch()) {
                                double multiplier = sanitizeNonNegative(aggregated.totalAmount());
                                double adjusted = sanitizeNonNegative(hostAmount * multiplier);
                                executable = "jjc_heal " + adjusted + " " + parts[2];
                                cumulativeHeal = adjusted;
                            } else {
                                // Without a batch the command runs unchanged, but the host amount
                                // still counts toward the cumulative total.
                                cumulativeHeal = hostAmount;
                            }
                        } else {
                            cumulativeHeal = hostAmount;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            int result;
            try {
                // The method is first invoked by reflection, and any failure of that call falls
                // back to the direct call. Both paths pass the same source and possibly rewritten
                // command.
                Method method = instance.getClass().getMethod("m_230957_", CommandSourceStack.class, String.class);
                method.setAccessible(true);
                result = (Integer) method.invoke(instance, source, executable);
            } catch (Exception e) {
                result = instance.m_230957_(source, executable);
            }

            // Recording happens after the command has run. It needs a finite, positive heal and a
            // server player as the command entity, so a zero multiplier or a non-player records
            // nothing.
            if (Double.isFinite(cumulativeHeal) && cumulativeHeal > 0.0
                    && source.m_81373_() instanceof ServerPlayer player) {
                PlayerPersistentData.addCumulativeRCTHeal(player, cumulativeHeal);
                // Called after the addition so that the check sees the updated total.
                RctCumulativeAdvancementService.maybeAwardFromCumulativeHeal(player);
            }

            return result;
        }

        private static double sanitizeNonNegative(double value) {
            // NaN, infinities and negative values all become 0, so every stored heal amount and
            // multiplier is finite and non-negative.
            return Double.isFinite(value) ? (value <= 0.0 ? 0.0 : value) : 0.0;
        }
    }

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
        // Either the RCT tag or the output tag can pass on eligibility alone. With no context
        // entity, or when neither service check holds, the real entity-type tag check decides.
        Entity entity = RctEligibilityService.getContextEntity();
        if (entity != null
                && RctEligibilityService.isRctTag(tag)
                && RctEligibilityService.isEligibleForTag(entity, tag)) {
            return true;
        }
        if (entity != null
                && RctEligibilityService.isRctOutputTag(tag)
                && RctEligibilityService.isEligibleForOutputTag(entity, tag)) {
            return true;
        }
        return type.m_204039_(tag);
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/LogicAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean jjaddon$overrideRctOutputTargeting(LevelAccessor world, Entity caster, Entity target) {
        // The original attack logic is not called at this site; the targeting service alone
        // decides whether the target counts as hostile for output.
        return RctOutputTargetingService.shouldTreatAsHostileForOutput(world, caster, target);
    }

}
