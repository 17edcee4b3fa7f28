/*
 * Tests three hooks by replaying how the woven code would call them. For Domain Amplification,
 * addEffect is rebuilt from its parts: HEAD runs, then the real call or a forced result, then
 * RETURN receives that result. For Zone, the entity is first stored with the start injector, then
 * the capability redirect is called while a counter records how often the update consumer runs,
 * and finally the cleanup injector clears the stored entity. For the Infinity pierce, a fresh
 * LivingAttackEvent goes through the redirect of the host's setCanceled, and the test reads back
 * whether the event stays cancelled. The config value it changes is saved and restored.
 */
package com.dordalin.mixin.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import com.dordalin.MixinSelf;
import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;
import com.dordalin.mixin.combat.WhenEntityAttackedNoSourceEntityProcedureMixin;
import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.util.NonNullConsumer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Domain amplification (LivingEntity.addEffect, Infinity pierce) and Zone (ZoneEffectStartedappliedProcedure). */
class EffectApplyMixinsTest {
    /**
     * The addEffect mixin, whose HEAD and RETURN handlers are run on the entity itself through
     * MixinSelf.
     */
    private static final Class<?> DA = DomainAmplificationApplyMixin.class;

    /** LivingEntity.addEffect as woven: HEAD, the original (or the given result), RETURN with it. */
    private static void addEffect(LivingEntity e, MobEffectInstance inst, Boolean forcedResult) {
        // HEAD runs before the effect is applied, so it sees the entity as it was before the call.
        // RETURN gets its own callback object, as the woven method would give it.
        MixinSelf.invoke(e, DA, "jja$onAddEffectHead", inst, new CallbackInfoReturnable<Boolean>("m_7292_", true));
        // A non-null forcedResult replaces the real call. Passing false makes addEffect report a
        // rejection without adding anything.
        boolean result = forcedResult != null ? forcedResult : e.m_7292_(inst);
        // The result travels as the callback's return value, which is how RETURN tells an accepted
        // add from a rejected one.
        MixinSelf.invoke(e, DA, "jja$onAddEffectReturn", inst, new CallbackInfoReturnable<>("m_7292_", true, result));
    }

    // Domain amplification: a newly added Domain Amplification brings a 5 s cursed technique effect; not when it was
    // already there, rejected, or the technique effect already runs; other effects bring nothing.
    @Test
    void newDomainAmplificationStartsCursedTechnique() {
        LivingEntity mob = DomainTestSupport.mob(-5000, 64, 5000);
        MobEffect da = JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get();
        MobEffect ct = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();
        // Zone is not Domain Amplification, so no cursed technique effect follows.
        addEffect(mob, new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 100), null);
        assertFalse(mob.m_21023_(ct));
        // A forced rejection grants no technique effect. Because the real call is skipped, Domain
        // Amplification also stays absent for the next add.
        addEffect(mob, new MobEffectInstance(da, 100), false);
        assertFalse(mob.m_21023_(ct), "rejected");
        addEffect(mob, new MobEffectInstance(da, 100), null);
        // The first real, accepted add grants a 100-tick technique effect.
        assertEquals(100, mob.m_21124_(ct).m_19557_());
        mob.m_21195_(ct);
        // Domain Amplification is still present from the previous add, so this add at amplifier 1
        // is not new. It grants nothing even though the technique effect was removed.
        addEffect(mob, new MobEffectInstance(da, 100, 1), null);
        assertFalse(mob.m_21023_(ct), "Domain Amplification was already on");

        LivingEntity other = DomainTestSupport.mob(-5000, 64, 5000);
        // The second mob already has a 300-tick technique effect. Adding amplification must leave
        // that duration alone rather than reset it to 100.
        other.m_7292_(new MobEffectInstance(ct, 300));
        addEffect(other, new MobEffectInstance(da, 100), null);
        assertEquals(300, other.m_21124_(ct).m_19557_(), "a running technique effect is kept");
    }

    // Zone: the Zone start skips the capability update while Zone already has 20+ ticks left (only inside execute).
    @Test
    void zoneStartSkipsUpdateWhileZoneRuns() {
        Class<?> mixin = ZoneEffectStartedappliedProcedureMixin.class;
        LivingEntity mob = DomainTestSupport.mob(-5000, 64, 5000);
        // updates counts how often the consumer handed to the redirect actually runs. The
        // LazyOptional always holds a value, so without the hook every call would count.
        AtomicInteger updates = new AtomicInteger();
        NonNullConsumer<Object> update = v -> updates.incrementAndGet();
        LazyOptional<Object> cap = LazyOptional.of(() -> "vars");
        Runnable ifPresent = () -> TestSupport.invoke(mixin, "jja$redirectZoneIfPresentNonNull", cap, update);
        // The stored entity is what the redirect checks. The finally block clears it even if an
        // assertion fails.
        TestSupport.inject(mixin, "jja$storeEntity", (Entity) mob);
        try {
            ifPresent.run();
            assertEquals(1, updates.get(), "no Zone yet");
            // A 20-tick Zone is enough to skip the update.
            mob.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 20));
            ifPresent.run();
            assertEquals(1, updates.get(), "Zone running");
            // After m_19558_ with a 19-tick instance, the test expects fewer than 20 ticks to
            // remain, and the update goes through again.
            mob.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19558_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 19, 1));
            ifPresent.run();
            assertEquals(2, updates.get(), "under 20 ticks left");
        } finally {
            TestSupport.inject(mixin, "jja$cleanup", (Entity) mob);
        }
        // After cleanup there is no stored entity, so even a 200-tick Zone does not stop the
        // update.
        mob.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 200, 2));
        ifPresent.run();
        assertEquals(3, updates.get(), "outside execute");
    }

    /** The host's setCanceled(canceled) on the attack event, through the redirect; true when the hit stays cancelled. */
    private static boolean hit(ServerPlayer attacker, ServerPlayer target, boolean canceled) {
        // The attack event carries a player attack source for 5 damage. Its initial cancel state
        // is whatever the hook leaves it at.
        DamageSource source = attacker.m_269291_().m_269075_(attacker);
        LivingAttackEvent event = new LivingAttackEvent(target, source, 5.0F);
        // The event is passed first as the receiver of setCanceled, next to the host's flag, and
        // again with level, source and target as the procedure's own arguments.
        TestSupport.invoke(WhenEntityAttackedNoSourceEntityProcedureMixin.class, "jjaddon$domainAmplificationInfinityPierce",
                event, canceled, event, target.m_9236_(), source, target);
        return event.isCanceled();
    }

    // Bare hands (or the Itadori arm) under Domain Amplification get through Infinity; a weapon does only with the
    // unarmed-only option off; no amplification, no Infinity or Neutralization keep the host's cancel; an uncancelled hit stays.
    @Test
    void domainAmplificationPiercesInfinity() {
        ServerPlayer attacker = TestSupport.player("mx5da");
        ServerPlayer target = TestSupport.player("mx5inf");
        // The unarmed-only option is global config, so its value is saved here and restored in
        // finally.
        boolean saved = DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.get();
        try {
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(true);
            // A hit the host did not cancel stays uncancelled.
            assertFalse(hit(attacker, target, false), "not cancelled by the host");
            assertTrue(hit(attacker, target, true), "no Infinity: the host's cancel stands");
            target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 200));
            assertTrue(hit(attacker, target, true), "no Domain Amplification");
            attacker.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 200));
            // Amplification on the attacker, Infinity on the target and an empty hand together
            // lift the host's cancel.
            assertFalse(hit(attacker, target, true), "bare hands pierce");

            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
            // While unarmed-only is on, a nail in the main hand counts as armed and the cancel
            // stands.
            assertTrue(hit(attacker, target, true), "armed");
            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "itadori_arm"))));
            assertFalse(hit(attacker, target, true), "the Itadori arm counts as unarmed");
            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(false);
            // Still holding the nail, the hit pierces once unarmed-only is off.
            assertFalse(hit(attacker, target, true), "unarmed-only off");

            target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.NEUTRALIZATION.get(), 200));
            // Neutralization on the target keeps the cancel even with unarmed-only off.
            assertTrue(hit(attacker, target, true), "Neutralization never pierces");
        } finally {
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(saved);
        }
    }
}
