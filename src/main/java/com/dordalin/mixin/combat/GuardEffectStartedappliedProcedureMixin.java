/*
 * Redirects the m_21023_ calls in the guard start procedure. When the queried effect is
 * SUKUNA_EFFECT, the answer is true if the entity's own m_21023_ says so, or if it is a server
 * player holding the special-grade sorcerer advancement with flag_sukuna set in its player
 * variables. Any other effect, or a thrown error, falls back to the plain m_21023_ result.
 */
package com.dordalin.mixin.combat;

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
 * Treat SUKUNA_EFFECT as present for Special Grade Sukuna in GuardEffectStartedappliedProcedure.
 *
 * Rule:
 *   If player has Special Grade Sorcerer advancement AND Sukuna is active (flag_sukuna),
 *   the SUKUNA_EFFECT check reports true.
 */
@Mixin(value = GuardEffectStartedappliedProcedure.class, priority = 1000)
public class GuardEffectStartedappliedProcedureMixin {

   private static final ResourceLocation SPECIAL_GRADE_ADV = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "sorcerer_grade_special");


   /**
    * With no ordinal given, the redirect replaces every matching m_21023_ call in execute, not
    * only the SUKUNA_EFFECT one, which is why other effects are passed straight through below.
    */
   @Redirect(
           method = "execute",
           at = @At(
                   value = "INVOKE",
                   target = "Lnet/minecraft/world/entity/LivingEntity;m_21023_(Lnet/minecraft/world/effect/MobEffect;)Z"
           ),
           remap = false
   )
   private static boolean jja$allowSpecialGradeSukuna(LivingEntity living, MobEffect effect) {
      // Force "keep Sukuna" logic for Special Grade Sukuna.
      try {
         MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
         // Effects are compared by reference against the registered SUKUNA_EFFECT instance.
         if (effect == sukuna) {
            if (living.m_21023_(effect))
               return true;

            if (living instanceof ServerPlayer player) {
               if (hasSpecialGrade(player) && hasSukunaFlag(player))
                  return true;
            }
         }
      } catch (Throwable ignored) {
         // Never break GuardEffect logic.
      }

      // Fallback: preserve exact original behavior for all other effects.
      try {
         return living.m_21023_(effect);
      } catch (Throwable t) {
         // If even the plain check throws, the effect is treated as absent.
         return false;
      }
   }

   /**
    * Uses the same advancement lookup as the Shadow check: a null server or an unknown advancement
    * gives false.
    */
   private static boolean hasSpecialGrade(ServerPlayer player) {
      try {
         if (player == null || player.m_20194_() == null) {
            return false;
         }

         Advancement adv = player.m_20194_().m_129889_().m_136041_(SPECIAL_GRADE_ADV);
         if (adv == null) {
            return false;
         }
         AdvancementProgress prog = player.m_8960_().m_135996_(adv);
         return prog.m_8193_();
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Reads flag_sukuna from the player variables capability; when the capability is absent, a
    * freshly constructed PlayerVariables is read instead.
    */
   private static boolean hasSukunaFlag(ServerPlayer player) {
      try {
         JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                 .orElse(new JujutsucraftModVariables.PlayerVariables());
         return vars.flag_sukuna;
      } catch (Throwable t) {
         return false;
      }
   }
}
