// Stand-in for Minecraft's PlayerTeam: a team's scoreboard entries and its name tag visibility.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Set<String> players = new HashSet<>();
    private Visibility visibility = Visibility.ALWAYS;

    public Set<String> m_6809_() { return players; }
    @Override public Visibility m_7468_() { return visibility; }
}
