/*
 * Tests the mixins on the host's reverse cursed technique key procedure, its effect-tick procedure
 * and the master RCT item. Key handlers refuse presses while downed, and with auto RCT on and 50
 * or less cursed energy. When MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT is set, they also treat
 * the technique, skill and click checks as inactive. Tick handlers depend on a context pushed at
 * the procedure's HEAD (tickHead) and popped at its return (tickReturn). Inside that context they
 * widen tag eligibility, filter output effects per caster and target, and use that batch to scale
 * heal commands and damage. They also halve Choso's drain and override PRESS_M reads. Tests that
 * set a context or a thread-local flag undo it in finally.
 */
package com.dordalin.mixin.entity.rct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.entity.rct.RctEligibilityService;
import com.dordalin.system.util.MixinCallerContext;
import com.dordalin.system.util.PlayerPersistentData;
import com.dordalin.world.saveddata.AttackTargetSavedData;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The reverse cursed technique key, its effect tick and the master RCT item. */
class ReverseCursedTechniqueMixinsTest {
    /**
     * Handlers of the key procedure mixin.
     */
    private static final Class<?> KEY = KeyReverseCursedTechniqueOnKeyPressedProcedureMixin.class;
    /**
     * Handlers of the effect-tick procedure mixin; tickHead and tickReturn push and pop its
     * context.
     */
    private static final Class<?> TICK = ReverseCursedTechniqueOnEffectActiveTickProcedureMixin.class;
    /**
     * The host's tag for entity types that may use RCT at all; the eligibility hook widens checks
     * against this key only.
     */
    private static final TagKey<EntityType<?>> RCT = tag("jujutsucraft", "can_use_reverse_cursed_technique");
    /** The downed flags ReviveService keeps on the player. */
    private static final String DOWNED = "JJA_REVIVE_DOWNED", CORE_MODE = "JJA_REVIVE_CORE_MODE";
    /**
     * The host's tag for output use, which the tick hook grants only to qualifying players.
     */
    private static final TagKey<EntityType<?>> RCT_OUTPUT = tag("jujutsucraft", "can_use_reverse_cursed_technique_output");

    private static TagKey<EntityType<?>> tag(String ns, String path) {
        // The keys live in the entity-type registry, so the hook sees the same key the host passes
        // for an entity's type.
        return TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath(ns, path));
    }

    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    private static <T extends Entity> T spawn(EntityType<T> type) {
        // Creates the entity and adds it to the level; tests that keep the entity across a try
        // block discard it in finally.
        T entity = type.m_20615_(level());
        level().m_7967_(entity);
        return entity;
    }

    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer player) {
        // The host's per-player variables capability, or null if the player lacks it.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** The tick procedure's HEAD: the ticking entity becomes the context of its redirects. */
    private static void tickHead(Entity entity) {
        // The coordinates are passed as zero, since these tests depend only on the entity the
        // handlers record.
        TestSupport.inject(TICK, "jjaddon$pushRctContext", level(), 0.0, 0.0, 0.0, entity);
    }

    private static void tickReturn() {
        // The pop is injected with a null entity, which is enough to clear what tickHead pushed.
        TestSupport.inject(TICK, "jjaddon$popRctContext", level(), 0.0, 0.0, 0.0, null);
    }

    private static void award(ServerPlayer player, String ns, String path) {
        var adv = TestSupport.server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        // Completes every criterion of the advancement, so checks that need the advancement see it
        // as earned.
        for (String criterion : player.m_8960_().m_135996_(adv).m_8219_()) player.m_8960_().m_135988_(adv, criterion);
    }

    private static MobEffectInstance output() {
        // A 2-tick, amplifier-0 RCT instance used throughout as the output application handed to
        // the add-effect hook.
        return new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 2, 0);
    }

    private static boolean addEffect(LivingEntity target, MobEffectInstance effect) {
        // true means the intercepted addEffect went ahead and the effect was applied.
        return (boolean) TestSupport.invoke(TICK, "jjaddon$interceptAddEffectForReverseRct", target, effect);
    }


    // The RCT key does nothing while downed, nor with auto RCT on and 50 or less cursed energy (a warning for a
    // manual press only).
    @Test
    void keyPressRefusedWhileDownedOrLowOnEnergyWithAutoRct() {
        ServerPlayer player = TestSupport.player("mx2key");
        String gate = "dordalin$blockRctWhileDowned";
        // Downed alone cancels the press; the flag is removed so later cases test energy only.
        player.getPersistentData().m_128379_(DOWNED, true);
        assertTrue(TestSupport.inject(KEY, gate, player).isCancelled());
        player.getPersistentData().m_128473_(DOWNED);

        // 10 energy is not refused while auto RCT is off.
        vars(player).PlayerCursePower = 10;
        assertFalse(TestSupport.inject(KEY, gate, player).isCancelled(), "auto RCT off");
        PlayerPersistentData.setAutoRCT(player, true);
        // PRESS_M marks a manual press: the refusal sends the warning message and clears the flag.
        player.getPersistentData().m_128379_("PRESS_M", true);
        int before = player.standInMessages().size();
        assertTrue(TestSupport.inject(KEY, gate, player).isCancelled());
        assertEquals("You can't use that now.", player.standInMessages().get(before).getString());
        assertFalse(player.getPersistentData().m_128471_("PRESS_M"));

        // A press flagged as coming from auto RCT is refused the same way but without a message;
        // the flag is removed in finally.
        MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.set(true);
        try {
            before = player.standInMessages().size();
            assertTrue(TestSupport.inject(KEY, gate, player).isCancelled());
            assertEquals(before, player.standInMessages().size(), "auto presses are refused silently");
        } finally {
            MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.remove();
        }
        // Above the threshold: 51 passes, while 50 or less with auto RCT is refused.
        vars(player).PlayerCursePower = 51;
        assertFalse(TestSupport.inject(KEY, gate, player).isCancelled());
        assertFalse(TestSupport.inject(KEY, gate, spawn(JujutsucraftModEntities.SUKUNA.get())).isCancelled(), "not a player");
    }

    // A press coming from auto RCT ignores an active technique, its skill and the click sound.
    @Test
    void autoRctPressIgnoresActiveTechniqueSkillAndClick() {
        ServerPlayer player = TestSupport.player("mx2auto");
        MobEffect technique = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
        player.m_7292_(new MobEffectInstance(technique, 200));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200));
        // A standalone tag is enough because these hooks read only the tag and key they are given.
        CompoundTag data = new CompoundTag();
        data.m_128347_("skill", 5);
        data.m_128347_("cnt1", 3);
        TestSupport.RecordingCommands commands = new TestSupport.RecordingCommands();
        String click = "playsound ui.button.click master @s";

        // Without the auto flag, every hook passes the host's values through, and the command call
        // is recorded and returns 1.
        assertEquals(true, TestSupport.invoke(KEY, "dordalin$autoRctTreatCursedTechniqueInactive", player, technique));
        assertEquals(5.0, TestSupport.invoke(KEY, "dordalin$autoRctTreatSkillZero", data, "skill"));
        assertEquals(1, TestSupport.invoke(KEY, "dordalin$autoRctSuppressClickSoundObf", commands, player.m_20203_(), click));
        MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.set(true);
        try {
            // Only the cursed technique effect reads as inactive; any other effect keeps its real
            // presence.
            assertEquals(false, TestSupport.invoke(KEY, "dordalin$autoRctTreatCursedTechniqueInactive", player, technique));
            assertEquals(true, TestSupport.invoke(KEY, "dordalin$autoRctTreatCursedTechniqueInactive", player, MobEffects.f_19600_));
            // Only the skill key reads as zero; cnt1 keeps its 3.0.
            assertEquals(0.0, TestSupport.invoke(KEY, "dordalin$autoRctTreatSkillZero", data, "skill"));
            assertEquals(3.0, TestSupport.invoke(KEY, "dordalin$autoRctTreatSkillZero", data, "cnt1"));
            // The click command is dropped with result 0 and never reaches the recorder, so the
            // list below holds only the first click and "say hi".
            assertEquals(0, TestSupport.invoke(KEY, "dordalin$autoRctSuppressClickSoundObf", commands, player.m_20203_(), click));
            assertEquals(1, TestSupport.invoke(KEY, "dordalin$autoRctSuppressClickSoundNamed", commands, player.m_20203_(), "say hi"));
        } finally {
            MixinCallerContext.KEYREVERSE_FROM_AUTO_RCT.remove();
        }
        assertEquals(List.of(click, "say hi"), commands.lines);
    }

    // Who may use RCT beyond the host's tag (Mahito and the like, Rika, a transformed Dagon) and who may use output
    // (a server player with the advancement, the toggle on and a trigger held).
    @Test
    void rctEligibilityWidensTheHostsTagChecks() {
        ServerPlayer player = TestSupport.player("mx2output");
        LivingEntity mahito = spawn(JujutsucraftModEntities.MAHITO.get());
        DagonEntity dagon = spawn(JujutsucraftModEntities.DAGON.get());
        List<Entity> eligible = List.of(mahito, spawn(JujutsucraftModEntities.RIKA.get()), spawn(JujutsucraftModEntities.RIKA_2.get()));
        // Mahito stands for the four kinds that may always use RCT (Rozetsu, Hanami, Jogo, Mahito).
        String check = "jjaddon$extendRctTagCheck";
        try {
            for (Entity e : eligible) {
                // Each entity is pushed as the key context before its type is checked, since the
                // widening reads the context entity.
                TestSupport.inject(KEY, "jjaddon$pushRctContext", e);
                assertEquals(true, TestSupport.invoke(KEY, check, e.m_6095_(), RCT), e.m_6095_().standInName());
                // Another tag gets no widening, so the extra cases apply to the RCT tag alone.
                assertEquals(false, TestSupport.invoke(KEY, check, e.m_6095_(), tag("forge", "cursed_spirit")));
            }
            TestSupport.inject(KEY, "jjaddon$pushRctContext", dagon);
            assertEquals(false, TestSupport.invoke(KEY, check, dagon.m_6095_(), RCT), "Dagon before transforming");
            // Setting Dagon's form data to 1 is the transformed state that makes it eligible.
            dagon.m_20088_().m_135372_(DagonEntity.DATA_form, 1);
            assertEquals(true, TestSupport.invoke(KEY, check, dagon.m_6095_(), RCT));
            TestSupport.inject(KEY, "jjaddon$popRctContext", dagon);
            // After the pop there is no context, so even Mahito's type gets only the host's own
            // tag answer.
            assertEquals(false, TestSupport.invoke(KEY, check, mahito.m_6095_(), RCT), "no context: the type alone decides");

            tickHead(player);
            assertEquals(false, TestSupport.invoke(TICK, check, player.m_6095_(), RCT), "a plain player");
            // Output needs the advancement, the output toggle and a trigger; each of the next
            // steps adds or removes one of them.
            award(player, "dordalin", "rct_output");
            player.getPersistentData().m_128379_("PRESS_M", true);
            assertEquals(false, TestSupport.invoke(TICK, check, player.m_6095_(), RCT_OUTPUT), "output toggle off");
            PlayerPersistentData.setRctOutputEnabled(player, true);
            assertEquals(true, TestSupport.invoke(TICK, check, player.m_6095_(), RCT_OUTPUT));
            player.getPersistentData().m_128379_("PRESS_M", false);
            assertEquals(false, TestSupport.invoke(TICK, check, player.m_6095_(), RCT_OUTPUT), "no trigger held");
            // With PRESS_M off, auto RCT counts as the held trigger.
            PlayerPersistentData.setAutoRCT(player, true);
            assertEquals(true, TestSupport.invoke(TICK, check, player.m_6095_(), RCT_OUTPUT));
            tickHead(mahito);
            assertEquals(false, TestSupport.invoke(TICK, check, mahito.m_6095_(), RCT_OUTPUT), "output is for players only");
        } finally {
            tickReturn();
            eligible.forEach(Entity::m_146870_);
            dagon.m_146870_();
        }
    }

    // RCT output reaches only hurt targets, charges the caster once per target and tick, and scales the host's heal
    // by the casters' strength; every heal counts toward the player's cumulative RCT healing.
    @Test
    void outputBatchScalesHealAndChargesCaster() {
        ServerPlayer caster = TestSupport.player("mx2caster");
        ServerPlayer target = TestSupport.player("mx2healed");
        // Amplifier 2 is the caster's level that the heal assertion below calls strength 3.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 2));
        TestSupport.RecordingCommands commands = new TestSupport.RecordingCommands();
        String heal = "interceptJjcHealCommand";
        try {
            // Outside any context the heal command passes unchanged and still adds 4 to the
            // cumulative total.
            assertEquals(1, TestSupport.invoke(TICK, heal, commands, target.m_20203_(), "jjc_heal 4 @s"));
            assertEquals(4.0, PlayerPersistentData.getCumulativeRCTHeal(target));

            tickHead(caster);
            // A target at full health is not given output.
            assertFalse(addEffect(target, output()), "full health: skipped");
            assertFalse(target.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
            target.m_21153_(10);
            // Zeroing the change lets the assertion below read exactly what output cost the
            // caster.
            vars(caster).PlayerCursePowerChange = 0;
            assertTrue(addEffect(target, output()));
            target.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            // A second application in the same tick still succeeds, but the caster is charged only
            // once: -10 in total.
            assertTrue(addEffect(target, output()));
            assertEquals(-10.0, vars(caster).PlayerCursePowerChange, 1e-9, "charged once this tick");

            TestSupport.invoke(TICK, heal, commands, target.m_20203_(), "jjc_heal 4 @s");
            // The batch scales the heal: 4 × 3 / 1, halved on a target that is not a cursed
            // spirit, gives 6.0; the cumulative total becomes 4 + 6 = 10.
            assertEquals("jjc_heal 6.0 @s", commands.lines.get(1), "strength 3 against 1, halved on a non-spirit");
            assertEquals(10.0, PlayerPersistentData.getCumulativeRCTHeal(target));
            TestSupport.invoke(TICK, heal, commands, target.m_20203_(), "jjc_heal 4 @s");
            // The batch is consumed by the first heal, so a second command goes through unscaled.
            assertEquals("jjc_heal 4 @s", commands.lines.get(2), "the batch is used once");

            // Fatigue makes the output cheaper: 1800 ticks give 10 / 2.2.
            caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), 1800));
            // The RCT effect is removed so the next output is applied and charged again.
            target.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            vars(caster).PlayerCursePowerChange = 0;
            addEffect(target, output());
            assertEquals(-10.0 / 2.2, vars(caster).PlayerCursePowerChange, 1e-9);
        } finally {
            tickReturn();
        }
    }

    // The tick's fatigue never reaches cursed spirits; output damage is the batch's total and ignores the hurt timer.
    @Test
    void fatigueSparesCursedSpiritsAndOutputDamageUsesTheBatch() {
        ServerPlayer caster = TestSupport.player("mx2harm");
        LivingEntity spirit = spawn(JujutsucraftModEntities.SUKUNA.get());
        LivingEntity mob = spawn(JujutsucraftModEntities.SUKUNA.get());
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        MobEffect fatigue = JujutsucraftModMobEffects.FATIGUE.get();
        String damage = "jjaddon$applyAggregatedOutputDamage";
        try {
            // A cursed spirit refuses the fatigue the tick would add; the ordinary mob accepts it.
            assertFalse(addEffect(spirit, new MobEffectInstance(fatigue, 20)));
            assertFalse(spirit.m_21023_(fatigue));
            assertTrue(addEffect(mob, new MobEffectInstance(fatigue, 20)));

            // With no batch, the host's 3 damage applies unchanged and leaves 17.
            assertEquals(true, TestSupport.invoke(TICK, damage, mob, mob.m_269291_().m_269341_(), 3.0F));
            assertEquals(17.0F, mob.m_21223_(), "no batch: the host's damage");
            tickHead(caster);
            addEffect(mob, output());
            // The hurt timer is set before the batched damage, and the assertions show that it
            // neither blocks the damage nor is changed by it.
            mob.f_19802_ = 10;
            assertEquals(true, TestSupport.invoke(TICK, damage, mob, mob.m_269291_().m_269341_(), 3.0F));
            // Strength 1 against 1, halved on a non-spirit: 3 × 0.5 = 1.5, so 17 becomes 16.5.
            assertEquals(16.5F, mob.m_21223_(), "strength 1 against 1, halved on a non-spirit");
            assertEquals(10, mob.f_19802_);
            spirit.m_21153_(10);
            addEffect(spirit, output());
            TestSupport.invoke(TICK, damage, spirit, spirit.m_269291_().m_269341_(), 3.0F);
            // A cursed spirit takes the batch at full scale: from health 10 it drops to 9.0.
            assertEquals(9.0F, spirit.m_21223_(), "full scale on a cursed spirit");
        } finally {
            tickReturn();
            spirit.m_146870_();
            mob.m_146870_();
        }
    }

    // The host's RCT drain is halved for Choso with his efficiency advancement; PRESS_M reads false in core mode and
    // true under auto RCT.
    @Test
    void drainEfficiencyAndPressMOverrides() {
        ServerPlayer choso = TestSupport.player("mx2choso");
        JujutsucraftModVariables.PlayerVariables vars = vars(choso);
        // Technique value 10 is what makes this player Choso for the drain hook.
        vars.PlayerCurseTechnique = 10;
        String drain = "jjaddon$applyRctEfficiencyHalfToHostDrain";
        String pressM = "jjaddon$skipPressMDrainForCoreMode";
        CompoundTag data = new CompoundTag();
        data.m_128379_("PRESS_M", true);
        try {
            tickHead(choso);
            vars.PlayerCursePowerChange = 100;
            TestSupport.invoke(TICK, drain, vars, 90.0);
            // Without the efficiency advancement, the host's written value stands.
            assertEquals(90.0, vars.PlayerCursePowerChange);
            award(choso, "dordalin", "choso_rct_efficiency_enhancement");
            vars.PlayerCursePowerChange = 100;
            TestSupport.invoke(TICK, drain, vars, 90.0);
            // With it, the drop is halved: 100 − (100 − 90) / 2 = 95.
            assertEquals(95.0, vars.PlayerCursePowerChange);
            TestSupport.invoke(TICK, drain, vars, 110.0);
            assertEquals(110.0, vars.PlayerCursePowerChange, "a gain is kept");

            // Outside core mode and with PRESS_M true, the read returns the stored true.
            assertEquals(true, TestSupport.invoke(TICK, pressM, data, "PRESS_M"));
            choso.getPersistentData().m_128379_(DOWNED, true);
            choso.getPersistentData().m_128379_(CORE_MODE, true);
            PlayerPersistentData.setAutoRCT(choso, true);
            // Downed in core mode reads false even with auto RCT on.
            assertEquals(false, TestSupport.invoke(TICK, pressM, data, "PRESS_M"), "core mode");
            choso.getPersistentData().m_128473_(DOWNED);
            data.m_128379_("PRESS_M", false);
            // Once no longer downed, auto RCT makes PRESS_M read true although the tag holds
            // false.
            assertEquals(true, TestSupport.invoke(TICK, pressM, data, "PRESS_M"), "auto RCT");
            // Other keys are never overridden.
            assertEquals(false, TestSupport.invoke(TICK, pressM, data, "Failed"));

            // With a non-player context, the drain value is written exactly as the host passes it.
            tickHead(spawn(JujutsucraftModEntities.SUKUNA.get()));
            TestSupport.invoke(TICK, drain, vars, 50.0);
            assertEquals(50.0, vars.PlayerCursePowerChange, "not a player: as the host wrote it");
        } finally {
            tickReturn();
        }
    }

    // Output treats enemies as hostile and friends as healable: the caster's own spirits and unmarked players are
    // spared, marked players and cursed-spirit players are the other way round.
    @Test
    void outputTargetingFollowsAttackTargets() {
        ServerPlayer caster = TestSupport.player("mx2aim");
        ServerPlayer friend = TestSupport.player("mx2friend");
        ServerPlayer spiritPlayer = TestSupport.player("mx2spirit");
        spiritPlayer.getPersistentData().m_128379_("CursedSpirit", true);
        LivingEntity mob = spawn(JujutsucraftModEntities.SUKUNA.get());
        LivingEntity ownSpirit = spawn(JujutsucraftModEntities.SUKUNA.get());
        ownSpirit.getPersistentData().m_128379_("CursedSpirit", true);
        String hostile = "jjaddon$overrideRctOutputTargeting";
        try {
            // true means the output treats the entity as hostile: an unowned mob and an unowned
            // spirit both are.
            assertEquals(true, TestSupport.invoke(TICK, hostile, level(), caster, mob));
            assertEquals(true, TestSupport.invoke(TICK, hostile, level(), caster, ownSpirit));
            ownSpirit.getPersistentData().m_128359_("OWNER_UUID", caster.m_20148_().toString());
            // Owning the spirit through OWNER_UUID makes it healable for its caster.
            assertEquals(false, TestSupport.invoke(TICK, hostile, level(), caster, ownSpirit));
            assertEquals(false, TestSupport.invoke(TICK, hostile, level(), caster, friend));
            // A player flagged as a cursed spirit counts as a friend until marked.
            assertEquals(false, TestSupport.invoke(TICK, hostile, level(), caster, spiritPlayer));
            AttackTargetSavedData targets = AttackTargetSavedData.get(level());
            // Marking both players as the caster's attack targets turns both answers to hostile.
            targets.set(caster.m_20148_(), friend.m_20148_(), true);
            targets.set(caster.m_20148_(), spiritPlayer.m_20148_(), true);
            assertEquals(true, TestSupport.invoke(TICK, hostile, level(), caster, friend));
            assertEquals(true, TestSupport.invoke(TICK, hostile, level(), caster, spiritPlayer));
        } finally {
            mob.m_146870_();
            ownSpirit.m_146870_();
        }
    }

    // The master RCT item does nothing for a cursed spirit; anyone else uses it (its procedure runs, the use is consumed).
    @Test
    void masterRctItemRefusedToCursedSpirits() {
        ServerPlayer player = TestSupport.player("mx2master");
        ItemStack item = new ItemStack(JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, item);
        Class<?> mixin = ItemMasterReverseCursedTechniqueItemMixin.class;
        String use = "dordalin$blockUseForCursedSpirit";

        CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir =
                TestSupport.injectReturnable(mixin, use, null, level(), player, InteractionHand.MAIN_HAND);
        assertEquals(InteractionResult.CONSUME, cir.getReturnValue().m_19089_());
        player.getPersistentData().m_128379_("CursedSpirit", true);
        cir = TestSupport.injectReturnable(mixin, use, null, level(), player, InteractionHand.MAIN_HAND);
        // For a cursed spirit the hook answers PASS with the same stack and leaves its count at 1.
        assertEquals(InteractionResult.PASS, cir.getReturnValue().m_19089_());
        assertSame(item, cir.getReturnValue().m_19095_());
        assertEquals(1, item.m_41613_());
        // With no player, the hook sets no result and the return value stays null.
        assertNull(TestSupport.injectReturnable(mixin, use, null, level(), null, InteractionHand.MAIN_HAND).getReturnValue());
    }
}
