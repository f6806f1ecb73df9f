/*
 * Builds the signed-in frame, with a permission-filtered sidebar, a top bar and a content area,
 * and routes navigation between screens. view() assembles the layout, loads the site list in the
 * background and then opens the dashboard, and it starts an idle timer that signs the user out.
 * go() checks the permission, builds each screen once through its factory, caches it by id and
 * refreshes it on every visit. A change of site refreshes the current screen. view() needs
 * host.scene() to be non-null, and dispose() must run when the frame is discarded so the timer and
 * the input filter are released.
 */
package ng.army.nkwagu.dds.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Icons;
import ng.army.nkwagu.dds.ui.kit.Ui;
import ng.army.nkwagu.dds.ui.views.AuditScreen;
import ng.army.nkwagu.dds.ui.views.Crest;
import ng.army.nkwagu.dds.ui.views.DashboardScreen;
import ng.army.nkwagu.dds.ui.views.PassesScreen;
import ng.army.nkwagu.dds.ui.views.PersonnelScreen;
import ng.army.nkwagu.dds.ui.views.PostsScreen;
import ng.army.nkwagu.dds.ui.views.RosterScreen;
import ng.army.nkwagu.dds.ui.views.SettingsScreen;
import ng.army.nkwagu.dds.ui.views.SitesScreen;
import ng.army.nkwagu.dds.ui.views.UsersScreen;

/**
 * The signed-in application frame: sidebar navigation grouped by section,
 * a top bar carrying the site switcher and the theme switch, an idle auto-lock
 * that signs the user out after {@code security.idle_lock_minutes} without
 * input, and a content area that swaps between the lazily-built
 * {@link Screen}s.
 */
public final class ShellView implements ScreenContext.Navigator {

    /** A sidebar entry: navigation destination plus the permission that reveals it. */
    private record Nav(String id, String section, String label, String icon,
                       String permission, Function<ScreenContext, Screen> factory) {}

    /**
     * The order of entries is the sidebar order, and a section header is emitted only when the
     * section differs from the previous visible entry, so entries of one section must stay
     * adjacent. A null permission means the entry is always shown, and the first entry is the
     * fallback target in go().
     */
    private static final List<Nav> NAV = List.of(
        new Nav("dashboard", "OVERVIEW", "Dashboard",
            "M3 9l9-7 9 7v11a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z M9 22V12h6v10", null, DashboardScreen::new),
        new Nav("roster", "OPERATIONS", "Duty Roster",
            "M19 4H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2z M16 2v4 M8 2v4 M3 10h18",
            "roster.view_current", RosterScreen::new),
        new Nav("posts", "OPERATIONS", "Duty Posts",
            "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z",
            "post.view", PostsScreen::new),
        new Nav("personnel", "PERSONNEL", "Nominal Roll",
            "M17 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2 M9 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M23 21v-2a4 4 0 0 0-3-3.87 M16 3.13a4 4 0 0 1 0 7.75",
            "personnel.view", PersonnelScreen::new),
        new Nav("passes", "PERSONNEL", "Passes & Leave",
            "M20 7H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2z M16 21V5a2 2 0 0 0-2-2h-4a2 2 0 0 0-2 2v16",
            "pass.view", PassesScreen::new),
        new Nav("sites", "ORGANISATION", "Sites & Outposts",
            "M21 10c0 7-9 13-9 13s-9-6-9-13a9 9 0 0 1 18 0z M12 13a3 3 0 1 0 0-6 3 3 0 0 0 0 6z",
            "site.view", SitesScreen::new),
        new Nav("users", "ADMINISTRATION", "Users & Roles",
            "M16 21v-2a4 4 0 0 0-4-4H5a4 4 0 0 0-4 4v2 M8.5 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z M17 11l2 2 4-4",
            "user.view", UsersScreen::new),
        new Nav("audit", "ADMINISTRATION", "Audit Log",
            "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z M14 2v6h6 M16 13H8 M16 17H8 M10 9H8",
            "audit.view", AuditScreen::new),
        new Nav("settings", "ADMINISTRATION", "Settings",
            "M4 21v-7 M4 10V3 M12 21v-9 M12 8V3 M20 21v-5 M20 12V3 M1 14h6 M9 8h6 M17 16h6",
            null, SettingsScreen::new));

    private final Host host;
    private final Session session;

    private final BorderPane layout = new BorderPane();
    private final StackPane content = new StackPane();
    /**
     * Each screen is created on its first visit and reused afterwards, so its state survives
     * navigating away and back.
     */
    private final Map<String, Screen> screens = new HashMap<>();
    /**
     * Insertion order follows the sidebar, and only entries the user may see get a button.
     */
    private final Map<String, Button> navButtons = new LinkedHashMap<>();
    /**
     * Stays null until the first successful go(), and the site listener relies on that to skip
     * refreshing before any screen exists.
     */
    private String currentId;

    private Timeline idleCheck;
    private EventHandler<InputEvent> activity;
    /**
     * Set at construction, so the idle clock is already running before the first input arrives.
     */
    private volatile Instant lastActivity = Instant.now();

    /** True while sites are being (re)populated; site-switcher events are ignored then. */
    private boolean building;

    private ComboBox<SiteService.Site> siteSwitcher;

    public ShellView(Host host, Session session) {
        this.host = host;
        this.session = session;
    }

    public Node view() {
        layout.setLeft(sidebar());
        layout.setTop(topbar());
        content.setPadding(new Insets(26, 30, 24, 30));
        layout.setCenter(content);
        layout.getStyleClass().add("page");

        // Sites load asynchronously, so the dashboard opens only once the load finishes or fails,
        // never before.
        loadSitesThenShow();
        // Adds a filter to host.scene(), so the layout must already be attached to a scene when
        // view() is called.
        startIdleWatch();
        return layout;
    }

    /** Stops the idle watch and removes the activity filter from the scene. */
    public void dispose() {
        if (idleCheck != null) idleCheck.stop();
        if (activity != null && host.scene() != null) {
            host.scene().removeEventFilter(InputEvent.ANY, activity);
        }
    }

    @Override
    public void go(String id) {
        // An unknown id falls back to the first entry, and the permission check runs before the
        // cache is touched, so a denied screen is never built. For example, go("audit") without
        // audit.view shows "You do not have access to Audit Log." and leaves the current screen in
        // place.
        Nav nav = NAV.stream().filter(n -> n.id().equals(id)).findFirst().orElse(NAV.get(0));
        if (nav.permission() != null && !session.can(nav.permission())) {
            host.toast("You do not have access to " + nav.label() + ".", true);
            return;
        }
        // The context passes this shell as the navigator, so screens can call go() themselves.
        Screen screen = screens.computeIfAbsent(nav.id(),
                k -> nav.factory().apply(new ScreenContext(session, host, this)));
        currentId = nav.id();
        content.getChildren().setAll(screen.view());

        // Clears the highlight from every button, then marks only the one matching the target id.
        navButtons.forEach((key, b) -> {
            b.getStyleClass().remove("active");
            if (key.equals(nav.id())) b.getStyleClass().add("active");
        });
        // Refresh runs on every visit, including the first, so a cached screen reloads its data
        // each time it is shown.
        screen.refresh();
    }

    // ---- layout ----------------------------------------------------------

    private Node sidebar() {
        // Brand: crest plus title.
        ImageView crest = Crest.view(42);
        VBox brandText = new VBox(0, Ui.label("Nkwagu DDS", "brand-title"),
                Ui.label("Duty Detailing System", "brand-sub"));
        HBox brand = new HBox(11, crest, brandText);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(20, 18, 14, 18));

        // Navigation grouped by section header.
        VBox nav = new VBox(2);
        nav.setPadding(new Insets(4, 10, 10, 10));
        // Starting from an empty section makes the first visible entry always emit a header. A
        // user lacking both roster.view and post.view gets no OPERATIONS header at all.
        String section = "";
        for (Nav n : NAV) {
            if (n.permission() != null && !session.can(n.permission())) continue;
            if (!n.section().equals(section)) {
                section = n.section();
                nav.getChildren().add(Ui.label(section, "nav-section"));
            }
            Button b = new Button(n.label());
            b.setGraphic(Icons.of(n.icon(), 18));
            b.getStyleClass().add("nav-item");
            b.setMaxWidth(Double.MAX_VALUE);
            b.setId("nav-" + n.id());
            // The click goes through go(), so the permission is checked again on each navigation.
            b.setOnAction(e -> go(n.id()));
            navButtons.put(n.id(), b);
            nav.getChildren().add(b);
        }

        // Signed-in identity + sign-out, always anchored at the bottom.
        String name = session.user().fullName();
        Label initials = new Label(initials(name));
        StackPane avatar = new StackPane(initials);
        avatar.getStyleClass().add("avatar");
        Label who = Ui.label(name, "h3");
        who.setMaxWidth(140);
        Label role = Ui.label("@" + session.user().username(), "muted", "small");
        HBox user = new HBox(10, avatar, new VBox(0, who, role));
        user.setAlignment(Pos.CENTER_LEFT);

        // Passes no message, whereas the idle timeout passes an explanation to the same sign-out
        // call.
        Button out = Ui.button("Sign out",
                "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4 M16 17l5-5-5-5 M21 12H9",
                "ghost", () -> host.signOut(null));
        out.setId("sign-out");
        out.setMaxWidth(Double.MAX_VALUE);
        out.setAlignment(Pos.CENTER_LEFT);

        VBox footer = new VBox(10, Ui.divider(), user, out);
        footer.setPadding(new Insets(10, 14, 16, 14));

        // Only the navigation list scrolls, and the grow priority gives it all leftover height, so
        // the brand stays at the top and the footer at the bottom.
        ScrollPane scroll = new ScrollPane(nav);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox side = new VBox(brand, scroll, footer);
        side.getStyleClass().add("sidebar");
        side.setPrefWidth(250);
        side.setMinWidth(250);
        return side;
    }

    private Node topbar() {
        ComboBox<SiteService.Site> siteBox = new ComboBox<>();
        siteBox.setId("site-switcher");
        siteBox.setPrefWidth(230);
        siteBox.setItems(session.siteList());
        // The binding works both ways, so picking a site writes session.activeSite and setting
        // activeSite elsewhere updates the box.
        siteBox.valueProperty().bindBidirectional(session.activeSite);
        // Shown only when there are at least two sites, and managed follows visible so a hidden
        // box takes no space in the bar.
        siteBox.visibleProperty().bind(Bindings.size(session.siteList()).greaterThan(1));
        siteBox.managedProperty().bind(siteBox.visibleProperty());
        // Changing the site refreshes whatever is on screen.
        session.activeSite.addListener((o, a, b) -> {
            // Skips the refresh while this shell fills the site list, while the session reports it
            // is updating sites, when the value is cleared to null, or before any screen is open.
            // screens.get(currentId) is non-null because currentId is set only after
            // computeIfAbsent has stored the screen.
            if (!building && !session.updatingSites() && b != null && currentId != null) screens.get(currentId).refresh();
        });

        Button theme = Ui.iconButton(
                "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z M12 2v20 M12 2a10 10 0 0 1 0 20z",
                "Switch theme", host::toggleTheme);
        theme.setId("theme-toggle");
        Label unit = Ui.label("Nkwagu Cantonment  ·  Duty Detailing System".toUpperCase(), "eyebrow");

        HBox bar = new HBox(12, unit, Ui.spacer(), siteBox, theme);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12, 22, 12, 30));
        bar.setMinHeight(60);
        bar.getStyleClass().add("topbar");
        this.siteSwitcher = siteBox;
        return bar;
    }

    /** Loads the visible sites, then opens the dashboard. */
    private void loadSitesThenShow() {
        // Users without site.view get an empty site list, and the service is not called.
        if (!session.can("site.view")) {
            session.setSites(List.of());
            go("dashboard");
            return;
        }
        // Both the success and the failure callback open the dashboard, so the user always lands
        // somewhere, and a load error only adds a toast.
        Async.run(() -> session.ctx.sites.list(session.id(), false),
                sites -> {
                    // The building flag makes the activeSite listener ignore changes caused by
                    // filling the list. The following go() performs the refresh itself.
                    building = true;
                    session.setSites(sites);
                    building = false;
                    go("dashboard");
                },
                t -> {
                    host.toast(Async.message(t), true);
                    go("dashboard");
                });
    }

    // ---- idle auto-lock --------------------------------------------------

    private void startIdleWatch() {
        // An event filter on the scene sees every input event in the capture phase, so events that
        // nodes later consume still count as activity.
        activity = e -> lastActivity = Instant.now();
        host.scene().addEventFilter(InputEvent.ANY, activity);

        // Falls back to 15 minutes when the setting is absent or reading it throws.
        int minutes = 15;
        try {
            minutes = session.ctx.settings.getInt("security.idle_lock_minutes", 15);
        } catch (RuntimeException ignored) { /* use default */ }
        Duration limit = Duration.ofMinutes(minutes);

        // Checks every 15 seconds, and the comparison is strict, so sign-out lands within about 15
        // seconds after the limit is passed. With a 15 minute limit and last input at t=0, the
        // first check after t=900s triggers, somewhere up to about t=915s.
        idleCheck = new Timeline(new KeyFrame(javafx.util.Duration.seconds(15), e -> {
            if (Duration.between(lastActivity, Instant.now()).compareTo(limit) > 0) {
                // Stopping the timer before signing out keeps the timeline from firing a second
                // sign-out.
                dispose();
                host.signOut("You were signed out after " + limit.toMinutes() + " minutes of inactivity.");
            }
        }));
        idleCheck.setCycleCount(Timeline.INDEFINITE);
        idleCheck.play();
    }

    /**
     * Takes the uppercased first letter of the first and the last words that start with a letter,
     * and skips other words. "alpha 2 bravo charlie" gives "AC", "alpha" gives "A", and a blank or
     * all-digit name gives "?".
     */
    private static String initials(String name) {
        List<String> parts = new ArrayList<>();
        for (String p : name.trim().split("\\s+")) {
            if (!p.isEmpty() && Character.isLetter(p.charAt(0))) parts.add(p.substring(0, 1).toUpperCase());
        }
        if (parts.isEmpty()) return "?";
        return parts.size() == 1 ? parts.get(0) : parts.get(0) + parts.get(parts.size() - 1);
    }
}
