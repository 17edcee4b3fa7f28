// Stand-in for Minecraft's ClientLevel: the client's view of the level its player is in.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    private final ServerLevel serverLevel;

    /** A client-side level of the same dimension as the server level it shows. */
    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), true, serverLevel.m_6188_());
        this.serverLevel = serverLevel;
    }

    /** Puts the client's own player in this level. */
    public void standInAddLocalPlayer(LocalPlayer player) {
        entities.add(player);
    }

    /**
     * The local player, then every other player of the server level: the server's own objects
     * (same ids and positions) stand in for the copies the server would send to the client.
     */
    @Override
    public List<Player> m_6907_() {
        List<Player> players = new ArrayList<>(super.m_6907_());
        for (ServerPlayer other : serverLevel.m_6907_()) {
            if (players.stream().noneMatch(p -> p.m_20148_().equals(other.m_20148_()))) {
                players.add(other);
            }
        }
        return players;
    }
}
