/*
 * Passes every int constant 2 in the host procedure's execute through a modifier that returns it
 * unchanged.
 */
package com.dordalin.mixin.de;

import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * 脳損傷が適用されるエフェクトLv閾値（定数 2）のフック。現状は元の値をそのまま返す。
 */
@Mixin(value = LogicConfilmDomainProcedure.class, priority = 1000)
public class LogicConfilmDomainProcedureMixin {

    /**
     * No ordinal is given, so any other literal 2 in execute is routed here too.
     */
    @ModifyConstant(
            method = "execute",
            constant = @Constant(intValue = 2),
            remap = false,
            require = 0   // 定数が見つからなくても起動をブロックしない
    )
    private static int jja$brainDamageAmpThreshold(int constant) {
        return constant;
    }

}
