package ng.army.nkwagu.dds.server;

import java.nio.file.Path;
import java.util.Map;

import ng.army.nkwagu.dds.config.AppConfig;

/**
 * The server's settings, read from its environment:
 *
 * <ul>
 *   <li>{@code DDS_DB_URL}, {@code DDS_DB_USER}, {@code DDS_DB_PASSWORD}: the PostgreSQL database;</li>
 *   <li>{@code DDS_DATA_DIR}: where the key file and the setup code are kept;</li>
 *   <li>{@code DDS_BIND}, {@code DDS_PORT}: where to listen (loopback by default; put a TLS proxy in
 *       front for other machines, since clients speak plain http only to loopback);</li>
 *   <li>{@code DDS_SETUP_CODE}: a first-run setup code of the operator's choosing;</li>
 *   <li>{@code DDS_MASTER_KEY}: the base64 field encryption key, instead of the key file.</li>
 * </ul>
 */
public record ServerConfig(AppConfig db, String bindAddress, int port, String setupCode, String masterKeyBase64) {

    public static ServerConfig fromEnvironment(Map<String, String> env) {
        String dataDir = env.get("DDS_DATA_DIR");
        AppConfig db = new AppConfig(
                env.getOrDefault("DDS_DB_URL", "jdbc:postgresql://localhost:5432/dds"),
                env.getOrDefault("DDS_DB_USER", "dds"),
                env.getOrDefault("DDS_DB_PASSWORD", ""),
                dataDir == null || dataDir.isBlank() ? AppConfig.defaultDataDir() : Path.of(dataDir));
        return new ServerConfig(db,
                env.getOrDefault("DDS_BIND", "127.0.0.1"),
                Integer.parseInt(env.getOrDefault("DDS_PORT", "8080")),
                env.get("DDS_SETUP_CODE"),
                env.get("DDS_MASTER_KEY"));
    }

    public Path dataDir() {
        return db.dataDir();
    }
}
