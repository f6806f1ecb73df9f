/*
 * Builds a dashboard whose constructor fixes a greeting header above a scroll pane, while each
 * refresh fetches a summary, today's approved roster and recent audit entries inside Async.run,
 * then rebuilds the scroll pane's content from scratch in render. Session permissions decide what
 * is fetched: without roster access the roster is null, and without audit access the entry list is
 * empty. render turns those gaps into a hint text or an omitted card. Stat tiles and alert rows
 * each carry a navigation target and jump there through the screen context when clicked.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.AuditService;
import ng.army.nkwagu.dds.service.DashboardService;
import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Icons;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Overview: headline figures, needs-attention alerts, today's duty, and recent activity. */
public final class DashboardScreen implements Screen {

    /**
     * Long-form date for the header subtitle; it is formatted once in the constructor, so later
     * refreshes do not update it.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy");
    /**
     * Short stamp for activity rows; the attached zone lets it format timestamps that carry no
     * zone of their own.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("d MMM, HH:mm").withZone(AppContext.ZONE);

    private final ScreenContext cx;
    /**
     * root holds the header and the scroll pane and never changes after construction; body is the
     * only node that render rewrites.
     */
    private final VBox root = new VBox(20);
    private final VBox body = new VBox(20);

    public DashboardScreen(ScreenContext cx) {
        this.cx = cx;
        // Fitting to width with no horizontal bar makes the content follow the window width and
        // scroll only vertically.
        var sp = new ScrollPane(body);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(sp, Priority.ALWAYS);
        // The greeting and date are computed here once, not in refresh, so they reflect the moment
        // the screen was built.
        root.getChildren().addAll(
                Ui.pageHeader("Overview",
                        "Good " + partOfDay() + ", " + cx.session().user().fullName(),
                        LocalDate.now(AppContext.ZONE).format(DAY)),
                sp);
    }

    @Override public Node view() { return root; }

    @Override
    public void refresh() {
        // Session values are read before Async.run so the lambda captures plain values, and the
        // same flags decide which lookups run.
        UUID actor = cx.session().id(), site = cx.session().siteId();
        boolean canRoster = cx.session().can("roster.view_current");
        boolean canAudit = cx.session().can("audit.view");

        // Results travel as an Object[] in the fixed order summary, roster or null, entries, and
        // the success callback unpacks them by index, so both lambdas must keep the same
        // positions; any failure goes to cx.fail instead of render.
        Async.run(() -> {
            DashboardService.Summary s = cx.app().dashboard.summary(actor, site);
            RosterService.Detail today = canRoster
                    ? cx.app().rosters.currentApproved(actor, site, LocalDate.now(AppContext.ZONE)) : null;
            List<AuditService.Entry> recent = canAudit
                    ? cx.app().audit.search(actor, null, null, null, null, 7) : List.of();
            return new Object[] { s, today, recent };
        }, r -> {
            render((DashboardService.Summary) r[0], (RosterService.Detail) r[1], castEntries(r[2]));
        }, cx::fail);
    }

    /**
     * The list arrives typed as Object from the array, and the producer only ever stores List.of()
     * or the audit search result there, which makes the unchecked cast hold.
     */
    @SuppressWarnings("unchecked")
    private static List<AuditService.Entry> castEntries(Object o) {
        return (List<AuditService.Entry>) o;
    }

    private void render(DashboardService.Summary s, RosterService.Detail today,
                        List<AuditService.Entry> recent) {
        // Clearing first makes each refresh replace the previous content rather than append a
        // second copy below it.
        body.getChildren().clear();

        // -- Stat tiles --
        var tiles = new HBox(16);
        // A null strength yields no tiles, and the emptiness check below then leaves the tile row
        // out entirely.
        if (s.strength() != null) {
            tiles.getChildren().add(stat("Total strength", s.strength().total(),
                    "M17 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2 M9 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M23 21v-2a4 4 0 0 0-3-3.87 M16 3.13a4 4 0 0 1 0 7.75",
                    "info", "personnel"));
            tiles.getChildren().add(stat("Available", s.strength().available(),
                    "M16 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2 M8.5 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M17 11l2 2 4-4",
                    "ok", "personnel"));
            tiles.getChildren().add(stat("On pass", s.strength().onPass(),
                    "M20 7H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2z M16 21V5a2 2 0 0 0-2-2h-4a2 2 0 0 0-2 2v16",
                    "warn", "passes"));
            tiles.getChildren().add(stat("Sick / course / detached", s.strength().otherUnavailable(),
                    "M22 12h-4l-3 9L9 3l-3 9H2",
                    "danger", "personnel"));
        }
        if (!tiles.getChildren().isEmpty()) body.getChildren().add(tiles);

        // -- Needs attention --
        var attention = new ArrayList<Node>();
        // The counts are boxed and may be null, and both null and zero suppress the alert; with 3
        // awaiting approval the row reads "3 roster(s) awaiting approval" and its Open button
        // navigates to "roster".
        if (s.rostersAwaitingApproval() != null && s.rostersAwaitingApproval() > 0)
            attention.add(alert(s.rostersAwaitingApproval() + " roster(s) awaiting approval",
                    "M19 4H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2z M16 2v4 M8 2v4 M3 10h18",
                    "roster", "warn"));
        if (s.rostersInDraft() != null && s.rostersInDraft() > 0)
            attention.add(alert(s.rostersInDraft() + " draft roster(s) not yet submitted",
                    "M16 4h2a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h2 M9 2h6a1 1 0 0 1 1 1v2a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V3a1 1 0 0 1 1-1z",
                    "roster", "info"));
        if (s.passesOverdue() != null && s.passesOverdue() > 0)
            attention.add(alert(s.passesOverdue() + " soldier(s) overdue from pass",
                    "M10.29 3.86L1.82 18a2 2 0 0 0 1.71 3h16.94a2 2 0 0 0 1.71-3L13.71 3.86a2 2 0 0 0-3.42 0z M12 9v4 M12 17h.01",
                    "passes", "danger"));
        if (s.passesPending() != null && s.passesPending() > 0)
            attention.add(alert(s.passesPending() + " pass application(s) waiting",
                    "M20 7H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2z M16 21V5a2 2 0 0 0-2-2h-4a2 2 0 0 0-2 2v16",
                    "passes", "info"));

        // The card is always shown; when no alert qualifies it carries a muted placeholder instead
        // of an empty list.
        var attentionCard = Ui.card(10, Ui.label("NEEDS ATTENTION", "eyebrow"));
        if (attention.isEmpty()) {
            var ok = Ui.label("Nothing needs attention right now.", "muted");
            attentionCard.getChildren().add(ok);
        } else {
            attentionCard.getChildren().addAll(attention);
        }

        // -- Today's duty --
        var duty = Ui.card(12, Ui.label("TODAY'S DUTY", "eyebrow"));
        // A null roster means either no roster permission or no approved roster for today, and
        // canRosterText re-checks the permission to pick the matching message.
        if (today == null) {
            duty.getChildren().add(Ui.wrapped(canRosterText(), "muted"));
        } else {
            duty.getChildren().add(Ui.label(today.siteName() + " · " + today.cycle().label(),
                    "secondary", "small"));
            duty.getChildren().add(dutyGroups(today));
        }

        // two-column layout: duty (wide) | attention + activity
        var cols = new HBox(16);
        var left = new VBox(16, duty);
        var right = new VBox(16, attentionCard);
        // The activity card is added only when entries exist, which also covers users without
        // audit access, who get an empty list.
        if (!recent.isEmpty()) {
            var act = Ui.card(8, Ui.label("RECENT ACTIVITY", "eyebrow"));
            for (var e : recent) {
                var row = new HBox(10,
                        Ui.label(STAMP.format(e.at()), "muted", "small"),
                        Ui.label(e.action(), "mono", "small"),
                        Ui.spacer(),
                        Ui.label(e.user(), "secondary", "small"));
                row.setAlignment(Pos.CENTER_LEFT);
                act.getChildren().add(row);
            }
            right.getChildren().add(act);
        }
        // The duty column takes all spare width, while the right column prefers 430 and never
        // shrinks below 380.
        HBox.setHgrow(left, Priority.ALWAYS);
        left.setMaxWidth(Double.MAX_VALUE);
        right.setPrefWidth(430);
        right.setMinWidth(380);
        cols.getChildren().addAll(left, right);
        body.getChildren().add(cols);
    }

    /**
     * Checks the same permission refresh used, so the text explains why no roster is shown.
     */
    private String canRosterText() {
        return cx.session().can("roster.view_current")
                ? "No approved roster covers today. Generate and approve one on the Duty Roster page."
                : "You do not have access to rosters.";
    }

    /**
     * Posts become cards in order of first appearance: lines A on Gate, B on Armoury and C on Gate
     * give a Gate card with A then C, followed by an Armoury card with B.
     */
    private Node dutyGroups(RosterService.Detail d) {
        // group lines by post, preserving order
        var byPost = new LinkedHashMap<String, List<RosterService.Line>>();
        d.lines().forEach(l -> byPost.computeIfAbsent(l.postName(), k -> new ArrayList<>()).add(l));
        var flow = new FlowPane(12, 12);
        byPost.forEach((post, lines) -> {
            var card = new VBox(6, Ui.label(post, "h3"));
            for (var l : lines) {
                var row = new HBox(8, Ui.label(l.rank(), "muted", "small"),
                        Ui.label(l.name(), "secondary"));
                if (l.is2ic()) row.getChildren().add(badge2ic());
                row.setAlignment(Pos.CENTER_LEFT);
                card.getChildren().add(row);
            }
            card.getStyleClass().add("card-raised");
            card.setPadding(new Insets(12, 14, 12, 14));
            card.setPrefWidth(250);
            flow.getChildren().add(card);
        });
        return flow;
    }

    /**
     * Static and package-visible, so it needs no screen state; it is appended to duty rows whose
     * line is marked 2IC.
     */
    static Node badge2ic() {
        var b = new StackPane(new Label("2IC"));
        b.getStyleClass().add("badge-2ic");
        return b;
    }

    /**
     * Builds a clickable tile showing the value and the upper-cased label, with the icon tinted
     * through a "t-" tone style class; clicking anywhere on it navigates to target.
     */
    private Node stat(String label, int value, String icon, String tone, String target) {
        var ic = Icons.of(icon, 20);
        var wrap = new StackPane(ic);
        wrap.getStyleClass().addAll("stat-icon-wrap", "t-" + tone);

        var v = Ui.label(String.valueOf(value), "stat-value");
        var l = Ui.label(label.toUpperCase(), "stat-label");
        var top = new HBox(Ui.spacer(), wrap);
        var card = new VBox(2, top, v, l);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(16, 18, 16, 18));
        HBox.setHgrow(card, Priority.ALWAYS);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setPrefWidth(10); // let it share the row evenly
        card.setStyle("-fx-cursor: hand;");
        card.setOnMouseClicked(e -> cx.nav().go(target));
        return card;
    }

    /**
     * Builds an alert row with the text on the left and an Open button on the right that navigates
     * to target; the icon is pinned at 32×32 so rows line up regardless of text length.
     */
    private Node alert(String text, String icon, String target, String tone) {
        var wrap = new StackPane(Icons.of(icon, 16));
        wrap.getStyleClass().addAll("stat-icon-wrap", "t-" + tone);
        wrap.setMinSize(32, 32); wrap.setMaxSize(32, 32);
        var go = Ui.button("Open", null, "ghost small", () -> cx.nav().go(target));
        var row = new HBox(12, wrap, Ui.wrapped(text, "secondary"), Ui.spacer(), go);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Hours 0–11 give morning, 12–16 afternoon and 17 onward evening; at 16:59 the hour is 16, so
     * the greeting says afternoon.
     */
    private static String partOfDay() {
        int h = LocalTime.now(AppContext.ZONE).getHour();
        return h < 12 ? "morning" : h < 17 ? "afternoon" : "evening";
    }
}
