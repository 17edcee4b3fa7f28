/*
 * Changes Blue's charge threshold: in execute, the first 20.0 constant is passed through
 * ZoneChargeUtils when the caster is a living entity and kept as it is for any other entity.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.procedures.TechniqueBlueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Adjusts the first 20.0 charge threshold in Blue's {@code execute} through
 * {@link ZoneChargeUtils} when the caster is a living entity.
 */
@Mixin(value = TechniqueBlueProcedure.class, remap = false)
public class TechniqueBlueProcedureMixin {
    /**
     * ordinal = 0 targets only the first 20.0 in execute; later occurrences keep their value.
     */
    @ModifyConstant(method = "execute",
                    constant = @Constant(doubleValue = 20.0D,
                                         ordinal = 0),
                    remap = false)
    private static double jja$modifyBlueChargeThreshold(
            double original,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity) {
        // The equality check limits the replacement to the value 20.0. ZoneChargeUtils receives
        // both the original and the caster, and its result becomes the threshold.
        if (original == 20.0D
                && entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }
}
