package com.dordalin.mixin.nbt;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Both injectors use require = 0, so a missing target is skipped instead of failing mixin load.
 * Index 2 is the double because slot 0 is this and slot 1 is the key.
 */
@Mixin(CompoundTag.class)
public class CompoundTagMixin {

    /**
     * Hook on the value written by {@code putDouble}; currently passes the value through unchanged.
     */
    @ModifyVariable(method = "putDouble", at = @At("HEAD"), argsOnly = true, index = 2, require = 0)
    private double jja$adjustChargeCounterNamed(double value,
                                               String key) {
        return adjustChargeCounter(value, key);
    }

    /**
     * SRG-name fallback for environments where the named putDouble target is unavailable.
     */
    @ModifyVariable(method = "m_128347_",
            at = @At("HEAD"),
            argsOnly = true,
            index = 2,
            remap = false,
            require = 0)
    private double jja$adjustChargeCounterSrg(double value,
                                              String key) {
        return adjustChargeCounter(value, key);
    }

    private static final double EPS = 1.0e-6;

    /**
     * Shared by both injectors so either target gives the same result; key is currently not read.
     */
    private double adjustChargeCounter(double value,
                                       String key) {
// Charge-saturation clamp intentionally disabled; the value is written unchanged.
        return value;
    }
}
