// Stand-in for Minecraft's GameProfileCache: profiles of players who have joined, by UUID.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new HashMap<>();

    public void m_10991_(GameProfile profile) { byId.put(profile.getId(), profile); }
    public Optional<GameProfile> m_11002_(UUID uuid) { return Optional.ofNullable(byId.get(uuid)); }
}
