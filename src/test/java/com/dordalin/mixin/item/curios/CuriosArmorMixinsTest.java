package com.dordalin.mixin.item.curios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.player.LivingEntityCuriosArmorSlotMixin;
import com.dordalin.system.util.CuriosArmorSlots;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.BulletCursePowerWhileBulletFlyingTickProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Curios equip rules: IForgeItemCanEquipMixin (item equip slots) and LivingEntityCuriosArmorSlotMixin (host HEAD). */
class CuriosArmorMixinsTest {
    private static final Class<?> SLOTS = LivingEntityCuriosArmorSlotMixin.class;
    private static final AtomicReference<Runnable> INSIDE = new AtomicReference<>();

    static {
        // Runs the armed action inside the command a host procedure issues, i.e. with that procedure on the call stack.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, CommandEvent.class, e -> {
            Runnable action = INSIDE.getAndSet(null);
            if (action == null) return;
            action.run();
            e.setCanceled(true);
        });
    }

    /** IForgeItem's method as overwritten, called on the stand-in item as the game calls it. */
    private static Object item(Item item, String method, Object... args) {
        return MixinSelf.invoke(item, IForgeItemCanEquipMixin.class, method, args);
    }

    /** Runs the supplier from inside a host procedure (the bullet tick, which issues a particle command). */
    private static <T> T fromHostProcedure(ServerPlayer p, Supplier<T> action) {
        AtomicReference<T> out = new AtomicReference<>();
        INSIDE.set(() -> out.set(action.get()));
        BulletCursePowerWhileBulletFlyingTickProcedure.execute(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p, p);
        assertEquals(null, INSIDE.get(), "the procedure ran its command");
        return out.get();
    }

    private static CallbackInfoReturnable<ItemStack> get(ServerPlayer p, EquipmentSlot slot) {
        CallbackInfoReturnable<ItemStack> cir = new CallbackInfoReturnable<>("m_6844_", true);
        MixinSelf.invoke(p, SLOTS, "jja$bridgeArmorSlotsToCurios", slot, cir);
        return cir;
    }

    private static CallbackInfo set(ServerPlayer p, ItemStack stack) {
        CallbackInfo ci = new CallbackInfo("m_8061_", true);
        MixinSelf.invoke(p, SLOTS, "jja$routeHostHeadSetToCurios", EquipmentSlot.HEAD, stack, ci);
        return ci;
    }

    // Curios-only armour (Hanami's eye, Sukuna's body...) refuses the vanilla armour slots and reports a hand slot;
    // other items keep the vanilla rules.
    @Test
    void curiosOnlyArmourStaysOutOfArmourSlots() {
        ServerPlayer p = TestSupport.player("mx5equip");
        Item eye = JujutsucraftModItems.HANAMI_EYE_HELMET.get();
        Item body = JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get();
        Item plain = JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
        assertEquals(false, item(eye, "canEquip", new ItemStack(eye), EquipmentSlot.HEAD, p));
        assertEquals(false, item(body, "canEquip", new ItemStack(body), EquipmentSlot.CHEST, p));
        assertEquals(true, item(eye, "canEquip", new ItemStack(eye), EquipmentSlot.MAINHAND, p), "hands are not armour");
        assertEquals(true, item(plain, "canEquip", new ItemStack(plain), EquipmentSlot.MAINHAND, p));
        assertEquals(EquipmentSlot.MAINHAND, item(eye, "getEquipmentSlot", new ItemStack(eye)));
        assertEquals(EquipmentSlot.MAINHAND, item(body, "getEquipmentSlot", new ItemStack(body)));
        assertNull(item(plain, "getEquipmentSlot", new ItemStack(plain)));
    }

    // From a host procedure, HEAD reads the Curios head slot (empty when it is empty, whatever the vanilla helmet),
    // and Curios-only or empty HEAD writes go there; other slots, other helmets and calls from elsewhere stay vanilla.
    @Test
    void hostProceduresSeeTheCuriosHeadSlot() {
        ServerPlayer p = TestSupport.player("mx5head");
        ItemStack vanilla = new ItemStack(JujutsucraftModItems.MAHORAGA_BODY_HELMET.get());
        p.m_8061_(EquipmentSlot.HEAD, vanilla);
        CallbackInfoReturnable<ItemStack> empty = fromHostProcedure(p, () -> get(p, EquipmentSlot.HEAD));
        assertTrue(empty.isCancelled() && empty.getReturnValue().m_41619_(), "the vanilla helmet is hidden from the host");
        assertFalse(get(p, EquipmentSlot.HEAD).isCancelled(), "not from a host procedure");
        assertFalse(fromHostProcedure(p, () -> get(p, EquipmentSlot.CHEST)).isCancelled(), "only HEAD is bridged");

        Item eye = JujutsucraftModItems.HANAMI_EYE_HELMET.get();
        assertTrue(fromHostProcedure(p, () -> set(p, new ItemStack(eye))).isCancelled());
        assertSame(eye, CuriosArmorSlots.getCuriosArmorStack(p, EquipmentSlot.HEAD).m_41720_());
        assertSame(vanilla, p.m_6844_(EquipmentSlot.HEAD), "the vanilla slot is not written");
        assertSame(eye, fromHostProcedure(p, () -> get(p, EquipmentSlot.HEAD)).getReturnValue().m_41720_());

        assertFalse(fromHostProcedure(p, () -> set(p, vanilla)).isCancelled(), "other helmets go to the vanilla slot");
        assertFalse(set(p, ItemStack.f_41583_).isCancelled(), "not from a host procedure");
        assertTrue(fromHostProcedure(p, () -> set(p, ItemStack.f_41583_)).isCancelled());
        assertTrue(CuriosArmorSlots.getCuriosArmorStack(p, EquipmentSlot.HEAD).m_41619_(), "an empty write clears it");
    }
}
