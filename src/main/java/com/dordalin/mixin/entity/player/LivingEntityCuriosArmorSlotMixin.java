package com.dordalin.mixin.entity.player;

import com.dordalin.system.util.CuriosArmorItemRules;
import com.dordalin.system.util.CuriosArmorSlots;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bridges only the HEAD armor slot to the Curios armor slot.
 *
 * <p>Reads and writes of HEAD are routed to Curios only on the server side and
 * only while the call comes from a host procedure
 * ({@code net.mcreator.jujutsucraft.procedures.*}); every other access keeps the
 * vanilla equipment slot.</p>
 */
@Mixin(Player.class)
public class LivingEntityCuriosArmorSlotMixin {

    @Inject(
        method = "m_6844_(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jja$bridgeArmorSlotsToCurios(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        Player self = (Player)(Object)this;

        // A null or non-armor slot falls through to vanilla before the call-stack walk below.
        if (slot == null || slot.m_20743_() != EquipmentSlot.Type.ARMOR) return;

        // Client reads stay on the vanilla slot.
        if (self.m_9236_().f_46443_) return;
        // Walks the whole call stack, so this cost is paid on every server-side armor read that
        // gets this far.
        if (!isHostProcedureCaller()) return;
        if (slot != EquipmentSlot.HEAD) return;
        // Without a Curios armor slot, the vanilla slot is used.
        if (!CuriosArmorSlots.hasCuriosArmorSlot(self, slot)) return;

        // In both branches the vanilla slot is bypassed, so a host procedure never sees the
        // vanilla HEAD item while a Curios slot exists.
        ItemStack curios = CuriosArmorSlots.getCuriosArmorStack(self, slot);
        if (!curios.m_41619_()) {
            cir.setReturnValue(curios);
        } else {
            cir.setReturnValue(ItemStack.f_41583_);
        }
    }

    @Inject(
        method = "m_8061_(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jja$routeHostHeadSetToCurios(EquipmentSlot slot,
                                              ItemStack stack,
                                              CallbackInfo ci) {
        Player self = (Player)(Object)this;
        if (slot != EquipmentSlot.HEAD) return;
        // Client writes stay on the vanilla slot.
        if (self.m_9236_().f_46443_) return;
        if (!isHostProcedureCaller()) return;
        if (!CuriosArmorSlots.hasCuriosArmorSlot(self, slot)) return;

        // A null stack, an m_41619_ stack, or a stack whose Curios-exclusive slot is HEAD goes to
        // Curios; any other item falls through and the vanilla slot keeps it.
        boolean managedValue = stack == null
            || stack.m_41619_()
            || CuriosArmorItemRules.getCuriosExclusiveSlot(stack) == EquipmentSlot.HEAD;
        if (!managedValue) {
            // Other HEAD items stay in the vanilla equipment slot.
            return;
        }

        // A null stack becomes ItemStack.f_41583_, so the Curios slot never receives null.
        ItemStack route = stack == null
            ? ItemStack.f_41583_
            : stack.m_41777_();
        CuriosArmorSlots.setCuriosArmorStack(self, slot, route);
        // Cancelling means this call does not write the vanilla HEAD slot.
        ci.cancel();
    }

    // True when any frame on the current call stack belongs to a host procedure.
    private static boolean isHostProcedureCaller() {
        // Matches by class-name prefix, so any class in that package counts, including nested
        // classes; the cost grows with stack depth.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String cls = frame.getClassName();
            if (cls != null && cls.startsWith("net.mcreator.jujutsucraft.procedures.")) {
                return true;
            }
        }
        return false;
    }
}
