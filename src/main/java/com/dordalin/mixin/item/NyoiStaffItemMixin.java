package com.dordalin.mixin.item;

import com.dordalin.entity.technique.TechniqueRoleService;

import net.mcreator.jujutsucraft.item.NyoiStaffItem;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes using the Nyoi Staff on a block possible only for Kashimo; for anyone
 * else the use returns PASS.
 */
@Mixin(value = NyoiStaffItem.class, priority = 1000)
public class NyoiStaffItemMixin {

    /**
     * For anyone not Kashimo, returning PASS at HEAD skips the staff's use-on-block logic. A null
     * context or null player leaves the original untouched.
     */
    @Inject(method = "m_6225_", at = @At("HEAD"), remap = false, cancellable = true)
    private void dordalin$onlyKashimoCanPlace(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        try {
            if (context == null || context.m_43723_() == null) {
                return;
            }

            if (!TechniqueRoleService.isKashimo(context.m_43723_())) {
                cir.setReturnValue(InteractionResult.PASS);
                cir.cancel();
            }
        } catch (Throwable t) {
            // Never crash due to a gameplay gate.
        }
    }
}
