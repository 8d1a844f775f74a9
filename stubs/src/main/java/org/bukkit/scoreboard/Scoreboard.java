// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName, RenderType renderType);
    Objective getObjective(DisplaySlot slot);
    Team registerNewTeam(String name);
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
}
