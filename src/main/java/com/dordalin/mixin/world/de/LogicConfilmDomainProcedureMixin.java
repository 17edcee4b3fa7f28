package com.dordalin.mixin.world.de;

import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = LogicConfilmDomainProcedure.class, priority = 1000)
public class LogicConfilmDomainProcedureMixin {

    /**
     * Hook on the integer constant 2 in execute (brain-damage amp threshold).
     * Currently returns the constant unchanged.
     *
     * require = 0: if the constant is not found, the patch is skipped
     * instead of failing.
     */
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 2), remap = false, require = 0)
    private static int jja$brainDamageAmpThreshold(int constant) {
        // Returning the constant unchanged keeps the host threshold. Returning another value here
        // changes the threshold for every matching use of 2 in execute.
        return constant;
    }
}
