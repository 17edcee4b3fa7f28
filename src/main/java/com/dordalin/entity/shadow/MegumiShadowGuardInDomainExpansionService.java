/*
 * Keeps a short shadow effect on a Megumi player who has completed the megumi_shadow advancement,
 * while that player has the domain expansion and guard effects and lacks the unstable effect. On
 * every second tick, at the start phase, the checks run in order and the effect is reapplied for 5
 * ticks, so it lasts only while the conditions keep holding. Persistent-data tags mark a domain
 * clash, and during one the effect is removed unless a stored win deadline is still ahead of the
 * game time.
 */
package com.dordalin.entity.shadow;

import com.dordalin.entity.technique.TechniqueRoleService;
import com.dordalin.system.init.DordaLinModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MegumiShadowGuardInDomainExpansionService {
    private MegumiShadowGuardInDomainExpansionService() {}

    private static final ResourceLocation MEGUMI_SHADOW_ADV =
            ResourceLocation.fromNamespaceAndPath("dordalin", "megumi_shadow");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null) return;
        if (event.phase != TickEvent.Phase.START) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        // Runs only on even tick counts. The 5-tick effect applied below outlasts the 2-tick gap,
        // so it does not lapse between refreshes.
        if ((player.f_19797_ % 2) != 0) return;

        if (!TechniqueRoleService.isMegumi(player)) return;
        if (!hasMegumiShadowAdvancement(player)) return;

        MobEffect unstable = JujutsucraftModMobEffects.UNSTABLE.get();
        if (unstable != null && player.m_21023_(unstable)) return;

        MobEffect domainExpansion = JujutsucraftModMobEffects.DOMAIN_EXPANSION.get();
        if (domainExpansion == null || !player.m_21023_(domainExpansion)) return;

        long gameTime = player.m_9236_().m_46467_();
        long winUntil = player.getPersistentData().m_128454_("JJA_DOMAIN_CLASH_WIN_UNTIL_TICK");
        // Example: a stored deadline of 1000 at game time 990 counts as winning. At game time 1000
        // or later it does not, and neither does an absent tag, which reads as 0.
        boolean winningClash = winUntil > gameTime;
        boolean clashActive = player.getPersistentData().m_128471_("Failed")
                && !player.getPersistentData().m_128471_("Cover");

        MobEffect guard = JujutsucraftModMobEffects.GUARD.get();
        if (guard == null || !player.m_21023_(guard)) return;

        MobEffect shadow = DordaLinModMobEffects.SHADOW.get();
        if (shadow == null) return;

        try {
            // A domain clash that is not being won strips the shadow effect
            if (clashActive && !winningClash) {
                if (player.m_21023_(shadow)) player.m_21195_(shadow);
                return;
            }
            // Ambient and visible are false and the icon flag is true. Each pass renews the 5-tick
            // duration.
            player.m_7292_(new MobEffectInstance(shadow, 5, 0, false, false, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports whether the player's progress on megumi_shadow is complete. An unknown id, a missing
     * server or any thrown error counts as not held.
     */
    private static boolean hasMegumiShadowAdvancement(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return false;
        try {
            Advancement adv = player.m_20194_().m_129889_().m_136041_(MEGUMI_SHADOW_ADV);
            if (adv == null) return false;
            AdvancementProgress prog = player.m_8960_().m_135996_(adv);
            return prog.m_8193_();
        } catch (Throwable t) {
            return false;
        }
    }
}
