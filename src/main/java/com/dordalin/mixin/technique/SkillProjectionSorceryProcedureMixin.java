/*
 * Wraps each addEffect call in SkillProjectionSorceryProcedure.execute so that the Projection
 * Sorcery effect is not applied to a player ReviveService reports as downed. Every other effect,
 * entity or failed check passes through and is applied as usual. require = 0 lets the mixin load
 * even when no such call is found.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.revive.ReviveService;

import java.lang.reflect.Method;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SkillProjectionSorceryProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Avoid forcing Projection Sorcery onto a downed player.
 */
@Mixin(value = SkillProjectionSorceryProcedure.class, remap = false)
public class SkillProjectionSorceryProcedureMixin {

    @Unique
    private static final ThreadLocal<Boolean> jjaddon$recursionGuard = ThreadLocal.withInitial(() -> false);

    @Redirect(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
        ),
        require = 0,
        remap = false
    )
    private static boolean jjaddon$skipProjectionOnDownedPlayer(LivingEntity living, MobEffectInstance instance) {
        try {
            // A null instance skips this check and goes straight to the apply step below.
            if (living instanceof Player p && instance != null) {
                MobEffect projection = JujutsucraftModMobEffects.PROJECTION_SORCERY.get();
                // The effect is matched by identity against the registered one. Returning false
                // tells execute that the effect was not added.
                if (instance.m_19544_() == projection && ReviveService.isDowned(p)) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
            // Non-fatal.
        }

        // Apply the effect through reflection, falling back to the direct call.
        try {
            // getMethod finds only a public method with this exact name. If the lookup or the
            // invoke throws, the catch applies the effect with a direct call instead.
            Method m = LivingEntity.class.getMethod("addEffect", MobEffectInstance.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(living, instance);
        } catch (Exception e) {
            // Fallback to SRG name.
            return living.m_7292_(instance);
        }
    }
}
