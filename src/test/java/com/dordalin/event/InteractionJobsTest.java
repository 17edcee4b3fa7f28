/*
 * Exercises right-click jobs and the Curios armour slots through the calls the game makes. A held
 * Sukuna finger used on an entity turns Itadori into Sukuna and Megumi into Sukuna-Fushiguro. Rika
 * 2 holds come as RikaInteractHoldPacket from a bound client and move energy on later server
 * ticks, and item right-clicks go through the server game mode. Slot checks and vanilla attribute
 * stripping are tested by posting CurioEquipEvent and ItemAttributeModifierEvent on the Forge
 * event bus and reading back the result. Small helpers spawn entities beside the player, find
 * entities at a point and set the main-hand stack.
 */
package com.dordalin.event;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.dordalin.network.DordaLinNetworking;
import com.dordalin.network.RikaInteractHoldPacket;
import com.dordalin.system.util.CuriosArmorSlots;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Right-clicks on entities and items, and the Curios armour slots. */
class InteractionJobsTest {
    /**
     * Entity types built here for the two NPC classes, each with a 0.6 by 1.8 box, so the tests
     * can spawn them.
     */
    private static final EntityType<ItadoriYujiEntity> ITADORI = new EntityType<>(ItadoriYujiEntity::new, "itadori_yuji", 0.6F, 1.8F);
    private static final EntityType<FushiguroMegumiEntity> MEGUMI = new EntityType<>(FushiguroMegumiEntity::new, "fushiguro_megumi", 0.6F, 1.8F);

    /**
     * Creates the entity in the player's level, dx blocks along x from the player at the same
     * height and z with zero rotation, and adds it to the level.
     */
    private static <T extends Entity> T spawn(EntityType<T> type, ServerPlayer near, double dx) {
        T e = type.m_20615_(near.m_284548_());
        e.m_7678_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_(), 0F, 0F);
        near.m_284548_().m_7967_(e);
        return e;
    }

    /**
     * A zero-size box at the entity's position grown by 0.5 finds entities of exactly that type at
     * that spot, such as the replacement for a removed NPC.
     */
    private static List<Entity> at(ServerLevel level, Entity where, EntityType<?> type) {
        return level.m_6443_(Entity.class, new AABB(where.m_20182_(), where.m_20182_()).m_82400_(0.5), e -> e.m_6095_() == type);
    }

    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Uses the main-hand stack through the server game mode, as a right-click in the air would.
     */
    private static InteractionResult use(ServerPlayer p) {
        return p.f_8941_.m_6261_(p, p.m_9236_(), p.m_21205_(), InteractionHand.MAIN_HAND);
    }

    /**
     * Replaces the main-hand stack with a new stack of count items.
     */
    private static void hold(ServerPlayer p, Item item, int count) {
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    // A finger used on an Itadori NPC replaces it with Sukuna, takes one finger and ends the user's own Sukuna state.
    @Test
    void fingerOnItadoriMakesSukuna() {
        ServerPlayer p = player("finger");
        hold(p, JujutsucraftModItems.SUKUNA_FINGER.get(), 2);
        // A running Sukuna effect and, next, a BodyItem of 5 fingers; using the finger clears
        // both.
        p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 200, 0));
        vars(p).BodyItem = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get(), 5);
        ItadoriYujiEntity itadori = spawn(ITADORI, p, 3);

        // SUCCESS means the job took the interaction.
        assertEquals(InteractionResult.SUCCESS, p.standInInteractOn(itadori, InteractionHand.MAIN_HAND));
        assertTrue(itadori.m_213877_());
        // Exactly one Sukuna stands where Itadori was.
        assertEquals(1, at(p.m_284548_(), itadori, JujutsucraftModEntities.SUKUNA.get()).size());
        // One of the two held fingers was used up.
        assertEquals(1, p.m_21205_().m_41613_());
        assertFalse(p.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()));
        assertTrue(vars(p).BodyItem.m_41619_());
    }

    // Rules: Megumi becomes Sukuna-Fushiguro and a creative user keeps the finger; off hand, other items and other targets pass.
    @Test
    void fingerRules() {
        ServerPlayer p = player("finger");
        // Turns on the instant-build flag, which marks the player as creative, so the finger is
        // kept.
        p.m_150110_().f_35937_ = true;
        hold(p, JujutsucraftModItems.SUKUNA_FINGER.get(), 1);
        FushiguroMegumiEntity megumi = spawn(MEGUMI, p, 3);
        assertEquals(InteractionResult.SUCCESS, p.standInInteractOn(megumi, InteractionHand.MAIN_HAND));
        assertEquals(1, at(p.m_284548_(), megumi, JujutsucraftModEntities.SUKUNA_FUSHIGURO.get()).size());
        assertEquals(1, p.m_21205_().m_41613_());

        p.m_150110_().f_35937_ = false;
        // Creative off again, so any accepted use below would spend the finger.
        ItadoriYujiEntity itadori = spawn(ITADORI, p, -3);
        // The off hand is ignored even with a finger in the main hand.
        assertEquals(InteractionResult.PASS, p.standInInteractOn(itadori, InteractionHand.OFF_HAND));
        Entity rika = spawn(JujutsucraftModEntities.RIKA.get(), p, 5);
        assertEquals(InteractionResult.PASS, p.standInInteractOn(rika, InteractionHand.MAIN_HAND));
        hold(p, JujutsucraftModItems.NAIL.get(), 1);
        // With a nail instead of a finger the Itadori use passes too; the checks after it show
        // neither target was removed.
        assertEquals(InteractionResult.PASS, p.standInInteractOn(itadori, InteractionHand.MAIN_HAND));
        assertFalse(itadori.m_213877_());
        assertFalse(rika.m_213877_());
    }

    // Holding use on one's own Rika 2 draws its stored energy; sneaking stores energy into it instead.
    @Test
    void rika2HoldTakesAndStoresEnergy() {
        ServerPlayer p = player("rika");
        Minecraft.standInBind(p);
        Entity rika2 = spawn(JujutsucraftModEntities.RIKA_2.get(), p, 2);
        // OWNER_UUID holds the player's UUID string; the hold works only on a Rika 2 whose owner
        // matches.
        rika2.getPersistentData().m_128359_("OWNER_UUID", p.m_20149_());
        vars(p).PlayerCursePowerMAX = 1000;
        vars(p).PlayerCursePower = 850;
        // The 500 stored energy is kept on the player's persistent data, not on the Rika entity.
        p.getPersistentData().m_128347_("JJA_RIKA_2_STORED_CURSE_POWER", 500);

        // The hold starts here, but energy moves only on server ticks.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(rika2.m_19879_(), true));
        server().standInTick();
        assertEquals(950, vars(p).PlayerCursePower, 1e-9); // 100 per tick at efficiency 1.0
        server().standInTick();
        assertEquals(1000, vars(p).PlayerCursePower, 1e-9); // no more than the room left
        // The store drops 500 - 100 - 50 = 350, taking only what was actually moved.
        assertEquals(350, p.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"), 1e-9);

        // Sneaking reverses the flow: 100 goes from the player into the store.
        p.m_20260_(true);
        server().standInTick();
        assertEquals(900, vars(p).PlayerCursePower, 1e-9);
        assertEquals(450, p.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"), 1e-9);

        // Releasing stops the transfer, so the next tick changes nothing.
        DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(rika2.m_19879_(), false));
        server().standInTick();
        assertEquals(900, vars(p).PlayerCursePower, 1e-9);
    }

    // Rules: another's Rika 2 is refused; the store is capped at twice the maximum; Rika 2's death empties it.
    @Test
    void rika2Rules() {
        ServerPlayer p = player("rika");
        Minecraft.standInBind(p);
        Entity foreign = spawn(JujutsucraftModEntities.RIKA_2.get(), p, 2);
        // A random owner UUID does not match the player, so the hold is refused and the active
        // flag stays off.
        foreign.getPersistentData().m_128359_("OWNER_UUID", UUID.randomUUID().toString());
        DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(foreign.m_19879_(), true));
        assertFalse(p.getPersistentData().m_128471_("JJA_RIKA_HOLD_ACTIVE"));

        Entity own = spawn(JujutsucraftModEntities.RIKA_2.get(), p, 2);
        own.getPersistentData().m_128359_("OWNER_UUID", p.m_20149_());
        vars(p).PlayerCursePowerMAX = 100;
        vars(p).PlayerCursePower = 100;
        // The store cap is twice the maximum, 200, so from 170 only 30 fits; the player goes from
        // 100 to 70, not to 0.
        p.getPersistentData().m_128347_("JJA_RIKA_2_STORED_CURSE_POWER", 170);
        p.m_20260_(true);
        DordaLinNetworking.PACKETHANDLER.sendToServer(new RikaInteractHoldPacket(own.m_19879_(), true));
        server().standInTick();
        assertEquals(200, p.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"), 1e-9);
        assertEquals(70, vars(p).PlayerCursePower, 1e-9);

        // Killing Rika 2 empties the player's store at once; the hold flag is cleared on the next
        // tick.
        own.m_6074_();
        assertEquals(0, p.getPersistentData().m_128459_("JJA_RIKA_2_STORED_CURSE_POWER"), 1e-9);
        server().standInTick();
        assertFalse(p.getPersistentData().m_128471_("JJA_RIKA_HOLD_ACTIVE"));
    }

    // Right-clicking a Curios-only helmet puts one into the jja_head slot; a second helmet swaps with it.
    @Test
    void rightClickEquipsCuriosArmour() {
        ServerPlayer p = player("curio");
        Item hanami = JujutsucraftModItems.HANAMI_EYE_HELMET.get();
        Item wheel = JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get();
        // Two helmets: one goes into jja_head and one stays in the hand.
        hold(p, hanami, 2);
        assertEquals(InteractionResult.SUCCESS, use(p));
        assertSame(hanami, CuriosArmorSlots.getCuriosArmorStack(p, EquipmentSlot.HEAD).m_41720_());
        assertEquals(1, p.m_21205_().m_41613_());

        // A second helmet swaps: the wheel goes into the slot and the hanami helmet comes back to
        // the hand.
        hold(p, wheel, 1);
        use(p);
        assertSame(wheel, CuriosArmorSlots.getCuriosArmorStack(p, EquipmentSlot.HEAD).m_41720_());
        assertSame(hanami, p.m_21205_().m_41720_());

        hold(p, JujutsucraftModItems.NAIL.get(), 1);
        // A non-armour item is not taken by the job.
        assertEquals(InteractionResult.PASS, use(p));
    }

    // Rules: the jja slots take only their own kind of piece (other slots are left alone); such a piece gives no
    // attributes in its vanilla slot.
    @Test
    void curiosSlotValidationAndAttributeStrip() {
        ServerPlayer p = player("curio");
        ItemStack helmet = new ItemStack(JujutsucraftModItems.HANAMI_EYE_HELMET.get());
        ItemStack chest = new ItemStack(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get());
        // ALLOW and DENY decide entry to jja slots; DEFAULT on ring means non-jja slots are left
        // to Curios.
        assertEquals(Event.Result.ALLOW, equipResult(p, "jja_head", helmet));
        assertEquals(Event.Result.DENY, equipResult(p, "jja_head", chest));
        assertEquals(Event.Result.ALLOW, equipResult(p, "jja_body", chest));
        assertEquals(Event.Result.DENY, equipResult(p, "jja_body", new ItemStack(JujutsucraftModItems.NAIL.get())));
        assertEquals(Event.Result.DEFAULT, equipResult(p, "ring", chest));
        // The slot's own validity check agrees with the event and refuses a chestplate in
        // jja_head.
        IDynamicStackHandler head = CuriosApi.getCuriosInventory(p).resolve().orElseThrow().getStacksHandler("jja_head").orElseThrow().getStacks();
        assertFalse(head.isItemValid(0, chest));

        // A Curios-only helmet loses its modifiers in its vanilla head slot but keeps them in
        // another slot, and an ordinary item keeps its own.
        assertTrue(modifiersAfterEvent(helmet, EquipmentSlot.HEAD).isEmpty());
        assertFalse(modifiersAfterEvent(helmet, EquipmentSlot.CHEST).isEmpty());
        assertFalse(modifiersAfterEvent(new ItemStack(JujutsucraftModItems.NAIL.get()), EquipmentSlot.HEAD).isEmpty());
    }

    private static Event.Result equipResult(ServerPlayer p, String slot, ItemStack stack) {
        // Uses index 0 of the named slot; the result is read after all listeners have run.
        CurioEquipEvent event = new CurioEquipEvent(stack, new SlotContext(slot, p, 0));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    private static Multimap<Attribute, AttributeModifier> modifiersAfterEvent(ItemStack stack, EquipmentSlot slot) {
        // The base holds one attack-damage modifier of 3, so an empty result shows that a listener
        // removed modifiers.
        Multimap<Attribute, AttributeModifier> base = HashMultimap.create();
        base.put(Attributes.f_22281_, new AttributeModifier(UUID.randomUUID(), "attack", 3, AttributeModifier.Operation.ADDITION));
        ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(stack, slot, base);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }
}
