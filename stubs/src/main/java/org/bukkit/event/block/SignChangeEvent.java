// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;
    public SignChangeEvent(Block sign, Player player, String[] lines, Side side) {
        super(sign); this.player = player; this.side = side; this.lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) this.lines.add(Component.text(lines != null && i < lines.length && lines[i] != null ? lines[i] : ""));
    }
    public Player getPlayer() { return player; }
    public Side getSide() { return side; }
    public List<Component> lines() { return lines; }
    public Component line(int i) { return lines.get(i); }
    public void line(int i, Component line) { lines.set(i, line == null ? Component.empty() : line); }
    public String getLine(int i) { return LEGACY.serialize(lines.get(i)); }
    public void setLine(int i, String line) { lines.set(i, line == null ? Component.empty() : LEGACY.deserialize(line)); }
    public String[] getLines() { String[] a = new String[4]; for (int i = 0; i < 4; i++) a[i] = getLine(i); return a; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
