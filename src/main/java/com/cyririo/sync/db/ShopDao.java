/*
 * Stores and reads three kinds of world objects in SQL tables: sign shops, reward signs with their
 * per-player claims, and player shops that pair a sign position with a chest position. Each public
 * method takes the DatabaseManager and locks on the object its getConnection returns, either
 * directly or through queryOnePlayerShop. It then runs prepared or plain statements and maps rows
 * either into DatabaseManager's SignShop, RewardSign and PlayerShop types or into row maps built
 * by resultSetToList. Every method catches SQLException and returns a sentinel instead (-1, null,
 * false, 0 or an empty list), logging only in some methods. The upserts use world plus coordinates
 * as the conflict target. Deleting a reward sign is the only multi-statement transaction.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

// Sign shops, reward signs and player shops.

public final class ShopDao {
    /**
     * Private constructor: the class has only static methods, so it is never instantiated.
     */
    private ShopDao() {}

    /** Upsert a sign shop by (world,x,y,z). Returns inserted id (or -1 on fail). */
    public static long upsertSignShop(DatabaseManager db,
            String world, int x, int y, int z,
            String kind, String material, int quantity, double price, String createdBy) {
        // The upsert runs while holding the monitor of the object db.getConnection() returns.
        // Every other method here locks the same way, so while that call returns one connection
        // object, their statement sequences cannot interleave on it.
        synchronized (db.getConnection()) {
            // When a row already exists at the same world and x, y, z, the ON CONFLICT branch
            // overwrites kind, material, quantity, price and created_by from the new values. The
            // existing row's id and created_at are not in the SET list and stay as they were.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_sign_shops (world, x, y, z, kind, material, quantity, price, created_by) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(world, x, y, z) DO UPDATE SET " +
                    "  kind=excluded.kind, material=excluded.material, " +
                    "  quantity=excluded.quantity, price=excluded.price, " +
                    "  created_by=excluded.created_by",
                    java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, world);
                ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                ps.setString(5, kind); ps.setString(6, material);
                ps.setInt(7, quantity); ps.setDouble(8, price);
                ps.setString(9, createdBy);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Returns the first generated key column when the driver supplies a row,
                    // otherwise -1. Since -1 is also the failure value, callers cannot tell a
                    // missing key from an error.
                    return keys.next() ? keys.getLong(1) : -1;
                }
            } catch (SQLException e) {
                // Only the exception message is logged at warning level, and the error does not
                // propagate to the caller.
                db.getPlugin().getLogger().warning("[SignShop] upsert failed: " + e.getMessage());
                return -1;
            }
        }
    }

    /** Get sign shop at exact coordinates, or null. */
    public static DatabaseManager.SignShop getSignShop(DatabaseManager db,
            String world, int x, int y, int z) {
        synchronized (db.getConnection()) {
            // All four of world, x, y and z must match exactly, and only the first returned row is
            // read.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, world, x, y, z, kind, material, quantity, price, created_by, created_at " +
                    "FROM ns_sign_shops WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, world); ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // created_at is taken as text via getString and is not parsed into a date.
                        return new DatabaseManager.SignShop(
                            rs.getLong("id"), rs.getString("world"), rs.getInt("x"),
                            rs.getInt("y"), rs.getInt("z"), rs.getString("kind"),
                            rs.getString("material"), rs.getInt("quantity"),
                            rs.getDouble("price"), rs.getString("created_by"),
                            rs.getString("created_at"));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[SignShop] lookup failed: " + e.getMessage());
            }
        }
        // Reached both when no row matches and when the query threw, so null alone does not prove
        // the shop is absent.
        return null;
    }

    /** Delete a sign shop. Returns true if a row was deleted. */
    public static boolean deleteSignShop(DatabaseManager db,
            String world, int x, int y, int z) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_sign_shops WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, world); ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                // executeUpdate gives the affected row count, so any count above zero means a shop
                // existed at those coordinates and was removed.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[SignShop] delete failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** List sign shops as rows, paginated (limit clamped to 1..500). */
    public static List<Map<String, Object>> listSignShops(DatabaseManager db, int limit, int offset) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, world, x, y, z, kind, material, quantity, price, created_by, created_at " +
                    "FROM ns_sign_shops ORDER BY id DESC LIMIT ? OFFSET ?")) {
                // Limit is clamped to 1..500 and offset is floored at 0. For example, limit 0 with
                // offset -5 becomes 1 and 0, and limit 1000 becomes 500.
                ps.setInt(1, Math.max(1, Math.min(limit, 500)));
                ps.setInt(2, Math.max(0, offset));
                // The result set has no try block of its own. JDBC closes it when the statement
                // closes at the end of this try, so resultSetToList must read every row before
                // returning.
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[SignShop] list failed: " + e.getMessage());
                return new java.util.ArrayList<>();
            }
        }
    }

    /** All sign shops — unbounded list. */
    public static List<Map<String, Object>> listAllSignShops(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // No LIMIT is applied. The statement and result set are both try resources, closed
            // after the list is built. Any SQLException is swallowed without logging and yields an
            // empty list, so an empty result may mean either no rows or a failed query.
            try (java.sql.Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery(
                    "SELECT id, world, x, y, z, kind, material, quantity, price, created_by, created_at " +
                    "FROM ns_sign_shops ORDER BY id DESC")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) { return new java.util.ArrayList<>(); }
        }
    }

    /** Delete sign shop by DB id. Returns true if a row was deleted. */
    public static boolean deleteSignShopById(DatabaseManager db, int id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_sign_shops WHERE id = ?")) {
                ps.setInt(1, id);
                // A row count above zero means a sign shop with that id existed and is now gone.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[SignShop] delete-by-id failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Upsert a reward sign. Returns inserted/updated id (or -1). Falls back to a lookup when no key is returned. */
    public static long upsertRewardSign(DatabaseManager db,
            String world, int x, int y, int z, String label, double reward, String createdBy) {
        synchronized (db.getConnection()) {
            // Same conflict target as the sign shop upsert. On an existing row only label, reward
            // and created_by are replaced, keeping id and created_at.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_reward_signs (world, x, y, z, label, reward, created_by) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(world, x, y, z) DO UPDATE SET " +
                    "  label=excluded.label, reward=excluded.reward, " +
                    "  created_by=excluded.created_by",
                    java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, world); ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                ps.setString(5, label); ps.setDouble(6, reward); ps.setString(7, createdBy);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If the driver reports a generated key, it is returned at once; otherwise
                    // control falls through to the lookup below.
                    if (keys.next()) return keys.getLong(1);
                }
                // No generated key → look up the existing row ID
                try (PreparedStatement ps2 = db.getConnection().prepareStatement(
                        "SELECT id FROM ns_reward_signs WHERE world=? AND x=? AND y=? AND z=?")) {
                    // The fallback reselects by the same world and coordinates while still holding
                    // the lock. After a successful upsert the row exists whether it was inserted
                    // or updated, so -1 here needs the row to be missing.
                    ps2.setString(1, world); ps2.setInt(2, x); ps2.setInt(3, y); ps2.setInt(4, z);
                    try (ResultSet rs = ps2.executeQuery()) { return rs.next() ? rs.getLong(1) : -1; }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[RewardSign] upsert failed: " + e.getMessage());
                return -1;
            }
        }
    }

    /** Get a single reward sign by coords. */
    public static DatabaseManager.RewardSign getRewardSign(DatabaseManager db,
            String world, int x, int y, int z) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT id, world, x, y, z, label, reward, created_by, created_at " +
                    "FROM ns_reward_signs WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, world); ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Columns are read by name; reward comes back as a double and created_at
                        // as a string.
                        return new DatabaseManager.RewardSign(
                            rs.getLong("id"), rs.getString("world"), rs.getInt("x"),
                            rs.getInt("y"), rs.getInt("z"), rs.getString("label"),
                            rs.getDouble("reward"), rs.getString("created_by"),
                            rs.getString("created_at"));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[RewardSign] lookup failed: " + e.getMessage());
            }
            // Unlike getSignShop, this null is returned inside the lock. It covers both no match
            // and a logged failure.
            return null;
        }
    }

    /** Delete a reward sign + cascaded claims. Atomic — if claim deletion fails, sign is also rolled back. */
    public static int deleteRewardSign(DatabaseManager db,
            String world, int x, int y, int z) {
        synchronized (db.getConnection()) {
            try {
                // Auto-commit is turned off so that the claim delete and the sign delete commit or
                // roll back as one unit. The finally block turns it back on for every exit path,
                // including the early return of 0.
                db.getConnection().setAutoCommit(false);
                // Find sign id
                long signId;
                try (PreparedStatement lookup = db.getConnection().prepareStatement(
                        "SELECT id FROM ns_reward_signs WHERE world=? AND x=? AND y=? AND z=?")) {
                    lookup.setString(1, world); lookup.setInt(2, x); lookup.setInt(3, y); lookup.setInt(4, z);
                    try (ResultSet rs = lookup.executeQuery()) {
                        // No sign at these coordinates, so the transaction, which has only read,
                        // is committed and 0 is returned. A sign with no claims also returns 0, so
                        // 0 does not separate the two cases.
                        if (!rs.next()) {
                            db.getConnection().commit();
                            return 0;
                        }
                        // The sign's id is needed because claims refer to the sign by sign_id, not
                        // by coordinates.
                        signId = rs.getLong(1);
                    }
                }
                // Claims are removed first and their count becomes the return value. For example,
                // a sign claimed by 3 players returns 3 once both deletes commit.
                int claimsDeleted;
                try (PreparedStatement dc = db.getConnection().prepareStatement(
                        "DELETE FROM ns_reward_claims WHERE sign_id = ?")) {
                    dc.setLong(1, signId); claimsDeleted = dc.executeUpdate();
                }
                try (PreparedStatement ds = db.getConnection().prepareStatement(
                        "DELETE FROM ns_reward_signs WHERE id = ?")) {
                    // The sign delete's row count is not checked; the return value reports claims
                    // only.
                    ds.setLong(1, signId); ds.executeUpdate();
                }
                // Both deletes become visible together only at this commit; an exception before it
                // leads to the rollback below.
                db.getConnection().commit();
                return claimsDeleted;
            } catch (SQLException e) {
                // A failed rollback is logged separately and does not replace the original error.
                // The original failure is then logged, and -1 is returned.
                try { db.getConnection().rollback(); } catch (SQLException re) {
                    db.getPlugin().getLogger().warning("[DB.tx] deleteRewardSign rollback failed: " + re.getMessage()); }
                db.getPlugin().getLogger().warning("[RewardSign] delete failed (rolled back): " + e.getMessage());
                return -1;
            } finally {
                // If restoring autoCommit fails, the connection state is unknown — log as SEVERE.
                try { db.getConnection().setAutoCommit(true); } catch (SQLException re) {
                    db.getPlugin().getLogger().severe("[DB.tx] deleteRewardSign autoCommit force-restore failed — connection state unknown: " + re.getMessage()); }
            }
        }
    }

    /** Claim a reward sign. Returns true if first-time claim for this player. */
    public static boolean claimRewardSign(DatabaseManager db,
            long signId, String playerUuid, String playerName, double reward) {
        synchronized (db.getConnection()) {
            // Nothing is read before the insert. A repeat claim is expected to fail the insert
            // itself, so the database decides first-time versus repeat in a single statement.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_reward_claims (sign_id, player_uuid, player_name, reward) VALUES (?, ?, ?, ?)")) {
                ps.setLong(1, signId);
                ps.setString(2, playerUuid);
                ps.setString(3, playerName);
                ps.setDouble(4, reward);
                ps.executeUpdate();
                // True means the claim row was written. The reward value stored is whatever the
                // caller passed for this claim.
                return true;
            } catch (SQLException e) {
                // Constraint violation = already claimed; not logged
                if (e.getErrorCode() != 19) { // SQLITE_CONSTRAINT = 19
                    db.getPlugin().getLogger().warning("[RewardSign] claim failed: " + e.getMessage());
                }
                // Every failure returns false, constraint errors silently and others after a
                // warning. False alone therefore does not separate an earlier claim from a
                // database error.
                return false;
            }
        }
    }

    /** Has this player ever claimed this reward sign? */
    public static boolean hasClaimedRewardSign(DatabaseManager db, long signId, String playerUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT 1 FROM ns_reward_claims WHERE sign_id = ? AND player_uuid = ? LIMIT 1")) {
                ps.setLong(1, signId); ps.setString(2, playerUuid);
                // True exactly when at least one claim row exists. A SQLException is swallowed and
                // reads as not claimed.
                try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
            } catch (SQLException e) { return false; }
        }
    }

    /** List reward signs with claim counts (paginated). */
    public static List<Map<String, Object>> listRewardSigns(DatabaseManager db, int limit, int offset) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT r.id, r.world, r.x, r.y, r.z, r.label, r.reward, r.created_by, r.created_at, " +
                    "(SELECT COUNT(*) FROM ns_reward_claims c WHERE c.sign_id = r.id) AS claim_count " +
                    "FROM ns_reward_signs r ORDER BY r.id DESC LIMIT ? OFFSET ?")) {
                // Same clamping as listSignShops: limit kept within 1..500, offset floored at 0.
                ps.setInt(1, Math.max(1, Math.min(limit, 500)));
                ps.setInt(2, Math.max(0, offset));
                return db.resultSetToList(ps.executeQuery());
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[RewardSign] list failed: " + e.getMessage());
                return new java.util.ArrayList<>();
            }
        }
    }

    /** List all player shops. Unbounded. */
    public static List<Map<String, Object>> listAllPlayerShops(DatabaseManager db) {
        synchronized (db.getConnection()) {
            // No limit is applied. Errors are swallowed without logging and give an empty list.
            try (java.sql.Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery(
                    "SELECT id, world, sign_x, sign_y, sign_z, chest_x, chest_y, chest_z, " +
                    "owner_uuid, owner_name, kind, material, quantity, price, created_at " +
                    "FROM ns_player_shops ORDER BY id DESC")) {
                return db.resultSetToList(rs);
            } catch (SQLException e) { return new java.util.ArrayList<>(); }
        }
    }

    /** Count total player shops with optional search/filter. */
    public static long countPlayerShops(DatabaseManager db, String search, String kind, String world) {
        synchronized (db.getConnection()) {
            try {
                // WHERE 1=1 lets each optional filter be appended as " AND ..." without tracking
                // whether it is the first condition.
                StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ns_player_shops WHERE 1=1");
                java.util.List<String> params = new java.util.ArrayList<>();
                // Null or empty filter strings are skipped entirely rather than matching empty
                // values.
                if (kind != null && !kind.isEmpty()) { sql.append(" AND kind = ?"); params.add(kind); }
                if (world != null && !world.isEmpty()) { sql.append(" AND world = ?"); params.add(world); }
                // The search text is wrapped in % on both sides, so any % or _ inside it still
                // acts as a LIKE wildcard. For example, kind "buy" with search "dia" gives "...
                // AND kind = ? AND (owner_name LIKE ? OR material LIKE ?)" with parameters buy,
                // %dia%, %dia%.
                if (search != null && !search.isEmpty()) {
                    sql.append(" AND (owner_name LIKE ? OR material LIKE ?)");
                    params.add("%" + search + "%"); params.add("%" + search + "%");
                }
                try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                    // Parameters bind in the order they were appended, matching the ? positions.
                    // Every filter is a string, so setString covers them all.
                    for (int i = 0; i < params.size(); i++) ps.setString(i + 1, params.get(i));
                    // Failures return 0, which looks the same as a filter that matches nothing.
                    try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
                }
            } catch (SQLException e) { return 0; }
        }
    }

    /** Paginated player shops with sorting and filtering. */
    public static List<Map<String, Object>> getPlayerShopsPaginated(
            DatabaseManager db, String search, String kind, String world,
            String sortBy, String sortDir, int limit, int offset) {
        synchronized (db.getConnection()) {
            try {
                StringBuilder sql = new StringBuilder(
                    "SELECT id, world, sign_x, sign_y, sign_z, chest_x, chest_y, chest_z, " +
                    "owner_uuid, owner_name, kind, material, quantity, price, created_at " +
                    "FROM ns_player_shops WHERE 1=1");
                // These filters match countPlayerShops clause for clause; they must stay in step
                // so a count matches the pages it describes.
                java.util.List<String> params = new java.util.ArrayList<>();
                if (kind != null && !kind.isEmpty()) { sql.append(" AND kind = ?"); params.add(kind); }
                if (world != null && !world.isEmpty()) { sql.append(" AND world = ?"); params.add(world); }
                if (search != null && !search.isEmpty()) {
                    sql.append(" AND (owner_name LIKE ? OR material LIKE ?)");
                    params.add("%" + search + "%"); params.add("%" + search + "%");
                }
                String col;
                // Column names cannot be bound as ? parameters, so sortBy is mapped onto a fixed
                // set of column names, and only those strings enter the SQL. Null, unknown values
                // and "created" all sort by created_at.
                switch (sortBy != null ? sortBy : "") {
                    case "kind":     col = "kind"; break;
                    case "material": col = "material"; break;
                    case "price":    col = "price"; break;
                    case "owner":   col = "owner_name"; break;
                    case "created": col = "created_at"; break;
                    default:        col = "created_at"; break;
                }
                // Only "asc" in any letter case gives ascending order; anything else, including
                // null, gives DESC.
                String dir = "asc".equalsIgnoreCase(sortDir) ? "ASC" : "DESC";
                sql.append(" ORDER BY ").append(col).append(" ").append(dir);
                sql.append(" LIMIT ? OFFSET ?");
                try (PreparedStatement ps = db.getConnection().prepareStatement(sql.toString())) {
                    int idx = 1;
                    for (String p : params) ps.setString(idx++, p);
                    // Limit and offset bind after all filter values. Limit is capped at 500 and
                    // offset is floored at 0.
                    ps.setInt(idx++, Math.min(limit, 500));
                    ps.setInt(idx, Math.max(offset, 0));
                    // A SQLException from building or running the query yields an empty list
                    // without logging.
                    try (ResultSet rs = ps.executeQuery()) { return db.resultSetToList(rs); }
                }
            } catch (SQLException e) { return new java.util.ArrayList<>(); }
        }
    }

    /** Get distinct worlds that have player shops. */
    public static List<String> getPlayerShopWorlds(DatabaseManager db) {
        synchronized (db.getConnection()) {
            try (java.sql.Statement stmt = db.getConnection().createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT DISTINCT world FROM ns_player_shops ORDER BY world")) {
                java.util.List<String> worlds = new java.util.ArrayList<>();
                while (rs.next()) worlds.add(rs.getString(1));
                return worlds;
            } catch (SQLException e) { return new java.util.ArrayList<>(); }
        }
    }

    /** Get player shop count for a specific player. */
    public static int countPlayerShopsByOwner(DatabaseManager db, String ownerUuid) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT COUNT(*) FROM ns_player_shops WHERE owner_uuid = ?")) {
                ps.setString(1, ownerUuid);
                // Counts rows with an exact owner_uuid match. Both no row and a failure give 0.
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
            } catch (SQLException e) { return 0; }
        }
    }

    /** Insert player shop. Returns inserted id (or -1). */
    public static long insertPlayerShop(DatabaseManager db,
            String world, int signX, int signY, int signZ,
            int chestX, int chestY, int chestZ,
            String ownerUuid, String ownerName, String kind, String material,
            int quantity, double price) {
        synchronized (db.getConnection()) {
            // The conflict target is the sign position. An existing shop on that sign takes the
            // new chest coordinates, owner, kind, material, quantity and price, and keeps its id,
            // world, sign coordinates and created_at.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_player_shops (world, sign_x, sign_y, sign_z, chest_x, chest_y, chest_z, " +
                    "  owner_uuid, owner_name, kind, material, quantity, price) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(world, sign_x, sign_y, sign_z) DO UPDATE SET " +
                    "  chest_x=excluded.chest_x, chest_y=excluded.chest_y, chest_z=excluded.chest_z, " +
                    "  owner_uuid=excluded.owner_uuid, owner_name=excluded.owner_name, " +
                    "  kind=excluded.kind, material=excluded.material, " +
                    "  quantity=excluded.quantity, price=excluded.price",
                    java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, world);
                ps.setInt(2, signX); ps.setInt(3, signY); ps.setInt(4, signZ);
                ps.setInt(5, chestX); ps.setInt(6, chestY); ps.setInt(7, chestZ);
                ps.setString(8, ownerUuid); ps.setString(9, ownerName);
                ps.setString(10, kind); ps.setString(11, material);
                ps.setInt(12, quantity); ps.setDouble(13, price);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // As in upsertSignShop, -1 covers both a missing key and, through the catch, a
                    // failure.
                    return keys.next() ? keys.getLong(1) : -1;
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[PlayerShop] insert failed: " + e.getMessage());
                return -1;
            }
        }
    }

    /** Find a player shop by its sign position. */
    public static DatabaseManager.PlayerShop getPlayerShopBySign(DatabaseManager db,
            String world, int x, int y, int z) {
        // SELECT * is used, so this relies on queryOnePlayerShop reading columns by name; the
        // table must keep those column names.
        return queryOnePlayerShop(db,
            "SELECT * FROM ns_player_shops WHERE world = ? AND sign_x = ? AND sign_y = ? AND sign_z = ?",
            world, x, y, z);
    }

    /** Find a player shop by its chest position. */
    public static DatabaseManager.PlayerShop getPlayerShopByChest(DatabaseManager db,
            String world, int x, int y, int z) {
        // If several shops share a chest position, only whichever row the database returns first
        // is used.
        return queryOnePlayerShop(db,
            "SELECT * FROM ns_player_shops WHERE world = ? AND chest_x = ? AND chest_y = ? AND chest_z = ?",
            world, x, y, z);
    }

    /**
     * Shared by the sign and chest lookups. sql must contain exactly four placeholders, in the
     * order world, x, y, z. The first row found becomes a PlayerShop, and null is returned on no
     * match or on a logged failure.
     */
    private static DatabaseManager.PlayerShop queryOnePlayerShop(DatabaseManager db,
            String sql, String world, int x, int y, int z) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                ps.setString(1, world); ps.setInt(2, x); ps.setInt(3, y); ps.setInt(4, z);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new DatabaseManager.PlayerShop(
                            rs.getLong("id"), rs.getString("world"),
                            rs.getInt("sign_x"), rs.getInt("sign_y"), rs.getInt("sign_z"),
                            rs.getInt("chest_x"), rs.getInt("chest_y"), rs.getInt("chest_z"),
                            rs.getString("owner_uuid"), rs.getString("owner_name"),
                            rs.getString("kind"), rs.getString("material"),
                            rs.getInt("quantity"), rs.getDouble("price"),
                            rs.getString("created_at"));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[PlayerShop] query failed: " + e.getMessage());
            }
        }
        // As in getSignShop, null here comes from both an empty result and an exception.
        return null;
    }

    /** Delete a player shop by sign position. */
    public static boolean deletePlayerShop(DatabaseManager db, String world, int signX, int signY, int signZ) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_player_shops WHERE world = ? AND sign_x = ? AND sign_y = ? AND sign_z = ?")) {
                ps.setString(1, world); ps.setInt(2, signX); ps.setInt(3, signY); ps.setInt(4, signZ);
                // Matches on the sign position only; the chest position plays no part in deletion.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[PlayerShop] delete failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Get player shop by DB ID. */
    public static DatabaseManager.PlayerShop getPlayerShopById(DatabaseManager db, long id) {
        synchronized (db.getConnection()) {
            // Same row mapping as queryOnePlayerShop, but keyed by id and bound with setLong.
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT * FROM ns_player_shops WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new DatabaseManager.PlayerShop(
                            rs.getLong("id"), rs.getString("world"),
                            rs.getInt("sign_x"), rs.getInt("sign_y"), rs.getInt("sign_z"),
                            rs.getInt("chest_x"), rs.getInt("chest_y"), rs.getInt("chest_z"),
                            rs.getString("owner_uuid"), rs.getString("owner_name"),
                            rs.getString("kind"), rs.getString("material"),
                            rs.getInt("quantity"), rs.getDouble("price"),
                            rs.getString("created_at"));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[PlayerShop] getById failed: " + e.getMessage());
            }
        }
        // Null covers both an unknown id and a logged query failure.
        return null;
    }

    /** Delete player shop by DB ID. Returns true if deleted. */
    public static boolean deletePlayerShopById(DatabaseManager db, int id) {
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "DELETE FROM ns_player_shops WHERE id = ?")) {
                ps.setInt(1, id);
                // True only when a row with that id existed and was deleted.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[PlayerShop] delete-by-id failed: " + e.getMessage());
                return false;
            }
        }
    }
}
