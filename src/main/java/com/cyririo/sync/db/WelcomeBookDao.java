/*
 * Stores and maintains the welcome book in a SQL database: the chapter rows, which players have
 * been given the book, and admin edits to chapters. Three seed methods, each guarded by its own
 * schema flag, write the built-in chapter text from the private content arrays at the bottom.
 * Chapters are keyed by their ord position, and last_edited_by_admin_id marks a row as
 * admin-edited so that later seeds leave it alone. Every method locks on the object
 * db.getConnection() returns, and the multi-step writes turn off auto-commit for a single
 * transaction, then turn it back on.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Welcome-book content + per-player delivery (v3).
 * Owns the built-in chapter seed migrations (v1 / v2 / v3), in-game delivery
 * tracking, and the admin-editable chapter CRUD used by the dashboard.
 */
public final class WelcomeBookDao {
    /**
     * Private constructor, so the class is only used through its static methods, each of which
     * takes the DatabaseManager explicitly.
     */
    private WelcomeBookDao() {}

    /**
     * Seed v1 inserts the seven built-in chapters at ords 0 to 6 without checking whether rows
     * already exist at those ords; only the schema flag stops a second run.
     */
    public static void seedWelcomeBookChaptersV1(DatabaseManager db) {
        if (db.hasSchemaFlag("welcome_book_chapters_v1")) return;
        // One timestamp is taken before the loop, so all seeded rows share the same last_edited_at
        // value.
        long now = System.currentTimeMillis();
        Object[][] chapters = welcomeBookBuiltinChapters();
        // Holding the lock on the connection object serialises this seed with every other method
        // here that locks the same object.
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO welcome_book_chapters (ord, title, body, enabled, is_builtin, last_edited_at) "
                    + "VALUES (?, ?, ?, 1, 1, ?)")) {
                // The array index becomes the ord, so the seven entries land at ords 0 through 6
                // in the order the content array lists them.
                for (int i = 0; i < chapters.length; i++) {
                    Object[] ch = chapters[i];
                    ps.setInt(1, i);
                    ps.setString(2, (String) ch[0]);
                    ps.setString(3, (String) ch[1]);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                }
                // The flag is set only after the loop finishes; if an insert throws, control jumps
                // to the catch and the flag is not written.
                db.setSchemaFlag("welcome_book_chapters_v1");
                db.getPlugin().getLogger().info("[WelcomeBook] Seeded " + chapters.length + " built-in chapters (one-shot).");
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] seedWelcomeBookChaptersV1 failed: " + e.getMessage());
            }
        }
    }

    /**
     * Seed migration v2. Same upsert pattern as v3 for the first seven chapters:
     *   - Missing chapters get inserted
     *   - Existing BUILTIN chapters not edited by an admin get refreshed
     *   - Existing admin-edited or non-builtin chapters are PRESERVED
     * Afterwards the Groups chapter is appended if no builtin Groups chapter exists.
     */
    public static void seedWelcomeBookChaptersV2(DatabaseManager db) {
        // Only the v2 flag is checked. After a v1 seed with no edits, all seven rows are builtin
        // and unedited, so they are refreshed. Example: with an admin edit on ord 4, the run ends
        // with refreshed=6, preserved=1, and Groups inserted at ord 7 (inserted=1).
        if (db.hasSchemaFlag("welcome_book_chapters_v2")) return;
        long now = System.currentTimeMillis();
        Object[][] v2 = welcomeBookV2Chapters();
        int refreshed = 0;
        int inserted = 0;
        int preserved = 0;
        synchronized (db.getConnection()) {
            try {
                // Auto-commit is turned off so that every insert, every update and the schema flag
                // are committed together or rolled back together.
                db.getConnection().setAutoCommit(false);
                // The loop stops at 7, so index 7 (the Groups chapter) is never matched by ord
                // here; it is handled by the separate existence check below.
                for (int ord = 0; ord < 7 && ord < v2.length; ord++) {
                    String title = (String) v2[ord][0];
                    String body = (String) v2[ord][1];
                    // Check existing chapter at this ord.
                    Long existingId = null;
                    boolean isBuiltin = false;
                    boolean editedByAdmin = false;
                    try (PreparedStatement check = db.getConnection().prepareStatement(
                            "SELECT id, is_builtin, last_edited_by_admin_id FROM welcome_book_chapters WHERE ord = ?")) {
                        check.setInt(1, ord);
                        try (ResultSet rs = check.executeQuery()) {
                            if (rs.next()) {
                                // Only the first matching row is read, because rs.next() is called
                                // once.
                                existingId = rs.getLong("id");
                                isBuiltin = rs.getInt("is_builtin") == 1;
                                // The value is fetched only so that wasNull() can report whether
                                // the admin-id column holds SQL NULL. A non-null admin id counts
                                // as an admin edit.
                                rs.getObject("last_edited_by_admin_id");
                                editedByAdmin = !rs.wasNull();
                            }
                        }
                    }
                    // An empty slot at this ord gets a fresh builtin row, enabled, with no admin
                    // id.
                    if (existingId == null) {
                        try (PreparedStatement ins = db.getConnection().prepareStatement(
                                "INSERT INTO welcome_book_chapters (ord, title, body, enabled, is_builtin, last_edited_at) "
                                + "VALUES (?, ?, ?, 1, 1, ?)")) {
                            ins.setInt(1, ord);
                            ins.setString(2, title);
                            ins.setString(3, body);
                            ins.setLong(4, now);
                            ins.executeUpdate();
                            inserted++;
                        }
                    } else if (isBuiltin && !editedByAdmin) {
                        // Refresh builtin content with v2 body.
                        try (PreparedStatement upd = db.getConnection().prepareStatement(
                                "UPDATE welcome_book_chapters SET title = ?, body = ?, last_edited_at = ? WHERE id = ?")) {
                            upd.setString(1, title);
                            upd.setString(2, body);
                            upd.setLong(3, now);
                            upd.setLong(4, existingId);
                            upd.executeUpdate();
                            refreshed++;
                        }
                    } else {
                        // This branch covers custom chapters (is_builtin = 0) and builtin chapters
                        // that carry an admin id. Both are counted and logged, and neither is
                        // written to.
                        preserved++;
                        db.getPlugin().getLogger().info("[WelcomeBook] v2: chapter ord=" + ord
                                + " was edited by an admin (or is custom) — preserving owner content. "
                                + "If you want the latest builtin copy, edit the chapter in the dashboard.");
                    }
                }

                // If no builtin Groups chapter exists (any title starting with "Groups"),
                // insert it at the next unused ord.
                boolean groupsExists = false;
                // The LIKE prefix match means a builtin chapter whose title starts with "Groups"
                // blocks the insert, whatever its ord or whether it has been edited.
                try (PreparedStatement gc = db.getConnection().prepareStatement(
                        "SELECT 1 FROM welcome_book_chapters WHERE is_builtin = 1 AND title LIKE 'Groups%'");
                     ResultSet rs = gc.executeQuery()) {
                    groupsExists = rs.next();
                }
                // The length check guards the v2[7] access below.
                if (!groupsExists && v2.length >= 8) {
                    int newOrd;
                    // Use max+1 so we never collide with an admin's new chapter
                    // at ord=7. If admin's chapter is at ord=7, we'll push to ord=8.
                    try (PreparedStatement maxOrd = db.getConnection().prepareStatement(
                            "SELECT COALESCE(MAX(ord), -1) AS m FROM welcome_book_chapters");
                         ResultSet rs = maxOrd.executeQuery()) {
                        // An aggregate without GROUP BY always returns one row, so next() is not
                        // tested. On an empty table MAX is NULL, COALESCE turns it into -1, and
                        // newOrd becomes 0.
                        rs.next();
                        newOrd = rs.getInt("m") + 1;
                    }
                    try (PreparedStatement ins = db.getConnection().prepareStatement(
                            "INSERT INTO welcome_book_chapters (ord, title, body, enabled, is_builtin, last_edited_at) "
                            + "VALUES (?, ?, ?, 1, 1, ?)")) {
                        ins.setInt(1, newOrd);
                        ins.setString(2, (String) v2[7][0]);
                        ins.setString(3, (String) v2[7][1]);
                        ins.setLong(4, now);
                        ins.executeUpdate();
                        inserted++;
                    }
                }

                // The flag is written inside the same transaction, so a rollback also clears it
                // and the migration runs again on the next call.
                db.setSchemaFlag("welcome_book_chapters_v2");
                db.getConnection().commit();
                db.getPlugin().getLogger().info("[WelcomeBook] v2 migration complete: refreshed=" + refreshed
                        + " inserted=" + inserted + " preserved=" + preserved);
            } catch (SQLException e) {
                // The rollback has its own try, so a failed rollback is logged without replacing
                // the original error, which is logged next.
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] seedWelcomeBookChaptersV2 rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[DB] seedWelcomeBookChaptersV2 failed (rolled back): " + e.getMessage());
            } finally {
                // The finally block restores auto-commit on the shared connection, whether the
                // migration committed or failed. The single-statement methods here depend on that
                // mode being back on.
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] seedWelcomeBookChaptersV2 autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Seed migration v3: recoloured chapters readable on the book's parchment
     * background. Inserts missing chapters, refreshes unedited builtin ones and
     * preserves admin-edited or custom chapters.
     */
    public static void seedWelcomeBookChaptersV3(DatabaseManager db) {
        // Seed v3 walks all eight entries by ord, including Groups at ord 7. Example: if v2 put an
        // admin chapter at ord 7 and Groups at ord 8, v3 finds the custom row at 7 and preserves
        // it, and never visits ord 8.
        if (db.hasSchemaFlag("welcome_book_chapters_v3")) return;
        long now = System.currentTimeMillis();
        Object[][] v3 = welcomeBookV3Chapters();
        int refreshed = 0;
        int inserted = 0;
        int preserved = 0;
        synchronized (db.getConnection()) {
            try {
                db.getConnection().setAutoCommit(false);
                // Unlike v2 there is no cap of seven, so every entry of the v3 array is matched
                // against the row at the ord equal to its index.
                for (int ord = 0; ord < v3.length; ord++) {
                    String title = (String) v3[ord][0];
                    String body = (String) v3[ord][1];
                    // Check existing chapter at this ord.
                    Long existingId = null;
                    boolean isBuiltin = false;
                    boolean editedByAdmin = false;
                    try (PreparedStatement check = db.getConnection().prepareStatement(
                            "SELECT id, is_builtin, last_edited_by_admin_id FROM welcome_book_chapters WHERE ord = ?")) {
                        check.setInt(1, ord);
                        try (ResultSet rs = check.executeQuery()) {
                            if (rs.next()) {
                                existingId = rs.getLong("id");
                                isBuiltin = rs.getInt("is_builtin") == 1;
                                rs.getObject("last_edited_by_admin_id");
                                editedByAdmin = !rs.wasNull();
                            }
                        }
                    }
                    if (existingId == null) {
                        try (PreparedStatement ins = db.getConnection().prepareStatement(
                                "INSERT INTO welcome_book_chapters (ord, title, body, enabled, is_builtin, last_edited_at) "
                                + "VALUES (?, ?, ?, 1, 1, ?)")) {
                            ins.setInt(1, ord);
                            ins.setString(2, title);
                            ins.setString(3, body);
                            ins.setLong(4, now);
                            ins.executeUpdate();
                            inserted++;
                        }
                    } else if (isBuiltin && !editedByAdmin) {
                        // Refresh builtin content with v3 body (parchment-readable colours).
                        try (PreparedStatement upd = db.getConnection().prepareStatement(
                                "UPDATE welcome_book_chapters SET title = ?, body = ?, last_edited_at = ? WHERE id = ?")) {
                            upd.setString(1, title);
                            upd.setString(2, body);
                            upd.setLong(3, now);
                            upd.setLong(4, existingId);
                            upd.executeUpdate();
                            refreshed++;
                        }
                    } else {
                        preserved++;
                        db.getPlugin().getLogger().info("[WelcomeBook] v3: chapter ord=" + ord
                                + " was edited by an admin (or is custom) — preserving owner content. "
                                + "If you want the latest readable-on-parchment copy, edit the chapter in the dashboard.");
                    }
                }

                // As in v2, the flag is committed together with the chapter changes.
                db.setSchemaFlag("welcome_book_chapters_v3");
                db.getConnection().commit();
                db.getPlugin().getLogger().info("[WelcomeBook] v3 migration complete (parchment-readable colors): refreshed="
                        + refreshed + " inserted=" + inserted + " preserved=" + preserved);
            } catch (SQLException e) {
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] seedWelcomeBookChaptersV3 rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[DB] seedWelcomeBookChaptersV3 failed (rolled back): " + e.getMessage());
            } finally {
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] seedWelcomeBookChaptersV3 autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }


    // ===== One-shot welcome-book delivery tracking =====

    /** Has this player already been handed a welcome book? */
    public static boolean hasReceivedWelcomeBook(DatabaseManager db, UUID uuid) {
        // A null UUID reports true, so callers treat it as already served and skip delivery.
        if (uuid == null) return true; // service-level guard
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT 1 FROM ns_player_welcome_book WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] hasReceivedWelcomeBook failed: " + e.getMessage());
                // On a query error it also answers true, so a database fault leads to no delivery
                // rather than a repeat delivery.
                return true; // fail closed: treat as already received
            }
        }
    }

    /** Mark this player as having received the welcome book. */
    public static void markReceivedWelcomeBook(DatabaseManager db, UUID uuid) {
        // A null UUID writes nothing and logs nothing.
        if (uuid == null) return;
        synchronized (db.getConnection()) {
            // Records book version 3 for this player.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT OR REPLACE INTO ns_player_welcome_book (player_uuid, received_at, version) VALUES (?, ?, ?)")) {
                // INSERT OR REPLACE (SQLite syntax) replaces any existing row that conflicts on a
                // unique key, so marking a player twice refreshes received_at and version rather
                // than failing.
                ps.setString(1, uuid.toString());
                ps.setLong(2, System.currentTimeMillis());
                // The stored version is 3, the same number as the latest seed migration, so
                // getWelcomeBookVersionFor reports 3 for anyone marked by this method.
                ps.setInt(3, 3);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] markReceivedWelcomeBook failed: " + e.getMessage());
            }
        }
    }

    /** Returns the welcome-book version the player last received, or 0 if none. */
    public static int getWelcomeBookVersionFor(DatabaseManager db, UUID uuid) {
        // A null UUID yields 3, and so does a query error below. Only a successful lookup that
        // finds no row returns 0, so a caller that compares the result with 3 treats null and
        // failing lookups as up to date.
        if (uuid == null) return 3;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT version FROM ns_player_welcome_book WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("version");
                    return 0;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] getWelcomeBookVersionFor failed: " + e.getMessage());
                return 3; // fail closed: report the current version
            }
        }
    }

    /** Clear the welcome-book delivery record for one player. */
    public static void clearReceivedWelcomeBook(DatabaseManager db, UUID uuid) {
        // After this delete, hasReceivedWelcomeBook returns false and getWelcomeBookVersionFor
        // returns 0 for the player, as long as the queries succeed.
        if (uuid == null) return;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_player_welcome_book WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] clearReceivedWelcomeBook failed: " + e.getMessage());
            }
        }
    }


    // ===== Welcome book chapters (editable via admin SPA) =====

    /** All chapters — including disabled. */
    public static List<DatabaseManager.WelcomeBookChapter> listWelcomeBookChapters(DatabaseManager db) {
        // On a query error the list built so far is returned, possibly empty but never null.
        List<DatabaseManager.WelcomeBookChapter> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, ord, title, body, enabled, is_builtin, last_edited_at, last_edited_by_admin_id "
                  + "FROM welcome_book_chapters ORDER BY ord ASC, id ASC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getLong gives 0 for SQL NULL, so wasNull() is what separates "never edited"
                    // from an admin id of 0.
                    long edAdminId = rs.getLong("last_edited_by_admin_id");
                    Long edAdmin = rs.wasNull() ? null : edAdminId;
                    // The two flags are decoded as integer 1 meaning true. Any other stored value
                    // reads as false.
                    out.add(new DatabaseManager.WelcomeBookChapter(
                        rs.getLong("id"), rs.getInt("ord"),
                        rs.getString("title"), rs.getString("body"),
                        rs.getInt("enabled") == 1, rs.getInt("is_builtin") == 1,
                        rs.getLong("last_edited_at"), edAdmin));
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] listWelcomeBookChapters failed: " + e.getMessage());
            }
        }
        return out;
    }

    /** Update title/body/enabled/ord for a chapter. A null title, body, enabled or ord leaves that field unchanged. */
    public static boolean updateWelcomeBookChapter(DatabaseManager db, long id, String title, String body,
                                          Boolean enabled, Integer ord, Long byAdminId) {
        // last_edited_at and last_edited_by_admin_id are always written, even when every optional
        // field is null. A byAdminId of null stores NULL, which makes a builtin chapter count as
        // unedited to a seed migration that has not yet run.
        StringBuilder sql = new StringBuilder("UPDATE welcome_book_chapters SET last_edited_at = ?, last_edited_by_admin_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(System.currentTimeMillis());
        args.add(byAdminId);
        // Each optional field adds its placeholder and its argument in the same step, so the args
        // list always matches the placeholder order. Example: title and ord set gives "SET
        // last_edited_at = ?, last_edited_by_admin_id = ?, title = ?, ord = ? WHERE id = ?" with
        // five args.
        if (title != null)   { sql.append(", title = ?");    args.add(title); }
        if (body != null)    { sql.append(", body = ?");     args.add(body); }
        // Enabled is stored as integer 1 or 0, matching how listWelcomeBookChapters decodes it.
        if (enabled != null) { sql.append(", enabled = ?");  args.add(enabled ? 1 : 0); }
        if (ord != null)     { sql.append(", ord = ?");      args.add(ord); }
        sql.append(" WHERE id = ?");
        // The id is added last because the WHERE placeholder comes last in the SQL.
        args.add(id);
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                for (int i = 0; i < args.size(); i++) {
                    Object arg = args.get(i);
                    // Binding picks a setter by runtime type. Null becomes SQL NULL, Long and
                    // Integer (including the converted enabled flag) bind as numbers, and anything
                    // else binds as its string form.
                    if (arg == null) ps.setNull(i + 1, java.sql.Types.NULL);
                    else if (arg instanceof Long) ps.setLong(i + 1, (Long) arg);
                    else if (arg instanceof Integer) ps.setInt(i + 1, (Integer) arg);
                    else ps.setString(i + 1, arg.toString());
                }
                // Returns true only when a row with this id was found. An unknown id yields false
                // without logging.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] updateWelcomeBookChapter failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Insert a new custom chapter at the end (max ord + 1). Returns new id or -1. */
    public static long createWelcomeBookChapter(DatabaseManager db, String title, String body, Long byAdminId) {
        // Reading MAX(ord) and inserting at MAX + 1 happen under the lock and inside one
        // transaction, so two creates through this class cannot both get the same next ord.
        synchronized (db.getConnection()) {
            try {
                db.getConnection().setAutoCommit(false);
                int nextOrd = 0;
                try (Statement st = db.getConnection().createStatement();
                     ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(ord), -1) + 1 FROM welcome_book_chapters")) {
                    if (rs.next()) nextOrd = rs.getInt(1);
                }
                long generated = -1;
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "INSERT INTO welcome_book_chapters (ord, title, body, enabled, is_builtin, last_edited_at, last_edited_by_admin_id) "
                      + "VALUES (?, ?, ?, 1, 0, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setInt(1, nextOrd);
                    ps.setString(2, title);
                    // A null body is stored as an empty string. The title is bound as given, with
                    // no default.
                    ps.setString(3, body == null ? "" : body);
                    ps.setLong(4, System.currentTimeMillis());
                    // The admin id is nullable. New chapters are always custom (is_builtin = 0),
                    // which the seed migrations preserve either way.
                    if (byAdminId == null) ps.setNull(5, java.sql.Types.INTEGER); else ps.setLong(5, byAdminId);
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        // The generated id stays -1 if the driver returns no key, so -1 can come
                        // back even after a commit.
                        if (rs.next()) generated = rs.getLong(1);
                    }
                }
                // The commit is on the same connection that the finally block then returns to
                // auto-commit mode.
                db.getConnection().commit();
                return generated;
            } catch (SQLException e) {
                try { db.getConnection().rollback(); }
                catch (SQLException re) { db.getPlugin().getLogger().warning("[DB.tx] createWelcomeBookChapter rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[DB] createWelcomeBookChapter failed (rolled back): " + e.getMessage());
                return -1;
            } finally {
                try { db.getConnection().setAutoCommit(true); }
                catch (SQLException re) { db.getPlugin().getLogger().severe("[DB.tx] createWelcomeBookChapter autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /**
     * Only custom chapters can be deleted: the is_builtin = 0 condition makes a builtin id, like
     * an unknown id, return false without an error.
     */
    public static boolean deleteWelcomeBookChapter(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM welcome_book_chapters WHERE id = ? AND is_builtin = 0")) {
                ps.setLong(1, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] deleteWelcomeBookChapter failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Bulk reorder: sets the ord of each chapter id in the map. */
    public static void reorderWelcomeBookChapters(DatabaseManager db, Map<Long, Integer> idToOrd) {
        // A null or empty map does nothing and leaves auto-commit untouched.
        if (idToOrd == null || idToOrd.isEmpty()) return;
        synchronized (db.getConnection()) {
            try {
                // All ord changes go into one transaction, so a partly applied reorder is rolled
                // back. Ords are not checked for uniqueness or gaps; the caller supplies the whole
                // mapping.
                db.getConnection().setAutoCommit(false);
                try (PreparedStatement ps = db.getConnection().prepareStatement(
                        "UPDATE welcome_book_chapters SET ord = ? WHERE id = ?")) {
                    for (Map.Entry<Long, Integer> e : idToOrd.entrySet()) {
                        ps.setInt(1, e.getValue());
                        ps.setLong(2, e.getKey());
                        ps.addBatch();
                    }
                    // The batch sends one UPDATE per map entry. Ids that match no row update
                    // nothing and do not raise an error.
                    ps.executeBatch();
                }
                db.getConnection().commit();
            } catch (SQLException e) {
                // Rollback and auto-commit restore errors are swallowed here, so only the original
                // failure is logged.
                try { db.getConnection().rollback(); } catch (SQLException ignored) {}
                db.getPlugin().getLogger().warning("[DB] reorderWelcomeBookChapters failed: " + e.getMessage());
            } finally {
                try { db.getConnection().setAutoCommit(true); } catch (SQLException ignored) {}
            }
        }
    }


    /* ===================== Built-in chapter content ===================== */

    // Built-in chapter bodies for the welcome book (v1). Bodies use & colour
    // codes and {{...}} placeholders ({{server.name}}, {{owner.name}}, etc.).
    private static Object[][] welcomeBookBuiltinChapters() {
        // Seven entries of {title, body}; index i is the ord used by seed v1. Placeholders and &
        // codes are stored as they are, for whatever renders the book to expand.
        return new Object[][]{
            {"Welcome to Nova",
             "&6&lWelcome to {{server.name}}!\n\n&fThis is a chill Nova server.\n\n&7No wipes. No drama.\n&7Just survive, build, and have fun.\n\n&aTurn the page to learn the basics &7→"},
            {"Your home, the easy way",
             "&6&lYour home\n\n&fSet a home with a sign:\n\n&7• Place any sign\n&7• Write &e[home]&7 on line 1\n&7• &eRight-click&7 the sign\n&7  to teleport home\n\n&aNo commands needed!"},
            {"The shop guide",
             "&6&lShops\n\n&fBuy items from shop signs:\n&7• &eRight-click&7 a shop sign\n&7• Coins go to the seller\n\n&fMake your own:\n&7• Place a chest\n&7• Place sign on chest\n&7• Line 1: &e[shop]\n&7• Line 2: item name\n&7• Line 3: price\n\n&aEarn coins by playing!"},
            {"Voice chat",
             "&6&lVoice chat\n\n&fTalk to other players:\n\n&7• Open &e/voice&7 in browser\n&7• Or install Simple\n&7  Voice Chat mod (Java)\n\n&aWith voice on:\n&7{{voice.bonuses}}\n\n&7Look for the ⚜ badges\n&7next to player names."},
            {"The menu",
             "&6&lYour menu\n\n&fEvery new player gets a\n&fcompass on join.\n\n&7• &eRight-click&7 the compass\n&7  to open the menu\n\n&7From there: warps, teleport,\n&7voice, settings, and more.\n\n&aLost the compass? Ask an\n&aadmin or visit spawn."},
            {"Server rules",
             "&6&lRules\n\n&fBe cool.\n\n&7• No griefing\n&7• No stealing\n&7• No slurs in chat\n&7• Don't be a jerk\n&7  in voice\n\n&aBreak rules → warn →\n&abans for repeats.\n\n&fHave fun!"},
            {"Get help",
             "&6&lNeed help?\n\n&fThree ways to get an admin:\n\n&7• &eRight-click&7 a sign with\n&7  &e[admin-call]&7 line 1\n&7  (near spawn)\n\n&7• Discord:\n&e{{discord.invite}}\n\n&7• Ask in chat — admins\n&7  see online messages.\n\n&aRun by &e{{owner.name}}&a."}
        };
    }

    // v2 rewrites the voice, menu and help chapters and adds the Groups chapter.
    private static Object[][] welcomeBookV2Chapters() {
        // Eight entries. Indexes 0 to 6 are matched by ord in the v2 loop, and index 7 (Groups) is
        // inserted only by the separate append step.
        return new Object[][]{
            {"Welcome to Nova",
             "&6&lWelcome to {{server.name}}!\n\n&fThis is a chill Nova server.\n\n&7No wipes. No drama.\n&7Just survive, build, and have fun.\n\n&aTurn the page to learn the basics &7→"},
            {"Your home, the easy way",
             "&6&lYour home\n\n&fSet a home with a sign:\n\n&7• Place any sign\n&7• Write &e[home]&7 on line 1\n&7• &eRight-click&7 the sign\n&7  to teleport home\n\n&aNo commands needed!"},
            {"The shop guide",
             "&6&lShops\n\n&fBuy items from shop signs:\n&7• &eRight-click&7 a shop sign\n&7• Coins go to the seller\n\n&fMake your own:\n&7• Place a chest\n&7• Place sign on chest\n&7• Line 1: &e[shop]\n&7• Line 2: item name\n&7• Line 3: price\n\n&aEarn coins by playing!"},
            {"Voice chat",
             "&6&lVoice chat\n\n&fTalk to other players:\n\n&7• Open &e/voice&7 in browser\n&7• Or install Simple\n&7  Voice Chat mod (Java)\n\n&aWith voice on:\n&7{{voice.bonuses}}\n\n&7Look for the 🎙 in tab\n&7list next to active voices."},
            {"The menu",
             "&6&lYour menu\n\n&fOpen the player menu:\n\n&7• Type &e/menu\n&7• Or &e/tpmenu&7 / &e/teleport\n\n&fInside you'll find:\n&7• Warps & random TP\n&7• Request teleport (TPA)\n&7• Server shop\n&7• How-to and more"},
            {"Server rules",
             "&6&lRules\n\n&fBe cool.\n\n&7• No griefing\n&7• No stealing\n&7• No slurs in chat\n&7• Don't be a jerk\n&7  in voice\n\n&aBreak rules → warn →\n&abans for repeats.\n\n&fHave fun!"},
            {"Get help",
             "&6&lNeed help?\n\n&fGet an admin's attention:\n\n&7• &eRight-click&7 a sign with\n&7  &e[admin-call]&7 line 1\n&7• Discord:\n&e{{discord.invite}}\n&7• Or just ask in chat.\n\n&fLost this book?\n&7Right-click any sign with\n&e[nova-book]&7 line 1.\n\n&aRun by &e{{owner.name}}&a."},
            {"Groups & Families",
             "&6&lGroups\n\n&fTeam up with friends — your\n&fgroup can build and break in\n&feach other's protected homes.\n\n&fCommands:\n&7• &e/group create <name>\n&7• &e/group invite <player>\n&7• &e/group accept <name>\n&7• &e/group info\n&7• &e/group leave\n\n&7Aliases: &e/clan&7 &e/family&7 &e/party"}
        };
    }


    // v3: the v2 chapters recoloured with dark codes (&0, &8, &1, &2) so the
    // text stays readable on the book's parchment background.
    private static Object[][] welcomeBookV3Chapters() {
        // Same eight titles in the same order as v2. Seed v3 matches all eight to ords 0 to 7 by
        // index, so Groups is expected at ord 7.
        return new Object[][]{
            {"Welcome to Nova",
             "&6&lWelcome to {{server.name}}!\n\n&0This is a chill Nova server.\n\n&8No wipes. No drama.\n&8Just survive, build, and have fun.\n\n&2Turn the page to learn the basics &8→"},
            {"Your home, the easy way",
             "&6&lYour home\n\n&0Set a home with a sign:\n\n&8• Place any sign\n&8• Write &1[home]&8 on line 1\n&8• &1Right-click&8 the sign\n&8  to teleport home\n\n&2No commands needed!"},
            {"The shop guide",
             "&6&lShops\n\n&0Buy items from shop signs:\n&8• &1Right-click&8 a shop sign\n&8• Coins go to the seller\n\n&0Make your own:\n&8• Place a chest\n&8• Place sign on chest\n&8• Line 1: &1[shop]\n&8• Line 2: item name\n&8• Line 3: price\n\n&2Earn coins by playing!"},
            {"Voice chat",
             "&6&lVoice chat\n\n&0Talk to other players:\n\n&8• Open &1/voice&8 in browser\n&8• Or install Simple\n&8  Voice Chat mod (Java)\n\n&2With voice on:\n&8{{voice.bonuses}}\n\n&8Look for the 🎙 in tab\n&8list next to active voices."},
            {"The menu",
             "&6&lYour menu\n\n&0Open the player menu:\n\n&8• Type &1/menu\n&8• Or &1/tpmenu&8 / &1/teleport\n\n&0Inside you'll find:\n&8• Warps & random TP\n&8• Request teleport (TPA)\n&8• Server shop\n&8• How-to and more"},
            {"Server rules",
             "&6&lRules\n\n&0Be cool.\n\n&8• No griefing\n&8• No stealing\n&8• No slurs in chat\n&8• Don't be a jerk\n&8  in voice\n\n&2Break rules → warn →\n&2bans for repeats.\n\n&0Have fun!"},
            {"Get help",
             "&6&lNeed help?\n\n&0Get an admin's attention:\n\n&8• &1Right-click&8 a sign with\n&8  &1[admin-call]&8 line 1\n&8• Discord:\n&1{{discord.invite}}\n&8• Or just ask in chat.\n\n&0Lost this book?\n&8Right-click any sign with\n&1[nova-book]&8 line 1.\n\n&2Run by &1{{owner.name}}&2."},
            {"Groups & Families",
             "&6&lGroups\n\n&0Team up with friends — your\n&0group can build and break in\n&0each other's protected homes.\n\n&0Commands:\n&8• &1/group create <name>\n&8• &1/group invite <player>\n&8• &1/group accept <name>\n&8• &1/group info\n&8• &1/group leave\n\n&8Aliases: &1/clan&8 &1/family&8 &1/party"}
        };
    }
}
