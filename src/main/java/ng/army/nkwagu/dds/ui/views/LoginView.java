/*
 * Drives a two-step sign-in inside one card whose children are swapped: showCredentials fills it
 * with the username and password form, and a NeedsMfa result replaces it with a code form whose
 * Back button rebuilds the first form. Both steps run the auth call through Async.run and pass the
 * outcome to handle, which shows the rejection, moves to the code step or hands the session to
 * onSuccess. The error and notice labels are shared by both steps.
 */
package ng.army.nkwagu.dds.ui.views;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Host;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;

/**
 * The sign-in gate: username/password, then a TOTP step if the account has MFA enrolled.
 */
public final class LoginView {

    private final Host host;
    private final AppContext ctx;
    private final Consumer<UserSession> onSuccess;
    private final VBox card = new VBox(16);
    private final Label error = Ui.wrapped("", "error-text");
    private final Label notice = Ui.wrapped("", "hint-text");
    /**
     * Set by showCredentials and focused by view once the node is attached.
     */
    private TextField focusTarget;

    public LoginView(Host host, AppContext ctx, Consumer<UserSession> onSuccess, String noticeText) {
        this.host = host;
        this.ctx = ctx;
        this.onSuccess = onSuccess;
        card.setAlignment(Pos.TOP_CENTER);
        // Binding managed and visible to non-empty text makes each label vanish and take no layout
        // space whenever its text is cleared.
        for (Label l : new Label[] { error, notice }) {
            l.managedProperty().bind(l.textProperty().isNotEmpty());
            l.visibleProperty().bind(l.textProperty().isNotEmpty());
        }
        if (noticeText != null && !noticeText.isBlank()) notice.setText(noticeText);
        showCredentials();
    }

    public Node view() {
        Node n = AuthLayout.wrap(host, card, 420);
        // Deferred because the returned node is not yet in a scene, and focus requests on detached
        // controls have no effect.
        Platform.runLater(() -> {
            if (focusTarget != null) focusTarget.requestFocus();
        });
        return n;
    }

    // ------------------------------------------------------------ credentials

    private void showCredentials() {
        var user = new TextField();
        user.setPromptText("Username");
        user.setId("login-username");
        var pass = new PasswordField();
        pass.setPromptText("Password");
        pass.setId("login-password");

        var go = Ui.primary("Sign in", null, null);
        go.setId("login-submit");
        go.setMaxWidth(Double.MAX_VALUE);
        go.setDefaultButton(true);

        Runnable submit = () -> {
            // The disabled button doubles as an in-flight flag, so pressing Enter in the password
            // field during a pending login does not send a second request.
            if (go.isDisabled()) return;
            error.setText("");
            go.setDisable(true);
            go.setText("Signing in…");
            String u = user.getText(), p = pass.getText();
            Async.run(() -> ctx.auth.login(u, p),
                    r -> {
                        go.setDisable(false);
                        go.setText("Sign in");
                        handle(r);
                        // The password is cleared after every completed attempt, but on an
                        // exception it is kept for a retry.
                        pass.clear();
                    },
                    t -> {
                        go.setDisable(false);
                        go.setText("Sign in");
                        error.setText(Async.message(t));
                    });
        };

        go.setOnAction(e -> submit.run());
        pass.setOnAction(e -> submit.run());
        // Enter in the username field only moves focus; submission happens from the password field
        // or the button.
        user.setOnAction(e -> pass.requestFocus());

        card.getChildren().setAll(
                AuthLayout.header("Duty Detailing System", null),
                Ui.vbox(14,
                        Ui.field("Username", user),
                        Ui.field("Password", pass)),
                notice, error, go);
        focusTarget = user;
    }

    private void handle(AuthService.LoginResult r) {
        // The switch has no default, so it compiles only while these three cases cover every
        // LoginResult.
        switch (r) {
            case AuthService.LoginResult.Rejected rej -> error.setText(rej.message());
            case AuthService.LoginResult.NeedsMfa nm -> showMfa(nm.token());
            case AuthService.LoginResult.Authenticated a -> onSuccess.accept(a.session());
        }
    }

    // ------------------------------------------------------------------- MFA

    private void showMfa(String token) {
        var code = new TextField();
        code.setPromptText("6-digit code");
        code.setId("mfa-code");
        code.getStyleClass().add("mono");

        var verify = Ui.primary("Verify", null, null);
        verify.setId("mfa-submit");
        verify.setMaxWidth(Double.MAX_VALUE);
        verify.setDefaultButton(true);
        // Back builds brand-new fields, so the username typed earlier is not restored.
        var back = Ui.button("Back", null, "ghost", this::showCredentials);
        back.setMaxWidth(Double.MAX_VALUE);

        Runnable submit = () -> {
            if (verify.isDisabled()) return;
            error.setText("");
            verify.setDisable(true);
            String c = code.getText();
            // The token from NeedsMfa ties this code to the earlier password check.
            Async.run(() -> ctx.auth.completeMfa(token, c),
                    r -> {
                        verify.setDisable(false);
                        // A rejected code stays on this step so the operator can retry.
                        if (r instanceof AuthService.LoginResult.Rejected rej) {
                            error.setText(rej.message());
                            code.clear();
                        } else {
                            // Besides Authenticated, another NeedsMfa result rebuilds this step
                            // with the new token.
                            handle(r);
                        }
                    },
                    t -> {
                        verify.setDisable(false);
                        error.setText(Async.message(t));
                    });
        };

        verify.setOnAction(e -> submit.run());
        code.setOnAction(e -> submit.run());
        // Clears any message left from the credentials step, and the notice is also left out of
        // this card.
        error.setText("");
        notice.setText("");

        card.getChildren().setAll(
                AuthLayout.header("Two-step verification",
                        "Open your authenticator app and enter the 6-digit code for Nkwagu DDS."),
                Ui.field("Authenticator code", code),
                error, verify, back);
        // The card is already showing at this point, so focus can be requested directly.
        code.requestFocus();
    }
}
