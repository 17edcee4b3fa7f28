package com.dordalin.mixin.entity.technique;

import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Mixin to adjust the Dismantle charge threshold.
 * This mixin intercepts the hardcoded 20 and returns the adjusted threshold.
 */
@Mixin(value = DismantleProcedure.class, remap = false)
public class DismantleProcedureMixin {

    /**
     * Modify the constant 20 to adjust the Dismantle charge threshold.
     * The threshold is adjusted via ZoneChargeUtils for living casters.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(doubleValue = 20.0D, ordinal = 0),
            remap = false
    )
    private static double jja$modifyDismantleChargeThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Only living casters get the adjusted threshold; any other entity keeps the literal 20.
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        return original;
    }
}
