/*
 * Collects static factories that build small styled JavaFX nodes: labels, chips, layout boxes,
 * buttons, form fields, a page header and table cells, mostly by creating a control and adding CSS
 * style classes. Status codes flow through pretty and a fixed status-to-variant map into chips,
 * which chipColumn reuses for table columns. toast is the one helper with shared state. It finds
 * or creates a toast column on the scene's root StackPane, keeps at most three entries there, and
 * chains fade-in, hold and fade-out transitions that remove each toast when done.
 */
package ng.army.nkwagu.dds.ui.kit;

import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Tiny views/controls used across the app. No service or domain reference.
 */
public final class Ui {

    private Ui() {}

    /** Turn an enum code into a readable label: ON_COURSE -> "On course". */
    public static String pretty(String code) {
        // Replaces underscores, lowercases, then capitalises the first letter, and restores HQ as
        // a whole word to capitals. So ESCALATE_TO_HQ becomes Escalate to HQ and CANTONMENT_HQ
        // becomes Cantonment HQ.
        if (code == null || code.isEmpty()) return "";
        String s = code.replace('_', ' ').toLowerCase();
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return s.replaceAll("(?i)\\bhq\\b", "HQ");
    }

    public static Label label(String text, String... styleClasses) {
        Label l = new Label(text);
        l.getStyleClass().addAll(styleClasses);
        return l;
    }

    public static Label wrapped(String text, String... styleClasses) {
        Label l = label(text, styleClasses);
        l.setWrapText(true);
        // Pins the minimum height to the preferred height so a tight layout cannot squeeze a
        // wrapped label and cut off its lines.
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    /** Red error line that collapses (invisible, no space) when empty. */
    public static Label errorLabel() {
        Label l = wrapped("", "error-text");
        // Both properties are bound, so callers show or clear the error only through setText;
        // calling setVisible or setManaged on a bound property throws.
        l.managedProperty().bind(l.textProperty().isNotEmpty());
        l.visibleProperty().bind(l.textProperty().isNotEmpty());
        return l;
    }

    /** Semantic pill. variant ∈ {ok,warn,danger,info,neutral,violet}. */
    public static Label chip(String text, String variant) {
        Label l = new Label(text);
        // The variant becomes a chip- style class, so an unknown variant still builds a chip that
        // simply has no matching style.
        l.getStyleClass().addAll("chip", "chip-" + variant);
        return l;
    }

    /** Status → chip variant, the DDS colour convention in one place. */
    private static final Map<String, String> CHIP_VARIANT = Map.ofEntries(
            Map.entry("AVAILABLE", "ok"),
            Map.entry("ON_PASS", "warn"),
            Map.entry("SICK", "violet"),
            Map.entry("ON_COURSE", "info"),
            Map.entry("ATTACHED_OUT", "info"),
            Map.entry("SUSPENDED", "danger"),
            Map.entry("DISCHARGED", "neutral"),
            Map.entry("DRAFT", "neutral"),
            Map.entry("SUBMITTED", "info"),
            Map.entry("APPROVED", "ok"),
            Map.entry("REJECTED", "danger"),
            Map.entry("SUPERSEDED", "neutral"),
            Map.entry("APPLIED", "neutral"),
            Map.entry("RECOMMENDED", "info"),
            Map.entry("ACTIVE", "warn"),
            Map.entry("RETURNED", "ok"),
            Map.entry("OVERDUE", "danger"),
            Map.entry("CANCELLED", "neutral"),
            Map.entry("PERMANENT", "danger"),
            Map.entry("ROTATIONAL", "info"),
            Map.entry("HYBRID", "violet"),
            Map.entry("LOCAL", "ok"),
            Map.entry("ESCALATE_TO_HQ", "info"),
            Map.entry("CANTONMENT_HQ", "ok"),
            Map.entry("OUTPOST", "info"));

    public static Label statusChip(String status) {
        // Statuses missing from the map fall back to neutral. For example, OVERDUE gives a chip
        // labelled Overdue with class chip-danger, while an unlisted code gets chip-neutral.
        return chip(pretty(status), CHIP_VARIANT.getOrDefault(status, "neutral"));
    }

    // ---- layout helpers ----
    public static VBox vbox(double spacing, Node... children) {
        return new VBox(spacing, children);
    }

    public static HBox hbox(double spacing, Node... children) {
        HBox h = new HBox(spacing, children);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }

    /** A growing spacer. */
    public static Region spacer() {
        Region r = new Region();
        // Sets growth for both HBox and VBox parents, so the same spacer fills the free space in
        // either direction.
        HBox.setHgrow(r, Priority.ALWAYS);
        VBox.setVgrow(r, Priority.ALWAYS);
        return r;
    }

    /** A padded card container. */
    public static VBox card(double spacing, Node... children) {
        VBox v = new VBox(spacing, children);
        v.getStyleClass().add("card");
        v.setPadding(new Insets(18));
        return v;
    }

    public static Node divider() {
        Region r = new Region();
        r.getStyleClass().add("divider");
        return r;
    }

    // ---- buttons ----
    /** Generic button with optional leading icon and a variant class. */
    public static Button button(String text, String iconPath, String variant, Runnable action) {
        Button b = new Button(text);
        if (iconPath != null) {
            b.setGraphic(Icons.of(iconPath, 16));
            b.setGraphicTextGap(8);
        }
        // The variant may hold several space-separated classes, and ghost small, for example, adds
        // two; a null or empty variant adds none.
        if (variant != null && !variant.isEmpty()) b.getStyleClass().addAll(variant.split(" "));
        if (action != null) b.setOnAction(e -> action.run());
        return b;
    }

    public static Button primary(String text, String iconPath, Runnable action) {
        return button(text, iconPath, "primary", action);
    }

    /** Icon-only ghost button with a tooltip (toolbar use). */
    public static Button iconButton(String iconPath, String tip, Runnable action) {
        // Null text leaves only the icon, so the tooltip carries the meaning.
        Button b = button(null, iconPath, "ghost", action);
        b.getStyleClass().add("icon-only");
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    // ---- form fields ----
    public static VBox field(String label, Node control) {
        // Uppercases the caption and stacks it 5px above the control.
        return new VBox(5, label(label.toUpperCase(), "field-label"), control);
    }

    public static <T> ComboBox<T> combo(List<T> items, T selected) {
        // Copies items into a new observable list. The max width lets the box stretch to fill its
        // column, and a null selected leaves it empty.
        ComboBox<T> c = new ComboBox<>(FXCollections.observableArrayList(items));
        c.setMaxWidth(Double.MAX_VALUE);
        if (selected != null) c.setValue(selected);
        return c;
    }

    // ---- page header ----
    /** Page header: optional eyebrow + display title + subtitle; actions on the right. */
    public static Node pageHeader(String eyebrow, String title, String subtitle, Node... actions) {
        VBox titles = new VBox(2);
        if (eyebrow != null) titles.getChildren().add(label(eyebrow.toUpperCase(), "eyebrow"));
        titles.getChildren().add(label(title, "h1", "display"));
        if (subtitle != null) titles.getChildren().add(label(subtitle, "muted"));
        // The spacer after the titles pushes any actions to the right edge.
        HBox row = new HBox(10, titles, spacer());
        row.setAlignment(Pos.CENTER_LEFT);
        row.getChildren().addAll(actions);
        return row;
    }

    // ---- table cells ----
    /** Render a status column as coloured chips instead of raw enum text. */
    public static <S> void chipColumn(TableColumn<S, String> col) {
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Text is always cleared because the chip graphic carries the label. Empty or null
                // rows also drop the graphic, so reused cells go blank.
                setText(null);
                setGraphic(empty || item == null ? null : statusChip(item));
            }
        });
    }

    // ---- toasts ----
    /**
     * A transient toast in the bottom-right of the app. At most 3 are stacked
     * (oldest evicted). Errors have a longer dwell. Does nothing unless the
     * scene root is a StackPane.
     */
    public static void toast(Scene scene, String message, boolean error) {
        // Silently skips when there is no scene or its root is not a StackPane, since the toast
        // column is layered on that root.
        if (scene == null || !(scene.getRoot() instanceof StackPane root)) return;
        Label text = new Label(message);
        text.setWrapText(true);
        text.setMaxWidth(380);
        Node icon = Icons.of(error
                ? "M10.29 3.86L1.82 18a2 2 0 0 0 1.71 3h16.94a2 2 0 0 0 1.71-3L13.71 3.86a2 2 0 0 0-3.42 0z M12 9v4 M12 17h.01"
                : "M20 6L9 17l-5-5", 18);
        // Tint the icon to the semantic colour (path node first in the StackPane).
        if (icon instanceof StackPane sp && !sp.getChildren().isEmpty()) {
            sp.getChildren().get(0).setStyle("-fx-stroke: " + (error ? "-c-danger;" : "-c-ok;"));
        }
        HBox box = new HBox(12, icon, text);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("toast");
        box.setPadding(new Insets(12, 18, 12, 16));
        // Keeps the toast at its preferred size instead of stretching to fill the host column.
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Toasts never take pointer events.
        box.setMouseTransparent(true);

        // Reuse (or lazily build) the bottom-right toast column on the root.
        VBox host = null;
        // Looks among the root's children for a VBox with id toast-host; that id is how later
        // calls find the column built by the first call.
        for (Node n : root.getChildren()) {
            if (n instanceof VBox v && "toast-host".equals(v.getId())) host = v;
        }
        if (host == null) {
            host = new VBox(10);
            host.setId("toast-host");
            host.setAlignment(Pos.BOTTOM_RIGHT);
            host.setPickOnBounds(false); // clicks pass through the empty column
            host.setMouseTransparent(true); // and through the toasts themselves
            host.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            StackPane.setAlignment(host, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(host, new Insets(0, 24, 24, 0));
            host.getStyleClass().add("toast-host");
            root.getChildren().add(host);
        }
        // Copied into an effectively final variable so the fade-out lambda can capture it.
        VBox column = host;
        while (column.getChildren().size() >= 3) column.getChildren().remove(0); // max 3, oldest evicted
        column.getChildren().add(box);

        // Starts transparent so the fade-in runs from 0 to 1.
        box.setOpacity(0);
        FadeTransition in = new FadeTransition(Duration.millis(160), box);
        in.setToValue(1);
        // Chained below as a 160 ms fade-in, this hold, then a 260 ms fade-out, so a normal toast
        // lives about 3.62 s and an error toast about 5.92 s.
        PauseTransition hold = new PauseTransition(Duration.seconds(error ? 5.5 : 3.2));
        FadeTransition out = new FadeTransition(Duration.millis(260), box);
        out.setToValue(0);
        // Removes the toast after the fade-out; if it was already evicted, remove finds nothing
        // and the column is unchanged.
        out.setOnFinished(e -> column.getChildren().remove(box));
        in.setOnFinished(e -> hold.play());
        hold.setOnFinished(e -> out.play());
        // Only the first transition is started here; each later one is played from the previous
        // one's finish handler.
        in.play();
    }
}
