package com.dordalin.world.domain;

import static com.dordalin.TestSupport.player;
import static com.dordalin.TestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** The domain restriction the teleport commands and summons share. */
class DomainRestrictionRulesTest {
    // Domain restriction: a simple domain or neutralization holds a player as a domain expansion does.
    @Test
    void simpleDomainAndNeutralizationHoldLikeADomain() {
        for (MobEffect hold : List.of(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), JujutsucraftModMobEffects.NEUTRALIZATION.get())) {
            ServerPlayer held = player("held");
            ServerPlayer other = player("heldother");
            held.m_7292_(new MobEffectInstance(hold, 200, 0));
            assertEquals(List.of("You cannot send a teleport request while held by a domain."),
                    type(held, "/tpa " + other.m_36316_().getName()), hold.toString());
        }
    }
}
