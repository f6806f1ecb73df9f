/*
 * Shows the duty roster for the session's site and drives its workflow. refresh loads the cycle
 * list and picks a cycle. loadVersions fills the version bar and hands the chosen version to
 * loadDetail, which stores it in current and calls render to build the header, checks and post
 * cards. Action handlers (add, remove, 2IC, submit, approve, reject, generate) call the roster
 * service through Async.run and then reload detail and/or versions so the screen matches the
 * stored state. The cycle list's selection listener and refresh share the loadingCycles flag, so
 * filling or reselecting the list in code does not start a second, competing load.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.rotation.RotationEngine.Assignment;
import ng.army.nkwagu.dds.rotation.RotationEngine.Block;
import ng.army.nkwagu.dds.rotation.RotationEngine.Candidate;
import ng.army.nkwagu.dds.service.PersonnelService.Filter;
import ng.army.nkwagu.dds.service.RosterService.CandidateSet;
import ng.army.nkwagu.dds.service.RosterService.Cycle;
import ng.army.nkwagu.dds.service.RosterService.Detail;
import ng.army.nkwagu.dds.service.RosterService.Issue;
import ng.army.nkwagu.dds.service.RosterService.Line;
import ng.army.nkwagu.dds.service.RosterService.PostSlot;
import ng.army.nkwagu.dds.service.RosterService.Version;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Icons;
import ng.army.nkwagu.dds.ui.kit.SoldierPicker;
import ng.army.nkwagu.dds.ui.kit.Ui;

/**
 * Duty roster: cycle list, version history, version detail with coverage, and
 * the full preparation workflow (manual drafts, generated candidates, edit,
 * check, submit, approve/reject, sign-verify, print preview).
 */
public final class RosterScreen implements Screen {

    /**
     * Carries AppContext.ZONE so it can format timestamps that hold no zone of their own, such as
     * generatedAt and decidedAt in the header card.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter
            .ofPattern("d MMM yyyy, HH:mm").withZone(AppContext.ZONE);
    /**
     * Has no year; callers append the end date's year once, giving e.g. "6 Jan – 12 Jan" followed
     * by that year.
     */
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("d MMM");

    private final ScreenContext cx;
    private final VBox root = new VBox(16);
    private final ListView<Cycle> cycleList = new ListView<>();
    private final HBox versionBar = new HBox(8);
    private final VBox detailBox = new VBox(14);
    private final Label subtitle = Ui.label("", "muted");

    /**
     * The detail last delivered by loadDetail, or null when the cycle has no versions; refresh
     * reads its version id to reopen the same version.
     */
    private Detail current;
    /**
     * Set only while refresh replaces or selects list items, so the selection listener ignores
     * those changes and refresh alone chooses which version to load.
     */
    private boolean loadingCycles;

    public RosterScreen(ScreenContext cx) {
        this.cx = cx;
        // The view tree is built once here; refresh and the loaders only swap the children of
        // versionBar and detailBox.
        build();
    }

    @Override public Node view() { return root; }

    private void build() {
        Button newCycle = Ui.button("New cycle", "M12 5v14 M5 12h14", null, this::openNewCycle);
        newCycle.setId("new-cycle");
        // Hidden without the roster.generate permission, and unmanaged as well so the header
        // leaves no gap where the button would be.
        newCycle.setVisible(cx.session().can("roster.generate"));
        newCycle.setManaged(newCycle.isVisible());
        root.getChildren().add(Ui.pageHeader("Operations", "Duty Roster", null, newCycle));

        // Cycle list
        cycleList.setId("cycle-list");
        cycleList.setPlaceholder(Ui.wrapped("No cycles yet. Create one to start a roster.", "muted"));
        cycleList.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(Cycle c, boolean empty) {
                super.updateItem(c, empty);
                // Cells are reused by ListView, so an empty or null item must clear both graphic
                // and text, or a recycled cell would keep showing an old cycle.
                if (empty || c == null) { setGraphic(null); setText(null); return; }
                Label dates = Ui.label(c.startsOn().format(SHORT) + " – "
                        + c.endsOn().format(SHORT) + " " + c.endsOn().getYear(), "h3");
                Label type = Ui.label(Ui.pretty(c.type()) + " cycle", "muted", "small");
                VBox box = new VBox(1, dates, type);
                box.setPadding(new Insets(6, 4, 6, 4));
                setGraphic(box);
                setText(null);
            }
        });
        // A user selection loads the first version (preferred id null); selections made by refresh
        // are skipped through loadingCycles.
        cycleList.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> {
            if (b != null && !loadingCycles) loadVersions(b, null);
        });

        VBox left = new VBox(10, Ui.label("CYCLES", "eyebrow"), cycleList);
        left.getStyleClass().add("card");
        left.setPadding(new Insets(16));
        left.setPrefWidth(250);
        left.setMinWidth(250);
        // Equal pref, min and max widths pin the cycle column at 250 so the detail pane takes all
        // extra width.
        left.setMaxWidth(250);
        VBox.setVgrow(cycleList, Priority.ALWAYS);

        // Detail pane
        ScrollPane scroll = new ScrollPane(detailBox);
        scroll.setFitToWidth(true);
        // With fitToWidth the post-card FlowPane wraps inside the pane's width, so no horizontal
        // bar is needed.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox right = new VBox(12, versionBar, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);

        HBox body = new HBox(16, left, right);
        VBox.setVgrow(body, Priority.ALWAYS);
        root.getChildren().add(body);

        // Placeholder until a cycle is chosen; showEmpty also clears the version bar so no stale
        // version buttons remain.
        showEmpty("Select a cycle");
    }

    private void showEmpty(String text) {
        detailBox.getChildren().setAll(Ui.card(8, Ui.label(text, "muted")));
        versionBar.getChildren().clear();
    }

    @Override
    public void refresh() {
        // Session values are read here on the UI side and captured for the background loader.
        UUID actor = cx.session().id();
        UUID site = cx.session().siteId();
        // Captured before the reload because setAll replaces the items and may clear the
        // selection.
        Cycle keep = cycleList.getSelectionModel().getSelectedItem();
        // Async.run takes a loader, a success handler and cx::fail as the failure handler; every
        // service call on this screen goes through this pattern.
        Async.run(() -> cx.app().rosters.cycles(actor, site), cycles -> {
            loadingCycles = true;
            cycleList.getItems().setAll(cycles);
            loadingCycles = false;
            // An empty list returns before pickDefault, which needs at least one cycle.
            if (cycles.isEmpty()) { showEmpty("No cycles for this site yet."); return; }
            Cycle target = keep == null ? pickDefault(cycles)
                    : cycles.stream().filter(c -> c.id().equals(keep.id())).findFirst().orElse(pickDefault(cycles));
            loadingCycles = true;
            cycleList.getSelectionModel().select(target);
            loadingCycles = false;
            // Prefers the version that was on screen; if that id is not among this cycle's
            // versions, loadVersions falls back to the first version returned.
            loadVersions(target, current == null ? null : current.version().id());
        }, cx::fail);
    }

    /**
     * Needs a non-empty list. Picks the first cycle whose range contains today, both ends
     * inclusive: for a cycle running 6 to 12 Jan, today 12 Jan gives !isBefore(6) and
     * !isAfter(12), so it is chosen. Otherwise the first cycle is used.
     */
    private static Cycle pickDefault(List<Cycle> cycles) {
        LocalDate today = LocalDate.now(AppContext.ZONE);
        return cycles.stream().filter(c -> !today.isBefore(c.startsOn()) && !today.isAfter(c.endsOn()))
                .findFirst().orElse(cycles.get(0));
    }

    // ------------------------------------------------------------------ versions

    private void loadVersions(Cycle cycle, java.util.UUID preferred) {
        Async.run(() -> cx.app().rosters.versions(cx.session().id(), cycle.id()), versions -> {
            versionBar.getChildren().clear();
            // With no versions the detail shows the generate/build card, and current is cleared so
            // refresh does not ask for a version from another cycle.
            if (versions.isEmpty()) {
                current = null;
                detailBox.getChildren().setAll(emptyCycleCard(cycle));
                return;
            }
            // A null or unknown preferred id matches nothing, so the first version in the
            // service's order is shown.
            Version pick = versions.stream().filter(v -> v.id().equals(preferred)).findFirst()
                    .orElse(versions.get(0));
            for (Version v : versions) {
                Button b = new Button("v" + v.number() + "  ·  " + Ui.pretty(v.status()));
                // Only the picked version gets the primary style; each button reloads the whole
                // bar with its own version preferred.
                b.getStyleClass().addAll("button", v.id().equals(pick.id()) ? "primary" : "ghost");
                b.setOnAction(e -> loadVersions(cycle, v.id()));
                b.setId("version-" + v.number());
                versionBar.getChildren().add(b);
            }
            loadDetail(pick.id());
        }, cx::fail);
    }

    /**
     * Shared by the empty-cycle card and the header card, so both show the same "<Type> cycle ·
     * start – end year" text.
     */
    static String cycleTitle(Cycle c) {
        return Ui.pretty(c.type()) + " cycle · " + c.startsOn().format(SHORT) + " – "
                + c.endsOn().format(SHORT) + " " + c.endsOn().getYear();
    }

    private Node emptyCycleCard(Cycle cycle) {
        Button generate = Ui.primary("Generate rosters", "M23 4v6h-6 M1 20v-6h6 M3.51 9a9 9 0 0 1 14.85-3.36L23 10 M1 14l4.64 4.36A9 9 0 0 0 20.49 15",
                () -> openGenerate(cycle));
        generate.setId("generate");
        Button manual = Ui.button("Build by hand", "M17 3a2.828 2.828 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z", null,
                () -> manualDraft(cycle));
        manual.setId("manual-draft");
        // The one permission check hides and unmanages both buttons together.
        boolean can = cx.session().can("roster.generate");
        HBox actions = new HBox(10, generate, manual);
        actions.setVisible(can);
        actions.setManaged(can);
        return Ui.card(12, Ui.label(cycleTitle(cycle).toUpperCase(), "eyebrow"),
                Ui.wrapped("No roster has been prepared for this cycle. The generator proposes three "
                        + "candidates that follow every rule (rank, qualifications, rest, cool-down) "
                        + "and balance workload; you pick one.", "secondary"),
                actions);
    }

    // ------------------------------------------------------------------ detail

    private void loadDetail(java.util.UUID versionId) {
        Async.run(() -> cx.app().rosters.detail(cx.session().id(), versionId), d -> {
            // current is set before render, so the action handlers and refresh see the detail that
            // is now on screen.
            current = d;
            render(d);
        }, cx::fail);
    }

    private void render(Detail d) {
        detailBox.getChildren().clear();
        detailBox.getChildren().add(headerCard(d));
        // The checks card appears only when the service reported issues.
        if (!d.issues().isEmpty()) detailBox.getChildren().add(issuesCard(d.issues()));

        FlowPane grid = new FlowPane(14, 14);
        // Seeded from slots in slot order, so a post with no lines still gets an empty list and
        // shows as "Unfilled"; lines are then grouped under their post id.
        Map<java.util.UUID, List<Line>> byPost = new LinkedHashMap<>();
        d.slots().forEach(s -> byPost.put(s.postId(), new ArrayList<>()));
        d.lines().forEach(l -> byPost.computeIfAbsent(l.postId(), k -> new ArrayList<>()).add(l));

        // Cards are editable only for a DRAFT version and a user holding roster.edit_draft;
        // otherwise postCard adds no add, remove or 2IC controls.
        boolean draft = "DRAFT".equals(d.version().status()) && cx.session().can("roster.edit_draft");
        // Cards are drawn per slot, so only lines whose post is among the slots appear.
        for (PostSlot s : d.slots()) {
            grid.getChildren().add(postCard(d, s, byPost.getOrDefault(s.postId(), List.of()), draft));
        }
        detailBox.getChildren().add(grid);
    }

    private Node headerCard(Detail d) {
        Version v = d.version();
        Label title = Ui.label(cycleTitle(d.cycle()), "h2", "display");
        HBox titleRow = new HBox(12, title, Ui.statusChip(v.status()));
        titleRow.setAlignment(Pos.CENTER_LEFT);

        String meta = "Version " + v.number() + "  ·  prepared by " + v.generatedBy()
                + "  ·  " + STAMP.format(v.generatedAt())
                + (v.seed() != 0 ? "  ·  seed " + v.seed() : "  ·  built by hand");
        Label metaLabel = Ui.label(meta, "muted", "small");

        VBox left = new VBox(4, titleRow, metaLabel);
        if (v.decidedBy() != null) {
            String when = v.decidedAt() == null ? "" : "  ·  " + STAMP.format(v.decidedAt());
            // Any decided version that is not REJECTED is labelled "Approved by".
            String verb = "REJECTED".equals(v.status()) ? "Rejected by " : "Approved by ";
            left.getChildren().add(Ui.label(verb + v.decidedBy() + when, "secondary", "small"));
        }
        if (v.reason() != null) {
            left.getChildren().add(Ui.wrapped("Reason: " + v.reason(), "danger-text", "small"));
        }

        FlowPane actions = new FlowPane(8, 8);
        String st = v.status();
        // Buttons are chosen by status and permission: submit for DRAFT; approve and reject for
        // SUBMITTED; verify for APPROVED with no permission check; print whenever roster.print is
        // held.
        if ("DRAFT".equals(st) && cx.session().can("roster.submit")) {
            Button submit = Ui.primary("Submit for approval", "M20 6L9 17l-5-5", () -> submit(d));
            submit.setId("submit-roster");
            actions.getChildren().add(submit);
        }
        if ("SUBMITTED".equals(st)) {
            if (cx.session().can("roster.approve")) {
                Button approve = Ui.primary("Approve & sign", "M21 2l-2 2 M12 11.5a5.5 5.5 0 1 1-7.8 7.8 5.5 5.5 0 0 1 7.8-7.8z M15.5 7.5l3 3L22 7l-3-3 M11.4 11.6L19 4", () -> approve(d));
                approve.setId("approve-roster");
                actions.getChildren().add(approve);
            }
            if (cx.session().can("roster.reject")) {
                Button reject = Ui.button("Reject", "M18 6L6 18 M6 6l12 12", "danger", () -> reject(d));
                reject.setId("reject-roster");
                actions.getChildren().add(reject);
            }
        }
        if ("APPROVED".equals(st)) {
            Button verify = Ui.button("Verify signature", "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z", null, () -> verify(d));
            verify.setId("verify-roster");
            actions.getChildren().add(verify);
        }
        if (cx.session().can("roster.print")) {
            Button print = Ui.button("Print", "M6 9V2h12v7 M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2 M6 14h12v8H6z", null, () -> preview(d));
            print.setId("print-roster");
            actions.getChildren().add(print);
        }
        // Regenerating is offered for DRAFT, REJECTED and SUPERSEDED versions, and never for
        // SUBMITTED or APPROVED ones.
        if (("DRAFT".equals(st) || "REJECTED".equals(st) || "SUPERSEDED".equals(st))
                && cx.session().can("roster.generate")) {
            Button regen = Ui.button("Generate again", "M23 4v6h-6 M1 20v-6h6 M3.51 9a9 9 0 0 1 14.85-3.36L23 10 M1 14l4.64 4.36A9 9 0 0 0 20.49 15",
                    "ghost", () -> openGenerate(d.cycle()));
            regen.setId("regenerate");
            actions.getChildren().add(regen);
        }

        VBox card = Ui.card(12, left, actions);
        if (v.contentHash() != null && !v.contentHash().isEmpty()) {
            // Shows at most the first 24 characters plus an ellipsis: a 64-character hash prints
            // 24, a 10-character one prints all 10.
            card.getChildren().add(Ui.label("Content hash  "
                    + v.contentHash().substring(0, Math.min(24, v.contentHash().length())) + "…",
                    "mono", "muted", "small"));
        }
        return card;
    }

    private Node issuesCard(List<Issue> issues) {
        VBox card = Ui.card(6, Ui.label("CHECKS", "eyebrow"));
        card.setId("roster-issues");
        for (Issue i : issues) {
            HBox row = new HBox(10,
                    Icons.of(i.error()
                            ? "M10.29 3.86L1.82 18a2 2 0 0 0 1.71 3h16.94a2 2 0 0 0 1.71-3L13.71 3.86a2 2 0 0 0-3.42 0z M12 9v4 M12 17h.01"
                            : "M22 12h-4l-3 9L9 3l-3 9H2", 16),
                    Ui.wrapped(i.message(), "secondary"));
            row.setAlignment(Pos.CENTER_LEFT);
            Label tag = Ui.chip(i.error() ? "Must fix" : "Check", i.error() ? "danger" : "warn");
            // Inserted at index 0 so each row reads tag, icon, message.
            row.getChildren().add(0, tag);
            card.getChildren().add(row);
        }
        return card;
    }

    private Node postCard(Detail d, PostSlot slot, List<Line> lines, boolean editable) {
        Label name = Ui.label(slot.name(), "h3");
        // Colour shows fill against the required count: 2 / 3 is under (accent), 3 / 3 is exact
        // (ok), 4 / 3 is over (danger).
        Label meter = Ui.label(lines.size() + " / " + slot.required(),
                lines.size() == slot.required() ? "ok-text"
                : lines.size() > slot.required() ? "danger-text" : "accent-text", "h3");
        HBox head = new HBox(8, name, Ui.spacer(), meter);
        head.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8, head,
                Ui.label(slot.shift() + "  ·  " + Ui.pretty(slot.mode()), "muted", "small"));
        card.getStyleClass().add("post-card");
        // PERMANENT posts get an extra style class on top of post-card.
        if ("PERMANENT".equals(slot.mode())) card.getStyleClass().add("permanent");
        card.setPadding(new Insets(14, 16, 14, 16));
        card.setPrefWidth(318);
        card.setMinWidth(318);

        if (lines.isEmpty()) {
            card.getChildren().add(Ui.label("Unfilled", "danger-text"));
        }
        for (Line l : lines) {
            HBox row = new HBox(8);
            row.getStyleClass().add("person-row");
            row.setAlignment(Pos.CENTER_LEFT);
            row.getChildren().addAll(Ui.label(l.rank(), "muted", "small"),
                    Ui.label(l.name(), "secondary"));
            if (l.is2ic()) row.getChildren().add(DashboardScreen.badge2ic());
            if (l.relief()) row.getChildren().add(Ui.chip("Relief", "info"));
            row.getChildren().add(Ui.spacer());
            if (editable) {
                // Offered only where the post needs a 2IC and this person is not already one; the
                // service call decides what happens to any current 2IC.
                if (slot.requires2ic() && !l.is2ic()) {
                    row.getChildren().add(Ui.iconButton(
                            "M16 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2 M8.5 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M17 11l2 2 4-4",
                            "Make 2IC", () -> act(() -> cx.app().rosters.setSecondInCommand(
                                    cx.session().id(), l.assignmentId()), d)));
                }
                row.getChildren().add(Ui.iconButton("M18 6L6 18 M6 6l12 12",
                        "Remove", () -> act(() -> cx.app().rosters.removeAssignment(
                                cx.session().id(), l.assignmentId()), d)));
            }
            card.getChildren().add(row);
        }
        if (editable) {
            Button add = Ui.button("Add soldier", "M12 5v14 M5 12h14", "ghost small",
                    () -> addSoldier(d, slot));
            // The id uses the slot code, so each post's add button has its own id.
            add.setId("add-to-" + slot.code());
            card.getChildren().add(add);
        }
        return card;
    }

    /**
     * Wraps a void service call as a value-returning task so it fits Async.run; on success it
     * re-reads the same version so counts, issues and rows refresh together.
     */
    private void act(Runnable work, Detail d) {
        Async.run(() -> { work.run(); return true; }, ok -> loadDetail(d.version().id()), cx::fail);
    }

    // ------------------------------------------------------------------ actions

    private void openNewCycle() {
        ComboBox<String> type = Ui.combo(List.of("Weekly", "Monthly"), "Weekly");
        type.setId("cycle-type");
        DatePicker start = new DatePicker(LocalDate.now(AppContext.ZONE)
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)));
        start.setId("cycle-start");
        start.setMaxWidth(Double.MAX_VALUE);
        VBox content = new VBox(12,
                Ui.field("Cycle type", type),
                Ui.field("Starts on", start));
        Optional<java.util.UUID> created = Dialogs.form(cx.window(), "New roster cycle",
                "A weekly cycle runs seven days from the start date; a monthly cycle runs to the "
                        + "day before the same date next month.", content, "Create",
                () -> cx.app().rosters.createCycle(cx.session().id(), cx.session().siteId(),
                        "Weekly".equals(type.getValue()) ? "WEEKLY" : "MONTHLY", start.getValue()));
        // A present result means the create ran; refresh then reloads the list while keeping the
        // current selection.
        if (created.isPresent()) { cx.toast("Cycle created."); refresh(); }
    }

    private void manualDraft(Cycle cycle) {
        Async.run(() -> cx.app().rosters.createManualDraft(cx.session().id(), cycle.id()), id -> {
            cx.toast("Draft created with permanent appointees.");
            // Passing the new id makes loadVersions open the new draft rather than the first
            // version.
            loadVersions(cycle, id);
        }, cx::fail);
    }

    private void openGenerate(Cycle cycle) {
        // The toast appears at once because generating runs in the background and can take a
        // while.
        cx.toast("Generating three candidates…");
        Async.run(() -> cx.app().rosters.generateCandidates(cx.session().id(), cycle.id()),
                set -> showCandidates(cycle, set), cx::fail);
    }

    private void showCandidates(Cycle cycle, CandidateSet set) {
        // A one-element array, because the click lambdas need an effectively final variable they
        // can still update; it holds the index sent to commitCandidate.
        int[] chosen = {0};
        HBox cards = new HBox(14);
        List<VBox> nodes = new ArrayList<>();
        for (int i = 0; i < set.candidates().size(); i++) {
            Candidate c = set.candidates().get(i);
            VBox card = candidateCard(i, c, set);
            int idx = i;
            card.setOnMouseClicked(e -> {
                chosen[0] = idx;
                // Clears the selected style from every card before marking the clicked one, so
                // exactly one card looks selected.
                for (int k = 0; k < nodes.size(); k++) nodes.get(k).getStyleClass().remove("selected");
                card.getStyleClass().add("selected");
            });
            nodes.add(card);
            cards.getChildren().add(card);
        }
        // Option A is marked at the start to match chosen[0] = 0.
        nodes.get(0).getStyleClass().add("selected");

        ScrollPane sp = new ScrollPane(cards);
        sp.setPrefViewportHeight(430);
        sp.setPrefViewportWidth(1040);
        sp.setFitToHeight(true);
        Optional<java.util.UUID> made = Dialogs.form(cx.window(), "Choose a roster",
                "Three candidates were generated from different random seeds. All obey the hard "
                        + "rules; they differ in who is picked. Lower workload spread means a fairer roster.",
                sp, "Use this roster",
                () -> cx.app().rosters.commitCandidate(cx.session().id(), set.requestId(), chosen[0]), 1090);
        if (made.isPresent()) { cx.toast("Draft roster created."); loadVersions(cycle, made.get()); }
    }

    private VBox candidateCard(int index, Candidate c, CandidateSet set) {
        VBox card = new VBox(8);
        card.getStyleClass().add("candidate-card");
        card.setPadding(new Insets(14));
        card.setPrefWidth(330);
        card.setMinWidth(330);
        card.setId("candidate-" + index);
        // The letter comes from the index: 0 gives A, 2 gives C.
        card.getChildren().add(Ui.label("OPTION " + (char) ('A' + index), "eyebrow"));

        Map<java.util.UUID, List<Assignment>> byPost = new LinkedHashMap<>();
        // Assignments are grouped by post in the order first met, so posts are listed as the
        // candidate produced them.
        c.assignments().forEach(a -> byPost.computeIfAbsent(a.dutyPostId(), k -> new ArrayList<>()).add(a));

        HBox stats = new HBox(18,
                stat("Detailed", String.valueOf(c.assignments().size())),
                stat("Workload spread", String.format("%.2f", c.fairness().loadStdDev())),
                stat("Unfilled", String.valueOf(c.blocks().size())));
        card.getChildren().add(stats);

        for (Block b : c.blocks()) {
            card.getChildren().add(Ui.wrapped("⚠ " + b.reason(), "danger-text", "small"));
        }
        VBox posts = new VBox(6);
        byPost.forEach((postId, as) -> {
            // Names come from the set's lookup maps, with "Post" and "?" shown for ids missing
            // from them.
            VBox box = new VBox(1, Ui.label(set.postNames().getOrDefault(postId, "Post"), "h3"));
            for (Assignment a : as) {
                String nm = set.personNames().getOrDefault(a.personnelId(), "?");
                box.getChildren().add(Ui.label(nm + (a.is2ic() ? "  (2IC)" : "")
                        + (a.source().name().equals("RELIEF") ? "  (relief)" : ""), "secondary", "small"));
            }
            posts.getChildren().add(box);
        });
        ScrollPane sp = new ScrollPane(posts);
        sp.setPrefViewportHeight(300);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        card.getChildren().add(sp);
        return card;
    }

    private static Node stat(String label, String value) {
        return new VBox(0, Ui.label(value, "h2"), Ui.label(label, "muted", "small"));
    }

    private void addSoldier(Detail d, PostSlot slot) {
        // Holds everyone already in this version on any post, so the picker only offers soldiers
        // not yet assigned anywhere in it.
        Set<java.util.UUID> used = new HashSet<>();
        d.lines().forEach(l -> used.add(l.personnelId()));
        Async.run(() -> cx.app().personnel.list(cx.session().id(),
                new Filter(null, d.cycle().siteId(), "AVAILABLE", false)), soldiers -> {
            SoldierPicker picker = new SoldierPicker(soldiers, s -> !used.contains(s.id()));
            CheckBox twoIc = new CheckBox("Second-in-command");
            // Ticked by default only when the post needs a 2IC and none of this post's lines is
            // one yet.
            twoIc.setSelected(slot.requires2ic()
                    && d.lines().stream().noneMatch(l -> l.postId().equals(slot.postId()) && l.is2ic()));
            VBox content = new VBox(12, picker, twoIc);
            Optional<Boolean> ok = Dialogs.form(cx.window(), "Add to " + slot.name(),
                    "Only soldiers who satisfy this post's rules are accepted.", content, "Add", () -> {
                        // The service receives the picked soldier and the 2IC flag; a failure
                        // there is left to the dialog's own handling.
                        cx.app().rosters.setAssignment(cx.session().id(), d.version().id(),
                                slot.postId(), picker.requireSelected().id(), twoIc.isSelected());
                        return true;
                    });
            // A present result means the assignment was saved, so the detail is re-read.
            if (ok.isPresent()) loadDetail(d.version().id());
        }, cx::fail);
    }

    private void submit(Detail d) {
        // Cancelling the confirm returns before any service call.
        if (!Dialogs.confirm(cx.window(), "Submit for approval?",
                "The roster is frozen once submitted. Further changes need a new version.", "Submit", false)) {
            return;
        }
        Async.run(() -> { cx.app().rosters.submit(cx.session().id(), d.version().id()); return true; },
                ok -> { cx.toast("Submitted for approval."); loadDetail(d.version().id());
                    // The detail and the version bar are both reloaded so the new status shows in
                    // the header and on the version button.
                    reloadVersionsKeeping(d); }, cx::fail);
    }

    private void approve(Detail d) {
        TextField code = new TextField();
        code.setPromptText("6-digit code");
        code.setId("approve-code");
        code.getStyleClass().add("mono");
        // Reports how many issues are open, e.g. two gives "2 check(s) are still open…".
        Label warn = Ui.wrapped(d.issues().isEmpty() ? "No outstanding checks."
                : d.issues().size() + " check(s) are still open on this roster: review them before approving.",
                "secondary");
        VBox content = new VBox(12, warn, Ui.field("Authenticator code", code));
        Optional<Boolean> ok = Dialogs.form(cx.window(), "Approve and sign",
                "Your signature binds your name to exactly this roster. Enter the current code from "
                        + "your authenticator app to confirm it is you.", content, "Approve",
                () -> { cx.app().rosters.approve(cx.session().id(), d.version().id(), code.getText());
                    return true; });
        if (ok.isPresent()) {
            cx.toast("Roster approved and signed.");
            loadDetail(d.version().id());
            reloadVersionsKeeping(d);
        }
    }

    private void reject(Detail d) {
        TextArea reason = new TextArea();
        // The 10-character minimum is only stated in the prompt; this method passes the reason
        // through as typed.
        reason.setPromptText("Why is this roster being returned? (at least 10 characters)");
        reason.setPrefRowCount(3);
        reason.setId("reject-reason");
        Optional<Boolean> ok = Dialogs.form(cx.window(), "Reject roster",
                "The preparer will see your reason.", Ui.field("Reason", reason), "Reject",
                () -> { cx.app().rosters.reject(cx.session().id(), d.version().id(), reason.getText());
                    return true; });
        if (ok.isPresent()) {
            cx.toast("Roster rejected.");
            loadDetail(d.version().id());
            reloadVersionsKeeping(d);
        }
    }

    /**
     * Rebuilds only the version bar, marking d's version as primary, because callers have already
     * started loadDetail; calling loadVersions would load the detail a second time.
     */
    private void reloadVersionsKeeping(Detail d) {
        Cycle c = cycleList.getSelectionModel().getSelectedItem();
        // Without a selected cycle there is nothing to list, so the bar is left as is.
        if (c != null) {
            Async.run(() -> cx.app().rosters.versions(cx.session().id(), c.id()), versions -> {
                versionBar.getChildren().clear();
                for (Version v : versions) {
                    Button b = new Button("v" + v.number() + "  ·  " + Ui.pretty(v.status()));
                    b.getStyleClass().addAll("button", v.id().equals(d.version().id()) ? "primary" : "ghost");
                    b.setOnAction(e -> loadVersions(c, v.id()));
                    b.setId("version-" + v.number());
                    versionBar.getChildren().add(b);
                }
            }, cx::fail);
        }
    }

    private void verify(Detail d) {
        Async.run(() -> cx.app().rosters.verifySignature(cx.session().id(), d.version().id()), ok -> {
            // A valid signature gives a plain toast; an invalid one is raised through the host's
            // toast with its flag set to true.
            if (ok) cx.toast("Signature is valid: this is exactly the roster that was approved.");
            else cx.host().toast("SIGNATURE INVALID: this roster no longer matches what was approved.", true);
        }, cx::fail);
    }

    private void preview(Detail d) {
        // These pages go into the preview; print builds its own pages so the nodes shown here stay
        // in the sheet, since a JavaFX node has only one parent.
        List<Node> pages = RosterPrint.pages(d);
        VBox sheet = new VBox(14);
        for (Node p : pages) {
            StackPane frame = new StackPane(p);
            // Each page is capped at 720 by 1010 inside its frame.
            frame.setMaxSize(720, 1010);
            frame.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 14, 0, 0, 3);");
            sheet.getChildren().add(frame);
        }
        sheet.setAlignment(Pos.TOP_CENTER);
        ScrollPane sp = new ScrollPane(sheet);
        sp.setPrefViewportWidth(760);
        sp.setPrefViewportHeight(620);
        sp.setStyle("-fx-background: #3a3f44;");
        Button print = Ui.primary("Print…", "M6 9V2h12v7 M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2 M6 14h12v8H6z", null);
        print.setId("print-now");
        print.setOnAction(e -> {
            try {
                if (RosterPrint.print(cx.window(), RosterPrint.pages(d))) cx.toast("Sent to printer.");
            } catch (RuntimeException ex) {
                cx.fail(ex);
            }
        });
        // The dialog's action just returns TRUE, so "Close" only dismisses it; printing happens
        // only through the button.
        Dialogs.form(cx.window(), "Print preview",
                "Prints black on white and is readable on a monochrome laser printer.",
                new VBox(10, sp, new HBox(print)), "Close", () -> Boolean.TRUE, 790);
    }
}
