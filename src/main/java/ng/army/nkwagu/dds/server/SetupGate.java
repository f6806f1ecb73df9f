package ng.army.nkwagu.dds.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Locale;

/**
 * The first-run owner gate.
 *
 * <p>Until the first user exists, first registration may only proceed while a
 * setup code, logged by the server at startup, is presented. Failed attempts are
 * limited per source address. Once the first user is saved the gate closes and
 * the code file is deleted.
 */
public final class SetupGate {

    // No 0/O/1/I: this is read and retyped by a person.
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final String code; // null for a closed gate
    private final Path file; // code file location, deleted on consumption
    private final RateLimiter failures;
    /**
     * volatile, so consumed() on one thread is seen by accept() on every other.
     */
    private volatile boolean open;

    private SetupGate(String code, Path file, boolean open, Clock clock) {
        this.code = code;
        this.file = file;
        this.open = open;
        // Budget of 5 failures per 10 minutes for each source address, as passed to RateLimiter.
        this.failures = new RateLimiter(clock, 5, Duration.ofMinutes(10));
    }

    // --- Construction --------------------------------------------------------------------

    /**
     * The gate for a server that already has owners: {@link #accept} will never say yes.
     *
     * <p>"Closed" is a state the object carries, so callers need no null check.
     */
    public static SetupGate closed(Clock clock) {
        return new SetupGate(null, null, false, clock);
    }

    /**
     * The gate for a server with no owners.
     *
     * @param fixedCode a code the operator chose, or blank to have one generated.
     *                  Only a generated code is written to {@code dataDir}.
     */
    public static SetupGate open(Clock clock, Path dataDir, String fixedCode) throws IOException {
        String c = fixedCode;
        // Resolved even for a fixed code, so consumed() also removes a code file left by an
        // earlier run that generated one.
        Path f = dataDir.resolve("setup-code.txt");

        if (c == null || c.isBlank()) {
            StringBuilder sb = new StringBuilder();
            SecureRandom r = new SecureRandom();
            // 12 symbols from a 32-letter alphabet, a dash after every fourth: 14 characters in
            // the form XXXX-XXXX-XXXX, and 32^12 = 2^60 possible codes.
            for (int i = 0; i < 12; i++) {
                if (i > 0 && i % 4 == 0) sb.append('-');
                sb.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
            }
            c = sb.toString();

            Files.createDirectories(dataDir);
            // Kept on disk, readable by the owner only, so the code survives the gap
            // between starting the server and reading the log.
            Files.writeString(f, c + System.lineSeparator());
            try {
                Files.setPosixFilePermissions(f,
                        PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // File systems without POSIX permissions keep their defaults.
            }
        }
        return new SetupGate(c, f, true, clock);
    }

    public String code() {
        return code;
    }

    public boolean isOpen() {
        return open;
    }

    // --- The gate itself -----------------------------------------------------------------

    /**
     * Checks a presented code against the {@code sourceIp} budget, using a
     * constant-time, case-insensitive comparison.
     */
    public boolean accept(String provided, String sourceIp) {
        // A closed gate refuses every code.
        if (!open || code == null) return false;
        // Once the budget is spent, even the correct code is refused from that address.
        if (failures.exhausted(sourceIp)) return false;

        // Both sides are trimmed and upper-cased, so "abcd-efgh-jkmn " matches, and an operator's
        // lowercase fixed code is accepted in any case.
        String p = provided == null ? null : provided.trim().toUpperCase(Locale.ROOT);
        String c = code.trim().toUpperCase(Locale.ROOT);

        if (RpcServer.sameSecret(c, p)) return true;

        // A miss is charged, a hit is not.
        failures.allow(sourceIp);
        return false;
    }

    /**
     * Called once the first user has been saved. Closes the gate and deletes the
     * code file.
     */
    public void consumed() {
        // The gate closes before the file is deleted, so a failed deletion still leaves it closed;
        // deletion errors are ignored.
        this.open = false;
        if (this.file != null) {
            try {
                Files.deleteIfExists(this.file);
            } catch (IOException ignored) {
            }
        }
    }
}
