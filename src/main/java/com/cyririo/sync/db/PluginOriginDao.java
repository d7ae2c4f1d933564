/*
 * Records where each installed plugin came from on Modrinth, one row per plugin name in
 * ns_plugin_origins holding the slug, project id, version id and number, jar file name, install
 * time and installer. recordPluginOrigin upserts a row, getPluginOrigin looks one up by name, and
 * listPluginOrigins returns all rows newest first. Both readers build DatabaseManager.PluginOrigin
 * from the same eight columns in the same order. Every method locks on the connection from
 * db.getConnection() and logs SQL errors instead of throwing.
 */
package com.cyririo.sync.db;

import com.cyririo.sync.DatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PluginOriginDao {

    private PluginOriginDao() {}

    // ── Plugin origins ─────────────────────────────────────────────────────

    public static void recordPluginOrigin(DatabaseManager db, String pluginName, String modrinthSlug,
                                          String modrinthProjectId, String versionId, String versionNumber,
                                          String jarFilename, String installedBy) {
        // Plugin name, slug and version id are required; modrinthProjectId, versionNumber,
        // jarFilename and installedBy are not checked here and are bound as given.
        if (pluginName == null || modrinthSlug == null || versionId == null) return;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "INSERT INTO ns_plugin_origins (plugin_name, modrinth_slug, modrinth_project_id, version_id, version_number, jar_filename, installed_at, installed_by) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(plugin_name) DO UPDATE SET " +
                    "modrinth_slug=excluded.modrinth_slug, modrinth_project_id=excluded.modrinth_project_id, " +
                    "version_id=excluded.version_id, version_number=excluded.version_number, " +
                    "jar_filename=excluded.jar_filename, installed_at=excluded.installed_at, installed_by=excluded.installed_by")) {
                ps.setString(1, pluginName);
                ps.setString(2, modrinthSlug);
                ps.setString(3, modrinthProjectId);
                ps.setString(4, versionId);
                ps.setString(5, versionNumber);
                ps.setString(6, jarFilename);
                // installed_at is refreshed on every record, so recording a plugin again moves it
                // to the top of listPluginOrigins.
                ps.setLong(7, System.currentTimeMillis());
                ps.setString(8, installedBy);
                ps.executeUpdate();
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] recordPluginOrigin failed: " + e.getMessage());
            }
        }
    }

    public static DatabaseManager.PluginOrigin getPluginOrigin(DatabaseManager db, String pluginName) {
        if (pluginName == null) return null;
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT plugin_name, modrinth_slug, modrinth_project_id, version_id, version_number, jar_filename, installed_at, installed_by " +
                    "FROM ns_plugin_origins WHERE plugin_name = ?")) {
                ps.setString(1, pluginName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Constructor arguments follow the SELECT column order: name, slug,
                        // project id, version id, version number, jar file name, installed_at in
                        // epoch ms, installer.
                        return new DatabaseManager.PluginOrigin(
                                rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getString(6),
                                rs.getLong(7), rs.getString(8));
                    }
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] getPluginOrigin failed: " + e.getMessage());
            }
        }
        // Reached both when no row matches and after a logged SQL error, so null covers both
        // cases.
        return null;
    }

    public static List<DatabaseManager.PluginOrigin> listPluginOrigins(DatabaseManager db) {
        List<DatabaseManager.PluginOrigin> out = new ArrayList<>();
        synchronized (db.getConnection()) {
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT plugin_name, modrinth_slug, modrinth_project_id, version_id, version_number, jar_filename, installed_at, installed_by " +
                    "FROM ns_plugin_origins ORDER BY installed_at DESC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new DatabaseManager.PluginOrigin(
                            rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6),
                            rs.getLong(7), rs.getString(8)));
                }
            } catch (SQLException e) {
                db.getPlugin().getLogger().warning("[DB] listPluginOrigins failed: " + e.getMessage());
            }
        }
        // After a SQL error the list holds whatever rows were read before the failure, possibly
        // none.
        return out;
    }

}
