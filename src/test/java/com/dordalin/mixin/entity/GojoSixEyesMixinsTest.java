/*
 * Exercises the Gojo hooks by calling injectors, redirects and constant-modifying handlers
 * directly. Covered are the Blue, Red and Purple AI and technique procedures, Infinity,
 * advancement awards, the technique name and the Six Eyes particle and overlay. Players come from
 * the player helper with a technique number and a Six Eyes flag. Orbs are spawned at an offset
 * from an entity, with an optional owner. Counters and flags live in persistent data such as cnt1,
 * cnt5, cnt6, skill and PRESS_Z, which each test sets before a call and reads back after. Hooks
 * that keep a caster between HEAD and RETURN are called as HEAD, then the redirect, then RETURN.
 * The Purple seed service is one shared instance keyed by owner.
 */
package com.dordalin.mixin.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dordalin.mixin.entity.HookTestSupport.*;

import java.util.ArrayList;
import java.util.List;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;
import com.dordalin.entity.ct.HollowPurpleSeedService;
import com.dordalin.mixin.client.gui.DataSixEyesDisplayOverlayIngameProcedureMixin;
import com.dordalin.mixin.entity.ai.AIBlueProcedureMixin;
import com.dordalin.mixin.entity.ai.AIBlueRedProcedureMixin;
import com.dordalin.mixin.entity.ai.AIPurpleProcedureMixin;
import com.dordalin.mixin.entity.ai.AIRedProcedureMixin;
import com.dordalin.mixin.entity.ct.HollowPurpleProcedureMixin;
import com.dordalin.mixin.entity.ct.OTechniqueNameProcedureMixin;
import com.dordalin.mixin.entity.ct.TechniqueBluePunchProcedureMixin;
import com.dordalin.mixin.entity.effect.SixEyesOnEffectActiveTickProcedureMixin;
import com.dordalin.mixin.entity.technique.InfinityActiveTickProcedureMixin;
import com.dordalin.mixin.entity.technique.InfinityProcedureMixin;
import com.dordalin.mixin.system.advancement.PlayerAdvancementsMixin;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The Gojo and Six Eyes hooks (Blue, Red, Purple, Infinity, no-Six-Eyes limits, advancements, technique name). */
class GojoSixEyesMixinsTest {
    // Blue (AIBlueProcedureMixin): a fully charged Blue of a Six-Eyes Gojo under Zone keeps flying past its base
    // life (30 x 1.2 x 1.5 = 54 ticks) and is discarded at twenty times that; the hand launch moves it 1.45 blocks
    // along the owner's look, freezes it for good once the owner sneaks, and only the owner's newest Blue survives.
    @Test
    void blueUnderZoneOutlivesItsBaseLifeAndFliesFromTheHand() {
        // Technique 2 with Six Eyes is the Six-Eyes Gojo these tests describe. Zone at amplifier 0
        // is one of the extension's requirements.
        ServerPlayer gojo = player("mx3blue", 2, true);
        effect(gojo, JujutsucraftModMobEffects.ZONE.get(), 0);
        // The Blue is owned by the player and placed at offset (0, 1, 3) from it. Its cnt6 of 5 is
        // the full charge the extension needs.
        BlueEntity blue = spawn(BlueEntity::new, gojo, 0, 1, 3, gojo);
        set(blue, "cnt6", 5);

        // cnt1 0 lies within the 54-tick base life. The hook does not cancel and does not touch
        // cnt1, leaving the tick to the host AI.
        assertFalse(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled());
        assertEquals(0.0, num(blue, "cnt1"), "within the base life the host's own AI runs");

        set(blue, "cnt1", 60);
        // The velocity is set to 1 along z, so the drift below can be measured against the
        // starting z.
        blue.m_20256_(new Vec3(0, 0, 1));
        double z = blue.m_20189_();
        // Past the base life the hook cancels the host AI and advances cnt1 itself from 60 to 61.
        // It also moves the Blue by its velocity less 0.05, so a speed of 1 carries it 0.95.
        assertTrue(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled());
        assertEquals(61.0, num(blue, "cnt1"));
        assertEquals(z + 0.95, blue.m_20189_(), 1e-9, "drifts on, slowing by 0.05 a tick");

        set(blue, "cnt1", 1079);
        // cnt1 1079 is advanced to 1080, which equals 54 x 20. The Blue is discarded and the host
        // AI is not cancelled.
        assertFalse(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled());
        assertTrue(blue.m_213877_(), "discarded at 54 x 20 = 1080");

        BlueEntity older = spawn(BlueEntity::new, gojo, 1, 1, 3, gojo);
        BlueEntity hand = spawn(BlueEntity::new, gojo, 0, 1, 3, gojo);
        set(older, "cnt6", 5);
        set(hand, "cnt6", 5);
        // With f_19797_ raised to 40 on older, the launch hook discards it and keeps the newer
        // Blue of the same owner.
        older.f_19797_ = 40;
        at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", older);
        assertTrue(older.m_213877_(), "an older Blue of the same owner gives way");
        z = hand.m_20189_();
        at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", hand);
        assertFalse(hand.m_213877_());
        // The hand launch moves the Blue 1.45 blocks along z, the direction these tests treat as
        // the owner's look.
        assertEquals(z + 1.45, hand.m_20189_(), 1e-9);
        // Sneaking during a single launch call freezes the Blue. After sneaking stops, it still
        // does not move and its velocity is zero, so the freeze lasts.
        gojo.m_20260_(true);
        at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", hand);
        gojo.m_20260_(false);
        at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", hand);
        assertEquals(z + 1.45, hand.m_20189_(), 1e-9, "frozen once the owner sneaked");
        assertEquals(0.0, hand.m_20184_().m_82553_());

        // A wall in the next step stops the hand flight for that tick.
        BlueEntity walled = spawn(BlueEntity::new, gojo, 5, 1, 3, gojo);
        set(walled, "cnt6", 5);
        // A block is placed 1.5 blocks ahead of the Blue, in the path of its next step. The launch
        // then leaves the Blue where it was for that tick.
        level().m_7731_(BlockPos.m_274561_(walled.m_20185_(), walled.m_20186_(), walled.m_20189_() + 1.5), Blocks.f_50440_.m_49966_(), 3);
        z = walled.m_20189_();
        at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", walled);
        assertEquals(z, walled.m_20189_());
    }

    // Blue: the extension's refusals (no Zone, charge under 5, an owner that is not Gojo, a Gojo without Six Eyes)
    // and the lifetime constants (Zone 1 scales 30 to 39, halved for a Gojo without Six Eyes).
    @Test
    void blueExtensionNeedsZoneChargeAndASixEyesGojo() {
        // Each owner lacks one requirement. The first has no Zone. The second has Zone but a
        // charge of 4. The third uses technique 6. The fourth has no Six Eyes.
        ServerPlayer noZone = player("mx3bluea", 2, true);
        ServerPlayer weak = player("mx3blueb", 2, true);
        ServerPlayer megumi = player("mx3bluec", 6, true);
        ServerPlayer noEyes = player("mx3blued", 2, false);
        for (ServerPlayer p : List.of(weak, megumi, noEyes)) effect(p, JujutsucraftModMobEffects.ZONE.get(), 1);
        for (ServerPlayer owner : List.of(noZone, weak, megumi, noEyes)) {
            BlueEntity blue = spawn(BlueEntity::new, owner, 0, 1, 3, owner);
            set(blue, "cnt6", owner == weak ? 4 : 5);
            set(blue, "cnt1", 60);
            double z = blue.m_20189_();
            // For every failing owner the extension does not cancel. The owner's name is the
            // failure message, to show which case broke.
            assertFalse(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled(), owner.m_7755_().getString());
            at(AIBlueProcedureMixin.class, "jjaddon$launchBlueFromHand", blue);
            // Neither hook acted: cnt1 stays at 60 and the Blue has not moved.
            assertEquals(60.0, num(blue, "cnt1"));
            assertEquals(z, blue.m_20189_(), owner.m_7755_().getString());
        }
        BlueEntity blue = spawn(BlueEntity::new, weak, 0, 1, 3, weak);
        // Zone amplifier 1 multiplies the base life: 30 x 1.3 = 39.
        assertEquals(39.0, (double) TestSupport.invoke(AIBlueProcedureMixin.class, "jjaddon$modifyBlueLifetimeConstants",
                30.0, level(), 0.0, 0.0, 0.0, blue), 1e-9);
        blue = spawn(BlueEntity::new, noEyes, 0, 1, 3, noEyes);
        // The same Zone for a Gojo without Six Eyes halves the result: 39 / 2 = 19.5.
        assertEquals(19.5, (double) TestSupport.invoke(AIBlueProcedureMixin.class, "jjaddon$modifyBlueLifetimeConstants",
                30.0, level(), 0.0, 0.0, 0.0, blue), 1e-9);
    }

    // Blue launch (ct.TechniqueBlueProcedureMixin, AIBlueProcedureMixin's movement redirects): a full charge under
    // Zone spawns Blue 1.5 ahead of the eyes flying at 1.5 with the addon's flags, which make the host AI's own
    // velocity and position writes drop; without Zone it only spawns without physics.
    @Test
    void fullyChargedBlueIsLaunchedAndTheHostAiLeavesItsFlightAlone() {
        ServerPlayer gojo = player("mx3launch", 2, true);
        set(gojo, "cnt6", 5);
        effect(gojo, JujutsucraftModMobEffects.ZONE.get(), 0);
        // The Blue is spawned without an owner and taken out of the level, so only the redirected
        // add can put it back.
        BlueEntity blue = spawn(BlueEntity::new, gojo, 0, 0, 0, null);
        level().standInRemove(blue);
        // The redirect replaces the host's add call. It places and launches the Blue, adds it to
        // the level and returns true.
        assertTrue((boolean) TestSupport.invoke(com.dordalin.mixin.entity.ct.TechniqueBlueProcedureMixin.class,
                "jjaddon$redirectAddFreshEntity", level(), blue, level(), 0.0, 0.0, 0.0, gojo));
        assertTrue(level().standInEntities().contains(blue));
        Vec3 eye = gojo.m_20299_(1.0F);
        // z is the eye z plus 1.2 plus half of the owner's m_20205_. y is the eye y plus 0.2 plus
        // 0.05 of its m_20206_. The z velocity is 1.5.
        assertEquals(eye.f_82481_ + 1.2 + gojo.m_20205_() * 0.5, blue.m_20189_(), 1e-6);
        assertEquals(eye.f_82480_ + 0.2 + gojo.m_20206_() * 0.05, blue.m_20186_(), 1e-6);
        assertEquals(1.5, blue.m_20184_().f_82481_, 1e-9);
        // jjaddon_flying is the flag the movement redirects check before dropping the host's
        // writes.
        assertTrue(blue.getPersistentData().m_128471_("jjaddon_flying") && blue.m_20147_());

        Vec3 pos = blue.m_20182_();
        // The host AI's zero velocity and its move to the origin are both swallowed for a flagged
        // Blue.
        TestSupport.invoke(AIBlueProcedureMixin.class, "jjaddon$redirectSetDeltaMovement", blue, Vec3.f_82478_);
        TestSupport.invoke(AIBlueProcedureMixin.class, "jjaddon$redirectMoveTo", blue, 0.0, 0.0, 0.0, 0.0F, 0.0F);
        assertEquals(1.5, blue.m_20184_().f_82481_, 1e-9, "the host's stop is dropped");
        assertEquals(pos, blue.m_20182_());
        BlueEntity plain = spawn(BlueEntity::new, gojo, 0, 0, 0, gojo);
        // A Blue without the flag is moved exactly as the host asks.
        TestSupport.invoke(AIBlueProcedureMixin.class, "jjaddon$redirectMoveTo", plain, 1.0, 2.0, 3.0, 0.0F, 0.0F);
        assertEquals(new Vec3(1, 2, 3), plain.m_20182_(), "an unflagged Blue follows the host");

        // Without Zone the redirected add still spawns the Blue with m_20147_ set, but with no
        // flying flag and at the owner's own z.
        gojo.m_21195_(JujutsucraftModMobEffects.ZONE.get());
        BlueEntity slow = spawn(BlueEntity::new, gojo, 0, 0, 0, null);
        level().standInRemove(slow);
        TestSupport.invoke(com.dordalin.mixin.entity.ct.TechniqueBlueProcedureMixin.class,
                "jjaddon$redirectAddFreshEntity", level(), slow, level(), 0.0, 0.0, 0.0, gojo);
        assertTrue(slow.m_20147_());
        assertFalse(slow.getPersistentData().m_128471_("jjaddon_flying"));
        assertEquals(gojo.m_20189_(), slow.m_20189_());
    }

    // Purple from Blue + Red (AIBlueProcedureMixin, HollowPurpleSeedService, HollowPurpleProcedureMixin): a charged
    // Red inside a charged Blue's reach fuses both into a Purple seed; the owner's Hollow Purple then chants while Z is
    // held and, released after the full chant, detonates the seed into an exploding Purple.
    @Test
    void chargedBlueAndRedFuseIntoASeedThatTheChantDetonates() {
        ServerPlayer gojo = player("mx3seed", 2, true);
        effect(gojo, JujutsucraftModMobEffects.ZONE.get(), 0);
        BlueEntity blue = spawn(BlueEntity::new, gojo, 0, 1, 6, gojo);
        // The Red is placed 4 blocks along x from the Blue, relative to the Blue, and belongs to
        // the same owner.
        RedEntity red = spawn(RedEntity::new, blue, 4, 0, 0, gojo);
        set(blue, "cnt6", 5);
        set(red, "cnt6", 4);
        // A Red with charge 4 is no partner. The hook neither fuses nor cancels, and no seed is
        // registered.
        assertFalse(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled());
        assertFalse(red.m_213877_(), "a weak Red is no partner");
        assertFalse(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo));

        set(red, "cnt6", 5);
        // At charge 5 the Blue's hook cancels, discards both orbs and registers a seed for the
        // owner.
        assertTrue(at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", blue).isCancelled());
        assertTrue(blue.m_213877_() && red.m_213877_());
        assertTrue(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo));

        set(gojo, "cnt1", 30);
        // With cnt1 30 and Z not held, the Purple procedure is cancelled and skill is reset to 0.
        // The seed survives because the chant is unfinished.
        assertTrue(at(HollowPurpleProcedureMixin.class, "jja$handleSeedModeAndContext", gojo).isCancelled());
        assertEquals(0.0, num(gojo, "skill"));
        assertTrue(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo), "released before the chant: no detonation");

        // Z is held with cnt5 20 and cnt6 3, which is the state just before the last chant line.
        gojo.getPersistentData().m_128379_("PRESS_Z", true);
        set(gojo, "cnt5", 20);
        set(gojo, "cnt6", 3);
        int before = gojo.standInMessages().size();
        at(HollowPurpleProcedureMixin.class, "jja$handleSeedModeAndContext", gojo);
        // cnt1 is pinned to 19 / 1.2, the Zone amplifier 0 factor, and cnt6 jumps to 6. The fourth
        // chant line is the next message the owner receives.
        assertEquals(19.0 / 1.2, num(gojo, "cnt1"), 1e-9, "held Z pins the charge start, scaled by Zone");
        assertEquals(6.0, num(gojo, "cnt6"), "fourth line ends the chant");
        assertTrue(gojo.standInMessages().get(before).getString().endsWith("\"Hollow Purple chant, line 4\""));

        gojo.getPersistentData().m_128379_("PRESS_Z", false);
        // Releasing Z after the full chant detonates the seed. It is removed from the service, and
        // a Purple appears near the midpoint of the two orbs.
        at(HollowPurpleProcedureMixin.class, "jja$handleSeedModeAndContext", gojo);
        assertFalse(HollowPurpleSeedService.instance().hasEmitterForOwner(gojo));
        Vec3 mid = blue.m_20182_().m_82549_(red.m_20182_()).m_82490_(0.5);
        List<PurpleEntity> purples = level().m_45976_(PurpleEntity.class, new AABB(mid, mid).m_82400_(2));
        assertEquals(1, purples.size());
        assertTrue(purples.get(0).getPersistentData().m_128471_("explode"));
        // The Purple is marked to explode, and m_21233_ reports 400.
        assertEquals(400.0F, purples.get(0).m_21233_());

        // A Gojo without Six Eyes never fuses.
        ServerPlayer noEyes = player("mx3seedb", 2, false);
        effect(noEyes, JujutsucraftModMobEffects.ZONE.get(), 0);
        BlueEntity b2 = spawn(BlueEntity::new, noEyes, 0, 1, 6, noEyes);
        RedEntity r2 = spawn(RedEntity::new, b2, 1, 0, 0, noEyes);
        set(b2, "cnt6", 5);
        set(r2, "cnt6", 5);
        // The Gojo without Six Eyes has both orbs at full charge and Zone, yet the Red is kept
        // because no fusion happens.
        at(AIBlueProcedureMixin.class, "jjaddon$extendBlueLifetime", b2);
        assertFalse(r2.m_213877_());
    }

    // Purple (HollowPurpleProcedureMixin's spawn, cooldown and sneak redirects; AIPurpleProcedureMixin): a Purple is
    // placed ahead of the caster and sized by Strength (level 21 -> 2), its range doubles with that scale, it lives
    // twice as long, and an exploding one destroys blocks three ticks in four.
    @Test
    void purpleIsPlacedSizedByStrengthAndLivesTwiceAsLong() {
        ServerPlayer gojo = player("mx3purple", 2, true);
        // Strength amplifier 20 is level 21, which the spawn hook turns into a size scale of 2.
        gojo.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 20));
        PurpleEntity purple = spawn(PurpleEntity::new, gojo, 0, 0, 0, null);
        level().standInRemove(purple);
        // The redirected add puts the Purple back into the level, more than 2 blocks ahead on z
        // and above the top of the owner's m_20191_ box.
        TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$redirectAddFreshEntity", level(), purple, level(), 0.0, 0.0, 0.0, gojo);
        assertTrue(level().standInEntities().contains(purple));
        assertEquals(2.0, num(purple, "PurpleSizeScale"));
        assertTrue(purple.m_20189_() > gojo.m_20189_() + 2 && purple.m_20186_() > gojo.m_20191_().f_82292_);
        // The range factor follows PurpleSizeScale. A negative scale falls back to 1.
        assertEquals(2.0, (double) TestSupport.invoke(AIPurpleProcedureMixin.class, "jjaddon$scalePurpleRange", purple));
        set(purple, "PurpleSizeScale", -1);
        assertEquals(1.0, (double) TestSupport.invoke(AIPurpleProcedureMixin.class, "jjaddon$scalePurpleRange", purple));

        set(purple, "cnt1", 59);
        // The lifetime is doubled. A plain Purple survives at cnt1 59, and an exploding one
        // survives at 159.
        TestSupport.invoke(AIPurpleProcedureMixin.class, "jjaddon$extendPurpleLifetime", purple);
        assertFalse(purple.m_213877_());
        purple.getPersistentData().m_128379_("explode", true);
        set(purple, "cnt1", 159);
        TestSupport.invoke(AIPurpleProcedureMixin.class, "jjaddon$extendPurpleLifetime", purple);
        assertFalse(purple.m_213877_());

        set(purple, "cnt6", 5);
        set(purple, "cnt1", 5);
        // With cnt6 5, destruction is skipped when cnt1 % 4 == 1: cnt1 5 writes nothing.
        at(AIPurpleProcedureMixin.class, "jjaddon$fastExplodeBlockDestroy", purple);
        assertFalse(purple.getPersistentData().m_128441_("BlockDamage"), "cnt1 % 4 == 1 is skipped");
        set(purple, "cnt1", 6);
        at(AIPurpleProcedureMixin.class, "jjaddon$fastExplodeBlockDestroy", purple);
        // At cnt1 6 the hook writes BlockRange 3 and BlockDamage 27 for the destruction procedure
        // to read.
        assertEquals(3.0, num(purple, "BlockRange"));
        assertEquals(27.0, num(purple, "BlockDamage"), 1e-9);
        set(purple, "cnt1", 160);
        // At cnt1 160 the exploding Purple has passed its doubled life and is discarded.
        TestSupport.invoke(AIPurpleProcedureMixin.class, "jjaddon$extendPurpleLifetime", purple);
        assertTrue(purple.m_213877_());

        // Passive Purple ignores the cooldown; the sneak check answers the forced explode, held Z and a finished chant.
        MobEffect cooldown = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
        effect(gojo, cooldown, 0);
        // The redirected cooldown check normally answers true, as if the cooldown were present.
        // With jjaddon_passive_purple set it answers false, so a passive Purple ignores the
        // cooldown.
        assertTrue((boolean) TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$bypassCooldownForPassive", gojo, cooldown));
        gojo.getPersistentData().m_128379_("jjaddon_passive_purple", true);
        assertFalse((boolean) TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$bypassCooldownForPassive", gojo, cooldown));
        gojo.m_20260_(true);
        // While sneaking with cnt6 below 6, the sneak check answers true.
        assertTrue((boolean) TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$redirectSneakForHollowPurple", gojo));
        set(gojo, "cnt6", 6);
        // With cnt6 6 it answers false even while sneaking.
        assertFalse((boolean) TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$redirectSneakForHollowPurple", gojo));
        gojo.getPersistentData().m_128379_("jjaddon_force_explode", true);
        // jjaddon_force_explode makes it answer true again.
        assertTrue((boolean) TestSupport.invoke(HollowPurpleProcedureMixin.class, "jja$redirectSneakForHollowPurple", gojo));
    }

    // Red (AIRedProcedureMixin): once a Six-Eyes Gojo player releases the charge, Red flies 3 blocks a tick along
    // the owner's look instead of the host AI, and hands back to it on the first entity or block in its path.
    @Test
    void releasedRedFliesUntilItHitsSomething() {
        ServerPlayer gojo = player("mx3red", 2, true);
        // The Red's owner has Six Eyes, does not hold Z and is not sneaking, so the Red counts as
        // released.
        RedEntity red = spawn(RedEntity::new, gojo, 0, 0, 2, gojo);
        double z = red.m_20189_();
        // The hook cancels the host AI and moves the Red 3 blocks along z itself.
        assertTrue(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), red).isCancelled());
        assertEquals(z + 3, red.m_20189_(), 1e-9);
        // A mob 3 blocks ahead of the Red stands in its next step.
        spawn(JujutsucraftModEntities.HostMob::new, red, 0, 0, 3, null);
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), red).isCancelled());
        // On the hit the hook hands back to the host without moving. It sets
        // jjaddon_red_force_normal and flag_start, and the force flag keeps every later call from
        // flying again.
        assertTrue(red.getPersistentData().m_128471_("jjaddon_red_force_normal") && red.getPersistentData().m_128471_("flag_start"));
        assertEquals(z + 3, red.m_20189_(), 1e-9);
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), red).isCancelled(),
                "handed back for good");

        RedEntity walled = spawn(RedEntity::new, gojo, 10, 0, 2, gojo);
        TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), walled);
        // After one flying tick, a block is placed 3 blocks ahead of this Red.
        level().m_7731_(BlockPos.m_274561_(walled.m_20185_(), walled.m_20186_(), walled.m_20189_() + 3), Blocks.f_50440_.m_49966_(), 3);
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), walled).isCancelled());
        // The blocked Red hands back, and its jjaddon_red_flying flag is cleared.
        assertFalse(walled.getPersistentData().m_128471_("jjaddon_red_flying"));

        // No flight while the owner still charges, sneaks at the start, lacks Six Eyes, or for a Purple's Red.
        ServerPlayer noEyes = player("mx3redb", 2, false);
        RedEntity a = spawn(RedEntity::new, gojo, 20, 0, 2, gojo);
        RedEntity b = spawn(RedEntity::new, noEyes, 0, 0, 2, noEyes);
        RedEntity c = spawn(RedEntity::new, gojo, 30, 0, 2, gojo);
        // flag_purple marks c as a Purple's Red, which never flies on its own.
        c.getPersistentData().m_128379_("flag_purple", true);
        gojo.getPersistentData().m_128379_("PRESS_Z", true);
        // An owner still holding Z is charging, so there is no flight.
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), a).isCancelled());
        gojo.getPersistentData().m_128379_("PRESS_Z", false);
        gojo.m_20260_(true);
        // An owner sneaking when the Red starts gives no flight either.
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), a).isCancelled());
        gojo.m_20260_(false);
        b.getPersistentData().m_128379_("flag_start", true);
        // An owner without Six Eyes gives no flight, even with flag_start already set.
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), b).isCancelled());
        assertFalse(TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), c).isCancelled());
    }

    // No-Six-Eyes limits (TechniqueBluePunchProcedureMixin, ct.TechniqueRedProcedureMixin, AIRedProcedureMixin's
    // safety timer, ct.TechniqueBlueProcedureMixin): Blue Punch's cap halves, Red's charge stops at 20 and the technique
    // is not ended below it, the orb detonates once the owner's charge reaches the cap; Zone lifts the Red limits.
    @Test
    void gojoWithoutSixEyesHasHalvedAndCappedCharges() {
        ServerPlayer noEyes = player("mx3limit", 2, false);
        ServerPlayer sixEyes = player("mx3limitb", 2, true);
        // Blue Punch's maximum charge of 13 is halved to 6.5 without Six Eyes and kept at 13 with
        // them.
        assertEquals(6.5, (double) TestSupport.invoke(TechniqueBluePunchProcedureMixin.class, "jjaddon$capBluePunchMaxCharge", 13.0, level(), noEyes));
        assertEquals(13.0, (double) TestSupport.invoke(TechniqueBluePunchProcedureMixin.class, "jjaddon$capBluePunchMaxCharge", 13.0, level(), sixEyes));

        Class<?> redMixin = com.dordalin.mixin.entity.ct.TechniqueRedProcedureMixin.class;
        CompoundTag tag = noEyes.getPersistentData();
        set(noEyes, "skill", 215);
        // jja$head stores the caster. Until jja$return runs, the redirect checks writes to that
        // caster's tag against the cap.
        at(redMixin, "jja$head", noEyes);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "cnt5", 25.0);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "skill", 0.0);
        // A cnt5 write of 25 is capped at 20. Since the charge reached the cap, the skill reset to
        // 0 goes through.
        assertEquals(20.0, num(noEyes, "cnt5"));
        assertEquals(0.0, num(noEyes, "skill"), "at the cap the technique may end");
        set(noEyes, "skill", 215);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "cnt5", 12.0);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "skill", 0.0);
        // At cnt5 12 the reset of skill is dropped, so 215 stays.
        assertEquals(215.0, num(noEyes, "skill"), "below the cap the technique is not ended");
        effect(noEyes, JujutsucraftModMobEffects.ZONE.get(), 0);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "cnt5", 25.0);
        // With Zone, 25 is written as given.
        assertEquals(25.0, num(noEyes, "cnt5"), "Zone lifts the cap");
        noEyes.m_21195_(JujutsucraftModMobEffects.ZONE.get());
        at(redMixin, "jja$return", noEyes);
        TestSupport.invoke(redMixin, "jja$capRedChargeForNoSixEyes", tag, "cnt5", 30.0);
        // After jja$return no caster is stored, so even 30 is written uncapped.
        assertEquals(30.0, num(noEyes, "cnt5"), "no caster after RETURN");

        RedEntity red = spawn(RedEntity::new, noEyes, 0, 0, 2, noEyes);
        noEyes.getPersistentData().m_128379_("PRESS_Z", true);
        set(noEyes, "cnt5", 10);
        TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), red);
        // While Z is held and cnt5 10 is under the cap, the Red's safety timer counts one tick and
        // leaves Z held.
        assertTrue(noEyes.getPersistentData().m_128471_("PRESS_Z"), "charging is held while under the cap");
        assertEquals(1.0, num(red, "jjaddon_red_no_sixeyes_ticks"));
        set(noEyes, "cnt5", 20);
        set(noEyes, "skill", 215);
        TestSupport.inject(AIRedProcedureMixin.class, "jjaddon$redirectRedToBlue", level(), red);
        // At cnt5 20 the timer releases Z, resets skill to 0 and sets flag_start on the Red.
        assertFalse(noEyes.getPersistentData().m_128471_("PRESS_Z"));
        assertEquals(0.0, num(noEyes, "skill"));
        assertTrue(red.getPersistentData().m_128471_("flag_start"));

        BlueEntity blue = spawn(BlueEntity::new, noEyes, 0, 0, 0, null);
        level().standInRemove(blue);
        set(noEyes, "cnt6", 5);
        effect(noEyes, JujutsucraftModMobEffects.ZONE.get(), 0);
        TestSupport.invoke(com.dordalin.mixin.entity.ct.TechniqueBlueProcedureMixin.class,
                "jjaddon$redirectAddFreshEntity", level(), blue, level(), 0.0, 0.0, 0.0, noEyes);
        assertTrue(blue.m_20147_());
        // Even with Zone and a full charge, a Blue for an owner without Six Eyes is spawned but
        // not launched.
        assertFalse(blue.getPersistentData().m_128471_("jjaddon_flying"), "no launched Blue without Six Eyes");
    }

    // Zone charge (technique.TechniqueBlue/RedProcedureMixin, AIBlueRedProcedureMixin, HollowPurpleProcedureMixin's
    // constants): Zone divides the charge thresholds by 1.2 + 0.1 x amplifier; and a Blue/Red whose owner holds Z
    // counts as alive.
    @Test
    void zoneShortensChargeThresholds() {
        ServerPlayer p = player("mx3zone", 2, true);
        // Without Zone the threshold of 20 is returned unchanged.
        assertEquals(20.0, (double) TestSupport.invoke(com.dordalin.mixin.entity.technique.TechniqueBlueProcedureMixin.class,
                "jja$modifyBlueChargeThreshold", 20.0, level(), 0.0, 0.0, 0.0, p));
        effect(p, JujutsucraftModMobEffects.ZONE.get(), 0);
        // Zone amplifier 0 divides by 1.2, so 20 becomes about 16.67. Red's threshold follows the
        // same rule.
        assertEquals(20 / 1.2, (double) TestSupport.invoke(com.dordalin.mixin.entity.technique.TechniqueBlueProcedureMixin.class,
                "jja$modifyBlueChargeThreshold", 20.0, level(), 0.0, 0.0, 0.0, p), 1e-9);
        assertEquals(20 / 1.2, (double) TestSupport.invoke(com.dordalin.mixin.entity.technique.TechniqueRedProcedureMixin.class,
                "jja$modifyRedChargeThreshold", 20.0, level(), 0.0, 0.0, 0.0, p), 1e-9);
        // The Purple charge start of 19 becomes about 15.83.
        assertEquals(19 / 1.2, (double) TestSupport.invoke(HollowPurpleProcedureMixin.class,
                "jja$modifyPurpleChargeStart", 19.0, level(), 0.0, 0.0, 0.0, p), 1e-9);
        p.m_21195_(JujutsucraftModMobEffects.ZONE.get());
        effect(p, JujutsucraftModMobEffects.ZONE.get(), 2);
        RedEntity red = spawn(RedEntity::new, p, 0, 0, 2, p);
        // At amplifier 2 the divisor is 1.2 + 0.2 = 1.4, so 18 becomes about 12.86 for an owned
        // Red.
        assertEquals(18 / 1.4, (double) TestSupport.invoke(AIBlueRedProcedureMixin.class,
                "jja$adjustDespawnThresholdForZone", 18.0, level(), red), 1e-9);
        // A Red without an owner keeps 18.
        assertEquals(18.0, (double) TestSupport.invoke(AIBlueRedProcedureMixin.class,
                "jja$adjustDespawnThresholdForZone", 18.0, level(), spawn(RedEntity::new, p, 0, 0, 2, null)));

        red.m_146870_();
        // After m_146870_ the alive check for the Red answers false.
        assertFalse((boolean) TestSupport.invoke(AIBlueRedProcedureMixin.class, "jja$ignoreBlockContactWhileCharging", red));
        p.getPersistentData().m_128379_("PRESS_Z", true);
        // When the owner holds Z, the same Red counts as alive again.
        assertTrue((boolean) TestSupport.invoke(AIBlueRedProcedureMixin.class, "jja$ignoreBlockContactWhileCharging", red),
                "kept while the owner holds Z");
    }

    // Infinity (InfinityProcedureMixin, InfinityActiveTickProcedureMixin): a Gojo without Six Eyes turns Infinity
    // on directly (refused at Brain Damage III) and pays 8 energy and 20 ticks of Brain Damage every tick it is up;
    // others get Brain Damage every fifth tick, rising a level past 6020 ticks; a simple domain or neutralization stops it.
    @Test
    void infinityWithoutSixEyesCostsEnergyAndBrainDamage() {
        ServerPlayer noEyes = player("mx3inf", 2, false);
        // Without Six Eyes the hook cancels the host procedure, sets infinity to true and sends
        // "Infinity: true" to the player.
        CallbackInfo ci = at(InfinityProcedureMixin.class, "dordalin$holdInfinityForNoSixEyesGojo", noEyes);
        assertTrue(ci.isCancelled() && noEyes.getPersistentData().m_128471_("infinity"));
        assertEquals("Infinity: true", noEyes.standInMessages().get(noEyes.standInMessages().size() - 1).getString());
        ServerPlayer sixEyes = player("mx3infb", 2, true);
        // A Six-Eyes owner goes through the host procedure unchanged.
        assertFalse(at(InfinityProcedureMixin.class, "dordalin$holdInfinityForNoSixEyesGojo", sixEyes).isCancelled());

        MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
        MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        effect(noEyes, infinity, 0);
        vars(noEyes).PlayerCursePowerChange = 0;
        noEyes.f_19797_ = 3;
        // Two calls at f_19797_ 3 each cost 8 energy and add Brain Damage, giving -16 and 40 ticks
        // in total.
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", noEyes);
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", noEyes);
        assertEquals(-16.0, vars(noEyes).PlayerCursePowerChange);
        assertEquals(40, noEyes.m_21124_(brain).m_19557_());
        // The host's drain computed from the effect's duration is forced to 0 for this owner, so
        // the two costs are not paid twice.
        assertEquals(0, (int) TestSupport.invoke(InfinityActiveTickProcedureMixin.class, "dordalin$disableLegacyInfinityDrainForNoSixEyesGojo",
                noEyes.m_21124_(brain), level(), 0.0, 0.0, 0.0, noEyes), "the host's duration-based drain is off");

        effect(sixEyes, infinity, 0);
        sixEyes.f_19797_ = 3;
        // A Six-Eyes owner gets Brain Damage only on every fifth tick: none at f_19797_ 3, and 4
        // ticks of it at 5.
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", sixEyes);
        assertNull(sixEyes.m_21124_(brain));
        sixEyes.f_19797_ = 5;
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", sixEyes);
        assertEquals(4, sixEyes.m_21124_(brain).m_19557_());
        sixEyes.m_7292_(new MobEffectInstance(brain, 6020, 0));
        // With 6020 ticks of Brain Damage already present, the next application rises to amplifier
        // 1.
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", sixEyes);
        assertEquals(1, sixEyes.m_21124_(brain).m_19564_());

        effect(noEyes, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 1);
        // A simple domain at amplifier 1 stops the drain.
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", noEyes);
        noEyes.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        effect(noEyes, JujutsucraftModMobEffects.NEUTRALIZATION.get(), 0);
        // Neutralization stops it too, so the energy change stays at -16 after both calls.
        at(InfinityActiveTickProcedureMixin.class, "dordalin$applyBrainDamageWhileInfinityActive", noEyes);
        assertEquals(-16.0, vars(noEyes).PlayerCursePowerChange);

        noEyes.getPersistentData().m_128379_("infinity", false);
        noEyes.m_7292_(new MobEffectInstance(brain, 100, 3));
        // Brain Damage at amplifier 3, which is level III, still cancels the procedure but leaves
        // infinity false.
        assertTrue(at(InfinityProcedureMixin.class, "dordalin$holdInfinityForNoSixEyesGojo", noEyes).isCancelled());
        assertFalse(noEyes.getPersistentData().m_128471_("infinity"), "refused at Brain Damage III");
    }

    // Advancements (system.advancement.PlayerAdvancementsMixin): an active Gojo without Six Eyes cannot earn or even
    // see progress on high speed, strike strengthening and Hollow Purple; nobody without Six Eyes earns them; a cursed
    // spirit earning a special-grade sorcerer advancement gets the cursed-spirit one instead.
    @Test
    void advancementsFollowSixEyesAndCursedSpirits() {
        ServerPlayer noEyes = player("mx3adv", 2, false);
        Advancement purple = adv("jujutsucraft", "skill_hollow_technique_purple");
        // The Purple advancement is first awarded through m_135988_, so the guard below has real
        // progress to hide.
        noEyes.m_8960_().m_135988_(purple, "skill_hollow_technique_purple");
        CallbackInfoReturnable<Boolean> cir = award(noEyes, purple, "skill_hollow_technique_purple");
        // The award hook cancels and returns false for the blocked advancement.
        assertTrue(cir.isCancelled() && !cir.getReturnValue());
        CallbackInfoReturnable<AdvancementProgress> progress = new CallbackInfoReturnable<>("m_135996_", true);
        MixinSelf.invoke(noEyes.m_8960_(), PlayerAdvancementsMixin.class, "dordalin$guardNullAdvancementMapped", purple, progress);
        // The progress guard returns a separate, undone progress object instead of the real one,
        // so the player sees no progress.
        assertNotSame(noEyes.m_8960_().m_135996_(purple), progress.getReturnValue());
        assertFalse(progress.getReturnValue().m_8193_());
        // skill_infinity is not among the blocked advancements.
        assertFalse(award(noEyes, adv("jujutsucraft", "skill_infinity"), "skill_infinity").isCancelled());

        ServerPlayer other = player("mx3advb", 6, false);
        // Technique 6 without Six Eyes is also refused high speed. A Six-Eyes Gojo is not.
        assertTrue(award(other, adv("jujutsucraft", "skill_high_speed"), "skill_high_speed").isCancelled());
        ServerPlayer sixEyes = player("mx3advc", 2, true);
        assertFalse(award(sixEyes, adv("jujutsucraft", "skill_high_speed"), "skill_high_speed").isCancelled());

        ServerPlayer spirit = player("mx3advd", 6, false);
        PlayerPersistentData.setCursedSpirit(spirit, true);
        Advancement sorcerer = adv("dordalin", "sorcerer_grade_special_1");
        Advancement cursed = adv("dordalin", "cursed_spirit_special_1");
        // The criterion is the first entry of the sorcerer advancement's first requirement.
        String criterion = sorcerer.m_138329_()[0][0];
        cir = award(spirit, sorcerer, criterion);
        // For a cursed spirit the hook cancels with true and grants the cursed-spirit advancement.
        assertTrue(cir.isCancelled() && cir.getReturnValue());
        assertTrue(spirit.m_8960_().m_135996_(cursed).m_8193_());
        // The sorcerer advancement itself stays undone.
        assertFalse(spirit.m_8960_().m_135996_(sorcerer).m_8193_());
    }

    static CallbackInfoReturnable<Boolean> award(ServerPlayer p, Advancement a, String criterion) {
        // The callback starts with no return value. A cancelling hook supplies one, which is how
        // the tests read refusals and swaps.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("m_135988_", true);
        MixinSelf.invoke(p.m_8960_(), PlayerAdvancementsMixin.class, "dordalin$maybeSwapAward", a, criterion, cir);
        return cir;
    }

    // Technique name (OTechniqueNameProcedureMixin): a Gojo without Six Eyes sees no name for Hollow Purple
    // (selection 15 or its name), in whichever slot Gojo is active; other selections and Six-Eyes Gojo keep theirs.
    @Test
    void hollowPurpleNameIsHiddenWithoutSixEyes() {
        ServerPlayer noEyes = player("mx3name", 2, false);
        vars(noEyes).PlayerSelectCurseTechnique = 15;
        CallbackInfoReturnable<String> cir = TestSupport.injectReturnable(OTechniqueNameProcedureMixin.class,
                "jja$hidePurpleNameForNoSixEyesGojo", "Purple", noEyes);
        assertTrue(cir.isCancelled());
        // Selection 15 hides the name: the hook cancels and returns an empty string.
        assertEquals("", cir.getReturnValue());
        vars(noEyes).PlayerSelectCurseTechnique = 7;
        vars(noEyes).PlayerSelectCurseTechniqueName = "Hollow Technique: Purple";
        vars(noEyes).PlayerCurseTechnique = 6;
        vars(noEyes).PlayerCurseTechnique2 = 2;
        vars(noEyes).SecondTechnique = true;
        // Selection 7 with the Hollow Purple name text is hidden too, with the Gojo technique in
        // the second slot and SecondTechnique on.
        assertTrue(TestSupport.injectReturnable(OTechniqueNameProcedureMixin.class, "jja$hidePurpleNameForNoSixEyesGojo", "x", noEyes).isCancelled());
        vars(noEyes).PlayerSelectCurseTechniqueName = "Blue";
        // The same slot with the name "Blue" keeps its name.
        assertFalse(TestSupport.injectReturnable(OTechniqueNameProcedureMixin.class, "jja$hidePurpleNameForNoSixEyesGojo", "x", noEyes).isCancelled());
        ServerPlayer sixEyes = player("mx3nameb", 2, true);
        vars(sixEyes).PlayerSelectCurseTechnique = 15;
        // With Six Eyes, selection 15 keeps its name.
        assertFalse(TestSupport.injectReturnable(OTechniqueNameProcedureMixin.class, "jja$hidePurpleNameForNoSixEyesGojo", "x", sixEyes).isCancelled());
    }


    // Six Eyes (SixEyesOnEffectActiveTickProcedureMixin, client.gui.DataSixEyesDisplayOverlayIngameProcedureMixin):
    // the Six Eyes particle shown on a player is looked up as the nearest living thing within 1.5 blocks of the
    // particle other than the viewer, and only a player counts (its energy colour then picks the particle; the stand-in
    // host's colour is 0, which keeps the id); the Six Eyes overlay is forced on during a shikigami scan.
    @Test
    void sixEyesParticleFindsThePlayerItMarksAndScanShowsTheOverlay() {
        ServerPlayer viewer = player("mx3eyes", 2, true);
        ServerPlayer seen = player("mx3eyesb", 6, false);
        // seen stands 6 blocks along x from the viewer. The particle line places the particle 1
        // block above seen's position.
        seen.m_6034_(viewer.m_20185_() + 6, viewer.m_20186_(), viewer.m_20189_());
        TestSupport.RecordingCommands commands = new TestSupport.RecordingCommands();
        String line = "particle jujutsucraft:particle_curse_power " + seen.m_20185_() + " " + (seen.m_20186_() + 1) + " " + seen.m_20189_() + " 0 0 0 0 1";
        // The replacement redirect is only active between jja$head and jja$return for the viewer.
        at(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$head", viewer);
        TestSupport.invoke(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$replaceSixEyesParticle", commands, viewer.m_20203_(), line);
        at(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$return", viewer);
        // The recorded commands show that the line was passed on unchanged.
        assertEquals(List.of(line), commands.lines);

        String[] at = line.split(" ");
        // The lookup reads the coordinates from the split line and finds seen as the nearest other
        // living thing.
        assertSame(seen, TestSupport.invoke(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$resolveParticleTargetPlayer", viewer.m_20203_(), at, viewer));
        assertNull(TestSupport.invoke(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$resolveParticleTargetPlayer", seen.m_20203_(), at, seen),
                "never the viewer itself");
        // A mob 1 block above seen is nearer to the particle, so the lookup yields null.
        spawn(JujutsucraftModEntities.HostMob::new, seen, 0, 1, 0, null);
        assertNull(TestSupport.invoke(SixEyesOnEffectActiveTickProcedureMixin.class, "jja$resolveParticleTargetPlayer", viewer.m_20203_(), at, viewer),
                "a nearer mob is no player");

        // Without JJADDON_SHIKIGAMI_SCAN the overlay hook does not cancel, and the host's answer
        // stands.
        assertFalse(TestSupport.injectReturnable(DataSixEyesDisplayOverlayIngameProcedureMixin.class,
                "jja$allowOverlayForOwnedSummonScan", false, viewer).isCancelled());
        viewer.getPersistentData().m_128379_("JJADDON_SHIKIGAMI_SCAN", true);
        // With the scan flag set, the hook returns true in place of the host's false.
        assertTrue(TestSupport.injectReturnable(DataSixEyesDisplayOverlayIngameProcedureMixin.class,
                "jja$allowOverlayForOwnedSummonScan", false, viewer).getReturnValue());
    }
}
