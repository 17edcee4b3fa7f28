/*
 * Turns an Itadori player with the Sukuna effect into a spectator who watches through a spawned
 * Sukuna entity, and ends that state when the effect goes or the entity dies. Eating a finger
 * starts it: the entity spawns at the player, and persistent data records an active flag, the
 * entity's UUID and the previous game mode id. Each end-phase tick then keeps the camera on that
 * entity and spawns a replacement when the entity cannot be found. Entity death and cleanup both
 * restore the game mode and camera and remove the three tags, and death also downs or kills the
 * player.
 */
package com.dordalin.entity.sukuna;

import com.dordalin.entity.revive.ReviveService;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dordalin", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SukunaSpectateService {
    private SukunaSpectateService() {}

    /**
     * Starts spectating only for a server-side Itadori player who has the Sukuna effect, is not
     * flagged by f_35937_ in their abilities and is not already spectating. A failed spawn leaves
     * no tags set.
     */
    public static void onItadoriFingerEaten(ServerPlayer player) {
        if (player == null) return;
        if (player.m_9236_().m_5776_()) return;
        if (!isItadoriPlayer(player)) return;
        try {
            if (player.m_150110_().f_35937_) return;
        } catch (Throwable ignored) {
        }
        if (!hasSukunaEffect(player)) return;

        try {
            if (player.getPersistentData().m_128471_("JJA_SUKUNA_SPECTATE_ACTIVE")) return;
        } catch (Throwable ignored) {
        }

        Entity spawned = spawnSukunaEntity(player);
        if (spawned == null) return;

        try {
            // The game mode is stored before the switch to spectator so that cleanup can restore
            // it. If writing these tags throws, the camera is still applied.
            player.getPersistentData().m_128379_("JJA_SUKUNA_SPECTATE_ACTIVE", true);
            player.getPersistentData().m_128362_("JJA_SUKUNA_SPECTATE_ENTITY_UUID", spawned.m_20148_());

            int gm = getGameModeId(player);
            player.getPersistentData().m_128405_("JJA_SUKUNA_SPECTATE_ORIG_GAMEMODE", gm);
        } catch (Throwable ignored) {
        }

        applySpectatorCamera(player, spawned);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null) return;
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        boolean active = false;
        try {
            active = player.getPersistentData().m_128471_("JJA_SUKUNA_SPECTATE_ACTIVE");
        } catch (Throwable ignored) {
            active = false;
        }
        if (!active) return;

        // Losing the Sukuna effect ends spectating even when the camera entity still exists.
        if (!hasSukunaEffect(player)) {
            cleanupSpectate(player);
            return;
        }

        // Respawn the camera entity if it is no longer found
        Entity camera = getTrackedEntity(player);
        // The lookup searches only the player's current level. An entity in another level also
        // counts as missing: it is discarded wherever it stands, and a new one is spawned.
        if (camera == null) {
            discardTrackedInAnyLevel(player);
            camera = spawnSukunaEntity(player);
            if (camera != null) {
                try {
                    player.getPersistentData().m_128362_("JJA_SUKUNA_SPECTATE_ENTITY_UUID", camera.m_20148_());
                } catch (Throwable ignored) {
                }
            }
        }

        if (camera != null) {
            // Runs on every tick while spectating is active; it sets spectator mode only when the
            // mode differs and points the camera at the entity again.
            applySpectatorCamera(player, camera);
        }
    }

    /**
     * Ends spectating for each player in this level whose stored UUID matches the dead entity.
     * Players in other levels, inactive players and players with no stored UUID are skipped.
     */
    public static void onSukunaEntityDeath(ServerLevel level, Entity entity) {
        if (level == null || entity == null) return;
        UUID deadId = entity.m_20148_();

        for (ServerPlayer player : level.m_6907_()) {
            if (player == null) continue;
            boolean active = false;
            try {
                active = player.getPersistentData().m_128471_("JJA_SUKUNA_SPECTATE_ACTIVE");
            } catch (Throwable ignored) {
                active = false;
            }
            if (!active) continue;

            UUID tracked;
            try {
                if (!player.getPersistentData().m_128403_("JJA_SUKUNA_SPECTATE_ENTITY_UUID")) continue;
                tracked = player.getPersistentData().m_128342_("JJA_SUKUNA_SPECTATE_ENTITY_UUID");
            } catch (Throwable ignored) {
                continue;
            }

            if (tracked == null || !tracked.equals(deadId)) continue;

            try {
                // Moves the player out of spectator mode first. Cleanup later resets the game mode
                // to the stored original.
                player.m_143403_(GameType.SURVIVAL);
            } catch (Throwable ignored) {
            }

            // With revive enabled and a revive left the player is downed instead of killed.
            if (ReviveService.isEnabled(player) && ReviveService.getReviveRemaining(player) > 0) {
                try {
                    ReviveService.enterDowned(player);
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    // If kill throws, the fallback deals Float.MAX_VALUE damage from one of the
                    // player's own damage sources.
                    player.m_6074_();
                } catch (Throwable ignored) {
                    try {
                        player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
                    } catch (Throwable ignored2) {
                    }
                }
            }

            // Cleanup runs after either branch, and it also discards the dead entity if the entity
            // can still be found by its UUID.
            cleanupSpectate(player);
        }
    }

    /**
     * Spawns a Sukuna entity at the player's position and rotation in the player's current level.
     * Returns null when that level is not a ServerLevel, when creation returns null or when
     * anything throws.
     */
    private static Entity spawnSukunaEntity(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return null;
        try {
            EntityType<?> type = JujutsucraftModEntities.SUKUNA.get();
            Entity spawned = type.m_20615_(level);
            if (spawned == null) return null;
            spawned.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(),
                    player.m_146909_());
            level.m_7967_(spawned);
            return spawned;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Switches to spectator only when the player is not already in it, then sets the camera. Each
     * step is guarded on its own, so a failure in one does not block the other.
     */
    private static void applySpectatorCamera(ServerPlayer player, Entity camera) {
        if (player == null || camera == null) return;
        try {
            GameType current = player.f_8941_.m_9290_();
            if (current != GameType.SPECTATOR) {
                player.m_143403_(GameType.SPECTATOR);
            }
        } catch (Throwable ignored) {
        }

        try {
            player.m_9213_(camera);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Discards the tracked entity if it is in the player's current level, restores the stored game
     * mode, points the camera back at the player and removes all three tags.
     */
    private static void cleanupSpectate(ServerPlayer player) {
        if (player == null) return;

        Entity tracked = getTrackedEntity(player);
        if (tracked != null) {
            try {
                tracked.m_146870_();
            } catch (Throwable ignored) {
            }
        }

        try {
            GameType restore = GameType.SURVIVAL;
            // A missing tag reads as 0, the survival id, so a player with no stored mode returns
            // to survival.
            int gm = player.getPersistentData().m_128451_("JJA_SUKUNA_SPECTATE_ORIG_GAMEMODE");
            GameType byId = GameType.m_46393_(gm);
            if (byId != null) restore = byId;
            GameType current = player.f_8941_.m_9290_();
            if (current != restore) {
                player.m_143403_(restore);
            }
        } catch (Throwable ignored) {
        }

        try {
            player.m_9213_(player);
        } catch (Throwable ignored) {
        }

        try {
            player.getPersistentData().m_128473_("JJA_SUKUNA_SPECTATE_ACTIVE");
            player.getPersistentData().m_128473_("JJA_SUKUNA_SPECTATE_ENTITY_UUID");
            player.getPersistentData().m_128473_("JJA_SUKUNA_SPECTATE_ORIG_GAMEMODE");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks up the stored UUID only in the player's current ServerLevel. Returns null when there
     * is no UUID, no server level or no matching entity there.
     */
    private static Entity getTrackedEntity(ServerPlayer player) {
        if (player == null) return null;
        if (!(player.m_9236_() instanceof ServerLevel level)) return null;
        UUID uuid;
        try {
            if (!player.getPersistentData().m_128403_("JJA_SUKUNA_SPECTATE_ENTITY_UUID")) return null;
            uuid = player.getPersistentData().m_128342_("JJA_SUKUNA_SPECTATE_ENTITY_UUID");
        } catch (Throwable ignored) {
            return null;
        }
        try {
            return level.m_8791_(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches every server level for the stored UUID and discards each match, so a stale entity
     * left in another level is removed before a replacement spawns.
     */
    private static void discardTrackedInAnyLevel(ServerPlayer player) {
        try {
            if (!player.getPersistentData().m_128403_("JJA_SUKUNA_SPECTATE_ENTITY_UUID")) return;
            UUID uuid = player.getPersistentData().m_128342_("JJA_SUKUNA_SPECTATE_ENTITY_UUID");
            for (ServerLevel other : player.m_20194_().m_129785_()) {
                Entity old = other.m_8791_(uuid);
                if (old != null) old.m_146870_();
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasSukunaEffect(ServerPlayer player) {
        try {
            MobEffect sukuna = JujutsucraftModMobEffects.SUKUNA_EFFECT.get();
            return sukuna != null && player.m_21023_(sukuna);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Technique values are doubles compared exactly against 21.0. A player without the capability
     * yields false.
     */
    private static boolean isItadoriPlayer(ServerPlayer player) {
        if (player == null) return false;
        try {
            // Technique id 21 in either slot marks Itadori
            return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(vars -> Double.compare(vars.PlayerCurseTechnique, 21.0) == 0
                            || Double.compare(vars.PlayerCurseTechnique2, 21.0) == 0)
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Falls back to the survival id if reading the current game mode throws.
     */
    private static int getGameModeId(ServerPlayer player) {
        try {
            return player.f_8941_.m_9290_().m_46392_();
        } catch (Throwable ignored) {
            return GameType.SURVIVAL.m_46392_();
        }
    }
}
