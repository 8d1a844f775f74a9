// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.RenderType;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, Tm> teams = new LinkedHashMap<>();

    private final class Obj implements Objective {
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private Component displayName;
        private DisplaySlot slot;

        Obj(Component displayName) { this.displayName = displayName; }
        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (StandInScoreboard.this) {
                objectives.values().forEach(o -> o.slot = o.slot == slot ? null : o.slot);
                this.slot = slot;
            }
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override
                public int getScore() {
                    synchronized (StandInScoreboard.this) {
                        return scores.getOrDefault(entry, 0);
                    }
                }

                @Override
                public void setScore(int score) {
                    synchronized (StandInScoreboard.this) {
                        scores.put(entry, score);
                    }
                }
            };
        }
    }

    private final class Tm implements Team {
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                teams.values().forEach(team -> team.entries.remove(entry));
                entries.add(entry);
            }
        }

        @Override public Component prefix() { return prefix; }
        @Override public void prefix(Component prefix) { this.prefix = prefix; }
        @Override public Component suffix() { return suffix; }
        @Override public void suffix(Component suffix) { this.suffix = suffix; }
    }

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName, RenderType renderType) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective named " + name + " already exists");
        Obj objective = new Obj(displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.slot == slot).findFirst().orElse(null);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named " + name + " already exists");
        Tm team = new Tm();
        teams.put(name, team);
        return team;
    }

    @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }

    /** The sidebar title, then its lines top to bottom (team prefix + entry + suffix), section codes stripped; empty without a sidebar. */
    synchronized List<String> sidebar() {
        List<String> lines = new ArrayList<>();
        Obj sidebar = (Obj) getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            lines.add(StandInServer.plain(sidebar.displayName));
            // Every score becomes a line, where the game's sidebar shows at most 15.
            sidebar.scores.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .forEach(score -> {
                        Team team = getEntryTeam(score.getKey());
                        String line = team == null ? score.getKey()
                                : StandInServer.plain(team.prefix()) + score.getKey() + StandInServer.plain(team.suffix());
                        lines.add(line.replaceAll("\u00a7.", ""));
                    });
        }
        return lines;
    }
}
