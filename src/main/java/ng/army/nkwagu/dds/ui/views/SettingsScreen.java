/*
 * Administration screen that rebuilds its cards from stored settings and the session's permissions
 * each time refresh runs. refresh loads two policy values in the background, and render then
 * clears body and fills it again, so repeated calls replace the cards rather than add to them. The
 * permissions "system.settings", "system.backup" and "system.restore" decide which sections
 * appear, while appearance, account and About are always shown. Backup, restore and password
 * change each open a Dialogs.form that validates input in its callback before any file is chosen
 * or any service is called.
 */
package ng.army.nkwagu.dds.ui.views;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.BackupService;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Personal settings, system policy, backup and restore, and About. */
public final class SettingsScreen implements Screen {
    private final ScreenContext cx;
    /**
     * Holds the cards inside the scroll pane, while root holds the page header above that pane.
     */
    private final VBox body = new VBox(16);
    private final VBox root = new VBox(16);

    public SettingsScreen(ScreenContext cx) {
        this.cx = cx;
        ScrollPane sp = new ScrollPane(body);
        sp.setFitToWidth(true);
        // With fit-to-width and no horizontal bar, wrapped labels reflow to the pane's width
        // instead of scrolling sideways.
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        root.getChildren().addAll(Ui.pageHeader("Administration", "Settings", null), sp);
        VBox.setVgrow(sp, Priority.ALWAYS);
    }

    @Override
    public Node view() {
        return root;
    }

    @Override
    public void refresh() {
        // Read on the UI thread before the task starts and passed into render along with the
        // loaded values.
        boolean canSettings = cx.session().can("system.settings");
        // Both values come back in one Object[] and are cast by position: index 0 is the
        // separation-of-duties flag (default false) and index 1 is the idle minutes (default 15).
        Async.run(() -> new Object[]{
                cx.app().settings.getBool("roster.separation_of_duties", false),
                cx.app().settings.getInt("security.idle_lock_minutes", 15)},
            r -> render((Boolean) r[0], (Integer) r[1], canSettings),
            cx::fail);
    }

    private void render(boolean fourEyes, int idleMinutes, boolean canSettings) {
        // Clearing first is what makes repeated refreshes safe to stack, for example after a theme
        // toggle or a failed save.
        body.getChildren().clear();

        Button theme = Ui.button(cx.host().isLight() ? "Switch to dark" : "Switch to light",
            "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z M12 2v20 M12 2a10 10 0 0 1 0 20z",
            null, () -> { cx.host().toggleTheme(); refresh(); });
        theme.setId("settings-theme");
        body.getChildren().add(section("Appearance",
            "Dark is easier on the eyes in a dim orderly room; light suits bright offices.", theme));

        Button pw = Ui.button("Change password",
            "M19 11H5a2 2 0 0 0-2 2v7a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2v-7a2 2 0 0 0-2-2z"
                + " M7 11V7a5 5 0 0 1 10 0v4",
            null, this::changePassword);
        pw.setId("change-password");
        // Both account lines use the session's user as it is at render time, and they change only
        // when render runs again.
        String mfa = cx.session().user().mfaEnabled() ? "Two-step verification is on for your account."
            : "Two-step verification is not set up.";
        body.getChildren().add(section("Your account",
            mfa + " You are signed in as @" + cx.session().user().username() + ".", pw));

        if (canSettings) {
            CheckBox sod = new CheckBox("Someone other than the submitter must approve a roster");
            sod.setSelected(fourEyes);
            sod.setId("setting-sod");
            // Saved at once on every click, with the flag written as the text "true" or "false".
            sod.setOnAction(e -> save("roster.separation_of_duties", String.valueOf(sod.isSelected())));

            Spinner<Integer> idle = new Spinner<>(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 240, idleMinutes));
            idle.setEditable(true);
            idle.setPrefWidth(110);
            idle.setId("setting-idle");
            Button saveIdle = Ui.button("Save", null, "small",
                () -> save("security.idle_lock_minutes", String.valueOf(idle.getValue())));
            saveIdle.setId("setting-idle-save");
            HBox idleRow = new HBox(10, Ui.label("Sign out after", "secondary"), idle,
                Ui.label("idle minutes", "secondary"), saveIdle);
            idleRow.setAlignment(Pos.CENTER_LEFT);

            body.getChildren().add(section("Security policy",
                "Applies to everyone. Changes take effect at the next sign-in.", sod, idleRow));
        }

        boolean canBackup = cx.session().can("system.backup");
        boolean canRestore = cx.session().can("system.restore");
        if (canBackup || canRestore) {
            HBox buttons = new HBox(10);
            if (canBackup) {
                Button backup = Ui.button("Back up now…",
                    "M21 8v13H3V8 M1 3h22v5H1z M10 12h4", null, this::backup);
                backup.setId("backup-now");
                buttons.getChildren().add(backup);
            }
            if (canRestore) {
                Button restore = Ui.button("Restore from backup…",
                    "M23 4v6h-6 M1 20v-6h6 M3.51 9a9 9 0 0 1 14.85-3.36L23 10 M1 14l4.64 4.36A9 9 0 0 0 20.49 15",
                    "danger", this::restore);
                restore.setId("restore-backup");
                buttons.getChildren().add(restore);
            }
            body.getChildren().add(section("Backup & restore",
                "A backup is the whole database in one file, encrypted with a passphrase you choose."
                    + " Keep the file on a different disk or drive, and keep the passphrase somewhere safe:"
                    + " without it the backup cannot be opened.",
                buttons));
        }

        // The About card passes an empty Label as its control, and section skips empty labels, so
        // the card shows only its title and text.
        body.getChildren().add(section("About", """
                Nkwagu Cantonment Duty Detailing System · version 1.0.0
                Passwords: Argon2id.  Contact details: AES-256-GCM, bound to each record.\
                  Rosters: Ed25519-signed.  Audit log: append-only, hash-chained.""",
            new Label()));
    }

    /**
     * Builds one card from the upper-cased title, the wrapped description and then each control in
     * order. A Label with empty text is left out, which lets callers pass a placeholder.
     */
    private Node section(String title, String text, Node... controls) {
        VBox card = Ui.card(10,
            Ui.label(title.toUpperCase(), "eyebrow"),
            Ui.wrapped(text, "secondary"));
        for (Node c : controls) {
            if (c instanceof Label l && l.getText().isEmpty()) continue;
            card.getChildren().add(c);
        }
        return card;
    }

    /**
     * Writes one setting under the session id. Success shows only a toast. On failure the error is
     * reported and refresh reloads the stored values, so the controls go back to what was actually
     * saved.
     */
    private void save(String key, String value) {
        Async.run(() -> {
                cx.app().settings.set(cx.session().id(), key, value);
                return true;
            },
            ok -> cx.toast("Saved."),
            t -> {
                cx.fail(t);
                refresh();
            });
    }

    private void backup() {
        PasswordField pass = new PasswordField();
        pass.setId("bk-pass");
        PasswordField confirm = new PasswordField();
        confirm.setId("bk-confirm");
        VBox content = new VBox(12, Ui.field("Backup passphrase", pass),
            Ui.field("Confirm passphrase", confirm),
            Ui.wrapped("At least 12 characters. This is NOT your sign-in password and cannot be recovered.",
                "hint-text"));
        // The callback requires both fields to match and to be at least
        // BackupService.MIN_PASSPHRASE long, throwing IllegalArgumentException otherwise. When
        // both checks pass, the passphrase is returned as a char array.
        Optional<char[]> chosen = Dialogs.form(cx.window(), "Back up the database", null, content,
            "Choose file…",
            () -> {
                if (!pass.getText().equals(confirm.getText())) {
                    throw new IllegalArgumentException("The two passphrases do not match.");
                }
                if (pass.getText().length() < BackupService.MIN_PASSPHRASE) {
                    throw new IllegalArgumentException("Use at least 12 characters.");
                }
                return pass.getText().toCharArray();
            });
        // An empty result means the dialog was dismissed, and nothing further happens.
        if (chosen.isEmpty()) return;
        // The default file name carries a yyyyMMdd-HHmm stamp in AppContext.ZONE local time and
        // ends in ".ddsbak".
        String name = "nkwagu-dds-" + LocalDateTime.now(AppContext.ZONE)
            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".ddsbak";
        Optional<Path> target = cx.host().files().save("Save backup", name);
        if (target.isEmpty()) return;
        cx.toast("Backing up…");
        // The service builds the backup bytes and the same background task writes them to disk. A
        // write error is rewrapped so that its message says the backup was made but not stored.
        Async.run(() -> {
                byte[] data = cx.app().backup.backup(cx.session().id(), chosen.get());
                try {
                    Files.write(target.get(), data);
                } catch (IOException e) {
                    throw new IllegalStateException(
                        "The backup was made but could not be saved here: " + e.getMessage(), e);
                }
                return (long) data.length;
            },
            size -> cx.toast("Backup saved (" + Math.max(1, size / 1024) + " KB)."),
            cx::fail);
    }

    private void restore() {
        PasswordField pass = new PasswordField();
        pass.setId("rs-pass");
        TextField code = new TextField();
        code.setId("rs-code");
        code.setPromptText("6-digit code");
        TextField typed = new TextField();
        typed.setId("rs-confirm");
        typed.setPromptText("Type RESTORE");
        VBox content = new VBox(12,
            Ui.wrapped("This REPLACES everything in the database with the contents of the backup:"
                + " every soldier, roster, account and audit entry will be as it was when the"
                + " backup was made. Anything done since is lost. The application closes afterwards.",
                "danger-text"),
            Ui.field("Backup passphrase", pass),
            Ui.field("Authenticator code", code),
            Ui.field("Type RESTORE to confirm", typed));
        // The form checks only the confirmation word. It is trimmed but case must match, so "
        // RESTORE " passes and "restore" does not. The passphrase and code come back unchecked as
        // elements 0 and 1, and the restore service judges them.
        Optional<String[]> entered = Dialogs.form(cx.window(), "Restore from backup", null, content,
            "Choose file…",
            () -> {
                if (!"RESTORE".equals(typed.getText().trim())) {
                    throw new IllegalArgumentException("Type RESTORE (in capitals) to confirm.");
                }
                return new String[]{pass.getText(), code.getText()};
            });
        // Only now, with everything typed and confirmed, ask for the file.
        if (entered.isEmpty()) return;
        Optional<Path> source = cx.host().files().open("Choose a backup file");
        if (source.isEmpty()) return;
        cx.toast("Restoring…");
        // The file is read off the UI thread, and a read error is rewrapped with a readable
        // message before restore is attempted.
        Async.run(() -> {
                byte[] data;
                try {
                    data = Files.readAllBytes(source.get());
                } catch (IOException e) {
                    throw new IllegalStateException(
                        "That file could not be read: " + e.getMessage(), e);
                }
                cx.app().backup.restore(cx.session().id(), data,
                    entered.get()[0].toCharArray(), entered.get()[1]);
                return true;
            },
            ok -> {
                Dialogs.info(cx.window(), "Restore complete",
                    "The database has been restored. The application will now close;"
                        + " start it again to continue.");
                // The application shuts down once the restore succeeds, as the dialog's warning
                // says; the user must start it again.
                Platform.exit();
            },
            cx::fail);
    }

    /**
     * Unlike the other actions here, the service call runs inside the form callback itself, and
     * its result replaces the session's state through replace. A mismatch throws before the
     * service is reached, and the toast appears only when the form returns a value.
     */
    private void changePassword() {
        PasswordField current = new PasswordField();
        current.setId("pw-current");
        PasswordField next = new PasswordField();
        next.setId("pw-new");
        PasswordField confirm = new PasswordField();
        confirm.setId("pw-confirm");
        VBox content = new VBox(12,
            Ui.field("Current password", current),
            Ui.field("New password", next),
            Ui.field("Confirm new password", confirm),
            Ui.wrapped("At least 12 characters with upper and lower case, a digit and a symbol.", "hint-text"));
        Optional<Boolean> ok = Dialogs.form(cx.window(), "Change password", null, content, "Change", () -> {
            if (!next.getText().equals(confirm.getText())) {
                throw new IllegalArgumentException("The two new passwords do not match.");
            }
            cx.session().replace(
                cx.app().auth.changePassword(cx.session().id(), current.getText(), next.getText()));
            return true;
        });
        if (ok.isPresent()) cx.toast("Password changed.");
    }
}
