// Stand-in for the CoreProtect plug-in API (net.coreprotect), written from the plug-in's calls; not the real API.
package net.coreprotect;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/** The stand-in keeps no block history, so every lookup, rollback and restore returns no rows. */
public class CoreProtectAPI {
    public boolean isEnabled() { return true; }

    public int APIVersion() { return 9; }

    public List<String[]> blockLookup(Block block, int time) { return new ArrayList<>(); }

    public List<String[]> performLookup(int time, List<String> restrictUsers, List<String> excludeUsers,
            List<Object> restrictBlocks, List<Object> excludeBlocks, List<Integer> actionList,
            int radius, Location radiusLocation) { return new ArrayList<>(); }

    public List<String[]> performRollback(int time, List<String> restrictUsers, List<String> excludeUsers,
            List<Object> restrictBlocks, List<Object> excludeBlocks, List<Integer> actionList,
            int radius, Location radiusLocation) { return new ArrayList<>(); }

    public List<String[]> performRestore(int time, List<String> restrictUsers, List<String> excludeUsers,
            List<Object> restrictBlocks, List<Object> excludeBlocks, List<Integer> actionList,
            int radius, Location radiusLocation) { return new ArrayList<>(); }

    public ParseResult parseResult(String[] row) { return new ParseResult(row); }

    /** One row, read in the stand-in's order: time ms, player, action, action id, type, world, x, y, z, rolled back. */
    public static class ParseResult {
        private final String[] row;

        public ParseResult(String[] row) { this.row = row; }

        /**
         * Read as milliseconds; CoreProtect stores seconds and multiplies by 1000.
         */
        public long getTimestamp() { return Long.parseLong(row[0]); }
        public String getPlayer() { return row[1]; }
        public String getActionString() { return row[2]; }
        public int getActionId() { return Integer.parseInt(row[3]); }
        public Material getType() { return Material.matchMaterial(row[4]); }
        public String worldName() { return row[5]; }
        public int getX() { return Integer.parseInt(row[6]); }
        public int getY() { return Integer.parseInt(row[7]); }
        public int getZ() { return Integer.parseInt(row[8]); }
        public boolean isRolledBack() { return Boolean.parseBoolean(row[9]); }
    }
}
