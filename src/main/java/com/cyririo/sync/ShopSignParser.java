package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Parser for the four-line shop-sign format used by both the admin and player
 * shop systems. It doesn't read or write any block.
 *
 * <h3>Sign format (4 lines)</h3>
 * <pre>
 *   Line 1: [nova buy]  / [nova sell]    admin shop, or [buy] / [sell]    player shop
 *   Line 2: Item name (or blank to auto-detect)
 *   Line 3: Quantity
 *   Line 4: Price ($NNN)
 * </pre>
 *
 * <h3>Material detection chain</h3>
 * <ol>
 *   <li>If line 2 is blank, use the most-common material in the supplied
 *       {@link Inventory} (the chest behind the sign), then the operator's
 *       main-hand item, then the off-hand item.</li>
 *   <li>If line 2 is non-blank, treat it as a {@link Material} name, first
 *       as typed and then normalised. If neither matches, fall back to the
 *       chest's dominant item (or a matching held item).</li>
 *   <li>If nothing matches, return a null material with an explanatory
 *       message and, where possible, a suggested material name.</li>
 * </ol>
 */
public final class ShopSignParser {

    private ShopSignParser() {}

    /** Result of line-1 header parsing. */
    public enum HeaderKind {
        ADMIN_BUY,
        ADMIN_SELL,
        PLAYER_BUY,
        PLAYER_SELL,
        /** Line 1 didn't match any known format. */
        NONE;

        public boolean isAdmin() { return this == ADMIN_BUY || this == ADMIN_SELL; }
        public boolean isPlayer() { return this == PLAYER_BUY || this == PLAYER_SELL; }
        /**
         * Anything that is not a buy kind returns "sell", including NONE. Check isAdmin() or
         * isPlayer() before relying on this value.
         */
        public String kindString() { return this == ADMIN_BUY || this == PLAYER_BUY ? "buy" : "sell"; }
    }

    /**
     * Inspect the raw first line of a sign and classify it. Accepts variants
     * such as {@code [nova buy]}, {@code [NOVABUY]}, {@code [ Nova  Buy ]},
     * {@code [shop sell]}, etc.
     */
    public static HeaderKind parseHeader(String rawLine) {
        if (rawLine == null) return HeaderKind.NONE;
        String s = rawLine.trim();
        // Five is the shortest accepted header, "[buy]", so shorter bracketed text is rejected
        // before any string work.
        if (s.length() < 5 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') {
            return HeaderKind.NONE;
        }
        // Strip the brackets and any leading/trailing whitespace, then collapse
        // multiple internal spaces / underscores / hyphens to a single space.
        String inner = s.substring(1, s.length() - 1).trim().toLowerCase();
        // Collapsing separators lets "[nova_buy]", "[nova-buy]" and "[ Nova  Buy ]" all reduce to
        // "nova buy" before token matching.
        String flat = inner.replaceAll("[\\s_\\-]+", " ").trim();

        // Single-token forms
        if ("buy".equals(flat)) return HeaderKind.PLAYER_BUY;
        if ("sell".equals(flat)) return HeaderKind.PLAYER_SELL;
        // Two-token forms — prefix vs verb
        String[] parts = flat.split(" ");
        if (parts.length == 2) {
            String prefix = parts[0];
            String action = parts[1];
            boolean admin = "nova".equals(prefix) || "admin".equals(prefix);
            boolean playerShop = "shop".equals(prefix);
            if (admin && "buy".equals(action))  return HeaderKind.ADMIN_BUY;
            if (admin && "sell".equals(action)) return HeaderKind.ADMIN_SELL;
            if (playerShop && "buy".equals(action))  return HeaderKind.PLAYER_BUY;
            if (playerShop && "sell".equals(action)) return HeaderKind.PLAYER_SELL;
        }
        // One-token joined forms (e.g. "NOVABUY", "ADMINBUY")
        if ("novabuy".equals(flat) || "adminbuy".equals(flat))   return HeaderKind.ADMIN_BUY;
        if ("novasell".equals(flat) || "adminsell".equals(flat)) return HeaderKind.ADMIN_SELL;
        if ("shopbuy".equals(flat))  return HeaderKind.PLAYER_BUY;
        if ("shopsell".equals(flat)) return HeaderKind.PLAYER_SELL;
        return HeaderKind.NONE;
    }

    /** Result of a material resolution attempt — material may be null. */
    public record MaterialResolution(Material material, String info, String suggestion) {}

    /**
     * Convenience overload — assumes the caller has no chest context.
     */
    public static MaterialResolution resolveMaterial(String rawLine, Player player) {
        // Without an inventory, a non-blank unknown name skips straight to the suggestion path,
        // and a blank line relies on held items alone.
        return resolveMaterial(rawLine, player, null);
    }

    /**
     * Resolve the listing material from line 2, the operator's held item, and
     * the chest contents. Returns a {@link MaterialResolution} with a non-null
     * {@code material} on success, or a null material + {@code info}
     * explaining the failure.
     */
    public static MaterialResolution resolveMaterial(String rawLine, Player player, Inventory containerFallback) {
        String trimmed = rawLine == null ? "" : rawLine.trim();
        // Case A: line 2 is blank → detect from chest contents, then held item.
        if (trimmed.isEmpty()) {
            // 1) backing chest wins on a blank line — the contents ARE the listing.
            if (containerFallback != null) {
                Material chestMat = dominantMaterial(containerFallback);
                if (chestMat != null) {
                    return new MaterialResolution(chestMat,
                            "Auto-detected from chest contents: " + prettyName(chestMat.name()), null);
                }
            }
            // 2) held item fallback
            if (player != null) {
                ItemStack held = player.getInventory().getItemInMainHand();
                // Sign materials are skipped because the operator may be holding the sign they are
                // placing, which must not become the listing item.
                if (held != null && !held.getType().isAir() && held.getType().isItem() && !isSignMaterial(held.getType())) {
                    return new MaterialResolution(held.getType(),
                            "Using item in your main hand: " + prettyName(held.getType().name()), null);
                }
                ItemStack offhand = player.getInventory().getItemInOffHand();
                if (offhand != null && !offhand.getType().isAir() && offhand.getType().isItem() && !isSignMaterial(offhand.getType())) {
                    return new MaterialResolution(offhand.getType(),
                            "Using item in your offhand: " + prettyName(offhand.getType().name()), null);
                }
            }
            return new MaterialResolution(null,
                    "Line 2 is blank and we couldn't auto-detect an item. " +
                            "Either (a) fill the backing chest, (b) hold the item in your off-hand, " +
                            "or (c) type the exact item name on line 2 (e.g. 'diamond').",
                    null);
        }
        // Case B: try exact material name first.
        Material direct = Material.matchMaterial(trimmed);
        if (direct != null && direct.isItem()) {
            return new MaterialResolution(direct, null, null);
        }

        // Everything below this point is "fuzzy". We try (in order):
        //  (i)   the name normalised to lowercase with spaces/hyphens as underscores
        //  (ii)  if the chest's dominant item and the typed text contain one
        //        another (e.g. "shulker" matches a chest full of SHULKER_BOX),
        //        use the chest's actual item; otherwise a held item that
        //        matches the same way
        //  (iii) the chest's dominant item, with a warning
        // Without a usable chest, fail with a closest-name suggestion.
        String normalised = trimmed.toLowerCase().replaceAll("[\\s\\-]+", "_");
        Material normal = Material.matchMaterial(normalised);
        if (normal != null && normal.isItem()) {
            return new MaterialResolution(normal, null, null);
        }

        if (containerFallback != null) {
            Material chestMat = dominantMaterial(containerFallback);
            if (chestMat != null) {
                String chestLower = chestMat.name().toLowerCase();
                // The substring test runs both ways. "shulker" matches SHULKER_BOX, and
                // "oak_log_block" would match OAK_LOG.
                if (chestLower.contains(normalised) || normalised.contains(chestLower)) {
                    return new MaterialResolution(chestMat,
                            "Resolved '" + trimmed + "' → " + prettyName(chestMat.name())
                                    + " from chest contents.", null);
                }
                // Chest's dominant item exists but isn't a substring match —
                // check whether the operator's held item is. If yes, use it.
                if (player != null) {
                    ItemStack held = player.getInventory().getItemInMainHand();
                    if (held != null && !held.getType().isAir() && held.getType().isItem()) {
                        String heldLower = held.getType().name().toLowerCase();
                        if (heldLower.contains(normalised) || normalised.contains(heldLower)) {
                            return new MaterialResolution(held.getType(),
                                    "Resolved '" + trimmed + "' → " + prettyName(held.getType().name())
                                            + " from held item.", null);
                        }
                    }
                }
                // Fall back to the chest item, but warn loudly.
                return new MaterialResolution(chestMat,
                        "⚠ Line 2 '" + trimmed + "' was unrecognised — falling back to chest contents: "
                                + prettyName(chestMat.name())
                                + ". Break the sign and re-place with the correct item name if this is wrong.",
                        null);
            }
        }

        // Final fallback: invalid / arbitrary text and no usable chest.
        String suggest = closestMaterialName(normalised);
        return new MaterialResolution(null,
                "Unknown item '" + trimmed + "' — chest is empty so we can't auto-detect. " +
                        "Hold the item in your main hand + leave line 2 blank, OR type an exact Material name.",
                suggest);
    }

    /** Parse the quantity line. Defaults to 1 if blank; returns -1 if no number is found. */
    public static int parseQuantity(String rawLine) {
        if (rawLine == null) return 1;
        String s = rawLine.trim().toLowerCase();
        if (s.isEmpty()) return 1;
        // Strip anything that looks like an embedded price ("32@50" → "32")
        int at = s.indexOf('@');
        // at > 0 means a leading '@' is not treated as a price separator. In "@50" the whole line
        // survives, parseInt fails, and the regex fallback returns 50.
        if (at > 0) s = s.substring(0, at).trim();
        // Allow "×64" / "64x"
        if (s.startsWith("×") || s.startsWith("x")) s = s.substring(1).trim();
        if (s.endsWith("×") || s.endsWith("x")) s = s.substring(0, s.length() - 1).trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Last-ditch: pull the first integer we can find.
            Matcher m = Pattern.compile("\\d+").matcher(s);
            if (m.find()) {
                // A digit run too large for an int fails again here and falls through to -1, the
                // same as text with no digits. A plain "-5" is returned as -5 by the first
                // parseInt.
                try { return Integer.parseInt(m.group()); } catch (NumberFormatException ignored) {}
            }
            return -1;
        }
    }

    /**
     * Parse the price line. Accepts forms like {@code $123},
     * {@code 123.50usd}, {@code 100}, {@code $0.99}, {@code $1,234}. Returns
     * {@link Double#NaN} on failure.
     */
    public static double parsePrice(String rawLine) {
        if (rawLine == null) return Double.NaN;
        String s = rawLine.trim();
        if (s.isEmpty()) return Double.NaN;
        // Collect digits, the first dot, and a leading minus sign.
        StringBuilder numeric = new StringBuilder();
        boolean sawDot = false;
        // Only the first dot is kept, and later digits still append, so "12.3.4" becomes "12.34".
        // A minus is kept only before any other collected char, so "5-3" becomes "53". "$1,234"
        // becomes "1234".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) { numeric.append(c); continue; }
            if (c == '.' && !sawDot)  { numeric.append(c); sawDot = true; continue; }
            if (c == '-' && numeric.length() == 0) { numeric.append(c); continue; }
            // skip $, commas, spaces, letters silently
        }
        if (numeric.length() == 0) return Double.NaN;
        String nonSpace = s.replaceAll("\\s+", "");
        int alphaCount = 0;
        for (int i = 0; i < nonSpace.length(); i++) {
            if (Character.isLetter(nonSpace.charAt(i))) alphaCount++;
        }
        // A line that doesn't start with a digit / dollar / sign / dot and has
        // more letters than collected numeric chars is treated as text, not a price.
        boolean startsOk = (s.charAt(0) == '$') || Character.isDigit(s.charAt(0)) ||
                           (s.charAt(0) == '-') || (s.charAt(0) == '.');
        // This rejects text such as "price 5", which starts with a letter and has 5 letters
        // against 1 numeric char. "usd123.50" passes because its 3 letters are fewer than its 6
        // numeric chars.
        if (!startsOk && alphaCount > numeric.length()) return Double.NaN;
        try {
            // The collected text can still be just "-" or ".". parseDouble rejects these, so they
            // end up as NaN.
            return Double.parseDouble(numeric.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Inspect a sign line for an embedded `@price` (e.g. "32@50") or `$price`
     * token and pull it out.
     */
    public static double extractInlinePrice(String rawLine) {
        if (rawLine == null) return Double.NaN;
        String s = rawLine.trim();
        int at = s.indexOf('@');
        String tail;
        // An '@' that is the last character has no price after it, so the line is searched for '$'
        // instead. For example, "32@50" gives 50 and "4 for $10" gives 10.
        if (at >= 0 && at + 1 < s.length()) tail = s.substring(at + 1).trim();
        else {
            int dollar = s.indexOf('$');
            if (dollar < 0) return Double.NaN;
            // The tail keeps its leading '$', which parsePrice accepts as a valid start.
            tail = s.substring(dollar).trim();
        }
        return parsePrice(tail);
    }

    /**
     * Compute a Levenshtein-distance suggestion for a typo'd material name.
     * Returns the canonical lowercase material name with the smallest
     * distance to the input, or null if nothing is reasonably close (distance
     * greater than both 3 and half the input length).
     */
    private static String closestMaterialName(String input) {
        String best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Material m : Material.values()) {
            if (!m.isItem()) continue;
            String name = m.name().toLowerCase();
            // Passing bestDist as the cap lets each later name quit once it cannot beat the best
            // so far. Ties keep the earlier material in enum order because only a strictly smaller
            // distance replaces it.
            int d = levenshtein(input, name, bestDist);
            if (d < bestDist) { bestDist = d; best = name; }
        }
        // The tolerance grows with input length. "diamnd" (length 6) allows max(3, 3) = 3, and a
        // 12-character input allows max(3, 6) = 6. Anything further off returns no suggestion.
        if (best == null || bestDist > Math.max(3, input.length() / 2)) return null;
        return best;
    }

    /** Edit distance between a and b, returning cap as soon as it can't be beaten. */
    private static int levenshtein(String a, String b, int cap) {
        int la = a.length(), lb = b.length();
        // The length gap alone is a lower bound on the distance, so if it already reaches cap no
        // alignment can beat the current best. Returning cap, not the true distance, is enough
        // because the caller only accepts values strictly below it.
        if (Math.abs(la - lb) >= cap) return cap;
        int[] prev = new int[lb + 1]; int[] curr = new int[lb + 1];
        for (int j = 0; j <= lb; j++) prev[j] = j;
        for (int i = 1; i <= la; i++) {
            curr[0] = i;
            int minRow = curr[0];
            for (int j = 1; j <= lb; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
                if (curr[j] < minRow) minRow = curr[j];
            }
            // If every cell in this row is at or above cap, later rows cannot drop below it, so
            // the scan stops early. This keeps the full pass over Material.values() cheap.
            if (minRow >= cap) return cap;
            int[] tmp = prev; prev = curr; curr = tmp;
        }
        return prev[lb];
    }

    /**
     * Return the non-air, non-sign material with the highest total stack count
     * in {@code inv}. Returns null if inv is empty / all-air / null.
     */
    public static Material dominantMaterial(Inventory inv) {
        if (inv == null) return null;
        Map<Material, Integer> counts = new HashMap<>();
        for (ItemStack s : inv.getContents()) {
            // isItem() drops block-only materials, so the result is always something that can be
            // held as an item.
            if (s == null || s.getType().isAir() || !s.getType().isItem()) continue;
            // Never treat a sign as the listing item.
            if (isSignMaterial(s.getType())) continue;
            // Amounts are summed per material across all slots. Two stacks of 32 cobblestone (64)
            // therefore outweigh a single stack of 48 diamonds.
            counts.merge(s.getType(), s.getAmount(), Integer::sum);
        }
        Material best = null; int bestCount = 0;
        for (var e : counts.entrySet()) {
            // Only a strictly larger total replaces the best. When two materials have equal
            // totals, the winner depends on HashMap iteration order.
            if (e.getValue() > bestCount) { best = e.getKey(); bestCount = e.getValue(); }
        }
        return best;
    }

    /** Returns true for sign / hanging-sign materials. */
    public static boolean isSignMaterial(Material m) {
        if (m == null) return false;
        String n = m.name();
        // The first test alone already covers every name ending in "_SIGN", hanging and wall
        // variants included.
        return n.endsWith("_SIGN") || n.endsWith("_HANGING_SIGN")
                || n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN");
    }

    /** Pretty-print a Material name back to a human form ("DIAMOND_SWORD" → "Diamond Sword"). */
    public static String prettyName(String materialName) {
        if (materialName == null || materialName.isEmpty()) return "";
        // Each word is capitalised after underscores become spaces, so "DIAMOND_SWORD" becomes
        // "Diamond Sword".
        String lc = materialName.toLowerCase().replace('_', ' ');
        StringBuilder out = new StringBuilder();
        boolean cap = true;
        for (char c : lc.toCharArray()) {
            if (c == ' ') { out.append(c); cap = true; continue; }
            out.append(cap ? Character.toUpperCase(c) : c);
            cap = false;
        }
        return out.toString();
    }

    /** Returns a multi-line "what to type" help block for admin or player signs. */
    public static List<String> formatHelp(boolean isAdmin) {
        List<String> out = new ArrayList<>();
        out.add("Sign format:");
        out.add(isAdmin
                ? "  Line 1: [nova buy]  or  [nova sell]"
                : "  Line 1: [buy]  or  [sell]");
        out.add("  Line 2: Item name (or leave BLANK + hold the item in hand)");
        out.add("  Line 3: Quantity (1-64; blank = 1)");
        out.add("  Line 4: Price (digits only; $ / commas allowed)");
        out.add("Example:");
        out.add(isAdmin ? "  [nova buy]" : "  [buy]");
        out.add("  diamond");
        out.add("  4");
        out.add("  $100");
        return out;
    }
}
