/*
 * Logs, when the server starts, which advancements in the dordalin namespace the server has
 * loaded. It also reports two expected RCT efficiency advancements if they are absent. Both log
 * steps run only when debug logging is enabled in the config. The whole handler is wrapped so that
 * any failure becomes a single warning carrying the exception's simple class name.
 */
package com.dordalin.event;

import com.dordalin.system.config.DordaLinConfigs;
import com.dordalin.system.constant.DordaLinConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdvancementRegistrationChecker {
    private AdvancementRegistrationChecker() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        try {
            MinecraftServer server = event.getServer();
            if (server == null) return;


            // Filled even when debug logging is off, although only the debug branches read it.
            List<ResourceLocation> ours = new ArrayList<>();
            // Collects every loaded advancement id in the dordalin namespace; a failure on one
            // entry is skipped so the rest are still read.
            for (Advancement adv : server.m_129889_().m_136028_()) {
                try {
                    ResourceLocation id = adv.m_138327_();
                    if (id != null && "dordalin".equals(id.m_135827_())) {
                        ours.add(id);
                    }
                } catch (Throwable ignored) {}
            }

            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                DordaLinConstants.LOGGER.debug("Registered dordalin advancements at server start: {}", ours);
            }

            // List.contains below compares ResourceLocation values by equality, so both namespace
            // and path must match exactly for an id to count as present.
            ResourceLocation chosoRct = ResourceLocation.fromNamespaceAndPath("dordalin", "choso_rct_efficiency_enhancement");
            ResourceLocation itadoriRct = ResourceLocation.fromNamespaceAndPath("dordalin", "itadori_rct_efficiency_enhancement");

            if (DordaLinConfigs.ENABLE_DEBUG_LOGGING.get()) {
                if (!ours.contains(chosoRct)) DordaLinConstants.LOGGER.debug("Advancement missing: {}", chosoRct);
                if (!ours.contains(itadoriRct)) DordaLinConstants.LOGGER.debug("Advancement missing: {}", itadoriRct);
            }
        } catch (Throwable t) {
            // Only the exception's simple class name is logged; its message and stack trace are
            // dropped.
            DordaLinConstants.LOGGER.warn("AdvancementRegistrationChecker failed: {}", t.getClass().getSimpleName());
        }
    }
}
