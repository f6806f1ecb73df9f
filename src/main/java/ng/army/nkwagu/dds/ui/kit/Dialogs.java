/*
 * Builds owner-bound modal dialogs on JavaFX's Dialog. Every dialog follows the same pattern: it
 * is themed from the owner's scene, shows a heading with an optional subtitle, offers Cancel plus
 * a custom OK button, and then blocks in showAndWait. form is the core: the caller's commit
 * supplier runs inside an event filter on OK, and a thrown RuntimeException is shown in an inline
 * error label and keeps the dialog open. revealSecret and info are thin wrappers over form whose
 * commit always succeeds. confirm builds its own pane and maps the pressed button straight to a
 * boolean.
 */
package ng.army.nkwagu.dds.ui.kit;

import java.util.Optional;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Modal dialogs. Every dialog is owned by the given window and is themed
 * (stylesheets and light mode) like the owner's scene.
 */
public final class Dialogs {

    private Dialogs() {}

    /**
     * Generic form dialog: owner + a content node + a commit that validates and
     * returns the result (throw a {@link RuntimeException} to keep the dialog
     * open and show the message). Returns the committed value or empty on cancel.
     */
    public static <T> Optional<T> form(Window owner, String title, String subtitle,
            Node content, String okText, Supplier<T> commit) {
        // Width 0 sets no minimum beyond the content's own width and the 460 floor applied below.
        return form(owner, title, subtitle, content, okText, commit, 0);
    }

    /**
     * Same as above but with a requested width. The returned Optional is empty on Cancel, on
     * close, or when commit returns null, because the result converter's null becomes an empty
     * Optional.
     */
    public static <T> Optional<T> form(Window owner, String title, String subtitle,
            Node content, String okText, Supplier<T> commit, double width) {
        Dialog<T> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        DialogPane pane = dialog.getDialogPane();
        // Copies the owner's stylesheets and light mode onto this pane; a null owner leaves the
        // default styling.
        themed(pane, owner);

        ButtonType ok = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().addAll(ButtonType.CANCEL, ok);

        Label error = Ui.wrapped("", "error-text");
        // Starts unmanaged and invisible so it takes no layout space until a commit fails.
        error.setManaged(false);
        error.setVisible(false);

        VBox body = new VBox(14);
        body.setPadding(new Insets(8, 6, 0, 6));
        Label heading = new Label(title);
        heading.getStyleClass().addAll("h2", "display");
        body.getChildren().add(heading);
        if (subtitle != null) {
            Label sub = Ui.wrapped(subtitle, "muted");
            body.getChildren().add(sub);
        }
        body.getChildren().addAll(content, error);
        // Takes the widest of 460, the requested width, and the content's preferred width plus 20:
        // content preferring 300 with width 0 gives 460, while content preferring 500 gives 520.
        body.setPrefWidth(Math.max(460, Math.max(width, content.prefWidth(-1) + 20)));
        pane.setContent(body);

        // The OK button: style + validate so an invalid form never closes.
        Button okButton = (Button) pane.lookupButton(ok);
        okButton.getStyleClass().add("primary");
        ((Button) pane.lookupButton(ButtonType.CANCEL)).getStyleClass().add("ghost");

        // Cancel path never calls the filter (no event), so the holder is read
        // only after a successful OK.
        @SuppressWarnings("unchecked")
        T[] holder = (T[]) new Object[1];
        // The filter runs before the dialog's own OK handling, so consuming the event on failure
        // keeps the dialog open with the message shown. On success the error is hidden again and
        // the event passes on to close the dialog.
        okButton.addEventFilter(ActionEvent.ACTION, ev -> {
            try {
                holder[0] = commit.get();
                error.setVisible(false);
                error.setManaged(false);
            } catch (RuntimeException ex) {
                error.setText(Async.message(ex));
                error.setManaged(true);
                error.setVisible(true);
                ev.consume();
            }
        });

        // Any button other than OK yields null, which showAndWait reports as an empty Optional.
        dialog.setResultConverter(bt -> bt == ok ? holder[0] : null);
        return dialog.showAndWait();
    }

    /** Confirmation with a semantic destructive flag. */
    public static boolean confirm(Window owner, String title, String message, String okText,
            boolean danger) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        DialogPane pane = dialog.getDialogPane();
        themed(pane, owner);
        ButtonType ok = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().addAll(ButtonType.CANCEL, ok);

        VBox body = new VBox(10);
        body.setPadding(new Insets(8, 6, 0, 6));
        Label heading = new Label(title);
        heading.getStyleClass().addAll("h2", "display");
        Label msg = Ui.wrapped(message, "secondary");
        msg.setMaxWidth(420);
        body.getChildren().addAll(heading, msg);
        pane.setContent(body);

        Button okButton = (Button) pane.lookupButton(ok);
        // danger only swaps the primary style for the destructive one; the button behaves the same
        // either way.
        okButton.getStyleClass().add(danger ? "danger" : "primary");
        ((Button) pane.lookupButton(ButtonType.CANCEL)).getStyleClass().add("ghost");

        dialog.setResultConverter(bt -> bt == ok);
        // orElse(false) covers a dialog that ends without a result; otherwise the answer is true
        // only when OK was pressed.
        return dialog.showAndWait().orElse(false);
    }

    /** Shows a secret value with a copy button (close to dismiss). */
    public static void revealSecret(Window owner, String title, String explanation,
            String secret) {
        Label value = new Label(secret);
        value.setId("secret-value");
        value.getStyleClass().addAll("mono", "h2", "accent-text");
        value.setPadding(new Insets(14));
        VBox box = new VBox(value);
        box.getStyleClass().add("card-raised");

        Button copy = Ui.button("Copy to clipboard",
                "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z M14 2v6h6 M16 13H8 M16 17H8 M10 9H8",
                null, null);
        // Puts the secret on the system clipboard as plain text and relabels the button; the label
        // then stays Copied for the rest of the dialog.
        copy.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(secret);
            Clipboard.getSystemClipboard().setContent(cc);
            copy.setText("Copied");
        });

        VBox content = new VBox(12, box, copy);
        // The commit always succeeds, so Done closes at once and the result is ignored.
        form(owner, title, explanation, content, "Done", () -> Boolean.TRUE);
    }

    /** Simple informational dialog (empty content). */
    public static void info(Window owner, String title, String message) {
        // An empty VBox keeps form's layout; with no content width the dialog falls back to the
        // 460 minimum.
        form(owner, title, message, new VBox(), "OK", () -> Boolean.TRUE);
    }

    /**
     * Replaces the pane's stylesheets with the owner scene's and mirrors a light class on its
     * root. With no owner or no scene it changes nothing.
     */
    private static void themed(DialogPane pane, Window owner) {
        if (owner != null && owner.getScene() != null) {
            pane.getStylesheets().setAll(owner.getScene().getStylesheets());
            if (owner.getScene().getRoot().getStyleClass().contains("light")) {
                pane.getStyleClass().add("light");
            }
        }
    }
}
