/*
 * Records, at the start of every Entity.getPersistentData call, the entity the call is made on in
 * MixinCallerContext.PERSISTENT_DATA_ENTITY; the hook neither clears that value nor changes the
 * method's result.
 */
package com.dordalin.mixin.entity.persistent;

import com.dordalin.system.util.MixinCallerContext;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public class EntityMixin {
    
    @Inject(method = "getPersistentData", at = @At("HEAD"), remap = false)
    private void jja$trackPersistentDataEntity(CallbackInfoReturnable<?> cir) {
        // The cast through Object lets the mixin refer to itself as the Entity it is merged into.
        MixinCallerContext.PERSISTENT_DATA_ENTITY.set((Entity)(Object)this);
    }
    
}
