/*
 * Replaces every 20.0 double constant in TechniqueRedProcedure.execute with a charge threshold
 * that ZoneChargeUtils adjusts for the caster's zone, but only when the caster is living.
 */
package com.dordalin.mixin.entity.technique;

import com.dordalin.world.zone.ZoneChargeUtils;

import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Mixin: TechniqueRedProcedure
 * 
 * 修改：充能門檻依區域動態調整
 * 原始值：20.0
 */
@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class TechniqueRedProcedureMixin {

    /**
     * 修改充能門檻常量。
     *
     * - 原始值：20.0
     * - 新值：ZoneChargeUtils.getAdjustedThreshold()（僅對 LivingEntity 生效）
     */
    @ModifyConstant(
        method = "execute",
        constant = @Constant(doubleValue = 20.0),
        remap = false
    )
    private static double jja$modifyRedChargeThreshold(double original, LevelAccessor world, double x, double y, double z, Entity entity) {
        // The adjustment takes the living entity, so only LivingEntity casters get the value from
        // ZoneChargeUtils.
        if (entity instanceof LivingEntity livingEntity) {
            return ZoneChargeUtils.getAdjustedThreshold(original, livingEntity);
        }
        // Any other entity type, or a null entity, keeps the constant at 20.0.
        return original;
    }
}
