package com.cyririo.sync;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Multi-admin support for the dashboard. Each admin is a row in the
 * dashboard_admins table with their own credentials + role. Legacy
 * single-admin creds are migrated as the OWNER row on first boot.
 *
 * <p>Roles are ordered from most to least privileged: OWNER, ADMIN,
 * MODERATOR, VIEWER (see {@link Role#meets}).
 *
 * <p>Password format: PBKDF2WithHmacSHA256 (65536 iters, 256-bit key, 16-byte
 * random salt), JDK-bundled.
 *
 * <p>Thread-safety: all DB access is synchronized on the DB connection.
 */
public final class DashboardAdmins {

    public enum Role {
        OWNER,
        ADMIN,
        MODERATOR,
        VIEWER;

        public static Role parse(String s) {
            if (s == null) return ADMIN;
            try { return valueOf(s.toUpperCase()); }
            catch (IllegalArgumentException ignored) { return ADMIN; }
        }

        /** Returns true iff this role can perform actions at OR above the requested tier. */
        public boolean meets(Role minRole) {
            // Lower ordinal means more privilege, so OWNER (0) meets every tier and VIEWER (3)
            // only meets VIEWER. Reordering the enum constants silently changes every permission
            // check that goes through this method.
            return this.ordinal() <= minRole.ordinal();
        }
    }

    public static final class Admin {
        public final long id;
        public final String username;
        public final String passwordHash;
        public final String passwordSalt;
        /** Minecraft player UUID (identity link). */
        public final String mcUuid;
        /** Cached Minecraft name for display. */
        public final String mcName;
        public final Role role;
        public final long createdAt;
        public final Long createdByAdminId;
        public final Long lastLoginAt;
        public final String lastLoginIp;
        public final boolean active;
        public final String notes;

        // BYOK (Bring Your Own Key) per-admin state. The row only tracks
        // WHETHER the admin has set a key, WHICH provider, a hash prefix of
        // the key and when it was set.
        public final boolean byokEnabled;
        public final String  byokProvider;
        public final String  byokKeyHashPrefix;
        public final Long    byokSetAt;          // epoch ms

        Admin(long id, String u, String h, String s, String mcUuid, String mcName,
              Role r, long ca, Long cb, Long lla, String ip, boolean active, String notes,
              String totpSecret, boolean totpEnabled, boolean notificationsAllowed,
              boolean byokEnabled, String byokProvider, String byokKeyHashPrefix, Long byokSetAt) {
            this.id = id; this.username = u; this.passwordHash = h; this.passwordSalt = s;
            this.mcUuid = mcUuid; this.mcName = mcName;
            this.role = r; this.createdAt = ca; this.createdByAdminId = cb;
            this.lastLoginAt = lla; this.lastLoginIp = ip; this.active = active; this.notes = notes;
            // Arguments are positional; rowToAdmin passes them in this order.
            this.totpSecret = totpSecret;
            this.totpEnabled = totpEnabled;
            this.notificationsAllowed = notificationsAllowed;
            this.byokEnabled = byokEnabled;
            this.byokProvider = byokProvider;
            this.byokKeyHashPrefix = byokKeyHashPrefix;
            this.byokSetAt = byokSetAt;
        }

        public final String totpSecret;
        public final boolean totpEnabled;

        /** Per-admin notification opt-out flag; existing rows default to true. */
        public final boolean notificationsAllowed;
    }

    private static final int PBKDF2_ITERATIONS = 65536;
    private static final int PBKDF2_KEY_LENGTH = 256;
    private static final SecureRandom RNG = new SecureRandom();

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;
    /** At-rest encryption for the totp_secret column. */
    private final ColumnEncryptor encryptor;

    public DashboardAdmins(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin; this.db = db;
        this.encryptor = new ColumnEncryptor(plugin.getDataFolder(), plugin.getLogger());
    }

    // ── Schema ──
    public void ensureSchema() {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS dashboard_admins (" +
                        "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "  username TEXT UNIQUE NOT NULL COLLATE NOCASE," +
                        "  password_hash TEXT NOT NULL," +
                        "  password_salt TEXT NOT NULL," +
                        // Minecraft player link: `mc_uuid` is the identity,
                        // `mc_name` is cached for display.
                        "  mc_uuid TEXT," +
                        "  mc_name TEXT," +
                        "  role TEXT NOT NULL DEFAULT 'ADMIN'," +
                        "  created_at INTEGER NOT NULL," +
                        "  created_by_admin_id INTEGER," +
                        "  last_login_at INTEGER," +
                        "  last_login_ip TEXT," +
                        "  active INTEGER NOT NULL DEFAULT 1," +
                        "  notes TEXT" +
                        ")"
                );
                // Additive session columns. SQLite errors if a column is
                // already present, which is ignored.
                try {
                    // dashboard_sessions is altered here but never created in this method, so this
                    // step assumes that table already exists.
                    st.executeUpdate("ALTER TABLE dashboard_sessions ADD COLUMN admin_id INTEGER");
                } catch (SQLException ignore) { /* column already exists */ }
                try {
                    st.executeUpdate("ALTER TABLE dashboard_sessions ADD COLUMN created_ip TEXT");
                } catch (SQLException ignore) { /* column already exists */ }
                try {
                    st.executeUpdate("ALTER TABLE dashboard_sessions ADD COLUMN last_activity_at TEXT");
                } catch (SQLException ignore) { /* column already exists */ }
                // Per-session "remember me" flag. 0 gets the 30-minute idle
                // timeout, 1 the 7-day one (see findBySessionToken).
                try {
                    st.executeUpdate("ALTER TABLE dashboard_sessions ADD COLUMN remember_me INTEGER NOT NULL DEFAULT 0");
                } catch (SQLException ignore) { /* column already exists */ }
                // TOTP MFA columns. NULL secret = MFA not configured.
                // totp_enabled=0 + secret NOT NULL = mid-enrolment.
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN totp_secret TEXT"); } catch (SQLException ignore) {}
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN totp_enabled INTEGER NOT NULL DEFAULT 0"); } catch (SQLException ignore) {}
                // Per-admin notification opt-out. DEFAULT 1 so existing rows
                // keep receiving.
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN notifications_allowed INTEGER NOT NULL DEFAULT 1"); } catch (SQLException ignore) {}

                // BYOK per-admin AI provider key metadata. These columns only
                // track WHETHER + WHICH; the key itself is not stored here.
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN byok_enabled INTEGER NOT NULL DEFAULT 0"); } catch (SQLException ignore) {}
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN byok_provider TEXT"); } catch (SQLException ignore) {}
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN byok_key_hash_prefix TEXT"); } catch (SQLException ignore) {}
                try { st.executeUpdate("ALTER TABLE dashboard_admins ADD COLUMN byok_set_at INTEGER"); } catch (SQLException ignore) {}

                // Per-admin per-channel notification delivery prefs. One row
                // per (admin_id, channel).
                st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS admin_notification_prefs (" +
                        "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "  admin_id INTEGER NOT NULL," +
                        "  channel TEXT NOT NULL," +
                        "  enabled INTEGER NOT NULL DEFAULT 1," +
                        "  target TEXT," +
                        "  apikey TEXT," +
                        "  categories TEXT," +
                        "  created_at INTEGER NOT NULL," +
                        "  updated_at INTEGER NOT NULL," +
                        "  UNIQUE(admin_id, channel)" +
                        ")"
                );
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_anp_admin ON admin_notification_prefs(admin_id)");

                // Recovery codes. Hashes stored (never plaintext); `used_at`
                // is set on successful consume so a code can never be reused.
                st.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS dashboard_recovery_codes (" +
                        "  id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "  admin_id INTEGER NOT NULL," +
                        "  code_hash TEXT NOT NULL," +
                        "  created_at INTEGER NOT NULL," +
                        "  used_at INTEGER" +
                    ")"
                );
                // This index serves the per-admin lookups in consumeRecoveryCode and
                // countRemainingRecoveryCodes.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_drc_admin ON dashboard_recovery_codes(admin_id)");
            } catch (SQLException e) {
                // One failure aborts everything left in this try block, including the later CREATE
                // TABLEs and ALTERs, which are logged and not retried until the next call.
                plugin.getLogger().warning("[Admins] schema create failed: " + e.getMessage());
            }
        }
    }

    /**
     * Encrypts any plaintext totp_secret values at rest. Safe to call every
     * boot: rows that are already encrypted are skipped.
     */
    public void encryptPlaintextTotpSecrets() {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement sel = conn.prepareStatement(
                    "SELECT id, totp_secret FROM dashboard_admins WHERE totp_secret IS NOT NULL");
                 ResultSet rs = sel.executeQuery()) {
                int migrated = 0;
                while (rs.next()) {
                    String raw = rs.getString("totp_secret");
                    // Rows that are already encrypted are skipped, so rerunning on every boot only
                    // touches plaintext values. Each row is committed on its own, so a failure
                    // partway through leaves earlier rows encrypted.
                    if (raw == null || ColumnEncryptor.isEncrypted(raw)) continue;
                    long id = rs.getLong("id");
                    try (PreparedStatement upd = conn.prepareStatement(
                            "UPDATE dashboard_admins SET totp_secret = ? WHERE id = ?")) {
                        // Updating while the SELECT cursor is still open depends on the driver
                        // tolerating writes on the same connection during iteration.
                        upd.setString(1, encryptor.encrypt(raw));
                        upd.setLong(2, id);
                        upd.executeUpdate();
                        migrated++;
                    }
                }
                if (migrated > 0) {
                    plugin.getLogger().info("[SEC-M4] Encrypted " + migrated
                        + " plaintext TOTP secret(s) at rest");
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[SEC-M4] TOTP encryption migration failed: " + e.getMessage());
            }
        }
    }

    /**
     * When dashboard_admins is empty, creates an OWNER row from the legacy
     * single-admin credentials (falling back to defaults). Otherwise lifts the
     * global `dashboard.admin_mc_name` config key onto the first OWNER row
     * without an MC name and clears the key. Both paths then backfill legacy
     * sessions.
     */
    public void migrateFromConfigIfEmpty() {
        // count() returns 0 on a DB error. A failed read therefore takes the create path; there
        // the insert may hit the UNIQUE username constraint, and createAdmin returns -1.
        if (count() > 0) {
            // Only consulted once rows exist. The key is cleared after the first OWNER without an
            // MC name takes it, so the backfill runs at most once.
            String globalMc = plugin.getConfig().getString("dashboard.admin_mc_name", "");
            if (!globalMc.isEmpty()) {
                // Only an OWNER row without an MC name is backfilled.
                for (Admin a : listAll()) {
                    if (a.role == Role.OWNER && (a.mcName == null || a.mcName.isEmpty())) {
                        // The existing mc_uuid is passed back so that linking a name never clears
                        // the UUID.
                        updateMcLink(a.id, a.mcUuid, globalMc);
                        // The key is cleared only when a row was actually updated. If every OWNER
                        // already has a name, the key stays in config.
                        plugin.getConfig().set("dashboard.admin_mc_name", null);
                        plugin.saveConfig();
                        plugin.getLogger().info(
                            "[Admins] One-shot: migrated global admin_mc_name '" + globalMc
                            + "' -> OWNER id=" + a.id + ", cleared config key");
                        break;
                    }
                }
            }
            backfillLegacySessions();
            return;
        }
        String user = plugin.getCredential("dashboard.username", "admin");
        String pass = plugin.getCredential("dashboard.password", "changeme");
        String mcName = plugin.getConfig().getString("dashboard.admin_mc_name", "");
        // getCredential may return an empty value, so empty strings fall back to the same defaults
        // as missing keys.
        if (user.isEmpty()) user = "admin";
        if (pass.isEmpty()) pass = "changeme";
        // If createAdmin fails it returns -1. That id is logged, and no OWNER row exists
        // afterwards.
        long id = createAdmin(user, pass, Role.OWNER,
            mcName.isEmpty() ? null : mcName, null, null);
        plugin.getLogger().info("[Admins] Migrated legacy single-admin → dashboard_admins row id="
            + id + " username=" + user + " role=OWNER"
            + (mcName.isEmpty() ? "" : " mc_name=" + mcName));
        backfillLegacySessions();
    }

    /**
     * Sessions created before the admin_id column existed have admin_id NULL.
     * Backfill them conservatively: only when exactly one active admin exists
     * and it is the OWNER. Multi-admin installs leave NULL rows alone.
     * Idempotent — re-runs are no-ops once all sessions have an admin_id.
     */
    private void backfillLegacySessions() {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (Statement st = conn.createStatement()) {
                long ownerId = -1;
                try (ResultSet rs = st.executeQuery(
                    "SELECT id, role FROM dashboard_admins WHERE active = 1")) {
                    int total = 0;
                    while (rs.next()) {
                        total++;
                        if ("OWNER".equals(rs.getString("role"))) {
                            // A second active OWNER cancels the backfill, so sessions are never
                            // attributed to the wrong owner.
                            if (ownerId != -1) { ownerId = -1; break; } // multiple OWNERs -> bail
                            ownerId = rs.getLong("id");
                        }
                    }
                    // Any active non-OWNER row also counts toward total. With one OWNER and one
                    // VIEWER, total is 2 and nothing is backfilled. The multiple-OWNER bail above
                    // leaves total below the real count, but ownerId is -1 in that case, so the
                    // check below still returns.
                    if (total != 1) return; // only backfill in the exact 1-admin-1-owner case
                }
                // Reached with total == 1 but no OWNER, for example a single active ADMIN.
                // Sessions stay NULL in that case.
                if (ownerId == -1) return;
                try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE dashboard_sessions SET admin_id = ? WHERE admin_id IS NULL")) {
                    ps.setLong(1, ownerId);
                    int n = ps.executeUpdate();
                    if (n > 0) plugin.getLogger().info(
                        "[Admins] Backfilled " + n + " pre-386 session(s) → owner id=" + ownerId);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] backfill failed: " + e.getMessage());
            }
        }
    }

    // ── Reads ──

    public long count() {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM dashboard_admins")) {
                return rs.next() ? rs.getLong(1) : 0;
            } catch (SQLException e) { return 0; }
        }
    }

    public long createAdmin(String username, String plainPassword, Role role,
                            String mcName, Long createdByAdminId, String notes) {
        // Every new credential gets a fresh 16-byte salt. It is stored Base64-encoded: 16 bytes
        // become a 24-character string.
        byte[] saltBytes = new byte[16]; RNG.nextBytes(saltBytes);
        String salt = Base64.getEncoder().encodeToString(saltBytes);
        String hash = pbkdf2(plainPassword, salt);
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO dashboard_admins (username, password_hash, password_salt, mc_name, role, created_at, created_by_admin_id, notes) VALUES (?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, username);
                ps.setString(2, hash);
                ps.setString(3, salt);
                ps.setString(4, mcName);
                ps.setString(5, role.name());
                ps.setLong(6, System.currentTimeMillis());
                if (createdByAdminId != null) ps.setLong(7, createdByAdminId);
                else ps.setNull(7, java.sql.Types.INTEGER);
                ps.setString(8, notes);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // Returns -1 when the driver gives no key. The SQLException path below also
                    // returns -1, for example on a duplicate username, which is UNIQUE COLLATE
                    // NOCASE.
                    return keys.next() ? keys.getLong(1) : -1;
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] createAdmin failed: " + e.getMessage());
                return -1;
            }
        }
    }

    public Optional<Admin> findByUsername(String username) {
        if (username == null || username.isEmpty()) return Optional.empty();
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM dashboard_admins WHERE username = ? COLLATE NOCASE LIMIT 1")) {
                ps.setString(1, username);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rowToAdmin(rs)) : Optional.empty();
                }
            } catch (SQLException e) { return Optional.empty(); }
        }
    }

    /** Direct primary-key lookup. */
    public Optional<Admin> findById(long id) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM dashboard_admins WHERE id = ? LIMIT 1")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rowToAdmin(rs)) : Optional.empty();
                }
            } catch (SQLException e) { return Optional.empty(); }
        }
    }

    /** Lookup by linked Minecraft UUID. */
    public Optional<Admin> findByMcUuid(UUID uuid) {
        if (uuid == null) return Optional.empty();
        Connection conn = db.getConnection();
        synchronized (conn) {
            // mc_uuid has no UNIQUE constraint. If two rows share a UUID, LIMIT 1 returns
            // whichever the database yields first.
            try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM dashboard_admins WHERE mc_uuid = ? LIMIT 1")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rowToAdmin(rs)) : Optional.empty();
                }
            } catch (SQLException e) { return Optional.empty(); }
        }
    }

    /** Loads the active admin row tied to a session token (via session.admin_id).
     *  Empty if the session has no admin_id, is expired or idle-timed-out, or
     *  the admin row is missing or inactive. */
    public Optional<Admin> findBySessionToken(String token) {
        if (token == null || token.isEmpty()) return Optional.empty();
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                // Idle timeout: 7 days (10080 minutes) with remember_me, 30 minutes without.
                "SELECT a.* FROM dashboard_admins a " +
                "JOIN dashboard_sessions s ON s.admin_id = a.id " +
                "WHERE s.token = ? AND s.expires_at > datetime('now') AND a.active = 1 " +
                "  AND (s.last_activity_at IS NULL " +
                "       OR (s.remember_me = 1 AND datetime(s.last_activity_at, '+10080 minutes') > datetime('now')) " +
                "       OR (s.remember_me = 0 AND datetime(s.last_activity_at, '+30 minutes') > datetime('now'))) " +
                "LIMIT 1")) {
                ps.setString(1, token);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rowToAdmin(rs)) : Optional.empty();
                }
            } catch (SQLException e) { return Optional.empty(); }
        }
    }

    public List<Admin> listAll() {
        List<Admin> out = new ArrayList<>();
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(
                     "SELECT * FROM dashboard_admins " +
                     "ORDER BY active DESC, role ASC, username COLLATE NOCASE ASC")) {
                while (rs.next()) out.add(rowToAdmin(rs));
            } catch (SQLException ignored) {}
        }
        return out;
    }

    /** Verify a plaintext password against the stored hash + salt. */
    public boolean verifyPassword(Admin admin, String plainPassword) {
        // A null password returns false before hashing; pbkdf2 would throw on a null password.
        if (admin == null || plainPassword == null) return false;
        String computed = pbkdf2(plainPassword, admin.passwordSalt);
        // Both sides are Base64 of a 256-bit key, which is 44 characters, so the length check only
        // trips on malformed stored hashes.
        return constantTimeEquals(computed, admin.passwordHash);
    }

    // ── Mutations ──

    /** Touch last_login_at + last_login_ip on successful login. */
    public void recordLogin(long adminId, String ip) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET last_login_at = ?, last_login_ip = ? WHERE id = ?")) {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, ip);
                ps.setLong(3, adminId);
                ps.executeUpdate();
            } catch (SQLException ignored) {}
        }
    }

    /** Stamps admin_id and created_ip onto the session row. */
    public void linkSessionToAdmin(String token, long adminId, String ip) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_sessions SET admin_id = ?, created_ip = ? WHERE token = ?")) {
                ps.setLong(1, adminId);
                ps.setString(2, ip);
                ps.setString(3, token);
                ps.executeUpdate();
            } catch (SQLException ignored) {}
        }
    }

    /** Update role for an admin. Caller is responsible for last-OWNER safety check. */
    public boolean updateRole(long id, Role role) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET role = ? WHERE id = ?")) {
                ps.setString(1, role.name());
                ps.setLong(2, id);
                // Returns false both when no row matches id and on SQL error.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) { return false; }
        }
    }

    /** Replace the password hash + salt. Caller is responsible for authz. */
    public boolean updatePassword(long id, String plainPassword) {
        // Rotating the password always rotates the salt too, so the hash and the salt are written
        // together.
        byte[] saltBytes = new byte[16]; RNG.nextBytes(saltBytes);
        String salt = Base64.getEncoder().encodeToString(saltBytes);
        String hash = pbkdf2(plainPassword, salt);
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET password_hash = ?, password_salt = ? WHERE id = ?")) {
                ps.setString(1, hash);
                ps.setString(2, salt);
                ps.setLong(3, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) { return false; }
        }
    }

    /** Set/clear the linked Minecraft identity (UUID + cached name). */
    public boolean updateMcLink(long id, String mcUuid, String mcName) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET mc_uuid = ?, mc_name = ? WHERE id = ?")) {
                ps.setString(1, mcUuid);
                ps.setString(2, mcName);
                ps.setLong(3, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) { return false; }
        }
    }

    /**
     * Set the per-admin notification opt-in flag. Returns true on persist.
     */
    public boolean setNotificationsAllowed(long id, boolean allowed) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET notifications_allowed = ? WHERE id = ?")) {
                ps.setInt(1, allowed ? 1 : 0);
                ps.setLong(2, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] setNotificationsAllowed failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Toggle the active flag. */
    public boolean setActive(long id, boolean active) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET active = ? WHERE id = ?")) {
                ps.setInt(1, active ? 1 : 0);
                ps.setLong(2, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) { return false; }
        }
    }

    // ── TOTP state ──────────────────────────────────────────────

    /** Stores the Base32 TOTP secret (NULL = MFA not enrolled). Doesn't change
     *  totp_enabled — confirm with {@link #setTotpEnabled(long, boolean, boolean)}. */
    public boolean setTotpSecret(long id, String base32Secret) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET totp_secret = ? WHERE id = ?")) {
                // Encrypted at write time.
                ps.setString(1, encryptor.encrypt(base32Secret));
                ps.setLong(2, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] setTotpSecret failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** Set the totp_enabled flag; wipes the secret when {@code wipeSecret} is true. */
    public boolean setTotpEnabled(long id, boolean enabled, boolean wipeSecret) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            // Wiping in the same statement clears the flag and the secret atomically, so no row is
            // left with totp_enabled set and no secret.
            String sql = wipeSecret
                ? "UPDATE dashboard_admins SET totp_enabled = ?, totp_secret = NULL WHERE id = ?"
                : "UPDATE dashboard_admins SET totp_enabled = ? WHERE id = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, enabled ? 1 : 0);
                ps.setLong(2, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] setTotpEnabled failed: " + e.getMessage());
                return false;
            }
        }
    }

    // ── Recovery codes ────────────────────────────────────────────

    /**
     * Replace all current recovery-code hashes for {@code adminId} with the
     * given list in one transaction, so a half-spent old set never mixes
     * with a fresh batch. Returns true when the transaction committed.
     */
    public boolean replaceRecoveryCodes(long adminId, java.util.List<String> hashedCodes) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            // Defaults to true so the finally block restores autocommit even if getAutoCommit
            // itself throws.
            boolean prevAuto = true;
            try {
                prevAuto = conn.getAutoCommit();
                // The delete and the inserts must commit together. Otherwise a failure midway
                // would leave the admin with no codes, or with a partial new set.
                conn.setAutoCommit(false);
                try (PreparedStatement del = conn.prepareStatement(
                        "DELETE FROM dashboard_recovery_codes WHERE admin_id = ?")) {
                    del.setLong(1, adminId);
                    del.executeUpdate();
                }
                try (PreparedStatement ins = conn.prepareStatement(
                        "INSERT INTO dashboard_recovery_codes (admin_id, code_hash, created_at) VALUES (?,?,?)")) {
                    long now = System.currentTimeMillis();
                    // An empty list is allowed. It commits with all of the admin's codes deleted.
                    for (String h : hashedCodes) {
                        ins.setLong(1, adminId); ins.setString(2, h); ins.setLong(3, now);
                        ins.executeUpdate();
                    }
                }
                conn.commit();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] replaceRecoveryCodes failed: " + e.getMessage());
                // Rollback failures are swallowed because the SQLException from the original
                // failure has already been logged.
                try { conn.rollback(); } catch (SQLException ignore) {}
                return false;
            } finally {
                try { conn.setAutoCommit(prevAuto); } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Walk the admin's unused recovery codes and, if the supplied input
     * matches one of the hashes, mark that code as used. Returns true only
     * if a code was consumed.
     */
    public boolean consumeRecoveryCode(long adminId, String userCodeRaw) {
        if (userCodeRaw == null) return false;
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id, code_hash FROM dashboard_recovery_codes WHERE admin_id = ? AND used_at IS NULL")) {
                ps.setLong(1, adminId);
                long matched = -1L;
                try (ResultSet rs = ps.executeQuery()) {
                    // Check every candidate without breaking on the first
                    // match, so timing doesn't reveal which row matched.
                    while (rs.next()) {
                        long rowId = rs.getLong("id");
                        String hash = rs.getString("code_hash");
                        boolean ok = TotpUtil.verifyRecoveryCodeHash(hash, userCodeRaw);
                        // Only the first matching row is kept. If a duplicate hash exists, later
                        // matches still get verified but are ignored, so one input spends exactly
                        // one code.
                        if (ok && matched < 0) matched = rowId;
                    }
                }
                if (matched < 0) return false;
                try (PreparedStatement up = conn.prepareStatement(
                        "UPDATE dashboard_recovery_codes SET used_at = ? WHERE id = ? AND used_at IS NULL")) {
                    up.setLong(1, System.currentTimeMillis());
                    up.setLong(2, matched);
                    return up.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] consumeRecoveryCode failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** How many unused recovery codes remain for an admin. */
    public int countRemainingRecoveryCodes(long adminId) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT COUNT(*) FROM dashboard_recovery_codes WHERE admin_id = ? AND used_at IS NULL")) {
                ps.setLong(1, adminId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                return 0;
            }
        }
    }

    // ── Owner-transfer flow ─────────────────────

    /**
     * True when {@code id} is the only active admin holding the OWNER role.
     */
    public boolean isSoleOwner(long id) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id FROM dashboard_admins WHERE role = 'OWNER' AND active = 1")) {
                try (ResultSet rs = ps.executeQuery()) {
                    boolean foundSelf = false;
                    while (rs.next()) {
                        // Any other active OWNER, including one that shows up before this id does,
                        // makes the answer false immediately.
                        if (rs.getLong("id") != id) return false;
                        foundSelf = true;
                    }
                    // False when there are no active OWNER rows at all, or when id is inactive or
                    // not an OWNER.
                    return foundSelf;
                }
            } catch (SQLException e) {
                return false; // fail closed — refuse to confirm solo-ness on DB error
            }
        }
    }

    /**
     * Transfer OWNER privilege from {@code fromId} to {@code toId} in a
     * single atomic swap. fromId must currently hold the OWNER role; toId
     * must be an active admin (any non-OWNER role; promoted to OWNER on
     * success). Returns true when both updates commit; false if either
     * condition fails — no partial state ever lands.
     */
    public boolean transferOwnership(long fromId, long toId) {
        // Transferring to self would demote and then promote the same row. The early return avoids
        // that and reports failure.
        if (fromId == toId) return false;
        Connection conn = db.getConnection();
        synchronized (conn) {
            // Same pattern as replaceRecoveryCodes: autocommit is captured, then restored in the
            // finally block on every exit path.
            boolean prevAuto = true;
            try {
                prevAuto = conn.getAutoCommit();
                conn.setAutoCommit(false);
                // Demote the previous owner first so two OWNER rows never
                // coexist within the transaction.
                try (PreparedStatement demote = conn.prepareStatement(
                        "UPDATE dashboard_admins SET role = ? WHERE id = ? AND role = ?")) {
                    demote.setString(1, Role.ADMIN.name());
                    demote.setLong(2, fromId);
                    demote.setString(3, Role.OWNER.name());
                    int n = demote.executeUpdate();
                    // Rollback happens here, before the return, and the finally block then
                    // restores the caller's autocommit mode. Returning without rollback would
                    // leave the demote pending on a shared connection.
                    if (n != 1) {
                        conn.rollback();
                        return false;
                    }
                }
                try (PreparedStatement promote = conn.prepareStatement(
                        "UPDATE dashboard_admins SET role = ? WHERE id = ? AND active = 1 AND role <> ?")) {
                    promote.setString(1, Role.OWNER.name());
                    promote.setLong(2, toId);
                    promote.setString(3, Role.OWNER.name());
                    int n = promote.executeUpdate();
                    if (n != 1) {
                        conn.rollback();
                        return false;
                    }
                }
                conn.commit();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] transferOwnership failed: " + e.getMessage());
                try { conn.rollback(); } catch (SQLException ignore) {}
                return false;
            } finally {
                try { conn.setAutoCommit(prevAuto); } catch (SQLException ignore) {}
            }
        }
    }

    // ── Helpers ──

    private Admin rowToAdmin(ResultSet rs) throws SQLException {
        long createdBy = rs.getLong("created_by_admin_id");
        // getLong returns 0 for SQL NULL, so wasNull tells a NULL creator or login apart from a
        // real 0.
        Long createdByOrNull = rs.wasNull() ? null : createdBy;
        long lastLogin = rs.getLong("last_login_at");
        Long lastLoginOrNull = rs.wasNull() ? null : lastLogin;

        // TOTP columns — wrapped per-accessor so a schema lacking them still reads.
        String totpSecret = null;
        boolean totpEnabled = false;
        // A missing column throws, and the default is kept. A decrypt failure that is not an
        // SQLException still propagates.
        try { totpSecret = encryptor.decrypt(rs.getString("totp_secret")); /* NULL passes through */ }
        catch (SQLException ignore) {}
        try { totpEnabled = rs.getInt("totp_enabled") == 1; } catch (SQLException ignore) {}

        // Defaults to TRUE when the column can't be read.
        boolean notificationsAllowed = true;
        // True is the fallback so a schema without the column keeps sending notifications,
        // matching the column's DEFAULT 1.
        try { notificationsAllowed = rs.getInt("notifications_allowed") == 1; } catch (SQLException ignore) {}

        // BYOK columns. Wrapped per-accessor for the same reason as TOTP.
        boolean byokEnabled = false;
        String  byokProvider = null;
        String  byokKeyHashPrefix = null;
        Long    byokSetAt = null;
        try { byokEnabled = rs.getInt("byok_enabled") == 1; } catch (SQLException ignore) {}
        try { byokProvider = rs.getString("byok_provider"); } catch (SQLException ignore) {}
        try { byokKeyHashPrefix = rs.getString("byok_key_hash_prefix"); } catch (SQLException ignore) {}
        try {
            long setAt = rs.getLong("byok_set_at");
            byokSetAt = rs.wasNull() ? null : setAt;
        } catch (SQLException ignore) {}

        return new Admin(
            rs.getLong("id"),
            rs.getString("username"),
            rs.getString("password_hash"),
            rs.getString("password_salt"),
            rs.getString("mc_uuid"),
            rs.getString("mc_name"),
            Role.parse(rs.getString("role")),
            rs.getLong("created_at"),
            createdByOrNull,
            lastLoginOrNull,
            rs.getString("last_login_ip"),
            rs.getInt("active") == 1,
            rs.getString("notes"),
            totpSecret,
            totpEnabled,
            notificationsAllowed,
            byokEnabled,
            byokProvider,
            byokKeyHashPrefix,
            byokSetAt
        );
    }

    // ────────────────────────── BYOK metadata ──────────────

    /**
     * Update the BYOK metadata columns for an admin in a single write.
     * Pass nullable provider + prefix to clear. Returns true when exactly
     * one row was updated.
     */
    public boolean updateByokMetadata(long adminId, boolean enabled, String provider,
                                       String keyHashPrefix, long setAt) {
        Connection conn = db.getConnection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE dashboard_admins SET byok_enabled = ?, byok_provider = ?, " +
                "byok_key_hash_prefix = ?, byok_set_at = ? WHERE id = ?")) {
                ps.setInt(1, enabled ? 1 : 0);
                if (provider == null)  ps.setNull(2, java.sql.Types.VARCHAR); else ps.setString(2, provider);
                if (keyHashPrefix == null) ps.setNull(3, java.sql.Types.VARCHAR); else ps.setString(3, keyHashPrefix);
                // setAt is always written, even when clearing, so callers pass the time of the
                // clear.
                ps.setLong(4, setAt);
                ps.setLong(5, adminId);
                // Exactly one row is required because id is the primary key. 0 means there is no
                // such admin.
                return ps.executeUpdate() == 1;
            } catch (SQLException e) {
                plugin.getLogger().warning("[Admins] updateByokMetadata failed: " + e.getMessage());
                return false;
            }
        }
    }

    // ── Crypto ──

    /** PBKDF2WithHmacSHA256 — JDK-bundled, no native deps. */
    private static String pbkdf2(String password, String saltBase64) {
        try {
            byte[] salt = Base64.getDecoder().decode(saltBase64);
            // 65536 iterations and a 256-bit key length give a 32-byte hash, which is 44 Base64
            // characters. Changing either constant invalidates every stored hash.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash = f.generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // Wrapped as unchecked, so a bad salt (invalid Base64) or a missing algorithm surfaces
            // to callers as a RuntimeException.
            throw new RuntimeException("PBKDF2 failed: " + e.getMessage(), e);
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        // The length check exits early. Only the length can leak through timing, and equal-length
        // inputs take the same path.
        if (a.length() != b.length()) return false;
        int diff = 0;
        // The differences of all chars are ORed together with no early exit, so the time taken
        // does not depend on where the strings differ.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }
}
