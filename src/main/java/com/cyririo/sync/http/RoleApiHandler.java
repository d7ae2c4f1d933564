/*
 * Serves the dashboard's role and permission management over HTTP by registering three contexts on
 * a JDK HttpServer. The roles context works out a path tail after its prefix and branches on tail
 * and method. An empty tail lists or creates roles. A numeric tail edits or deletes one role. A
 * numeric tail ending in /permissions reads or replaces that role's grants. Each group of SQL
 * statements runs inside synchronized (conn) on the connection from db.getConnection(), and each
 * successful change is written to the dashboard audit log, with permission edits also clearing the
 * permission caches.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom Roles & Permissions REST handler.
 *
 *   /api/owner/roles            GET/POST             view / edit
 *   /api/owner/roles/{id}       PUT/POST/DELETE      edit
 *   /api/owner/roles/{id}/permissions GET/PUT/POST   view / permissions.edit
 *   /api/owner/permissions      GET                  view
 *   /api/owner/my-permissions   GET                  any logged-in admin
 *
 * Built-in roles cannot be renamed or deleted, OWNER role permissions cannot
 * be edited, and owner-only permissions are never granted to other roles.
 */
public class RoleApiHandler extends BaseApiHandler {

    /**
     * Passes all three dependencies to BaseApiHandler, and the handlers below read plugin and db
     * from there.
     */
    public RoleApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Registers the three contexts. Each handler checks the session, then any permission key,
     * before it reads the request body or touches the database.
     */
    @Override
    public void registerEndpoints(HttpServer server) {
        // ========== ROLES & PERMISSIONS (multi-admin) ==========
        gctx(server, "/api/owner/roles", true, exchange -> {
            // The whole handler body sits inside one try, so SQL failures, including those
            // rethrown from the permission transaction, reach the Throwable catch at the end and
            // become a 500.
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                // Every roles sub-route, including create, edit and delete, first needs
                // roles-system.view, and the write branches then also need their own edit key. An
                // admin holding only an edit key is therefore stopped here.
                if (!requirePermission(exchange, "roles-system.view")) return;
                DashboardAdmins admins = plugin.getDashboardAdmins();
                // Without the multi-admin subsystem the handler answers 503 and does no database
                // work.
                if (admins == null) {
                    safeSendJson(exchange, 503, "{\"error\":\"Multi-admin subsystem unavailable\"}");
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                // The prefix is cut off and one leading slash is dropped. For example,
                // /api/owner/roles/7/permissions gives "7/permissions", and both /api/owner/roles
                // and /api/owner/roles/ give "", which is the list/create case.
                String tail = path.substring("/api/owner/roles".length());
                if (tail.startsWith("/")) tail = tail.substring(1);

                // The current admin may be null. Every audit call below then falls back to a null
                // id and the name "(unknown)".
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                String ip = clientIpFor(exchange);
                // One connection serves every query below. Each block of statements is wrapped in
                // synchronized (conn), so other code that locks the same object cannot interleave
                // statements with it.
                Connection conn = db.getConnection();

                if (tail.isEmpty() && "GET".equalsIgnoreCase(method)) {
                    // List roles with permission-count + member-count.
                    // Built-ins ship as is_builtin=1; OWNER sorts to the top,
                    // built-ins next, custom roles after.
                    StringBuilder sb = new StringBuilder("{\"roles\":[");
                    synchronized (conn) {
                        // The ORDER BY puts OWNER first, then built-ins, then custom roles, each
                        // group ordered by id.
                        try (PreparedStatement ps = conn.prepareStatement(
                                "SELECT id, name, description, base_template_role, is_builtin, created_at " +
                                "FROM dashboard_custom_roles ORDER BY " +
                                "CASE WHEN name = 'OWNER' THEN 0 WHEN is_builtin = 1 THEN 1 ELSE 2 END, id ASC");
                             ResultSet rs = ps.executeQuery()) {
                            boolean first = true;
                            while (rs.next()) {
                                if (!first) sb.append(",");
                                long rid = rs.getLong("id");
                                String rname = rs.getString("name");
                                String rdesc = rs.getString("description");
                                String rbase = rs.getString("base_template_role");
                                int rbuiltin = rs.getInt("is_builtin");
                                long rcreated = rs.getLong("created_at");
                                // Permission-count from the join table.
                                int permCount;
                                // One extra COUNT query runs per role row while the outer
                                // ResultSet is still open on the same connection.
                                try (PreparedStatement pc = conn.prepareStatement(
                                        "SELECT COUNT(*) FROM dashboard_role_permissions WHERE role_id=?")) {
                                    pc.setLong(1, rid);
                                    try (ResultSet pr = pc.executeQuery()) {
                                        // COUNT(*) always yields exactly one row, so next() is not
                                        // checked.
                                        pr.next();
                                        permCount = pr.getInt(1);
                                    }
                                }
                                // Member-count is only computed for built-in roles,
                                // mapped by name onto the admin role column.
                                int memberCount = 0;
                                if (rbuiltin == 1) {
                                    // Built-in role names are matched case-insensitively to the
                                    // upper-case values stored in dashboard_admins.role, counting
                                    // only active=1 rows. A built-in with any other name, and
                                    // every custom role, reports memberCount 0 in this list.
                                    String enumName = "OWNER".equalsIgnoreCase(rname) ? "OWNER" :
                                                       "Admin".equalsIgnoreCase(rname) ? "ADMIN" :
                                                       "Moderator".equalsIgnoreCase(rname) ? "MODERATOR" :
                                                       "Viewer".equalsIgnoreCase(rname) ? "VIEWER" : null;
                                    if (enumName != null) {
                                        try (PreparedStatement mc = conn.prepareStatement(
                                                "SELECT COUNT(*) FROM dashboard_admins WHERE role=? AND active=1")) {
                                            mc.setString(1, enumName);
                                            try (ResultSet mr = mc.executeQuery()) {
                                                mr.next();
                                                memberCount = mr.getInt(1);
                                            }
                                        }
                                    }
                                }
                                sb.append("{\"id\":").append(rid);
                                sb.append(",\"name\":\"").append(jsonEscape(rname)).append("\"");
                                // A null description is sent as an empty string, while a null base
                                // template is sent as JSON null.
                                sb.append(",\"description\":\"").append(jsonEscape(rdesc == null ? "" : rdesc)).append("\"");
                                sb.append(",\"baseTemplate\":");
                                if (rbase == null) sb.append("null");
                                else sb.append("\"").append(jsonEscape(rbase)).append("\"");
                                sb.append(",\"isBuiltin\":").append(rbuiltin == 1);
                                // isOwner comes from the role name, not from a column, so any role
                                // named OWNER in any case is flagged.
                                sb.append(",\"isOwner\":").append("OWNER".equalsIgnoreCase(rname));
                                sb.append(",\"createdAt\":").append(rcreated);
                                sb.append(",\"memberCount\":").append(memberCount);
                                sb.append(",\"permissionCount\":").append(permCount);
                                sb.append("}");
                                first = false;
                            }
                        }
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                if (tail.isEmpty() && "POST".equalsIgnoreCase(method)) {
                    // Creating a role needs roles-system.edit on top of the view check made above.
                    if (!requirePermission(exchange, "roles-system.edit")) return;
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String name = extractJsonString(body, "name");
                    String desc = extractJsonString(body, "description");
                    String inheritFrom = extractJsonString(body, "inherit_from");
                    // The name is trimmed before the length and character checks. So "  Support
                    // Team " is stored as "Support Team", while "Ops/Lead" fails the pattern with
                    // a 400.
                    if (name == null || name.trim().isEmpty()) {
                        safeSendJson(exchange, 400, "{\"error\":\"name is required\"}");
                        return;
                    }
                    name = name.trim();
                    if (name.length() > 64) {
                        safeSendJson(exchange, 400, "{\"error\":\"name must be 64 chars or fewer\"}");
                        return;
                    }
                    if (!name.matches("[A-Za-z0-9 _.-]+")) {
                        safeSendJson(exchange, 400, "{\"error\":\"name may only contain letters, digits, spaces, _ . -\"}");
                        return;
                    }
                    // Reserved names — the four built-in role-mappings can't
                    // be created over via this endpoint (OWNER, Admin,
                    // Moderator, Viewer). Custom roles must use fresh names.
                    if ("OWNER".equalsIgnoreCase(name) || "Admin".equalsIgnoreCase(name)
                            || "Moderator".equalsIgnoreCase(name) || "Viewer".equalsIgnoreCase(name)) {
                        safeSendJson(exchange, 409, "{\"error\":\"Reserved role name (built-in).\"}");
                        return;
                    }
                    // The timestamp is taken before locking and becomes created_at.
                    long now = System.currentTimeMillis();
                    long newRoleId;
                    // The duplicate check, the insert and the grant copy share one synchronized
                    // block, so a competing create that also locks conn cannot slip in between the
                    // check and the insert. Returning from inside the block releases the monitor.
                    synchronized (conn) {
                        // Duplicate-name check (case-insensitive).
                        try (PreparedStatement chk = conn.prepareStatement(
                                "SELECT id FROM dashboard_custom_roles WHERE name = ? COLLATE NOCASE")) {
                            chk.setString(1, name);
                            try (ResultSet rs = chk.executeQuery()) {
                                // Any existing row whose name matches under NOCASE blocks
                                // creation. For example, "support" is refused when "Support"
                                // exists.
                                if (rs.next()) {
                                    safeSendJson(exchange, 409, "{\"error\":\"A role with that name already exists.\"}");
                                    return;
                                }
                            }
                        }
                        // RETURN_GENERATED_KEYS is what lets the new id be read back for the grant
                        // copy, the audit entry and the response.
                        try (PreparedStatement ins = conn.prepareStatement(
                                "INSERT INTO dashboard_custom_roles (name, description, base_template_role, is_builtin, created_at) " +
                                "VALUES (?, ?, ?, 0, ?)", Statement.RETURN_GENERATED_KEYS)) {
                            ins.setString(1, name);
                            ins.setString(2, desc == null ? "" : desc);
                            // A missing or empty inherit_from is stored as NULL. Any other value
                            // is stored exactly as sent, even when no role by that name exists.
                            ins.setString(3, (inheritFrom == null || inheritFrom.isEmpty()) ? null : inheritFrom);
                            ins.setLong(4, now);
                            ins.executeUpdate();
                            try (ResultSet keys = ins.getGeneratedKeys()) {
                                keys.next();
                                newRoleId = keys.getLong(1);
                            }
                        }
                        // Inheritance: copy permission-grants from source role.
                        // Owner-only permissions never copy.
                        if (inheritFrom != null && !inheritFrom.isEmpty()) {
                            // The source role is found by name, ignoring case. If none matches,
                            // srcId stays null, so the new role is created with no grants at all.
                            Long srcId = null;
                            boolean srcIsOwner = false;
                            try (PreparedStatement src = conn.prepareStatement(
                                    "SELECT id, name FROM dashboard_custom_roles WHERE name = ? COLLATE NOCASE")) {
                                src.setString(1, inheritFrom);
                                try (ResultSet rs = src.executeQuery()) {
                                    if (rs.next()) {
                                        srcId = rs.getLong(1);
                                        srcIsOwner = "OWNER".equalsIgnoreCase(rs.getString(2));
                                    }
                                }
                            }
                            if (srcId != null) {
                                // The inner join with dashboard_permissions drops grants whose key
                                // is owner_only and also any grant whose key has no row in that
                                // table. INSERT OR IGNORE makes a conflicting row get skipped
                                // instead of failing the insert.
                                String sql = "INSERT OR IGNORE INTO dashboard_role_permissions (role_id, permission_key) "
                                           + "SELECT ?, drp.permission_key FROM dashboard_role_permissions drp "
                                           + "JOIN dashboard_permissions p ON p.key = drp.permission_key "
                                           + "WHERE drp.role_id = ? AND p.owner_only = 0";
                                try (PreparedStatement cp = conn.prepareStatement(sql)) {
                                    cp.setLong(1, newRoleId);
                                    cp.setLong(2, srcId);
                                    cp.executeUpdate();
                                }
                            }
                        }
                    }
                    // The audit entry is written after the lock is released. It records
                    // inherit_from as sent, or an empty string when it was absent.
                    db.logDashboardAudit(me != null ? me.id : null,
                            me != null ? me.username : "(unknown)",
                            "role.create", name,
                            "{\"role_id\":" + newRoleId + ",\"inherit_from\":\"" +
                            jsonEscape(inheritFrom == null ? "" : inheritFrom) + "\"}",
                            ip);
                    safeSendJson(exchange, 200, "{\"ok\":true,\"id\":" + newRoleId + "}");
                    return;
                }
                // Any non-empty tail is handled as /{id} or /{id}/permissions.
                if (!tail.isEmpty()) {
                    // Sub-paths: /:id or /:id/permissions
                    boolean isPermsSuffix = false;
                    String idPart = tail;
                    // For example, "7/permissions" gives idPart "7" with the permissions flag set,
                    // and "7" is used as it stands. "7/other" or "abc" fail Long.parseLong and get
                    // a 400. A negative id such as "-3" parses and then ends in the 404 below.
                    if (tail.endsWith("/permissions")) {
                        idPart = tail.substring(0, tail.length() - "/permissions".length());
                        isPermsSuffix = true;
                    }
                    long rid;
                    try { rid = Long.parseLong(idPart); }
                    catch (NumberFormatException nfe) {
                        safeSendJson(exchange, 400, "{\"error\":\"id segment must be numeric\"}");
                        return;
                    }
                    // Look up role now (used in multiple branches).
                    String rName = null, rDesc = null;
                    int rIsBuiltin = 0;
                    boolean rIsOwner = false;
                    boolean exists = false;
                    // The role is loaded before any method check. So a missing id gets a 404 even
                    // when the method would otherwise draw a 405.
                    synchronized (conn) {
                        try (PreparedStatement ps = conn.prepareStatement(
                                "SELECT name, description, is_builtin FROM dashboard_custom_roles WHERE id = ?")) {
                            ps.setLong(1, rid);
                            try (ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) {
                                    exists = true;
                                    rName = rs.getString("name");
                                    rDesc = rs.getString("description");
                                    rIsBuiltin = rs.getInt("is_builtin");
                                    rIsOwner = "OWNER".equalsIgnoreCase(rName);
                                }
                            }
                        }
                    }
                    if (!exists) {
                        safeSendJson(exchange, 404, "{\"error\":\"role not found\"}");
                        return;
                    }
                    // Without the /permissions suffix, only PUT/POST (edit) and DELETE are
                    // handled. Other methods fall through to the 405 at the end.
                    if (!isPermsSuffix) {
                        // /api/owner/roles/:id (rename / edit-description, or DELETE).
                        if ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
                            if (!requirePermission(exchange, "roles-system.edit")) return;
                            // Built-in rows are refused outright, so neither their name nor their
                            // description can be changed here.
                            if (rIsBuiltin == 1) {
                                safeSendJson(exchange, 400, "{\"error\":\"Built-in roles cannot be renamed.\"}");
                                return;
                            }
                            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                            String newName = extractJsonString(body, "name");
                            String newDesc = extractJsonString(body, "description");
                            // This is a partial update. A missing or blank name keeps the current
                            // name, and a missing description keeps the current one, with null
                            // read as "". An explicit "" clears the description. For example,
                            // {"description":"x"} keeps the name.
                            String finalName = (newName != null && !newName.trim().isEmpty()) ? newName.trim() : rName;
                            String finalDesc = newDesc != null ? newDesc : (rDesc == null ? "" : rDesc);
                            // The length and pattern checks run on the final name even when the
                            // name is unchanged, so a stored name that does not fit the pattern
                            // blocks description-only edits.
                            if (finalName.length() > 64) {
                                safeSendJson(exchange, 400, "{\"error\":\"name must be 64 chars or fewer\"}");
                                return;
                            }
                            if (!finalName.matches("[A-Za-z0-9 _.-]+")) {
                                safeSendJson(exchange, 400, "{\"error\":\"name may only contain letters, digits, spaces, _ . -\"}");
                                return;
                            }
                            // A reserved name is allowed only when it equals the role's current
                            // name, ignoring case. A role may keep such a name but cannot be
                            // renamed onto one.
                            if ("OWNER".equalsIgnoreCase(finalName) || "Admin".equalsIgnoreCase(finalName)
                                    || "Moderator".equalsIgnoreCase(finalName) || "Viewer".equalsIgnoreCase(finalName)) {
                                if (!finalName.equalsIgnoreCase(rName)) {
                                    safeSendJson(exchange, 409, "{\"error\":\"Reserved role name (built-in).\"}");
                                    return;
                                }
                            }
                            synchronized (conn) {
                                // The duplicate check leaves out the role itself, so a case-only
                                // rename such as "ops" to "Ops" goes through.
                                try (PreparedStatement chk = conn.prepareStatement(
                                        "SELECT id FROM dashboard_custom_roles WHERE name = ? COLLATE NOCASE AND id <> ?")) {
                                    chk.setString(1, finalName);
                                    chk.setLong(2, rid);
                                    try (ResultSet rs = chk.executeQuery()) {
                                        if (rs.next()) {
                                            safeSendJson(exchange, 409, "{\"error\":\"Another role already uses that name.\"}");
                                            return;
                                        }
                                    }
                                }
                                // The name and description are written together in one UPDATE.
                                try (PreparedStatement up = conn.prepareStatement(
                                        "UPDATE dashboard_custom_roles SET name = ?, description = ? WHERE id = ?")) {
                                    up.setString(1, finalName);
                                    up.setString(2, finalDesc);
                                    up.setLong(3, rid);
                                    up.executeUpdate();
                                }
                            }
                            // The audit target is the new name, and the old name goes in the
                            // details.
                            db.logDashboardAudit(me != null ? me.id : null,
                                    me != null ? me.username : "(unknown)",
                                    "role.edit", finalName,
                                    "{\"role_id\":" + rid + ",\"old_name\":\"" + jsonEscape(rName) + "\"}",
                                    ip);
                            safeSendJson(exchange, 200, "{\"ok\":true}");
                            return;
                        }
                        if ("DELETE".equalsIgnoreCase(method)) {
                            // Deleting needs roles-system.edit, and built-in roles are refused
                            // before any count is taken.
                            if (!requirePermission(exchange, "roles-system.edit")) return;
                            if (rIsBuiltin == 1) {
                                safeSendJson(exchange, 400, "{\"error\":\"Built-in roles cannot be deleted.\"}");
                                return;
                            }
                            // Members are counted as admin rows whose role equals this role's
                            // name, ignoring case, with no active filter. Unlike the list view,
                            // inactive rows count here and can block the delete.
                            int memberCount = 0;
                            synchronized (conn) {
                                try (PreparedStatement mc = conn.prepareStatement(
                                        "SELECT COUNT(*) FROM dashboard_admins WHERE role = ? COLLATE NOCASE")) {
                                    mc.setString(1, rName);
                                    try (ResultSet rs = mc.executeQuery()) {
                                        if (rs.next()) memberCount = rs.getInt(1);
                                    }
                                }
                            }
                            if (memberCount > 0) {
                                safeSendJson(exchange, 400, "{\"error\":\"Cannot delete a role with " +
                                        memberCount + " active member(s). Reassign them first.\"}");
                                return;
                            }
                            // Cascade: drop permissions then role.
                            synchronized (conn) {
                                // Grant rows are removed first, then the role row, both under one
                                // lock, so no grant is left pointing at the removed id once both
                                // statements succeed.
                                try (PreparedStatement d1 = conn.prepareStatement(
                                        "DELETE FROM dashboard_role_permissions WHERE role_id = ?")) {
                                    d1.setLong(1, rid);
                                    d1.executeUpdate();
                                }
                                try (PreparedStatement d2 = conn.prepareStatement(
                                        "DELETE FROM dashboard_custom_roles WHERE id = ?")) {
                                    d2.setLong(1, rid);
                                    d2.executeUpdate();
                                }
                            }
                            // The audit entry keeps the removed role's name as the target and its
                            // id in the details.
                            db.logDashboardAudit(me != null ? me.id : null,
                                    me != null ? me.username : "(unknown)",
                                    "role.delete", rName,
                                    "{\"role_id\":" + rid + "}",
                                    ip);
                            safeSendJson(exchange, 200, "{\"ok\":true}");
                            return;
                        }
                    } else {
                        // /api/owner/roles/:id/permissions
                        if ("GET".equalsIgnoreCase(method)) {
                            // Reading grants needs only the view check made at the top. The stored
                            // keys are returned in key order, along with the role's name and its
                            // OWNER and built-in flags.
                            StringBuilder sb = new StringBuilder();
                            sb.append("{\"roleId\":").append(rid);
                            sb.append(",\"name\":\"").append(jsonEscape(rName)).append("\"");
                            sb.append(",\"isOwner\":").append(rIsOwner);
                            sb.append(",\"isBuiltin\":").append(rIsBuiltin == 1);
                            sb.append(",\"permissions\":[");
                            synchronized (conn) {
                                try (PreparedStatement ps = conn.prepareStatement(
                                        "SELECT permission_key FROM dashboard_role_permissions WHERE role_id = ? ORDER BY permission_key")) {
                                    ps.setLong(1, rid);
                                    try (ResultSet rs = ps.executeQuery()) {
                                        boolean first = true;
                                        while (rs.next()) {
                                            if (!first) sb.append(",");
                                            sb.append("\"").append(jsonEscape(rs.getString(1))).append("\"");
                                            first = false;
                                        }
                                    }
                                }
                            }
                            sb.append("]}");
                            safeSendJson(exchange, 200, sb.toString());
                            return;
                        }
                        if ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
                            // Replacing grants needs permissions.edit, a different key from
                            // roles-system.edit. Built-in roles other than OWNER can have their
                            // grants replaced.
                            if (!requirePermission(exchange, "permissions.edit")) return;
                            if (rIsOwner) {
                                safeSendJson(exchange, 400, "{\"error\":\"OWNER role permissions are implicit and cannot be edited.\"}");
                                return;
                            }
                            String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                            // The whole body is read and the "permissions" array is pulled out as
                            // strings.
                            List<String> requested = extractJsonStringArray(body, "permissions");
                            // Validate: unknown keys and owner-only permissions
                            // are silently dropped and counted.
                            Set<String> known = new HashSet<>();
                            // The full permission catalogue is loaded so that each requested key
                            // can be checked against it outside the lock.
                            Set<String> ownerOnly = new HashSet<>();
                            synchronized (conn) {
                                try (PreparedStatement ps = conn.prepareStatement(
                                        "SELECT key, owner_only FROM dashboard_permissions");
                                     ResultSet rs = ps.executeQuery()) {
                                    while (rs.next()) {
                                        String k = rs.getString(1);
                                        known.add(k);
                                        if (rs.getInt(2) == 1) ownerOnly.add(k);
                                    }
                                }
                            }
                            // The LinkedHashSet removes duplicates and keeps request order. For
                            // example, ["a","b","a","x"] with x unknown gives finalSet [a,b] and
                            // droppedUnknown 1. The repeated "a" is not counted as dropped.
                            LinkedHashSet<String> finalSet = new LinkedHashSet<>();
                            int droppedOwnerOnly = 0;
                            int droppedUnknown = 0;
                            for (String k : requested) {
                                // Null entries are skipped without being counted.
                                if (k == null) continue;
                                if (!known.contains(k)) { droppedUnknown++; continue; }
                                // Keys are checked for existence before the owner-only check, so
                                // each dropped key is counted once.
                                if (ownerOnly.contains(k)) { droppedOwnerOnly++; continue; }
                                finalSet.add(k);
                            }
                            // Apply atomically: delete existing grants for
                            // the role, insert the new set.
                            synchronized (conn) {
                                // The caller's auto-commit mode is saved so the finally block can
                                // put it back whatever the outcome.
                                boolean origAuto = conn.getAutoCommit();
                                try {
                                    // Turning auto-commit off makes the delete and every insert
                                    // commit as one unit. An empty finalSet simply clears all
                                    // grants for the role.
                                    conn.setAutoCommit(false);
                                    try (PreparedStatement del = conn.prepareStatement(
                                            "DELETE FROM dashboard_role_permissions WHERE role_id = ?")) {
                                        del.setLong(1, rid); del.executeUpdate();
                                    }
                                    try (PreparedStatement ins = conn.prepareStatement(
                                            "INSERT INTO dashboard_role_permissions (role_id, permission_key) VALUES (?, ?)")) {
                                        for (String k : finalSet) {
                                            ins.setLong(1, rid); ins.setString(2, k); ins.executeUpdate();
                                        }
                                    }
                                    conn.commit();
                                } catch (SQLException e) {
                                    // On SQL failure the partial change is rolled back and the
                                    // exception is rethrown to the outer catch, which sends a 500.
                                    // The cache clear and audit entry below are then skipped.
                                    try { conn.rollback(); } catch (SQLException ignored) {}
                                    throw e;
                                } finally {
                                    try { conn.setAutoCommit(origAuto); } catch (SQLException ignored) {}
                                }
                            }
                            // Caches are cleared only after a successful commit, so later
                            // effective-permission lookups read the new grants.
                            db.invalidateAllPermissionCaches();
                            db.logDashboardAudit(me != null ? me.id : null,
                                    me != null ? me.username : "(unknown)",
                                    "role.permissions.edit", rName,
                                    "{\"role_id\":" + rid + ",\"applied\":" + finalSet.size() +
                                    ",\"dropped_owner_only\":" + droppedOwnerOnly +
                                    ",\"dropped_unknown\":" + droppedUnknown + "}",
                                    ip);
                            // The response repeats the counts from the audit entry, so the caller
                            // can see how many keys were applied and how many were dropped.
                            safeSendJson(exchange, 200, "{\"ok\":true,\"applied\":" + finalSet.size() +
                                    ",\"droppedOwnerOnly\":" + droppedOwnerOnly +
                                    ",\"droppedUnknown\":" + droppedUnknown + "}");
                            return;
                        }
                    }
                }
                // Reached by any method and path pair with no branch above. Examples are DELETE or
                // PUT on /api/owner/roles, or DELETE on /{id}/permissions.
                safeSendJson(exchange, 405, "{\"error\":\"Method not allowed for this path\"}");
            } catch (Throwable t) {
                // Sending the error is itself wrapped in a try, so a failure while reporting a
                // failure does not escape the handler.
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // GET /api/owner/permissions — full list of all registered permissions,
        // including owner-only ones (flagged via ownerOnly). 'roles-system.view'
        // is required.
        gctx(server, "/api/owner/permissions", exchange -> {
            // Lists the whole permission catalogue for anyone holding roles-system.view,
            // owner-only entries included.
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                if (!requirePermission(exchange, "roles-system.view")) return;
                Connection conn = db.getConnection();
                StringBuilder sb = new StringBuilder("{\"permissions\":[");
                synchronized (conn) {
                    // Rows come back in id order, and a null description is sent as an empty
                    // string.
                    try (PreparedStatement ps = conn.prepareStatement(
                            "SELECT key, section, description, owner_only FROM dashboard_permissions ORDER BY id ASC");
                         ResultSet rs = ps.executeQuery()) {
                        boolean first = true;
                        while (rs.next()) {
                            if (!first) sb.append(",");
                            sb.append("{\"key\":\"").append(jsonEscape(rs.getString(1))).append("\"");
                            sb.append(",\"section\":\"").append(jsonEscape(rs.getString(2))).append("\"");
                            sb.append(",\"description\":\"").append(jsonEscape(rs.getString(3) == null ? "" : rs.getString(3))).append("\"");
                            // owner_only is exposed as a boolean, from the same column that grant
                            // copying and grant replacement filter on.
                            sb.append(",\"ownerOnly\":").append(rs.getInt(4) == 1);
                            sb.append("}");
                            first = false;
                        }
                    }
                }
                sb.append("]}");
                safeSendJson(exchange, 200, sb.toString());
            } catch (Throwable t) {
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // GET /api/owner/my-permissions — current admin's effective set.
        // No permission-key gate here: every logged-in admin can resolve
        // their own perms.
        gctx(server, "/api/owner/my-permissions", exchange -> {
            try {
                // A null result means there is no valid admin session, and the handler returns
                // without writing anything itself.
                DashboardAdmins.Admin me = requireAdminSession(exchange);
                if (me == null) return;
                // The effective set is resolved for the admin's id.
                Set<String> perms = db.getEffectivePermissions(me.id);
                StringBuilder sb = new StringBuilder("{");
                // The role is sent as the enum constant's name, and isOwner is true only for
                // Role.OWNER.
                sb.append("\"role\":\"").append(me.role.name()).append("\",");
                sb.append("\"id\":").append(me.id).append(",");
                sb.append("\"username\":\"").append(jsonEscape(me.username)).append("\",");
                sb.append("\"isOwner\":").append(me.role == DashboardAdmins.Role.OWNER).append(",");
                sb.append("\"permissions\":[");
                // When the effective set holds "*", only that single entry is sent and all other
                // keys are left out. Otherwise the keys follow the set's own iteration order.
                if (perms.contains("*")) {
                    // Wildcard rendered as a literal "*" entry.
                    sb.append("\"*\"");
                } else {
                    boolean first = true;
                    for (String p : perms) {
                        if (!first) sb.append(",");
                        sb.append("\"").append(jsonEscape(p)).append("\"");
                        first = false;
                    }
                }
                sb.append("]}");
                safeSendJson(exchange, 200, sb.toString());
            } catch (Throwable t) {
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // ========== end ROLES & PERMISSIONS ==========
    }
}
