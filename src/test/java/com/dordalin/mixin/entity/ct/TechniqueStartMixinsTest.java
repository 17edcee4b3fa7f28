package com.dordalin.mixin.entity.ct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.entity.technique.TechniqueRegistry;
import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.init.DordaLinGameRules;
import com.dordalin.system.util.PlayerPersistentData;

import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The two start hooks of StartCursedTechniqueProcedure (hard-coded starts; the TechniqueRegistry dispatcher), the
 * per-tick dispatcher and the technique decide cost.
 */
class TechniqueStartMixinsTest {
    private static final Class<?> START = StartCursedTechniqueProcedureMixin.class;
    private static final Class<?> DISPATCH = com.dordalin.mixin.entity.ct.start.StartCursedTechniqueProcedureMixin.class;
    private static final Class<?> TICK = CursedTechniqueOnPotionActiveTickProcedureMixin.class;
    private static final Class<?> DECIDE = TechniqueDecideProcedureMixin.class;

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    private static ServerPlayer player(String prefix, double technique, double select) {
        ServerPlayer p = TestSupport.player(prefix);
        vars(p).PlayerCurseTechnique = technique;
        vars(p).PlayerSelectCurseTechnique = select;
        return p;
    }

    /** Calls a HEAD/TAIL injector of a procedure taking (world, x, y, z, entity). */
    private static CallbackInfo at(Class<?> mixin, String injector, Entity e) {
        return TestSupport.inject(mixin, injector, level(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e);
    }

    static int count(Player p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    private static void rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        level().m_46469_().m_46170_(key).m_46246_(value, TestSupport.server());
    }

    private static void effect(Player p, MobEffect effect, int amplifier) {
        p.m_7292_(new MobEffectInstance(effect, 1000, amplifier));
    }

    private static Advancement advancement(String ns, String path) {
        return TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
    }

    // Start hook, hard-coded starts: an addon selection of the active technique runs its own action instead of the
    // host's start: Nobara's nails, Kashimo's staff recall, Yorozu's bullet, Yaga's dolls, the cancel-only Geto pull and
    // Gojo's teleport (selection 12 unless Purple is named).
    @Test
    void addonSelectionsRunInsteadOfTheHostStart() {
        String hook = "jjaddon$handleAddonPassiveTechniques";
        ServerPlayer nobara = player("mx4nobara", 0, 5);
        vars(nobara).SecondTechnique = true;
        vars(nobara).PlayerCurseTechnique2 = 34;
        assertTrue(at(START, hook, nobara).isCancelled());
        assertEquals(32, count(nobara, JujutsucraftModItems.NAIL.get()));
        vars(nobara).PlayerSelectCurseTechnique = 6;
        assertFalse(at(START, hook, nobara).isCancelled(), "another selection is the host's");

        ServerPlayer kashimo = player("mx4kashimo", 7, 11);
        Entity own = staff(kashimo), other = staff(nobara);
        assertTrue(at(START, hook, kashimo).isCancelled());
        assertTrue(own.m_213877_());
        assertFalse(other.m_213877_());
        assertEquals(1, count(kashimo, JujutsucraftModItems.NYOI_STAFF.get()));
        other.m_146870_();

        ServerPlayer yorozu = player("mx4yorozu", 39, 10);
        vars(yorozu).PlayerCursePower = 150;
        assertTrue(at(START, hook, yorozu).isCancelled());
        assertEquals(1, count(yorozu, JujutsucraftModItems.ITEM_BULLET.get()));
        assertEquals(-100, vars(yorozu).PlayerCursePowerChange);

        ServerPlayer yaga = player("mx4yaga", 33, 5);
        assertTrue(at(START, hook, yaga).isCancelled());
        assertEquals(2, count(yaga, JujutsucraftModItems.ITEM_DOLL.get()));
        assertTrue(at(START, hook, player("mx4geto", 18, 14)).isCancelled());

        ServerPlayer gojo = player("mx4tele", 2, 12);
        vars(gojo).FlagSixEyes = true;
        assertTrue(at(START, hook, gojo).isCancelled());
        assertFalse(gojo.getPersistentData().m_128471_("JJA_GOJO_TELEPORT_CHARGING"), "teleport not mastered");
        DomainTestSupport.grant(gojo, "dordalin", "gojo_teleport");
        assertTrue(at(START, hook, gojo).isCancelled());
        assertTrue(gojo.getPersistentData().m_128471_("JJA_GOJO_TELEPORT_CHARGING"));
        gojo.getPersistentData().m_128473_("JJA_GOJO_TELEPORT_CHARGING");
        vars(gojo).PlayerSelectCurseTechniqueName = "jujutsu.technique.purple";
        assertFalse(at(START, hook, gojo).isCancelled(), "selection 12 naming Purple is Purple");
        assertFalse(gojo.getPersistentData().m_128471_("JJA_GOJO_TELEPORT_CHARGING"));
    }

    private static Entity staff(ServerPlayer owner) {
        Entity staff = JujutsucraftModEntities.NYOI_STAFF.get().m_20615_(level());
        staff.m_6034_(owner.m_20185_() + 40, owner.m_20186_(), owner.m_20189_());
        staff.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        level().m_7967_(staff);
        return staff;
    }

    // Rules (start refusals): Mahito's selection 10 needs three human stocks (not spent here); a Gojo without Six Eyes
    // may not start Purple, nor Infinity at brain damage amplifier 3; a held item blocks the names its rule lists, except
    // a copied technique.
    @Test
    void startRefusedForMissingStockSixEyesOrHeldItem() {
        String hook = "jjaddon$blockRestrictedTechniques";
        ServerPlayer mahito = player("mx4stock", 15, 10);
        mahito.m_150109_().m_36054_(new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 2));
        assertTrue(at(START, hook, mahito).isCancelled());
        mahito.m_150109_().m_36054_(new ItemStack(JujutsucraftModItems.HUMAN_STOCK.get(), 1));
        assertFalse(at(START, hook, mahito).isCancelled());
        assertEquals(3, count(mahito, JujutsucraftModItems.HUMAN_STOCK.get()));
        vars(mahito).PlayerSelectCurseTechnique = 7;
        assertFalse(at(START, hook, mahito).isCancelled());

        ServerPlayer gojo = player("mx4nosix", 2, 15);
        vars(gojo).PlayerSelectCurseTechniqueName = "jujutsu.technique.purple";
        assertTrue(at(START, hook, gojo).isCancelled());
        vars(gojo).PlayerSelectCurseTechnique = 5;
        vars(gojo).PlayerSelectCurseTechniqueName = "jujutsu.technique.infinity";
        effect(gojo, JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 2);
        assertFalse(at(START, hook, gojo).isCancelled());
        effect(gojo, JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 3);
        assertTrue(at(START, hook, gojo).isCancelled());

        ServerPlayer held = player("mx4held", 2, 5);
        vars(held).FlagSixEyes = true;
        vars(held).PlayerSelectCurseTechniqueName = "jujutsu.technique.blue";
        assertFalse(at(START, hook, held).isCancelled());
        held.m_21008_(InteractionHand.OFF_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
        assertFalse(at(START, hook, held).isCancelled(), "Blue is blocked by the main hand only");
        held.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()));
        held.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        assertFalse(at(START, hook, held).isCancelled());
        held.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
        assertTrue(at(START, hook, held).isCancelled());
    }

    // Rules (cost at start): with the CE efficiency rule on, the cost is divided by the efficiency and Zone
    // (300 / 1.5 / 1.2 = 167); less cursed power refuses the start. A cost already reduced this tick, Maki and the rule
    // off read the cost as it is; creative never refuses.
    @Test
    void startNeedsTheReducedCost() {
        String hook = "jjaddon$blockRestrictedTechniques";
        TestSupport.server().standInTick(); // a missing stamp reads 0, the game time of the first tick
        ServerPlayer p = player("mx4cost", 6, 5);
        PlayerPersistentData.setCeEfficiency(p, 1.5);
        effect(p, JujutsucraftModMobEffects.ZONE.get(), 0);
        vars(p).PlayerSelectCurseTechniqueCost = 300;
        vars(p).PlayerCursePower = 0;
        assertFalse(at(START, hook, p).isCancelled(), "rule off");
        rule(DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT, true);
        try {
            vars(p).PlayerCursePower = 166;
            assertTrue(at(START, hook, p).isCancelled());
            vars(p).PlayerCursePower = 167;
            assertFalse(at(START, hook, p).isCancelled());
            p.getPersistentData().m_128356_("JJA_CE_COST_ADJUSTED_TICK", level().m_46467_());
            assertTrue(at(START, hook, p).isCancelled(), "already reduced this tick");
            p.getPersistentData().m_128473_("JJA_CE_COST_ADJUSTED_TICK");
            vars(p).PlayerCurseTechnique = -1;
            assertTrue(at(START, hook, p).isCancelled(), "Maki pays the full cost");
            p.f_8941_.m_143473_(GameType.CREATIVE);
            vars(p).PlayerCursePower = 0;
            assertFalse(at(START, hook, p).isCancelled());
        } finally {
            rule(DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT, false);
        }
    }

    // Copied technique on use: a used copy's cooldown cost is recomputed from its stored base with Six Eyes
    // (x 0.1 at amplifier 0) and CE efficiency (/ 2), so using it again does not shrink it further; a copy adjusted on
    // receipt only gets its base filled in.
    @Test
    void copiedTechniqueCostRecomputedFromItsBase() {
        String hook = "jja$adjustCopiedTechniqueCostOnUse";
        ServerPlayer p = player("mx4copy", 5, 3);
        effect(p, JujutsucraftModMobEffects.SIX_EYES.get(), 0);
        PlayerPersistentData.setCeEfficiency(p, 2.0);
        ItemStack copy = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
        copy.m_41784_().m_128347_("COOLDOWN_TICKS", 200);
        p.m_21008_(InteractionHand.MAIN_HAND, copy);
        at(START, hook, p);
        assertEquals(200, copy.m_41784_().m_128459_("COOLDOWN_TICKS"), "not in use");
        copy.m_41784_().m_128379_("used_item", true);
        at(START, hook, p);
        at(START, hook, p);
        assertEquals(10, copy.m_41784_().m_128459_("COOLDOWN_TICKS"));
        assertEquals(200, copy.m_41784_().m_128459_("COOLDOWN_TICKS_BASE"));

        ItemStack received = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
        received.m_41784_().m_128379_("used_item", true);
        received.m_41784_().m_128379_("JJADDON_COST_ADJUSTED", true);
        received.m_41784_().m_128347_("COOLDOWN_TICKS", 20);
        p.m_21008_(InteractionHand.MAIN_HAND, received);
        at(START, hook, p);
        assertEquals(20, received.m_41784_().m_128459_("COOLDOWN_TICKS"));
        assertEquals(20, received.m_41784_().m_128459_("COOLDOWN_TICKS_BASE"));
    }

    // Start hook, awards and cooldown: awards made during the start pass the mod's gates (simple domain mastery
    // from its item only, domain awards only with the innate barrier talent while that rule is on); the host's cooldown
    // is shortened under Zone (100 / 1.2 = 83), other effects are added as they are.
    @Test
    void startAwardsAndCooldownPassTheModsRules() {
        String award = "redirectAwardInStartCursedTechnique";
        ServerPlayer p = player("mx4award", 1, 5);
        Advancement simple = advancement("jujutsucraft", "mastery_simple_domain");
        String criterion = p.m_8960_().m_135996_(simple).m_8219_().iterator().next();
        assertEquals(false, TestSupport.invoke(START, award, p.m_8960_(), simple, criterion));
        assertFalse(p.m_8960_().m_135996_(simple).m_8193_());
        assertTrue(p.m_8960_().m_135996_(advancement("dordalin", "mastery_hollow_wicker_basket")).m_8193_());
        DordaLinConfigs.SIMPLE_DOMAIN_MASTERY_MODE.set(2);
        try {
            assertEquals(true, TestSupport.invoke(START, award, p.m_8960_(), simple, criterion));
        } finally {
            DordaLinConfigs.SIMPLE_DOMAIN_MASTERY_MODE.set(1);
        }
        Advancement domain = advancement("jujutsucraft", "domain_expansion");
        rule(DordaLinGameRules.INNATE_BARRIER_TALENT, true);
        PlayerPersistentData.setInnateBarrierTalent(p, false);
        try {
            assertEquals(false, TestSupport.invoke(START, award, p.m_8960_(), domain, "domain_expansion"));
            assertFalse(p.m_8960_().m_135996_(domain).m_8193_());
            PlayerPersistentData.setInnateBarrierTalent(p, true);
            assertEquals(true, TestSupport.invoke(START, award, p.m_8960_(), domain, "domain_expansion"));
            assertTrue(p.m_8960_().m_135996_(domain).m_8193_());
        } finally {
            rule(DordaLinGameRules.INNATE_BARRIER_TALENT, false);
        }

        String addEffect = "jjaddon$adjustCooldownOnAddEffect";
        MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
        TestSupport.invoke(START, addEffect, p, new MobEffectInstance(cooldown, 100, 1));
        assertEquals(100, p.m_21124_(cooldown).m_19557_(), "no Zone");
        p.m_21195_(cooldown);
        effect(p, JujutsucraftModMobEffects.ZONE.get(), 0);
        TestSupport.invoke(START, addEffect, p, new MobEffectInstance(cooldown, 100, 1));
        assertEquals(83, p.m_21124_(cooldown).m_19557_());
        assertEquals(1, p.m_21124_(cooldown).m_19564_());
        TestSupport.invoke(START, addEffect, p, new MobEffectInstance(MobEffects.f_19600_, 100, 0));
        assertEquals(100, p.m_21124_(MobEffects.f_19600_).m_19557_());
    }

    // Hollow Purple seed: while Gojo owns a seed, choosing Purple costs nothing and is passive, and starting it
    // sets the skill to 200 + selection with the technique effect instead of the host's start.
    @Test
    void purpleWithASeedIsFreeAndStartsDirectly() {
        ServerPlayer gojo = player("mx4seed", 2, 15);
        vars(gojo).FlagSixEyes = true;
        vars(gojo).PlayerSelectCurseTechniqueName = "jujutsu.technique.purple";
        TechniqueDecideProcedure.execute(gojo, false, false, 500, 2, 15, "jujutsu.technique.purple");
        TestSupport.inject(DECIDE, "jjaddon$adjustHollowPurpleSeedCost", gojo, false, false, 500.0, 2.0, 15.0, "jujutsu.technique.purple");
        assertEquals(500, vars(gojo).PlayerSelectCurseTechniqueCost, "no seed");
        assertFalse(at(START, "jjaddon$handleAddonPassiveTechniques", gojo).isCancelled());
        HollowPurpleSeedService.instance().addEmitter(level(), gojo, gojo.m_20185_(), gojo.m_20186_(), gojo.m_20189_(), 1000, 0, 5);
        try {
            TestSupport.inject(DECIDE, "jjaddon$adjustHollowPurpleSeedCost", gojo, false, false, 500.0, 2.0, 15.0, "jujutsu.technique.purple");
            assertEquals(0, vars(gojo).PlayerSelectCurseTechniqueCost);
            assertTrue(vars(gojo).PassiveTechnique);
            assertTrue(at(START, "jjaddon$handleAddonPassiveTechniques", gojo).isCancelled());
            assertEquals(215, gojo.getPersistentData().m_128459_("skill"));
            assertTrue(gojo.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        } finally {
            HollowPurpleSeedService.instance().removeEmittersForOwner(gojo);
        }
    }

    // Registry dispatcher at start: the technique registered for the skill (technique x 100 + selection) takes the
    // start over and cancels the host's only when it handled it.
    @Test
    void registeredTechniqueTakesTheStartOver() {
        ServerPlayer yorozu = player("mx4reg", 39, 10);
        yorozu.getPersistentData().m_128347_("skill", 3910);
        vars(yorozu).PlayerCursePower = 50;
        assertFalse(at(DISPATCH, "onStart", yorozu).isCancelled(), "refused for lack of cursed energy");
        assertEquals(0, count(yorozu, JujutsucraftModItems.ITEM_BULLET.get()));
        vars(yorozu).PlayerCursePower = 150;
        assertTrue(at(DISPATCH, "onStart", yorozu).isCancelled());
        assertEquals(1, count(yorozu, JujutsucraftModItems.ITEM_BULLET.get()));
        yorozu.getPersistentData().m_128347_("skill", 4010);
        assertFalse(at(DISPATCH, "onStart", yorozu).isCancelled(), "no technique 40");
    }

    // Rules (registry): the nine adapters answer their technique's id and any skill of 100 or more falls back to
    // skill / 100; Miguel's two share 30, the later (smooth prayer) wins.
    @Test
    void registryResolvesTheNineAdaptersBySkill() {
        Map<Integer, String> expected = Map.of(2, "gojo_teleport", 34, "nobara_nail_refill", 7, "kashimo_nyoi_recall",
                39, "yorozu_bullet", 15, "mahito_collection", 18, "geto_pull", 33, "yaga_doll", 30, "miguel_smooth_prayer");
        expected.forEach((id, name) -> {
            assertEquals("jja:" + name, TechniqueRegistry.ofSkill(id).orElseThrow().getId());
            assertEquals("jja:" + name, TechniqueRegistry.ofSkill(id * 100 + 21).orElseThrow().getId());
        });
        assertTrue(TechniqueRegistry.ofSkill(99).isEmpty());
        assertTrue(TechniqueRegistry.ofSkill(1).isEmpty());
        assertTrue(TechniqueRegistry.ofSkill(150).isEmpty());
    }

    // Per-tick dispatcher: a technique registered for the skill handles the tick and cancels the host's; a tick
    // it does not handle, or one off a server level, runs the host's.
    @Test
    void registeredTechniqueHandlesTheTick() {
        ServerPlayer geto = player("mx4tick", 18, 14);
        geto.getPersistentData().m_128347_("skill", 1814);
        assertFalse(at(TICK, "onExecute", geto).isCancelled(), "Z not held");
        geto.getPersistentData().m_128379_("PRESS_Z", true);
        assertFalse(TestSupport.inject(TICK, "onExecute", null, 0.0, 0.0, 0.0, geto).isCancelled(), "not a server level");
        assertFalse(geto.m_21023_(MobEffects.f_19597_));
        assertTrue(at(TICK, "onExecute", geto).isCancelled());
        assertTrue(geto.m_21023_(MobEffects.f_19597_));
    }

    // Technique decide cost: with the CE efficiency rule on, the decided cost is divided by efficiency plus uses
    // (1.0 + 1,200,000 / 2,400,000 at difficulty 0) and Zone, and stamped for this tick; Maki and the rule off keep it;
    // Sukuna's effect counts as the top efficiency 2 and undoes the host's halving; summon enhancement adds the summon's
    // extra health (Dagon 15 HP, summoner 20 HP x Strength 5 / 5 -> +5).
    @Test
    void decidedCostFollowsEfficiencyZoneAndSummonEnhancement() {
        ServerPlayer p = player("mx4decide", 6, 5);
        Runnable decide = () -> {
            TechniqueDecideProcedure.execute(p, false, false, 100, 6, 5, "x");
            TestSupport.inject(DECIDE, "jjaddon$applyCeEfficiency", p, false, false, 100.0, 6.0, 5.0, "x");
        };
        decide.run();
        assertEquals(100, vars(p).PlayerSelectCurseTechniqueCost, "rule off");
        GameRules.IntegerValue difficulty = level().m_46469_().m_46170_(net.mcreator.jujutsucraft.init.JujutsucraftModGameRules.JUJUTSUUPGRADEDIFFICULTY);
        int before = difficulty.m_46288_();
        rule(DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT, true);
        try {
            difficulty.m_151489_(0, TestSupport.server());
            vars(p).PlayerTechniqueUsedNumber = 1_200_000;
            effect(p, JujutsucraftModMobEffects.ZONE.get(), 2);
            decide.run();
            assertEquals(Math.round(100 / 1.5 / 1.4), vars(p).PlayerSelectCurseTechniqueCost);
            assertEquals(level().m_46467_(), p.getPersistentData().m_128454_("JJA_CE_COST_ADJUSTED_TICK"));
            p.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            effect(p, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 0);
            TestSupport.inject(DECIDE, "jjaddon$storeEntity", p, false, false, 100.0, 6.0, 5.0, "x");
            assertEquals(100.0, TestSupport.invoke(DECIDE, "jjaddon$skipSukunaHalfForPlayers", 50.0));
            TestSupport.inject(DECIDE, "jjaddon$cleanupEntity", p, false, false, 100.0, 6.0, 5.0, "x");
            assertEquals(50.0, TestSupport.invoke(DECIDE, "jjaddon$skipSukunaHalfForPlayers", 50.0), "outside execute");
            vars(p).PlayerSelectCurseTechniqueCost = 100;
            TestSupport.inject(DECIDE, "jjaddon$applyCeEfficiency", p, false, false, 100.0, 6.0, 5.0, "x");
            assertEquals(50, vars(p).PlayerSelectCurseTechniqueCost);
            p.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
            vars(p).PlayerCurseTechnique = -1;
            decide.run();
            assertEquals(100, vars(p).PlayerSelectCurseTechniqueCost, "Maki");
        } finally {
            rule(DordaLinGameRules.INNATE_CE_EFFICIENCY_TALENT, false);
            difficulty.m_151489_(before, TestSupport.server());
        }

        ServerPlayer dagon = player("mx4dagon", 8, 6);
        vars(dagon).PlayerSelectCurseTechniqueCost = 100;
        effect(dagon, MobEffects.f_19600_, 4);
        String surcharge = "jjaddon$applySummonEnhancementCost";
        TestSupport.inject(DECIDE, surcharge, dagon, false, false, 100.0, 8.0, 6.0, "x");
        assertEquals(100, vars(dagon).PlayerSelectCurseTechniqueCost, "enhancement off");
        PlayerPersistentData.setSummonEnhancementEnabled(dagon, true);
        TestSupport.inject(DECIDE, surcharge, dagon, false, false, 100.0, 8.0, 6.0, "x");
        assertEquals(105, vars(dagon).PlayerSelectCurseTechniqueCost);
    }
}
