package com.dordalin.mixin.combat;

import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Neutralizes zone damage scaling in DamageFixProcedure.
 *
 * Jujutsu Addon override:
 * Replace the 1.2 base multiplier with 1.0 and the 0.1 per-amplifier factor with 0.0.
 */
@Mixin(value = DamageFixProcedure.class, priority = 1000)
public class DamageFixProcedureMixin {


   /**
    * Disable the zone damage multiplier by forcing the base multiplier to 1.0.
    */
   @ModifyConstant(
           method = "execute",
           constant = @Constant(doubleValue = 1.2),
           remap = false
   )
   private static double dordalin$zoneBaseMultiplier(double constant) {
      // This replaces every 1.2 literal in execute, not only the zone multiplier.
      return 1.0;
   }

   /**
    * Force per-amplifier scaling to 0.
    */
   @ModifyConstant(
           method = "execute",
           constant = @Constant(doubleValue = 0.1),
           remap = false
   )
   private static double dordalin$zonePerAmplifier(double constant) {
      // This replaces every 0.1 literal in execute, not only the per-amplifier factor.
      return 0.0;
   }
}
