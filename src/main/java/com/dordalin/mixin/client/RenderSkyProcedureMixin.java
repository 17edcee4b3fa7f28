package com.dordalin.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.RenderSkyProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client sky override for "Open / Black Barrier" domains.
 *
 * <p>When the DOMAIN_EXPANSION amplifier is at least 1, the domain sky and red sunlight
 * are drawn instead of the original {@code RenderSkyProcedure} output.</p>
 *
 */
@Mixin(
        value = RenderSkyProcedure.class,
        remap = false
)
public class RenderSkyProcedureMixin {


   /**
    * Cancellable at HEAD, so when the checks pass the original sky procedure never runs.
    */
   @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/entity/Entity;)Z",
           at = @At("HEAD"),
           cancellable = true,
           remap = false)
   private static void jja$applyOpenDomainFog(Event event, Entity entity, CallbackInfoReturnable<Boolean> cir) {
      if (!(entity instanceof LivingEntity living)) {
         return;
      }

      // Paint ONLY players who are currently in OPEN/BLACK barrier.
      try {
         MobEffect domain = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
         if (domain == null || !living.m_21023_(domain)) {
            return;
         }
         // Only the amplifier is checked here, not cnt2. A domain that is open through cnt2 alone
         // gets the fog mixins' fog but the normal sky.
         if (living.m_21124_(domain).m_19564_() < 1) {
            return;
         }
      } catch (Throwable ignored) {
         // Any failure while checking effects falls back to the original sky.
         return;
      }

      // Draw ONLY the domain sky background.
      RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("jujutsucraft", "textures/tex_black.png"));
      RenderSkyProcedure.renderSunlights(0xFFFF0000);
      RenderSkyProcedure.renderSky( true,true,false,false,false, true);
      RenderSkyProcedure.renderSkybox(0.0F, 0.0F, 0.0F, 0xFFFF0000, true);

      // Skip the original procedure and report the sky as rendered.
      cir.setReturnValue(true);
   }
}
