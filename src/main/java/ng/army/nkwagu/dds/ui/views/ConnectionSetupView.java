/*
 * Builds the card shown before sign-in where the user enters the server address. On Connect, the
 * typed text is trimmed, parsed as a URI, passed through RpcClient.requireSecure and
 * AppContext.connect, then saved under the data directory, all in one Async task. Success hands
 * the new context to onConnected. Any failure re-enables the button and shows a shortened message
 * from describe. The optional reason text fills the error label when the view is first built.
 */
package ng.army.nkwagu.dds.ui.views;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.config.ConnectionSettings;
import ng.army.nkwagu.dds.remote.RpcClient;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Host;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Asks for the address of the unit's server, connects to it and saves it. */
public final class ConnectionSetupView {

    private final Host host;
    private final Path dataDir;
    private final URI current;
    private final String reason;
    private final Consumer<AppContext> onConnected;

    public ConnectionSetupView(Host host, Path dataDir, URI current, String reason,
                               Consumer<AppContext> onConnected) {
        this.host = host;
        this.dataDir = dataDir;
        this.current = current;
        this.reason = reason;
        this.onConnected = onConnected;
    }

    public Node view() {
        TextField url = new TextField(current == null ? "https://" : current.toString());
        url.setId("server-url");
        javafx.scene.control.Label error = Ui.errorLabel();
        error.setText(reason == null ? "" : reason);
        Button go = Ui.primary("Connect", null, null);
        go.setId("server-submit");
        go.setMaxWidth(Double.MAX_VALUE);
        go.setDefaultButton(true);
        go.setOnAction(e -> {
            error.setText("");
            // The button stays disabled while an attempt runs and is restored only on failure, so
            // it cannot start a second attempt at the same time.
            go.setDisable(true);
            go.setText("Connecting…");
            String typed = url.getText().trim();
            Async.run(() -> {
                // URI.create throws IllegalArgumentException on malformed text, and describe stops
                // at that type and shows its message.
                URI uri = RpcClient.requireSecure(URI.create(typed));
                AppContext ctx = AppContext.connect(uri);
                try {
                    // Saving comes after connect, so an address is stored only once the connection
                    // has succeeded; a save failure is rethrown as IllegalStateException with a
                    // readable message.
                    ConnectionSettings.save(dataDir, uri);
                } catch (IOException ex) {
                    throw new IllegalStateException("Could not save the settings: " + ex.getMessage(), ex);
                }
                return ctx;
            }, onConnected::accept, t -> {
                go.setDisable(false);
                go.setText("Connect");
                error.setText(describe(t));
            });
        });
        VBox card = new VBox(14, AuthLayout.header("Connect to the server",
                "Nkwagu DDS keeps its records on your unit's server. Enter the address your administrator gave you."),
                Ui.field("Server address", url),
                Ui.wrapped("The connection is always encrypted. You will sign in with your own "
                        + "username and password next.", "hint-text"),
                error, go);
        return AuthLayout.wrap(host, card, 480);
    }

    /** Picks the most telling message from a failure chain, shortened for display. */
    private static String describe(Throwable t) {
        // Walks the cause chain until there is no further cause, the cause is the exception
        // itself, or an IllegalArgument or IllegalState exception is reached. For example, a
        // wrapper around the save IllegalStateException stops at that exception.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root
                && !(root instanceof IllegalArgumentException)
                && !(root instanceof IllegalStateException)) {
            root = root.getCause();
        }
        String m = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
        // Messages longer than 240 characters are cut: a 300-character message shows its first 240
        // characters plus "…", and a null message falls back to the class's simple name.
        return m.length() > 240 ? m.substring(0, 240) + "…" : m;
    }
}
