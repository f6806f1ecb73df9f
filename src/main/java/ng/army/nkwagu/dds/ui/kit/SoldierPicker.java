/*
 * Lets a user pick one soldier row from a list that is narrowed twice. The caller's eligibility
 * predicate is applied once at construction, and a search field then filters that snapshot live by
 * replacing the FilteredList's predicate. The cell factory renders each row with the name on the
 * left and the army number on the right. Callers read the choice through selected or
 * requireSelected.
 */
package ng.army.nkwagu.dds.ui.kit;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.PersonnelService;

/**
 * Searchable soldier picker: a search field over a styled list showing
 * Rank + SURNAME Other names + army number, filtered by a caller predicate
 * (e.g. only eligible soldiers).
 */
public final class SoldierPicker extends VBox {

    private final ListView<PersonnelService.Row> list = new ListView<>();
    private final TextField search = new TextField();
    /**
     * Wraps a new list of the eligible rows built at construction; only its predicate changes
     * afterwards, so later changes to the caller's list are not seen.
     */
    private final FilteredList<PersonnelService.Row> filtered;

    public SoldierPicker(List<PersonnelService.Row> soldiers,
                         Predicate<PersonnelService.Row> eligible) {
        super(8);
        this.filtered = new FilteredList<>(FXCollections.observableArrayList(
                soldiers.stream().filter(eligible).toList()));

        search.setPromptText("Search name or army number");
        search.setId("picker-search");
        search.textProperty().addListener((o, a, q) -> {
            // Matches a trimmed, case-insensitive substring against surname, other names or army
            // number, so typing 12 keeps any row whose army number contains 12. A blank query
            // clears the filter.
            String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
            filtered.setPredicate(r -> needle.isEmpty()
                    || r.surname().toLowerCase(Locale.ROOT).contains(needle)
                    || r.otherNames().toLowerCase(Locale.ROOT).contains(needle)
                    || r.armyNumber().toLowerCase(Locale.ROOT).contains(needle));
        });

        list.setItems(filtered);
        list.setId("picker-list");
        list.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        list.setPrefHeight(200);
        list.getStyleClass().add("card-raised");
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(PersonnelService.Row r, boolean empty) {
                super.updateItem(r, empty);
                // Cells are reused, so empty ones must clear their graphic or they would keep
                // showing an earlier soldier.
                if (empty || r == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label name = Ui.label(r.rankShort() + " " + r.surname().toUpperCase() + " "
                        + r.otherNames(), "secondary");
                Label no = Ui.label(r.armyNumber(), "mono", "muted", "small");
                // The spacer between the two labels pushes the army number to the right edge.
                HBox box = new HBox(10, name, Ui.spacer(), no);
                box.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(box, Priority.ALWAYS);
                setGraphic(box);
                setText(null);
            }
        });

        getChildren().addAll(search, list);
    }

    /** The selected soldier, or null. */
    public PersonnelService.Row selected() {
        return list.getSelectionModel().getSelectedItem();
    }

    /** The selected soldier; throws with a friendly message when none chosen. */
    public PersonnelService.Row requireSelected() {
        var r = selected();
        if (r == null) throw new IllegalArgumentException("Choose a soldier from the list.");
        return r;
    }

    public void select(PersonnelService.Row r) {
        list.getSelectionModel().select(r);
    }
}
