package com.dordalin.mixin.entity;

import com.dordalin.util.CallerContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to track which entity's getPersistentData() was called.
 * This provides reliable tracking for caller identification.
 */
@Mixin(value = Entity.class, remap = false)
public class EntityPersistentDataMixin {

    /**
     * Inject at the start of getPersistentData() to capture the entity context.
     */
    @Inject(
            method = "getPersistentData",
            at = @At("HEAD"),
            remap = false
    )
    private void jja$trackPersistentDataEntity(CallbackInfoReturnable<?> cir) {
        // This runs before the method body, so every getPersistentData() call records its entity.
        // This mixin only ever overwrites the stored value and never clears it.
        CallerContext.PERSISTENT_DATA_ENTITY.set((Entity) (Object) this);
    }
}
