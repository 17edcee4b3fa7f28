package com.dordalin.entity.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.mixin.entity.shikigami.SummonNueProcedureMixin;
import com.dordalin.system.util.PlayerPersistentData;

import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Summon enhancement as the summon procedures' spawn redirect applies it. */
class SummonEnhancementRulesTest {
    private static ServerLevel level() { return TestSupport.server().m_129783_(); }

    /** A Nue as the host made it: max health as given, hurt to three quarters. */
    private static NueEntity nue(double maxHealth) {
        NueEntity nue = JujutsucraftModEntities.NUE.get().m_20615_(level());
        nue.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
        nue.m_21153_((float) (maxHealth * 0.75));
        return nue;
    }

    private static double spawn(NueEntity nue, ServerPlayer megumi) {
        assertTrue((boolean) TestSupport.invoke(SummonNueProcedureMixin.class, "dordalin$spawnAndAutoMountIfRequested",
                level(), nue, level(), 0.0, 0.0, 0.0, megumi));
        assertTrue(level().standInEntities().contains(nue));
        nue.m_146870_();
        return nue.m_21233_();
    }

    // Summon enhancement: with enhancement on, a summon the host has already sized is scaled by the summoner's max
    // health x (Strength level) / (5 x the summon's base health) (100 x 2 / 100 = 2), keeping its health fraction; one
    // the host left at its type's defaults, or any summon of a summoner with enhancement off, is spawned as it is.
    @Test
    void hostSizedSummonScaledBySummonerHealthAndStrength() {
        ServerPlayer megumi = TestSupport.player("enhance");
        megumi.m_21051_(Attributes.f_22276_).m_22100_(100);
        megumi.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1000, 1));
        assertEquals(40.0, spawn(nue(40), megumi), "enhancement off");

        PlayerPersistentData.setSummonEnhancementEnabled(megumi, true);
        NueEntity sized = nue(40);
        assertEquals(80.0, spawn(sized, megumi));
        assertEquals(60.0F, sized.m_21223_());
        assertEquals(20.0, spawn(nue(20), megumi), "left at its defaults by the host");
    }
}
