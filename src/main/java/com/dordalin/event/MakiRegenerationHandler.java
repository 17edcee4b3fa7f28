/*
 * On every server player tick end, checks in order the advancement, the technique value -1 in
 * either slot, a maximum cursed power of exactly 0.0, and the current Regeneration effect. The
 * first check that fails ends the work for that player on that tick. When every check passes, a
 * level-0 Regeneration with duration -1 and no particles is passed to m_7292_. This handler never
 * removes the effect.
 */
package com.dordalin.event;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies permanent Regeneration I to Maki hosts (curse technique -1)
 * whose maximum cursed power is 0.0 and who have completed the
 * `jujutsucraft:completely_physically_gifted` advancement.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MakiRegenerationHandler {

    /**
     * Built once and reused on every tick.
     */
    private static final ResourceLocation ADV_ID =
        ResourceLocation.fromNamespaceAndPath("jujutsucraft", "completely_physically_gifted");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player == null) return;

        final Player player = event.player;
        if (player.m_9236_().m_5776_()) return;

        try {
            if (!(player instanceof ServerPlayer sp)) return;
            // Without a server instance the advancement cannot be looked up, so the tick is
            // skipped.
            if (sp.m_20194_() == null) return;

            // Advancement must be completed
            Advancement adv = sp.m_20194_().m_129889_().m_136041_(ADV_ID);
            if (adv == null) return;
            final AdvancementProgress progress = sp.m_8960_().m_135996_(adv);
            if (!progress.m_8193_()) return;

            // Must be a Maki host
            JujutsucraftModVariables.PlayerVariables hostVars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // If the capability is absent, a new PlayerVariables is used instead, and its default
            // technique values decide this check.
            final boolean isMaki =
                    Double.compare(hostVars.PlayerCurseTechnique, -1.0) == 0
                            || Double.compare(hostVars.PlayerCurseTechnique2, -1.0) == 0;
            if (!isMaki) return;

            // Only intervene when cursed power max is exactly 0.0
            try {
                // Double.compare gives 0 only for +0.0, so a player whose maximum is -0.0 or NaN
                // gets no effect.
                if (Double.compare(hostVars.PlayerCursePowerMAX, 0.0) != 0) return;
            } catch (Throwable ignored) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("MakiRegenerationHandler: failed to read hostVars.PlayerCursePowerMAX", ignored);
                }
                return;
            }

            // Skip if the infinite Regeneration I is already active
            MobEffectInstance current = player.m_21124_(MobEffects.f_19605_);
            if (current != null && current.m_19557_() == -1 && current.m_19564_() == 0) return;

            try {
                // Signature: (effect, duration, amplifier, ambient, showParticles, showIcon)
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 0, false, false, false));
            } catch (NoSuchMethodError sigErr) {
                // Fallback signature: (effect, duration, amplifier, ambient, visible)
                try {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 0, false, false));
                } catch (Throwable ignored) {
                    if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                        DordaLinConstants.LOGGER.debug("MakiRegenerationHandler: failed to add 5-arg regen effect", ignored);
                    }
                }
            } catch (Throwable ignored) {
                if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                    DordaLinConstants.LOGGER.debug("MakiRegenerationHandler: failed to add regen effect", ignored);
                }
            }

        } catch (Throwable t) {
            // Outer failures, such as in the advancement lookup, are logged only when debug
            // logging is on, and otherwise dropped.
            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("MakiRegenerationHandler: tick failed", t);
            }
        }
    }
}
