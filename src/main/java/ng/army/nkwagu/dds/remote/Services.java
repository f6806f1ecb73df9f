package ng.army.nkwagu.dds.remote;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ng.army.nkwagu.dds.auth.AuthService;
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

/**
 * The service beans a client may ask the server to run, by remote name.
 */
public final class Services {

    /**
     * Remote name → service type.
     *
     * <p>Built in code rather than with {@code Map.of(...)}, which tops out at ten pairs. The map is
     * unmodifiable, so nothing can be added at runtime.
     */
    public static final Map<String, Class<?>> ALL;

    static {
        // LinkedHashMap keeps registration order when the map is iterated.
        Map<String, Class<?>> m = new LinkedHashMap<>();
        // These keys are the service segment in /rpc/<name>/<method>. RpcClient matches "auth"
        // literally to attach the setup code, so renaming it breaks first-administrator setup.
        m.put("auth", AuthService.class);
        m.put("reference", ReferenceService.class);
        m.put("sites", SiteService.class);
        m.put("personnel", PersonnelService.class);
        m.put("posts", PostService.class);
        m.put("rosters", RosterService.class);
        m.put("passes", PassService.class);
        m.put("users", UserAdminService.class);
        m.put("audit", AuditService.class);
        m.put("settings", SettingsService.class);
        m.put("dashboard", DashboardService.class);
        m.put("backup", BackupService.class);
        m.put("importExport", ImportExportService.class);
        // m is not referenced after this, so the unmodifiable view is effectively fixed.
        ALL = Collections.unmodifiableMap(m);
    }

    private Services() {}
}
