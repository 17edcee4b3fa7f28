// Stand-in for Minecraft's Team: a scoreboard team's name tag visibility.
package net.minecraft.world.scores;

public abstract class Team {
    public enum Visibility { ALWAYS, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public abstract Visibility m_7468_();
}
