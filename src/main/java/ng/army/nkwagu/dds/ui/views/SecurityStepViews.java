/*
 * Builds the two screens a signed-in user may have to pass before going further: a forced password
 * change and authenticator enrolment. Each factory returns a card wrapped by AuthLayout and wires
 * its submit button to an AuthService call run through Async, with the resulting UserSession
 * passed to the caller's onDone. On failure the button is re-enabled and the message is shown in
 * the card's error label, so the user can retry in place. Both screens also offer a sign-out
 * through host.signOut(null).
 */
package ng.army.nkwagu.dds.ui.views;

import java.util.List;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.security.PasswordPolicy;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Host;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Forced password change and MFA enrolment steps. */
public final class SecurityStepViews {
    private SecurityStepViews() {
    }

    /**
     * Checks run in this order: new and confirm must match, then PasswordPolicy with the session's
     * username, and only then the service call. The current password is checked only by
     * changePassword, so a wrong temporary password comes back through the failure branch.
     */
    public static Node forcedPasswordChange(Host host, AppContext ctx, UserSession session,
                                            Consumer<UserSession> onDone) {
        PasswordField current = new PasswordField();
        current.setId("cp-current");
        PasswordField next = new PasswordField();
        next.setId("cp-new");
        PasswordField confirm = new PasswordField();
        confirm.setId("cp-confirm");
        Label error = Ui.errorLabel();

        Button save = Ui.primary("Change password", null, null);
        save.setId("cp-submit");
        save.setMaxWidth(Double.MAX_VALUE);
        save.setDefaultButton(true);
        save.setOnAction((ActionEvent e) -> {
            // Clears the previous attempt's message so only the current outcome is visible.
            error.setText("");
            if (!next.getText().equals(confirm.getText())) {
                error.setText("The two new passwords do not match.");
                return;
            }
            // Each list entry is one unmet rule, and they are joined into one sentence, so two
            // problems a and b become "New password needs: a; b.".
            List<String> problems = PasswordPolicy.violations(next.getText(), session.username());
            if (!problems.isEmpty()) {
                error.setText("New password needs: " + String.join("; ", problems) + ".");
                return;
            }
            // Disabled while the request runs so that Enter or a second click cannot submit twice.
            // Only the failure handler turns it back on, because success leaves the screen through
            // onDone.
            save.setDisable(true);
            // The text is read here on the UI thread and captured, so the background task never
            // touches the controls.
            String c = current.getText();
            String n = next.getText();
            Async.run(() -> ctx.auth.changePassword(session.userId(), c, n), onDone,
                t -> {
                    save.setDisable(false);
                    error.setText(Async.message(t));
                });
        });
        Button signOut = Ui.button("Sign out", null, "ghost", () -> host.signOut(null));
        signOut.setMaxWidth(Double.MAX_VALUE);

        VBox card = new VBox(14,
            AuthLayout.header("Choose a new password",
                "Your password was set by an administrator. Pick one only you know before continuing."),
            Ui.field("Current (temporary) password", current),
            Ui.field("New password", next),
            Ui.field("Confirm new password", confirm),
            error, save, signOut);
        return AuthLayout.wrap(host, card, 460);
    }

    public static Node mfaEnrolment(Host host, AppContext ctx, UserSession session,
                                    Consumer<UserSession> onDone) {
        // Enrolment begins when the view is built, not on submit, so each call of this factory
        // starts a fresh enrolment. That same enrol object must be handed back to
        // confirmMfaEnrolment.
        AuthService.MfaEnrolment enrol = ctx.auth.beginMfaEnrolment(session.userId(), "Nkwagu DDS");
        Label key = new Label(groups(enrol.base32()));
        key.getStyleClass().addAll("mono", "h3", "accent-text");
        key.setPadding(new Insets(12, 14, 12, 14));
        key.setWrapText(true);
        key.setId("mfa-secret");
        VBox keyBox = new VBox(key);
        keyBox.getStyleClass().add("card-raised");

        Label steps = Ui.wrapped("""
            1. Install an authenticator app (Google Authenticator, Microsoft Authenticator, Aegis…).
            2. Add an account manually and type in the key above (time-based, 6 digits).
            3. Enter the code it shows to finish.""", "secondary");

        TextField code = new TextField();
        code.setPromptText("6-digit code");
        code.setId("enrol-code");
        code.getStyleClass().add("mono");
        Label error = Ui.errorLabel();

        Button confirm = Ui.primary("Turn on two-step verification", null, null);
        confirm.setId("enrol-submit");
        confirm.setMaxWidth(Double.MAX_VALUE);
        confirm.setDefaultButton(true);
        confirm.setOnAction((ActionEvent e) -> {
            error.setText("");
            confirm.setDisable(true);
            // The code is not checked locally: a wrong length or wrong digits are left to
            // confirmMfaEnrolment and show up through the failure branch.
            String c = code.getText();
            Async.run(() -> ctx.auth.confirmMfaEnrolment(session.userId(), enrol, c), onDone,
                t -> {
                    confirm.setDisable(false);
                    error.setText(Async.message(t));
                });
        });
        Button signOut = Ui.button("Sign out", null, "ghost", () -> host.signOut(null));
        signOut.setMaxWidth(Double.MAX_VALUE);

        VBox card = new VBox(14,
            AuthLayout.header("Set up two-step verification",
                "Your role can approve rosters and manage accounts, so a second factor is required."),
            Ui.field("Your secret key", keyBox),
            steps,
            Ui.field("Code from the app", code),
            error, confirm, signOut);
        return AuthLayout.wrap(host, card, 500);
    }

    /**
     * Puts a space before every four-character block except the first, and the last block may be
     * shorter. For "ABCDEFGHIJ", i=0 gives "ABCD", i=4 gives " EFGH", and i=8 gives " IJ" because
     * min cuts at length 10, so the result is "ABCD EFGH IJ". An empty input yields "".
     */
    private static String groups(String base32) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base32.length(); i += 4) {
            if (i > 0) sb.append(' ');
            sb.append(base32, i, Math.min(i + 4, base32.length()));
        }
        return sb.toString();
    }
}
