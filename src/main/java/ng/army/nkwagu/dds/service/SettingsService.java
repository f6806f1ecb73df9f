/*
 * Declares typed reads of settings, each taking a caller-supplied fallback, and a write that takes
 * the acting user; the two constants name setting keys.
 */
package ng.army.nkwagu.dds.service;

import java.util.UUID;

/** The app_settings key-value store. */
public interface SettingsService {

    String SEPARATION_OF_DUTIES = "roster.separation_of_duties";
    String IDLE_LOCK_MINUTES    = "security.idle_lock_minutes";

    String get(String key, String fallback);
    boolean getBool(String key, boolean fallback);
    int getInt(String key, int fallback);
    /** Overwrite a key; requires system.settings. */
    void set(UUID actor, String key, String value);
}
