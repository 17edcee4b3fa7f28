/*
 * Lets a player's stored curse energy color choice replace the value ReturnEnergyColorProcedure
 * would compute.
 */
package com.dordalin.mixin.entity.effect;

import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.procedures.ReturnEnergyColorProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReturnEnergyColorProcedure.class, priority = 1000)
public class ReturnEnergyColorProcedureMixin {

    /**
     * Cancels at the head and returns the override as a double only for players whose stored value
     * lies between 0 and 5; any value outside that range, such as -1, lets the original procedure
     * run.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jja$overrideCurseEnergyColor(Entity entity, CallbackInfoReturnable<Double> cir) {
        if (!(entity instanceof Player player)) return;
        int override = PlayerPersistentData.getCurseEnergyColorOverride(player);
        if (override < 0 || override > 5) return;
        cir.setReturnValue((double) override);
    }
}
