/*
 * Builds a working server in-process for tests from an emptied test database and a known setup
 * code, listening on loopback; close stops the server before the context it serves.
 */
package ng.army.nkwagu.dds;

import java.net.URI;

import javax.crypto.spec.SecretKeySpec;

import ng.army.nkwagu.dds.config.AppConfig;
import ng.army.nkwagu.dds.server.RpcServer;
import ng.army.nkwagu.dds.server.ServerConfig;
import ng.army.nkwagu.dds.server.ServerContext;
import ng.army.nkwagu.dds.server.SetupGate;

/** The server as ServerMain wires it, over a fresh test database, on a free loopback port. */
public final class TestServer implements AutoCloseable {

    public static final String SETUP_CODE = "TEST-SETU-PCOD";

    public final ServerContext ctx;
    public final URI uri;
    private final RpcServer server;

    public TestServer() throws Exception {
        AppConfig db = TestDb.fresh();
        // Port 0 lets the system choose a free port; start returns the port actually bound, and
        // the URI is built from it.
        ServerConfig cfg = new ServerConfig(db, "127.0.0.1", 0, SETUP_CODE, null);
        ctx = ServerContext.open(cfg.db(), new SecretKeySpec(new byte[32], "AES"));
        server = new RpcServer(ctx, cfg, SetupGate.open(ctx.clock, cfg.dataDir(), cfg.setupCode()));
        uri = URI.create("http://127.0.0.1:" + server.start());
    }

    @Override
    public void close() {
        // The server goes first, so no call is still being handled when the context closes under
        // it.
        server.close();
        ctx.close();
    }
}
