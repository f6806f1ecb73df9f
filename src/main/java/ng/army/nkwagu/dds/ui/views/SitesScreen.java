/*
 * Builds a JavaFX screen with a table of sites showing name, type, LGA, personnel count,
 * roster-approval mode and a per-row action cell. The constructor lays out the header and the
 * table once. refresh loads the site list through Async.run, fills the shared rows list, stores
 * the active sites in the session and updates the count label. openForm builds an add or edit
 * dialog, turns the chosen label back into a mode code, calls the site service, and on success
 * shows a toast and calls refresh again. Session permission checks decide whether the add and edit
 * controls appear.
 */
package ng.army.nkwagu.dds.ui.views;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Sites & Outposts: lists the sites and lets them be added or edited. */
public final class SitesScreen implements Screen {

    /**
     * These two labels are what the combo box shows; openForm maps LOCAL back to the code "LOCAL"
     * and any other choice to "ESCALATE_TO_HQ".
     */
    private static final String LOCAL = "Approved locally by the outpost commander";
    private static final String ESCALATE = "Escalated to HQ for approval";

    private final ScreenContext cx;
    private final VBox root = new VBox(16);
    private final TableView<SiteService.Site> table = new TableView<>();
    /**
     * rows is the table's backing list, and refresh replaces its contents with setAll, so the
     * table follows each reload without being given new items.
     */
    private final ObservableList<SiteService.Site> rows = FXCollections.observableArrayList();
    private final Label count = Ui.label("", "muted");

    public SitesScreen(ScreenContext cx) {
        this.cx = cx;
        Button add = Ui.primary("Add outpost", "M12 5v14 M5 12h14", () -> openForm(null));
        add.setId("add-site");
        add.setVisible(cx.session().can("site.create"));
        // Managed follows visibility so that a hidden button takes no space in the header. This is
        // set only once, in the constructor.
        add.setManaged(add.isVisible());
        root.getChildren().add(Ui.pageHeader("Organisation", "Sites & Outposts", null, count, add));

        table.setItems(rows);
        table.setId("sites-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(Ui.label("No sites.", "muted"));
        table.getColumns().add(col("SITE", 260, SiteService.Site::name));
        TableColumn<SiteService.Site, String> type = new TableColumn<>("TYPE");
        type.setPrefWidth(130);
        type.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().type()));
        Ui.chipColumn(type); table.getColumns().add(type);
        table.getColumns().add(col("LGA", 140, s -> s.lga() == null ? "" : s.lga()));
        table.getColumns().add(col("PERSONNEL", 100, s -> String.valueOf(s.personnelCount())));
        TableColumn<SiteService.Site, String> mode = new TableColumn<>("ROSTER APPROVAL");
        mode.setPrefWidth(200);
        mode.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().approvalMode()));
        Ui.chipColumn(mode); table.getColumns().add(mode);
        TableColumn<SiteService.Site, SiteService.Site> act = new TableColumn<>("");
        act.setPrefWidth(110); act.setSortable(false);
        // The cell value is the whole Site, so the action cell can read active() and pass the same
        // object to openForm.
        act.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        act.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(SiteService.Site s, boolean empty) {
                super.updateItem(s, empty);
                // Table cells are reused, so an empty cell must clear its graphic or it would keep
                // buttons from another row.
                if (empty || s == null) { setGraphic(null); return; }
                HBox box = new HBox(4);
                box.setAlignment(Pos.CENTER_RIGHT);
                if (!s.active()) box.getChildren().add(Ui.chip("Inactive", "neutral"));
                // Permission is checked on each cell update rather than once, so the edit icon
                // depends on the session at the time the row is drawn.
                if (cx.session().can("site.edit")) box.getChildren().add(Ui.iconButton(
                        "M17 3a2.828 2.828 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z", "Edit", () -> openForm(s)));
                setGraphic(box);
            }
        });
        table.getColumns().add(act);
        VBox card = new VBox(table); card.getStyleClass().add("card"); card.setPadding(new Insets(6));
        VBox.setVgrow(table, Priority.ALWAYS); VBox.setVgrow(card, Priority.ALWAYS);
        root.getChildren().add(card);
    }

    @Override public Node view() { return root; }

    private static TableColumn<SiteService.Site, String> col(String title, double w,
                                                             Function<SiteService.Site, String> f) {
        TableColumn<SiteService.Site, String> c = new TableColumn<>(title); c.setPrefWidth(w);
        // Each request wraps the function's result in a new property, so the cell shows a snapshot
        // string that is not bound to the Site.
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue()))); return c;
    }

    @Override
    public void refresh() {
        Async.run(() -> cx.app().sites.list(cx.session().id(), true), list -> {
            rows.setAll(list);
            // The table keeps every returned site, including inactive ones marked by a chip, but
            // the session receives only the active ones.
            cx.session().setSites(list.stream().filter(SiteService.Site::active).toList());
            // For example, 1 gives "1 site", while 0 and 3 give "0 sites" and "3 sites".
            count.setText(list.size() + (list.size() == 1 ? " site" : " sites"));
        }, cx::fail);
    }

    private void openForm(SiteService.Site s) {
        TextField name = new TextField(s == null ? "" : s.name()); name.setId("site-name");
        TextField lga = new TextField(s == null || s.lga() == null ? "" : s.lga());
        ComboBox<String> mode = Ui.combo(List.of(ESCALATE, LOCAL),
                s != null && "LOCAL".equals(s.approvalMode()) ? LOCAL : ESCALATE);
        mode.setId("site-mode");
        // New sites default to active. For edits where the checkbox stays hidden, it still holds
        // s.active(), so update sends the unchanged flag.
        CheckBox active = new CheckBox("Active"); active.setSelected(s == null || s.active());

        VBox content = new VBox(12, Ui.field("Name", name), Ui.field("Local government area", lga),
                Ui.field("Roster approval", mode));
        // The active toggle is offered only when editing a site whose type is not "CANTONMENT_HQ".
        if (s != null && !"CANTONMENT_HQ".equals(s.type())) content.getChildren().add(active);

        Optional<Boolean> ok = Dialogs.form(cx.window(), s == null ? "Add outpost" : "Edit " + s.name(),
                "Outposts can approve their own rosters or send them to HQ.", content,
                s == null ? "Add" : "Save", () -> {
            String m = LOCAL.equals(mode.getValue()) ? "LOCAL" : "ESCALATE_TO_HQ";
            if (s == null) cx.app().sites.createOutpost(cx.session().id(), name.getText(), lga.getText(), m);
            else cx.app().sites.update(cx.session().id(), s.id(), name.getText(), lga.getText(), m, active.isSelected());
            return true;
        });
        // A present result means the form's action ran; reloading shows the change and also
        // refreshes the session's site list.
        if (ok.isPresent()) { cx.toast("Saved."); refresh(); }
    }
}
