// Stand-in for Minecraft's PlayerList: the players on the server, their login, respawn and broadcast messages.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Map<UUID, Integer> permissionLevels = new java.util.HashMap<>();
    private final java.util.Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new java.util.HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The permission level a player's commands run with: 4 for an op, otherwise 0. */
    public int standInPermissionLevel(ServerPlayer player) { return permissionLevels.getOrDefault(player.m_20148_(), 0); }
    public void standInSetPermissionLevel(ServerPlayer player, int level) { permissionLevels.put(player.m_20148_(), level); }

    /** getPlayerAdvancements: one progress record per player UUID, kept across respawns and given to the current player object. */
    public net.minecraft.server.PlayerAdvancements standInAdvancements(ServerPlayer player) {
        net.minecraft.server.PlayerAdvancements a = advancements.computeIfAbsent(player.m_20148_(), k -> new net.minecraft.server.PlayerAdvancements(player));
        a.standInSetPlayer(player);
        return a;
    }

    /** Logs a player in to the overworld at the world spawn, as the game does for a new player. */
    public ServerPlayer standInLogin(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        server.m_129927_().m_10991_(profile);
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * respawn: the player (dead, or back from the End when keepEverything) is replaced by a new player object with the
     * same profile at the world spawn; Forge's Clone event (wasDeath = !keepEverything) and the respawn event are posted.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_9236_().standInRemove(old);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.m_7678_(0.5, 64.0, 0.5, 0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_213846_(message);
    }

    /** Sends the message to the player's team mates (the player included). */
    public void m_215621_(ServerPlayer player, Component message) {
        net.minecraft.world.scores.Team team = player.m_5647_();
        for (ServerPlayer p : new ArrayList<>(players)) if (team == null ? p == player : p.m_5647_() == team) p.m_213846_(message);
    }

    /** Sends the message to everyone outside the player's team (the player included). */
    public void m_215649_(ServerPlayer player, Component message) {
        net.minecraft.world.scores.Team team = player.m_5647_();
        for (ServerPlayer p : new ArrayList<>(players)) if (p == player || team == null || p.m_5647_() != team) p.m_213846_(message);
    }
}
