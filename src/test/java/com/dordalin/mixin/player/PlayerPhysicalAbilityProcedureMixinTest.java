/*
 * Runs the hooks of PlayerPhysicalAbilityProcedureMixin by reflection through TestSupport. Each
 * hook gets the arguments its host method would receive, and the test then checks the player's
 * state or the returned value. Player capability fields such as level and techniques are written
 * directly before each call, together with worn or held items, granted advancements and ground
 * state. The health test brackets its middle calls between the HEAD and RETURN injectors, because
 * the rounding redirect uses the level formula only while execute is running.
 */
package com.dordalin.mixin.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dordalin.TestSupport;
import com.dordalin.mixin.DomainTestSupport;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Physical ability: the hooks on the host's PlayerPhysicalAbilityProcedure (health, armour, step height, flight). */
class PlayerPhysicalAbilityProcedureMixinTest {
    /**
     * Every TestSupport call names this class as the holder of the hook methods under test.
     */
    private static final Class<?> MIXIN = PlayerPhysicalAbilityProcedureMixin.class;
    /**
     * Whole command strings are compared, so only the formatted amplifier can differ between
     * expected and actual.
     */
    private static final String BOOST = "effect give @s minecraft:health_boost infinite %d true";

    /**
     * With orElse(null), a player without the capability fails at the first field write instead of
     * silently skipping the setup.
     */
    private static JujutsucraftModVariables.PlayerVariables vars(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Builds an END-phase player tick event for this player and hands it to the named injector as
     * its only argument.
     */
    private static void tick(ServerPlayer p, String injector) {
        TestSupport.inject(MIXIN, injector, new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
    }

    // The health boost follows the player's level (min(level/3, 4), level/2 - 1 from 19) and never lowers the host's;
    // Hanami wearing her eye gets +4 past the armour cap of 30 and +0.5 past 20, everyone else keeps the caps,
    // other minimums stay; the fifth rounding (health) uses the level formula while execute runs.
    @Test
    void healthAndArmourFollowTheLevelAndHanamisEye() {
        ServerPlayer p = TestSupport.player("mx5physical");
        vars(p).PlayerLevel = 19;
        String boost = "jjaddon$modifyHealthBoostArg";
        // At level 19 the hook turns the host's amplifier of 0 into 9.
        assertEquals(String.format(BOOST, 9), TestSupport.invoke(MIXIN, boost, p.m_20203_(), String.format(BOOST, 0)));
        vars(p).PlayerLevel = 9;
        // At level 9 the amplifier is 9 / 3 = 3, which is under the cap of 4.
        assertEquals(String.format(BOOST, 3), TestSupport.invoke(MIXIN, boost, p.m_20203_(), String.format(BOOST, 0)));
        // The host already asks for 5, which is above the level-9 value of 3, so the host's larger
        // amplifier is kept.
        assertEquals(String.format(BOOST, 5), TestSupport.invoke(MIXIN, boost, p.m_20203_(), String.format(BOOST, 5)));

        String min = "jjaddon$ignoreArmorClamp";
        String round = "jjaddon$redirectRoundForHealth";
        // Level 30 and technique 14 are set before the HEAD injector runs, so the hook is in its
        // inside-execute state for the checks that follow.
        vars(p).PlayerLevel = 30;
        vars(p).PlayerCurseTechnique = 14;
        TestSupport.inject(MIXIN, "jjaddon$onPhysicalHead", null, p);
        try {
            // The value 35 is above the bound of 30, and without the helmet the plain minimum of
            // 30 comes back.
            assertEquals(30.0, TestSupport.invoke(MIXIN, min, 35.0, 30.0), "no eye: the vanilla cap");
            p.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.HANAMI_EYE_HELMET.get()));
            // With the eye worn, the value 28 against the bound 30 comes back as 32, four over the
            // armour cap.
            assertEquals(32.0, TestSupport.invoke(MIXIN, min, 28.0, 30.0));
            // Against the bound of 20, the value 10 comes back as 10.5.
            assertEquals(10.5, TestSupport.invoke(MIXIN, min, 10.0, 20.0));
            // The bound 3 is neither cap, so the plain minimum of 5 and 3 is returned.
            assertEquals(3.0, TestSupport.invoke(MIXIN, min, 5.0, 3.0), "other minimums");
            // A second technique of 21 turns the bonus off, even though the first technique is
            // still 14.
            vars(p).PlayerCurseTechnique2 = 21;
            assertEquals(28.0, TestSupport.invoke(MIXIN, min, 28.0, 30.0), "Itadori in either slot is not Hanami");
            // Inside execute, 2.4 rounds to 14 through the level formula instead of the ordinary
            // rounding to 2.
            assertEquals(14L, TestSupport.invoke(MIXIN, round, 2.4));
        } finally {
            // The RETURN hook runs in finally, so the check after the block sees execute as
            // finished even if an assertion here fails.
            TestSupport.inject(MIXIN, "jjaddon$onPhysicalReturn", null, p);
        }
        assertEquals(2L, TestSupport.invoke(MIXIN, round, 2.4), "outside execute");
    }

    // A sorcerer sprinting steps 1.25 blocks, back to 0.6 when not; non-sorcerers are left alone.
    @Test
    void sprintingSorcerersStepHigher() {
        ServerPlayer p = TestSupport.player("mx5step");
        // The player is set sprinting from the start, so the first tick isolates the technique
        // check.
        p.m_6858_(true);
        tick(p, "jjaddon$updateStepHeight");
        // The technique is still the default, so the step height stays at its default of 0.6.
        assertEquals(0.6F, p.getStepHeight(), "no technique");
        vars(p).PlayerCurseTechnique = 3;
        tick(p, "jjaddon$updateStepHeight");
        assertEquals(1.25F, p.getStepHeight());
        p.m_6858_(false);
        tick(p, "jjaddon$updateStepHeight");
        assertEquals(0.6F, p.getStepHeight());
    }

    // On the ground, Gojo (Six Eyes and gojo_levitation), Okkotsu with Uro copied, or anyone holding Hiten keep a
    // short flight effect (10 more ticks, at most 60) and lose fall damage; without them nothing.
    @Test
    void flightForGojoOkkotsuAndHiten() {
        ServerPlayer gojo = TestSupport.player("mx5gojo");
        MobEffect fly = JujutsucraftModMobEffects.FLY_EFFECT.get();
        String tail = "jjaddon$onPlayerTickTail";
        gojo.m_6853_(true);
        vars(gojo).PlayerCurseTechnique = 2;
        vars(gojo).FlagSixEyes = true;
        tick(gojo, tail);
        assertFalse(gojo.m_21023_(fly), "no gojo_levitation");
        DomainTestSupport.grant(gojo, "dordalin", "gojo_levitation");
        gojo.f_19789_ = 5;
        tick(gojo, tail);
        // The first grounded tick gives the fly effect 10 ticks and also resets the fall distance
        // of 5 to zero.
        assertEquals(10, gojo.m_21124_(fly).m_19557_());
        assertEquals(0.0F, gojo.f_19789_);
        // Six more ticks would add up to 10 + 6 * 10 = 70, but the duration stops at 60.
        for (int i = 0; i < 6; i++) tick(gojo, tail);
        assertEquals(60, gojo.m_21124_(fly).m_19557_());

        ServerPlayer yuta = TestSupport.player("mx5okkotsu");
        yuta.m_6853_(true);
        // Technique 5 alone is not enough; the copied-technique advancement checked next is also
        // required.
        vars(yuta).PlayerCurseTechnique = 5;
        tick(yuta, tail);
        assertFalse(yuta.m_21023_(fly), "Uro not copied");
        DomainTestSupport.grant(yuta, "jujutsucraft", "skill_copy_takako_uro");
        tick(yuta, tail);
        assertEquals(10, yuta.m_21124_(fly).m_19557_());

        ServerPlayer holder = TestSupport.player("mx5hiten");
        // Hiten is placed in the off hand, so holding it in either hand counts.
        holder.m_21008_(InteractionHand.OFF_HAND, new ItemStack(JujutsucraftModItems.HITEN.get()));
        holder.m_6853_(false);
        tick(holder, tail);
        assertFalse(holder.m_21023_(fly), "not on the ground");
        holder.m_6853_(true);
        tick(holder, tail);
        assertEquals(10, holder.m_21124_(fly).m_19557_());
    }
}
