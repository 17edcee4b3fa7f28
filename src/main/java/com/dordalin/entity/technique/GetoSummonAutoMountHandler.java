/*
 * Lets a player ride a rideable entity that spawns within a short window after a per-player tick
 * counter is set in persistent data. The tick handler counts that window down by one each
 * end-of-tick and removes the key at zero. The join handler reads the same key to choose a
 * candidate rider. The key is removed once a mount is tried, whether it succeeds, fails, or the
 * player is already riding. A friend-number mismatch or a distance over 4 blocks leaves it in
 * place to expire.
 */
package com.dordalin.entity.technique;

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
 * Auto-mounts the player onto a newly spawned rideable entity while flagged via
 * {@code JJA_GETO_AUTO_MOUNT_TICKS}.
 *
 * Picks the nearest flagged player within 4 blocks and skips the mount when both
 * {@code friend_num} and {@code friend_num_worker} are set and differ.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoSummonAutoMountHandler {

    private static final TagKey<EntityType<?>> RIDEABLE_ENTITY_TAG = TagKey.m_203882_(
            Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("forge", "rideable_entity")
    );

    private GetoSummonAutoMountHandler() {
    }

    // Counts the auto-mount window down and clears the flag once it expires.
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.m_9236_().m_5776_()) {
            return;
        }

        int ticks = 0;
        try {
            // A missing key reads as 0, so players without the flag return here.
            ticks = sp.getPersistentData().m_128451_("JJA_GETO_AUTO_MOUNT_TICKS");
        } catch (Throwable ignored) {
            return;
        }
        if (ticks <= 0) {
            return;
        }

        // For example, a stored 3 becomes 2 and is written back, while a stored 1 becomes 0 and
        // the key is removed.
        if (--ticks <= 0) {
            sp.getPersistentData().m_128473_("JJA_GETO_AUTO_MOUNT_TICKS");
        } else {
            sp.getPersistentData().m_128405_("JJA_GETO_AUTO_MOUNT_TICKS", ticks);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }

        Level level = event.getLevel();
        if (level.m_5776_()) {
            return;
        }

        Entity spawned = event.getEntity();
        if (spawned == null) {
            return;
        }
        try {
            // Only entity types in the forge rideable_entity tag are considered. A failing tag
            // lookup rejects the entity.
            if (spawned.m_6095_() == null || !spawned.m_6095_().m_204039_(RIDEABLE_ENTITY_TAG)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        ServerPlayer nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // Scans every player in the level with a positive counter and keeps the closest by squared
        // distance to the spawned entity.
        for (Player p : level.m_6907_()) {
            if (!(p instanceof ServerPlayer sp)) {
                continue;
            }
            int ticks;
            try {
                ticks = sp.getPersistentData().m_128451_("JJA_GETO_AUTO_MOUNT_TICKS");
            } catch (Throwable ignored) {
                continue;
            }
            if (ticks <= 0) {
                continue;
            }

            double d2 = sp.m_20280_(spawned);
            if (d2 < nearestDistSq) {
                nearestDistSq = d2;
                nearest = sp;
            }
        }

        if (nearest == null) {
            return;
        }
        // Squared distance is compared with 16, i.e. 4 blocks.
        if (nearestDistSq > (4.0 * 4.0)) {
            return;
        }

        try {
            double friend = nearest.getPersistentData().m_128459_("friend_num");
            double worker = spawned.getPersistentData().m_128459_("friend_num_worker");
            // The small tolerance compares the two stored doubles as equal when they differ only
            // by rounding. A zero on either side allows the mount.
            if (friend != 0.0 && worker != 0.0 && Math.abs(friend - worker) > 1e-9) {
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            // Passing true forces the ride even where normal riding checks would refuse. A player
            // already riding something is not moved but still loses the flag below.
            if (!nearest.m_20159_()) {
                nearest.m_7998_(spawned, true);
            }
        } catch (Throwable t) {
            try {
                // A failed mount also clears the flag, so one spawn cannot retry the same player.
                nearest.getPersistentData().m_128473_("JJA_GETO_AUTO_MOUNT_TICKS");
            } catch (Throwable ignored) {
            }
            return;
        }

        try {
            nearest.getPersistentData().m_128473_("JJA_GETO_AUTO_MOUNT_TICKS");
        } catch (Throwable ignored) {
        }
    }
}
