/*
 * Bundles one RpcClient with a typed proxy per service family, all sharing that client. connect
 * builds the client and pings it, and only then runs the constructor. The constructor creates each
 * proxy after checking its name against the Services table, so any disagreement aborts the whole
 * context. Because every proxy uses the same client, logging out or closing it ends them all at
 * once.
 */
package ng.army.nkwagu.dds.ui;

import java.net.URI;
import java.time.ZoneId;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.remote.RemoteServices;
import ng.army.nkwagu.dds.remote.RpcClient;
import ng.army.nkwagu.dds.remote.Services;
import ng.army.nkwagu.dds.service.AuditService;
import ng.army.nkwagu.dds.service.BackupService;
import ng.army.nkwagu.dds.service.DashboardService;
import ng.army.nkwagu.dds.service.ImportExportService;
import ng.army.nkwagu.dds.service.PassService;
import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.service.PostService;
import ng.army.nkwagu.dds.service.ReferenceService;
import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.service.SettingsService;
import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.service.UserAdminService;
import ng.army.nkwagu.dds.util.Zones;

/**
 * The application's one root object: the connected client and a typed proxy per
 * service family.
 */
public final class AppContext implements AutoCloseable {

    /** The unit's local zone. */
    public static final ZoneId ZONE = Zones.UNIT;

    /**
     * Shared by every proxy below; its logout and close affect all service calls.
     */
    public final RpcClient client;

    public final AuthService auth;
    public final ReferenceService reference;
    public final SiteService sites;
    public final PersonnelService personnel;
    public final PostService posts;
    public final RosterService rosters;
    public final PassService passes;
    public final UserAdminService users;
    public final AuditService audit;
    public final SettingsService settings;
    public final DashboardService dashboard;
    public final BackupService backup;
    public final ImportExportService importExport;

    private AppContext(RpcClient client) {
        this.client = client;
        auth = proxy(AuthService.class, "auth");
        reference = proxy(ReferenceService.class, "reference");
        sites = proxy(SiteService.class, "sites");
        personnel = proxy(PersonnelService.class, "personnel");
        posts = proxy(PostService.class, "posts");
        rosters = proxy(RosterService.class, "rosters");
        passes = proxy(PassService.class, "passes");
        users = proxy(UserAdminService.class, "users");
        audit = proxy(AuditService.class, "audit");
        settings = proxy(SettingsService.class, "settings");
        dashboard = proxy(DashboardService.class, "dashboard");
        backup = proxy(BackupService.class, "backup");
        importExport = proxy(ImportExportService.class, "importExport");
    }

    /**
     * Build a typed proxy for one service family, refusing to run against a
     * disagreeing {@link Services} table: a name that resolves to interface A
     * must build a client for interface A.
     */
    private <T> T proxy(Class<T> type, String name) {
        // The Class objects are compared by identity. A name absent from the table gives null and
        // also fails, so mapping "passes" to RosterService, or omitting it, throws during
        // construction.
        if (Services.ALL.get(name) != type) {
            throw new IllegalStateException("Service table out of step: " + name);
        }
        return RemoteServices.proxy(type, name, client);
    }

    /** Open and verify a connection to the given server. */
    public static AppContext connect(URI serverRoot) {
        RpcClient client = new RpcClient(serverRoot);
        // The ping runs before any proxy is built, so a failing ping makes connect throw without
        // returning a context.
        client.ping();
        return new AppContext(client);
    }

    /**
     * Only logs out; the client stays open, so the same context can serve a later sign-in.
     */
    public void signOut() {
        client.logout();
    }

    @Override
    public void close() {
        // Logout is sent before close, while the client is still open to carry it.
        client.logout();
        client.close();
    }
}
