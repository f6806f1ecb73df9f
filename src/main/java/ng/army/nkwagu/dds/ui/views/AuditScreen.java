/*
 * Shows a filterable table of audit entries and lets the user check the log's chain. Any change to
 * the area box or either date picker calls refresh directly, while typing a username goes through
 * a 300 ms debounce first. refresh turns the filters into an action prefix, a username and an
 * instant range and runs the search through Async with a limit of 500, then replaces the rows. The
 * verify button runs the service's check the same way and rebuilds a hidden banner with the
 * outcome. Double-clicking a row opens a read-only dialog with the whole entry.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.service.AuditService;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Browses the audit log with filters and verifies the integrity of its chain. */
public final class AuditScreen implements Screen {

    /**
     * The zone is needed because a pattern with date and time fields cannot format an Instant
     * without one.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss").withZone(AppContext.ZONE);

    /**
     * Sentinel first choice in the area box; refresh maps it to a null prefix, so no action filter
     * is sent.
     */
    private static final String ALL = "Everything";

    /** The groups of activity the bar can narrow to — each is a dotted action prefix. */
    private static final List<String> AREAS = List.of(ALL, "auth.", "roster.", "personnel.",
            "post.", "appointment.", "pass.", "user.", "site.", "settings.");

    private final ScreenContext cx;
    private final VBox root = new VBox(16);
    private final TableView<AuditService.Entry> table = new TableView<>();
    /**
     * The table's backing list, which refresh refills in place with setAll.
     */
    private final ObservableList<AuditService.Entry> rows = FXCollections.observableArrayList();
    private final ComboBox<String> area = new ComboBox<>();
    private final TextField user = new TextField();
    private final DatePicker from = new DatePicker();
    private final DatePicker to = new DatePicker();
    private final Label count = Ui.label("", "muted");
    /**
     * Empty and hidden until the first verification fills it.
     */
    private final HBox banner = new HBox(12);
    /**
     * Each keystroke restarts this pause, so five quick keystrokes cause one search once typing
     * has stopped for 300 ms, not five.
     */
    private final javafx.animation.PauseTransition debounce =
            new javafx.animation.PauseTransition(javafx.util.Duration.millis(300));

    /**
     * No search is issued here, so the table stays empty until refresh is called or a filter
     * changes.
     */
    public AuditScreen(ScreenContext cx) {
        this.cx = cx;

        Button verify = Ui.button("Verify integrity", "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z", null, this::verify);
        verify.setId("verify-audit");
        this.root.getChildren().add(Ui.pageHeader("Administration", "Audit Log", null, count, verify));

        banner.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        banner.setVisible(false);
        // Unmanaged as well as invisible, so the hidden banner takes no layout space and the
        // filters sit right under the header.
        banner.setManaged(false);
        banner.setId("audit-banner");
        banner.setPadding(new javafx.geometry.Insets(12, 16, 12, 16));

        area.getItems().addAll(AREAS);
        area.setValue(ALL);
        area.setPrefWidth(180);
        area.setId("audit-area");
        user.setPromptText("Username");
        user.setPrefWidth(180);
        from.setPromptText("From");
        to.setPromptText("To");
        // These listeners are added after setValue(ALL), so setting the initial area does not
        // start a search.
        area.valueProperty().addListener((o, a, b) -> refresh());
        from.valueProperty().addListener((o, a, b) -> refresh());
        to.valueProperty().addListener((o, a, b) -> refresh());
        debounce.setOnFinished(e -> refresh());
        user.textProperty().addListener((o, a, b) -> debounce.playFromStart());

        HBox filters = new HBox(12, area, user, from, to);
        filters.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        table.setItems(rows);
        table.setId("audit-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(Ui.label("No matching entries.", "muted"));
        table.getColumns().add(col("#", 70, e -> String.valueOf(e.id()), "mono"));
        table.getColumns().add(col("WHEN", 160, e -> STAMP.format(e.at()), null));
        table.getColumns().add(col("USER", 130, AuditService.Entry::user, null));
        table.getColumns().add(col("ACTION", 230, AuditService.Entry::action, "mono"));
        // Entries with a null payload show an empty DETAIL cell.
        table.getColumns().add(col("DETAIL", 400,
                e -> e.payload() == null ? "" : e.payload(), "mono"));
        table.setRowFactory(tv -> {
            TableRow<AuditService.Entry> r = new TableRow<>();
            // Filler rows below the last entry have no item, hence the isEmpty check before
            // opening the dialog.
            r.setOnMouseClicked(ev -> { if (ev.getClickCount() == 2 && !r.isEmpty()) show(r.getItem()); });
            return r;
        });

        VBox card = new VBox(table);
        card.getStyleClass().add("card");
        card.setPadding(new javafx.geometry.Insets(6));
        VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);
        VBox.setVgrow(card, javafx.scene.layout.Priority.ALWAYS);
        this.root.getChildren().addAll(banner, filters, card);
    }

    @Override public Node view() { return root; }

    /**
     * Builds a read-only text column whose value is computed from the entry by f; a null style
     * keeps the default cell, otherwise a cell that also adds the style class is used.
     */
    private static TableColumn<AuditService.Entry, String> col(String title, double w,
            java.util.function.Function<AuditService.Entry, String> f, String style) {
        TableColumn<AuditService.Entry, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue())));
        if (style != null) {
            c.setCellFactory(x -> new TableCell<>() {
                @Override protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty cells get null text, so a reused cell does not keep text from its
                    // previous entry.
                    setText(empty ? null : item);
                    getStyleClass().add(style);
                }
            });
        }
        return c;
    }

    @Override public void refresh() {
        String prefix = ALL.equals(area.getValue()) ? null : area.getValue();
        String u = user.getText();
        // The start day counts from midnight in AppContext.ZONE.
        Instant f = from.getValue() == null ? null : from.getValue().atStartOfDay(AppContext.ZONE).toInstant();
        // The end is the midnight after the chosen day, so that whole day is included; picking the
        // same day for both gives one 24-hour window.
        Instant t = to.getValue() == null ? null : to.getValue().plusDays(1).atStartOfDay(AppContext.ZONE).toInstant();
        Async.run(() -> cx.app().audit.search(cx.session().id(), prefix, u, f, t, 500), list -> {
            rows.setAll(list);
            // Exactly 500 results is read as possibly cut off: 500 gives "500+ entries (newest
            // first)", while 42 gives "42 entries".
            count.setText(list.size() + (list.size() >= 500 ? "+ entries (newest first)" : " entries"));
        }, cx::fail);
    }

    private void verify() {
        Async.run(() -> cx.app().audit.verify(cx.session().id()), this::showBanner, cx::fail);
    }

    private void showBanner(AuditLog.Verification v) {
        banner.getChildren().clear();
        // Both classes are removed first, so verifying again does not add the class a second time.
        banner.getStyleClass().removeAll("card-raised", "card");
        banner.getStyleClass().add("card-raised");
        // An intact chain reports how many rows were checked; a broken one names the first entry
        // where the chain fails.
        if (v.intact()) {
            banner.getChildren().addAll(Ui.chip("Intact", "ok"),
                    Ui.label(v.rowsChecked() + " entries checked: every record links to the one before "
                            + "it and matches its recorded fingerprint.", "secondary"));
        } else {
            banner.getChildren().addAll(Ui.chip("TAMPERING DETECTED", "danger"),
                    Ui.label("The chain breaks at entry #" + v.firstBrokenId()
                            + ". Records from that point cannot be trusted.", "danger-text"));
        }
        // It is made managed again together with visible, so the banner takes space above the
        // filters.
        banner.setVisible(true);
        banner.setManaged(true);
    }

    private void show(AuditService.Entry e) {
        // The entity id is added only when present, and a null payload reads "(no detail)".
        TextArea ta = new TextArea("Entry #" + e.id() + "\n" + STAMP.format(e.at()) + "\n"
                + "User: " + e.user() + "\nAction: " + e.action() + "\nEntity: "
                + e.entityType() + (e.entityId() == null ? "" : " " + e.entityId()) + "\n\n"
                + (e.payload() == null ? "(no detail)" : e.payload()));
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.setPrefRowCount(10);
        ta.getStyleClass().add("mono");
        // The action supplier does nothing but return Boolean.TRUE.
        Dialogs.form(cx.window(), "Audit entry", null, ta, "Close", () -> Boolean.TRUE);
    }
}
