package ng.army.nkwagu.dds.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Where the app finds its server, in this order:
 *
 * <ul>
 *   <li>{@code <appdata>/server.properties}, saved from the connect screen;</li>
 *   <li>the {@code dds.server} system property, then the {@code DDS_SERVER} environment variable;</li>
 *   <li>{@code /server-default.properties} bundled with the build.</li>
 * </ul>
 *
 * A default that is not a valid address resolves to <em>no</em> default, so the user gets the
 * connect screen instead.
 */
public final class ConnectionSettings {

    private static final String FILE = "server.properties";
    private static final String KEY = "server.url";

    private ConnectionSettings() {}

    /** The address to show pre-filled on the connect screen. */
    public static Optional<URI> load(Path dataDir) {
        // A saved address takes precedence over every default.
        Path file = dataDir.resolve(FILE);
        if (Files.exists(file)) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
                String v = p.getProperty(KEY);
                // A blank value falls through to the defaults. A value URI.create cannot parse
                // throws IllegalArgumentException, which is caught below, so a damaged file also
                // falls back rather than failing startup.
                if (v != null && !v.isBlank()) return Optional.of(URI.create(v.trim()));
            } catch (IOException | IllegalArgumentException ignored) {
                // fall through to the default address
            }
        }
        return defaultAddress();
    }

    /** The address given by system property, environment or the bundled defaults, if any. */
    public static Optional<URI> defaultAddress() {
        String v = System.getProperty("dds.server");
        // The system property wins over the environment variable. A blank value counts as unset at
        // every step.
        if (v == null || v.isBlank()) v = System.getenv("DDS_SERVER");
        if (v == null || v.isBlank()) {
            try (InputStream in = ConnectionSettings.class.getResourceAsStream("/server-default.properties")) {
                if (in != null) {
                    Properties p = new Properties();
                    p.load(in);
                    v = p.getProperty(KEY);
                }
            } catch (IOException ignored) {
            }
        }
        try {
            // A malformed default gives empty rather than throwing, so the user lands on the
            // connect screen.
            return (v == null || v.isBlank()) ? Optional.empty() : Optional.of(URI.create(v.trim()));
        } catch (IllegalArgumentException bad) {
            return Optional.empty();
        }
    }

    /** Remembers the given server address. */
    public static void save(Path dataDir, URI server) throws IOException {
        Files.createDirectories(dataDir);
        Properties p = new Properties();
        p.setProperty(KEY, server.toString());
        // newOutputStream truncates an existing file, so the new address replaces the old one.
        try (OutputStream out = Files.newOutputStream(dataDir.resolve(FILE))) {
            p.store(out, "Nkwagu DDS server address");
        }
    }
}
