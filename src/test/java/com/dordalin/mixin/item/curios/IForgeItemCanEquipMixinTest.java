package com.dordalin.mixin.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J43 Curios equip rules: IForgeItem's canEquip and getEquipmentSlot as the mixin overwrites them. */
class IForgeItemCanEquipMixinTest {

    private static Object canEquip(Item item, EquipmentSlot slot, ServerPlayer p) {
        ItemStack stack = new ItemStack(item);
        return MixinSelf.invoke(item, IForgeItemCanEquipMixin.class, "canEquip", stack, slot, p);
    }

    private static Object slotOf(Item item) {
        return MixinSelf.invoke(item, IForgeItemCanEquipMixin.class, "getEquipmentSlot", new ItemStack(item));
    }

    // J43: Curios-only armour (Hanami's eye, Sukuna's body...) refuses the vanilla armour slots and reports a hand slot;
    // other items keep the vanilla slot rules (no slot of their own, hands accepted).
    @Test
    void curiosOnlyArmourStaysOutOfArmourSlots() {
        ServerPlayer p = TestSupport.player("mx5equip");
        Item eye = JujutsucraftModItems.HANAMI_EYE_HELMET.get();
        Item body = JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get();
        Item plain = JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
        assertEquals(false, canEquip(eye, EquipmentSlot.HEAD, p));
        assertEquals(false, canEquip(body, EquipmentSlot.CHEST, p));
        assertEquals(false, canEquip(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get(), EquipmentSlot.FEET, p));
        assertEquals(true, canEquip(eye, EquipmentSlot.MAINHAND, p), "hand slots are not armour");
        assertEquals(EquipmentSlot.MAINHAND, slotOf(eye));
        assertEquals(EquipmentSlot.MAINHAND, slotOf(body));
        assertNull(slotOf(plain));
        assertEquals(true, canEquip(plain, EquipmentSlot.MAINHAND, p));
        assertEquals(false, canEquip(plain, null, p));
    }
}
