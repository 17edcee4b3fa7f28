/*
 * While a server-side player guards, grants a short Shadow effect when the player has the Megumi
 * role, holds the dordalin:megumi_shadow advancement, lacks UNSTABLE and has DOMAIN_EXPANSION. The
 * injection runs at HEAD of the guard procedure without cancelling, so the original guard logic
 * still runs afterwards. On ticks where f_19797_ is even, Shadow is removed during a clash the
 * player is not winning and reapplied otherwise.
 */
package com.dordalin.mixin.combat;

import com.dordalin.init.DordaLinModMobEffects;
import com.dordalin.logic.technique.TechniqueRoleService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GuardEffectProcedureProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Under Domain Expansion, Megumi gets Shadow while guarding.
 */
@Mixin(
        value = GuardEffectProcedureProcedure.class,
        remap = false
)
public class GuardEffectProcedureProcedureMixin {

   private static final ResourceLocation MEGUMI_SHADOW_ADV = ResourceLocation.fromNamespaceAndPath("dordalin", "megumi_shadow");


   /**
    * Acts on entityiterator, not entity. With require = 0, a missing target descriptor does not
    * stop the mixin from loading.
    */
   @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V",
           at = @At("HEAD"),
           require = 0)
   private static void jja$shadowDuringGuardInDomainExpansion(LevelAccessor world, double x, double y, double z, Entity entity, Entity entityiterator, CallbackInfo ci) {
      if (!(entityiterator instanceof ServerPlayer player)) return;
      if (player.m_9236_().m_5776_()) return;

      if (!TechniqueRoleService.isMegumi(player)) return;
      if (!hasMegumiShadowAdvancement(player)) return;

      // Skip while UNSTABLE
      MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
      if (unstable != null && player.m_21023_(unstable)) return;
      // Only in DOMAIN EXPANSION
      MobEffect domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
      if (domainExpansion == null || !player.m_21023_(domainExpansion)) return;

      long gameTime = player.m_9236_().m_46467_();
      // A stored tick later than the current game time means the player is still winning a clash;
      // for example, a stored 1200 counts as winning at game time 1150 but not at 1200.
      long winUntil = player.getPersistentData().m_128454_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK");
      boolean winningClash = winUntil > gameTime;

      // Domain clash in progress
      boolean clashActive = player.getPersistentData().m_128471_("Failed")
              && !player.getPersistentData().m_128471_("Cover");


      var shadowEffect = DordaLinModMobEffects.SHADOW.get();
      if (shadowEffect == null) return;

      try {
         // Refresh shadow periodically (short duration, no visible particles).
         if ((player.f_19797_ % 2) == 0) {
            // Only a clash without a win removes Shadow. With no clash, or a clash being won, the
            // effect is reapplied with a 5-tick duration, amplifier 0 and hidden particles.
            if (clashActive && !winningClash) {
               // Active clash not being won => cut Shadow immediately.
               if (player.m_21023_(shadowEffect)) {
                  player.m_21195_(shadowEffect);
               }
            } else {
               // No clash or winning clash => refresh Shadow.
               player.m_7292_(new MobEffectInstance(shadowEffect, 5, 0, false, false, true));
            }
         }
      } catch (Throwable ignored) {
         // Never break guard logic.
      }
   }

   /**
    * Reports whether the player's progress on the megumi_shadow advancement is done per m_8193_; a
    * null server, an unknown advancement or any exception yields false.
    */
   private static boolean hasMegumiShadowAdvancement(ServerPlayer player) {
      if (player == null || player.m_20194_() == null) return false;

      try {
         Advancement adv = player.m_20194_().m_129889_().m_136041_(MEGUMI_SHADOW_ADV);
         if (adv == null) {
            return false;
         }
         AdvancementProgress prog = player.m_8960_().m_135996_(adv);
         return prog.m_8193_();
      } catch (Throwable t) {
         return false;
      }
   }
}
