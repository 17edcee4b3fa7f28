/*
 * Rewrites the double argument of CompoundTag's double-put method before the value is stored. The
 * method is hooked under two names with require = 0, so a name that matches nothing is skipped.
 * Both hooks pass the value and its key to a new CompoundTagHookService, and its result replaces
 * the argument.
 */
package com.dordalin.mixin.system.nbt;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(CompoundTag.class)
public class CompoundTagMixin {

    private static final double EPS = 1.0e-6;

    @ModifyVariable(
            method = "putDouble",
            at = @At("HEAD"),
            argsOnly = true,
            index = 2,
            require = 0
    )
    private double jja$adjustChargeCounterNamed(double value, String key) {
        return adjustChargeCounter(value, key);
    }

    @ModifyVariable(
            method = "m_128347_",
            at = @At("HEAD"),
            argsOnly = true,
            index = 2,
            remap = false,
            require = 0
    )
    private double jja$adjustChargeCounterSrg(double value, String key) {
        return adjustChargeCounter(value, key);
    }

    private double adjustChargeCounter(double value, String key) {
        return new CompoundTagHookService().adjustChargeCounter(value, key);
    }

    private static final class CompoundTagHookService {
        public double adjustChargeCounter(double value, String key) {
            return value;
        }
    }
}
