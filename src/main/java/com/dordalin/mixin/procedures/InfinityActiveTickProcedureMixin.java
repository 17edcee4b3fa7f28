/*
 * Runs at the start of each Infinity active-tick call and keeps the BRAIN_DAMAGE effect growing
 * while Infinity holds. A chain of early returns filters the call. The world must be a Level whose
 * m_5776_ check is false, and the entity must be living and report INFINITY_EFFECT. It must also
 * lack NEUTRALIZATION, carry no SIMPLE_DOMAIN above amplifier 0, pass
 * ActiveTickConditionProcedure, and be on a tick count divisible by 20. Only then is BRAIN_DAMAGE
 * reapplied with a longer duration.
 */
package com.dordalin.mixin.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure;
import net.mcreator.jujutsucraft.procedures.InfinityActiveTickProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds BrainDamageEffect application while Infinity is active.
 *
 * We only append the per-20-tick interval application here.
 */
@Mixin(value = InfinityActiveTickProcedure.class, remap = false)
public class InfinityActiveTickProcedureMixin {

    /**
     * This is a HEAD injection that never cancels, so it only adds behavior, and execute always
     * runs its own body afterwards.
     */
    @Inject(method = "execute", at = @At("HEAD"))
    private static void dordalin$applyBrainDamageWhileInfinityActive(LevelAccessor world, double x, double y,
            double z, Entity entity, CallbackInfo ci) {
        // Make sure its not on client
        if (!(world instanceof Level _level) || _level.m_5776_())
            return;

        if (!(entity instanceof LivingEntity le))
            return;

        MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
        if (!le.m_21023_(infinity))
            return;

        if (le.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
            return;

        // The amplifier stays 0 when SIMPLE_DOMAIN is absent, and SIMPLE_DOMAIN at amplifier 0
        // does not block either. Only amplifier 1 or higher returns early.
        int simpleDomainAmplifier = 0;
        if (le.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            simpleDomainAmplifier = le.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19564_();
        }
        if (simpleDomainAmplifier > 0)
            return;

        // Apply only while the ActiveTick condition holds.
        if (!ActiveTickConditionProcedure.execute(le))
            return;

        // Every 20 ticks, ensure BrainDamage duration is increased by 21 ticks.
        if ((int) entity.f_19797_ % 20 != 0)
            return;

        MobEffect brainDamage = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();

        // The new duration is whatever remains plus 21, or 21 when no BRAIN_DAMAGE instance
        // exists. Example: 15 ticks left becomes 36.
        int currDur = 0;
        MobEffectInstance existing = le.m_21124_(brainDamage);
        if (existing != null) currDur = existing.m_19557_();

        int newDur = currDur + 21;
        // The replacement instance always has amplifier 0, with the ambient, visible and icon
        // flags set to false.
        le.m_7292_(new MobEffectInstance(brainDamage, newDur, 0, false, false, false));
    }
}
