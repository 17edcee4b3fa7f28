/*
 * Sets Simple Domain hold state to false at the start of the key-release procedure, pairing with
 * the press mixin that sets it to true. Execute then runs unchanged, and any error in the service
 * call is swallowed.
 */
package com.dordalin.mixin.world.sd;

import com.dordalin.world.sd.HollowWickerBasketService;

import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyReleasedProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeySimpleDomainOnKeyReleasedProcedure.class, priority = 900)
public class KeySimpleDomainOnKeyReleasedProcedureMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jja$onHead(Entity entity, CallbackInfo ci) {
        try {
            // A null entity returns early, so the service is only ever called with a real entity.
            if (entity == null) return;
            HollowWickerBasketService.setSimpleDomainHoldState(entity, false);
        } catch (Throwable ignored) {
        }
    }
}
