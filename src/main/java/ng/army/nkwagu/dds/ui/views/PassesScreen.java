/*
 * Shows the session's passes in a table filtered by status, with per-row workflow buttons chosen
 * by each row's status and the session's permissions. build() runs once from the constructor to
 * wire the header, filter, columns and action cells. refresh() reloads the rows through Async and
 * runs on every filter change and after each successful action. Row actions go through run() or
 * through the dialogs in reject(), cancel() and openApply(); on success each shows a toast and
 * calls refresh(). Loading and most service calls run through Async, and results reach rows and
 * the count label only in the success callback.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.PassService;
import ng.army.nkwagu.dds.service.PassService.Pass;
import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.SoldierPicker;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Passes & Leave — apply, recommend, approve, reject, cancel, record return. */
public final class PassesScreen implements Screen {

    /**
     * First filter entry; refresh() maps it to a null status, meaning no status restriction.
     */
    private static final String ALL = "All passes";
    private final ScreenContext cx;
    private final VBox root = new VBox(16);
    private final TableView<Pass> table = new TableView<>();
    /**
     * Backing list of the table; refresh() replaces its whole contents with setAll rather than
     * merging.
     */
    private final ObservableList<Pass> rows = FXCollections.observableArrayList();
    private final ComboBox<String> filter = new ComboBox<>();
    /**
     * Shows the size of the last loaded list, for example "1 pass" or "3 passes".
     */
    private final Label count = Ui.label("", "muted");

    public PassesScreen(ScreenContext cx) { this.cx = cx; build(); }

    @Override public Node view() { return root; }

    private void build() {
        Button apply = Ui.primary("New pass", "M12 5v14 M5 12h14", this::openApply);
        apply.setId("new-pass");
        // Without pass.apply the button is hidden and also unmanaged on the next line, so it takes
        // no layout space instead of leaving a gap in the header.
        apply.setVisible(cx.session().can("pass.apply"));
        apply.setManaged(apply.isVisible());
        root.getChildren().add(Ui.pageHeader("Personnel", "Passes & Leave", null, count, apply));

        filter.getItems().add(ALL);
        // Entries are the pretty forms of the status codes; refresh() turns the chosen entry back
        // into a code with toUpperCase, so the round trip holds only while Ui.pretty changes
        // nothing but letter case.
        filter.getItems().addAll(List.of("APPLIED", "RECOMMENDED", "APPROVED", "ACTIVE", "OVERDUE", "RETURNED",
                "REJECTED", "CANCELLED").stream().map(Ui::pretty).toList());
        filter.setValue(ALL);
        filter.setPrefWidth(200);
        // The listener is added after setValue(ALL), so building the screen starts no load; each
        // later selection reloads the table.
        filter.valueProperty().addListener((o, a, b) -> refresh());

        table.setItems(rows);
        table.setId("passes-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(Ui.label("No passes.", "muted"));
        table.getColumns().add(col("SOLDIER", 230, p -> p.soldier()));
        table.getColumns().add(col("TYPE", 110, p -> Ui.pretty(p.type())));
        table.getColumns().add(col("FROM", 100, p -> p.starts().toString()));
        table.getColumns().add(col("TO", 100, p -> p.ends().toString()));
        // A null destination becomes an empty string so the cell shows nothing rather than null.
        table.getColumns().add(col("DESTINATION", 140, p -> p.destination() == null ? "" : p.destination()));

        TableColumn<Pass, String> status = new TableColumn<>("STATUS");
        status.setPrefWidth(120);
        // The raw status code is the cell value; Ui.chipColumn handles how it is drawn.
        status.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        Ui.chipColumn(status);
        table.getColumns().add(status);

        TableColumn<Pass, Pass> actions = new TableColumn<>("");
        actions.setPrefWidth(250);
        actions.setSortable(false);
        // The cell value is the Pass itself, so the action cell can read its id and status.
        actions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        actions.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(Pass p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused across rows, so an empty cell must clear its graphic or it
                // would keep the previous row's buttons.
                if (empty || p == null) { setGraphic(null); return; }
                HBox box = new HBox(6);
                box.setAlignment(Pos.CENTER_RIGHT);

                // APPLIED rows can be recommended or rejected, RECOMMENDED approved or rejected,
                // APPROVED cancelled, and ACTIVE or OVERDUE marked returned; each button also
                // needs its own permission, so a row can show an empty box.
                switch (p.status()) {
                    case "APPLIED" -> {
                        addIf(box, "pass.recommend", Ui.button("Recommend", null, "small",
                                () -> run(() -> cx.app().passes.recommend(cx.session().id(), p.id()), "Recommended.")));
                        addIf(box, "pass.reject", Ui.button("Reject", null, "danger small", () -> reject(p)));
                    }
                    case "RECOMMENDED" -> {
                        addIf(box, "pass.approve", Ui.button("Approve", null, "primary small",
                                () -> run(() -> cx.app().passes.approve(cx.session().id(), p.id()), "Approved.")));
                        addIf(box, "pass.reject", Ui.button("Reject", null, "danger small", () -> reject(p)));
                    }
                    case "APPROVED" -> addIf(box, "pass.cancel", Ui.button("Cancel", null, "ghost small", () -> cancel(p)));
                    case "ACTIVE", "OVERDUE" -> addIf(box, "pass.record_return", Ui.button("Record return", null, "primary small",
                                () -> run(() -> cx.app().passes.recordReturn(cx.session().id(), p.id(), null), "Return recorded.")));
                    default -> { /* no actions on terminal states */ }
                }
                setGraphic(box);
            }
        });
        table.getColumns().add(actions);

        VBox card = new VBox(table);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(6));
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setVgrow(card, Priority.ALWAYS);

        root.getChildren().addAll(new HBox(12, filter), card);
    }

    /**
     * The button is built either way but only added when the session holds the permission.
     */
    private void addIf(HBox box, String permission, Button b) {
        if (cx.session().can(permission)) box.getChildren().add(b);
    }

    /**
     * Builds a plain text column; the function is applied whenever the table asks a cell for its
     * value.
     */
    private static TableColumn<Pass, String> col(String title, double w, Function<Pass, String> f) {
        TableColumn<Pass, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue())));
        return c;
    }

    @Override public void refresh() {
        // For example "All passes" gives null, so no status filter is sent, while "Overdue" gives
        // "OVERDUE".
        String f = ALL.equals(filter.getValue()) ? null : filter.getValue().toUpperCase();
        // The list is fetched off the UI thread; the success callback swaps the rows and updates
        // the count, and a failure goes to cx.fail with the old rows left in place.
        Async.run(() -> cx.app().passes.list(cx.session().id(), f, null), list -> {
            rows.setAll(list);
            count.setText(list.size() + (list.size() == 1 ? " pass" : " passes"));
        }, cx::fail);
    }

    /**
     * Wraps a void service call so Async has a result to pass on; the toast and reload happen only
     * if the work returns without throwing, otherwise cx.fail gets the error and the table is not
     * reloaded.
     */
    private void run(Runnable work, String message) {
        Async.run(() -> { work.run(); return true; }, ok -> { cx.toast(message); refresh(); }, cx::fail);
    }

    private void reject(Pass p) {
        TextArea reason = new TextArea();
        reason.setPrefRowCount(3);
        reason.setId("pass-reject-reason");
        // The reject call runs in the dialog's submit callback with the typed reason; only a
        // present result leads to the toast and reload.
        Optional<Boolean> ok = Dialogs.form(cx.window(), "Reject pass", p.soldier(),
                Ui.field("Reason", reason), "Reject", () -> {
            cx.app().passes.reject(cx.session().id(), p.id(), reason.getText());
            return true;
        });
        if (ok.isPresent()) { cx.toast("Pass rejected."); refresh(); }
    }

    private void cancel(Pass p) {
        // Only a confirmed dialog leads to the cancel call, which then goes through run() like the
        // other row actions.
        if (Dialogs.confirm(cx.window(), "Cancel this pass?", p.soldier() + " will not go on pass.", "Cancel pass", true))
            run(() -> cx.app().passes.cancel(cx.session().id(), p.id()), "Pass cancelled.");
    }

    private void openApply() {
        // Soldiers are loaded for the session's site first, and the whole dialog is built in the
        // success callback once they arrive.
        UUID site = cx.session().siteId();
        Async.run(() -> cx.app().personnel.list(cx.session().id(),
                new PersonnelService.Filter(null, site, null, false)), soldiers -> {
            // DISCHARGED and SUSPENDED soldiers are excluded from selection.
            var picker = new SoldierPicker(soldiers, s -> !"DISCHARGED".equals(s.status()) && !"SUSPENDED".equals(s.status()));
            ComboBox<String> type = Ui.combo(PassService.TYPES.stream().map(Ui::pretty).toList(), "Annual");
            type.setId("pass-type");
            DatePicker from = new DatePicker(LocalDate.now(AppContext.ZONE));
            from.setId("pass-from");
            // The default span runs from today to 13 days later, 14 days counting both ends.
            DatePicker to = new DatePicker(LocalDate.now(AppContext.ZONE).plusDays(13));
            to.setId("pass-to");
            from.setMaxWidth(Double.MAX_VALUE);
            to.setMaxWidth(Double.MAX_VALUE);
            TextField dest = new TextField();
            dest.setPromptText("Destination");
            GridPane g = new GridPane();
            g.setHgap(12);
            g.setVgap(12);
            g.add(Ui.field("Type", type), 0, 0);
            g.add(Ui.field("Destination", dest), 1, 0);
            g.add(Ui.field("From", from), 0, 1);
            g.add(Ui.field("To", to), 1, 1);
            VBox content = new VBox(12, picker, g);

            Optional<UUID> made = Dialogs.form(cx.window(), "New pass application", null, content, "Apply", () -> {
                // The combo holds pretty labels, so the code is found by matching each TYPES
                // entry's pretty form; no match, such as a null value, falls back to "ANNUAL".
                String code = PassService.TYPES.stream()
                        .filter(t -> Ui.pretty(t).equals(type.getValue())).findFirst().orElse("ANNUAL");
                return cx.app().passes.apply(cx.session().id(), picker.requireSelected().id(),
                        code, from.getValue(), to.getValue(), dest.getText(), null);
            });
            // Toast and reload happen only when the dialog returns the id of a new pass.
            if (made.isPresent()) { cx.toast("Application recorded."); refresh(); }
        }, cx::fail);
    }
}
