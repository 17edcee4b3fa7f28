/*
 * Feeds the first 20.0 literal in DismantleProcedure.execute through
 * ZoneUtils.getAdjustedThreshold for living casters. For other entities the literal is left at
 * 20.0.
 */
package com.dordalin.mixin.technique;

import com.dordalin.logic.ZoneUtils;

import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Technique Dismantle Mixin
 *
 * Modifies the charge threshold required to fire Dismantle.
 */
@Mixin(value = DismantleProcedure.class, remap = false)
public class TechniqueDismantleProcedureMixin {

    /**
     * ordinal = 0 targets only the first 20.0 in execute, so any later 20.0 literals are not
     * touched.
     */
    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 20.0, ordinal = 0),
        remap = false
    )
    private static double jja$modifyDismantleChargeThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }
}
