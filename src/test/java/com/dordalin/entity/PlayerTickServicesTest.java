/*
 * Drives the per-player tick services through whole server ticks. Each test sets up several
 * players with advancements, persistent-data key flags, capability variables and effects, advances
 * the shared server a few ticks, then checks the effects, flags and messages those services leave.
 * The helpers grant an advancement's criteria, read whether one is done, fetch the jujutsucraft
 * player variables and add effects, so each test only states its inputs. Every player in a test
 * lives on the same server, so one tick batch advances all scenarios at once, and the asserts must
 * be read in tick order.
 */
package com.dordalin.entity;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dordalin.entity.capability.DordaLinVariables;
import com.dordalin.entity.shadow.ShadowCooldownService;
import com.dordalin.system.init.DordaLinModMobEffects;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The per-player server tick services called from DordaLinEventHandler.onPlayerTick. */
class PlayerTickServicesTest {
    /**
     * Awards, one at a time, each criterion named in the player's progress for this advancement,
     * so the advancement ends complete; the advancement is looked up on the server by namespace
     * and path.
     */
    static void award(ServerPlayer p, String ns, String path) {
        Advancement adv = server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        for (String c : p.m_8960_().m_135996_(adv).m_8219_()) p.m_8960_().m_135988_(adv, c);
    }

    /**
     * Reads whether the player's progress on the named advancement is complete, for advancements
     * the services grant on their own, such as the shadow one.
     */
    static boolean done(ServerPlayer p, String ns, String path) {
        Advancement adv = server().m_129889_().m_136041_(ResourceLocation.fromNamespaceAndPath(ns, path));
        return p.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Returns null when the player has no such capability; callers write fields straight into the
     * result, so a missing capability fails as a NullPointerException.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * One step is one full server tick, so n is the number of tick-service runs every player gets.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) server().standInTick();
    }

    /**
     * The duration is in ticks and the amplifier starts at 0; the services read these effects back
     * as their conditions.
     */
    private static void effect(ServerPlayer p, MobEffect effect, int ticks, int amp) {
        p.m_7292_(new MobEffectInstance(effect, ticks, amp));
    }

    // Auto RCT with brain regeneration, brain destruction, the Hollow Wicker Basket key hold, the special-grade
    // double jump, the scheduled shadow cooldown and the Megumi shadow advancement all run on the server's ticks.
    @Test
    void tickServicesRun() {
        MobEffect brain = JujutsucraftModMobEffects.BRAIN_DAMAGE.get();
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        ServerPlayer healer = player("rct");
        // Healer: auto RCT on, 10 health, 500 energy and the second RCT advancement, with 1000
        // ticks of Brain Damage for regeneration to shorten.
        PlayerPersistentData.setAutoRCT(healer, true);
        healer.m_21153_(10);
        vars(healer).PlayerCursePower = 500;
        award(healer, "jujutsucraft", "reverse_cursed_technique_2");
        effect(healer, brain, 1000, 0);

        // Crusher has the mastery advancement and Unstable and holds the key, so the charge should
        // finish within the 40-tick batch below.
        ServerPlayer crusher = player("brain");
        award(crusher, "dordalin", "rct_brain_destruction");
        effect(crusher, JujutsucraftModMobEffects.UNSTABLE.get(), 1000, 0);
        crusher.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", true);

        ServerPlayer basket = player("hwb");
        basket.getPersistentData().m_128379_("PRESS_G", true);

        ServerPlayer jumper = player("jump");
        award(jumper, "dordalin", "sorcerer_grade_special_3");

        ServerPlayer shadow = player("shadow");
        // Per the asserts, no cooldown exists after two ticks and a 40-tick one exists after the
        // third, so the first argument acts as a delay in ticks.
        ShadowCooldownService.schedule(shadow, 3, 40);

        ServerPlayer megumi = player("megumi");
        // Technique 6 plus the first-grade-semi advancement is the setup under which the shadow
        // advancement is expected to be granted during the run.
        vars(megumi).PlayerCurseTechnique = 6;
        award(megumi, "jujutsucraft", "sorcerer_grade_1_semi");

        ticks(2);
        assertTrue(healer.m_21023_(rct));
        // Plain decay over two ticks would leave 998; requiring less than 968 shows regeneration
        // took at least 30 more ticks off Brain Damage.
        assertTrue(healer.m_21124_(brain).m_19557_() < 1000 - 2 - 30);
        assertFalse(basket.getPersistentData().m_128471_("PRESS_G"));
        assertFalse(shadow.m_21023_(DordaLinModMobEffects.COOLDOWN_TIME_SHADOW.get()));
        ticks(1);
        // The delta of 1 allows the cooldown to have already ticked once by the time it is read.
        assertEquals(40, shadow.m_21124_(DordaLinModMobEffects.COOLDOWN_TIME_SHADOW.get()).m_19557_(), 1);
        MobEffectInstance jump = jumper.m_21124_(ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.fromNamespaceAndPath("jujutsucraft", "double_jump_effect")));
        assertEquals(2, jump.m_19564_());
        // A negative duration here means the effect is set with no end, as for an infinite effect.
        assertTrue(jump.m_19557_() < 0);

        ticks(40);
        assertFalse(crusher.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        // Brain Damage at amplifier 0, with Unstable removed and the key flag cleared, marks a
        // completed destruction.
        assertEquals(0, crusher.m_21124_(brain).m_19564_());
        assertFalse(crusher.getPersistentData().m_128471_("PRESS_BRAIN_DESTRUCTION"));
        assertTrue(done(megumi, "dordalin", "megumi_shadow"));
    }

    // Rules: auto RCT stops at 50 energy or less, drops the effect at full health with no other reason, and a
    // scheduled shadow cooldown is dropped during a domain expansion.
    @Test
    void autoRctAndShadowCooldownRules() {
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        // Low player: exactly 50 energy is at the cutoff; one tick should turn auto RCT off both
        // in persistent data and in the dordalin capability, and release the held M key.
        ServerPlayer low = player("rct");
        PlayerPersistentData.setAutoRCT(low, true);
        low.getPersistentData().m_128379_("PRESS_M", true);
        low.m_21153_(10);
        vars(low).PlayerCursePower = 50;

        // Full player keeps default full health, so the RCT effect added below should be removed.
        ServerPlayer full = player("rct");
        PlayerPersistentData.setAutoRCT(full, true);
        vars(full).PlayerCursePower = 500;
        effect(full, rct, 100, 0);

        ServerPlayer caster = player("shadow");
        // Domain Expansion is active when the one-tick delay runs out, so the schedule is dropped
        // and its delay key reads 0.
        effect(caster, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 0);
        ShadowCooldownService.schedule(caster, 1, 40);

        ticks(1);
        assertFalse(low.m_21023_(rct));
        assertFalse(PlayerPersistentData.getAutoRCT(low));
        assertFalse(low.getCapability(DordaLinVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null).autoRCT);
        assertFalse(low.getPersistentData().m_128471_("PRESS_M"));
        assertFalse(full.m_21023_(rct));
        assertFalse(caster.m_21023_(DordaLinModMobEffects.COOLDOWN_TIME_SHADOW.get()));
        assertEquals(0, caster.getPersistentData().m_128451_("JJA_SHADOW_CD_DELAY"));
    }

    // Rules: brain destruction is refused (once per press) without mastery, blocked for cursed spirits, needs
    // Unstable, and charges twice as fast in the Zone.
    @Test
    void brainDestructionRules() {
        ServerPlayer novice = player("brain");
        novice.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", true);
        // The spirit also lacks mastery yet gets the "can't use" message, so the cursed-spirit
        // check comes before the mastery check.
        ServerPlayer spirit = player("brain");
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        spirit.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", true);
        // Stable has mastery but no Unstable: refused, and no Brain Damage is applied.
        ServerPlayer stable = player("brain");
        award(stable, "dordalin", "rct_brain_destruction");
        stable.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", true);
        // With Zone, ten ticks already yield Brain Damage, where the crusher above was checked
        // only after the 40-tick batch.
        ServerPlayer zoned = player("brain");
        award(zoned, "dordalin", "rct_brain_destruction");
        effect(zoned, JujutsucraftModMobEffects.UNSTABLE.get(), 1000, 0);
        effect(zoned, JujutsucraftModMobEffects.ZONE.get(), 1000, 0);
        zoned.getPersistentData().m_128379_("PRESS_BRAIN_DESTRUCTION", true);

        ticks(10);
        // A single message over ten ticks of a held key shows the refusal is sent once per press,
        // and the charge counter never grows.
        assertEquals(List.of("You have not mastered this technique yet."), texts(novice));
        assertEquals(0, novice.getPersistentData().m_128459_("cnt_brain_destruction"));
        assertEquals(List.of("You can't use that now."), texts(spirit));
        assertFalse(spirit.getPersistentData().m_128471_("PRESS_BRAIN_DESTRUCTION"));
        assertEquals(List.of("You can't use that now."), texts(stable));
        assertNull(stable.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()));
        assertEquals(0, zoned.m_21124_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get()).m_19564_());
    }

    private static List<String> texts(ServerPlayer p) {
        return p.standInMessages().stream().map(c -> c.getString()).filter(s -> !s.isEmpty() && !s.contains("\u25a0")).toList();
    }
}
