package ng.army.nkwagu.dds.config;

import java.nio.file.Path;

/**
 * Where the database is and where this installation keeps its own files.
 *
 * <p>The server builds one from its environment ({@code ServerConfig}); the desktop client only
 * needs {@link #defaultDataDir()}.
 */
public record AppConfig(String jdbcUrl, String dbUser, String dbPassword, Path dataDir) {

    /** The per-user data directory: {@code %APPDATA%\NkwaguDDS} on Windows, else {@code ~/.nkwagu-dds}. */
    public static Path defaultDataDir() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) return Path.of(appData, "NkwaguDDS");
        return Path.of(System.getProperty("user.home"), ".nkwagu-dds");
    }
}
