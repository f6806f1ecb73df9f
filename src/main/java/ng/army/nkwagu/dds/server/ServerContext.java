package ng.army.nkwagu.dds.server;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZoneId;

import javax.crypto.SecretKey;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.auth.AuthServiceImpl;
import ng.army.nkwagu.dds.config.AppConfig;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.db.Migrator;
import ng.army.nkwagu.dds.security.DeviceKeyStore;
import ng.army.nkwagu.dds.security.FieldCrypto;
import ng.army.nkwagu.dds.security.PasswordHasher;
import ng.army.nkwagu.dds.service.AuditService;
import ng.army.nkwagu.dds.service.AuditServiceImpl;
import ng.army.nkwagu.dds.service.BackupService;
import ng.army.nkwagu.dds.service.BackupServiceImpl;
import ng.army.nkwagu.dds.service.DashboardService;
import ng.army.nkwagu.dds.service.DashboardServiceImpl;
import ng.army.nkwagu.dds.service.ImportExportService;
import ng.army.nkwagu.dds.service.ImportExportServiceImpl;
import ng.army.nkwagu.dds.service.PassService;
import ng.army.nkwagu.dds.service.PassServiceImpl;
import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.service.PersonnelServiceImpl;
import ng.army.nkwagu.dds.service.PostService;
import ng.army.nkwagu.dds.service.PostServiceImpl;
import ng.army.nkwagu.dds.service.ReferenceService;
import ng.army.nkwagu.dds.service.ReferenceServiceImpl;
import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.service.RosterServiceImpl;
import ng.army.nkwagu.dds.service.SettingsService;
import ng.army.nkwagu.dds.service.SettingsServiceImpl;
import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.service.SiteServiceImpl;
import ng.army.nkwagu.dds.service.UserAdminService;
import ng.army.nkwagu.dds.service.UserAdminServiceImpl;
import ng.army.nkwagu.dds.util.Zones;

/**
 * Wires the whole service tree once, at startup, against one database. The RPC
 * layer resolves services by name from here.
 *
 * <p>The field encryption key comes from the server's own configuration
 * ({@link DeviceKeyStore} or an explicit key), so the key and the data directory
 * belong together in any backup.
 */
public final class ServerContext implements AutoCloseable {

    /** The unit's timezone. */
    public static final ZoneId ZONE = Zones.UNIT;

    public final Db db;
    /**
     * One clock in the unit's zone is shared by every service below, so their timestamps agree.
     */
    public final Clock clock = Clock.system(ZONE);
    public final FieldCrypto crypto; // key encrypting the database's sensitive columns
    public final PasswordHasher hasher = new PasswordHasher();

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

    private ServerContext(Db db, FieldCrypto crypto, AppConfig cfg) {
        this.db = db;
        this.crypto = crypto;

        // auth is assigned first because rosters, backup and importExport take it; personnel and
        // reference likewise precede importExport. These fields are final, so moving a user above
        // its dependency fails to compile.
        this.auth = new AuthServiceImpl(db, hasher, crypto, clock);
        this.reference = new ReferenceServiceImpl(db);
        this.sites = new SiteServiceImpl(db);
        this.personnel = new PersonnelServiceImpl(db, crypto);
        this.posts = new PostServiceImpl(db);
        this.rosters = new RosterServiceImpl(db, auth, crypto, clock);
        // Only the pass service is given the zone itself as well as the clock.
        this.passes = new PassServiceImpl(db, clock, ZONE);
        this.users = new UserAdminServiceImpl(db, hasher);
        this.audit = new AuditServiceImpl(db);
        this.settings = new SettingsServiceImpl(db);
        this.dashboard = new DashboardServiceImpl(db);
        this.backup = new BackupServiceImpl(db, cfg, auth);
        this.importExport = new ImportExportServiceImpl(db, auth, personnel, reference);
    }

    /** Opens the database under a key from the server's own key file. */
    public static ServerContext open(AppConfig cfg) throws IOException {
        // On a first run this creates the key file in the data directory; the encrypted columns
        // stay readable only with that same key.
        return open(cfg, new DeviceKeyStore(cfg.dataDir()).loadOrCreate());
    }

    /**
     * Opens the database under an explicit key — used when the key arrives in the
     * server's environment rather than as a file (see {@link ServerMain#masterKey}).
     */
    public static ServerContext open(AppConfig cfg, SecretKey key) {
        // Built before the database opens, so if the key is rejected there is no open database to
        // close.
        FieldCrypto crypto = new FieldCrypto(key);

        Db db = Db.open(cfg);
        // Services are constructed only after migration succeeds, so none of them ever sees an old
        // schema.
        try {
            new Migrator(db).migrate();
        } catch (RuntimeException e) {
            db.close();
            throw e; // a half-migrated database must not serve a single request
        }
        return new ServerContext(db, crypto, cfg);
    }

    /** The default data directory. */
    public static Path dataDir() {
        // This is the default location, not the directory of any particular configuration.
        return AppConfig.defaultDataDir();
    }

    /**
     * Resolves a service by its RPC name.
     */
    public Object service(String name) {
        // These cases are the names clients send; renaming one breaks callers. A null name throws
        // NullPointerException from the switch itself.
        return switch (name) {
            case "auth" -> auth;
            case "reference" -> reference;
            case "sites" -> sites;
            case "personnel" -> personnel;
            case "posts" -> posts;
            case "rosters" -> rosters;
            case "passes" -> passes;
            case "users" -> users;
            case "audit" -> audit;
            case "settings" -> settings;
            case "dashboard" -> dashboard;
            case "backup" -> backup;
            case "importExport" -> importExport;
            default -> throw new IllegalArgumentException("No such service: " + name);
        };
    }

    @Override
    public void close() {
        // The database is the only resource closed here; the services are not closed one by one.
        db.close();
    }
}
