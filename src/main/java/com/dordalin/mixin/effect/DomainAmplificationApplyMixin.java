package com.dordalin.mixin.effect;

import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When DOMAIN_AMPLIFICATION is applied for the first time, CURSED_TECHNIQUE is applied as well.
 * If CURSED_TECHNIQUE is already present, it will not be forced.
 */
@Mixin(LivingEntity.class)
public abstract class DomainAmplificationApplyMixin {

    /**
     * Set by the HEAD hook of addEffect and read by the RETURN hook of the same call on the same
     * thread. The RETURN hook always removes it, so no value carries over to a later call.
     */
    private static final ThreadLocal<Boolean> JJA_IS_NEW_DOMAIN_APPLY =
            ThreadLocal.withInitial(() -> false);
    /**
     * True only while the RETURN hook adds the extra effect, so the nested addEffect call cannot
     * trigger another add.
     */
    private static final ThreadLocal<Boolean> JJA_IN_RECURSIVE_ADD =
            ThreadLocal.withInitial(() -> false);

    /**
     * Records whether the incoming effect is a Domain Amplification the entity does not have yet.
     */
    @Inject(
            method = "m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            at = @At("HEAD"),
            remap = true
    )
    private void jja$onAddEffectHead(MobEffectInstance instance, CallbackInfoReturnable<Boolean> cir) {
        // Every early exit and failure leaves the flag false, so the RETURN hook then does
        // nothing.
        try {
            if (instance == null) {
                JJA_IS_NEW_DOMAIN_APPLY.set(false);
                return;
            }

            MobEffect domain = JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get();
            if (domain == null) {
                JJA_IS_NEW_DOMAIN_APPLY.set(false);
                return;
            }

            // Only continue for Domain Amplification.
            if (instance.m_19544_() != domain) {
                JJA_IS_NEW_DOMAIN_APPLY.set(false);
                return;
            }

            LivingEntity self = (LivingEntity) (Object) this;

            boolean already = false;
            try {
                // If this check throws, "already" stays false and the apply still counts as new.
                already = self.m_21023_(domain);
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("onAddEffectHead: hasEffect check failed", t);
            }

            // New effect = not applied before.
            JJA_IS_NEW_DOMAIN_APPLY.set(!already);

        } catch (Throwable t) {
            DordaLinConstants.LOGGER.debug("onAddEffectHead: guard failed", t);
            JJA_IS_NEW_DOMAIN_APPLY.set(false);
        }
    }

    /**
     * Applies CURSED_TECHNIQUE after a new Domain Amplification was added successfully.
     */
    @Inject(
            method = "m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            at = @At("RETURN"),
            remap = true
    )
    private void jja$onAddEffectReturn(MobEffectInstance instance, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Continue only when Domain Amplification is new and was added successfully.
            if (!Boolean.TRUE.equals(JJA_IS_NEW_DOMAIN_APPLY.get())) return;
            // Only when the original call reported the effect as added. A rejected Domain
            // Amplification adds nothing.
            if (!Boolean.TRUE.equals(cir.getReturnValue())) return;

            LivingEntity self = (LivingEntity) (Object) this;

            MobEffect cursed = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
            if (cursed == null) return;

            // Skip if it is already present.
            try {
                // If this check throws, the code falls through and still tries to add the effect.
                if (self.m_21023_(cursed)) return;
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("onAddEffectReturn: hasEffect(cursed) failed", t);
            }

            // Guard: Avoid recursively adding cursed too.
            if (Boolean.TRUE.equals(JJA_IN_RECURSIVE_ADD.get())) return;

            // The nested addEffect runs both hooks again and clears JJA_IS_NEW_DOMAIN_APPLY. That
            // does no harm because it was already read above.
            JJA_IN_RECURSIVE_ADD.set(true);
            // 100 ticks is five seconds at 20 ticks per second, and amplifier 0 is the lowest
            // level.
            try {
                // Short duration, particles visible.
                self.m_7292_(new MobEffectInstance(cursed, 100, 0, false, true));
            } catch (Throwable t) {
                DordaLinConstants.LOGGER.debug("onAddEffectReturn: failed to apply cursed_technique", t);
            } finally {
                // remove() resets the flag to its initial false and drops this thread's entry.
                JJA_IN_RECURSIVE_ADD.remove();
            }

        } finally {
            // Always Cleans up ThreadLocal to avoid leakage.
            JJA_IS_NEW_DOMAIN_APPLY.remove();
        }
    }
}
