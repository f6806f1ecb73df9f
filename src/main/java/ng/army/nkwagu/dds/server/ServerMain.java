package ng.army.nkwagu.dds.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ng.army.nkwagu.dds.security.DeviceKeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process entry point.
 *
 * <p>The main thread blocks on {@code join()} so the process stays alive while
 * serving; the shutdown hook closes the server and the database.
 */
public final class ServerMain {

    private static final Logger LOG = LoggerFactory.getLogger(ServerMain.class);

    private ServerMain() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Prints a fresh random 32-byte key and exits.
        if (args.length > 0 && args[0].equals("--new-key")) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            System.out.println(Base64.getEncoder().encodeToString(raw));
            return;
        }

        ServerConfig cfg = ServerConfig.fromEnvironment(System.getenv());

        SecretKey key = masterKey(cfg);
        ServerContext ctx = ServerContext.open(cfg.db(), key);

        // Decided once at startup: the gate opens only while no user exists, and a restart with
        // users present starts closed.
        SetupGate gate = ctx.auth.needsFirstRunSetup()
                ? SetupGate.open(ctx.clock, cfg.dataDir(), cfg.setupCode())
                : SetupGate.closed(ctx.clock);

        RpcServer server = new RpcServer(ctx, cfg, gate);
        int port = server.start();
        LOG.info("Nkwagu DDS server listening on {}:{}", cfg.bindAddress(), port);
        if (gate.isOpen()) {
            LOG.warn("No users exist yet. First-run setup code: {}  "
                    + "(also saved in {}/setup-code.txt)", gate.code(), cfg.dataDir());
        }

        // The server is closed before the context, so no request reaches a closed database.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.close();
            ctx.close();
        }, "dds-shutdown"));

        // Joining its own thread never returns; the process ends through the shutdown hook.
        Thread.currentThread().join();
    }

    /**
     * The key that encrypts the database's sensitive columns: from
     * {@code DDS_MASTER_KEY} if set, otherwise from the key file in the data directory.
     */
    static SecretKey masterKey(ServerConfig cfg) throws IOException {
        if (cfg.masterKeyBase64() != null) {
            // trim tolerates a trailing newline in the variable. Text that is not base64 makes the
            // decoder throw IllegalArgumentException.
            byte[] raw = Base64.getDecoder().decode(cfg.masterKeyBase64().trim());
            if (raw.length != 32) {
                // Failing here names the problem; failing later, at the first
                // decrypt, names nothing.
                throw new IllegalStateException(
                        "DDS_MASTER_KEY must be 32 bytes, base64-encoded. Generate one with --new-key.");
            }
            return new SecretKeySpec(raw, "AES");
        }
        LOG.warn("DDS_MASTER_KEY is not set; using the key file in {}. "
                + "Keep a copy of it somewhere safe: without it, encrypted contact "
                + "details and authenticator secrets cannot be recovered.", cfg.dataDir());
        return new DeviceKeyStore(cfg.dataDir()).loadOrCreate();
    }
}
