/*
 * Remembers, per player UUID, whether each advancement is done, so repeated checks skip the
 * progress lookup. hasAdvancement fills a two-level map lazily. A logout or any advancement event
 * drops that player's whole inner map, so the next query recomputes from live progress.
 */
package com.dordalin.util;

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
     * The outer key is the player UUID and the inner key the advancement id; both levels are
     * concurrent maps.
     */
    private static final Map<UUID, Map<ResourceLocation, Boolean>> CACHE = new ConcurrentHashMap<>();

    private AdvancementCacheService() {
    }

    /**
     * プレイヤーごとに進捗の完了状態をキャッシュする。
     * キャッシュはログアウト時と進捗獲得時に無効化される。
     */
    public static boolean hasAdvancement(ServerPlayer player, String namespace, String path) {
        // A null player or a null m_20194_() answers false and caches nothing.
        if (player == null || player.m_20194_() == null)
            return false;
        ResourceLocation res = ResourceLocation.fromNamespaceAndPath(namespace, path);
        UUID uuid = player.m_20148_();
        // The inner map is created on the first query for a UUID and lives until invalidate
        // removes it.
        Map<ResourceLocation, Boolean> playerCache = CACHE.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        return playerCache.computeIfAbsent(res, r -> {
            try {
                var advMgr = player.m_20194_().m_129889_();
                Advancement adv = advMgr.m_136041_(r);
                // Done only when the advancement exists and its progress check on this player
                // returns true.
                return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
            } catch (Throwable ignored) {
                // A failed lookup is cached as false too, and stays false until this player's
                // entry is invalidated.
                return false;
            }
        });
    }

    public static void invalidate(UUID uuid) {
        CACHE.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out frees the player's whole entry, so the map does not keep entries for
        // departed players.
        invalidate(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent event) {
        // 進行状況を即時反映するため該当 UUID のみキャッシュを無効化
        invalidate(event.getEntity().m_20148_());
    }
}
