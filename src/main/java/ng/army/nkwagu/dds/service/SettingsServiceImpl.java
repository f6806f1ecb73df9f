/*
 * Reads and writes string settings in the app_settings table through Db. get looks up one row by
 * key inside a read and returns the fallback when no row exists. getBool and getInt pass their
 * fallback in as text, so a missing row parses back to that fallback. set checks the key and its
 * range before opening a transaction, then checks the system.settings permission, upserts the row
 * and writes an audit event in that same transaction.
 */
package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;

public final class SettingsServiceImpl implements SettingsService {

    private final Db db;

    public SettingsServiceImpl(Db db) { this.db = db; }

    @Override
    public String get(String key, String fallback) {
        return db.read(c -> {
            try (PreparedStatement ps =
                         c.prepareStatement("SELECT value FROM app_settings WHERE key = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : fallback;
                }
            }
        });
    }

    @Override
    public boolean getBool(String key, boolean fallback) {
        // Only a stored "true" (case ignored) reads as true; a stored "yes" or "1" reads as false
        // even when the fallback is true.
        return Boolean.parseBoolean(get(key, String.valueOf(fallback)));
    }

    @Override
    public int getInt(String key, int fallback) {
        // A stored value that is not an integer, such as "ten", or a NULL value returns the
        // fallback instead of throwing.
        try { return Integer.parseInt(get(key, String.valueOf(fallback))); }
        catch (NumberFormatException e) { return fallback; }
    }

    @Override
    public void set(UUID actor, String key, String value) {
        // Only known keys; numeric ranges are checked here.
        if (!List.of(SEPARATION_OF_DUTIES, IDLE_LOCK_MINUTES).contains(key))
            throw new IllegalArgumentException("Unknown setting.");
        if (IDLE_LOCK_MINUTES.equals(key)) {
            // A non-numeric value throws NumberFormatException here, before any database work.
            int v = Integer.parseInt(value);
            // The range is inclusive: 1 and 240 pass, while 0 and 241 are rejected.
            if (v < 1 || v > 240) throw new IllegalArgumentException(
                    "Idle lock must be between 1 and 240 minutes.");
        }
        db.tx(c -> {
            Guard.require(c, actor, "system.settings");
            // A new key is inserted; an existing key has its value replaced and updated_at
            // stamped.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO app_settings (key, value) VALUES (?, ?) "
                    + "ON CONFLICT (key) DO UPDATE SET value = EXCLUDED.value, updated_at = now()")) {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            }
            // The audit event is written inside the same db.tx call as the change.
            AuditLog.write(c, AuditLog.Event.of(actor, "settings.changed", "setting", key,
                    Map.of("value", value)));
            return null;
        });
    }
}
