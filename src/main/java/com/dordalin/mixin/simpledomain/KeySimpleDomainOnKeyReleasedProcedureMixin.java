/*
 * At the head of the key-release procedure, clears the held marker and resets the held-tick
 * counter in the entity's persistent data. These are the keys the press hook sets and the
 * active-tick hook reads, so extension stops on the next tick.
 */
package com.dordalin.mixin.simpledomain;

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
            // A null entity does nothing, and exceptions are swallowed so the base procedure still
            // runs.
            if (entity == null) return;

            entity.getPersistentData().m_128379_("jja_simpleDomainKeyHeld", false);
            entity.getPersistentData().m_128347_("jja_simpleDomainHeldTicks", 0.0);

        } catch (Throwable ignored) {
        }
    }
}
