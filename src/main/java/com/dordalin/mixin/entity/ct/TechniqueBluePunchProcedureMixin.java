/*
 * Lowers the Blue punch charge limit for a Gojo lacking Six Eyes by rewriting the 13.0 literal in
 * the procedure's execute method.
 */
package com.dordalin.mixin.entity.ct;

import com.dordalin.entity.ct.GojoSixEyesService;

import net.mcreator.jujutsucraft.procedures.TechniqueBluePunchProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Technique Blue Punch Procedure Mixin
 */
@Mixin(value = TechniqueBluePunchProcedure.class, remap = false)
public class TechniqueBluePunchProcedureMixin {

    /**
     * Halves max charge for Gojo without Six Eyes
     */
    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 13.0),
        remap = false,
        require = 0
    )
    private static double jjaddon$capBluePunchMaxCharge(
        double original,
        LevelAccessor world,
        Entity entity
    ) {
        // No ordinal is given, so every 13.0 literal in execute is rewritten. For a qualifying
        // entity each becomes 6.5; for anyone else it stays 13.0.
        if (GojoSixEyesService.isGojoWithoutSixEyes(entity)) {
            return original * 0.5;
        }
        return original;
    }
}
