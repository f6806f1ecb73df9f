/*
 * First-run screen that creates the initial System Administrator account. On submit it checks
 * locally that the two passwords match and satisfy PasswordPolicy, stores the typed setup code on
 * ctx.client, then calls createFirstAdministrator in the background. Success shows a toast and
 * runs onDone, while failure re-enables the button and shows the error in the form.
 */
package ng.army.nkwagu.dds.ui.views;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.security.PasswordPolicy;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Host;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;

public final class SetupView {
    private final Host host;
    private final AppContext ctx;
    /**
     * Run once the administrator exists; the caller decides what is shown next.
     */
    private final Runnable onDone;

    public SetupView(Host host, AppContext ctx, Runnable onDone) {
        this.host = host;
        this.ctx = ctx;
        this.onDone = onDone;
    }

    public Node view() {
        TextField code = new TextField();
        code.setPromptText("e.g. ABCD-EFGH-JKLM");
        code.setId("setup-code");
        TextField name = new TextField();
        name.setPromptText("e.g. Col A. B. Okafor");
        name.setId("setup-fullname");
        TextField user = new TextField();
        user.setPromptText("e.g. co.admin");
        user.setId("setup-username");
        PasswordField pass = new PasswordField();
        pass.setId("setup-password");
        PasswordField confirm = new PasswordField();
        confirm.setId("setup-confirm");
        Label rules = Ui.wrapped(
            "Use at least 12 characters with upper and lower case, a digit and a symbol.", "hint-text");
        Label error = Ui.errorLabel();

        Button create = Ui.primary("Create administrator", null, null);
        create.setId("setup-submit");
        create.setMaxWidth(Double.MAX_VALUE);
        create.setDefaultButton(true);
        create.setOnAction((ActionEvent e) -> {
            error.setText("");
            if (!pass.getText().equals(confirm.getText())) {
                error.setText("The two passwords do not match.");
                return;
            }
            // The typed username goes to the policy along with the password, so any rule comparing
            // the two uses this form's value.
            List<String> problems = PasswordPolicy.violations(pass.getText(), user.getText());
            if (!problems.isEmpty()) {
                error.setText("Password needs: " + String.join("; ", problems) + ".");
                return;
            }
            // Disabled so that a second click or Enter cannot send a second create request; only
            // the failure branch re-enables it.
            create.setDisable(true);
            String n = name.getText();
            String u = user.getText();
            String p = pass.getText();
            // The code is set on the client on the UI thread before the request starts. It is not
            // checked here, so an empty or wrong code is not caught locally.
            ctx.client.setupCode(code.getText());
            Async.run(() -> ctx.auth.createFirstAdministrator(u, n, p),
                id -> {
                    host.toast("Administrator created. Please sign in.", false);
                    onDone.run();
                },
                t -> {
                    create.setDisable(false);
                    error.setText(Async.message(t));
                });
        });

        VBox card = new VBox(14,
            AuthLayout.header("Set up this installation",
                "Enter the setup code shown when the server was installed, then create the System Administrator account."),
            Ui.field("Setup code from the server", code),
            Ui.field("Full name and rank", name),
            Ui.field("Username", user),
            Ui.field("Password", pass),
            Ui.field("Confirm password", confirm),
            rules, error, create);
        return AuthLayout.wrap(host, card, 460);
    }
}
