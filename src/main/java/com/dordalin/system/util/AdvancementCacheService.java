/*
 * Answers whether a server player has completed a given advancement, and remembers each answer per
 * player UUID and advancement id. An answer is computed on first request and reused until the
 * player's whole entry is dropped. That happens on logout or whenever an advancement event fires
 * for the player, so a newly earned advancement does not stay hidden behind an old false.
 */
package com.dordalin.system.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdvancementCacheService {

    /**
     * Two-level concurrent map from player UUID to advancement id to result; false results are
     * cached too, including failed lookups.
     */
    private static final Map<UUID, Map<ResourceLocation, Boolean>> CACHE =
            new ConcurrentHashMap<>();

    private AdvancementCacheService() {
    }

    public static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        // With no server there is nothing to query, so false is returned and nothing is cached.
        if (player == null || player.m_20194_() == null) return false;

        ResourceLocation res = ResourceLocation.fromNamespaceAndPath(namespace, path);

        UUID uuid = player.m_20148_();

        Map<ResourceLocation, Boolean> playerCache =
                CACHE.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());

        // On a cache miss, looks the advancement up by id on the player's server and reports
        // whether the player's progress on it is done; an unknown id yields false.
        return playerCache.computeIfAbsent(res, r -> {
            try {
                Advancement adv = player.m_20194_()
                        .m_129889_()
                        .m_136041_(r);
                return adv != null && player.m_8960_()
                        .m_135996_(adv)
                        .m_8193_();
            } catch (Throwable ignored) {
                // A failure is stored as false and stays that way until the player's entry is next
                // invalidated.
                return false;
            }
        });
    }

    /**
     * Drops every cached answer for the player at once, not just a single advancement id.
     */
    public static void invalidate(UUID uuid) {
        CACHE.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(
            PlayerEvent.PlayerLoggedOutEvent event
    ) {
        invalidate(event.getEntity()
                .m_20148_());
    }

    @SubscribeEvent
    public static void onAdvancement(
            AdvancementEvent event
    ) {
        invalidate(event.getEntity()
                .m_20148_());
    }
}
