/*
 * Runs the window through a fixed sequence of screens, all swapped in and out of one StackPane
 * root. On start it shows a splash, then loads the saved server address and connects in the
 * background. The result leads to the first-run setup wizard, the login screen, or the connection
 * screen. A successful sign-in passes through a forced password change and an MFA enrolment, each
 * returning to afterAuthenticated with the updated session, before the shell is built. The fields
 * ctx and shell hold the live connection and shell; signOut and stop dispose of them.
 */
package ng.army.nkwagu.dds.ui;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.config.AppConfig;
import ng.army.nkwagu.dds.config.ConnectionSettings;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;
import ng.army.nkwagu.dds.ui.views.AuthLayout;
import ng.army.nkwagu.dds.ui.views.ConnectionSetupView;
import ng.army.nkwagu.dds.ui.views.LoginView;
import ng.army.nkwagu.dds.ui.views.SecurityStepViews;
import ng.army.nkwagu.dds.ui.views.SetupView;

/**
 * JavaFX application root: owns the {@link Stage} and swaps the scene root
 * between the connection setup, the login screen, the forced-security steps
 * and the main shell.
 *
 * <p>It is a {@link Host}, so every screen reaches the window and the toasts
 * through one abstraction.</p>
 */
public final class App extends Application implements Host {

    /**
     * Set in start; volatile so a thread other than the one that ran start sees the instance once
     * it is assigned.
     */
    static volatile App current;

    private static final String PREF_THEME = "theme";

    private final StackPane root = new StackPane();
    private final Preferences prefs = Preferences.userRoot().node("ng/army/nkwagu/dds");

    private Stage stage;
    private Scene scene;
    private AppContext ctx;
    private ShellView shell;
    private Path dataDir;

    /**
     * Both dialogs are owned by the stage, so they are modal to it; a cancelled dialog gives an
     * empty Optional rather than null.
     */
    FileChoice fileChoice = new FileChoice() {
        @Override
        public Optional<Path> save(String title, String suggestedName) {
            FileChooser fc = new FileChooser();
            fc.setTitle(title);
            fc.setInitialFileName(suggestedName);
            File f = fc.showSaveDialog(stage);
            return Optional.ofNullable(f).map(File::toPath);
        }

        @Override
        public Optional<Path> open(String title) {
            FileChooser fc = new FileChooser();
            fc.setTitle(title);
            File f = fc.showOpenDialog(stage);
            return Optional.ofNullable(f).map(File::toPath);
        }
    };

    @Override
    public void start(Stage primary) {
        current = this;
        // A session the server has ended signs the operator out.
        Async.onSessionExpired(() -> signOut("Your sign-in has ended. Please sign in again."));
        stage = primary;
        dataDir = AppConfig.defaultDataDir();

        scene = new Scene(root, 1360, 840);
        scene.getStylesheets().add(getClass().getResource("/ui/app.css").toExternalForm());
        // A missing preference falls back to "dark", and any stored value other than "light" also
        // gives the dark theme.
        applyTheme("light".equals(prefs.get(PREF_THEME, "dark")));
        stage.setTitle(Brand.UNIT + " — " + Brand.PRODUCT);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/ui/crest.png")));
        stage.setMinWidth(1120);
        stage.setMinHeight(720);
        stage.setScene(scene);

        // The splash is placed before the stage is shown, so the first frame is never an empty
        // window.
        show(splash("Starting…"));
        stage.show();

        connect();
    }

    @Override
    public void stop() {
        if (shell != null) shell.dispose();
        if (ctx != null) ctx.close();
        Async.shutdown();
    }

    // --- connection ------------------------------------------------------

    /**
     * Open the connection to the saved server, then (first run only) hand off
     * to the setup wizard, or straight to the login screen. A failed connection
     * lands on the connection screen so the server can be corrected.
     */
    private void connect() {
        // The background step never throws for a connection failure: it folds it into Attempt. All
        // fields null means no saved server, so the setup form opens blank. A server with an error
        // reopens the form prefilled with that address and the reason.
        Async.run(
                () -> {
                    Optional<URI> saved = ConnectionSettings.load(dataDir);
                    if (saved.isEmpty()) return new Attempt(null, null, null);
                    try {
                        return new Attempt(AppContext.connect(saved.get()), saved.get(), null);
                    } catch (RuntimeException e) {
                        return new Attempt(null, saved.get(), rootMessage(e));
                    }
                },
                attempt -> {
                    if (attempt.ctx() != null) {
                        onConnected(attempt.ctx());
                    } else {
                        showConnectionSetup(attempt.server(), attempt.error());
                    }
                },
                t -> showConnectionSetup(null, Async.message(t)));
    }

    private void showConnectionSetup(URI suggested, String error) {
        show(new ConnectionSetupView(this, dataDir, suggested, error, this::onConnected).view());
    }

    private void onConnected(AppContext connected) {
        // ctx is assigned before the setup check so the failure handler can read ctx.client.base()
        // to prefill the connection screen.
        ctx = connected;
        Async.run(
                connected.auth::needsFirstRunSetup,
                first -> {
                    if (first) show(new SetupView(this, connected, () -> showLogin(null)).view());
                    else showLogin(null);
                },
                t -> showConnectionSetup(ctx.client.base(), Async.message(t)));
    }

    private void showLogin(String notice) {
        show(new LoginView(this, ctx, this::afterAuthenticated, notice).view());
    }

    /**
     * Continue from a successful sign-in: first a forced password change, then
     * a required MFA enrolment, and only then the shell.
     */
    private void afterAuthenticated(UserSession session) {
        // Each security step calls back here with its updated session, so the chain repeats until
        // neither flag holds. The password change always comes before MFA enrolment.
        if (session.mustChangePassword()) {
            show(SecurityStepViews.forcedPasswordChange(this, ctx, session, this::afterAuthenticated));
        } else if (AuthService.mfaEnrolmentRequired(session)) {
            show(SecurityStepViews.mfaEnrolment(this, ctx, session, this::afterAuthenticated));
        } else {
            enterShell(session);
        }
    }

    private void enterShell(UserSession user) {
        Session session = new Session(ctx, user);
        shell = new ShellView(this, session);
        show(shell.view());
        // The pass sync runs in the background only for operators who may view passes; its result
        // and any error are discarded, so a failed sync never blocks the shell.
        if (session.can("pass.view")) Async.run(() -> ctx.passes.sync(user.userId()), n -> {}, t -> {});
    }

    AppContext context() { return ctx; }

    // --- Host ------------------------------------------------------------

    @Override public Scene scene() { return scene; }

    @Override public Stage stage() { return stage; }

    @Override
    public boolean isLight() { return root.getStyleClass().contains("light"); }

    @Override
    public void toggleTheme() {
        boolean light = !isLight();
        // The choice is saved before being applied, so the next start restores it.
        prefs.put(PREF_THEME, light ? "light" : "dark");
        applyTheme(light);
    }

    @Override
    public void signOut(String notice) {
        // The shell is disposed even when no connection exists; the login screen is shown only if
        // ctx is set, so a sign-out before connecting changes nothing on screen.
        if (shell != null) {
            shell.dispose();
            shell = null;
        }
        if (ctx != null) {
            ctx.client.logout();
            showLogin(notice);
        }
    }

    @Override
    public FileChoice files() { return fileChoice; }

    @Override
    public void toast(String message, boolean error) {
        // Posted through runLater so any thread, including a background task, may raise a toast.
        Platform.runLater(() -> Ui.toast(scene, message, error));
    }

    // --- internals -------------------------------------------------------

    private void applyTheme(boolean light) {
        // Removing first keeps at most one "light" class, which isLight relies on.
        root.getStyleClass().removeAll("light");
        if (light) root.getStyleClass().add("light");
    }

    private void show(Node view) {
        // Every child except the toast host is dropped. The new view goes in at index 0, beneath
        // the toasts, because a StackPane paints later children on top.
        root.getChildren().removeIf(n -> !n.getStyleClass().contains("toast-host"));
        root.getChildren().add(0, view);
    }

    private static Node splash(String text) {
        ProgressIndicator spin = new ProgressIndicator();
        spin.setMaxSize(34, 34);
        VBox box = new VBox(16, AuthLayout.crest(90), spin, Ui.label(text, "muted"));
        box.setAlignment(Pos.CENTER);
        StackPane p = new StackPane(box);
        p.getStyleClass().add("auth-backdrop");
        return p;
    }

    /** The innermost message of a thrown chain — what the operator can act on. */
    private static String rootMessage(Throwable t) {
        // Stops when a cause is its own cause, so a self-referencing chain cannot loop. A
        // RuntimeException wrapping an IOException with message "Connection refused" yields
        // "Connection refused"; a null message yields the class's simple name.
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        return c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage();
    }

    /** Outcome of a connection attempt. */
    private record Attempt(AppContext ctx, URI server, String error) {}
}
