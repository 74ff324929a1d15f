package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.ConfigEingang;
import de.braroria.ilabclient.javafx.datenstrukturen.ITechDBVersion;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.nachrichten.BefundeAktualisierenNachricht;
import de.braroria.ilabclient.javafx.nachrichten.Kommunikationspartner;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the static JDBC state for the iLabClient, iLabDB and iTech databases, the master/slave
 * flags, and the per-instance list of configured interfaces.
 */
public class Datastore {

    /** Logger für diese Klasse. */
    private static final Logger LOG = LogManager.getLogger();

    /** Gibt an, ob nur die Derby-Datenbanken oder auch die iTech-DB genutzt werden. */
    private static boolean ohneItechDb = true;

    /** Verbindung zur iTech-Datenbank. */
    private static Connection dbItechConnection = null;

    /** Datenbankverbindungspool zur iLabDB. */
    private static BasicDataSource dbIlabDBDataSource = null;

    /** Datenbankverbindungspool zur iLabClient-DB. */
    private static BasicDataSource dbIlabClientDataSource = null;

    /** Properties für die Verbindung zur iTech-DB. */
    private static final Properties DB_ITECH_PROPERTIES = new Properties();

    /** Properties für die Verbindung zur iLabDB-DB. */
    private static final Properties DB_ILABDB_PROPERTIES = new Properties();

    /** Properties für die Verbindung zur iLabClient-DB. */
    private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();

    /** JDBC-URL zur iLabClient-DB. */
    private static String dbIlabClientJDBCUrl;

    /** JDBC-URL zur iTech-DB. */
    private static String dbITechJDBCUrl;

    /** JDBC-URL zur iLabDB. */
    private static String dbIlabDBJDBCUrl;

    /** Liste mit den für den Client eingestellten Schnittstellen. */
    private List<Config> configsList = new CopyOnWriteArrayList<>();

    /** KeyStore mit den Schlüsseln für die Derby-Datenbanken. */
    private static DatabaseKeyStore databaseKeyStore;

    /** Gibt an, ob iLabClient im Master-Slave-Modus läuft. */
    private static boolean masterSlaveAktiv = false;

    /** Gibt an, ob iLabClient Master ist (true) oder Slave (false). */
    private static boolean master = false;

    /** Falls iLabClient Slave ist, enthält dieses Feld die Master-URL. */
    private static String masterURL = null;

    /** Falls iLabClient Slave ist, enthält dieses Feld den Hostnamen des Masters. */
    private static String masterHost = null;

    /**
     * Löscht die Datenbank vollständig.
     * @param dbName Name der Datenbank.
     * @return True oder False für Erfolg oder Misserfolg.
     */
    public static boolean loescheDB(String dbName) {
        // A null or empty name would resolve to the database directory itself, so it is refused
        // before anything is deleted.
        if(dbName == null || dbName.isEmpty()) {
            return false;
        }

        Path directory = ermittleDatenbankverzeichnis().resolve(dbName);
        try {
            // The walk deletes files first, and each directory only in postVisitDirectory, once
            // its contents are gone. A missing directory or a failure partway through ends in the
            // catch and returns false, possibly after some files are already deleted.
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            LOG.error(e);
        }
        return false;
    }

    /**
     * Erzeugt oder öffnet die Datenbank.
     * @param name DB-Name
     * @param jdbcOptions JDBC-Optionen
     * @return true; bei Fehlern wird eine DatastoreLaufzeitausnahme geworfen.
     */
    public static boolean erstelleUndOeffneDb(String name, String... jdbcOptions) {
        // Options are joined with ';' between entries and none before the first, e.g.
        // {"a=1","b=2"} gives "a=1;b=2".
        StringBuilder jdbcOptionsBuilder = new StringBuilder();

        for (String jdbcOption : jdbcOptions) {
            if(jdbcOptionsBuilder.length() > 0) {
                jdbcOptionsBuilder.append(';');
            }
            jdbcOptionsBuilder.append(jdbcOption);
        }

        boolean einstellungenGeaendert = false;
        boolean fehler = true;
        String fehlermeldung = "Fehler beim Erstellen der Datenbank " + name;

        try {
            // A key is generated only when none is stored for this name. An existing database
            // keeps its stored key, because a new one would make it unreadable.
            if(!databaseKeyStore.pruefeObEncryptionKeyVorhanden(name)) {
                DatabaseKeyStore.Verschluesselungsparameter verschluesselungsparameter = DatabaseKeyStore.Verschluesselungsparameter.erstelleNeu(getEinstellungenLokal());

                int schluessellaengeBytes;
                try {
                    schluessellaengeBytes = verschluesselungsparameter.ermittleSchluessellaengeBytes();
                } catch (DatabaseKeyStore.Verschluesselungsparameter.VerschluesselungsparameterAusnahme e) {
                    if(Features.isDevelop() && Features.isDebug()) {
                        LOG.error(e, e);
                    } else {
                        LOG.error(e);
                    }
                    throw new DatastoreLaufzeitausnahme(fehlermeldung, e);
                }

                // The key length comes from the local settings via the encryption parameters. If
                // it cannot be determined, creation stops before any key is stored.
                verschluesselungsparameter.setEncryptionKey(erstelleHexKey(schluessellaengeBytes));

                verschluesselungsparameter.setBootPassword(null);

                databaseKeyStore.setzeVerschluesselungsparameter(name, verschluesselungsparameter);
                // This marks that the key store changed in memory. It is written to disk only in
                // the finally block, and only if opening succeeded.
                einstellungenGeaendert = true;
            }

            // Unknown names open nothing here but still reach the connection check below.
            switch (name) {
                case "iLabClient":
                    dbIlabClientJDBCUrl = erstelleJdbcUrlMitSchluessel("iLabClient");
                    dbIlabClientDataSource = erstelleDataSource(dbIlabClientJDBCUrl + ';' + jdbcOptionsBuilder.toString() + "create=true", DB_ILABCLIENT_PROPERTIES);
                    break;

                case "iLabDB":
                    dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel("iLabDB");
                    dbIlabDBDataSource = erstelleDataSource(dbIlabDBJDBCUrl + ';' + jdbcOptionsBuilder.toString() + "create=true", DB_ILABDB_PROPERTIES);
                    break;

                case "iTech":
                    // With ohneItechDb set, the iTech database is never opened and its connection
                    // stays null.
                    if (!ohneItechDb) {
                        dbITechJDBCUrl = erstelleJdbcUrlMitSchluessel("iTech");
                        // iTech uses one plain DriverManager connection instead of a pool, so the
                        // schema has to be set on it directly.
                        dbItechConnection = DriverManager.getConnection(dbITechJDBCUrl + ';' + jdbcOptionsBuilder.toString() + "create=true", DB_ITECH_PROPERTIES);
                        dbItechConnection.setSchema("APP");
                    }
                    break;

                default:
                    break;
            }

            // iTech is excluded from the check because it has no pool and may not be open at all.
            if(!"iTech".equals(name)) {
                pruefeDbVerbindung(name);
            }

            fehler = false;
        } catch (SQLException | DerbyKeyStoreAusnahme e) {
            throw new DatastoreLaufzeitausnahme(fehlermeldung, e);
        } finally {
            // A failed open does not persist a freshly generated key, so the store on disk never
            // holds a key for a database that was not created.
            if(einstellungenGeaendert && !fehler) {
                try {
                    databaseKeyStore.speichereKeyStore();
                } catch (DerbyKeyStoreAusnahme e) {
                    throw new DatastoreLaufzeitausnahme(fehlermeldung + ": Fehler beim Speichern des KeyStore", e);
                }
            }
        }

        return true;
    }

    /**
     * Öffnet bestehende Datenbanken.
     * @param dbName Name der DB.
     * @throws DerbyKeyStoreAusnahme Wenn es beim Auslesen der Verschlüsselungsparameter zu einem Fehler kommt.
     * @throws SQLException Wenn auf die Datenbank nicht zugegriffen werden kann.
     */
    protected static void oeffneDb(String dbName) throws DerbyKeyStoreAusnahme, SQLException {
        // These URLs carry no create=true, so a database that does not exist yet makes the
        // connection check fail with an SQLException. iTech and any other name are rejected.
        if("iLabDB".equals(dbName)) {
            dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel(dbName);
            dbIlabDBDataSource = erstelleDataSource(dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
        } else if("iLabClient".equals(dbName)) {
            dbIlabClientJDBCUrl = erstelleJdbcUrlMitSchluessel(dbName);
            dbIlabClientDataSource = erstelleDataSource(dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
        } else {
            throw new IllegalArgumentException("Datenbank nicht unterstützt: " + dbName);
        }

        pruefeDbVerbindung(dbName);
    }

    /**
     * Erstellt den Data-Source für eine Datenbankverbindung auf Basis von Apache Commons DBCP 2 (org.apache.commons.dbcp2).
     * @param url JDBC-URL
     * @param properties Verbindungseigenschaften
     * @return Datenverbindungspool
     */
    private static BasicDataSource erstelleDataSource(String url, Properties properties) {
        BasicDataSource ds = new BasicDataSource();
        // "user" and "password" go to the pool's own setters and everything else becomes a driver
        // property. Non-String entries are skipped.
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            Object k = e.getKey();
            Object v = e.getValue();
            if(k instanceof String && v instanceof String) {
                String key = (String) k;
                String value = (String) v;
                if("user".equals(key)) {
                    ds.setUsername(value);
                } else if("password".equals(key)) {
                    ds.setPassword(value);
                } else {
                    ds.addConnectionProperty(key, value);
                }
            }
        }
        ds.setUrl(url);
        ds.setDefaultSchema("APP");
        // The pool keeps at least 2 idle connections and never more than 20 in total. The eviction
        // run every 30 seconds is what restores the minimum idle count.
        ds.setInitialSize(2);
        ds.setMinIdle(2);
        ds.setMaxIdle(20);
        ds.setMaxTotal(20);
        ds.setDurationBetweenEvictionRuns(Duration.ofSeconds(30));
        ds.setDefaultAutoCommit(true);
        ds.setCacheState(true);

        // The cast picks the Duration overload. Null leaves statements without a default query
        // timeout.
        ds.setDefaultQueryTimeout((Duration)null);

        // Connections bei der Rückgabe an den Pool zurücksetzen (Rollback, Autocommit).
        ds.setAutoCommitOnReturn(true);
        // Uncommitted work is rolled back when a connection goes back to the pool, so the next
        // borrower never inherits an open transaction.
        ds.setRollbackOnReturn(true);

        if(Features.isDevelop() && Features.isDebug()) {
            // The pool name is the part before the first ';', after its last ':'. For example,
            // "jdbc:derby:iLabClient;create=true" gives "iLabClient". The URL must contain a ';',
            // otherwise substring throws StringIndexOutOfBoundsException.
            String poolName = url.substring(0, url.indexOf(';'));
            poolName = poolName.substring(poolName.lastIndexOf(':') + 1);
            // Debug-only monitor that logs pool usage every 60 seconds until the pool is closed or
            // the thread is interrupted.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!ds.isClosed()) {
                        LOG.info(String.format("active: %d/%d, idle: %d/%d", ds.getNumActive(), ds.getMaxTotal(), ds.getNumIdle(), ds.getMaxIdle()));
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }, "PoolMonitor-" + poolName);
            // As a daemon thread it does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            t.start();
        }

        return ds;
    }

    /**
     * Liest die gespeicherten Eingangsinformationen aller Configs aus der Datenbank.
     * @return Configname <-> ConfigEingang
     */
    public Map<String, ConfigEingang> holeConfigEingang() {
        Map<String, ConfigEingang> configEingangMap = new HashMap<>();
        // Columns are read by position, so the table's column order must be CONFIGNAME,
        // EINGANGMINIMUM, ANZAHLMAX, ANZAHLNEU. On an SQL error the map built so far is returned.
        try(Connection con = getNewILabDBConnection();
            ResultSet rs = QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGEINGANG").fuehreSelectQueryAus()) {
            while(rs.next()) {
                ConfigEingang ce = new ConfigEingang();
                ce.setConfigname(rs.getString(1));
                ce.setEingangMinimum(new java.util.Date(rs.getTimestamp(2).getTime()));
                ce.setAnzahlMax(rs.getInt(3));
                ce.setAnzahlNeu(rs.getInt(4));
                // If a config name appears twice, the later row wins.
                configEingangMap.put(ce.getConfigname(), ce);
            }
        } catch (SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return configEingangMap;
    }

    /**
     * Aktualisiert den Datenbankeintrag für einen bestimmten Config
     * @param ce ConfigEingang
     * @return true oder false
     */
    private boolean aktualisiereConfigEingang(ConfigEingang ce) {
        try(Connection con = getNewILabDBConnection()) {
            // Returns the result of the update, or false on an SQL error.
            return QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGEINGANG").sucheFeldMitWert("CONFIGNAME", ce.getConfigname()).setzeFeldAufWert("EINGANGMINIMUM", ce.getEingangMinimum()).setzeFeldAufWert("ANZAHLMAX", ce.getAnzahlMax()).setzeFeldAufWert("ANZAHLNEU", ce.getAnzahlNeu()).fuehreUpdateQueryAus();
        } catch(SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
            return false;
        }
    }

    /**
     * Erzeugt den Datenbankeintrag für einen bestimmten Config neu
     * @param ce ConfigEingang
     * @return true oder false
     */
    private boolean erstelleConfigEingang(ConfigEingang ce) {
        try(Connection con = getNewILabDBConnection()) {
            // Delete and insert are two separate statements with no transaction opened here. If
            // the insert fails after the delete, the row is gone.
            QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGEINGANG").sucheFeldMitWert("CONFIGNAME", ce.getConfigname()).fuehreDeleteQueryAus();
            return QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGEINGANG").setzeFeldAufWert("CONFIGNAME", kuerzeZeichenlaenge(30, ce.getConfigname())).setzeFeldAufWert("EINGANGMINIMUM", ce.getEingangMinimum()).setzeFeldAufWert("ANZAHLMAX", ce.getAnzahlMax()).setzeFeldAufWert("ANZAHLNEU", ce.getAnzahlNeu()).fuehreInsertQueryAus();
        } catch(SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
            return false;
        }
    }

    /**
     * Ermittelt von einem bestimmten Config den ältesten Eingangszeitpunkt der ANZAHL+1 neusten Befunde in der Datenbank und speichert ihn.
     * @param configName Configname
     * @param anzahlMax Anzahl der maximal in bekannter Zeit übertragenen Befunde für genau diesen Config
     * @return ConfigEingang
     */
    public ConfigEingang ermittleConfigEingang(String configName, int anzahlMax) {
        ConfigEingang ce = new ConfigEingang();
        ce.setConfigname(configName);
        ce.setAnzahlMax(anzahlMax);
        // The count of new results starts at 0 every time this is determined.
        ce.setAnzahlNeu(0);

        // Es dürfen keine Vorversionen von Befunden berücksichtigt werden.
        String sql =
              "SELECT MIN(EINGANGSZEITPUNKT) AS EINGANGMINIMUM FROM ( "
            + "SELECT EINGANGSZEITPUNKT,U_NACHNAME,U_VORNAME,GEBURTSDATUM,U_ANFORDERUNGSID,TEMPORAER,GUID FROM befunde b1 WHERE "
            + getBefundfilterNeuesteVersionSQL(true, "")
            + " AND configname=? ORDER BY eingangszeitpunkt DESC OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY "
            + ") AS tmp";

        try(Connection con = getNewILabDBConnection();
            ResultSet rs = fuehrePreparedStatementQueryAus(con, sql, configName, anzahlMax + 1)) {
            if(rs.next()) {
                ce.setEingangMinimum(rs.getTimestamp(1));
            }
        } catch(SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }

        }
        // With no matching results, MIN yields SQL NULL; after an SQL error, the value is unset as
        // well. Either way DATE_LEER is stored instead of null.
        if(ce.getEingangMinimum() == null) {
            ce.setEingangMinimum(DatumZeitHelper.DATE_LEER);
        }

        // The entry is rewritten even after a query error, and the return value of the write is
        // not checked.
        erstelleConfigEingang(ce);
        return ce;
    }

    /**
     * Speichert eine Liste mit Configs in der DB.
     * @param configsGeaendertOriginal Liste mit Paaren von Configs aus dem Cachespeicher und Original vor Änderungen.
     */
    public final void speichereConfigs(List<Map.Entry<Config, Config>> configsGeaendertOriginal) {
        for(Map.Entry<Config, Config> e : configsGeaendertOriginal) {
            speichereConfig(e.getKey(), e.getValue());
        }
    }

    /**
     * Ermittelt alle verwendeten Lab-IDs
     * @return Liste der Lab-IDs.
     */
    public List<String> holeVerwendeteLabIDs() {
        List<String> labIds = new ArrayList<>();
        for(Config config : configsList) {
            String labId = config.getEinstellungen().getAnmeldung().getLabor();
            // Duplicates are dropped, and the order of first occurrence is kept.
            if(!labIds.contains(labId)) {
                labIds.add(labId);
            }
        }
        return labIds;
    }

    /**
     * Ermittelt die in der iTech-DB verwendete DB-Version
     * @return DB-Version
     */
    @Deprecated
    public ITechDBVersion ermittleITechDBVersion() {
        ITechDBVersion iTechDBVersion = new ITechDBVersion();
        try (ResultSet rs = QueryBuilder.erstelleQuery(dbItechConnection).mitTabelle("DB_VERSION").fuehreSelectQueryAus()) {
            // If reading the row fails, the result keeps its fields unset. If there is no row, an
            // empty version is returned.
            try {
                if(rs.next()) {
                    iTechDBVersion.setVersion(rs.getString("VERSION"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMANY);
                    // The timestamp is rendered as a 12-digit string in the pattern yyyyMMddHHmm.
                    iTechDBVersion.setTimestamp(sdf.format(new java.util.Date(rs.getTimestamp("ZEITPUNKT").getTime())));
                }
            } catch(SQLException e) {
                LOG.error(e);
            }
        } catch(SQLException e) {
            // If the query cannot run at all, a fixed fallback version and timestamp are returned.
            iTechDBVersion.setVersion("0.0.9");
            iTechDBVersion.setTimestamp("201601010000");
        }
        return iTechDBVersion;
    }

    /**
     * Entfernt die Befunde eines Abrufs, die noch den Status 0 haben.
     * @param sGuidAbruf GUIDABRUF
     */
    @Deprecated
    public void entferneFehlerhafteBefunde(String sGuidAbruf) {
        try(Connection con = getNewILabDBConnection()) {
            QueryBuilder.erstelleQuery(con).mitTabelle("BEFUNDE").sucheFeldMitWert("GUIDABRUF", sGuidAbruf).sucheFeldMitWert("STATUS", 0).fuehreDeleteQueryAus();
        } catch(SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }

    /**
     * Ermittelt, ob der Client nicht Master ist.
     * @return true, wenn der Client nicht Master ist.
     */
    public static boolean isSlave() {
        // This is also true when master/slave mode is off, since master then stays false.
        return !master;
    }

    /**
     * Ermittelt, ob der Client Master ist.
     * @return true, wenn der Client Master ist.
     */
    public static boolean isMaster() {
        return master;
    }

    /**
     * Prüft, ob der Master-Slave-Modus von iLabClient aktiviert ist.
     * @return True oder False für Master-Slave-Modus.
     */
    public static boolean isMasterSlaveAktiv() {
        return masterSlaveAktiv;
    }

    /**
     * Ermittelt den Hostnamen des Masters.
     * @return Hostname
     */
    public static String getMasterHost() {
        return masterHost;
    }

    /**
     * Ermittelt die URL des Master-Servers, wenn iLabClient im Slave-Modus läuft.
     * @return URL des Master-Servers.
     */
    public static String getMasterUrl() {
        return masterURL;
    }

    /**
     * Aktualisiert den Status eines Befundes.
     * @param guidAbruf GUIDABRUF
     * @param dateiname Dateiname
     * @param status Status
     */
    @Deprecated
    public void aktualisiereBefundstatus(String guidAbruf, String dateiname, int status) {
        try (Connection con = getNewILabDBConnection()) {
            QueryBuilder qb = QueryBuilder.erstelleQuery(con);
            // STATUS is combined with the given value through bitOder, so bits already set stay
            // set. The int is written into the SQL expression as literal digits.
            qb.mitTabelle("BEFUNDE")
                    .sucheFeldMitWert("GUIDABRUF", guidAbruf)
                    .sucheFeldMitWert("DATEINAME", new QueryBuilder.LikeSuchausdruck(dateiname))
                    .setzeFeldAufWert("STATUS", new QueryBuilder.WertRoh("bitOder(STATUS," + status + ")")).fuehreUpdateQueryAus();
        } catch(SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }

    /**
     * Aktualisiert einen Befund in der Datenbank und informiert die GUI
     * @param nachricht Nachricht mit den Befundänderungen
     */
    public void aktualisiereBefund(BefundeAktualisierenNachricht nachricht) {
        try (Connection con = getNewILabDBConnection()) {
            for(BefundeAktualisierenNachricht.Befundaenderung aenderung : nachricht.getBefundaenderungen()) {
                QueryBuilder qb = QueryBuilder.erstelleQuery(con)
                        .mitTabelle("BEFUNDE")
                        .sucheFeldMitWert("GUID", aenderung.getGuidBefund());
                // Fields whose new value is null are left unchanged. The upper-case U_ columns are
                // kept in step with the name columns, using the platform's default locale.
                if(aenderung.getVornameNeu() != null) {
                    qb.setzeFeldAufWert("VORNAME", aenderung.getVornameNeu());
                    qb.setzeFeldAufWert("U_VORNAME", aenderung.getVornameNeu().toUpperCase(Locale.getDefault()));
                }
                if(aenderung.getNachnameNeu() != null) {
                    qb.setzeFeldAufWert("NACHNAME", aenderung.getNachnameNeu());
                    qb.setzeFeldAufWert("U_NACHNAME", aenderung.getNachnameNeu().toUpperCase(Locale.getDefault()));
                }
                if(aenderung.getStatusNeu() != null) {
                    qb.setzeFeldAufWert("STATUS", aenderung.getStatusNeu());
                }
                qb.fuehreUpdateQueryAus();
            }
        } catch (SQLException e) {
            if(Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        // The GUI is notified even if the database update failed, and it receives the same change
        // objects as the incoming message.
        BefundeAktualisierenNachricht nachrichtGUI = new BefundeAktualisierenNachricht();
        nachrichtGUI.setBefundlisteVeraendert(nachricht.isBefundlisteVeraendert());
        nachrichtGUI.getBefundaenderungen().addAll(nachricht.getBefundaenderungen());
        nachrichtGUI.setEmpfaenger(new Kommunikationspartner(Kommunikationspartner.Typ.GUI, null));
        DatastoreNachrichtenEmpfaenger.sendeNachricht(nachrichtGUI);
    }
}
