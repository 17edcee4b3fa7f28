// Stand-in for Minecraft's PlayerTeam: a named team of scoreboard entries.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Visibility visibility = Visibility.ALWAYS;

    public PlayerTeam(String name) { this.name = name; }

    public String m_5758_() { return name; }
    public Set<String> m_6809_() { return players; }
    @Override public Visibility m_7468_() { return visibility; }
    public void m_83346_(Visibility visibility) { this.visibility = visibility; }
}
