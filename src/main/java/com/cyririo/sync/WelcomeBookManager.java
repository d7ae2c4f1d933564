package com.cyririo.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Composes + delivers the Nova Server welcome book. Reads the editable
 * chapter list from {@code DatabaseManager} every time so chapter edits
 * appear in the next book that is built.
 *
 * <p>Placeholder substitution: chapter bodies can use {@code {{server.name}}},
 * {@code {{discord.invite}}}, {@code {{voice.bonuses}}}, and
 * {@code {{owner.name}}} which are resolved from {@code config.yml}
 * at compose-time.
 *
 * <p>Pagination: chapters are auto-split into pages of at most 256
 * characters. Long chapters produce multiple pages while keeping their
 * bold title visible at the top of the first page.
 */
public final class WelcomeBookManager {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;

    /** Maximum characters per book page. */
    private static final int MAX_CHARS_PER_PAGE = 256;

    /** Preferred break position when splitting an over-long page. */
    private static final int SOFT_PAGE_TARGET = 230;

    public WelcomeBookManager(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /* ============================================================
     * Placeholder resolution
     * ============================================================ */

    /** Resolve built-in placeholders from config.yml so admins can
     *  edit the server name / discord / voice bonuses in one place
     *  (config.yml) and have it propagate into every chapter that
     *  references it. */
    private String resolvePlaceholders(String input) {
        if (input == null) return "";
        // The identity setting takes precedence; link.display-name, defaulting to "Nova Server",
        // is the fallback when it is missing or empty.
        String serverName = plugin.getConfig().getString("identity.display-name", null);
        if (serverName == null || serverName.isEmpty()) {
            serverName = plugin.getConfig().getString("link.display-name", "Nova Server");
        }
        String discord = plugin.getConfig().getString("link.discord", "");
        if (discord == null || discord.isEmpty()) discord = "(no Discord set)";
        String ownerName = plugin.getConfig().getString("link.owner-name", "");
        if (ownerName == null || ownerName.isEmpty()) ownerName = "the server owner";

        // Build the voice-bonuses summary line from per-feature toggles.
        StringBuilder vb = new StringBuilder();
        // Bonuses are joined in a fixed order with commas. Example: with the defaults, the line
        // reads "+15% XP, particle aura".
        if (plugin.getConfig().getBoolean("voice.bonus.xp.enabled", true)) {
            int pct = plugin.getConfig().getInt("voice.bonus.xp.percent", 15);
            vb.append("+").append(pct).append("% XP");
        }
        if (plugin.getConfig().getBoolean("voice.bonus.flair.enabled", true)) {
            if (vb.length() > 0) vb.append(", ");
            vb.append("particle aura");
        }
        if (plugin.getConfig().getBoolean("voice.bonus.coins.enabled", false)) {
            if (vb.length() > 0) vb.append(", ");
            vb.append("coin drip");
        }
        if (plugin.getConfig().getBoolean("voice.bonus.shop-discount.enabled", false)) {
            if (vb.length() > 0) vb.append(", ");
            int pct = plugin.getConfig().getInt("voice.bonus.shop-discount.percent", 5);
            vb.append(pct).append("% shop discount");
        }
        // An empty list still replaces the placeholder, so {{voice.bonuses}} never reaches the
        // book as raw text.
        if (vb.length() == 0) vb.append("(no voice bonuses configured yet)");

        // Substitution is a single pass, so a config value that itself contains a placeholder is
        // only expanded if a later replace in this chain matches it.
        return input
                .replace("{{server.name}}", serverName)
                .replace("{{discord.invite}}", discord)
                .replace("{{voice.bonuses}}", vb.toString())
                .replace("{{owner.name}}", ownerName);
    }

    /* ============================================================
     * Paginate a body into book pages (~230 chars each, word-wrap safe)
     * ============================================================ */

    private List<String> splitToPages(String body) {
        List<String> pages = new ArrayList<>();
        if (body == null || body.isEmpty()) return pages;
        String remaining = body;
        // Pages are cut only while the text exceeds 256 characters, so a final remainder of up to
        // 256 is kept whole.
        while (remaining.length() > MAX_CHARS_PER_PAGE) {
            // Find a soft break near the target.
            int cut = SOFT_PAGE_TARGET;
            // Prefer to break at a paragraph break (\n\n), then a newline, then a space.
            int blank = remaining.lastIndexOf("\n\n", SOFT_PAGE_TARGET);
            // A break must lie beyond index 50, so tiny pages are avoided; otherwise the hard cut
            // at 230 may fall mid-word.
            if (blank > 50) { cut = blank; }
            else {
                int nl = remaining.lastIndexOf('\n', SOFT_PAGE_TARGET);
                if (nl > 50) { cut = nl; }
                else {
                    int sp = remaining.lastIndexOf(' ', SOFT_PAGE_TARGET);
                    if (sp > 50) { cut = sp; }
                }
            }
            // Trimming the whitespace at the cut means a paragraph break does not start the next
            // page with blank lines.
            pages.add(remaining.substring(0, cut).stripTrailing());
            remaining = remaining.substring(cut).stripLeading();
        }
        if (!remaining.isEmpty()) pages.add(remaining);
        return pages;
    }

    /* ============================================================
     * Compose
     * ============================================================ */

    /** Build the full list of book pages from enabled chapters. The
     *  chapter's {@code title} becomes a styled bold heading on the
     *  first page of that chapter; subsequent pages stay unstyled. */
    public List<String> composePages() {
        List<String> pages = new ArrayList<>();
        for (DatabaseManager.WelcomeBookChapter ch : db.listWelcomeBookChapters()) {
            if (!ch.enabled) continue;
            // Don't duplicate the heading if the body already starts with "&l"
            // or the chapter explicitly has an "&6&l" prefix.
            String body = resolvePlaceholders(ch.body == null ? "" : ch.body);
            // The title is added only when the body does not already start with a bold code;
            // leading whitespace is ignored for this check.
            if (!body.stripLeading().startsWith("&l") && !body.stripLeading().startsWith("&6&l")) {
                String title = resolvePlaceholders(ch.title);
                // The "&" codes stay as text here; buildBook turns them into formatting with the
                // legacy ampersand serializer.
                body = "&6&l" + title + "&r\n\n" + body;
            }
            List<String> chapterPages = splitToPages(body);
            // An enabled chapter always takes at least one page, even an empty one, so the page
            // order stays one-to-one with the chapters.
            if (chapterPages.isEmpty()) chapterPages.add("");
            pages.addAll(chapterPages);
        }
        return pages;
    }

    /* ============================================================
     * Build the ItemStack
     * ============================================================ */

    /** Construct the welcome book ItemStack with title, author and
     *  pages set. The caller delivers it to the player. */
    public ItemStack buildBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // If the item has no BookMeta, a blank book is returned rather than failing.
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) return book;

        String serverName = plugin.getConfig().getString("identity.display-name", null);
        if (serverName == null || serverName.isEmpty()) {
            serverName = plugin.getConfig().getString("link.display-name", "Nova Server");
        }
        String ownerName = plugin.getConfig().getString("link.owner-name", "");
        // The author falls back to "Nova", while the placeholders text falls back to "the server
        // owner".
        if (ownerName == null || ownerName.isEmpty()) ownerName = "Nova";

        meta.title(Component.text(serverName + " Guide"));
        meta.author(Component.text(ownerName));

        // Set pages with full color-code translation.
        LegacyComponentSerializer ser = LegacyComponentSerializer.legacyAmpersand();
        for (String pageText : composePages()) {
            meta.addPages(ser.deserialize(pageText));
        }

        // Edge case: no enabled chapters \u2192 still produce one
        // placeholder page so the book isn't empty.
        if (meta.getPages().isEmpty()) {
            meta.addPages(Component.text("(No chapters configured yet \u2014 ask an admin.)"));
        }

        book.setItemMeta(meta);
        return book;
    }

    /* ============================================================
     * Deliver to a player
     * ============================================================ */

    /** Place a fresh welcome book in the player's inventory. If their
     *  inventory is full, drop at their feet. Returns true on success. */
    public boolean giveBook(Player player) {
        if (player == null || !player.isOnline()) return false;
        try {
            ItemStack book = buildBook();
            // addItem returns any items that did not fit, keyed by slot index; these are dropped
            // at the player's location instead.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(book);
            if (overflow != null && !overflow.isEmpty()) {
                for (ItemStack rest : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), rest);
                }
                player.sendMessage(ChatColor.YELLOW + "Inventory was full \u2014 your " + ChatColor.GOLD + "Server Guide" + ChatColor.YELLOW + " is at your feet.");
            } else {
                player.sendMessage(ChatColor.GOLD + "\u2726 " + ChatColor.YELLOW + "You received the " + ChatColor.GOLD + "Server Guide" + ChatColor.YELLOW + ". Right-click it to read.");
            }
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[WelcomeBook] giveBook failed for " + player.getName() + ": " + t.getMessage());
            return false;
        }
    }

    /* ============================================================
     * Preview
     * ============================================================ */

    /** Returns the resolved pages with their color codes left intact. */
    public List<String> previewPages() { return composePages(); }
}
