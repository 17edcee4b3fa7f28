/*
 * A positive tick count stored under JJA_GETO_AUTO_MOUNT_TICKS in a player's persistent data opens
 * an auto-mount window. onPlayerTick lowers the count by one each server tick and removes the key
 * when it reaches zero. While a window is open, onEntityJoinLevel takes each new entity tagged
 * forge:rideable_entity and looks for the nearest player with an open window. If that player is
 * within 4 blocks and the friend numbers agree, the player is made to ride the entity. The window
 * is then cleared, so each window produces at most one mount.
 */
package com.dordalin.logic.technique;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Geto-only: after summoning spirits, attempt to mount them.
 *
 * We do this via a short persistentData tick window.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoSummonAutoMountHandler {

    /**
     * Persistent-data key holding the remaining ticks of a player's auto-mount window. Zero or
     * less means closed.
     */
    private static final String AUTO_MOUNT_TICKS_KEY = "JJA_GETO_AUTO_MOUNT_TICKS";

    /**
     * Only entity types in this tag are considered for mounting.
     */
    private static final TagKey<EntityType<?>> RIDEABLE_ENTITY_TAG =
            TagKey.m_203882_(Registries.f_256939_, ResourceLocation.fromNamespaceAndPath("forge", "rideable_entity"));

    private GetoSummonAutoMountHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_5776_()) return;

        int ticks;
        try {
            ticks = sp.getPersistentData().m_128451_(AUTO_MOUNT_TICKS_KEY);
        } catch (Throwable t) {
            return;
        }

        // There is nothing to count down unless the value is positive.
        if (ticks <= 0) return;

        // Countdown.
        ticks--;
        // Example: a stored 3 becomes 2 and then 1, and on the third tick the key is removed
        // instead of being written as 0.
        if (ticks <= 0) {
            sp.getPersistentData().m_128473_(AUTO_MOUNT_TICKS_KEY);
        } else {
            sp.getPersistentData().m_128405_(AUTO_MOUNT_TICKS_KEY, ticks);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event == null) return;
        Level level = event.getLevel();
        if (level.m_5776_()) return;

        Entity spawned = event.getEntity();
        if (spawned == null) return;

        // Only mount rideable entities.
        try {
            if (spawned.m_6095_() == null || !spawned.m_6095_().m_204039_(RIDEABLE_ENTITY_TAG)) return;
        } catch (Throwable ignored) {
            return;
        }

        // Of the players in this level with an open window, the one closest to the new entity is
        // chosen. Only that player is then tested against the 4-block limit.
        ServerPlayer nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        for (Player p : level.m_6907_()) {
            if (!(p instanceof ServerPlayer sp)) continue;

            int ticks;
            try {
                ticks = sp.getPersistentData().m_128451_(AUTO_MOUNT_TICKS_KEY);
            } catch (Throwable ignored) {
                continue;
            }
            if (ticks <= 0) continue;

            double d2 = sp.m_20280_(spawned);
            if (d2 < nearestDistSq) {
                nearestDistSq = d2;
                nearest = sp;
            }
        }

        if (nearest == null) return;

        // Only mount entities within 4 blocks of the caster.
        if (nearestDistSq > 16.0) return;

        // Ensure it's ours (worker id matches friend num). If missing, allow anyway.
        try {
            double friend = nearest.getPersistentData().m_128459_("friend_num");
            double worker = spawned.getPersistentData().m_128459_("friend_num_worker");
            // Rejects only when both numbers are nonzero and differ by more than 1e-9. If either
            // one is zero, the mount is allowed.
            if (friend != 0.0 && worker != 0.0 && Math.abs(friend - worker) > 1.0e-9) {
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            // When this check fails, no mount happens, but the window is still cleared below.
            if (!nearest.m_20159_()) {
                nearest.m_7998_(spawned, true);
            }
        } catch (Throwable ignored) {
            // If forced mounting fails, still clear so we don't keep retrying.
            try {
                // On failure the window is cleared, so the next spawn does not retry.
                nearest.getPersistentData().m_128473_(AUTO_MOUNT_TICKS_KEY);
            } catch (Throwable ignored2) {
            }
            return;
        }

        try {
            // After a mount or a skipped mount, the window closes, so later spawns are ignored.
            nearest.getPersistentData().m_128473_(AUTO_MOUNT_TICKS_KEY);
        } catch (Throwable ignored) {
        }
    }
}
