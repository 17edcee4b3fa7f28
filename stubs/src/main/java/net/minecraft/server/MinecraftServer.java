// Stand-in for Minecraft's MinecraftServer: its levels, players, game rules, scoreboard, commands, advancements and
// profile cache, ticked by the launcher.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED);

    public MinecraftServer() {
        // A fixed set of four levels is made here, while Minecraft creates its levels from the
        // world's dimension settings.
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_));
        // The host mod's own dimension (from its data pack), where absorbed cursed spirits are kept.
        ResourceKey<Level> spirits = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension"));
        levels.put(spirits, new ServerLevel(this, spirits));
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public PlayerList m_6846_() { return playerList; }
    public GameRules m_129900_() { return gameRules; }
    public Scoreboard m_129896_() { return scoreboard; }
    public GameProfileCache m_129927_() { return profileCache; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public Commands m_129892_() { return commands; }
    public String[] m_7641_() {
        return playerList.m_11314_().stream().map(p -> p.m_36316_().getName()).toArray(String[]::new);
    }

    /** One server tick: the server tick events around every level's tick (which ticks its entities and players). */
    public void standInTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // Only level ticks run between the two events; Minecraft's server tick also runs
        // functions, the network connection and player list updates there.
        for (ServerLevel level : m_129785_()) level.standInTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
