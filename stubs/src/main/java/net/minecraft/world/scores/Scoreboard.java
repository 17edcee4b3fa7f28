// Stand-in for Minecraft's Scoreboard: teams and which entry belongs to which team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public PlayerTeam m_83489_(String name) { return teams.get(name); }
    public PlayerTeam m_83500_(String entry) { return teamOf.get(entry); }

    /**
     * This always returns true; the game returns whether the entry was newly added to the team.
     */
    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamOf.put(entry, team);
        if (old != null) old.m_6809_().remove(entry);
        team.m_6809_().add(entry);
        return true;
    }
}
