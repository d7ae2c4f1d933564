package com.cyririo.sync;

import static com.cyririo.sync.Web.find;
import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Area 7, owner tab: admin accounts, dashboard roles and permissions, audit log, notification consent, OS updates. */
class WebOwnerTest {
    /**
     * One server serves every test in this class, so state carries over between tests; each test
     * uses its own usernames so results don't depend on test order.
     */
    @TempDir static Path dir;
    static TestServer s;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start(dir, TestServer.config());
        port = s.apiPort;
    }

    @AfterAll
    static void stop() {
        // Closed before the check so that problems recorded during shutdown also fail the run.
        s.close();
        assertEquals(List.of(), s.problems);
    }

    // W5: the owner lists, creates, edits (role change ends the admin's sessions) and deletes admins.
    @Test
    void adminAccounts() throws Exception {
        Web o = Web.owner(s);
        long id = Web.owner(s).addAdmin("alice", "alice-pass", "VIEWER");
        Web alice = Web.login(port, "alice", "alice-pass");
        JsonObject row = find(o.get("/api/owner/users").json().getAsJsonArray("users"), "username", "alice");
        assertEquals("VIEWER", row.get("role").getAsString());
        // The duplicate is tried with a different, valid password, so the 409 comes from the name
        // alone; the five-character password gives 400.
        assertEquals(409, o.post("/api/owner/users", json("username", "alice", "password", "whatever-1", "role", "VIEWER")).status());
        assertEquals(400, o.post("/api/owner/users", json("username", "bob", "password", "short", "role", "VIEWER")).status());

        assertEquals(200, o.put("/api/owner/users/" + id, json("role", "MODERATOR")).status());
        // alice's session from before the role change is reused here; only a fresh login sees the
        // new role.
        assertEquals(401, alice.get("/api/owner/me").status(), "role change ends the admin's sessions");
        alice = Web.login(port, "alice", "alice-pass");
        assertEquals("MODERATOR", alice.get("/api/owner/me").json().get("role").getAsString());

        assertEquals(200, o.delete("/api/owner/users/" + id).status());
        // Deletion ends the open session and also refuses later logins.
        assertEquals(401, alice.get("/api/owner/me").status());
        assertEquals(401, new Web(port).post("/dashboard/login", json("username", "alice", "password", "alice-pass")).status());
    }

    // W5 rules: non-owners are refused; the last owner can't be demoted or deleted, nor can one delete oneself.
    @Test
    void adminAccountRefusals() throws Exception {
        Web.owner(s).addAdmin("adam", "adam-pass", "ADMIN");
        Web adam = Web.login(port, "adam", "adam-pass");
        Web.Res r = adam.get("/api/owner/users");
        // ADMIN lacks users.view; the 403 body names the missing key, and no session at all gives
        // 401 rather than 403.
        assertEquals(403, r.status());
        assertEquals("users.view", r.json().get("required").getAsString());
        assertEquals(401, new Web(port).get("/api/owner/users").status());
        Web o = Web.owner(s);
        long me = o.get("/api/owner/me").json().get("id").getAsLong();
        // No other owner exists, so demoting or deleting oneself gives 400 before any other check.
        assertEquals(400, o.put("/api/owner/users/" + me, json("role", "ADMIN")).status());
        assertEquals(400, o.delete("/api/owner/users/" + me).status());
        assertEquals(404, o.delete("/api/owner/users/99999").status());
    }

    // W6: custom roles (create inheriting, rename, delete), the permission matrix (owner-only and unknown keys dropped), and a
    // built-in role's grant taking effect for its members.
    @Test
    void rolesAndPermissions() throws Exception {
        Web o = Web.owner(s);
        assertTrue(o.get("/api/owner/permissions").json().getAsJsonArray("permissions").size() > 40);
        // The new role starts with Moderator's grants, so players.kick shows up without being set.
        Web.Res made = o.post("/api/owner/roles", json("name", "Helpers", "inherit_from", "Moderator"));
        assertEquals(200, made.status(), made.body());
        long rid = made.json().get("id").getAsLong();
        assertTrue(o.get("/api/owner/roles/" + rid + "/permissions").body().contains("players.kick"));
        assertEquals(409, o.post("/api/owner/roles", json("name", "viewer")).status());
        assertEquals(200, o.put("/api/owner/roles/" + rid, json("name", "Helpers2")).status());
        JsonArray roles = o.get("/api/owner/roles").json().getAsJsonArray("roles");
        find(roles, "name", "Helpers2");
        long viewer = find(roles, "name", "Viewer").get("id").getAsLong();
        assertEquals(400, o.delete("/api/owner/roles/" + viewer).status(), "built-in roles stay");
        assertEquals(200, o.delete("/api/owner/roles/" + rid).status());
        assertEquals(404, o.get("/api/owner/roles/" + rid + "/permissions").status());

        Web.owner(s).addAdmin("vic", "vic-pass", "VIEWER");
        Web vic = Web.login(port, "vic", "vic-pass");
        assertEquals(403, vic.post("/api/coreprotect/csv", "{}").status(), "viewers have no coreprotect.lookup");
        assertEquals(403, vic.get("/api/owner/roles").status());
        // Starts from vic's current grants so Viewer loses nothing. Then adds one grantable, one
        // owner-only and one unknown key, so each dropped count is 1.
        List<String> grant = new java.util.ArrayList<>();
        vic.get("/api/owner/my-permissions").json().getAsJsonArray("permissions").forEach(e -> grant.add(e.getAsString()));
        grant.addAll(List.of("coreprotect.lookup", "users.view", "no.such.key"));
        // This edits the built-in Viewer role on the shared server, so VIEWER accounts in tests
        // that run later hold coreprotect.lookup too.
        JsonObject put = o.put("/api/owner/roles/" + viewer + "/permissions", json("permissions", grant)).json();
        assertEquals(1, put.get("droppedOwnerOnly").getAsInt());
        assertEquals(1, put.get("droppedUnknown").getAsInt());
        // vic does not log in again: the new grant reaches the existing session.
        assertTrue(vic.get("/api/owner/my-permissions").body().contains("\"coreprotect.lookup\""));
        assertEquals(200, vic.post("/api/coreprotect/csv", "{}").status());
        assertEquals(403, vic.get("/api/owner/users").status());
    }

    // W7: the owner's audit log lists dashboard actions, with action counts, admin filter and a CSV export; others are refused.
    @Test
    void auditLog() throws Exception {
        Web.owner(s).addAdmin("audited", "audited-pass", "VIEWER");
        Web o = Web.owner(s);
        // The name audited appears in no other test, so exactly one users.create row matches.
        JsonObject page = o.get("/api/owner/audit?action=users.create&search=audited").json();
        assertEquals(1, page.get("total").getAsInt());
        assertEquals("owner", page.getAsJsonArray("rows").get(0).getAsJsonObject().get("admin_username").getAsString());
        assertTrue(find(o.get("/api/owner/audit?counts=1").json().getAsJsonArray("counts"), "action", "login.success").get("n").getAsInt() > 0);
        Web.Res csv = o.get("/api/owner/audit?export=csv&action=users.create");
        assertTrue(csv.header("Content-Type").startsWith("text/csv"));
        // The header starts with id and timestamp_ms; in the data row the action is followed by
        // the created username.
        assertTrue(csv.body().startsWith("id,timestamp_ms,") && csv.body().contains(",users.create,audited,"), csv.body());
        assertEquals(403, Web.login(port, "audited", "audited-pass").get("/api/owner/audit").status());
    }

    // W8: turning an admin's notifications off is shown and takes away their own notification permissions.
    @Test
    void notificationConsent() throws Exception {
        long id = Web.owner(s).addAdmin("nora", "nora-pass", "ADMIN");
        Web o = Web.owner(s), nora = Web.login(port, "nora", "nora-pass");
        assertTrue(o.get("/api/owner/user-notifications/" + id).json().get("notifications_allowed").getAsBoolean());
        // ADMIN holds notifications.self.manage by default; switching notifications off removes it
        // from nora's open session.
        assertTrue(nora.get("/api/owner/my-permissions").body().contains("notifications.self.manage"));
        assertEquals(200, o.post("/api/owner/user-notifications/" + id + "/allowed", json("allowed", false)).status());
        assertFalse(o.get("/api/owner/user-notifications/" + id).json().get("notifications_allowed").getAsBoolean());
        assertFalse(nora.get("/api/owner/my-permissions").body().contains("notifications.self.manage"));
        assertEquals(404, o.get("/api/owner/user-notifications/99999").status());
    }

    // W9: OS updates report "unsupported" without the host helper; a bad schedule is refused before the helper is asked.
    @Test
    void osUpdates() throws Exception {
        Web o = Web.owner(s);
        JsonObject st = o.get("/api/owner/os-updates").json();
        assertFalse(st.get("supported").getAsBoolean());
        // 24:00 is out of range and refused with 400 even without a host helper; a valid time
        // passes that check and gets 503.
        assertEquals(400, o.post("/api/owner/os-updates/schedule", json("time", "24:00")).status());
        assertEquals(503, o.post("/api/owner/os-updates/schedule", json("time", "04:30")).status());
        assertEquals(503, o.post("/api/owner/os-updates/toggle", json("enabled", true)).status());
        Web.owner(s).addAdmin("oscar", "oscar-pass", "ADMIN");
        // OS updates are refused to ADMIN as well, not only to viewers.
        assertEquals(403, Web.login(port, "oscar", "oscar-pass").get("/api/owner/os-updates").status());
    }
}
