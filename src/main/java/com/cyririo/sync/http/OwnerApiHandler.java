/*
 * Serves the owner-facing dashboard API on a JDK HttpServer under four path prefixes: admin
 * accounts, the dashboard audit feed, per-admin notification consent, and OS update settings. Each
 * handler checks authentication first, then role and permission gates from BaseApiHandler, then
 * routes on the path tail after its prefix together with the HTTP method. JSON responses are built
 * by hand with jsonEscape. Every state-changing route writes an audit row through DatabaseManager.
 * Account edits also invalidate the target's cached permissions and can revoke their sessions. A
 * throwable that escapes a handler becomes a 500 through safeError, and maskTarget shortens
 * notification recipients before they are shown.
 */
package com.cyririo.sync.http;

import com.google.gson.JsonObject;
import com.cyririo.sync.AdminNotificationPrefs;
import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.OsUpdatesManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntSupplier;

/**
 * Declares no fields of its own; authentication, permission checks, body reading, JSON extraction
 * and escaping all come from BaseApiHandler.
 */
public class OwnerApiHandler extends BaseApiHandler {
    /**
     * Hands the plugin, database and shared HTTP state to the base class, whose helpers every
     * route below relies on.
     */
    public OwnerApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    /**
     * Each handler follows the same order: authentication, permission or role gates, subsystem
     * lookup, then dispatch on tail and method. A gate that returns false ends the handler without
     * writing a response of its own here.
     */
    @Override
    public void registerEndpoints(HttpServer server) {
        // ───────────────────────────────────────────────────────────────
        //  GET /api/owner/users  → list every admin (users.view)
        //  POST /api/owner/users → create new admin (users.create)
        // ───────────────────────────────────────────────────────────────
        gctx(server, "/api/owner/users", true, exchange -> {
            // The whole route body is inside one try, so any exception or error, including from
            // JSON building or the database, ends in safeError with status 500 instead of leaving
            // the exchange unanswered.
            try {
                // The users.view check applies to every method on this prefix, including create,
                // edit and delete, which each add a narrower permission on top.
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                // `users.view` permission gate.
                if (!requirePermission(exchange, "users.view")) return;
                // A null admin subsystem is answered with 503 before any path parsing, so no
                // branch below has to handle a missing DashboardAdmins.
                DashboardAdmins admins = plugin.getDashboardAdmins();
                if (admins == null) {
                    safeSendJson(exchange, 503, "{\"error\":\"Multi-admin subsystem unavailable\"}");
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                // The tail is whatever follows the prefix, with one leading slash removed. For
                // example, "/api/owner/users/17" gives "17", while both "/api/owner/users" and
                // "/api/owner/users/" give "", which is treated as the collection.
                String tail = path.substring("/api/owner/users".length());
                if (tail.startsWith("/")) tail = tail.substring(1);

                // me can be null when the caller is authenticated but has no admin record. Later
                // branches treat that case explicitly and use placeholder actor names such as
                // "(setup)" or "(unknown)" in audit rows.
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                String ip = clientIpFor(exchange);

                // GET → list every admin.
                if (tail.isEmpty() && "GET".equalsIgnoreCase(method)) {
                    // Nullable text fields mcUuid, mcName and lastLoginIp are written as empty
                    // strings, while a missing lastLoginAt is written as JSON null. Clients
                    // therefore see two different encodings for "absent".
                    StringBuilder sb = new StringBuilder("{\"users\":[");
                    List<DashboardAdmins.Admin> all = admins.listAll();
                    for (int i = 0; i < all.size(); i++) {
                        DashboardAdmins.Admin a = all.get(i);
                        if (i > 0) sb.append(",");
                        sb.append("{\"id\":").append(a.id);
                        sb.append(",\"username\":\"").append(jsonEscape(a.username)).append("\"");
                        sb.append(",\"role\":\"").append(a.role.name()).append("\"");
                        sb.append(",\"mcUuid\":\"").append(jsonEscape(a.mcUuid == null ? "" : a.mcUuid)).append("\"");
                        sb.append(",\"mcName\":\"").append(jsonEscape(a.mcName == null ? "" : a.mcName)).append("\"");
                        // linked is derived from mcUuid alone, so an account with an mcName but no
                        // UUID is reported as unlinked.
                        sb.append(",\"linked\":").append(a.mcUuid != null);
                        sb.append(",\"active\":").append(a.active);
                        sb.append(",\"createdAt\":").append(a.createdAt);
                        sb.append(",\"lastLoginAt\":"); if (a.lastLoginAt == null) sb.append("null"); else sb.append(a.lastLoginAt);
                        sb.append(",\"lastLoginIp\":\"").append(jsonEscape(a.lastLoginIp == null ? "" : a.lastLoginIp)).append("\"");
                        // Only the caller's own row gets isYou true; when me is null every row
                        // reports false.
                        sb.append(",\"isYou\":").append(me != null && me.id == a.id);
                        // Surface the notification consent flag per row.
                        sb.append(",\"notificationsAllowed\":").append(a.notificationsAllowed);
                        sb.append("}");
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }

                // POST /api/owner/users  → create
                if (tail.isEmpty() && "POST".equalsIgnoreCase(method)) {
                    // `users.create` permission gate.
                    if (!requirePermission(exchange, "users.create")) return;
                    // The body is read to the end and decoded as UTF-8. Each field is then pulled
                    // out by name, and a null result is treated as "not supplied".
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String u = extractJsonString(body, "username");
                    String p = extractJsonString(body, "password");
                    String r = extractJsonString(body, "role");
                    String mc = extractJsonString(body, "mcName");  // optional
                    // Username rule example: "ab" fails on length, "ops.team-1" passes, and "ops
                    // team" fails the character class because of the space.
                    if (u == null || u.length() < 3 || u.length() > 32 || !u.matches("[A-Za-z0-9._-]+")) {
                        safeSendJson(exchange, 400, "{\"error\":\"username 3-32 chars, A-Z 0-9 . _ -\"}");
                        return;
                    }
                    if (p == null || p.length() < 8) {
                        safeSendJson(exchange, 400, "{\"error\":\"password must be 8+ chars\"}");
                        return;
                    }
                    // The duplicate check runs before role checks, so an existing username gets
                    // 409 even if the requested role would also be refused.
                    if (admins.findByUsername(u).isPresent()) {
                        safeSendJson(exchange, 409, "{\"error\":\"Username already exists\"}");
                        return;
                    }
                    // When no role is sent, the new account is created as ADMIN.
                    DashboardAdmins.Role role = DashboardAdmins.Role.parse(r != null ? r : "ADMIN");
                    // Tier rule: only OWNER can create OWNER accounts.
                    if (role == DashboardAdmins.Role.OWNER && (me == null || me.role != DashboardAdmins.Role.OWNER)) {
                        safeSendJson(exchange, 403, "{\"error\":\"Only OWNER can create another OWNER.\"}");
                        return;
                    }
                    // The tier comparison is skipped when me is null, so for such a caller only
                    // the OWNER check above limits the requested role.
                    if (me != null && !me.role.meets(role)) {
                        safeSendJson(exchange, 403, "{\"error\":\"Cannot create an admin with a higher role tier.\"}");
                        return;
                    }
                    // An empty mcName is stored as null. The creator id is null when there is no
                    // calling admin.
                    long id = admins.createAdmin(u, p, role, (mc == null || mc.isEmpty()) ? null : mc,
                        me != null ? me.id : null, null);
                    // The audit details carry the new id and role name; the password is never
                    // placed in the audit row.
                    db.logDashboardAudit(me != null ? me.id : null,
                        me != null ? me.username : "(setup)",
                        "users.create", u,
                        "{\"new_id\":" + id + ",\"role\":\"" + role + "\"}", ip);
                    // The account-change notice is sent only after the account and its audit row
                    // exist, and only if the plugin has a notifier.
                    if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onAdminAccountChange("created", u, role.name(), me != null ? me.username : "(setup)");
                    safeSendJson(exchange, 200, "{\"ok\":true,\"id\":" + id + "}");
                    return;
                }

                // PUT /api/owner/users/{id}             — change role / link / active / password
                // POST /api/owner/users/{id}            — same (for proxies)
                // DELETE /api/owner/users/{id}          — deactivate (soft)
                if (!tail.isEmpty()) {
                    // Any non-empty tail must be a whole numeric id. "17" parses, but "17/extra"
                    // or "abc" both give 400.
                    long id;
                    try { id = Long.parseLong(tail); }
                    catch (NumberFormatException nfe) {
                        safeSendJson(exchange, 400, "{\"error\":\"id segment must be numeric\"}");
                        return;
                    }
                    // The target is loaded before the method is inspected, so every id-path
                    // request for an unknown id gets 404, whatever its method.
                    Optional<DashboardAdmins.Admin> tgt = admins.findById(id);
                    if (tgt.isEmpty()) {
                        safeSendJson(exchange, 404, "{\"error\":\"admin not found\"}");
                        return;
                    }
                    DashboardAdmins.Admin t = tgt.get();
                    // Counts ACTIVE OWNERs only — inactive OWNERs don't count for
                    // last-OWNER protection.
                    IntSupplier ownerCount = () -> {
                        int n = 0;
                        for (DashboardAdmins.Admin a : admins.listAll()) {
                            if (a.active && a.role == DashboardAdmins.Role.OWNER) n++;
                        }
                        return n;
                    };

                    // POST on an id path is handled exactly like PUT.
                    if ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method)) {
                        // `users.edit` permission gate + tier rule
                        // (cannot edit a higher role).
                        if (!requirePermission(exchange, "users.edit")) return;
                        // The tier check runs before the body is read. A caller with no admin
                        // record is always refused, and each refusal is written to the audit log
                        // as users.edit.DENIED_TIER.
                        if (me == null || !me.role.meets(t.role)) {
                            db.logDashboardAudit(me != null ? me.id : null,
                                me != null ? me.username : "(api-key)",
                                "users.edit.DENIED_TIER", t.username,
                                "{\"actor_role\":\"" + (me != null ? me.role.name() : "api-key") +
                                "\",\"target_role\":\"" + t.role.name() + "\"}", ip);
                            safeSendJson(exchange, 403, "{\"error\":\"Cannot edit an admin with a higher role tier.\"}");
                            return;
                        }
                        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                        String newRole = extractJsonString(body, "role");
                        String activeStr = extractJsonString(body, "active");
                        String newMc = extractJsonString(body, "mcName");
                        String newPassword = extractJsonString(body, "newPassword");

                        // Last-OWNER protection.
                        if (t.role == DashboardAdmins.Role.OWNER && ownerCount.getAsInt() == 1) {
                            if (newRole != null && !newRole.equalsIgnoreCase("OWNER")) {
                                safeSendJson(exchange, 400, "{\"error\":\"Cannot demote the last OWNER. Promote another admin to OWNER first.\"}");
                                return;
                            }
                            if (activeStr != null && !"true".equalsIgnoreCase(activeStr) && !"1".equals(activeStr)) {
                                safeSendJson(exchange, 400, "{\"error\":\"Cannot deactivate the last OWNER.\"}");
                                return;
                            }
                        }
                        // The new password's length and the reset permission are checked here,
                        // before any field is written. A short password or a missing
                        // users.reset-password permission therefore aborts the whole edit with
                        // nothing changed.
                        if (newPassword != null && !newPassword.isEmpty()) {
                            if (newPassword.length() < 8) {
                                safeSendJson(exchange, 400, "{\"error\":\"new password must be 8+ chars\"}");
                                return;
                            }
                            if (!requirePermission(exchange, "users.reset-password")) return;
                        }
                        // Only an OWNER may promote to OWNER.
                        if (newRole != null) {
                            DashboardAdmins.Role r2 = DashboardAdmins.Role.parse(newRole);
                            // Promotion to OWNER needs an OWNER caller. This check and the tier
                            // check after it run before updateRole, so a refused role leaves every
                            // field unchanged.
                            if (r2 == DashboardAdmins.Role.OWNER && (me == null || me.role != DashboardAdmins.Role.OWNER)) {
                                safeSendJson(exchange, 403, "{\"error\":\"Only OWNER can promote to OWNER.\"}");
                                return;
                            }
                            if (!me.role.meets(r2)) {
                                safeSendJson(exchange, 403, "{\"error\":\"Cannot assign a role above your own tier.\"}");
                                return;
                            }
                            // Each field is written as soon as it passes its checks. The new
                            // password length and the reset permission are checked before any
                            // field is written.
                            admins.updateRole(id, r2);
                        }
                        // The new active flag is true only for "true" in any case or "1"; any
                        // other supplied string writes false. For example, "yes" deactivates the
                        // account.
                        if (activeStr != null) {
                            admins.setActive(id, "true".equalsIgnoreCase(activeStr) || "1".equals(activeStr));
                        }
                        if (newMc != null) {
                            // The target's current mcUuid is passed along unchanged with the new
                            // name. An empty mcName clears the stored name to null.
                            admins.updateMcLink(id, t.mcUuid, newMc.isEmpty() ? null : newMc);
                        }
                        // The length and reset permission are checked once more right before the
                        // password write.
                        if (newPassword != null && !newPassword.isEmpty()) {
                            if (newPassword.length() < 8) {
                                safeSendJson(exchange, 400, "{\"error\":\"new password must be 8+ chars\"}");
                                return;
                            }
                            // Separate permission for password resets.
                            if (!requirePermission(exchange, "users.reset-password")) return;
                            admins.updatePassword(id, newPassword);
                        }
                        // An edit can change the target's effective permission
                        // set, so invalidate their cached permissions.
                        db.invalidatePermissionCache(id);

                        // Wipe the target's sessions when any security-relevant
                        // field changes, so a previously-issued session can't
                        // outlive a password reset / role change / deactivation.
                        boolean secChange = (newPassword != null && !newPassword.isEmpty())
                                          || (newRole != null)
                                          || (activeStr != null && !"true".equalsIgnoreCase(activeStr) && !"1".equals(activeStr));
                        // Example: a body with only mcName, or with active "1", revokes nothing. A
                        // body with active "false", any role value, or a non-empty newPassword
                        // revokes all of the target's sessions.
                        if (secChange) {
                            // The returned count is only used for the log line.
                            int wiped = db.revokeAllOtherSessions(id, null);
                            plugin.getLogger().info("[SEC-H7] Wiped " + wiped + " session(s) for admin "
                                    + t.username + " (id=" + id + ") after security-state change");
                        }

                        // The audit details record the target id, the raw role string, the active
                        // value and a password_reset flag when a password was set. The password
                        // itself is never logged.
                        db.logDashboardAudit(me != null ? me.id : null,
                            me != null ? me.username : "(unknown)",
                            "users.edit", t.username,
                            "{\"target_id\":" + id +
                                (newRole != null ? ",\"new_role\":\"" + jsonEscape(newRole) + "\"" : "") +
                                (activeStr != null ? ",\"active\":" + jsonEscape(activeStr) : "") +
                                (newPassword != null && !newPassword.isEmpty() ? ",\"password_reset\":true" : "") +
                            "}", ip);
                        // The notifier receives the parsed role name, or null when no role was
                        // sent, so a change to other fields is reported without a role.
                        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onAdminAccountChange("changed", t.username,
                            newRole != null ? DashboardAdmins.Role.parse(newRole).name() : null, me != null ? me.username : "(unknown)");
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                        return;
                    }

                    // Delete is soft: the account is marked inactive rather than removed, so it
                    // stays visible in the user list and still occupies its username.
                    if ("DELETE".equalsIgnoreCase(method)) {
                        // `users.delete` permission gate.
                        if (!requirePermission(exchange, "users.delete")) return;
                        // This uses the same tier rule and the same denial audit as edit, under
                        // the action name users.delete.DENIED_TIER.
                        if (me == null || !me.role.meets(t.role)) {
                            db.logDashboardAudit(me != null ? me.id : null,
                                me != null ? me.username : "(api-key)",
                                "users.delete.DENIED_TIER", t.username,
                                "{\"actor_role\":\"" + (me != null ? me.role.name() : "api-key") +
                                "\",\"target_role\":\"" + t.role.name() + "\"}", ip);
                            safeSendJson(exchange, 403, "{\"error\":\"Cannot delete an admin with a higher role tier.\"}");
                            return;
                        }
                        // Cannot delete yourself.
                        if (me != null && id == me.id) {
                            safeSendJson(exchange, 400, "{\"error\":\"Cannot delete your own account.\"}");
                            return;
                        }
                        // An inactive OWNER is not counted, so deleting one of two active OWNERs
                        // is allowed, but deleting the only active OWNER is not.
                        if (t.role == DashboardAdmins.Role.OWNER && ownerCount.getAsInt() == 1) {
                            safeSendJson(exchange, 400, "{\"error\":\"Cannot delete the last OWNER.\"}");
                            return;
                        }
                        // The order is deactivate, invalidate cached permissions, revoke sessions,
                        // audit, notify. The account is already marked inactive before its
                        // sessions are revoked.
                        admins.setActive(id, false);
                        db.invalidatePermissionCache(id);
                        // Delete means "lock out for good" — revoke the
                        // target's sessions so their token is dead immediately.
                        int wiped = db.revokeAllOtherSessions(id, null);
                        plugin.getLogger().info("[SEC-H7] Wiped " + wiped + " session(s) for deleted admin "
                                + t.username + " (id=" + id + ")");
                        db.logDashboardAudit(me != null ? me.id : null,
                            me != null ? me.username : "(unknown)",
                            "users.delete", t.username,
                            "{\"target_id\":" + id + "}", ip);
                        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onAdminAccountChange("deactivated", t.username, null, me != null ? me.username : "(unknown)");
                        safeSendJson(exchange, 200, "{\"ok\":true}");
                        return;
                    }
                }

                // Every unmatched combination ends here, for example DELETE on the collection, or
                // GET on "/api/owner/users/17".
                safeSendJson(exchange, 405, "{\"error\":\"Method not allowed for this path\"}");
            } catch (Throwable t) {
                // Reporting the error is itself guarded, so a failure while writing the 500 is
                // swallowed rather than thrown out of the handler.
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // ───────────────────────────────────────────────────────────────
        //  GET /api/owner/audit?filters…  → dashboard-action audit feed
        //
        //  Query params: action, admin_id, from, to, search, limit, offset, counts=1, admins=1, export=csv
        // ───────────────────────────────────────────────────────────────
        gctx(server, "/api/owner/audit", exchange -> {
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                // Two gates apply here: the caller must hold the OWNER role and must also have
                // audit.view.
                if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
                // `audit.view` permission gate on top of the OWNER tier check.
                if (!requirePermission(exchange, "audit.view")) return;
                // The raw query may be null when there is no "?" in the URL. It is replaced by an
                // empty string before parsing.
                String query = exchange.getRequestURI().getRawQuery();
                Map<String, String> q = parseQueryParams(query == null ? "" : query);
                // counts=1 wins over admins=1 and over every filter. Only the exact value "1"
                // enables either mode.
                if ("1".equals(q.get("counts"))) {
                    List<Map<String, Object>> counts = db.getDashboardAuditActionCounts();
                    StringBuilder sb = new StringBuilder("{\"counts\":[");
                    boolean first = true;
                    for (Map<String, Object> r : counts) {
                        if (!first) sb.append(",");
                        // Each action name is escaped, while n is appended exactly as the database
                        // row holds it, without quotes.
                        sb.append("{\"action\":\"").append(jsonEscape(String.valueOf(r.get("action")))).append("\",\"n\":").append(r.get("n")).append("}");
                        first = false;
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                // ?admins=1 → list of distinct admins who've ever acted.
                if ("1".equals(q.get("admins"))) {
                    List<Map<String, Object>> admins = db.getDashboardAuditDistinctAdmins();
                    StringBuilder sb = new StringBuilder("{\"admins\":[");
                    boolean first = true;
                    for (Map<String, Object> r : admins) {
                        if (!first) sb.append(",");
                        Object idObj = r.get("admin_id");
                        // Audit rows with no admin are grouped under an id that is emitted as JSON
                        // null.
                        sb.append("{\"id\":"); if (idObj == null) sb.append("null"); else sb.append(idObj);
                        sb.append(",\"username\":\"").append(jsonEscape(String.valueOf(r.get("admin_username")))).append("\"")
                          .append(",\"n\":").append(r.get("n")).append("}");
                        first = false;
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }
                // Filter parsing is lenient: a value that fails to parse keeps its default. For
                // example, limit=abc keeps 50, and admin_id=x means no admin filter.
                String action = q.getOrDefault("action", "");
                String search = q.getOrDefault("search", "");
                Long adminIdFilter = null;
                try { String aid = q.get("admin_id"); if (aid != null && !aid.isEmpty()) adminIdFilter = Long.parseLong(aid); } catch (NumberFormatException ignored) {}
                Long fromMs = null, toMs = null;
                try { String s = q.get("from"); if (s != null && !s.isEmpty()) fromMs = Long.parseLong(s); } catch (Throwable ignored) {}
                try { String s = q.get("to");   if (s != null && !s.isEmpty()) toMs   = Long.parseLong(s); } catch (Throwable ignored) {}
                // limit and offset are passed to the query exactly as parsed, with no clamping in
                // this handler.
                int limit = 50, offset = 0;
                try { String s = q.get("limit");  if (s != null && !s.isEmpty()) limit  = Integer.parseInt(s);  } catch (Throwable ignored) {}
                try { String s = q.get("offset"); if (s != null && !s.isEmpty()) offset = Integer.parseInt(s); } catch (Throwable ignored) {}

                // The CSV export needs audit.export on top of audit.view. It uses the same filters
                // but ignores limit and offset, reading up to 10,000 rows from the start.
                if ("csv".equalsIgnoreCase(q.get("export"))) {
                    // `audit.export` permission gate.
                    if (!requirePermission(exchange, "audit.export")) return;
                    List<Map<String, Object>> rows = db.getDashboardAuditLog(action, adminIdFilter, search, fromMs, toMs, 10_000, 0);
                    StringBuilder csv = new StringBuilder();
                    csv.append("id,timestamp_ms,timestamp_iso,admin_id,admin_username,action,target,details,ip\n");
                    for (Map<String, Object> r : rows) {
                        // A created_at that is missing or not a Number gives ts 0, and the ISO
                        // column is then left empty.
                        long ts = 0L;
                        Object tsObj = r.get("created_at");
                        if (tsObj instanceof Number) ts = ((Number) tsObj).longValue();
                        String iso = ts > 0L ? Instant.ofEpochMilli(ts).toString() : "";
                        // The numeric id and admin_id columns are written unescaped. Every text
                        // column goes through csvEscape, and a missing admin_id becomes an empty
                        // field.
                        csv.append(String.valueOf(r.get("id"))).append(",")
                           .append(ts).append(",")
                           .append(iso).append(",")
                           .append(r.get("admin_id") == null ? "" : String.valueOf(r.get("admin_id"))).append(",")
                           .append(csvEscape(String.valueOf(r.getOrDefault("admin_username", "")))).append(",")
                           .append(csvEscape(String.valueOf(r.getOrDefault("action", "")))).append(",")
                           .append(csvEscape(String.valueOf(r.getOrDefault("target", "")))).append(",")
                           .append(csvEscape(String.valueOf(r.getOrDefault("details", "")))).append(",")
                           .append(csvEscape(String.valueOf(r.getOrDefault("ip", "")))).append("\n");
                    }
                    // The date in the file name is today's local date in yyyy-MM-dd form with the
                    // dashes removed, giving an eight-digit stamp.
                    String dateStamp = LocalDate.now().toString().replace("-", "");
                    String filename  = "nova-audit-" + dateStamp + ".csv";
                    byte[] body = csv.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    // The exact byte length is known because the whole CSV is built in memory
                    // before the headers are sent.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
                    // Audit-of-the-audit: log the export itself so we can always
                    // tell who pulled an export of the audit trail.
                    DashboardAdmins.Admin who = getCurrentAdmin(exchange);
                    db.logDashboardAudit(who == null ? null : who.id,
                        who == null ? null : who.username, "audit.export", "csv",
                        "{\"rows\":" + rows.size() + ",\"action\":\"" + jsonEscape(action) + "\"}",
                        clientIpFor(exchange));
                    return;
                }

                // The page query and the count query share the same filters, so total is the
                // number of all matching rows, not just the size of this page.
                List<Map<String, Object>> rows = db.getDashboardAuditLog(action, adminIdFilter, search, fromMs, toMs, limit, offset);
                long total = db.countDashboardAuditRows(action, adminIdFilter, search, fromMs, toMs);
                StringBuilder sb = new StringBuilder("{\"total\":").append(total).append(",\"limit\":").append(limit).append(",\"offset\":").append(offset).append(",\"rows\":[");
                boolean first = true;
                for (Map<String, Object> r : rows) {
                    if (!first) sb.append(",");
                    sb.append("{");
                    sb.append("\"id\":").append(r.get("id"));
                    sb.append(",\"admin_id\":"); Object aid = r.get("admin_id"); if (aid == null) sb.append("null"); else sb.append(aid);
                    sb.append(",\"admin_username\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("admin_username", "")))).append("\"");
                    sb.append(",\"action\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("action", "")))).append("\"");
                    sb.append(",\"target\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("target", "")))).append("\"");
                    sb.append(",\"details\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("details", "")))).append("\"");
                    sb.append(",\"ip\":\"").append(jsonEscape(String.valueOf(r.getOrDefault("ip", "")))).append("\"");
                    Object ts = r.get("created_at");
                    // A row without created_at is reported with ts 0.
                    sb.append(",\"ts\":").append(ts == null ? "0" : ts.toString());
                    sb.append("}");
                    first = false;
                }
                sb.append("]}");
                safeSendJson(exchange, 200, sb.toString());
            } catch (Throwable t) {
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // ───────────────────────────────────────────────────────────────
        //  Per-admin notification consent toggle.
        //
        //    GET  /api/owner/user-notifications/{admin_id}
        //      → returns the target's per-channel prefs (recipient targets
        //        masked) + the consent flag itself
        //
        //    PUT/POST /api/owner/user-notifications/{admin_id}/allowed
        //      body: {"allowed":true|false}
        //      → flips the target's notifications-allowed flag
        //
        //  Audit log entry is written on every state change.
        // ───────────────────────────────────────────────────────────────
        gctx(server, "/api/owner/user-notifications", true, exchange -> {
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                // `notifications.others.manage` permission gate.
                if (!requirePermission(exchange, "notifications.others.manage")) return;
                DashboardAdmins admins = plugin.getDashboardAdmins();
                AdminNotificationPrefs prefs = plugin.getAdminNotificationPrefs();
                // Both the admin list and the preference store must be present; if either is
                // missing the whole route answers 503.
                if (admins == null || prefs == null) {
                    safeSendJson(exchange, 503, "{\"error\":\"subsystem-unavailable\"}");
                    return;
                }
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                String tail = path.substring("/api/owner/user-notifications".length());
                if (tail.startsWith("/")) tail = tail.substring(1);
                // A bare prefix, with or without a trailing slash, is refused because every route
                // here needs an admin id.
                if (tail.isEmpty()) { safeSendJson(exchange, 400, "{\"error\":\"admin-id-required\"}"); return; }
                // Example: the tail "12/allowed" splits into ["12", "allowed"], and parts[0] is
                // always parsed as the admin id.
                String[] parts = tail.split("/");
                long targetId;
                try { targetId = Long.parseLong(parts[0]); }
                catch (NumberFormatException nfe) { safeSendJson(exchange, 400, "{\"error\":\"id-must-be-numeric\"}"); return; }

                // The target is looked up before the route is matched, so a request for an unknown
                // id gets admin-not-found even on an unknown sub-route.
                Optional<DashboardAdmins.Admin> tgtOpt = admins.findById(targetId);
                if (tgtOpt.isEmpty()) { safeSendJson(exchange, 404, "{\"error\":\"admin-not-found\"}"); return; }
                DashboardAdmins.Admin target = tgtOpt.get();
                DashboardAdmins.Admin me = getCurrentAdmin(exchange);
                String ip = clientIpFor(exchange);

                // GET /api/owner/user-notifications/{id}
                if (parts.length == 1 && "GET".equalsIgnoreCase(method)) {
                    List<AdminNotificationPrefs.Pref> theirs = prefs.listForAdmin(targetId);
                    StringBuilder sb = new StringBuilder("{");
                    sb.append("\"admin_id\":").append(targetId);
                    sb.append(",\"username\":\"").append(jsonEscape(target.username)).append("\"");
                    sb.append(",\"role\":\"").append(target.role.name()).append("\"");
                    sb.append(",\"notifications_allowed\":").append(target.notificationsAllowed);
                    sb.append(",\"prefs\":[");
                    for (int i = 0; i < theirs.size(); i++) {
                        AdminNotificationPrefs.Pref p = theirs.get(i);
                        if (i > 0) sb.append(",");
                        sb.append("{\"channel\":\"").append(jsonEscape(p.channel)).append("\"");
                        sb.append(",\"enabled\":").append(p.enabled);
                        // configured is true for any non-blank target, while the target itself is
                        // only ever sent in masked form.
                        sb.append(",\"configured\":").append(p.target != null && !p.target.isBlank());
                        sb.append(",\"target_masked\":\"").append(jsonEscape(maskTarget(p.channel, p.target))).append("\"");
                        sb.append("}");
                    }
                    sb.append("]}");
                    safeSendJson(exchange, 200, sb.toString());
                    return;
                }

                // PUT/POST /api/owner/user-notifications/{id}/allowed
                if (parts.length == 2 && "allowed".equals(parts[1]) && ("PUT".equalsIgnoreCase(method) || "POST".equalsIgnoreCase(method))) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String allowedStr = extractJsonString(body, "allowed");
                    // Only "true" in any case or "1" grants consent. A missing field or any other
                    // value withdraws it.
                    boolean allowed = "true".equalsIgnoreCase(allowedStr) || "1".equals(allowedStr);
                    // The cache invalidation and the audit row happen whether or not the store
                    // reported success. ok is simply passed back to the client.
                    boolean ok = admins.setNotificationsAllowed(targetId, allowed);
                    // Flipping the consent flag can change the target's
                    // effective permission set; bump their cache.
                    db.invalidatePermissionCache(targetId);
                    // Every consent state-change is audit-logged.
                    db.logDashboardAudit(me != null ? me.id : null,
                        me != null ? me.username : "(unknown)",
                        "notifications.others.toggle", target.username,
                        "{\"target_id\":" + targetId + ",\"allowed\":" + allowed + "}", ip);
                    safeSendJson(exchange, 200, "{\"ok\":" + ok + ",\"allowed\":" + allowed + "}");
                    return;
                }

                // Any other segment count, sub-route or method reaches this 404.
                safeSendJson(exchange, 404, "{\"error\":\"unknown-route\"}");
            } catch (Throwable t) {
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });

        // ─────────────────────────────────────────────────────────────────
        //  OS Updates configuration (OWNER tier + `os-updates.manage`).
        //
        //  OsUpdatesUnsupportedException is converted to HTTP 200 +
        //  `{"enabled":false,"supported":false,"reason":"…"}` for GET,
        //  and 503 `{"error":"unsupported","detail":…}` for the write paths.
        //
        //  Route layout:
        //    GET  /api/owner/os-updates          → status JSON
        //    POST /api/owner/os-updates/toggle   body: {"enabled":bool}
        //    POST /api/owner/os-updates/schedule body: {"time":"HH:MM"}
        //    POST /api/owner/os-updates/defer-paper body: {"enabled":bool}
        //    POST /api/owner/os-updates/run-now  body: {} (ignored)
        //
        //  Audit log: every toggle / schedule / defer / run-now call
        //  writes an audit row. The schedule write ALSO logs the new
        //  HH:MM as the `target` field.
        // ─────────────────────────────────────────────────────────────────
        gctx(server, "/api/owner/os-updates", true, exchange -> {
            try {
                if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
                // OS update settings need both the OWNER role and os-updates.manage.
                if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
                // `os-updates.manage` permission gate.
                if (!requirePermission(exchange, "os-updates.manage")) return;
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                // Unlike the other handlers, the leading slash is kept. The exact prefix gives "",
                // and "/api/owner/os-updates/toggle" gives "/toggle", which is what the routes
                // below compare against.
                String tail = path.length() > "/api/owner/os-updates".length()
                    ? path.substring("/api/owner/os-updates".length()) : "";
                // A missing manager is reported as 503 before any route is matched.
                OsUpdatesManager mgr = plugin.getOsUpdatesManager();
                if (mgr == null) {
                    safeSendJson(exchange, 503, "{\"error\":\"manager-unavailable\",\"detail\":\"OS Updates manager not initialised yet.\"}");
                    return;
                }
                // who may be null. Audit rows then carry a null admin id and a null username.
                DashboardAdmins.Admin who = getCurrentAdmin(exchange);
                String actorIp = clientIpFor(exchange);

                // GET /api/owner/os-updates  – status
                if (tail.isEmpty() && "GET".equalsIgnoreCase(method)) {
                    // When OS updates are unsupported, GET still answers 200 with a fixed body:
                    // enabled false, schedule, lastRun and nextRun null, supported false, and the
                    // exception message as reason.
                    try {
                        JsonObject st = mgr.getStatus();
                        safeSendJson(exchange, 200, st.toString());
                    } catch (OsUpdatesManager.OsUpdatesUnsupportedException ue) {
                        safeSendJson(exchange, 200, "{\"enabled\":false,\"schedule\":null,\"deferPaper\":false,"
                            + "\"lastRun\":null,\"nextRun\":null,\"supported\":false,\"reason\":\""
                            + jsonEscape(ue.getMessage()) + "\"}");
                    } catch (Exception e) {
                        safeSendJson(exchange, 500, "{\"error\":\"status-failed\",\"detail\":\""
                            + jsonEscape(e.getMessage()) + "\"}");
                    }
                    return;
                }

                // POST /api/owner/os-updates/toggle
                if ("/toggle".equals(tail) && "POST".equalsIgnoreCase(method)) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    // A body without enabled, or one that cannot be read as a boolean, falls back
                    // to false, which disables updates.
                    boolean enabled = extractJsonBool(body, "enabled", false);
                    try {
                        mgr.setEnabled(enabled);
                        // A failure while writing the audit row is swallowed, so a change that
                        // succeeded still returns 204.
                        try {
                            db.logDashboardAudit(who == null ? null : who.id,
                                who == null ? null : who.username,
                                "OS_UPDATES_TOGGLE",
                                enabled ? "enabled" : "disabled",
                                "{\"enabled\":" + enabled + "}", actorIp);
                        } catch (Throwable ignored) {}
                        // In the HttpServer API, a length of -1 means no response body follows.
                        // The exchange is then closed explicitly.
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                    } catch (OsUpdatesManager.OsUpdatesUnsupportedException ue) {
                        safeSendJson(exchange, 503, "{\"error\":\"unsupported\",\"detail\":\"" + jsonEscape(ue.getMessage()) + "\"}");
                    } catch (Exception e) {
                        safeSendJson(exchange, 500, "{\"error\":\"toggle-failed\",\"detail\":\"" + jsonEscape(e.getMessage()) + "\"}");
                    }
                    return;
                }

                // POST /api/owner/os-updates/schedule
                if ("/schedule".equals(tail) && "POST".equalsIgnoreCase(method)) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String time = extractJsonString(body, "time");
                    if (time == null) time = "";
                    // The hour may have one or two digits. "7:05" and "23:59" pass, while "24:00",
                    // "7:5" and an empty string fail with 400 before the manager is called.
                    if (!time.matches("^([01]?[0-9]|2[0-3]):[0-5][0-9]$")) {
                        safeSendJson(exchange, 400, "{\"error\":\"invalid-time\",\"detail\":\"expected HH:MM\"}");
                        return;
                    }
                    try {
                        mgr.setSchedule(time);
                        // The new HH:MM goes into the `target` field so it
                        // shows up directly in the audit history row.
                        try {
                            db.logDashboardAudit(who == null ? null : who.id,
                                who == null ? null : who.username,
                                "OS_UPDATES_SCHEDULE", time,
                                "{\"time\":\"" + jsonEscape(time) + "\"}", actorIp);
                        } catch (Throwable ignored) {}
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                    } catch (OsUpdatesManager.OsUpdatesUnsupportedException ue) {
                        safeSendJson(exchange, 503, "{\"error\":\"unsupported\",\"detail\":\"" + jsonEscape(ue.getMessage()) + "\"}");
                    } catch (Exception e) {
                        safeSendJson(exchange, 500, "{\"error\":\"schedule-failed\",\"detail\":\"" + jsonEscape(e.getMessage()) + "\"}");
                    }
                    return;
                }

                // POST /api/owner/os-updates/defer-paper
                if ("/defer-paper".equals(tail) && "POST".equalsIgnoreCase(method)) {
                    String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    // The same enabled key as toggle is read here. A missing value turns deferral
                    // off.
                    boolean defer = extractJsonBool(body, "enabled", false);
                    try {
                        mgr.setDeferPaper(defer);
                        try {
                            db.logDashboardAudit(who == null ? null : who.id,
                                who == null ? null : who.username,
                                "OS_UPDATES_DEFER_PAPER",
                                defer ? "on" : "off",
                                "{\"enabled\":" + defer + "}", actorIp);
                        } catch (Throwable ignored) {}
                        exchange.sendResponseHeaders(204, -1);
                        exchange.close();
                    } catch (OsUpdatesManager.OsUpdatesUnsupportedException ue) {
                        safeSendJson(exchange, 503, "{\"error\":\"unsupported\",\"detail\":\"" + jsonEscape(ue.getMessage()) + "\"}");
                    } catch (Exception e) {
                        safeSendJson(exchange, 500, "{\"error\":\"defer-paper-failed\",\"detail\":\"" + jsonEscape(e.getMessage()) + "\"}");
                    }
                    return;
                }

                // POST /api/owner/os-updates/run-now
                if ("/run-now".equals(tail) && "POST".equalsIgnoreCase(method)) {
                    // The request body is not read on this route. The manager's JSON result
                    // becomes both the audit details and the response, and {"started":true} is
                    // sent when the result is null.
                    try {
                        JsonObject out = mgr.runNow();
                        try {
                            db.logDashboardAudit(who == null ? null : who.id,
                                who == null ? null : who.username,
                                "OS_UPDATES_RUN_NOW", "started",
                                out == null ? null : out.toString(), actorIp);
                        } catch (Throwable ignored) {}
                        safeSendJson(exchange, 200, out == null ? "{\"started\":true}" : out.toString());
                    } catch (OsUpdatesManager.OsUpdatesUnsupportedException ue) {
                        safeSendJson(exchange, 503, "{\"error\":\"unsupported\",\"detail\":\"" + jsonEscape(ue.getMessage()) + "\"}");
                    } catch (Exception e) {
                        safeSendJson(exchange, 500, "{\"error\":\"run-now-failed\",\"detail\":\"" + jsonEscape(e.getMessage()) + "\"}");
                    }
                    return;
                }

                // The unmatched tail is echoed back, escaped, in the error detail.
                safeSendJson(exchange, 404, "{\"error\":\"not-found\",\"detail\":\"" + jsonEscape(tail) + "\"}");
            } catch (Throwable t) {
                try { safeError(t, exchange, 500); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Mask a notification target for safe display. Enough is kept to
     * let an admin tell rows apart, but never the full phone/email/webhook.
     */
    private static String maskTarget(String channel, String target) {
        // Null or blank targets produce an empty string. Other targets are trimmed before masking.
        if (target == null || target.isBlank()) return "";
        String t = target.trim();
        if ("whatsapp".equals(channel)) {
            // WhatsApp example: "+15551234567" has length 12 and keeps 3 leading and 2 trailing
            // characters, giving "+15" followed by seven asterisks and "67". Targets of five
            // characters or fewer become "****".
            int len = t.length();
            if (len <= 5) return "****";
            int keepStart = t.startsWith("+") ? 3 : 2; // keep the leading digits (plus "+")
            int keepEnd = 2;
            // Guards that at least one character in the middle is masked before the asterisks are
            // built.
            if (keepStart + keepEnd >= len) return "****";
            StringBuilder sb = new StringBuilder();
            sb.append(t, 0, keepStart);
            for (int i = 0; i < len - keepStart - keepEnd; i++) sb.append('*');
            sb.append(t.substring(len - keepEnd));
            return sb.toString();
        }
        if ("discord".equals(channel)) {
            // Webhook URLs: keep host + path prefix, mask token tail.
            int slash = t.indexOf("/api/webhooks/");
            if (slash > 0) return t.substring(0, slash + "/api/webhooks/".length()) + "***";
            return "https://***";
        }
        if ("email".equals(channel)) {
            // Only the first character of the local part and everything from "@" on are kept.
            // "ab@host" becomes "a***@host", and a target with no "@" or a leading "@" becomes
            // "***".
            int at = t.indexOf('@');
            if (at <= 0) return "***";
            return t.charAt(0) + "***" + t.substring(at);
        }
        // Any other channel name is fully hidden.
        return "***";
    }
}
