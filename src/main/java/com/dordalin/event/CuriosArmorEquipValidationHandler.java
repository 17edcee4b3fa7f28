/*
 * Decides whether a stack may go into the jja_head or jja_body Curios slot. It maps those slots to
 * HEAD or CHEST and asks CuriosArmorItemRules.isAllowedCuriosArmor. Allowed stacks get ALLOW
 * unless the result is already DENY, and rejected stacks get DENY. Other slot identifiers leave
 * the event's result as it was.
 */
package com.dordalin.event;

import com.dordalin.system.util.CuriosArmorItemRules;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.event.CurioEquipEvent;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CuriosArmorEquipValidationHandler {
    private CuriosArmorEquipValidationHandler() {}

    @SubscribeEvent
    public static void onCurioEquip(CurioEquipEvent event) {
        if (event == null || event.getSlotContext() == null) return;

        String identifier = event.getSlotContext().identifier();
        EquipmentSlot expectedSlot = switch (identifier) {
            case "jja_head" -> EquipmentSlot.HEAD;
            case "jja_body" -> EquipmentSlot.CHEST;
            default -> null;
        };
        if (expectedSlot == null) return;

        ItemStack stack = event.getStack();
        if (CuriosArmorItemRules.isAllowedCuriosArmor(stack, event.getEntity(), expectedSlot)) {
            // Keep a denial set by another handler
            if (event.getResult() != Event.Result.DENY) {
                event.setResult(Event.Result.ALLOW);
            }
        } else {
            // Set unconditionally, so this overrides an ALLOW left by an earlier handler.
            event.setResult(Event.Result.DENY);
        }
    }
}
