/*
 * Feeds the first 20.0 literal in TechniqueBlueProcedure.execute through
 * ZoneUtils.getAdjustedThreshold when the caster is living. For any other entity the literal stays
 * at 20.0.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.ZoneUtils;

import net.mcreator.jujutsucraft.procedures.TechniqueBlueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Technique Blue Mixin
 *
 * Modifies the charge threshold required to fire Blue.
 */
@Mixin(value = TechniqueBlueProcedure.class, remap = false)
public class TechniqueBlueProcedureMixin {

    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 20.0, ordinal = 0),
        remap = false
    )
    private static double jja$modifyBlueChargeThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        // ordinal = 0 limits this to the first 20.0 in execute, so any later 20.0 literals keep
        // their value.
        if (original == 20.0 && entity instanceof LivingEntity livingEntity) {
            return ZoneUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }
}
