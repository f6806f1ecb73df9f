/*
 * Builds a two-tab screen for the duty posts and permanent appointments of the session's site,
 * with a side panel that lists the relief pool of whichever appointment is selected. refresh
 * fetches ranks, qualifications, posts and appointments through Async, then replaces the two
 * observable lists the tables show. It keeps the rank and qualification lists in fields, and the
 * band and needs columns and the post form read them later. Each action (retire or restore,
 * relieve, appoint, add or remove relief, create or edit a post) calls a posts service method with
 * the session id, then reloads either the whole screen or only the relief panel. Buttons and row
 * actions appear only when the session's permission check for the named capability passes.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.service.PostService;
import ng.army.nkwagu.dds.service.ReferenceService;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.SoldierPicker;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Posts catalogue and permanent appointments, with the relief pool beside the appointment it backs up. */
public final class PostsScreen implements Screen {

    /**
     * Supplies the session (id, site and permission checks), the app services, the owning window,
     * toasts and the failure handler that every Async call here reports to.
     */
    private final ScreenContext cx;
    private final VBox root = new VBox(16);

    // posts
    private final TableView<PostService.Post> postTable = new TableView<>();
    /**
     * Backing list for postTable; refresh replaces its contents wholesale. loadRelief and
     * openAppoint search it, so they see only the posts from the last refresh, with retired ones
     * included only when showRetired was ticked.
     */
    private final ObservableList<PostService.Post> posts = FXCollections.observableArrayList();
    // appointments
    private final TableView<PostService.Appointment> apptTable = new TableView<>();
    private final ObservableList<PostService.Appointment> appts = FXCollections.observableArrayList();
    /**
     * Holds no state of its own: renderRelief clears it and rebuilds it on each call.
     */
    private final VBox reliefBox = new VBox(8);

    /**
     * Each toggle reruns refresh, which passes the new checkbox state to the posts list call.
     */
    private final CheckBox showRetired = new CheckBox("Show retired posts");
    private final Label count = Ui.label("", "muted");

    /**
     * Starts empty so the tables can render before the first load: band then shows raw seniority
     * numbers and needs shows no qualifications until refresh fills both lists.
     */
    private List<ReferenceService.Rank> ranks = List.of();
    private List<ReferenceService.Qualification> quals = List.of();

    /**
     * build only creates the node tree and loads no data, so both tables stay empty until refresh
     * runs.
     */
    public PostsScreen(ScreenContext cx) {
        this.cx = cx;
        build();
    }

    @Override public Node view() { return root; }

    private void build() {
        Button add = Ui.primary("New post", "M12 5v14 M5 12h14", () -> openPostForm(null));
        add.setId("add-post");
        // setManaged follows visibility so a hidden button also takes no layout space in the
        // header.
        add.setVisible(cx.session().can("post.create"));
        add.setManaged(add.isVisible());

        root.getChildren().add(Ui.pageHeader("Operations", "Duty Posts", null, count, add));

        // Both tab builders run here, once, so their columns and listeners are attached a single
        // time.
        TabPane tabs = new TabPane(new Tab("Posts", postsTab()), new Tab("Permanent appointments", appointmentsTab()));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setId("posts-tabs");
        VBox.setVgrow(tabs, Priority.ALWAYS);
        root.getChildren().add(tabs);
    }

    // ------------------------------------------------------------------ posts

    private Node postsTab() {
        showRetired.selectedProperty().addListener((o, a, b) -> refresh());

        postTable.setItems(posts);
        postTable.setId("posts-table");
        postTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        postTable.setPlaceholder(Ui.label("No duty posts yet. Create the first one.", "muted"));

        postTable.getColumns().add(text("CODE", 90, PostService.Post::code, "mono"));
        postTable.getColumns().add(text("POST", 220, PostService.Post::name, null));
        TableColumn<PostService.Post, String> mode = new TableColumn<>("MODE");
        // Shows the raw mode value; chipColumn gives the cells their chip rendering.
        mode.setPrefWidth(120); mode.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().mode()));
        Ui.chipColumn(mode);
        postTable.getColumns().add(mode);
        postTable.getColumns().add(text("STRENGTH", 90, p -> String.valueOf(p.strength()), null));
        postTable.getColumns().add(text("SHIFT", 80, PostService.Post::shift, null));
        postTable.getColumns().add(text("RANK BAND", 130, this::band, null));
        postTable.getColumns().add(text("NEEDS", 190, this::needs, null));
        // Always two decimals, for example a difficulty of 1.25 shows as "1.25" and 0.1 as "0.10".
        postTable.getColumns().add(text("WEIGHT", 80, p -> String.format("%.2f", p.difficulty()), null));

        TableColumn<PostService.Post, PostService.Post> actions = new TableColumn<>("");
        actions.setPrefWidth(130); actions.setSortable(false);
        // The cell value is the whole row, so the action cell can read its active flag, name and
        // id.
        actions.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        actions.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(PostService.Post p, boolean empty) {
                super.updateItem(p, empty);
                // Cells are reused as rows scroll or change, so an empty row must clear its
                // graphic or it would keep a previous row's buttons.
                if (empty || p == null) { setGraphic(null); return; }
                HBox box = new HBox(2);
                box.setAlignment(Pos.CENTER_RIGHT);
                if (!p.active()) box.getChildren().add(Ui.chip("Retired", "neutral"));
                // Edit appears only for active posts; a retired post shows a Retired chip and,
                // with archive permission, only the Restore button.
                if (cx.session().can("post.edit") && p.active()) {
                    box.getChildren().add(Ui.iconButton("M17 3a2.828 2.828 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z",
                            "Edit", () -> openPostForm(p)));
                }
                if (cx.session().can("post.archive")) {
                    // One button toggles the state: Retire on an active post, Restore on a retired
                    // one, and both go through toggleActive, which inverts the flag.
                    box.getChildren().add(Ui.iconButton(p.active() ? "M21 8v13H3V8 M1 3h22v5H1z M10 12h4"
                            : "M23 4v6h-6 M1 20v-6h6 M3.51 9a9 9 0 0 1 14.85-3.36L23 10 M1 14l4.64 4.36A9 9 0 0 0 20.49 15",
                            p.active() ? "Retire" : "Restore", () -> toggleActive(p)));
                }
                setGraphic(box);
            }
        });
        postTable.getColumns().add(actions);

        HBox bar = new HBox(12, showRetired);
        return new VBox(12, bar, tableCard(postTable));
    }

    /** The seniority band a post accepts, in words. */
    private String band(PostService.Post p) {
        // A null bound means unbounded. For example, no minimum and a maximum whose rank short
        // name is X gives "Any – X"; both null gives "Any rank".
        String lo = rankName(p.minSeniority());
        String hi = rankName(p.maxSeniority());
        if (lo == null && hi == null) return "Any rank";
        return (lo == null ? "Any" : lo) + " – " + (hi == null ? "Any" : hi);
    }

    private String rankName(Integer seniority) {
        if (seniority == null) return null;
        // Returns the short name of the first rank with that seniority. If ranks are not loaded
        // yet or none match, the number itself is shown, so 7 becomes "7". Returns null only for
        // null input.
        return ranks.stream().filter(r -> r.seniority() == seniority).map(ReferenceService.Rank::shortName)
                .findFirst().orElse(String.valueOf(seniority));
    }

    private String needs(PostService.Post p) {
        // Builds a comma list in a fixed order: officer, NCO count, 2IC, armed, then qualification
        // names in the post's id order. For example, officer with minNcos 2 and armed gives
        // "Officer, 2 NCO, Armed". Ids with no loaded qualification are skipped.
        List<String> parts = new java.util.ArrayList<>();
        if (p.requiresOfficer()) parts.add("Officer");
        if (p.minNcos() > 0) parts.add(p.minNcos() + " NCO");
        if (p.requires2ic()) parts.add("2IC");
        if (p.armed()) parts.add("Armed");
        p.qualificationIds().forEach(id -> quals.stream().filter(q -> q.id() == id).findFirst()
                .ifPresent(q -> parts.add(q.name())));
        return String.join(", ", parts);
    }

    // ----------------------------------------------------------- appointments

    private Node appointmentsTab() {
        apptTable.setItems(appts);
        apptTable.setId("appointments-table");
        apptTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        apptTable.setPlaceholder(Ui.label("No permanent appointments.", "muted"));

        apptTable.getColumns().add(textA("POST", 140, PostService.Appointment::postName));
        TableColumn<PostService.Appointment, PostService.Appointment> holder = new TableColumn<>("HOLDER");
        holder.setPrefWidth(250);
        holder.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        holder.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(PostService.Appointment a, boolean empty) {
                super.updateItem(a, empty);
                if (empty || a == null) { setGraphic(null); return; }
                // Stacks the holder name, with a 2IC badge when is2ic is set, over the army number
                // and, when present, the order reference after a middle dot.
                HBox name = new HBox(6, Ui.label(a.holder(), "secondary"));
                if (a.is2ic()) name.getChildren().add(DashboardScreen.badge2ic());
                name.setAlignment(Pos.CENTER_LEFT);
                setGraphic(new VBox(1, name, Ui.label(a.armyNumber()
                        + (a.orderRef() == null ? "" : "  ·  " + a.orderRef()), "mono", "muted", "small")));
            }
        });
        apptTable.getColumns().add(holder);
        // LocalDate.toString gives the ISO year-month-day form.
        apptTable.getColumns().add(textA("SINCE", 100, a -> a.from().toString()));
        TableColumn<PostService.Appointment, String> st = new TableColumn<>("STATUS");
        st.setPrefWidth(110); st.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().holderStatus()));
        Ui.chipColumn(st);
        apptTable.getColumns().add(st);

        TableColumn<PostService.Appointment, PostService.Appointment> act = new TableColumn<>("");
        act.setPrefWidth(100); act.setMinWidth(100); act.setSortable(false);
        act.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        act.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(PostService.Appointment a, boolean empty) {
                super.updateItem(a, empty);
                // Permission is checked on every cell update; without it each row shows no Relieve
                // button.
                if (empty || a == null || !cx.session().can("post.manage_permanent")) { setGraphic(null); return; }
                setGraphic(Ui.button("Relieve", null, "danger small", () -> relieve(a)));
            }
        });
        apptTable.getColumns().add(act);

        // Finds the selected appointment's post in the loaded posts. If it is not there, for
        // example a retired post while showRetired is off, null reaches loadRelief, which does
        // nothing, so the panel keeps its previous content. Clearing the selection also leaves the
        // panel unchanged.
        apptTable.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            if (b != null) loadRelief(posts.stream().filter(p -> p.id().equals(b.postId())).findFirst().orElse(null));
        });

        Button appoint = Ui.primary("Appoint soldier", "M12 5v14 M5 12h14", this::openAppoint);
        appoint.setId("appoint");
        appoint.setVisible(cx.session().can("post.manage_permanent"));
        appoint.setManaged(appoint.isVisible());

        VBox tableCard = tableCard(apptTable);
        VBox left = new VBox(12, new HBox(appoint), tableCard);
        VBox.setVgrow(tableCard, Priority.ALWAYS);
        HBox.setHgrow(left, Priority.ALWAYS);

        reliefBox.getStyleClass().add("card");
        reliefBox.setPadding(new Insets(16));
        reliefBox.setPrefWidth(330);
        reliefBox.setMinWidth(300);
        reliefBox.setAlignment(Pos.TOP_LEFT);
        // Shows the placeholder prompt until an appointment is selected.
        renderRelief(null, List.of());

        return new HBox(16, left, reliefBox);
    }

    /**
     * Rebuilds the panel in order: heading, then either the prompt (null post) or the post name,
     * an empty-pool note, and one row per member in the order the service returns them. Each row
     * shows priority, name, army number, a status chip and, with permission, a remove button. The
     * add button comes last.
     */
    private void renderRelief(PostService.Post post, List<PostService.ReliefMember> pool) {
        reliefBox.getChildren().clear();
        reliefBox.getChildren().add(Ui.label("RELIEF POOL", "eyebrow"));
        if (post == null) {
            reliefBox.getChildren().add(Ui.wrapped("Select an appointment to see who covers for the holder "
                    + "when they are away.", "muted"));
            return;
        }
        reliefBox.getChildren().add(Ui.label(post.name(), "h3"));
        // An empty pool still gets the Add relief button below it when the session has permission.
        if (pool.isEmpty()) {
            reliefBox.getChildren().add(Ui.wrapped("No relief nominated. If the holder is unavailable the post "
                    + "is reported as unfilled.", "muted"));
        }
        for (PostService.ReliefMember m : pool) {
            Label prio = Ui.label(String.valueOf(m.priority()), "accent-text", "h3");
            HBox row = new HBox(10, prio, new VBox(0, Ui.label(m.name(), "secondary"),
                    Ui.label(m.armyNumber(), "mono", "muted", "small")), Ui.spacer(), Ui.statusChip(m.status()));
            row.setAlignment(Pos.CENTER_LEFT);
            if (cx.session().can("post.manage_relief_pool")) {
                row.getChildren().add(Ui.iconButton("M18 6L6 18 M6 6l12 12", "Remove", () -> removeRelief(post, m)));
            }
            reliefBox.getChildren().add(row);
        }
        if (cx.session().can("post.manage_relief_pool")) {
            Button addRelief = Ui.button("Add relief", "M12 5v14 M5 12h14", null, () -> addRelief(post));
            addRelief.setId("add-relief");
            reliefBox.getChildren().add(addRelief);
        }
    }

    // ------------------------------------------------------------------- data

    private static List<PostService.Post> castPosts(Object o) { return (List<PostService.Post>) o; }

    /**
     * Recovers the typed list from the Object array that refresh's first lambda returns, relying
     * on the slot order set there.
     */
    private static List<PostService.Appointment> castAppts(Object o) { return (List<PostService.Appointment>) o; }

    @Override
    public void refresh() {
        // The session values and checkbox state are read here, before Async.run, and captured for
        // the lambda.
        UUID actor = cx.session().id();
        UUID site = cx.session().siteId();
        boolean retired = showRetired.isSelected();
        Async.run(() -> {
            ranks = cx.app().reference.ranks();
            quals = cx.app().reference.qualifications();
            // Slot 0 holds the posts and slot 1 the appointments; castPosts and castAppts read
            // them by these positions.
            return new Object[]{
                    cx.app().posts.list(actor, site, retired),
                    cx.app().posts.appointments(actor, site, true)};
        }, r -> {
            posts.setAll(castPosts(r[0]));
            appts.setAll(castAppts(r[1]));
            // One post reads "1 post"; any other count, zero included, gets "posts".
            count.setText(posts.size() + (posts.size() == 1 ? " post" : " posts"));
            // Resets the panel, because the appointment that was selected may no longer be among
            // the reloaded rows.
            renderRelief(null, List.of());
            // Forces cells to redraw so band and needs pick up the newly loaded ranks and
            // qualifications even when the post rows themselves are unchanged.
            postTable.refresh();
        }, cx::fail);
    }

    private void loadRelief(PostService.Post post) {
        // Guards against the failed post lookup in the selection listener.
        if (post == null) return;
        Async.run(() -> cx.app().posts.reliefPool(cx.session().id(), post.id()),
                pool -> renderRelief(post, pool), cx::fail);
    }

    // ------------------------------------------------------------ operations

    private void toggleActive(PostService.Post p) {
        // retire is the current active flag; setActive receives its negation, so one method
        // handles both directions.
        boolean retire = p.active();
        // Cancelling the confirmation returns before any service call.
        if (!Dialogs.confirm(cx.window(),
                (retire ? "Retire " : "Restore ") + p.name() + "?",
                retire ? "It will no longer be filled on new rosters. Past rosters are not affected."
                        : "It will be filled on new rosters again.", retire ? "Retire" : "Restore", retire)) return;
        // setActive's result is not used; the lambda returns true so Async has a value to hand on.
        Async.run(() -> { cx.app().posts.setActive(cx.session().id(), p.id(), !retire); return true; },
                ok -> { cx.toast(p.name() + (retire ? " retired." : " restored.")); refresh(); }, cx::fail);
    }

    private void relieve(PostService.Appointment a) {
        // Defaults to today; the picked date is passed to relieve as the effective date.
        DatePicker when = new DatePicker(LocalDate.now());
        when.setMaxWidth(Double.MAX_VALUE);
        // The form runs the lambda when the user submits; the screen refreshes and toasts only
        // when the form yields a result.
        Optional<Boolean> r = Dialogs.form(cx.window(), "Relieve " + a.holder(), "From " + a.postName(),
                Ui.field("Effective date", when), "Relieve",
                () -> { cx.app().posts.relieve(cx.session().id(), a.id(), when.getValue()); return true; });
        if (r.isPresent()) { cx.toast("Appointment ended."); refresh(); }
    }

    private void removeRelief(PostService.Post post, PostService.ReliefMember m) {
        // After a removal only the relief panel reloads; the tables are left as they are.
        Async.run(() -> { cx.app().posts.removeRelief(cx.session().id(), post.id(), m.personnelId()); return true; },
                ok -> loadRelief(post), cx::fail);
    }

    private void addRelief(PostService.Post post) {
        // Fetches the site's soldiers with status AVAILABLE before the picker opens, and the
        // picker's filter then accepts every one of them.
        Async.run(() -> cx.app().personnel.list(cx.session().id(),
                        new PersonnelService.Filter(null, cx.session().siteId(), "AVAILABLE", false)), soldiers -> {
            SoldierPicker picker = new SoldierPicker(soldiers, s -> true);

            // Priority ranges from 1 to 20 and starts at 1; per its label, 1 is called first.
            Spinner<Integer> prio = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 20, 1));
            prio.setEditable(true);
            VBox content = new VBox(12, picker, Ui.field("Priority (1 = first call)", prio));
            Optional<Boolean> r = Dialogs.form(cx.window(), "Add relief for " + post.name(), null,
                    content, "Add", () -> {
                // The chosen soldier comes from picker.requireSelected and the priority from the
                // spinner's current value.
                cx.app().posts.addRelief(cx.session().id(), post.id(),
                        picker.requireSelected().id(), prio.getValue());
                return true;
            });
            // On success only the relief pool reloads, not the tables.
            if (r.isPresent()) loadRelief(post);
        }, cx::fail);
    }

    private void openAppoint() {
        // Candidates are active posts whose mode is not ROTATIONAL, taken from the loaded list, so
        // retired posts stay out even when they are shown.
        List<PostService.Post> candidates = posts.stream()
                .filter(p -> p.active() && !"ROTATIONAL".equals(p.mode())).toList();
        // Stops with a message before any personnel are loaded when no post qualifies.
        if (candidates.isEmpty()) {
            Dialogs.info(cx.window(), "No permanent posts", "Create a post with mode Permanent or Hybrid first.");
            return;
        }
        Async.run(() -> cx.app().personnel.list(cx.session().id(),
                new PersonnelService.Filter(null, cx.session().siteId(), null, false)), soldiers -> {
            // Preselects the first candidate so the post combo starts with a value.
            ComboBox<PostService.Post> post = Ui.combo(candidates, candidates.get(0));
            post.setId("appoint-post");
            SoldierPicker picker = new SoldierPicker(soldiers, s -> !"DISCHARGED".equals(s.status()));
            CheckBox twoIc = new CheckBox("Second-in-command of this post");
            DatePicker from = new DatePicker(LocalDate.now());
            from.setMaxWidth(Double.MAX_VALUE);
            TextField order = new TextField(); order.setPromptText("e.g. Standing Order 12/26");
            GridPane g = grid2();
            g.add(Ui.field("Effective from", from), 0, 0);
            g.add(Ui.field("Standing order", order), 1, 0);
            VBox content = new VBox(12, Ui.field("Post", post), picker, twoIc, g);
            Optional<Boolean> r = Dialogs.form(cx.window(), "Appoint soldier",
                    "Permanent appointees are never rotated.", content, "Appoint", () -> {
                // The order text is passed as typed, empty included.
                cx.app().posts.appoint(cx.session().id(), post.getValue().id(),
                        picker.requireSelected().id(), twoIc.isSelected(), from.getValue(), order.getText());
                return true;
            });
            if (r.isPresent()) { cx.toast("Appointment recorded."); refresh(); }
        }, cx::fail);
    }

    // ------------------------------------------------------------ post dialog

    private void openPostForm(PostService.Post p) {
        // A null p means create a post; otherwise every field is prefilled from p and the form
        // saves through update.
        TextField name = new TextField(p == null ? "" : p.name()); name.setId("p-name");
        TextField code = new TextField(p == null ? "" : p.code()); code.setId("p-code");
        // The combo shows prettified mode names. On save, the chosen text is mapped back by
        // matching Ui.pretty of each MODES entry, and ROTATIONAL is used if none matches.
        ComboBox<String> mode = Ui.combo(PostService.MODES.stream().map(Ui::pretty).toList(),
                Ui.pretty(p == null ? "ROTATIONAL" : p.mode()));
        mode.setId("p-mode");
        ComboBox<String> shift = Ui.combo(PostService.SHIFTS, p == null ? "DAY" : p.shift());

        // Ranges and defaults for a new post: strength 1 to 200, default 2; NCOs 0 to 200, default
        // 0; cooldown 0 to 12 cycles, default 2.
        Spinner<Integer> strength = spinner(1, 200, p == null ? 2 : p.strength());
        strength.setId("p-strength");
        Spinner<Integer> ncos = spinner(0, 200, p == null ? 0 : p.minNcos());
        Spinner<Integer> cooldown = spinner(0, 12, p == null ? 2 : p.cooldownCycles());
        // Weight ranges from 0.1 to 5.0 in steps of 0.25 and defaults to 1.0.
        Spinner<Double> weight = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 5.0,
                p == null ? 1.0 : p.difficulty(), 0.25));
        weight.setEditable(true);
        weight.setMaxWidth(Double.MAX_VALUE);

        List<String> rankNames = new java.util.ArrayList<>();
        // NONE comes first, so "No limit" is always offered, and seniority maps it back to a null
        // bound.
        rankNames.add(NONE);
        ranks.forEach(r -> rankNames.add(r.shortName()));
        // An existing bound is shown by its rank short name; a new post or a null bound shows "No
        // limit".
        ComboBox<String> minRank = Ui.combo(rankNames,
                p == null || p.minSeniority() == null ? NONE : rankName(p.minSeniority()));
        ComboBox<String> maxRank = Ui.combo(rankNames,
                p == null || p.maxSeniority() == null ? NONE : rankName(p.maxSeniority()));

        CheckBox officer = new CheckBox("Requires an officer"); officer.setSelected(p != null && p.requiresOfficer());
        // Unlike officer and armed, the second-in-command box is ticked by default for a new post.
        CheckBox twoIc = new CheckBox("Needs a second-in-command"); twoIc.setSelected(p == null || p.requires2ic());
        CheckBox armed = new CheckBox("Armed post"); armed.setSelected(p != null && p.armed());

        FlowPane qualFlow = new FlowPane(14, 8);
        Set<CheckBox> qualBoxes = new HashSet<>();
        for (ReferenceService.Qualification q : quals) {
            CheckBox cb = new CheckBox(q.name());
            // The qualification id rides on the checkbox as user data and is read back on save.
            cb.setUserData(q.id());
            cb.setSelected(p != null && p.qualificationIds().contains(q.id()));
            qualBoxes.add(cb);
            qualFlow.getChildren().add(cb);
        }

        GridPane g = grid2();
        g.add(Ui.field("Post name", name), 0, 0);
        g.add(Ui.field("Code", code), 1, 0);
        g.add(Ui.field("Assignment mode", mode), 0, 1);
        g.add(Ui.field("Shift pattern", shift), 1, 1);
        g.add(Ui.field("Required strength", strength), 0, 2);
        g.add(Ui.field("Minimum NCOs", ncos), 1, 2);
        g.add(Ui.field("Lowest rank", minRank), 0, 3);
        g.add(Ui.field("Highest rank", maxRank), 1, 3);
        g.add(Ui.field("Difficulty weight", weight), 0, 4);
        g.add(Ui.field("Cooldown (cycles)", cooldown), 1, 4);

        VBox content = new VBox(14, g,
                new HBox(18, officer, twoIc, armed),
                Ui.field("Required qualifications", qualFlow));
        content.setPrefWidth(620);

        Optional<UUID> saved = Dialogs.form(cx.window(), p == null ? "New duty post" : "Edit " + p.name(),
                "Posts are filled by rotation unless set to Permanent.", content,
                p == null ? "Create" : "Save", () -> {
            // Collects the ids of the boxes ticked at submit time, so unticking a box drops that
            // qualification from the saved post.
            Set<Integer> qs = new HashSet<>();
            qualBoxes.stream().filter(CheckBox::isSelected).forEach(cb -> qs.add((Integer) cb.getUserData()));
            // Rank bounds go back through seniority, turning short names into seniority values or
            // null.
            PostService.Input in = new PostService.Input(cx.session().siteId(), name.getText(), code.getText(),
                    PostService.MODES.stream().filter(m -> Ui.pretty(m).equals(mode.getValue())).findFirst()
                            .orElse("ROTATIONAL"),
                    strength.getValue(), ncos.getValue(), officer.isSelected(), twoIc.isSelected(),
                    seniority(minRank.getValue()), seniority(maxRank.getValue()), weight.getValue(),
                    shift.getValue(), armed.isSelected(), cooldown.getValue(), qs);
            // create returns the new id, and the update path returns the existing id, so both give
            // the form a UUID to wrap.
            if (p == null) return cx.app().posts.create(cx.session().id(), in);
            cx.app().posts.update(cx.session().id(), p.id(), in);
            return p.id();
        });
        if (saved.isPresent()) { cx.toast(p == null ? "Post created." : "Post updated."); refresh(); }
    }

    /**
     * This label is both a combo entry and the check in seniority, so the same constant serves
     * both.
     */
    private static final String NONE = "No limit";

    /**
     * Inverse of rankName: maps a short name to its seniority. Null, NONE or a name no loaded rank
     * matches all give null, which is passed on as no bound.
     */
    private Integer seniority(String shortName) {
        if (shortName == null || NONE.equals(shortName)) return null;
        return ranks.stream().filter(r -> r.shortName().equals(shortName))
                .map(ReferenceService.Rank::seniority).findFirst().orElse(null);
    }

    /**
     * Shared by the integer fields of the post form; editable so values can be typed, and
     * stretched to fill the grid cell.
     */
    private static Spinner<Integer> spinner(int min, int max, int value) {
        Spinner<Integer> s = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, value));
        s.setEditable(true);
        s.setMaxWidth(Double.MAX_VALUE);
        return s;
    }

    /**
     * Two equal columns at 50 percent each; the same constraints object is added for both.
     */
    private static GridPane grid2() {
        GridPane g = new GridPane();
        g.setHgap(14); g.setVgap(12);
        ColumnConstraints c = new ColumnConstraints();
        c.setPercentWidth(50); g.getColumnConstraints().addAll(c, c);
        return g;
    }

    // -------------------------------------------------------- table plumbing

    private static VBox tableCard(TableView<?> t) {
        VBox card = new VBox(t);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(6));
        VBox.setVgrow(t, Priority.ALWAYS);
        VBox.setVgrow(card, Priority.ALWAYS);
        return card;
    }

    /**
     * Builds a post column whose text comes from f. A custom cell with the style class is created
     * only when style is not null; otherwise the default cell is used.
     */
    private static TableColumn<PostService.Post, String> text(String title, double w,
            java.util.function.Function<PostService.Post, String> f, String style) {
        TableColumn<PostService.Post, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue())));
        if (style != null) c.setCellFactory(x -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                // Empty rows get null text so reused cells show nothing.
                super.updateItem(item, empty); setText(empty ? null : item); getStyleClass().add(style);
            }
        });
        return c;
    }

    /**
     * Same as text, for appointment rows and without a style option.
     */
    private static TableColumn<PostService.Appointment, String> textA(String title, double w,
            java.util.function.Function<PostService.Appointment, String> f) {
        TableColumn<PostService.Appointment, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue())));
        return c;
    }
}
