package ng.army.nkwagu.dds.ui;

import java.util.List;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.service.SiteService;

/**
 * The signed-in operator on the client: the user's session as the server
 * reported it, and the active site. Whether the operator may do something is
 * asked through {@link #can(String)}.
 */
public final class Session {

    public final AppContext ctx;
    /**
     * Not final, because reload() and replace() swap it. can() always reads the current value.
     */
    private UserSession user;

    /** The currently selected site. */
    public final ObjectProperty<SiteService.Site> activeSite = new SimpleObjectProperty<>();

    /** The sites this operator may reach, offered in the picker. */
    private final ObservableList<SiteService.Site> siteList = FXCollections.observableArrayList();

    /** True from the moment the site list turns over until a current site is settled. */
    private boolean updatingSites;

    public Session(AppContext ctx, UserSession user) {
        this.ctx = ctx;
        this.user = user;
    }

    public UUID id() {
        return user.userId();
    }

    public UserSession user() {
        return user;
    }

    /** Reload the user's session from the server. */
    public void reload() {
        // Later can() checks use the permissions returned by the server.
        user = ctx.auth.reloadSession(user.userId());
    }

    /** Replace with a session returned from elsewhere. */
    public void replace(UserSession fresh) {
        user = fresh;
    }

    /** Whether the user holds the permission at any site; used to show or hide controls. */
    public boolean can(String permission) {
        return user.canAnywhere(permission);
    }

    public ObservableList<SiteService.Site> siteList() {
        return siteList;
    }

    /** Replace the reachable-site list, keeping the current site when it is still reachable. */
    public void setSites(List<SiteService.Site> list) {
        // An unchanged list is skipped only when a site is already chosen. With no active site the
        // method still runs, so one gets picked.
        if (siteList.equals(list) && activeSite.get() != null) return;
        // Listeners on activeSite read this flag to tell loading from an operator's pick. The
        // finally block clears it even on failure.
        updatingSites = true;
        try {
            SiteService.Site keep = activeSite.get();
            siteList.setAll(list);
            if (keep != null) {
                // Re-selects the same site by id, using the instance from the new list.
                list.stream().filter(s -> s.id().equals(keep.id())).findFirst().ifPresent(activeSite::set);
            }
            // The choice order is the kept site, then the user's home site, then the first site in
            // the list. An empty list selects nothing.
            if (activeSite.get() == null || list.stream().noneMatch(s -> s.id().equals(activeSite.get().id()))) {
                list.stream()
                        .filter(s -> s.id().equals(user.homeSiteId()))
                        .findFirst()
                        .or(() -> list.stream().findFirst())
                        .ifPresentOrElse(activeSite::set, () -> activeSite.set(null));
            }
        } finally {
            updatingSites = false;
        }
    }

    /** True while the site list is being replaced — a change here is loading, not a user action. */
    public boolean updatingSites() {
        return updatingSites;
    }

    /** The active site's id, or the home site's when none is selected. */
    public UUID siteId() {
        // Falls back to the home site's id whenever no site is selected.
        return activeSite.get() == null ? user.homeSiteId() : activeSite.get().id();
    }
}
