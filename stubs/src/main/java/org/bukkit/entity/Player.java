// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isOnline();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
}
