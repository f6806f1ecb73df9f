/*
 * Builds the users-and-roles administration screen: a users table whose rows carry a Manage menu,
 * and a tab of role summary cards. refresh fetches users and roles together through Async.run,
 * replaces the table rows and the roles field, updates the count label and rebuilds the cards.
 * Menu actions either go through run, which toasts and then refreshes, or through dialogs.
 * openCreate and openAccess gather lookup data in one call that returns an Object[] read by
 * position, then build their forms from it. The session's permission checks decide which buttons
 * and menu items are created, and they are checked again each time a cell or dialog is built.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.service.ReferenceService;
import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.service.UserAdminService;
import ng.army.nkwagu.dds.ui.AppContext;
import ng.army.nkwagu.dds.ui.Screen;
import ng.army.nkwagu.dds.ui.ScreenContext;
import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Dialogs;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Administration of accounts, roles and direct permission grants/denials. Explicit denials are
 *  listed separately, and reset and deactivate actions always confirm before firing. */
public final class UsersScreen implements Screen {

    /**
     * Day without padding, short month name, year and 24-hour time, rendered in AppContext.ZONE.
     * The attached zone lets values that carry no zone of their own, such as instants, be
     * formatted.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(AppContext.ZONE);
    /**
     * Label of the first entry in every scope combo. Index 0 maps to the scope string "GLOBAL",
     * and index i above 0 maps to sites.get(i - 1).
     */
    private static final String GLOBAL = "Everywhere (global)";

    /**
     * Gives access to the session, the window, the services, toasts and the failure handler.
     */
    private final ScreenContext cx;
    private final VBox root = new VBox(16);

    private final TableView<UserAdminService.UserRow> table = new TableView<>();
    /**
     * Backing list of the table. refresh replaces its whole content with setAll.
     */
    private final ObservableList<UserAdminService.UserRow> rows = FXCollections.observableArrayList();
    private final FlowPane roleCards = new FlowPane(14, 14);
    private final Label count = Ui.label("", "muted");
    /**
     * Starts as an empty list so that renderRoles has something to iterate before the first
     * refresh. It is replaced wholesale on each refresh.
     */
    private List<UserAdminService.RoleRow> roles = List.of();

    /**
     * Builds the layout only. The table and the role cards stay empty until refresh runs.
     */
    public UsersScreen(ScreenContext cx) {
        this.cx = cx;
        Button add = Ui.primary("Add user", "M12 5v14 M5 12h14", this::openCreate);
        add.setId("add-user");
        add.setVisible(cx.session().can("user.create"));
        // Unmanaged mirrors hidden, so without user.create the header leaves no gap where the
        // button would be.
        add.setManaged(add.isVisible());
        root.getChildren().add(Ui.pageHeader("Administration", "Users & Roles", null, count, add));

        // Each tab's content is built once here, and usersTab also configures the shared table
        // field.
        TabPane tabs = new TabPane(new Tab("Users", usersTab()), new Tab("Roles", rolesTab()));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setId("users-tabs");
        VBox.setVgrow(tabs, Priority.ALWAYS);
        root.getChildren().add(tabs);
    }

    @Override
    public Node view() {
        return root;
    }

    // —— users —————————————————————————————————————————————

    private Node usersTab() {
        table.setItems(rows);
        table.setId("users-table");
        // Columns shrink to fit the width, and the last column absorbs any extra space.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getColumns().add(col("USER", 230, u -> u.fullName()));
        table.getColumns().add(col("USERNAME", 130, UserAdminService.UserRow::username));
        table.getColumns().add(col("ROLES", 230, u -> String.join(", ", u.roles())));
        // A null last login shows as "Never" instead of being formatted.
        table.getColumns().add(col("LAST SIGN-IN", 150,
                u -> u.lastLogin() == null ? "Never" : STAMP.format(u.lastLogin())));

        // The cell value is the whole row rather than one field, so the cell can read active,
        // locked and mfa together. The actions column uses the same approach.
        TableColumn<UserAdminService.UserRow, UserAdminService.UserRow> state = new TableColumn<>("STATE");
        state.setPrefWidth(190);
        state.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        state.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(UserAdminService.UserRow u, boolean empty) {
                super.updateItem(u, empty);
                // Cells are reused as the table scrolls, so an empty cell must drop its graphic or
                // chips from an earlier row would remain.
                if (empty || u == null) {
                    setGraphic(null);
                    return;
                }
                // Chip order is the state, then Locked if it applies, then the 2FA status. For
                // example, an active, locked user without MFA shows Active, Locked and No 2FA.
                HBox box = new HBox(6, u.active() ? Ui.chip("Active", "ok") : Ui.chip("Deactivated", "neutral"));
                box.setAlignment(Pos.CENTER_LEFT);
                if (u.locked()) {
                    box.getChildren().add(Ui.chip("Locked", "danger"));
                }
                box.getChildren().add(u.mfa() ? Ui.chip("2FA", "info") : Ui.chip("No 2FA", "neutral"));
                setGraphic(box);
            }
        });
        table.getColumns().add(state);

        TableColumn<UserAdminService.UserRow, UserAdminService.UserRow> act = new TableColumn<>("");
        act.setPrefWidth(110);
        act.setSortable(false);
        act.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
        act.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(UserAdminService.UserRow u, boolean empty) {
                super.updateItem(u, empty);
                if (empty || u == null) {
                    setGraphic(null);
                    return;
                }
                // A fresh menu is built on every update, so its items reflect the session's
                // permissions at the moment the cell renders. If the session holds none of the
                // checked permissions, the menu has no items.
                MenuButton menu = new MenuButton("Manage");
                menu.getStyleClass().add("small");
                // Dots in the username become underscores, so "a.b" gives "manage-a_b". In a
                // CSS-style id lookup a dot would begin a class selector.
                menu.setId("manage-" + u.username().replace('.', '_'));
                // Either permission opens the access dialog. Inside it, the edit controls
                // additionally require permission.grant.
                if (cx.session().can("permission.grant") || cx.session().can("user.view")) {
                    menu.getItems().add(item("Roles & permissions…", () -> openAccess(u)));
                }
                if (cx.session().can("user.reset_password")) {
                    menu.getItems().add(item("Reset password…", () -> resetPassword(u)));
                    menu.getItems().add(item("Reset authenticator…", () -> resetMfa(u)));
                }
                // Unlock is offered only for rows that are currently locked.
                if (cx.session().can("user.edit") && u.locked()) {
                    menu.getItems().add(item("Unlock account",
                            () -> run(() -> cx.app().users.unlock(cx.session().id(), u.id()), "Account unlocked.")));
                }
                // The row for the signed-in user never gets this item, so nobody can deactivate
                // their own account from here.
                if (cx.session().can("user.deactivate")
                        && !u.id().equals(cx.session().id())) {
                    menu.getItems().add(item(u.active() ? "Deactivate" : "Reactivate", () -> toggleActive(u)));
                }
                setGraphic(menu);
            }
        });
        table.getColumns().add(act);

        // Both the table and its card are set to grow vertically, so the table fills the tab's
        // height.
        VBox card = new VBox(table);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(6));
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setVgrow(card, Priority.ALWAYS);
        return card;
    }

    /**
     * Adapts a Runnable to a menu action and ignores the event object.
     */
    private static MenuItem item(String text, Runnable r) {
        MenuItem m = new MenuItem(text);
        m.setOnAction(e -> r.run());
        return m;
    }

    /**
     * Makes a read-only text column. f is applied to the row each time the cell value factory is
     * asked for a value.
     */
    private static TableColumn<UserAdminService.UserRow, String> col(String title, double w,
                                                                     Function<UserAdminService.UserRow, String> f) {
        TableColumn<UserAdminService.UserRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(w);
        c.setCellValueFactory(x -> new SimpleStringProperty(f.apply(x.getValue())));
        return c;
    }

    /**
     * Fitting to width lets the FlowPane wrap cards into new lines. Horizontal scrolling is turned
     * off.
     */
    private Node rolesTab() {
        ScrollPane sp = new ScrollPane(roleCards);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return sp;
    }

    /**
     * Clears the pane first, so repeated refreshes replace the cards instead of appending
     * duplicates.
     */
    private void renderRoles() {
        roleCards.getChildren().clear();
        for (UserAdminService.RoleRow r : roles) {
            VBox card = new VBox(8, Ui.label(r.name(), "h3"),
                    Ui.wrapped(r.description() == null ? "" : r.description(), "muted", "small"));
            // Groups permission codes by the text before the first dot, so each code is expected
            // to contain a dot. LinkedHashMap keeps the order in which categories first appear.
            // For example, user.view, user.edit and site.list give user with 2 and site with 1.
            Map<String, List<String>> byCat = new LinkedHashMap<>();
            r.permissions().forEach(p ->
                    byCat.computeIfAbsent(p.substring(0, p.indexOf('.')), k -> new ArrayList<>()).add(p));
            FlowPane chips = new FlowPane(6, 6);
            byCat.forEach((cat, perms) ->
                    chips.getChildren().add(Ui.chip(Ui.pretty(cat) + " · " + perms.size(), "neutral")));
            card.getChildren().add(chips);
            // A system role with five permissions reads "5 permissions  ·  built-in".
            card.getChildren().add(Ui.label(r.permissions().size() + " permissions"
                    + (r.system() ? "  ·  built-in" : ""), "muted", "small"));
            card.getStyleClass().add("card");
            card.setPadding(new Insets(16));
            card.setPrefWidth(330);
            roleCards.getChildren().add(card);
        }
    }

    @Override
    public void refresh() {
        // The actor id is read once and used for both lookups.
        UUID actor = cx.session().id();
        // Position 0 holds the users and position 1 holds the roles. The success callback restores
        // their types through castUsers and castRoles.
        Async.run(() -> new Object[]{cx.app().users.users(actor), cx.app().users.roles(actor)}, r -> {
            rows.setAll(castUsers(r[0]));
            roles = castRoles(r[1]);
            // A count of one gives "1 user", and any other count, zero included, gives "N users".
            count.setText(rows.size() + (rows.size() == 1 ? " user" : " users"));
            renderRoles();
        }, cx::fail);
    }

    /**
     * The cast is unchecked, so correctness depends on the array positions set in refresh.
     */
    @SuppressWarnings("unchecked")
    private static List<UserAdminService.UserRow> castUsers(Object o) {
        return (List<UserAdminService.UserRow>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<UserAdminService.RoleRow> castRoles(Object o) {
        return (List<UserAdminService.RoleRow>) o;
    }

    /**
     * Wraps void work as a call that returns true, to fit Async.run's value-producing form. On
     * success it shows the given message and reloads the table.
     */
    private void run(Runnable work, String message) {
        Async.run(() -> {
            work.run();
            return true;
        }, ok -> {
            cx.toast(message);
            refresh();
        }, cx::fail);
    }

    /**
     * The action is the opposite of the row's current state. An active row asks "Deactivate
     * <name>?" and then calls setActive with false, and an inactive row does the reverse.
     */
    private void toggleActive(UserAdminService.UserRow u) {
        boolean deactivate = u.active();
        if (Dialogs.confirm(cx.window(),
                (deactivate ? "Deactivate " : "Reactivate ") + u.fullName() + "?",
                deactivate
                        ? "They are signed out of every action immediately and cannot sign in."
                        : "They will be able to sign in again.",
                deactivate ? "Deactivate" : "Reactivate", deactivate)) {
            run(() -> cx.app().users.setActive(cx.session().id(), u.id(), !deactivate),
                    deactivate ? "Account deactivated." : "Account reactivated.");
        }
    }

    /**
     * Cancelling the confirmation returns before any service call is made.
     */
    private void resetPassword(UserAdminService.UserRow u) {
        if (!Dialogs.confirm(cx.window(), "Reset password for " + u.fullName() + "?",
                "A temporary password is generated; they must change it at next sign-in.",
                "Reset", true)) {
            return;
        }
        // The returned credentials carry the temporary password. It is shown once through
        // revealSecret, and refresh follows.
        Async.run(() -> cx.app().users.resetPassword(cx.session().id(), u.id()), c -> {
            Dialogs.revealSecret(cx.window(), "Temporary password",
                    "Give this to " + u.fullName() + " in person. It will not be shown again.",
                    c.temporaryPassword());
            refresh();
        }, cx::fail);
    }

    /**
     * Confirmation comes first, then the reset goes through run for the toast and reload.
     */
    private void resetMfa(UserAdminService.UserRow u) {
        if (Dialogs.confirm(cx.window(), "Reset authenticator?",
                u.fullName() + " must enrol a new authenticator at next sign-in.", "Reset", true)) {
            run(() -> cx.app().users.resetMfa(cx.session().id(), u.id()), "Authenticator reset.");
        }
    }

    // —— add user ——————————————————————————————————

    private void openCreate() {
        // Lookup order fixes the indexes read below: ranks at 0, sites at 1 and roles at 2.
        Async.run(() -> new Object[]{
                cx.app().reference.ranks(),
                cx.app().sites.list(cx.session().id(), false),
                cx.app().users.roles(cx.session().id())
        }, r -> {
            @SuppressWarnings("unchecked")
            List<UserAdminService.RoleRow> available = (List<UserAdminService.RoleRow>) r[2];
            @SuppressWarnings("unchecked")
            List<ReferenceService.Rank> ranks = (List<ReferenceService.Rank>) r[0];
            @SuppressWarnings("unchecked")
            List<SiteService.Site> sites = (List<SiteService.Site>) r[1];

            TextField username = new TextField();
            username.setId("u-username");
            TextField name = new TextField();
            name.setId("u-fullname");
            ComboBox<ReferenceService.Rank> rank = Ui.combo(ranks, null);
            rank.setPromptText("Optional");
            // Home site preselects the first site, so this form assumes the site list is not
            // empty.
            ComboBox<SiteService.Site> site = Ui.combo(sites, sites.get(0));
            // When no roles are available the combo starts with nothing selected.
            ComboBox<UserAdminService.RoleRow> role = Ui.combo(available,
                    available.isEmpty() ? null : available.get(0));
            role.setId("u-role");

            // The labels mirror the order of sites, so the selected index can be mapped back to a
            // site.
            List<String> scopes = new ArrayList<>();
            scopes.add(GLOBAL);
            sites.forEach(s -> scopes.add(s.name() + " only"));
            ComboBox<String> scope = Ui.combo(scopes, GLOBAL);

            VBox content = new VBox(12,
                    Ui.field("Full name and rank", name),
                    Ui.field("Username", username),
                    new HBox(12, grow(Ui.field("Rank", rank)), grow(Ui.field("Home site", site))),
                    new HBox(12, grow(Ui.field("Role", role)), grow(Ui.field("Applies to", scope))));
            content.setPrefWidth(560);

            // The supplier runs the creation with the current field values. Only a present result
            // reveals the password and triggers refresh.
            Optional<UserAdminService.Credentials> made = Dialogs.form(cx.window(), "Add user",
                    "A temporary password is generated. You can only hand out roles whose permissions you hold yourself.",
                    content, "Create", () -> {
                        // With sites A and B, choosing "B only" gives index 2 and therefore
                        // sites.get(1). Choosing the global entry, index 0, keeps "GLOBAL".
                        String sc = "GLOBAL";
                        int idx = scopes.indexOf(scope.getValue());
                        if (idx > 0) {
                            sc = UserSession.siteScope(sites.get(idx - 1).id());
                        }
                        // Rank is optional and is sent as a null id. The site and role values are
                        // read without a null check, so both must be selected.
                        return cx.app().users.createUser(cx.session().id(), username.getText(), name.getText(),
                                rank.getValue() == null ? null : rank.getValue().id(),
                                site.getValue().id(), role.getValue().id(), sc);
                    });
            made.ifPresent(c -> {
                Dialogs.revealSecret(cx.window(), "Temporary password for " + c.username(),
                        "Give this to the user in person. It will not be shown again, and they must "
                                + "change it at first sign-in.",
                        c.temporaryPassword());
                refresh();
            });
        }, cx::fail);
    }

    /**
     * Lets a field share the HBox width equally with its siblings.
     */
    private static Node grow(Node n) {
        HBox.setHgrow(n, Priority.ALWAYS);
        return n;
    }

    // —— per-user access (roles, direct grants, explicit denials) ——

    private void openAccess(UserAdminService.UserRow u) {
        UUID actor = cx.session().id();
        Async.run(() -> new Object[]{
                cx.app().users.roleGrants(actor, u.id()),
                cx.app().users.directGrants(actor, u.id(), false),
                cx.app().users.directGrants(actor, u.id(), true),
                cx.app().users.permissionCatalogue(actor),
                cx.app().sites.list(actor, false),
                cx.app().users.roles(actor)
        }, r -> showAccess(u, r), cx::fail);
    }

    /**
     * The content is built once from the fetched lists and does not update in place. Changes are
     * shown by mutate reopening the dialog.
     */
    @SuppressWarnings("unchecked")
    private void showAccess(UserAdminService.UserRow u, Object[] r) {
        List<UserAdminService.RoleGrant> grants = (List<UserAdminService.RoleGrant>) r[0];
        List<UserAdminService.ScopedGrant> direct = (List<UserAdminService.ScopedGrant>) r[1];
        List<UserAdminService.ScopedGrant> denials = (List<UserAdminService.ScopedGrant>) r[2];
        List<UserAdminService.PermissionRow> catalogue = (List<UserAdminService.PermissionRow>) r[3];
        List<SiteService.Site> sites = (List<SiteService.Site>) r[4];
        List<UserAdminService.RoleRow> available = (List<UserAdminService.RoleRow>) r[5];
        // When false, the dialog is read-only, and no Remove, Add, Grant or Deny controls are
        // created.
        boolean canGrant = cx.session().can("permission.grant");

        VBox content = new VBox(14);
        content.setPrefWidth(620);

        // roles currently held
        content.getChildren().add(Ui.label("ROLES", "eyebrow"));
        // Any scope other than "GLOBAL" is shown simply as "One site".
        for (UserAdminService.RoleGrant g : grants) {
            HBox row = new HBox(10, Ui.label(g.roleName(), "h3"),
                    Ui.chip(g.scope().equals("GLOBAL") ? "Global" : "One site", "neutral"), Ui.spacer());
            row.setAlignment(Pos.CENTER_LEFT);
            if (canGrant) {
                // Removal passes the grant's own role id and scope, so only that exact assignment
                // is targeted.
                row.getChildren().add(Ui.button("Remove", null, "danger small",
                        () -> mutate(u, () -> cx.app().users.removeRole(cx.session().id(), u.id(),
                                g.roleId(), g.scope()))));
            }
            content.getChildren().add(row);
        }
        if (canGrant) {
            ComboBox<UserAdminService.RoleRow> addRole = Ui.combo(available, null);
            addRole.setPromptText("Add a role…");
            addRole.setId("access-add-role");
            List<String> scopes = new ArrayList<>();
            scopes.add(GLOBAL);
            sites.forEach(s -> scopes.add(s.name() + " only"));
            ComboBox<String> scope = Ui.combo(scopes, GLOBAL);
            Button add = Ui.button("Add", "M12 5v14 M5 12h14", null, () -> {
                // Pressing Add with no role chosen does nothing.
                if (addRole.getValue() == null) {
                    return;
                }
                int idx = scopes.indexOf(scope.getValue());
                // Uses the same index mapping as the create form: 0 is "GLOBAL", and i is the
                // scope of sites.get(i - 1).
                String sc = idx > 0 ? UserSession.siteScope(sites.get(idx - 1).id())
                        : "GLOBAL";
                mutate(u, () -> cx.app().users.addRole(cx.session().id(), u.id(),
                        addRole.getValue().id(), sc));
            });
            HBox addRow = new HBox(8, addRole, scope, add);
            addRow.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().add(addRow);
        }

        // direct grants
        content.getChildren().addAll(new Node[]{Ui.divider(), Ui.label("DIRECT GRANTS (ADD TO ROLES)", "eyebrow")});
        // An empty list gets a "None" placeholder instead of leaving a bare heading.
        if (direct.isEmpty()) {
            content.getChildren().add(Ui.label("None", "muted"));
        }
        for (UserAdminService.ScopedGrant g : direct) {
            HBox row = new HBox(10, Ui.label(g.code(), "mono"), Ui.spacer());
            row.setAlignment(Pos.CENTER_LEFT);
            if (canGrant) {
                row.getChildren().add(Ui.button("Remove", null, "ghost small",
                        () -> mutate(u, () -> cx.app().users.revokeGrant(cx.session().id(), u.id(),
                                g.code(), g.scope()))));
            }
            content.getChildren().add(row);
        }

        // explicit denials
        content.getChildren().addAll(new Node[]{Ui.divider(),
                Ui.label("EXPLICIT DENIALS (OVERRIDE EVERYTHING)", "eyebrow")});
        if (denials.isEmpty()) {
            content.getChildren().add(Ui.label("None", "muted"));
        }
        for (UserAdminService.ScopedGrant g : denials) {
            HBox row = new HBox(10, Ui.label(g.code(), "mono", "danger-text"),
                    Ui.label(g.reason() == null ? "" : g.reason(), "muted", "small"), Ui.spacer());
            row.setAlignment(Pos.CENTER_LEFT);
            if (canGrant) {
                row.getChildren().add(Ui.button("Remove", null, "ghost small",
                        () -> mutate(u, () -> cx.app().users.removeDenial(cx.session().id(), u.id(),
                                g.code(), g.scope()))));
            }
            content.getChildren().add(row);
        }

        // add a permission and/or a denial
        if (canGrant) {
            // The choices are the catalogue's permission codes in the order the service returned
            // them.
            ComboBox<String> perm = Ui.combo(catalogue.stream().map(UserAdminService.PermissionRow::code).toList(), null);
            perm.setPromptText("Permission…");
            TextField reason = new TextField();
            reason.setPromptText("Reason (for a denial)");
            // Grants from this dialog always use the "GLOBAL" scope.
            Button grant = Ui.button("Grant", null, "small", () -> {
                if (perm.getValue() != null) {
                    mutate(u, () -> cx.app().users.grantPermission(cx.session().id(), u.id(),
                            perm.getValue(), "GLOBAL"));
                }
            });
            // A denial is also global and sends the reason field's text as it stands.
            Button deny = Ui.button("Deny", null, "danger small", () -> {
                if (perm.getValue() != null) {
                    mutate(u, () -> cx.app().users.denyPermission(cx.session().id(), u.id(),
                            perm.getValue(), "GLOBAL", reason.getText()));
                }
            });
            HBox addRow = new HBox(8, perm, grant, deny);
            addRow.setAlignment(Pos.CENTER_LEFT);
            // The reason field sits below the row, so it is only read when Deny is pressed.
            content.getChildren().addAll(new Node[]{addRow, reason});
        }

        ScrollPane sp = new ScrollPane(content);
        sp.setPrefViewportHeight(520);
        sp.setFitToWidth(true);
        // The only action is Close, whose supplier returns TRUE. refresh follows so that the users
        // table reflects role changes made in the dialog.
        Dialogs.form(cx.window(), u.fullName(), "@" + u.username(), sp, "Close", () -> Boolean.TRUE);
        refresh();
    }

    /**
     * After a successful change, the open dialog is closed and reopened from freshly fetched data,
     * because its content never updates in place.
     */
    private void mutate(UserAdminService.UserRow u, Runnable change) {
        Async.run(() -> {
            change.run();
            return true;
        }, ok -> {
            cx.toast("Updated.");
            // Closing comes before openAccess, so the rebuilt dialog replaces the old one instead
            // of stacking on top of it.
            closeTopDialog();
            openAccess(u);
        }, cx::fail);
    }

    /**
     * Fires the Cancel button of every showing window whose root is a DialogPane with one. The
     * window list is copied first because closing a window changes the live list during iteration.
     */
    private void closeTopDialog() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null
                    && w.getScene().getRoot() instanceof DialogPane p
                    && p.lookupButton(ButtonType.CANCEL) instanceof Button b) {
                b.fire();
            }
        }
    }
}
