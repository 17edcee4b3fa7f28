/*
 * On each active tick of SIMPLE_DOMAIN, keeps the effect going while the entity wears the Sukuna
 * body chestplate, is a SukunaPerfectEntity, or has the held marker set by the press hook. Having
 * CURSED_TECHNIQUE clears that marker. While any condition holds, a per-entity counter in
 * persistent data drives a re-add with a longer duration on every second tick, capped by the
 * amplifier, plus short cooldown and attacking effects when the key is held. A redirect also
 * replaces the procedure's Math.min radius, as in the start-procedure hook.
 */
package com.dordalin.mixin.simpledomain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimpleDomainOnEffectActiveTickProcedure.class, priority = 900)
public class SimpleDomainOnEffectActiveTickProcedureMixin {

    /**
     * Also sets the minimum number of ticks added at each extension.
     */
    private static final int EFFECT_INTERVAL_TICKS = 2;
    private static final double MAX_RADIUS = 16.0;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$onHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;
        var domain = JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();

        if (domain == null) return;
        var inst = living.m_21124_(domain);

        if (inst == null) return;

        // ampVal is at least 1, so amplifier 0 still caps at 120, and each extension adds at least
        // EFFECT_INTERVAL_TICKS ticks. amp keeps the real amplifier for the reapplied effect. For
        // example, amplifier 3 adds 3 ticks, capped at 160.
        double ampVal = Math.max(1.0, inst.m_19564_());
        int amp = inst.m_19564_();
        int remaining = inst.m_19557_();
        int maxDur = (int) Math.max(100, 100 + Math.round(ampVal * 20));

        boolean hasChestplate = living.m_6844_(EquipmentSlot.CHEST).m_41720_() == net.mcreator.jujutsucraft.init.JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get();
        boolean isSukunaPerfect = entity instanceof net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
        boolean keyHeld = entity.getPersistentData().m_128471_("jja_simpleDomainKeyHeld");

        // CURSED_TECHNIQUE ends the hold without a key release and resets the counter as well.
        if (keyHeld) {
            var cursedTechnique = net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();

            if (cursedTechnique != null && living.m_21023_(cursedTechnique)) {
                entity.getPersistentData().m_128379_("jja_simpleDomainKeyHeld", false);
                entity.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", 0.0);
                keyHeld = false;
            }
        }

        boolean condition = hasChestplate || isSukunaPerfect || keyHeld;
        // Resetting here makes the next hold extend on its first tick.
        if (!condition) {
            // Reset held ticks counter when not holding
            entity.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", 0.0);
            return;
        }

        // Track held ticks (increment every tick, extend duration every interval)
        double ticks = entity.getPersistentData().m_128459_("jja_simpleDomainHeldTicks");
        // Counter values 0, 2, 4 and so on extend, so the first tick after a press extends at
        // once. For example, 118 ticks remaining at amplifier 1 gives min(120, 120) = 120.
        if ((int) ticks % EFFECT_INTERVAL_TICKS == 0) {
            int add = (int) Math.max(ampVal, EFFECT_INTERVAL_TICKS);
            // The cap can also shorten a longer duration. For example, 150 ticks left at amplifier
            // 1 gives min(152, 120) = 120.
            int newDur = Math.min(remaining + add, maxDur);
            living.m_7292_(new MobEffectInstance(domain, newDur, amp, true, true));

            // Apply extra effects when key held
            if (keyHeld) {
                applyKeyHoldEffects(living);
            }
        }
        // The counter increases on every qualifying tick, not only on extension ticks.
        entity.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", ticks + 1);
    }

    /**
     * Each of these lasts 5 ticks and is reapplied every second tick while the key is held, so
     * none of them runs out during the hold.
     */
    private static void applyKeyHoldEffects(LivingEntity living) {
        addEffectIfPresent(living, JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 5, 0);
        addEffectIfPresent(living, JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 5, 0);
        living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 6, false, false));
        addEffectIfPresent(living, JujutsucraftModMobEffects.ATTACKING.get(), 5, 0);
    }

    /**
     * Skips a null registry entry. Otherwise it adds the effect with both boolean flags false.
     */
    private static void addEffectIfPresent(LivingEntity living, MobEffect effect, int dur, int amp) {
        if (effect != null) living.m_7292_(new MobEffectInstance(effect, dur, amp, false, false));
    }

    /**
     * Same radius rule as the start-procedure hook, applied on each tick of the effect.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(DD)D"),
            require = 1,
            remap = false
    )
    private static double jja$forceSimpleDomainRadius(
            double value,
            double max,
            LevelAccessor world, double x, double y, double z, Entity entity
    ) {
        if (entity instanceof LivingEntity livingEntity) {
            MobEffectInstance domainInst =
                    livingEntity.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());

            if (domainInst != null) {
                double amp = domainInst.m_19564_();

                // Radius from amplifier, capped by remaining duration
                return Math.min(
                        amp / 2.0,
                        domainInst.m_19557_() * 0.02
                );
            }

            // fallback if no Simple Domain
            return Math.min(value, max);
        }
        // Non-living entities keep the original result.
        return Math.min(value, max);
    }
}
