/*
 * Lets a ServerPlayer pass the Sukuna-effect check in GuardEffectStartedappliedProcedure without
 * holding that effect. Every LivingEntity.m_21023_ call in execute is redirected. The handler only
 * widens the answer when the queried effect is SUKUNA_EFFECT, and otherwise returns the entity's
 * real result. Widening needs both the special-grade advancement and flag_sukuna in the player's
 * capability variables, each read by the nested service, which maps any failure to false.
 */
package com.dordalin.mixin.entity.combat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GuardEffectStartedappliedProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the hasEffect() check inside GuardEffectStartedappliedProcedure.execute() so that
 * the sukuna_effect check also passes for a player who holds the
 * jujutsucraft:sorcerer_grade_special advancement AND has flag_sukuna set.
 * All other effect checks behave as before.
 */
@Mixin(value = GuardEffectStartedappliedProcedure.class, priority = 1000)
public class GuardEffectStartedappliedProcedureMixin {

    private static final ResourceLocation SPECIAL_GRADE_ADV = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special");

    /**
     * No ordinal is set, so this replaces every matching call in execute, not just the Sukuna
     * check.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"), remap = false)
    private static boolean jja$allowSpecialGradeSukuna(LivingEntity living, MobEffect effect) {
        try {
            MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            // The effect is compared by identity with the registered instance; if the registry
            // lookup throws, the catch skips straight to the plain check.
            if (effect == sukuna) {
                // vanilla check already true — don't interfere
                if (living.m_21023_(effect)) return true;
                if (living instanceof ServerPlayer player) {
                    // Example: a player without the effect who has the advancement but flag_sukuna
                    // false falls through and gets the real result, false.
                    if (hasSpecialGrade(player) && hasSukunaFlag(player)) return true;
                }
            }
        } catch (Throwable ignored) {}
        // A throw from the real check is reported as no effect rather than escaping into the
        // procedure.
        try {
            return living.m_21023_(effect);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean hasSpecialGrade(ServerPlayer player) {
        return GuardEffectStartedappliedProcedureHookService.hasSpecialGrade(player);
    }

    private static boolean hasSukunaFlag(ServerPlayer player) {
        return GuardEffectStartedappliedProcedureHookService.hasSukunaFlag(player);
    }

    private static final class GuardEffectStartedappliedProcedureHookService {
        public static boolean hasSpecialGrade(ServerPlayer player) {
            try {
                if (player == null || player.m_20194_() == null) return false;
                Advancement adv = player.m_20194_().m_129889_().m_136041_(SPECIAL_GRADE_ADV);
                if (adv == null) return false;
                AdvancementProgress prog = player.m_8960_().m_135996_(adv);
                return prog.m_8193_();
            } catch (Throwable t) {
                return false;
            }
        }

        public static boolean hasSukunaFlag(ServerPlayer player) {
            try {
                // A missing capability yields a fresh PlayerVariables, so the answer then comes
                // from that object's default field.
                JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
                return vars.flag_sukuna;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
