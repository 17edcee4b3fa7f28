package com.dordalin.mixin.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordalin.TestSupport;
import com.dordalin.system.config.DordaLinConfigs;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J42 domain amplification: an attacker under Domain Amplification pierces Infinity (the host cancels the hit). */
class WhenEntityAttackedNoSourceEntityProcedureMixinTest {

    /** The host's setCanceled(canceled) on the attack event, through the redirect; true when the hit stays cancelled. */
    private static boolean hit(ServerPlayer attacker, ServerPlayer target, boolean canceled) {
        DamageSource source = attacker.m_269291_().m_269075_(attacker);
        LivingAttackEvent event = new LivingAttackEvent(target, source, 5.0F);
        TestSupport.invoke(WhenEntityAttackedNoSourceEntityProcedureMixin.class, "jjaddon$domainAmplificationInfinityPierce",
                event, canceled, event, target.m_9236_(), source, target);
        return event.isCanceled();
    }

    // J42: bare hands (or the Itadori arm) under Domain Amplification get through Infinity; a weapon does only with the
    // unarmed-only option off; no amplification, no Infinity or Neutralization keep the host's cancel; an uncancelled hit stays.
    @Test
    void domainAmplificationPiercesInfinity() {
        ServerPlayer attacker = TestSupport.player("mx5da");
        ServerPlayer target = TestSupport.player("mx5inf");
        boolean saved = DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.get();
        try {
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(true);
            assertFalse(hit(attacker, target, false), "not cancelled by the host");
            assertTrue(hit(attacker, target, true), "no Infinity: the host's cancel stands");
            target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 200));
            assertTrue(hit(attacker, target, true), "no Domain Amplification");
            attacker.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), 200));
            assertFalse(hit(attacker, target, true), "bare hands pierce");

            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
            assertTrue(hit(attacker, target, true), "armed");
            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.fromNamespaceAndPath("jujutsucraft", "itadori_arm"))));
            assertFalse(hit(attacker, target, true), "the Itadori arm counts as unarmed");
            attacker.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(JujutsucraftModItems.NAIL.get()));
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(false);
            assertFalse(hit(attacker, target, true), "unarmed-only off");

            target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.NEUTRALIZATION.get(), 200));
            assertTrue(hit(attacker, target, true), "Neutralization never pierces");
        } finally {
            DordaLinConfigs.DOMAIN_AMPLIFICATION_PIERCE_INFINITY_UNARMED_ONLY.set(saved);
        }
    }
}
