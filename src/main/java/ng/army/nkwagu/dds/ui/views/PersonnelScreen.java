/*
 * Shows the personnel roll as a filterable table and drives every change to it through dialogs.
 * Typing in the search box, or changing the status or archived filter, calls refresh, which reads
 * the filters, loads matching rows from the personnel service and swaps them into the table. Row
 * buttons and double-clicks open forms for edit, status, archive and duty history; each saves
 * through a service and then calls refresh again. Import previews a CSV before anything is
 * written, and export asks for an authenticator code before asking where to save. Ranks and
 * qualifications are fetched once, by whichever of refresh or openForm runs first, and then cached
 * in fields.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.service.ReferenceService;
import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Ui;

/**
 * Nominal roll. Live name search over a searchable table, plus create/edit with
 * qualifications, contact details behind a permission, archive, and status change - every operation
 * delegated to {@link PersonnelService}.
 */
public final class PersonnelScreen implements Screen {

    /**
     * Extra first entry of the status filter. It means no status filter; every other entry is a
     * pretty-printed status code.
     */
    private static final String ALL = "All statuses";
    /**
     * Source of the session (user id, site, permissions), the app services, the owning window and
     * the desktop host.
     */
    private final ScreenContext cx;
    private final VBox root = new VBox(18);
    private final TableView<PersonnelService.Row> table = new TableView<>();
    /**
     * Backing list of the table. Each refresh replaces its whole contents.
     */
    private final ObservableList<PersonnelService.Row> rows = FXCollections.observableArrayList();
    private final TextField search = new TextField();
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final CheckBox showArchived = new CheckBox("Show archived");
    /**
     * Row count shown in the page header. It is rewritten after every load.
     */
    private final Label count = Ui.label("", "muted");
    /**
     * Both lists start empty. They are loaded together the first time refresh or openForm finds
     * ranks empty, and are reused after that.
     */
    private List<ReferenceService.Rank> ranks = List.of();
    private List<ReferenceService.Qualification> quals = List.of();
    /**
     * Each keystroke restarts this timer, so a search runs only after 250 ms without typing rather
     * than once per character.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(250));

    public PersonnelScreen(ScreenContext cx) {
        this.cx = cx;
        build();
    }

    @Override public Node view() { return root; }

    private void build() {
        Button add = Ui.primary("Add soldier", "M12 5v14 M5 12h14", () -> openForm(null));
        add.setId("add-soldier");
        // The button is hidden without the create permission. Making it unmanaged too means it
        // takes no room in the header layout.
        add.setVisible(cx.session().can("personnel.create"));
        add.setManaged(add.isVisible());
        HBox tools = new HBox(8);
        // Import adds soldiers, so it needs the create permission as well as the import
        // permission.
        if (cx.session().can("personnel.import") && cx.session().can("personnel.create")) {
            Button imp = Ui.button("Import CSV", "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M17 8l-5-5-5 5 M12 3v12", null, this::importFlow);
            imp.setId("import-csv");
            tools.getChildren().add(imp);
        }
        if (cx.session().can("personnel.export")) {
            Button exp = Ui.button("Export", "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M7 10l5 5 5-5 M12 15V3", null, this::exportFlow);
            exp.setId("export-csv");
            tools.getChildren().add(exp);
        }
        root.getChildren().add(Ui.pageHeader("Personnel", "Nominal Roll", null, count, tools, add));

        search.setPromptText("Search name or army number");
        search.setPrefWidth(300);
        search.setId("personnel-search");
        statusFilter.getItems().add(ALL);
        statusFilter.getItems().addAll(PersonnelService.STATUSES.stream().map(Ui::pretty).toList());
        statusFilter.setValue(ALL);
        statusFilter.setPrefWidth(190);
        // Only text search is debounced. The status combo and archived checkbox call refresh at
        // once, because each change is a single event.
        debounce.setOnFinished(e -> refresh());
        search.textProperty().addListener((o, a, b) -> debounce.playFromStart());
        statusFilter.valueProperty().addListener((o, a, b) -> refresh());
        showArchived.selectedProperty().addListener((o, a, b) -> refresh());
        HBox filters = new HBox(12, search, statusFilter, showArchived);
        filters.setAlignment(Pos.CENTER_LEFT);

        table.setItems(rows);
        table.setId("personnel-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(Ui.label("No soldiers match.", "muted"));
        table.getColumns().add(col("ARMY NO.", 130, r -> r.armyNumber(), "mono"));

        // This column carries the whole row, not a string, so its cell can draw surname and other
        // names as two styled labels.
        TableColumn<PersonnelService.Row, PersonnelService.Row> nameCol = nameCol();
        table.getColumns().add(nameCol);
        table.getColumns().add(col("RANK", 90, PersonnelService.Row::rankShort, null));
        table.getColumns().add(col("UNIT / CORPS", 150, r -> join(r.unit(), r.corps()), null));
        table.getColumns().add(col("QUALIFICATIONS", 210, r -> String.join(", ", r.qualificationNames()), null));

        TableColumn<PersonnelService.Row, String> status = new TableColumn<>("STATUS");
        status.setPrefWidth(130);
        // The cell value is the status code, but the cell reads the row item itself. An archived
        // soldier therefore shows an "Archived" chip whatever their status is.
        status.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().status()));
        status.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // Cells are reused while scrolling, so an empty cell, or one with no row item,
                // must clear the previous graphic.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) { setGraphic(null); return; }
                PersonnelService.Row r = getTableRow().getItem();
                setGraphic(r.archived() ? Ui.chip("Archived", "neutral") : Ui.statusChip(r.status()));
            }
        });
        table.getColumns().add(status);

        table.getColumns().add(actionsCol());
        table.setRowFactory(tv -> {
            TableRow<PersonnelService.Row> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Double-click requires the edit permission and a non-empty row that is not
                // archived, as the edit action does.
                if (e.getClickCount() == 2 && !row.isEmpty() && cx.session().can("personnel.edit")
                        && !row.getItem().archived())
                    openForm(row.getItem());
            });
            return row;
        });

        VBox tableCard = new VBox(table);
        tableCard.getStyleClass().add("card");
        tableCard.setPadding(new javafx.geometry.Insets(6));
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setVgrow(tableCard, Priority.ALWAYS);

        root.getChildren().addAll(filters, tableCard);
    }

    /**
     * All control values and session ids are read here, before Async.run starts. The task itself
     * then works only with captured values.
     */
    @Override public void refresh() {
        UUID actor = cx.session().id();
        String query = search.getText();
        // Maps the shown label back to its code by pretty-printing each code and comparing. A null
        // code means no status filter; this covers both the ALL choice and a label that matches
        // nothing.
        String statusCode = ALL.equals(statusFilter.getValue()) ? null
                : PersonnelService.STATUSES.stream().filter(x -> Ui.pretty(x).equals(statusFilter.getValue())).findFirst().orElse(null);
        boolean archived = showArchived.isSelected();
        UUID site = cx.session().siteId();
        Async.run(() -> {
            // Lazy cache fill, done in the same task as the list so the first edit form already
            // has ranks and qualifications to show.
            if (ranks.isEmpty()) { ranks = cx.app().reference.ranks(); quals = cx.app().reference.qualifications(); }
            return cx.app().personnel.list(actor,
                    new PersonnelService.Filter(query, site, statusCode, archived)); },
            list -> {
                rows.setAll(list);
                // Singular only for exactly one row, e.g. "1 soldier", "0 soldiers", "12
                // soldiers".
                count.setText(list.size() + (list.size() == 1 ? " soldier" : " soldiers"));
            }, cx::fail);
    }

    /**
     * Builds a plain text column from a row-to-string function. With a null style the default cell
     * is kept; otherwise a custom cell also adds the given style class.
     */
    private TableColumn<PersonnelService.Row, String> col(String title, double width,
                                                          java.util.function.Function<PersonnelService.Row, String> f, String style) {
        TableColumn<PersonnelService.Row, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setCellValueFactory(x -> new javafx.beans.property.SimpleStringProperty(f.apply(x.getValue())));
        if (style != null) c.setCellFactory(x -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty); setText(empty ? null : item); getStyleClass().add(style);
            }
        });
        return c;
    }

    private TableColumn<PersonnelService.Row, PersonnelService.Row> nameCol() {
        TableColumn<PersonnelService.Row, PersonnelService.Row> c = new TableColumn<>("NAME");
        c.setPrefWidth(240);
        c.setCellValueFactory(x -> new javafx.beans.property.SimpleObjectProperty<>(x.getValue()));
        c.setCellFactory(x -> new TableCell<>() {
            @Override protected void updateItem(PersonnelService.Row item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                Label surname = Ui.label(item.surname().toUpperCase(), "h3");
                Label other = Ui.label(item.otherNames(), "secondary");
                HBox box = new HBox(7, surname, other);
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box);
            }
        });
        return c;
    }

    /**
     * Builds the unsortable column of per-row buttons. Which buttons appear is decided again on
     * each cell update from the session permissions and the row's archived flag.
     */
    private TableColumn<PersonnelService.Row, PersonnelService.Row> actionsCol() {
        TableColumn<PersonnelService.Row, PersonnelService.Row> c = new TableColumn<>("");
        c.setPrefWidth(120);
        c.setSortable(false);
        c.setCellValueFactory(x -> new javafx.beans.property.SimpleObjectProperty<>(x.getValue()));
        c.setCellFactory(x -> new TableCell<>() {
            @Override protected void updateItem(PersonnelService.Row item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setGraphic(null); return; }
                HBox box = new HBox(2); box.setAlignment(Pos.CENTER_RIGHT);
                if (cx.session().can("roster.view_history")) {
                    Button history = Ui.iconButton("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z M12 6v6l4 2",
                            "Duty history", () -> showHistory(item));
                    // Slashes in army numbers become underscores to form the node id, e.g.
                    // "NA/12/34567" gives "history-NA_12_34567".
                    history.setId("history-" + item.armyNumber().replace('/', '_'));
                    box.getChildren().add(history);
                }
                // Editing and status change are offered only for soldiers who are not archived.
                // Archive and restore share one button whose icon and label follow the current
                // state.
                if (cx.session().can("personnel.edit") && !item.archived()) {
                    Button edit = Ui.iconButton("M17 3a2.828 2.828 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z", "Edit", () -> openForm(item));
                    Button status = Ui.iconButton("M22 12h-4l-3 9L9 3l-3 9H2", "Change status", () -> openStatus(item));
                    box.getChildren().addAll(status, edit);
                }
                if (cx.session().can("personnel.archive")) {
                    Button arch = Ui.iconButton(item.archived()
                                    ? "M23 4v6h-6 M1 20v-6h6 M3.51 9a9 9 0 0 1 14.85-3.36L23 10 M1 14l4.64 4.36A9 9 0 0 0 20.49 15"
                                    : "M21 8v13H3V8 M1 3h22v5H1z M10 12h4",
                            item.archived() ? "Restore" : "Archive", () -> toggleArchive(item));
                    box.getChildren().add(arch);
                }
                setGraphic(box);
            }
        });
        return c;
    }

    /**
     * Joins unit and corps with " / ", dropping any blank or null side. For example ("Engr Bn",
     * "NAE") gives "Engr Bn / NAE", (null, "NAE") gives "NAE", ("Engr Bn", " ") gives "Engr Bn",
     * and two nulls give "".
     */
    private static String join(String a, String b) {
        if (a == null || a.isBlank()) return b == null ? "" : b;
        return (b == null || b.isBlank()) ? a : a + " / " + b;
    }

    /** The soldier's duty history with 2IC badges and workload per tour, and the total. */
    private void showHistory(PersonnelService.Row r) {
        // Loads the soldier's tours, then builds the dialog in the success callback. The total
        // workload shown in the dialog header is the sum of the per-tour loads.
        Async.run(() -> cx.app().rosters.history(cx.session().id(), r.id()), tours -> {
            VBox list = new VBox(6);
            if (tours.isEmpty()) list.getChildren().add(Ui.label("No approved duties on record yet.", "muted"));
            double total = 0;
            for (RosterService.Tour t : tours) {
                total += t.load();
                HBox row = new HBox(12,
                        Ui.label(t.from() + " to " + t.to(), "mono", "muted", "small"),
                        Ui.label(t.post(), "secondary"));
                if (t.was2ic()) row.getChildren().add(DashboardScreen.badge2ic());
                row.getChildren().addAll(Ui.spacer(), Ui.label(String.format("%.1f", t.load()), "mono", "small"));
                row.setAlignment(Pos.CENTER_LEFT);
                list.getChildren().add(row);
            }
            ScrollPane sp = new ScrollPane(list);
            // The viewport grows 30 px per tour above a 60 px base and is capped at 360. Three
            // tours give 150 px; ten or more give 360 px.
            sp.setPrefViewportHeight(Math.min(360, 60 + tours.size() * 30));
            sp.setFitToWidth(true);
            // The dialog's only action returns true, so it simply closes.
            Dialogs.form(cx.window(), "Duty history",
                    r.displayName() + " - total workload " + String.format("%.1f", total),
                    sp, "Close", () -> true);
        }, cx::fail);
    }

    // ---- import & export (files chosen by the desktop, contents delegated to the service) ----

    private void importFlow() {
        // A cancelled file chooser returns an empty Optional and ends the flow without any
        // message.
        java.util.Optional<java.nio.file.Path> file = cx.host().files().open("Choose a CSV file to import");
        if (file.isEmpty()) return;
        String text;
        // File reading errors are reported as a toast flagged as an error, and the flow stops
        // before the service is called.
        try { text = java.nio.file.Files.readString(file.get(), java.nio.charset.StandardCharsets.UTF_8); }
        catch (java.io.IOException e) { cx.host().toast("Could not read that file: " + e.getMessage(), true); return; }
        UUID site = cx.session().siteId();
        Async.run(() -> cx.app().importExport.preview(cx.session().id(), site, text),
                preview -> showImportPreview(preview, text, site), cx::fail);
    }

    private void showImportPreview(ng.army.nkwagu.dds.service.ImportExportService.Preview preview,
                                   String text, UUID site) {
        VBox content = new VBox(10);
        content.setPrefWidth(620);
        // File-level problems replace the counts and the per-line list entirely. Only the template
        // button is added after them.
        if (!preview.fileProblems().isEmpty()) {
            preview.fileProblems().forEach(m -> content.getChildren().add(Ui.wrapped(m, "danger-text")));
        } else {
            content.getChildren().add(new HBox(8,
                    Ui.chip(preview.validCount() + " ready", "ok"),
                    Ui.chip(preview.invalidCount() + " with problems",
                            preview.invalidCount() == 0 ? "neutral" : "danger")));
            VBox problems = new VBox(6);
            problems.setId("import-problems");
            int shown = 0;
            for (ng.army.nkwagu.dds.service.ImportExportService.ParsedRow r : preview.rows()) {
                // Valid rows are skipped before the counter moves, so shown ends up counting every
                // invalid row. Only the first 60 of them are listed; the post-increment keeps
                // counting past the limit.
                if (r.valid() || shown++ >= 60) continue;
                problems.getChildren().add(Ui.wrapped("Line " + r.line() + ": "
                        + String.join("; ", r.problems()), "danger-text", "small"));
            }
            if (shown > 0) {
                ScrollPane sp = new ScrollPane(problems);
                // Height is 34 px plus 22 px per invalid row, capped at 220. Two problem rows give
                // 78 px; nine or more give 220 px.
                sp.setPrefViewportHeight(Math.min(220, 34 + shown * 22));
                sp.setFitToWidth(true);
                content.getChildren().add(sp);
                content.getChildren().add(Ui.wrapped(
                        "Nothing is imported until every line is fixed in the file. Correct it and choose the file again.",
                        "hint-text"));
            }
        }
        Button template = Ui.button("Download CSV template",
                "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M7 10l5 5 5-5 M12 15V3", "ghost small", this::saveTemplate);
        content.getChildren().add(template);

        Dialogs.form(cx.window(), "Import nominal roll",
                "Columns army_number, surname, other_names and rank (for example Cpl) are required.",
                content, preview.importable() ? "Import " + preview.validCount() + " soldiers" : "Close", () -> {
                    if (!preview.importable()) return 0;
                    // The service returns the number of soldiers imported; that count drives the
                    // toast below.
                    return cx.app().importExport.importAll(cx.session().id(), site, text);
                }).ifPresent(n -> {
                    if (n > 0) { cx.toast(n + " soldiers imported."); refresh(); }
                });
    }

    private void saveTemplate() {
        // Writes a header and one sample row with CRLF line endings. The header has eleven
        // columns; the sample fills the first seven and leaves the four contact columns empty.
        cx.host().files().save("Save CSV template", "nominal-roll-template.csv").ifPresent(path -> {
            try {
                java.nio.file.Files.writeString(path,
                        "army_number,surname,other_names,rank,unit,corps,enlistment_date,phone,"
                                + "next_of_kin,next_of_kin_phone,address\r\n"
                                + "NA/12/34567,Okeke,Chinedu Emeka,Cpl,Engr Bn,NAE,2019-03-14,,,,\r\n",
                        java.nio.charset.StandardCharsets.UTF_8);
                cx.toast("Template saved.");
            } catch (java.io.IOException e) { cx.host().toast("Could not save: " + e.getMessage(), true); }
        });
    }

    /**
     * The order is fixed: the code is asked for first, then the target file. Cancelling either
     * step stops the export before the service runs.
     */
    private void exportFlow() {
        TextField code = new TextField();
        code.setId("export-code");
        code.setPromptText("6-digit code");
        java.util.Optional<String> entered = Dialogs.form(cx.window(), "Export nominal roll",
                "Contact details are never included. Exports are recorded in the audit log and need a fresh authenticator code.",
                Ui.field("Authenticator code", code), "Choose file...", code::getText);
        if (entered.isEmpty()) return;
        java.util.Optional<java.nio.file.Path> target = cx.host().files().save("Save export", "nominal-roll.csv");
        if (target.isEmpty()) return;
        UUID site = cx.session().siteId();
        Async.run(() -> {
            // The entered code goes to the service together with the session and site. The file is
            // written only after the service returns the CSV.
            String csv = cx.app().importExport.exportPersonnel(cx.session().id(), site, entered.get());
            try { java.nio.file.Files.writeString(target.get(), csv, java.nio.charset.StandardCharsets.UTF_8); }
            catch (java.io.IOException e) { throw new IllegalStateException("Could not write the file: " + e.getMessage(), e); }
            return true;
        }, ok -> cx.toast("Export saved."), cx::fail);
    }

    private void toggleArchive(PersonnelService.Row r) {
        // The action is the inverse of the row's current state. The same verb serves as dialog
        // title, button label and toast wording.
        boolean archive = !r.archived();
        String verb = archive ? "Archive" : "Restore";
        if (!Dialogs.confirm(cx.window(), verb + " " + r.displayName() + "?",
                archive ? "They will disappear from the nominal roll and rosters but their history is kept."
                        : "They will return to the nominal roll.", verb, archive)) return;
        Async.run(() -> { cx.app().personnel.setArchived(cx.session().id(), r.id(), archive); return true; },
                ok -> { cx.toast(r.displayName() + (archive ? " archived." : " restored.")); refresh(); }, cx::fail);
    }

    private void openStatus(PersonnelService.Row r) {
        // Only manual statuses are offered, and the combo preselects the soldier's current status
        // in pretty form.
        ComboBox<String> box = Ui.combo(PersonnelService.MANUAL_STATUSES.stream().map(Ui::pretty).toList(), Ui.pretty(r.status()));
        // A soldier on pass cannot have their status changed here. An info dialog points to the
        // Passes screen and nothing is saved.
        if ("ON_PASS".equals(r.status())) {
            Dialogs.info(cx.window(), "On pass", r.displayName() + " is on an active pass. "
                    + "Record the return on the Passes screen.");
            return;
        }
        Optional<Boolean> res = Dialogs.form(cx.window(), "Change status", r.displayName(),
                Ui.field("New status", box), "Save", () -> {
                    // Turns the chosen label back into its code. If nothing matches, it throws
                    // with the message "Choose a status." and setStatus is not called.
                    String code = PersonnelService.MANUAL_STATUSES.stream()
                            .filter(x -> Ui.pretty(x).equals(box.getValue())).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("Choose a status."));
                    cx.app().personnel.setStatus(cx.session().id(), r.id(), code);
                    return true;
                });
        if (res.isPresent()) { cx.toast("Status updated."); refresh(); }
    }

    private void openForm(PersonnelService.Row existing) {
        // Permissions are read once here and passed to showForm, so the loaded data and the
        // visible sections agree.
        boolean canContact = cx.session().can("personnel.view_contact");
        boolean canQuals = cx.session().can("personnel.manage_qualifications");
        Async.run(() -> {
            PersonnelService.Contact contact = null;
            List<SiteService.Site> sites = cx.app().sites.list(cx.session().id(), false);
            // Contact details are fetched only when editing and only with the view-contact
            // permission. Otherwise contact stays null and the form fields start empty.
            if (existing != null && canContact) contact = cx.app().personnel.contact(cx.session().id(), existing.id());
            if (ranks.isEmpty()) { ranks = cx.app().reference.ranks(); quals = cx.app().reference.qualifications(); }
            // Contact goes at index 0 and sites at index 1. The success callback casts them back
            // in that same order.
            return new Object[]{contact, sites}; },
            loaded -> showForm(existing, (PersonnelService.Contact) loaded[0],
                    (List<SiteService.Site>) loaded[1], canContact, canQuals), cx::fail);
    }

    private void showForm(PersonnelService.Row r, PersonnelService.Contact contact,
                          List<SiteService.Site> sites, boolean canContact, boolean canQuals) {
        TextField army = new TextField(r == null ? "" : r.armyNumber());
        army.setId("f-army");
        army.setPromptText("e.g. NA/12/34567");
        TextField surname = new TextField(r == null ? "" : r.surname());
        surname.setId("f-surname");
        TextField other = new TextField(r == null ? "" : r.otherNames());
        other.setId("f-other");
        ComboBox<ReferenceService.Rank> rank = Ui.combo(ranks,
                r == null ? ranks.get(0) : ranks.stream().filter(x -> x.id() == r.rankId()).findFirst().orElse(null));
        rank.setId("f-rank");
        TextField unit = new TextField(r == null || r.unit() == null ? "" : r.unit());
        TextField corps = new TextField(r == null || r.corps() == null ? "" : r.corps());
        // The session's site is the default. orElse evaluates sites.get(0) eagerly, so the site
        // list must not be empty even when a match exists.
        SiteService.Site current = sites.stream().filter(s -> s.id().equals(cx.session().siteId())).findFirst().orElse(sites.get(0));
        ComboBox<SiteService.Site> home = Ui.combo(sites,
                r == null ? current : sites.stream().filter(s -> s.id().equals(r.homeSiteId())).findFirst().orElse(current));
        ComboBox<SiteService.Site> now = Ui.combo(sites,
                r == null ? current : sites.stream().filter(s -> s.id().equals(r.currentSiteId())).findFirst().orElse(current));
        DatePicker enlisted = new DatePicker(r == null ? null : r.enlisted());
        enlisted.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = twoColumn();
        grid.add(Ui.field("Army number", army), 0, 0);
        grid.add(Ui.field("Rank", rank), 1, 0);
        grid.add(Ui.field("Surname", surname), 0, 1);
        grid.add(Ui.field("Other names", other), 1, 1);
        grid.add(Ui.field("Unit", unit), 0, 2);
        grid.add(Ui.field("Corps", corps), 1, 2);
        grid.add(Ui.field("Home site", home), 0, 3);
        grid.add(Ui.field("Current site", now), 1, 3);
        grid.add(Ui.field("Date of enlistment", enlisted), 0, 4);

        VBox content = new VBox(14, grid);

        // One checkbox per qualification, carrying the qualification id as user data.
        Set<CheckBox> qualBoxes = new HashSet<>();
        // Without the qualification permission no checkboxes exist. The saved input then carries
        // null for qualifications rather than an empty set.
        if (canQuals) {
            FlowPane flow = new FlowPane(14, 8);
            for (ReferenceService.Qualification q : quals) {
                CheckBox cb = new CheckBox(q.name());
                // The user data holds the qualification id, which the save action casts back to
                // Integer.
                cb.setUserData(q.id());
                cb.setSelected(r != null && r.qualificationIds().contains(q.id()));
                qualBoxes.add(cb);
                flow.getChildren().add(cb);
            }
            content.getChildren().add(Ui.field("Qualifications", flow));
        }

        // The contact fields are always created so the save action can refer to them. They are
        // added to the form only when canContact is true.
        TextField phone = new TextField(contact == null || contact.phone() == null ? "" : contact.phone());
        TextField nokName = new TextField(contact == null || contact.nextOfKinName() == null ? "" : contact.nextOfKinName());
        TextField nokPhone = new TextField(contact == null || contact.nextOfKinPhone() == null ? "" : contact.nextOfKinPhone());
        TextArea address = new TextArea(contact == null || contact.address() == null ? "" : contact.address());
        address.setPrefRowCount(2);
        if (canContact) {
            GridPane cg = twoColumn();
            cg.add(Ui.field("Phone", phone), 0, 0);
            cg.add(Ui.field("Next of kin", nokName), 1, 0);
            cg.add(Ui.field("Next of kin phone", nokPhone), 0, 1);
            cg.add(Ui.field("Address", address), 1, 1);
            content.getChildren().addAll(Ui.divider(), Ui.label("CONTACT DETAILS (ENCRYPTED)", "eyebrow"), cg);
        }

        content.setPrefWidth(620);
        Optional<UUID> saved = Dialogs.form(cx.window(),
                r == null ? "Add soldier" : "Edit soldier",
                r == null ? "Add a soldier to the nominal roll." : r.displayName(),
                content, r == null ? "Add" : "Save", () -> {
                    // Runs when the user saves: reads every control and builds the service input.
                    // Contact is null without the contact permission.
                    Set<Integer> qs = new HashSet<>();
                    qualBoxes.stream().filter(CheckBox::isSelected).forEach(cb -> qs.add((Integer) cb.getUserData()));
                    PersonnelService.Contact ct = canContact
                            ? new PersonnelService.Contact(phone.getText(), nokName.getText(), nokPhone.getText(), address.getText()) : null;
                    LocalDate d = enlisted.getValue();
                    PersonnelService.Input in = new PersonnelService.Input(army.getText(), surname.getText(), other.getText(),
                            rank.getValue().id(), unit.getText(), corps.getText(), home.getValue().id(),
                            now.getValue().id(), d, ct, canQuals ? qs : null);
                    // Create returns the new soldier's id. Update returns nothing, so the existing
                    // id is returned instead, giving both paths the same result type.
                    if (r == null) return cx.app().personnel.create(cx.session().id(), in);
                    cx.app().personnel.update(cx.session().id(), r.id(), in);
                    return r.id();
                });
        if (saved.isPresent()) {
            cx.toast(r == null ? "Soldier added." : "Changes saved.");
            refresh();
        }
    }

    /**
     * Two columns of 50% each. The same constraints object is added twice, so both columns share
     * one width rule.
     */
    private static GridPane twoColumn() {
        GridPane g = new GridPane();
        g.setHgap(14);
        g.setVgap(12);
        ColumnConstraints c = new ColumnConstraints();
        c.setPercentWidth(50);
        g.getColumnConstraints().addAll(c, c);
        return g;
    }
}
