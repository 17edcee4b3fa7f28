package com.dordalin.mixin.combat;

import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.WhenEntityAttackedNoSourceEntityProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Only the first setCanceled call in execute is redirected (ordinal 0). Every path below reissues
 * that call with the decided value, so the event state is always set explicitly.
 */
@Mixin(value = WhenEntityAttackedNoSourceEntityProcedure.class, remap = false)
public class WhenEntityAttackedNoSourceEntityProcedureMixin {

    /**
     * Allow an attacker under Domain Amplification to pierce the target's Infinity.
     *
     * - Target without Infinity, or with Neutralization: the event stays canceled.
     * - Attacker without Domain Amplification: the event stays canceled.
     * - Attacker with Domain Amplification: the event is un-canceled, provided the main hand
     *   is empty or holds the Itadori Arm when the unarmed-only option is on.
     *
     * require = 0 prevents hard crashes if the original code changes.
     */
    @Redirect(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/eventbus/api/Event;setCanceled(Z)V",
                    ordinal = 0
            ),
            remap = false,
            require = 0
    )
    private static void jjaddon$domainAmplificationInfinityPierce(
            Event cancellableEvent,
            boolean canceled,
            Event event,
            LevelAccessor world,
            DamageSource damagesource,
            Entity target
    ) {
        // If the original logic did NOT cancel, do nothing.
        if (!canceled) {
            // Keep it healthy in case something odd had set canceled=true earlier in this logic.
            cancellableEvent.setCanceled(false);
            return;
        }

        // Any unknown case or thrown error keeps the event canceled. Damage gets through Infinity
        // only when every check passes.
        try {
            // Entity target: if we don't know what it is, keep the original cancel behavior.
            if (!(target instanceof LivingEntity livingTarget)) {
                // conservative: keep canceled
                cancellableEvent.setCanceled(true);
                return;
            }

            MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
            MobEffect neutralization = JujutsucraftModMobEffects.NEUTRALIZATION.get();
            MobEffect domainAmplification = JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get();

            // If registry objects are missing for any reason, do NOT override.
            if (infinity == null || domainAmplification == null) {
                cancellableEvent.setCanceled(true);
                return;
            }

            // Target not under Infinity -> cancel (original behavior).
            if (!livingTarget.m_21023_(infinity)) {
                cancellableEvent.setCanceled(true);
                return;
            }

            // Neutralization overrides infinity -> never pierce.
            if (neutralization != null && livingTarget.m_21023_(neutralization)) {
                cancellableEvent.setCanceled(true);
                return;
            }

            // Attacker must be a LivingEntity and must have Domain Amplification.
            Entity sourceEntity = damagesource.m_7639_();
            if (sourceEntity instanceof LivingEntity attacker && attacker.m_21023_(domainAmplification)) {
                // Optional rule: require a completely empty main hand to pierce Infinity.
                boolean requireEmptyMainHand = true;
                if (world instanceof Level level) {
                    try {
                        requireEmptyMainHand = DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.get();
                    } catch (Throwable ignored) {
                        requireEmptyMainHand = true;
                    }
                }

                // Allow bare-hand OR Itadori Arm only.
                if (!requireEmptyMainHand || attacker.m_21205_().m_41619_()) {
                    cancellableEvent.setCanceled(false); // allow
                } else {
                    ItemStack mainhand = attacker.m_21205_();

                    boolean isItadoriArm = false;
                    // Both namespace and path must match jujutsucraft:itadori_arm.
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(mainhand.m_41720_());
                    if (key != null && "jujutsucraft".equals(key.m_135827_()) && "itadori_arm".equals(key.m_135815_())) {
                        isItadoriArm = true;
                    }

                    if (isItadoriArm) {
                        cancellableEvent.setCanceled(false); // allow
                    } else {
                        cancellableEvent.setCanceled(true); // block
                    }
                }
                // An attacker with Domain Amplification always ends here. The cancel below covers
                // non-living attackers and attackers without the effect.
                return;
            }

            // Default: keep Infinity invincibility.
            cancellableEvent.setCanceled(true);
        } catch (Throwable ignored) {
            // Never introduce damage-through on error.
            cancellableEvent.setCanceled(true);
        }
    }
}
