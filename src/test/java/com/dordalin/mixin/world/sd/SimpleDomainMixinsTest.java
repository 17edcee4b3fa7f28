/*
 * Calls the simple-domain and Hollow Wicker Basket mixin handlers directly with TestSupport's
 * inject and invoke, on players and mobs from DomainTestSupport. The press helper follows Mixin's
 * order for the key-press procedure: the HEAD handler runs first, and the RETURN handler runs only
 * if HEAD did not cancel. The hooks share state through two persistent-data flags, PRESS_G for a
 * held key and JJA_HWB_KEY_MODE for the basket, and through the amplifier and remaining duration
 * of the SIMPLE_DOMAIN effect. Each test therefore sets these before calling the handler it
 * checks. The radius hooks of three mixins are run from one table, so all three are held to the
 * same formula.
 */
package com.dordalin.mixin.world.sd;

import static com.dordalin.TestSupport.inject;
import static com.dordalin.TestSupport.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.entity.technique.SimpleDomainCounterRangeProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Simple domain and Hollow Wicker Basket: key press and release, radius, duration, counter range. */
class SimpleDomainMixinsTest {
    /**
     * Handler class for the key-press hooks, called by name through press() and directly by the
     * tests.
     */
    private static final Class<?> PRESS = KeySimpleDomainOnKeyPressedProcedureMixin.class;
    /**
     * Handler class for the per-tick simple-domain hooks: held-key top-up, radius, entity query
     * and particle count.
     */
    private static final Class<?> TICK = SimpleDomainOnEffectActiveTickProcedureMixin.class;

    private static ServerLevel level() {
        return DomainTestSupport.overworld();
    }

    private static MobEffect sd() {
        return JujutsucraftModMobEffects.SIMPLE_DOMAIN.get();
    }

    /**
     * Writes the same value to PlayerCursePowerFormer and PlayerCursePower and returns the
     * capability object, so a test can read PlayerCursePowerChange from it later; the player must
     * carry the capability, because orElse(null) would leave nothing to write to.
     */
    private static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p, double power) {
        JujutsucraftModVariables.PlayerVariables v = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        v.PlayerCursePowerFormer = power;
        v.PlayerCursePower = power;
        return v;
    }

    /**
     * Performs one key press at the player's own position and returns the HEAD callback, so
     * callers can see whether the press was taken over.
     */
    private static CallbackInfo press(ServerPlayer p) {
        CallbackInfo ci = inject(PRESS, "jja$onHead", level(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
        // Mixin skips the RETURN handlers when HEAD cancels.
        if (!ci.isCancelled()) inject(PRESS, "jja$onReturn", level(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
        return ci;
    }

    // KeySimpleDomainOnKeyPressed/ReleasedProcedureMixin: a press holds the key and counts a new simple domain; a press while
    // it is up keeps it without a new count; the release lets go.
    @Test
    void pressCountsNewSimpleDomainAndReleaseLetsGo() {
        ServerPlayer p = DomainTestSupport.player("sdk");
        int used = PlayerPersistentData.getSimpleDomainUsed(p);
        // HEAD is called directly instead of through press(), so the test can apply the effect
        // itself between HEAD and RETURN, doing the host procedure's part.
        CallbackInfo head = inject(PRESS, "jja$onHead", level(), 0.0, 0.0, 0.0, p);
        assertFalse(head.isCancelled());
        assertTrue(p.getPersistentData().m_128471_("PRESS_G"));
        p.m_7292_(new MobEffectInstance(sd(), 120, 1, true, true));          // what the host procedure grants
        inject(PRESS, "jja$onReturn", level(), 0.0, 0.0, 0.0, p);
        // RETURN counts the newly started simple domain, so the used count goes from N to N + 1.
        assertEquals(used + 1, PlayerPersistentData.getSimpleDomainUsed(p));

        // With the effect already up, HEAD cancels, so RETURN never runs, the count stays at N + 1
        // and the effect is kept.
        assertTrue(press(p).isCancelled());
        assertEquals(used + 1, PlayerPersistentData.getSimpleDomainUsed(p));
        assertNotNull(p.m_21124_(sd()));

        // The release handler's HEAD alone clears PRESS_G.
        inject(KeySimpleDomainOnKeyReleasedProcedureMixin.class, "jja$onHead", p);
        assertFalse(p.getPersistentData().m_128471_("PRESS_G"));
    }

    // Sukuna gets the simple domain from the key for 50 energy (free in creative); Falling Blossom takes over the key.
    @Test
    void pressRulesForSukunaAndFallingBlossom() {
        ServerPlayer sukuna = DomainTestSupport.player("sds");
        DomainTestSupport.effect(sukuna, JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 0);
        // With 40 in the energy pool, the first press is refused.
        JujutsucraftModVariables.PlayerVariables v = vars(sukuna, 40);
        press(sukuna);
        assertNull(sukuna.m_21124_(sd()));                                   // 50 or less in the pool: refused
        v = vars(sukuna, 100);
        int used = PlayerPersistentData.getSimpleDomainUsed(sukuna);
        // With 100 in the pool, the press grants SIMPLE_DOMAIN for 120 ticks at amplifier 1 and
        // records a change of -50 on the same variables object.
        press(sukuna);
        assertEquals(120, sukuna.m_21124_(sd()).m_19557_());
        assertEquals(1, sukuna.m_21124_(sd()).m_19564_());
        assertEquals(-50.0, v.PlayerCursePowerChange);
        assertEquals(used + 1, PlayerPersistentData.getSimpleDomainUsed(sukuna));
        sukuna.m_21195_(sd());
        sukuna.f_8941_.m_143473_(GameType.CREATIVE);
        // The effect is removed and the player switched to creative before this press; afterwards
        // the effect is back and the change field still reads -50.
        press(sukuna);
        assertNotNull(sukuna.m_21124_(sd()));
        assertEquals(-50.0, v.PlayerCursePowerChange);

        // Falling Blossom mastery without simple domain mastery: the key starts Falling Blossom instead.
        ServerPlayer fb = DomainTestSupport.player("sdf");
        // fb is given 100 energy so that a lack of energy cannot explain what the press does.
        vars(fb, 100);
        DomainTestSupport.grant(fb, "jujutsucraft", "mastery_falling_blossom_emotion");
        // HEAD cancels, so the host's simple domain never starts, and the Falling Blossom effect
        // is present instead.
        assertTrue(press(fb).isCancelled());
        assertNotNull(fb.m_21124_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get()));
        // Shift while the simple domain is up switches it to Falling Blossom.
        fb.m_21195_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get());
        fb.m_7292_(new MobEffectInstance(sd(), 120, 1));
        fb.m_20260_(true);
        assertTrue(press(fb).isCancelled());
        assertNull(fb.m_21124_(sd()));
        assertNotNull(fb.m_21124_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get()));
    }

    // Hollow Wicker Basket mastery selects the basket for the key, passes the host's mastery check and names the mode.
    @Test
    void hollowWickerBasketMasteryDrivesTheKey() {
        ServerPlayer p = DomainTestSupport.player("sdh");
        // Looks up the player's progress on jujutsucraft:mastery_simple_domain, which the player
        // has not earned; the hook receives this progress object and gives the answer to the
        // host's mastery check.
        AdvancementProgress simpleMastery = p.m_8960_().m_135996_(TestSupport.server().m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "mastery_simple_domain")));
        assertEquals(false, invoke(PRESS, "jja$allowHwbMasteryForSimpleDomainHostCheck", simpleMastery, level(), 0.0, 0.0, 0.0, p));
        DomainTestSupport.grant(p, "dordalin", "mastery_hollow_wicker_basket");
        // Granting dordalin:mastery_hollow_wicker_basket alone turns the answer to true, even
        // though simple-domain mastery is still missing.
        assertEquals(true, invoke(PRESS, "jja$allowHwbMasteryForSimpleDomainHostCheck", simpleMastery, level(), 0.0, 0.0, 0.0, p));

        // HEAD records the basket as the key's mode in JJA_HWB_KEY_MODE, the flag that the radius,
        // start, particle and entity hooks read.
        inject(PRESS, "jja$onHead", level(), 0.0, 0.0, 0.0, p);
        assertTrue(p.getPersistentData().m_128471_("JJA_HWB_KEY_MODE"));
        // Counting the messages first lets the assertion look only at what the two calls below
        // send.
        int before = p.standInMessages().size();
        // Only the simple-domain translation key is swapped for the basket's name, and the literal
        // text in the second call passes through unchanged.
        invoke(PRESS, "jja$replaceSimpleDomainActivationMessage", p, Component.m_237115_("effect.jujutsucraft.simple_domain"), false,
                level(), 0.0, 0.0, 0.0, p);
        invoke(PRESS, "jja$replaceSimpleDomainActivationMessage", p, Component.m_237113_("Something else"), false,
                level(), 0.0, 0.0, 0.0, p);
        assertEquals(List.of("Hollow Wicker Basket", "Something else"),
                p.standInMessages().subList(before, p.standInMessages().size()).stream().map(Component::getString).toList());
    }

    // Radius: SimpleDomainEffectStartedappliedProcedureMixin, SimpleDomainOnEffectActiveTickProcedureMixin and
    // SimpleDomainCounterRangeProcedureMixin (Kusakabe, Iai) all size the domain as min(amplifier / 2, remaining ticks * 0.02).
    @Test
    void radiusFollowsAmplifierAndRemainingTime() {
        ServerPlayer p = DomainTestSupport.player("sdr");
        LivingEntity mob = DomainTestSupport.mob(p.m_20185_(), 64, 20);
        // Each row gives a mixin, a handler name and the cap passed in. The counter hook appears
        // twice, once with the 16 cap and once with the 4 cap.
        Object[][] hooks = {{SimpleDomainEffectStartedappliedProcedureMixin.class, "jja$forceSimpleDomainRadius", 5.0},
                {TICK, "jja$forceSimpleDomainRadius", 5.0}, {SimpleDomainCounterRangeProcedureMixin.class, "jja$syncCounterStartRange", 16.0},
                {SimpleDomainCounterRangeProcedureMixin.class, "jja$syncCounterStartRange", 4.0}};
        for (Object[] h : hooks) {
            Class<?> mixin = (Class<?>) h[0];
            String name = (String) h[1];
            double cap = (Double) h[2];
            p.m_21195_(sd());
            mob.m_21219_();
            // With no SIMPLE_DOMAIN on the entity, the incoming 3.0 is returned unchanged.
            assertEquals(3.0, invoke(mixin, name, 3.0, cap, level(), 0.0, 0.0, 0.0, p), name);      // no simple domain
            p.m_7292_(new MobEffectInstance(sd(), 300, 4));
            // 300 ticks at amplifier 4 gives min(4 / 2, 300 * 0.02) = min(2, 6) = 2.
            assertEquals(2.0, invoke(mixin, name, 3.0, cap, level(), 0.0, 0.0, 0.0, p), name);
            p.m_21195_(sd());
            p.m_7292_(new MobEffectInstance(sd(), 50, 4));
            // 50 ticks at amplifier 4 gives min(2, 50 * 0.02) = min(2, 1) = 1, so near the end of
            // the effect the remaining time sets the limit.
            assertEquals(1.0, invoke(mixin, name, 3.0, cap, level(), 0.0, 0.0, 0.0, p), name);
            mob.m_7292_(new MobEffectInstance(sd(), 300, 2));
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 300, 8));                    // a mob's strength counts
            assertEquals(4.0, invoke(mixin, name, 3.0, cap, level(), 0.0, 0.0, 0.0, mob), name);
            p.getPersistentData().m_128379_("JJA_HWB_KEY_MODE", true);                            // basket: self only
            // With the basket flag set the radius is 0, so the domain covers only its caster.
            assertEquals(0.0, invoke(mixin, name, 3.0, cap, level(), 0.0, 0.0, 0.0, p), name);
            p.getPersistentData().m_128379_("JJA_HWB_KEY_MODE", false);
        }
        // The counter hooks only replace the 4 and 16 caps.
        assertEquals(3.0, invoke(SimpleDomainCounterRangeProcedureMixin.class, "jja$syncCounterStartRange", 3.0, 5.0, level(), 0.0, 0.0, 0.0, p));

        // The start procedure is skipped for the basket.
        assertFalse(inject(SimpleDomainEffectStartedappliedProcedureMixin.class, "jja$cancelRingParticleForHwb", level(), 0.0, 0.0, 0.0, p).isCancelled());
        p.getPersistentData().m_128379_("JJA_HWB_KEY_MODE", true);
        // Once JJA_HWB_KEY_MODE is true the same handler cancels, so the host's start procedure
        // does not run for the basket.
        assertTrue(inject(SimpleDomainEffectStartedappliedProcedureMixin.class, "jja$cancelRingParticleForHwb", level(), 0.0, 0.0, 0.0, p).isCancelled());
    }

    // Duration and tick: holding the key tops the simple domain up every other tick with the hold effects; the basket keeps
    // to its caster and shows only its own particle.
    @Test
    void heldKeyExtendsDurationAndBasketStaysSelfOnly() {
        ServerPlayer p = DomainTestSupport.player("sdt");
        // The top-up happens every other tick, and starting on an even game time makes the first
        // held call land on a tick that tops up and the call after one server tick land on one
        // that does not.
        if (level().m_46467_() % 2 != 0) TestSupport.server().standInTick();
        p.m_7292_(new MobEffectInstance(sd(), 100, 1));
        inject(TICK, "jja$onHead", level(), 0.0, 0.0, 0.0, p);
        assertEquals(100, p.m_21124_(sd()).m_19557_());                       // key not held
        p.getPersistentData().m_128379_("PRESS_G", true);
        inject(TICK, "jja$onHead", level(), 0.0, 0.0, 0.0, p);
        // With the key held, the remaining time goes from 100 to 102, and the hold effects appear:
        // the effect checked at amplifier 30, and COOLDOWN_TIME.
        assertEquals(102, p.m_21124_(sd()).m_19557_());
        assertEquals(30, p.m_21124_(MobEffects.f_19597_).m_19564_());
        assertNotNull(p.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
        // The duration read after this server tick is the baseline, so the effect's own tick-down
        // is left out of the odd-tick comparison.
        TestSupport.server().standInTick();
        int now = p.m_21124_(sd()).m_19557_();
        inject(TICK, "jja$onHead", level(), 0.0, 0.0, 0.0, p);
        assertEquals(now, p.m_21124_(sd()).m_19557_());                       // odd tick

        LivingEntity near = DomainTestSupport.mob(p.m_20185_() + 1, 64, p.m_20189_());
        AABB box = new AABB(p.m_20182_(), p.m_20182_()).m_82400_(3);
        // The first four entries are the entity query the hook wraps, with a predicate that leaves
        // out the player; the last five repeat the procedure's own arguments with p as its entity.
        Object[] query = {level(), LivingEntity.class, box, (java.util.function.Predicate<LivingEntity>) e -> e != p, level(), 0.0, 0.0, 0.0, p};
        // Outside basket mode the query runs as given and returns exactly near.
        assertEquals(List.of(near), invoke(TICK, "jja$preventHwbPropagationToNearbyEntities", query));
        Object particle = JujutsucraftModParticleTypes.PARTICLE_HOLLOW_WICKER_BASKET.get();
        // The 5 after the position is the host's particle count, and the hook's return value
        // replaces it: 0 for the player and the unchanged 5 for the mob.
        assertEquals(0, invoke(TICK, "jja$fixHwbParticleAnchorPosition", level(), particle, 0.0, 0.0, 0.0, 5, 0.5, 0.5, 0.5, 0.0,
                level(), 0.0, 0.0, 0.0, p));                                  // players: no host particles
        assertEquals(5, invoke(TICK, "jja$fixHwbParticleAnchorPosition", level(), particle, 0.0, 0.0, 0.0, 5, 0.5, 0.5, 0.5, 0.0,
                level(), 0.0, 0.0, 0.0, near));                               // mobs keep theirs
        p.getPersistentData().m_128379_("JJA_HWB_KEY_MODE", true);
        // In basket mode the query returns an empty list, so the effect does not spread from the
        // caster to near.
        assertEquals(List.of(), invoke(TICK, "jja$preventHwbPropagationToNearbyEntities", query));
    }
}
