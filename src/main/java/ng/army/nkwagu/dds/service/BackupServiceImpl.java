/*
 * Produces and restores encrypted PostgreSQL dumps by running the pg_dump and pg_restore client
 * tools as child processes. A backup checks the passphrase length and system.backup, draws a fresh
 * salt and nonce, and streams pg_dump's stdout through AES-GCM into a .part file. That file is
 * moved onto the target only after the tool exits cleanly. A restore checks system.restore and a
 * TOTP step-up code, decrypts to a temporary plaintext dump, and feeds it to pg_restore. Both
 * paths derive the key from passphrase and salt with Argon2id and write an audit event in a
 * separate transaction after the tool succeeds.
 */
package ng.army.nkwagu.dds.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.config.AppConfig;
import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * pg_dump / pg_restore backups. File layout: {@link #MAGIC}, salt, nonce, then the
 * AES-GCM encrypted dump.
 */
public final class BackupServiceImpl implements BackupService {

    /**
     * The eight ASCII bytes open every backup and are checked by decrypt. With them, the clear
     * header is 8 + 16 + 12 = 36 bytes before the ciphertext begins.
     */
    private static final byte[] MAGIC = "NDDSBK1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * A new random salt per backup means the same passphrase yields a different key for each file.
     */
    private static final int SALT_BYTES = 16;
    /**
     * The nonce is stored in clear in the header. It is fresh per backup, so a key and nonce pair
     * is never reused.
     */
    private static final int NONCE_BYTES = 12; // AES-GCM standard IV

    /** jdbc:postgresql://host[:port]/db[?params] */
    private static final Pattern JDBC = Pattern.compile(
            "jdbc:postgresql://([^:/?]+)(?::(\\d+))?/([^?]+).*");

    private final Db db;
    private final AppConfig config;
    private final AuthService auth;
    /**
     * This one generator supplies both the salt and the nonce for every backup made by this
     * instance.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * When set, this directory is the first place tool() looks. The three-argument constructor
     * passes null, so lookup then starts at DDS_PG_BIN.
     */
    private final Path pgBinOverride;

    public BackupServiceImpl(Db db, AppConfig config, AuthService auth) {
        this(db, config, auth, null);
    }

    public BackupServiceImpl(Db db, AppConfig config, AuthService auth, Path pgBinOverride) {
        this.db = db;
        this.config = config;
        this.auth = auth;
        this.pgBinOverride = pgBinOverride;
    }

    @Override
    public byte[] backup(UUID actor, char[] passphrase) {
        Path tmp = null;
        try {
            // The Path-based backup writes to this temp file, and the whole encrypted result is
            // then read into memory. The finally block deletes the file on success and on failure.
            tmp = Files.createTempFile("dds-backup-", ".ddsbak");
            backup(actor, tmp, passphrase);
            return Files.readAllBytes(tmp);
        } catch (IOException e) {
            throw new IllegalStateException("Backup failed: " + e.getMessage(), e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    @Override
    public void restore(UUID actor, byte[] backup, char[] passphrase, String totpCode) {
        Path tmp = null;
        try {
            // The Path-based restore reads its input from a file.
            tmp = Files.createTempFile("dds-restore-in-", ".ddsbak");
            // The caller's bytes are copied unchanged into the temp file. decrypt then checks the
            // header and tag.
            Files.write(tmp, backup);
            restore(actor, tmp, passphrase, totpCode);
        } catch (IOException e) {
            throw new IllegalStateException("Restore failed: " + e.getMessage(), e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    /** Dump the database to {@code target} and return its encrypted size in bytes. */
    public long backup(UUID actor, Path target, char[] passphrase) {
        // The passphrase length is checked before permission, so a short passphrase fails before
        // any database or process work.
        requirePassphrase(passphrase);
        // The permission check commits in its own short transaction. pg_dump runs afterwards on
        // its own connection, outside it.
        db.tx(c -> { Guard.require(c, actor, "system.backup"); return null; });

        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(salt);
        random.nextBytes(nonce);

        // parse throws IllegalStateException if the configured JDBC URL does not fit the JDBC
        // pattern.
        return runBackup(actor, target, passphrase, salt, nonce, ConnectionInfo.parse(config));
    }

    private long runBackup(UUID actor, Path target, char[] passphrase, byte[] salt,
                           byte[] nonce, ConnectionInfo ci) {
        Path pgDump = tool("pg_dump");
        // The custom format is the archive format pg_restore reads. --no-owner and --no-privileges
        // leave out ownership and GRANT statements, so a restore does not depend on the same role
        // names existing.
        ProcessBuilder pb = new ProcessBuilder(pgDump.toString(),
                "--format=custom", "--no-owner", "--no-privileges",
                "-h", ci.host(), "-p", ci.port(), "-U", config.dbUser(), "-d", ci.database());
        // The password travels by environment, never argv, which other processes can read.
        pb.environment().put("PGPASSWORD", config.dbPassword());
        // stderr is piped and drained only after stdout has been fully copied.
        pb.redirectError(ProcessBuilder.Redirect.PIPE);

        // Write to a temp file beside the target and only promote it on success, so a
        // failed dump never destroys the previous backup or leaves a half-file behind.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        long size;
        try {
            Process p = pb.start();
            p.getOutputStream().close(); // pg_dump takes everything it needs from argv

            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp));
                 InputStream in = new BufferedInputStream(p.getInputStream())) {
                // The header goes out in clear first. The CipherOutputStream wraps the same
                // stream, so ciphertext follows directly, and closing it writes the final block
                // and GCM tag.
                out.write(MAGIC);
                out.write(salt);
                out.write(nonce);
                Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key(passphrase, salt), nonce);
                try (CipherOutputStream cos = new CipherOutputStream(out, cipher)) {
                    // Copies until pg_dump closes its stdout, encrypting on the fly, so no
                    // plaintext dump ever touches disk.
                    in.transferTo(cos);
                }
            }

            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // The process gets up to 60 seconds to exit after its output ends. A timeout or a
            // nonzero exit deletes the .part file and reports stderr, or the exit code if stderr
            // was empty.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                Files.deleteIfExists(tmp);
                throw new IllegalStateException("pg_dump failed: " + (err.isEmpty() ? "exit " + p.exitValue() : err));
            }
            // The previous target is replaced only here, after a successful dump.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            size = Files.size(target);
        } catch (IOException | GeneralSecurityException e) {
            // Any I/O or cipher failure removes the partial file before rethrowing as
            // IllegalStateException.
            deleteQuietly(tmp);
            throw new IllegalStateException("Backup failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            deleteQuietly(tmp);
            throw new IllegalStateException("Backup interrupted", e);
        }

        final long finalSize = size;
        // The audit event is written only once the backup file is in place. It records the file
        // name and the encrypted size.
        db.tx(c -> {
            AuditLog.write(c, AuditLog.Event.of(actor, "system.backup_created", "backup", null,
                    Map.of("file", target.getFileName().toString(), "bytes", finalSize)));
            return null;
        });
        return finalSize;
    }

    /** Replace the database with the backup. Verifies the TOTP code server-side. */
    public void restore(UUID actor, Path source, char[] passphrase, String totpCode) {
        // Permission is checked before the TOTP code, so a user without system.restore is refused
        // without the code being evaluated.
        db.tx(c -> { Guard.require(c, actor, "system.restore"); return null; });

        // Second factor, checked here as well as any gating in the UI.
        if (!auth.confirmStepUp(actor, totpCode)) {
            // A rejected code stops the restore before anything is decrypted or run.
            throw new IllegalArgumentException(
                    "The authenticator code was not accepted. Restore cancelled.");
        }

        Path pgRestore = tool("pg_restore");
        ConnectionInfo ci = ConnectionInfo.parse(config);

        Path plain = null;
        try {
            // The decrypted dump lives in a temp file that the finally block deletes whether
            // pg_restore succeeds or fails.
            plain = Files.createTempFile("dds-restore-", ".dump");
            decrypt(source, passphrase, plain); // throws IOException on a wrong passphrase

            // --clean with --if-exists drops existing objects before recreating them, without
            // erroring on ones that are absent. --single-transaction makes pg_restore
            // all-or-nothing, so a failure leaves the database as it was.
            ProcessBuilder pb = new ProcessBuilder(pgRestore.toString(),
                    "--clean", "--if-exists", "--no-owner", "--no-privileges",
                    "--single-transaction",
                    "-h", ci.host(), "-p", ci.port(), "-U", config.dbUser(), "-d", ci.database(),
                    plain.toString());
            pb.environment().put("PGPASSWORD", config.dbPassword());
            // stdout and stderr are merged so one readAllBytes drains everything the tool prints.
            // That text becomes the error message on failure.
            pb.redirectErrorStream(true);

            Process p = pb.start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A restore gets up to five minutes to exit after its output ends. A timeout or
            // nonzero exit is reported as failure.
            if (!p.waitFor(5, TimeUnit.MINUTES) || p.exitValue() != 0) {
                throw new IllegalStateException("pg_restore failed: " + (output.isEmpty() ? "exit " + p.exitValue() : output));
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Restore failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Restore interrupted", e);
        } finally {
            deleteQuietly(plain);
        }

        // Recorded in the restored database, naming the backup file it came from.
        db.tx(c -> {
            AuditLog.write(c, AuditLog.Event.of(actor, "system.restored", "backup", null,
                    Map.of("file", source.getFileName().toString())));
            return null;
        });
    }

    /** Decrypt {@code source} into {@code out}. Throws IOException on a bad passphrase/tag. */
    static void decrypt(Path source, char[] passphrase, Path out)
            throws IOException, GeneralSecurityException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(source))) {
            // readNBytes returns fewer bytes on a short file, so a truncated or foreign file fails
            // this comparison and is rejected.
            byte[] magic = raw.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("This is not a Nkwagu DDS backup file.");
            }
            byte[] salt = raw.readNBytes(SALT_BYTES);
            byte[] nonce = raw.readNBytes(NONCE_BYTES);
            // Salt and nonce come from the file header, so only the passphrase must be supplied to
            // rebuild the key.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key(passphrase, salt), nonce);
            try (CipherInputStream cis = new CipherInputStream(raw, cipher);
                 OutputStream o = Files.newOutputStream(out)) {
                cis.transferTo(o); // throws if the GCM tag is bad
            } catch (IOException e) {
                // A wrong passphrase and a corrupted file both surface as a tag failure during the
                // copy, so one message covers both.
                throw new IOException("Wrong passphrase, or the backup file is damaged.", e);
            }
        }
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] nonce) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit authentication tag: encryption appends it to the ciphertext, and
        // decryption checks it.
        c.init(mode, key, new GCMParameterSpec(128, nonce));
        return c;
    }

    /** Argon2id 64 MB / t=3 / p=4 — slow to brute-force. */
    private static SecretKey key(char[] passphrase, byte[] salt) {
        // The parameters are 65536 KB (64 MiB), 3 iterations and 4 lanes. They are not stored in
        // the backup header, so changing any of them makes existing backups undecryptable.
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(65536)
                .withIterations(3)
                .withParallelism(4)
                .withSalt(salt)
                .build();
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(params);
        // A 32-byte output gives an AES-256 key.
        byte[] k = new byte[32];
        gen.generateBytes(passphrase, k);
        return new SecretKeySpec(k, "AES");
    }

    private static void requirePassphrase(char[] p) {
        // Rejects null and anything shorter than MIN_PASSPHRASE. An 11-character passphrase fails,
        // and 12 passes.
        if (p == null || p.length < MIN_PASSPHRASE) {
            throw new IllegalArgumentException("Choose a backup passphrase of at least "
                    + MIN_PASSPHRASE + " characters. Without it the backup cannot be restored.");
        }
    }

    /**
     * Resolve a PostgreSQL client tool: constructor override, then DDS_PG_BIN, then PATH,
     * then the folders under Program Files\PostgreSQL.
     */
    private Path tool(String name) {
        // Windows is detected from os.name so the .exe suffix is appended to the tool name.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        String exe = windows ? name + ".exe" : name;
        List<Path> candidates = new ArrayList<>();

        // Candidates are added in priority order, and the first existing file wins.
        if (pgBinOverride != null) candidates.add(pgBinOverride.resolve(exe));
        String envBin = System.getenv("DDS_PG_BIN");
        if (envBin != null && !envBin.isBlank()) candidates.add(Path.of(envBin).resolve(exe));

        String path = System.getenv("PATH");
        if (path != null) {
            // PATH is split with the platform separator, and blank entries are skipped.
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isBlank()) candidates.add(Path.of(dir).resolve(exe));
            }
        }
        // Sorted descending so the highest-named version folder is tried first.
        Path pf = Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "PostgreSQL");
        if (Files.isDirectory(pf)) {
            try (Stream<Path> dirs = Files.list(pf)) {
                dirs.sorted(Comparator.reverseOrder())
                    .forEach(d -> candidates.add(d.resolve("bin").resolve(exe)));
            } catch (IOException ignored) { /* best effort */ }
        }

        // Only regular files qualify. If none is found, the error tells the user to install the
        // client tools or set DDS_PG_BIN.
        return candidates.stream()
                .filter(Files::isRegularFile)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Could not find " + exe + ". Install the PostgreSQL client tools "
                        + "or set DDS_PG_BIN to their folder."));
    }

    private static void deleteQuietly(Path p) {
        // Null is accepted because callers reach finally blocks before their temp file may have
        // been created.
        if (p == null) return;
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
            // Best effort.
        }
    }

    private record ConnectionInfo(String host, String port, String database) {
        static ConnectionInfo parse(AppConfig cfg) {
            Matcher m = JDBC.matcher(cfg.jdbcUrl());
            if (!m.matches()) {
                throw new IllegalStateException("Unsupported database URL for backup: " + cfg.jdbcUrl());
            }
            return new ConnectionInfo(m.group(1), m.group(2) == null ? "5432" : m.group(2), m.group(3));
        }
    }
}
