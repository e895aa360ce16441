// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * A boss bar. Each viewer sees it print as {@code [Name] bossbar: <title> 70% BLUE SOLID} when added and whenever
 * the shown title, percentage, colour or style changes, and {@code [Name] bossbar: removed <title>} when taken away.
 */
public class StandInBossBar implements BossBar {

    private final StandInServer server;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private double progress = 1.0;
    private BarColor color;
    private BarStyle style;

    public StandInBossBar(StandInServer server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    @Override
    public void setTitle(String title) {
        String old = shown();
        this.title = title == null ? "" : title;
        showChange(old);
    }

    @Override
    public void setColor(BarColor color) {
        String old = shown();
        this.color = color;
        showChange(old);
    }

    @Override
    public void setStyle(BarStyle style) {
        String old = shown();
        this.style = style;
        showChange(old);
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        String old = shown();
        this.progress = progress;
        showChange(old);
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            server.output().print(player.getName(), "bossbar", shown());
        }
    }

    @Override
    public void removeAll() {
        for (Player player : players) {
            players.remove(player);
            server.output().print(player.getName(), "bossbar", "removed " + title);
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    private String shown() {
        return title + " " + Math.round(progress * 100) + "% " + color + " " + style;
    }

    private void showChange(String old) {
        String now = shown();
        if (!now.equals(old)) {
            for (Player player : players) {
                server.output().print(player.getName(), "bossbar", now);
            }
        }
    }
}
