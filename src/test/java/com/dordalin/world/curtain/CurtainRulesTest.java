package com.dordalin.world.curtain;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.server;
import static com.dordalin.TestSupport.type;
import static com.dordalin.world.curtain.CurtainTest.isCurtain;
import static com.dordalin.world.curtain.CurtainTest.passes;
import static com.dordalin.world.curtain.CurtainTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rules: how the curtain's shell is built and taken down, and who passes it. */
class CurtainRulesTest {
    @AfterEach
    void removeCurtain() {
        CurtainService.removeCurtain(server().m_129783_());
    }

    // Shell building: deploying costs 5 cursed energy per block of radius; a solid block in the shell is kept, and
    // its cell is filled once it is cleared; holding the key again for a second takes the curtain down.
    @Test
    void solidCellKeptUntilClearedAndHoldingAgainRemoves() {
        ServerPlayer caster = player("shell");
        caster.m_6021_(6000.5, 64, -6000.5);
        type(caster, "/jja set curtain_radius 4");
        JujutsucraftModVariables.PlayerVariables vars =
                caster.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        vars.PlayerCursePower = 1000;
        vars.PlayerCursePowerChange = 0;
        BlockPos solid = caster.m_20183_().m_7918_(-4, 0, 0);
        server().m_129783_().m_46597_(solid, Blocks.f_50440_.m_49966_());
        caster.getPersistentData().m_128379_("jja.curtain_press", true);
        tick(60 + 14);
        assertTrue(caster.m_21023_(DordaLinModMobEffects.CURTAIN.get()));
        assertEquals(-20.0, vars.PlayerCursePowerChange);
        assertTrue(isCurtain(caster.m_20183_().m_7918_(4, 0, 0)));
        assertTrue(server().m_129783_().m_8055_(solid).m_60713_(Blocks.f_50440_), "not replaced");

        server().m_129783_().m_46597_(solid, Blocks.f_50016_.m_49966_());
        tick(CurtainService.DEFERRED_FILL_DELAY_TICKS + 1);
        assertTrue(isCurtain(solid));

        caster.getPersistentData().m_128379_("jja.curtain_press", true);
        tick(19);
        assertTrue(CurtainSavedData.get(caster.m_9236_()).isActive());
        tick(2);
        assertFalse(CurtainSavedData.get(caster.m_9236_()).isActive());
        assertFalse(isCurtain(solid));
    }

    // Pass-through: a strong physical gift (Physical Gifted amplifier 4 or more) passes even a player the caster
    // targets; a weaker one does not.
    @Test
    void strongPhysicalGiftPassesEvenWhenTargeted() {
        ServerPlayer caster = CurtainTest.deployCurtain("gifted");
        BlockPos wall = CurtainSavedData.get(caster.m_9236_()).getCenterPos().m_7918_(0, 0, -4);
        ServerPlayer target = player("giftedtarget");
        type(caster, "/jja set attack_target " + target.m_36316_().getName());
        target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 200, 3));
        assertFalse(passes(target, wall));
        target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), 200, 4));
        assertTrue(passes(target, wall));
    }
}
