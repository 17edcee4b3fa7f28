/*
 * Lets a player, on the server side, right-click a Curios-exclusive armor piece into its Curios
 * armor slot. One item from the held stack is stored in the slot, and any piece already there
 * comes back to the player. The event is then cancelled with SUCCESS. Nothing changes when the
 * item has no exclusive slot, the player lacks that slot, or the slot write fails.
 */
package com.dordalin.event;

import com.dordalin.system.util.CuriosArmorItemRules;
import com.dordalin.system.util.CuriosArmorSlots;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CuriosArmorRightClickEquipHandler {
    private CuriosArmorRightClickEquipHandler() {}

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event == null || event.isCanceled()) return;

        Player player = event.getEntity();
        if (player == null || player.m_9236_().m_5776_()) return;

        ItemStack held = event.getItemStack();
        EquipmentSlot targetSlot = CuriosArmorItemRules.getCuriosExclusiveSlot(held);
        if (targetSlot == null) return;

        if (!CuriosArmorSlots.hasCuriosArmorSlot(player, targetSlot)) return;

        ItemStack equipped = CuriosArmorSlots.getCuriosArmorStack(player, targetSlot);

        // A separate single-item stack is stored, so the held stack's count is handled on its own
        // in the branches below.
        ItemStack toEquip = held.m_41777_();
        toEquip.m_41764_(1);
        if (!CuriosArmorSlots.setCuriosArmorStack(player, targetSlot, toEquip)) return;

        if (equipped.m_41619_()) {
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            player.m_21008_(event.getHand(), held);
        } else {
            // Swap the previously equipped piece back to the player
            if (player.m_150110_().f_35937_) {

                player.m_21008_(event.getHand(), equipped.m_41777_());
            } else if (held.m_41613_() <= 1) {

                player.m_21008_(event.getHand(), equipped.m_41777_());
            } else {
                // With more than one held, the hand keeps the rest and the old piece goes into the
                // inventory, or is dropped at the player if it does not fit.
                held.m_41774_(1);
                player.m_21008_(event.getHand(), held);
                if (!player.m_150109_().m_36054_(equipped.m_41777_())) {
                    player.m_36176_(equipped.m_41777_(), false);
                }
            }
        }

        player.m_150109_().m_6596_();
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
