package com.cyririo.sync;

import static com.cyririo.sync.Web.json;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start run as its own process inside the server folder, where the jobs that read the working directory look. */
class ServerFolderStartTest {
    @TempDir Path dir;

    @Test // U11: the start writes server.properties into a fresh server folder, which gets accepts-transfers=true, other lines kept; a --set map
          // is a config section at the first start; the curated server.properties keys and the JVM heap (jvm.env) are read and written there
    void paperAutoConfigSetsAcceptsTransfers() throws Exception {
        // The plug-in reads this config.yml at start. The API key and owner login written here are
        // what the calls below authenticate with.
        Path data = Files.createDirectories(dir.resolve("plugins/NovaSyncPlugin"));
        Files.writeString(data.resolve("config.yml"), "api:\n  key: folder-test-key-123\ndashboard:\n  username: owner\n  password: Folder-Pass-99\n");
        int port;
        // Binding to port 0 gives a free port, which is released at once and passed to the child
        // as --api-port.
        try (ServerSocket a = new ServerSocket(0)) { port = a.getLocalPort(); }
        // The child runs on this JVM's java and classpath, inside dir, so "--dir ." and the files
        // read back below resolve there. Stderr is merged so SEVERE lines and "Exception in
        // thread" are captured too.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            "org.bukkit.craftbukkit.Main", "--dir", ".", "--port", "25577", "--api-port", Integer.toString(port),
            "--set", "network.world-aliases={lobby: world_nether}").directory(dir.toFile()).redirectErrorStream(true).start();
        List<String> out = new CopyOnWriteArrayList<>();
        // Draining output on its own thread keeps the child from blocking on a full pipe. The list
        // is concurrent because the test thread reads it while lines are being added.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(out::add));
        reader.start();
        try {
            assertTrue(MiscSupport.waitFor(60, () -> out.stream().anyMatch(l -> l.startsWith("Ready."))), () -> String.join("\n", out));
            String props = Files.readString(dir.resolve("server.properties"));
            assertTrue(props.contains("server-port=25577") && props.contains("accepts-transfers=true"), props);
            Web api = Web.key(port, "folder-test-key-123");
            JsonObject got = api.get("/api/settings/server-properties").json();
            assertEquals("A Minecraft Server", got.getAsJsonObject("properties").get("motd").getAsString());
            assertEquals("20", got.getAsJsonObject("properties").get("max-players").getAsString());
            // Two keys changed give two entries in "changes".
            assertEquals(2, api.post("/api/settings/server-properties", "{\"properties\":{\"motd\":\"New realm\",\"view-distance\":8}}").json().getAsJsonArray("changes").size());
            assertEquals(400, api.post("/api/settings/server-properties", "{\"properties\":{\"level-seed\":\"7\"}}").status());
            assertTrue(api.get("/api/settings/server-properties").json().get("restartRequired").getAsBoolean());
            // 512 and 1024 come back as currentXmsMb and currentXmxMb and are written as XMS=512M
            // and XMX=1024M in jvm.env.
            JsonObject jvm = api.post("/api/settings/jvm", json("xmsMb", 512, "xmxMb", 1024)).json();
            assertEquals(1024, jvm.getAsJsonObject("jvm").get("currentXmxMb").getAsInt());
            assertEquals(512, api.get("/api/settings/jvm").json().getAsJsonObject("jvm").get("currentXmsMb").getAsInt());
            // A body without xmxMb is refused.
            assertEquals(400, api.post("/api/settings/jvm", json("xmsMb", 512)).status());
            // Closing stdin after "stop" ends the console input, and the process should then exit
            // within 30 s.
            try (OutputStream in = p.getOutputStream()) { in.write("stop\n".getBytes()); }
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // This runs on every path, so a failed assertion leaves no server process behind.
            p.destroyForcibly();
        }
        // Joining the reader lets the checks below see the last output lines.
        reader.join(5000);
        String props = Files.readString(dir.resolve("server.properties"));
        // The motd line must come directly after server-port, so existing lines stay in place.
        assertTrue(props.contains("server-port=25577\nmotd=New realm\n") && props.contains("view-distance=8"), props);
        assertTrue(Files.readString(dir.resolve("jvm.env")).contains("XMS=512M\nXMX=1024M\n"));
        // In a fresh folder, accepts-transfers is reported missing before the start adds it.
        assertTrue(out.stream().anyMatch(l -> l.contains("[PaperAutoConfig]   accepts-transfers: (missing)")), () -> String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.contains("[WorldAlias] Loaded ") && l.contains("lobby=world_nether")), () -> String.join("\n", out));
        assertTrue(out.stream().noneMatch(l -> l.contains(" SEVERE]") || l.contains("Exception in thread")), () -> String.join("\n", out));
    }
}
