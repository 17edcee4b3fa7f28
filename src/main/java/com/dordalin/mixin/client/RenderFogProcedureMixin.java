package com.dordalin.mixin.client;

import com.mojang.blaze3d.shaders.FogShape;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.RenderFogProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fog override for "Open / Black Barrier" domains.
 *
 * <p>A domain counts as open when the DOMAIN_EXPANSION amplifier is above 0 or cnt2 > 0.</p>
 *
 * <p>This mixin applies close fog for OPEN barrier, without
 * editing any other procedures/files.</p>
 */
@Mixin(
        value = RenderFogProcedure.class,
        remap = false
)
public class RenderFogProcedureMixin {


   /**
    * Injected at TAIL so these values overwrite the distance and shape set by the original
    * procedure.
    */
   @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)V",
           at = @At("TAIL"),
           remap = false)
   private static void jja$applyOpenBarrierFog(Event event, Entity entity, CallbackInfo ci) {
      if (!(entity instanceof LivingEntity living)) {
         return;
      }

      // Only apply for OPEN/BLACK barrier.
      MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
      if (domain == null) {
         return;
      }
      MobEffectInstance inst = living.m_21124_(domain);
      if (inst == null) {
         return;
      }

      // An amplifier above 0 marks an open barrier. Otherwise cnt2 decides, and a failing read
      // leaves the barrier treated as closed.
      boolean openBarrier = inst.m_19564_() > 0;
      if (!openBarrier) {
         try {
            openBarrier = entity.getPersistentData().m_128459_("cnt2") > 0;
         } catch (Throwable ignored) {
         }
      }
      if (!openBarrier) {
         return;
      }

      // Only affect vanilla-fog domains. Other custom fogs should remain untouched.
      int skillDomain = (int) Math.round(entity.getPersistentData().m_128459_("skill_domain"));
      // Domains listed in hasCustomFog keep the fog from the original procedure.
      if (hasCustomFog(skillDomain)) {
         return;
      }

      // Close spherical fog.
      RenderFogProcedure.setDistance(0.0f, 64.0f);
      RenderFogProcedure.setShape(FogShape.SPHERE);
   }

   /**
    * This list duplicates the one in ComputeFogColorProcedureMixin. Change both together.
    */
   private static boolean hasCustomFog(int skillDomain) {
      switch (skillDomain) {
         case 1:
         case 4:
         case 6:
         case 11:
         case 18:
         case 23:
         case 24:
         case 25:
         case 26:
         case 43:
            return true;
         default:
            return false;
      }
   }
}
