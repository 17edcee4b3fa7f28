/*
 * Forces the Six Eyes overlay procedure to report true for any entity whose persistent data holds
 * the JJADDON_SHIKIGAMI_SCAN boolean; in every other case the original result stands.
 */
package com.dordalin.mixin.client;

import net.mcreator.jujutsucraft.procedures.DataSixEyesDisplayOverlayIngameProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Always show Six Eyes scan UI when the scan marker is present.
 */
@Mixin(
        value = DataSixEyesDisplayOverlayIngameProcedure.class,
        remap = false
)
public class DataSixEyesDisplayOverlayIngameProcedureMixin {
   private static final String TAG_SHOW = "JJADDON_SHIKIGAMI_SCAN";


   /**
    * Runs at HEAD and is cancellable, so setting a return value skips the original execute body
    * entirely.
    */
   @Inject(
           method = "execute",
           at = @At("HEAD"),
           cancellable = true,
           remap = false
   )
   private static void jja$allowOwnedSummonOverlay(
           Entity entity,
           CallbackInfoReturnable<Boolean> cir
   ) {
      if (entity == null) {
         // A null entity leaves the original procedure to decide.
         return;
      }

      try {
         if (entity.getPersistentData().m_128471_(TAG_SHOW)) {
            cir.setReturnValue(true);
         }
      } catch (Throwable ignored) {}
   }
}
