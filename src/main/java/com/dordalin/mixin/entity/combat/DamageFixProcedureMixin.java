/*
 * Removes the domain-zone boost in DamageFixProcedure by rewriting two double literals in its
 * execute method.
 */
package com.dordalin.mixin.entity.combat;

import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = DamageFixProcedure.class, priority = 1000)
public class DamageFixProcedureMixin {

    /**
     * Neutralizes the domain-zone damage multiplier:
     * base multiplier 1.2 -> 1.0, per-amplifier bonus 0.1 -> 0.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 1.2), remap = false)
    private static double dordalin$zoneBaseMultiplier(double constant) {
        // No ordinal is given, so every 1.2 literal in execute becomes 1.0, not only the zone one.
        return 1.0;
    }

    /**
     * Likewise every 0.1 literal in execute is zeroed.
     */
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 0.1), remap = false)
    private static double dordalin$zonePerAmplifier(double constant) {
        return 0.0;
    }
}
