package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Hit;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.IlabserverCertificate;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.Lab;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenInstallation;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ITechLabsSettings;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.nachrichten.StatusNachricht;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.befunddarstellung.IlabClientLayoutverwaltung;
import de.braroria.ilabclient.javafx.tools.keystore.AgentKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.AgentTrustStore;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostTrustStore;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.Layoutverwaltung;
import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.derby.drda.NetworkServerControl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Datastore (Singleton) für alle Daten des Ilab-Clients.
 */
public class Datastore {

    /**
     * Without an argument Log4j names the logger after the calling class, here Datastore.
     */
    private static final Logger LOG = LogManager.getLogger();

    /** Ohne iTech-Datenbank? */
    private static boolean ohneItechDb = true;

    /** Für den Export auf iTech-Datenbank */
    private static boolean fuerItechExport = false;

    /**
     * Für Unittests
     */
    private static boolean fuerUnitTest = false;

    /** Beim Unit-Test In-Memory Datenbank nutzen? */
    private static boolean inMemoryDbFuerUnitTest = false;

    /**
     * Im Unit-Test die Datenbanktabelle für Befunde schon erstellt? Dies soll
     * erkennen, dass dies in einem anderen Unit-Test schon erstellt worden ist.
     */
    private static boolean befundtabelleFuerUnitTestErstellt = false;

    // Namen der Tabellen und der Spalten in der ILABDB-Datenbank (init / update)
    public static final String ILABDB_UPDATE_DATEN_TABELLE = "UPDATE_DATEN";
    // ID
    public static final String ILABDB_UPDATE_DATEN_SPALTE_ID = "ID";
    // Bereich
    public static final String ILABDB_UPDATE_DATEN_SPALTE_BEREICH = "BEREICH";
    // Unter-Bereich
    public static final String ILABDB_UPDATE_DATEN_SPALTE_UNTERBEREICH = "UNTERBEREICH";
    // Speicherort der Datei im ILabClient
    public static final String ILABDB_UPDATE_DATEN_SPALTE_PFAD = "PFAD";
    // Typ
    public static final String ILABDB_UPDATE_DATEN_SPALTE_TYP = "TYP";
    // Datei als Text
    public static final String ILABDB_UPDATE_DATEN_SPALTE_INHALT_TEXT = "INHALT_TEXT";
    // Datei als Bytes
    public static final String ILABDB_UPDATE_DATEN_SPALTE_INHALT_BYTES = "INHALT_BYTES";
    // Inhalt MD5
    public static final String ILABDB_UPDATE_DATEN_SPALTE_INHALT_MD5 = "INHALT_MD5";
    // Info JSON
    public static final String ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON = "INFO_JSON";
    // Info JSON MD5
    public static final String ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON_MD5 = "INFO_JSON_MD5";

    /**
     * Uses the same BEREICH and UNTERBEREICH column names as UPDATE_DATEN.
     */
    public static final String ILABDB_UPDATE_VERSION_TABELLE = "UPDATE_VERSION";
    public static final String ILABDB_UPDATE_VERSION_SPALTE_BEREICH = "BEREICH";
    public static final String ILABDB_UPDATE_VERSION_SPALTE_UNTERBEREICH = "UNTERBEREICH";
    public static final String ILABDB_UPDATE_VERSION_SPALTE_VERSION = "VERSION";

    /**
     * Table and column names for the Java directory entries in the ilabDB database.
     */
    public static final String ILABDB_JAVAVERZEICHNIS_TABELLE = "JAVAVERZEICHNIS";
    public static final String ILABDB_JAVAVERZEICHNIS_SPALTE_VERZEICHNIS = "VERZEICHNIS";
    public static final String ILABDB_JAVAVERZEICHNIS_SPALTE_VERWENDET = "VERWENDET";

    /** Aktuelle Konfiguration */
    private Config selectedConfig = null;

    /** Benutzer bei erfolgreicher Anmeldung */
    private static User user = null;

    /** Connection zur iTech-Datenbank */
    private static Connection dbItechConnection = null;

    /**
     * Connection zur ilabDB-Datenbank für das Laden der Befundliste (slave)
     */
    private static Connection dbIlabDBslaveBefundlisteLadenConnection = null;

    /** DataSource der ilabDB Datenbank */
    private static BasicDataSource dbIlabDBDataSource = null;

    /** DataSource der ilabClient Datenbank */
    private static BasicDataSource dbIlabClientDataSource = null;

    /**
     * Einstellungen der Labore des Benutzers
     */
    @Deprecated
    private final Map<String, ITechLabsSettings> labsSettingsMap = new ConcurrentHashMap<>();

    /**
     * Spalten der Tabelle Befunde ohne Inhalt
     */
    private String befundeSpaltenOhneInhalt = null;

    /** Namen für die Datenbanken */
    public static final String DBNAME_ILABCLIENT = "iLabClient";
    /**
     * Used as database names in JDBC URLs, for example "jdbc:derby:memory:iLabDB;create=true" in
     * the unit-test setup.
     */
    public static final String DBNAME_ILABDB = "iLabDB";
    public static final String DBNAME_ITECH = "iTech";

    /** Password für den DB-Host */
    private static char[] dbHostNutzerPassword;

    /**
     * Dateinamen der benutzerabhängigen Einstellungen und der Installationseinstellungen
     */
    private static final String EINSTELLUNGEN_LOKAL_DATEINAME =
            CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem() + "-settings.json";
    /**
     * Both file names are computed once, when the class is loaded, so the customization must be
     * available by then. With a file-system name "app" they become "app-settings.json" and
     * "app-installation.json".
     */
    private static final String EINSTELLUNGEN_INSTALLATION_DATEINAME =
            CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem() + "-installation.json";

    /**
     * Hilfs-Map, mit der kurzfristig Argumente unter einem Namen abgelegt und wieder geholt werden können.
     */
    private static Map<String, Object> argumenteMap = new HashMap<>();

    /** Argument Master */
    public static final String ARGUMENT_MASTER = "master";

    /** Argument Adresse des Masters */
    public static final String ARGUMENT_ADRESSEMASTER = "adresseMaster";

    /** Benutzer */
    public static final String ARGUMENT_BENUTZER = "benutzer";

    /** Einsender */
    public static final String ARGUMENT_EINSENDER = "einsender";

    /** LANR */
    public static final String ARGUMENT_LANR = "lanr";

    /**
     * Konfiguration
     */
    public static final String ARGUMENT_KONFIGURATION = "konfiguration";

    // Verzeichnisse für Zertifikate, temporäre Dateien etc.
    private static final String VERZEICHNIS_TEMP = "temp";

    /**
     * Directory name for host files, next to the temp and agent directories.
     */
    private static final String VERZEICHNIS_HOST = "host";

    private static final String VERZEICHNIS_AGENT = "agent";

    /** Benutzer admin */
    public static final String BENUTZER_ADMIN = "admin";

    /**
     * Standardbenutzer
     */
    public static final String BENUTZER_DEFAULT = "default";

    /** Benutzer demo */
    public static final String BENUTZER_DEMO = "~demo";

    /**
     * Benutzer für den Support
     */
    public static final String BENUTZER_SUPPORT = "~support";

    /**
     * Benutzerpasswort für leeres Feld
     */
    public static final String BENUTZER_PASSWORT_LEER = "*";

    /**
     * Präfix für Demo-Konfigurationen
     */
    public static final String BENUTZER_DEMO_CONFIG_PRAEFIX = "~";

    /**
     * Erzeugt testweise Einträge in der Datenbank. Nur in der Entwicklungsphase benutzen!
     */
    private static final boolean ENTWICKLERMODUS_TESTEINTRAEGE_ERSTELLEN = false;

    private static final int DB_PORT_DEFAULT = 52001;

    /**
     * Starts at the default and is a static, so one value applies to all instances.
     */
    private static int dbPort = DB_PORT_DEFAULT;

    /** Kumulativansicht */
    public static final String VARIANTE_KUMULATIVANSICHT = "Kumulativansicht";

    /** Patientenbefund. */
    public static final String VARIANTE_PATIENTENBEFUND = "Patientenbefund";

    /** Präfix für kumulativ */
    public static final String PRAEFIX_KUMULATIVANSICHT = "kumulativ";

    public static final int KUMULATIV_ANZAHL_MAX_DEFAULT = 20;

    /** Datenbanken erstellen, wenn sie noch nicht existieren? */
    private static boolean datenbankenErstellenWennNichtVorhanden = true;

    /** Steuerung des Derby-Netzwerkservers */
    private NetworkServerControl networkServerControl;

    /** Properties der iTech-Datenbank */
    private static final Properties DB_ITECH_PROPERTIES = new Properties();

    /** Properties der ILabDB-Datenbank */
    private static final Properties DB_ILABDB_PROPERTIES = new Properties();

    /** Properties der ILabClient-Datenbank */
    private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();

    /**
     * Static, so all instances share it; the unit-test setup overwrites the ilabDB URL at runtime.
     */
    private static String dbIlabClientJDBCUrl;

    private static String dbITechJDBCUrl;

    private static String dbIlabDBJDBCUrl;

    /** Liste der Clients */
    private final List<Client> clientsList = new CopyOnWriteArrayList<>();

    /** Liste der Konfigurationen */
    private List<Config> configsList = new CopyOnWriteArrayList<>();

    /** Liste der Benutzer */
    private final List<User> usersList = new CopyOnWriteArrayList<>();

    /** Liste der Treffer */
    private final List<Hit> hitsList = new CopyOnWriteArrayList<>();

    /**
     * Liste der Labordatensätze
     */
    @Deprecated
    private final List<Lab> labsList = new CopyOnWriteArrayList<>();

    /**
     * Zertifikate der Ilabserver
     */
    @Deprecated
    private final List<IlabserverCertificate> ilabserverCertificatesList = new CopyOnWriteArrayList<>();

    /** Installationseinstellungen */
    private static EinstellungenInstallation einstellungenInstallation;

    /** Lokale Einstellungen */
    private static EinstellungenLokal einstellungenLokal;

    /** Keystore für die Datenbank */
    private static DatabaseKeyStore databaseKeyStore;

    /**
     * Database neu verschlüsseln?
     */
    private static boolean dbNeuVerschluesseln = false;

    /**
     * Beim Erstellen neu verschlüsseln?
     */
    private static boolean dbNeuVerschluesselnErstellen = false;

    /**
     * Manuell neu verschlüsseln?
     */
    private static boolean dbNeuVerschluesselnManuell = false;

    /**
     * Wird in diesem Client die Master-Slave-Technik benutzt?
     */
    private static boolean masterSlaveAktiv;

    /**
     * Master oder Slave?
     */
    private static boolean master;

    /**
     * URL der MASTER-DB
     */
    private static String masterURL = null;

    /** Host-Adresse des aktuellen Masters */
    private static String masterHost = null;

    /** Wurde der Datastore beendet? */
    private static boolean wurdeBeendet = false;

    /** Muss der Datastore beendet werden? */
    private static boolean beenden = false;

    /** Empfänger für Nachrichten des Datastore */
    private static DatastoreNachrichtenEmpfaenger nachrichtenEmpfaenger = null;

    /** Keystore für den Host */
    private final HostKeyStore hostKeystore;

    /** Truststore für den Host */
    private final HostTrustStore hostTruststore;

    /** Keystore für den Agent */
    private final AgentKeyStore agentKeystore;

    /** Truststore für den Agent */
    private final AgentTrustStore agentTruststore;

    /**
     * Proxy-Auswahl
     */
    private ProxySelector proxySelector = null;

    /** Benutzer für Proxy bei Dialog. Temporäre Hilfsfelder für den Login-Dialog */
    private String proxyUserAnmeldedialog = null;

    /** Password für Proxy bei Dialog. Temporäre Hilfsfelder für den Login-Dialog */
    private String proxyPasswordAnmeldedialog = null;

    /** Benutzer für Firewall bei Dialog. Temporäre Hilfsfelder für den Login-Dialog */
    private String firewallUserAnmeldedialog = null;

    /** Password für Firewall bei Dialog. Temporäre Hilfsfelder für den Login-Dialog */
    private String firewallPasswordAnmeldedialog = null;

    /**
     * Schlüssel für die Datei ilabdb_init.dat
     */
    public static final byte[] ILABDB_INIT_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /** Schlüssel für Credentials */
    public static final byte[] CREDENTIAL_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /** Bedeutet, die Datei ilabdb_init.dat muss entschlüsselt werden */
    public static final boolean ILABDB_INIT_VERSCHLUESSELT = true;

    /**
     * Dateiname der Datei ilabdb_init.dat
     */
    public static final String ILABDB_INIT_DATEINAME = "ilabdb_init.dat";

    /** Modus für das Importieren der Datei ilabdb_init.dat */
    private enum IlabDbInitImportModus {

        /** Nicht importieren */
        NICHT_IMPORTIEREN,

        /** Importieren */
        IMPORTIEREN,

        /**
         * Importieren, wenn die Datei verändert ist
         */
        IMPORTIEREN_WENN_VERAENDERT,
    }

    /**
     * PreparedStatement zum Laden der Befundliste
     */
    private PreparedStatement listeLadenStatement = null;

    /**
     * Laden der Liste abgebrochen?
     */
    private boolean listeLadenStatementAbgebrochen = false;

    /**
     * Laden der Liste gerade aktiv?
     */
    private boolean statementAktiv = false;

    /**
     * Letzter Zeitstempel für den Vergleich beim neuen Update.
     */
    private Timestamp letzteNachrichtZeitstempel = null;

    /**
     * Statusnachricht für neue Befunde
     */
    private StatusNachricht neueBefundeVorhandenNachricht = null;

    /**
     * Zentrale Datastore-Instanz
     */
    private static Datastore instance = null;

    /**
     * Datastore-Hintergrund-Task für Jobs
     */
    private static DatastoreTask task = null;

    /**
     * Für die Befunddarstellung
     */
    private final Layoutverwaltung layoutverwaltung = IlabClientLayoutverwaltung.getInstance();

    /**
     * Verwaltung der Labordefinitionen
     */
    private final LabordefinitionVerwaltung labordefinitionVerwaltung = new LabordefinitionVerwaltung(this);

    /** Datenupdate für das Zielsystem ILABCLIENT */
    private static final String DATENUPDATE_ZIELSYSTEM_ILABCLIENT = "ILABCLIENT";

    /** Credentialtyp ("Type"): Öffentlicher Einsenderschlüssel des Ilabclient */
    public static final String CREDENTIALTYP_EINSENDERSCHLUESSEL_OEFFENTLICH = "EINSENDERSCHLUESSEL_OEFFENTLICH";

    /** Credentialtyp ("Type"): Privater Einsenderschlüssel des Ilabclient */
    public static final String CREDENTIALTYP_EINSENDERSCHLUESSEL_PRIVAT = "EINSENDERSCHLUESSEL_PRIVAT";

    /** TLS-Modus für die Verbindung zum Derby-Server */
    private enum DerbyTlsModus {
        /**
         * TLS_MODUS below fixes the mode at BASIC. The other values only take effect if that
         * constant is changed.
         */
        NONE,
        BASIC,
        PEER_AUTHENTICATION_SERVERCERT,
        PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT
    }

    /** Verwendeter TLS-Modus */
    private static final DerbyTlsModus TLS_MODUS = DerbyTlsModus.BASIC;

    // Dateinamen der Key- und Truststores
    private static final String HOST_KEYSTORE_DATEI = "host-keystore.p12";
    /**
     * The ".p12" extension marks these files as PKCS#12 stores.
     */
    private static final String HOST_TRUSTSTORE_DATEI = "host-truststore.p12";
    private static final String AGENT_KEYSTORE_DATEI = "agent-keystore.p12";
    private static final String AGENT_TRUSTSTORE_DATEI = "agent-truststore.p12";
    private static final String DATABASE_KEYSTORE_DATEI = "database-keystore.p12";

    /**
     * Static flag, default true; a change affects every instance, including ones that already
     * exist.
     */
    public static void setOhneItechDb(boolean ohneItechDb) {
        Datastore.ohneItechDb = ohneItechDb;
    }

    public static boolean isOhneItechDb() {
        return ohneItechDb;
    }

    /**
     * Einschalten für den Export auf die iTech-Datenbank.
     *
     * @param fuerItechExport
     *         TRUE für den Export auf die iTech-Datenbank
     */
    public static void setFuerItechExport(boolean fuerItechExport) {
        // Static, default false; it applies to instances created afterwards as well as existing
        // ones.
        Datastore.fuerItechExport = fuerItechExport;
    }

    /**
     * Ob Database neu verschluesseln?.
     *
     * @param dbNeuVerschluesseln
     *         Wenn TRUE Dann Database neu verschluesseln
     */
    public static void setDbNeuVerschluesseln(boolean dbNeuVerschluesseln) {
        // Static flag, default false, shared by all instances.
        Datastore.dbNeuVerschluesseln = dbNeuVerschluesseln;
    }

    /**
     * @param dbNeuVerschluesselnErstellen
     *         Wenn TRUE beim Erstellen neu verschlüsseln
     */
    public static void setDbNeuVerschluesselnErstellen(boolean dbNeuVerschluesselnErstellen) {
        Datastore.dbNeuVerschluesselnErstellen = dbNeuVerschluesselnErstellen;
    }

    /**
     * @return TRUE, wenn beim Erstellen neu verschlüsselt wird
     */
    public static boolean isDbNeuVerschluesselnErstellen() {
        return dbNeuVerschluesselnErstellen;
    }

    /**
     * Datenbank manuell neu verschlüsseln?
     *
     * @param dbNeuVerschluesselnManuell
     *         Wenn TRUE manuell neu verschlüsseln
     */
    public static void setDbNeuVerschluesselnManuell(boolean dbNeuVerschluesselnManuell) {
        Datastore.dbNeuVerschluesselnManuell = dbNeuVerschluesselnManuell;
    }

    /**
     * Liefert die Datastore-Instanz zurück. Jederzeit!
     *
     * @return Instanz (fertig initialisiert)
     */
    public static Datastore getInstance() {
        // Locks the class monitor, so a second caller waits until the first has finished building
        // the instance and then gets that same instance.
        synchronized (Datastore.class) {
            return ermittleAlteOderNeueInstanz(false);
        }
    }

    /**
     * Liefert eine neue Datastore-Instanz zurück.
     *
     * @return Instanz (fertig initialisiert)
     */
    public static Datastore getNewInstance() {
        // Uses the same class monitor as getInstance, so a forced rebuild cannot overlap a
        // first-time build.
        synchronized (Datastore.class) {
            return ermittleAlteOderNeueInstanz(true);
        }
    }

    /**
     * ermittelt und liefert eine vorhandene Datastore-Instanz oder legt eine neue an.
     *
     * @param neueInstanz
     *         boolean für die Prüfung des Modus: Instanz neu anlegen oder vorhandene Instanz liefern.
     * @return Instanz (fertig initialisiert)
     */
    private static Datastore ermittleAlteOderNeueInstanz(boolean neueInstanz) {
        // Same monitor the public callers already hold; Java monitors are reentrant, so this
        // nested acquisition never blocks the thread that holds it.
        synchronized (Datastore.class) {
            // A new object is built when none exists or when one is forced. A forced rebuild
            // replaces the static reference, and callers still holding the old object keep using
            // it.
            if ((null == instance) || (neueInstanz)) {
                try {
                    // Normal runtime instances always pass false; only erstelleInstanzFuerUnitTest
                    // passes true.
                    instance = new Datastore(false);
                } catch (SQLException e) {
                    // SQL failures are reported with the localized start-up message rather than
                    // the driver text, so the dialog shows a fixed, translatable message.
                    String meldung = I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_INITIALISIERUNG.getMeldung();
                    // The cause is attached and logged with its stack trace only in develop mode.
                    // Otherwise the log and the thrown exception carry the message alone, and the
                    // SQLException is lost.
                    if (Features.isDevelop()) {
                        LOG.error(meldung, e);
                        throw new DatastoreLaufzeitausnahme(meldung, e);
                    }
                    LOG.error(meldung);
                    throw new DatastoreLaufzeitausnahme(meldung);
                } catch (DatenupdateAusnahme e) {
                    // The update exception's own message is kept and extended with the cause's
                    // toString, for example "message: java.io.IOException: ...". This keeps some
                    // detail even when the cause is not attached.
                    String meldung = e.getMessage();
                    if (null != e.getCause()) {
                        meldung += ": " + e.getCause();
                    }
                    if (Features.isDevelop()) {
                        LOG.error(meldung, e);
                        throw new DatastoreLaufzeitausnahme(meldung, e);
                    }
                    LOG.error(meldung);
                    throw new DatastoreLaufzeitausnahme(meldung);
                }

                // Cleanup starts only after a successful first-time build through getInstance. It
                // never starts after getNewInstance, and never when construction throws.
                if (!neueInstanz) {
                    IlabClient.starteBereinigung();
                }
            }

            return instance;
        }
    }

    /**
     * Erzeugt eine Instanz für einen Unittest.
     *
     * @throws SQLException
     *         bei Datenbankfehlern
     * @throws DatenupdateAusnahme
     *         bei Fehlern im Datenupdate
     */
    public static void erstelleInstanzFuerUnitTest() throws SQLException, DatenupdateAusnahme {
        // The flag is set before construction, so it is already true while the constructor runs.
        // This path bypasses the class lock and the cleanup, and it overwrites any existing
        // instance.
        Datastore.fuerUnitTest = true;
        instance = new Datastore(true);
    }

    /**
     * Legt in einer In-Memory-Datenbank die Befundtabelle sowie weitere Tabellen und Funktionen für Unit-Tests an.
     *
     * @throws SQLException
     *         bei Datenbankfehlern
     */
    public static void initialisiereBefundtabelleFuerUnitTest() throws SQLException {
        // URL and DataSource are rebuilt on every call, even when the tables exist already. Each
        // test class therefore gets a fresh pool on the same named in-memory database.
        Datastore.inMemoryDbFuerUnitTest = true;
        // ";create=true" creates the in-memory database iLabDB on first use and connects to the
        // existing one afterwards. Its content lasts as long as the JVM unless it is dropped.
        dbIlabDBJDBCUrl = "jdbc:derby:memory:" + Datastore.DBNAME_ILABDB + ";create=true";

        dbIlabDBDataSource = new BasicDataSource();
        dbIlabDBDataSource.setUrl(dbIlabDBJDBCUrl);
        // Unqualified names in the CREATE statements below, and in later queries, resolve to
        // schema APP.
        dbIlabDBDataSource.setDefaultSchema("APP");

        // Without this guard a second test would fail, because CREATE TABLE errors on a table that
        // already exists in the shared in-memory database.
        if (befundtabelleFuerUnitTestErstellt) {
            return;
        }

        // The U_ columns are generated upper-case copies used for case-insensitive multi-field
        // search. The NOT NULL date columns default to 0001-01-01, so rows inserted without those
        // dates still satisfy the constraint.
        final String createBefundeSql = "CREATE TABLE BEFUNDE (\r\n"
                + "\tGUID VARCHAR(60) NOT NULL,\r\n"
                + "\tNACHNAME VARCHAR(60),\r\n"
                + "\tVORNAME VARCHAR(60),\r\n"
                + "\tGEBURTSDATUM DATE,\r\n"
                + "\tEINGANGSZEITPUNKT TIMESTAMP,\r\n"
                + "\tARCHIV_GUID VARCHAR(60),\r\n"
                + "\tGRENZWERTINDIKATOR VARCHAR(10),\r\n"
                + "\tANFORDERUNGSID VARCHAR(30),\r\n"
                + "\tAUFTRAGSNUMMERLABOR VARCHAR(30),\r\n"
                + "\tBERICHTART VARCHAR(10),\r\n"
                + "\tEINSENDER VARCHAR(30),\r\n"
                + "\tLANR VARCHAR(30),\r\n"
                + "\tLAB_ID VARCHAR(30),\r\n"
                + "\tLDT CLOB,\r\n"
                + "\tCONFIGNAME VARCHAR(30) DEFAULT '',\r\n"
                + "\tBENUTZER VARCHAR(30),\r\n"
                + "\tGUIDABRUF VARCHAR(60),\r\n"
                + "\tTEMPORAER BOOLEAN DEFAULT FALSE,\r\n"
                + "\tDATEINAME LONG VARCHAR,\r\n"
                + "\tBEFUNDART VARCHAR(10),\r\n"
                + "\tFORMAT VARCHAR(10),\r\n"
                + "\tSTATUS INTEGER,\r\n"
                + "\tILABINFO CLOB,\r\n"
                // Spalten für Mehrfachsuche hinzufügen
                + "\tU_NACHNAME GENERATED ALWAYS AS ( UPPER(NACHNAME) ),\r\n"
                + "\tU_VORNAME GENERATED ALWAYS AS ( UPPER(VORNAME) ),\r\n"
                + "\tU_ANFORDERUNGSID GENERATED ALWAYS AS ( UPPER(ANFORDERUNGSID) ),\r\n"
                + "\tU_AUFTRAGSNUMMERLABOR GENERATED ALWAYS AS ( UPPER(AUFTRAGSNUMMERLABOR) ),\r\n"
                + "\tU_EINSENDER GENERATED ALWAYS AS ( UPPER(EINSENDER) ),\r\n"
                + "\tABNAHMEDATUM DATE DEFAULT DATE('0001-01-01') NOT NULL,\r\n"
                + "\tEINGANGSDATUMLABOR DATE DEFAULT DATE('0001-01-01') NOT NULL,\r\n"
                + "\tBERICHTSDATUM DATE DEFAULT DATE('0001-01-01') NOT NULL,\r\n"
                + "\tLOESCHEN BOOLEAN DEFAULT FALSE NOT NULL,\r\n"
                + "\tPAP VARCHAR(60) DEFAULT '' NOT NULL,\r\n"
                + "\tU_PAP GENERATED ALWAYS AS ( UPPER(PAP) ),\r\n"
                + "\tBENUTZERFELD VARCHAR(60) DEFAULT '' NOT NULL,\r\n"
                + "\tU_BENUTZERFELD GENERATED ALWAYS AS ( UPPER(BENUTZERFELD) )\r\n"
                + ")";

        // Test-only table with one row per configuration name; all four columns are mandatory.
        final String createConfigEingangSql = "CREATE TABLE CONFIGEINGANG ( "
                + "CONFIGNAME VARCHAR(30) NOT NULL, "
                + "EINGANGMINIMUM TIMESTAMP NOT NULL, "
                + "ANZAHLMAX INTEGER NOT NULL, "
                + "ANZAHLNEU INTEGER NOT NULL"
                + ")";

        // ID is the primary key, so inserting the same ID twice fails. BEFUND_ID has no
        // foreign-key constraint to BEFUNDE.
        final String createNachforderungenSql = "CREATE TABLE NACHFORDERUNGEN ( "
                + "ID VARCHAR(60) NOT NULL, "
                + "BEFUND_ID VARCHAR(60) NOT NULL, "
                + "ZEITSTEMPEL TIMESTAMP NOT NULL, "
                + "INHALT CLOB NOT NULL, "
                + "CONSTRAINT pk_app_nachforderungen PRIMARY KEY (ID)"
                + ")";

        // Routinen, um bitweise Verknüpfungen anzuwenden
        final String createBitUndSql = "CREATE FUNCTION BitUnd(a INT, b INT) "
                + "RETURNS INT "
                + "PARAMETER STYLE JAVA "
                + "NO SQL "
                + "LANGUAGE JAVA "
                + "EXTERNAL NAME 'de.braroria.ilabclient.javafx.tools.DerbyFunktion.bitUnd'";

        // Like BitUnd, this maps to a static Java method. Derby resolves that method when the
        // function is called, not when it is created.
        final String createBitOderSql = "CREATE FUNCTION BitOder(a INT, b INT) "
                + "RETURNS INT "
                + "PARAMETER STYLE JAVA "
                + "NO SQL "
                + "LANGUAGE JAVA "
                + "EXTERNAL NAME 'de.braroria.ilabclient.javafx.tools.DerbyFunktion.bitOder'";

        // Routine, um reguläre Ausdrücke anwenden zu können
        final String createRegexpFindSql = "CREATE FUNCTION RegexpFind(inputString CLOB(2147483647), regexString VARCHAR(32672)) "
                + "RETURNS BOOLEAN "
                + "PARAMETER STYLE JAVA "
                + "NO SQL "
                + "LANGUAGE JAVA "
                + "EXTERNAL NAME 'de.braroria.ilabclient.javafx.tools.DerbyFunktion.regexpFind'";

        // Tabellen und Routinen anlegen
        try (Connection con = dbIlabDBDataSource.getConnection()) {
            // Tables come before the functions. If a statement fails, the exception propagates,
            // objects created earlier remain in the database, and the flag below stays false.
            for (String sql : Arrays.asList(
                    createBefundeSql,
                    createConfigEingangSql,
                    createNachforderungenSql,
                    createBitUndSql,
                    createBitOderSql,
                    createRegexpFindSql)) {

                // Each statement gets its own Statement object, closed right after use; the
                // connection goes back to the pool when the outer block ends.
                try (Statement stmt = con.createStatement()) {
                    stmt.execute(sql);
                }
            }
        }

        // Set only after all six statements have succeeded.
        befundtabelleFuerUnitTestErstellt = true;
    }

    /**
     * Legt ein Objekt unter einem bestimmten Namen ab. Ein vorhandenes Objekt wird überschrieben.
     *
     * @param argumentName
     *            Name
     * @param wert
     *            abzulegender Wert
     */
    public static void setzeArgument(String argumentName, Object wert) {
        // The map is static, so values outlive getNewInstance and are visible to every instance. A
        // second put under the same name replaces the earlier value.
        argumenteMap.put(argumentName, wert);
    }

    /**
     * Holt einen Wert per Namen.
     *
     * @param argumentName
     *            für den Zugriff
     * @return Objekt
     */
    public static Object holeArgument(String argumentName) {
        // Returns null both when the name was never set and when null was stored under it.
        return argumenteMap.get(argumentName);
    }

    /**
     * Holt einen String per Namen.
     *
     * @param argumentName
     *            für den Zugriff
     * @param wertWennNichtGesetzt
     *            Wert, der zurückgegeben wird, wenn der Wert nicht verfügbar ist
     * @return Objekt
     */
    public static String holeArgumentAlsString(String argumentName, String wertWennNichtGesetzt) {
        // A stored null is treated like a missing entry and yields the fallback value.
        Object argument = argumenteMap.get(argumentName);
        if (argument != null) {
            // Throws ClassCastException if something other than a String was stored under this
            // name.
            return (String) argument;
        }
        return wertWennNichtGesetzt;
    }

}
