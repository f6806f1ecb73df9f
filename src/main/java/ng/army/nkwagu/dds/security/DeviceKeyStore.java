package ng.army.nkwagu.dds.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The single per-device AES-256 key. Windows: generated, then sealed with the
 * OS DPAPI "current user" scope — the encrypted blob lives in the data
 * directory and can only be unsealed by the same Windows user account.
 * Elsewhere it is a permission-restricted plaintext file.
 */
public final class DeviceKeyStore {

    private static final boolean WINDOWS = System.getProperty("os.name", "")
        .toLowerCase().contains("win");

    private final Path file;

    public DeviceKeyStore(Path dataDir) {
        this.file = dataDir.resolve("device.key");
    }

    public SecretKey loadOrCreate() throws IOException {
        if (Files.exists(file)) {
            String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
            // On Windows the file holds DPAPI-sealed text that unseals to the base64 key.
            // Elsewhere it holds the base64 key directly.
            byte[] raw = Base64.getDecoder().decode(WINDOWS ? dpapi(stored, false) : stored);
            return new SecretKeySpec(raw, "AES");
        }
        byte[] raw = new byte[32]; // AES-256, CSPRNG
        new SecureRandom().nextBytes(raw);
        String b64 = Base64.getEncoder().encodeToString(raw);
        Files.createDirectories(file.getParent());
        // On non-Windows the plaintext file is created owner-only before the key is written.
        if (!WINDOWS) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------")));
        }
        Files.writeString(file, WINDOWS ? dpapi(b64, true) : b64, StandardCharsets.UTF_8);
        restrict(file);
        return new SecretKeySpec(raw, "AES");
    }

    private static void restrict(Path p) throws IOException {
        if (!WINDOWS) {
            Files.setPosixFilePermissions(p,
                java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        }
        // On Windows the contents are DPAPI-sealed instead.
    }

    /** Seals or unseals base64 text via PowerShell ProtectedData (no native deps). */
    private static String dpapi(String base64In, boolean protect) throws IOException {
        // The key material goes over stdin; the script is fixed apart from the
        // method name.
        String op = protect ? "Protect" : "Unprotect";
        String script =
            "Add-Type -AssemblyName System.Security;"
          + "$in=[Console]::In.ReadToEnd().Trim();"
          + "$b=[Convert]::FromBase64String($in);"
          + "$o=[System.Security.Cryptography.ProtectedData]::" + op
          + "($b,$null,'CurrentUser');"
          + "[Console]::Out.Write([Convert]::ToBase64String($o))";

        // The key travels only over stdin, never on the command line.
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
            "-Command", script)
            .redirectErrorStream(false)
            .start();
        p.getOutputStream().write(base64In.getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the script's ReadToEnd. Without it, the helper waits until the
        // timeout.
        p.getOutputStream().close();
        try {
            // The process is killed and the call fails after 30 seconds.
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("DPAPI helper timed out");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while protecting the device key", e);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A nonzero exit or empty output both count as failure, so an empty result is never
        // returned as a key.
        if (p.exitValue() != 0 || out.isEmpty()) {
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            throw new IOException("DPAPI " + op + " failed: " + err);
        }
        return out;
    }
}
