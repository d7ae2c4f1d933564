package com.cyririo.sync;

import static com.cyririo.sync.VoiceSupport.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririo.sync.crypto.ArchiveEncryptor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.S3BucketStandin;

/** Area 10: /nova backup, scheduled world archives with retention, off-site copies (schedule, now, encryption, decrypt). */
class BackupsTest {
    @TempDir static Path dir;
    static TestServer s;
    static S3BucketStandin s3;
    static Path server, backups, remote;
    static final List<String> preset = new ArrayList<>();
    static CraftPlayer admin;

    @BeforeAll
    static void start() throws Exception {
        // The bucket server stores objects under dir/s3/<bucket>/<key>, so this is where uploads
        // of the novasync-backups prefix appear.
        remote = dir.resolve("s3/novabucket/novasync-backups");
        Files.createDirectories(remote);
        Path expired = Files.writeString(remote.resolve("backup-20200101-000000-daily.zip"), "old");
        // Forty days old, so this remote copy counts as expired and must be removed.
        Files.setLastModifiedTime(expired, FileTime.fromMillis(System.currentTimeMillis() - 40 * 86_400_000L));
        s3 = new S3BucketStandin(0, dir.resolve("s3").toFile(), "AKTESTKEY");
        s3.start();

        server = dir.resolve("server");
        Path world = server.resolve("world");
        Files.createDirectories(world.resolve("region"));
        Files.createDirectories(world.resolve("logs"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "region data");
        Files.writeString(world.resolve("level.dat"), "level");
        // session.lock, logs/ and scratch.tmp must all be missing from the archive checked in B2.
        Files.writeString(world.resolve("session.lock"), "lock");
        Files.writeString(world.resolve("logs/latest.log"), "log");
        Files.writeString(world.resolve("scratch.tmp"), "tmp");
        // Four earlier daily archives, three hours old (past the 2-hour interval).
        Path data = server.resolve("plugins/NovaSyncPlugin");
        backups = Files.createDirectories(data.resolve("backups"));
        LocalDateTime now = LocalDateTime.now();
        // Counting down from 4 gives names one second apart, oldest first: preset.get(0) is the
        // oldest, preset.get(3) the newest.
        for (int i = 4; i >= 1; i--) {
            String name = "backup-" + now.minusSeconds(i).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-daily.zip";
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(backups.resolve(name)))) {
                z.putNextEntry(new ZipEntry("world/level.dat"));
                z.write(("archive " + i).getBytes());
            }
            Files.setLastModifiedTime(backups.resolve(name), FileTime.fromMillis(System.currentTimeMillis() - 3 * 3_600_000L));
            preset.add(name);
        }

        s = TestServer.start(server, Map.of("dashboard.username", "owner", "dashboard.password", "pw-" + System.nanoTime(), "backup.offsite.enabled", true,
                "backup.offsite.endpoint", "http://127.0.0.1:" + s3.port(), "backup.offsite.bucket", "novabucket", "backup.offsite.access-key", "AKTESTKEY",
                "backup.offsite.secret-key", "s3-secret", "backup.offsite.schedule", "daily"));
        // Runs after start, so the exclusions are in place by the time the first scheduled archive
        // is made.
        Web.column(s.plugin(), "UPDATE ns_backup_config SET exclude_patterns = 'logs,*.tmp' WHERE id = 1");
        // The oldest preset archive is protected, so retention keeps it although it is not among
        // the three newest.
        Web.column(s.plugin(), "INSERT INTO ns_backup_history (filename, protected) VALUES (?, 1)", preset.get(0));
        s.run("join Admin").run("op Admin");
        admin = s.player("Admin");
    }

    @AfterAll
    static void stop() {
        // finally, so the bucket server stops even if closing the server throws.
        try { s.close(); } finally { s3.stop(); }
        assertEquals(List.of(), s.problems);
    }

    // B1: /nova backup saves every world; it is an admin command.
    @Test
    void saveWorldsNow() throws Exception {
        s.run("Admin: /nova backup");
        // Three worlds: world, world_nether and world_the_end, as the history row in B2 records.
        find(admin, "(Saved 3 worlds successfully!)");
        s.run("join Bob").run("Bob: /nova backup");
        find(s.player("Bob"), "(You don't have permission to use Nova admin commands\\.)");
    }

    // B2: the scheduled check zips the worlds (without excluded paths and session.lock), verifies and logs it, then keeps 3 dailies plus protected ones.
    @Test
    void scheduledArchiveWithRetention() throws Exception {
        List<String> made = new ArrayList<>();
        // Polls once a second for up to 170 s; only a row that is both scheduled and verified
        // counts.
        for (long end = System.currentTimeMillis() + 170_000; made.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(1000))
            made = Web.column(s.plugin(), "SELECT filename FROM ns_backup_history WHERE type = 'scheduled' AND verified = 1");
        assertEquals(1, made.size(), "one scheduled archive");
        String name = made.get(0);
        assertTrue(name.endsWith("-daily.zip"), name);
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(backups.resolve(name).toFile())) { z.stream().forEach(e -> entries.add(e.getName())); }
        assertEquals(List.of("world/level.dat", "world/region/r.0.0.mca"), entries.stream().sorted().toList());
        assertEquals(List.of("world,world_nether,world_the_end"), Web.column(s.plugin(), "SELECT worlds FROM ns_backup_history WHERE filename = ?", name));

        // Newest first the dailies are: the new one, preset 3, preset 2, preset 1, then the
        // protected preset 0. Keeping three plus the protected one drops preset 1.
        assertTrue(TestServer.await(() -> !backups.resolve(preset.get(1)).toFile().exists()), "the 4th newest daily is pruned");
        for (String kept : List.of(preset.get(0), preset.get(2), preset.get(3), name)) assertTrue(backups.resolve(kept).toFile().exists(), kept);
    }

    // B3: the daily schedule uploads the newest archive right after start (plain until the master key is acknowledged) and removes expired remote copies.
    @Test
    void scheduledOffsiteUpload() throws Exception {
        Path uploaded = remote.resolve(preset.get(3));
        assertTrue(TestServer.await(() -> uploaded.toFile().exists()), "uploaded within the first tick");
        // Identical bytes show the first upload went out unencrypted.
        assertArrayEquals(Files.readAllBytes(backups.resolve(preset.get(3))), Files.readAllBytes(uploaded));
        assertTrue(TestServer.await(() -> !remote.resolve("backup-20200101-000000-daily.zip").toFile().exists()), "expired copy removed");
        s.run("Admin: /nova offsite-backup");
        find(admin, "(Enabled: true)");
        find(admin, "(Connected: true)");
        find(admin, "(Provider: s3:novabucket)");
        find(admin, "(Schedule: daily)");
    }

    // B3: "now" uploads at once; after ack-key uploads are AES-GCM sealed, and decrypt turns a downloaded copy back into the archive.
    @Test
    void uploadNowEncryptAndDecrypt() throws Exception {
        assertTrue(TestServer.await(() -> remote.resolve(preset.get(3)).toFile().exists()), "connected");
        // Waits for the scheduled upload to finish, so "now" starts an upload of its own.
        assertTrue(TestServer.await(() -> !s.plugin().getOffsiteBackupManager().isUploading()), "the scheduled upload is done");
        s.run("Admin: /nova offsite-backup now");
        find(admin, "\\[OffsiteBackup\\] (Uploaded novasync-backups/backup-[0-9-]+daily\\.zip) \\(");
        s.run("Admin: /nova offsite-backup ack-key");
        find(admin, "(Master key acknowledged)");
        s.run("Admin: /nova offsite-backup now");
        // find returns the first group: the archive name without ".enc".
        String name = find(admin, "Uploaded novasync-backups/(backup-[0-9-]+daily\\.zip)\\.enc \\([0-9]+ KiB, encrypted\\)");
        File sealed = remote.resolve(name + ".enc").toFile();
        assertTrue(ArchiveEncryptor.isEncryptedFile(sealed));

        File restored = dir.resolve("restored.zip").toFile();
        s.run("Admin: /nova offsite-backup decrypt " + sealed + " " + restored);
        find(admin, "(Decrypted to " + restored.getAbsolutePath() + ")");
        // Decryption must reproduce the local archive byte for byte.
        assertArrayEquals(Files.readAllBytes(backups.resolve(name)), Files.readAllBytes(restored.toPath()));

        // The plain archive is refused because of its content; no target path is given.
        s.run("Admin: /nova offsite-backup decrypt " + restored);
        find(admin, "(Decrypt failed: restored.zip is not an encrypted archive)");
        s.run("Admin: /nova offsite-backup decrypt " + dir.resolve("missing.enc"));
        find(admin, "(Source file not found)");
    }
}
