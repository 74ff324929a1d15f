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
import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import com.google.gson.JsonSyntaxException;
import de.braroria.ilabclient.common.datenstrukturen.VersionInfo;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.common.tools.Manifestdaten;
import de.braroria.ilabclient.common.tools.VersionInfoHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Abrufprotokoll;
import de.braroria.ilabclient.javafx.datenstrukturen.AbrufprotokollDetails;
import de.braroria.ilabclient.javafx.datenstrukturen.AgentDbNutzerAngelegt;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.BefundeZeitfilter;
import de.braroria.ilabclient.javafx.datenstrukturen.Befundfilter;
import de.braroria.ilabclient.javafx.datenstrukturen.ConfigEingang;
import de.braroria.ilabclient.javafx.datenstrukturen.DatenupdateDaten;
import de.braroria.ilabclient.javafx.datenstrukturen.DatenupdateVersion;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nMeldung;
import de.braroria.ilabclient.javafx.datenstrukturen.ITechDBVersion;
import de.braroria.ilabclient.javafx.datenstrukturen.Infodaten;
import de.braroria.ilabclient.javafx.datenstrukturen.Javaverzeichnis;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.Nachforderung;
import de.braroria.ilabclient.javafx.datenstrukturen.Suchparameter;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.Anwendungsstatus;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.AnwendungsstatusSchluessel;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.UpdatesucheJson;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.Datenbankausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateSchnittstelleAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyZertifikatToolsAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.InterneAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.VerschluesselungAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientInfodatenInfoJson;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientLabordefinitionInfoJson;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabDbInitStatusJson;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungen;
import de.braroria.ilabclient.javafx.datenuebertragung.Datenuebertragung;
import de.braroria.ilabclient.javafx.datenuebertragung.IlabClientDatenUpdateVerarbeitung;
import de.braroria.ilabclient.javafx.datenuebertragung.IlabServerVersion;
import de.braroria.ilabclient.javafx.datenuebertragung.ServerschnittstelleBasis;
import de.braroria.ilabclient.javafx.datenuebertragung.ausnahmen.DatenuebertragungAusnahme;
import de.braroria.ilabclient.javafx.nachrichten.BefundeAktualisierenNachricht;
import de.braroria.ilabclient.javafx.nachrichten.Kommunikationspartner;
import de.braroria.ilabclient.javafx.nachrichten.Nachricht;
import de.braroria.ilabclient.javafx.nachrichten.NachrichtAusnahme;
import de.braroria.ilabclient.javafx.stubs.DataSourceStub;
import de.braroria.ilabclient.javafx.tools.DerbyZertifikatTools;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.tools.helpers.VerschluesselungHelper;
import de.braroria.ilabclient.javafx.tools.keystore.KeyStorePasswortEingabe;
import de.braroria.ilabclient.javafx.ui.Main;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabclient.javafx.updates.DBUpdate;
import de.braroria.ilabclient.javafx.updates.DBUpdateListe;
import de.braroria.ilabclient.javafx.updates.initial.DBInitialisierung;
import de.braroria.ilabcommon.befunddarstellung.BefunddarstellungFactory;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungAusnahme;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungDaten;
import de.braroria.ilabcommon.befunddarstellung.style.Style;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.HybridOutputStream;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.UpdateVersionHelper;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.MetadatenMd5Builder;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.UpdateAnfrageDatenVorhanden;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.InfoJsonAbhaengigkeit;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.InfoJsonBasis;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.LayoutInfoJson;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.RessourceInfoJson;
import de.braroria.ilabcommon.tools.clientschnittstelle.nachforderung.ClientschnittstelleNachforderungDto;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLTimeoutException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;
import org.apache.commons.io.IOUtils;
import org.apache.derby.iapi.error.StandardException;
import org.apache.derby.impl.jdbc.EmbedConnection;
import org.apache.derby.jdbc.ClientDriver;
import org.apache.logging.log4j.Level;

/**
 * Datastore (Singleton) für alle Daten des Ilab-Clients.
 */
@SuppressWarnings (
    { "ClassWithTooManyFields", "ClassWithTooManyMethods", "OverlyComplexClass" }
)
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
    private volatile Timestamp letzteNachrichtZeitstempel = null;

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

        if (null != dbIlabDBDataSource) {
            dbIlabDBDataSource.close();
        }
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






    // Passwort des Datenbank-Nutzers "host" (Master)

    /**
     * For example, the application name "x" gives "x-settings.json".
     */
    // Map mit allen übergebenen Argumenten

    /**
     * Default port, overwritten when masterURL contains a port.
     */


    // Statisches Objekt, damit zu jeder Zeit (lokal und remote) die Einstellungen verfügbar sind.


    // Ob Master/Slave-Konfiguration genutzt werden soll

    // Ob diese Instanz der Master ist

    // URL des Masters, zu dem sich jede Slave-Instanz verbinden muss
    // Hostname des Masters, um dahin Verbindung aufzubauen
    // (abgespaltet von masterURL)



    /**
     * Collects written bytes and emits them as one log entry per flush. As an inner class, it
     * needs a Datastore instance.
     */
    public class LoggingOutputStream extends OutputStream {

        private static final int DEFAULT_BUFFER_LENGTH = 2048;

        private boolean hasBeenClosed = false;
        private byte[] buf;
        private int count;
        private int curBufLength;
        private final Logger log;
        private final Level level;

        public LoggingOutputStream(final Logger log, final Level level)
                throws IllegalArgumentException {
            if (log == null || level == null) {
                throw new IllegalArgumentException("Logger or log level must be not null");
            }
            this.log = log;
            this.level = level;
            this.curBufLength = DEFAULT_BUFFER_LENGTH;
            this.buf = new byte[DEFAULT_BUFFER_LENGTH];
            this.count = 0;
        }

        /**
         * Schreibt ein einzelnes Byte in den Puffer. Ist der Puffer voll, wird
         * er um DEFAULT_BUFFER_LENGTH vergroessert.
         */
        @Override
        public void write(final int b) throws IOException {
            if (hasBeenClosed) {
                throw new IOException("The stream has been closed.");
            }
            // Nullbytes werden ignoriert
            if (b == 0) {
                return;
            }

            // The buffer grows in steps of 2048 bytes: 2048, 4096, 6144 and so on. It is never
            // shrunk after a flush.
            if (count == curBufLength) {
                final int newBufLength = curBufLength + DEFAULT_BUFFER_LENGTH;
                final byte[] newBuf = new byte[newBufLength];
                System.arraycopy(buf, 0, newBuf, 0, curBufLength);
                buf = newBuf;
                curBufLength = newBufLength;
            }

            buf[count] = (byte) b;
            count++;
        }

        /**
         * Fuehrt ein Flush des OutputStream durch. Der Pufferinhalt wird
         * ueber den Logger ausgegeben und der Puffer anschliessend geleert.
         */
        @Override
        public void flush() {
            // An empty buffer logs nothing, so repeated flushes do not produce blank entries.
            if (count == 0) {
                return;
            }

            final byte[] bytes = new byte[count];
            System.arraycopy(buf, 0, bytes, 0, count);
            // Decoded with the platform default charset. trim() drops surrounding whitespace,
            // including a trailing line break.
            final String str = new String(bytes);
            log.log(level, str.trim());
            count = 0;
        }

        /**
         * Schliesst den Stream. Es wird ein Flush durchgeführt und anschliesend
         * der hasBeenClosed Wert auf true gesetzt.
         */
        @Override
        public void close() {
            flush();
            // After this, write throws an IOException; flush still works.
            hasBeenClosed = true;
        }
    }

    public static void setTask(DatastoreTask task) {
        Datastore.task = task;
    }

    /**
     * Without a task set, status messages are dropped.
     */
    protected static void updateTaskMessage(String message) {
        if (task != null) {
            task.updateMessage(message);
        }
    }

    public static void ermittleEinstellungenMasterSlave() {
        // Settings are loaded lazily on first use and reused afterwards.
        if (null == einstellungenLokal) {
            ladeEinstellungenLokal();
        }


        masterSlaveAktiv = einstellungenLokal.isMasterSlaveActive();
        // Either argument turns master/slave on, regardless of the stored setting or the
        // argument's value.
        if (Datastore.argumenteMap.containsKey(ARGUMENT_ADRESSEMASTER) || Datastore.argumenteMap.containsKey(ARGUMENT_MASTER)) {
            masterSlaveAktiv = true;
        }
        masterURL = einstellungenLokal.getMasterURL();
        if (Datastore.argumenteMap.containsKey(ARGUMENT_ADRESSEMASTER) && Datastore.argumenteMap.get(ARGUMENT_ADRESSEMASTER) != null) {
            masterURL = (String) Datastore.argumenteMap.get(ARGUMENT_ADRESSEMASTER);
        }
        master = einstellungenLokal.isMaster();
        if (Datastore.argumenteMap.containsKey(ARGUMENT_MASTER)) {
            master = (Boolean) Datastore.argumenteMap.get(ARGUMENT_MASTER);
        }
        masterHost = masterURL;
        // Port split example: "dbhost:1527" gives masterHost "dbhost" and dbPort 1527. Only the
        // first two parts of the split are read. If parseInt fails, masterHost keeps the part
        // before the colon and dbPort keeps its earlier value (52001 by default).
        if ((null != masterURL) && masterURL.contains(":")) {
            try {
                String[] adressePort = masterURL.split(":");
                masterHost = adressePort[0];
                dbPort = Integer.parseInt(adressePort[1]);
            } catch (Exception e) {
                LOG.error("Fehler in der Formatierung der Adresse: " + masterURL);
            }
        }

        // Prüfungen, ob Verzeichnisse angelegt werden müssen
        Path arbeitsverzeichnis = ermittleArbeitsverzeichnis();
        if (!Files.isDirectory(arbeitsverzeichnis)) {
            try {
                Files.createDirectories(arbeitsverzeichnis);
            } catch (IOException e) {
                LOG.error("Fehler beim Anlegen des Verzeichnis: " + arbeitsverzeichnis.toString());
            }
        }
        Path datenbankpfad = ermittleDatenbankverzeichnis();
        // Beim Slave wird das lokale Datenbankverzeichnis nicht angelegt.
        if ((!Datastore.masterSlaveAktiv || Datastore.master) && !Files.isDirectory(datenbankpfad)) {
            try {
                Files.createDirectories(datenbankpfad);
            } catch (IOException e) {
                LOG.error("Fehler beim Anlegen des Verzeichnis: " + datenbankpfad.toString());
            }
        }
        // Derby-Systemverzeichnis über die System-Properties setzen
        System.setProperty("derby.system.home", datenbankpfad.toAbsolutePath().toString());

    }

    /**
     * @param fuerUnitTest --- ob die Datastore für Unit-Testzwecke genutzt werden soll; in diesem Fall wird auf
     *                     Datenbank, Keystores etc. verzichtet
     * @throws java.sql.SQLException
     * @throws de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateAusnahme
     */
    public Datastore(boolean fuerUnitTest) throws SQLException, DatenupdateAusnahme {

        // Final fields must be assigned on every path, so the unit-test path sets the keystores to
        // null and skips all static setup except the data source stub.
        if (fuerUnitTest) {
            dbIlabDBDataSource = new DataSourceStub("ILABDB");
            hostKeystore = null;
            hostTruststore = null;
            agentKeystore = null;
            agentTruststore = null;
            return;
        }

        ermittleEinstellungenMasterSlave();

        // Initialisiere Host/Agent-Keystores
        Path datenbankverzeichnis = ermittleDatenbankverzeichnis();
        Path hostVerzeichnis = ermittleArbeitsverzeichnis(VERZEICHNIS_HOST);
        Path agentVerzeichnis = ermittleArbeitsverzeichnis(VERZEICHNIS_AGENT);
        // The database keystore is built first because the host keystore receives it; each
        // truststore likewise needs its keystore.
        databaseKeyStore = new DatabaseKeyStore(datenbankverzeichnis.resolve(DATABASE_KEYSTORE_DATEI), KeyStorePasswortEingabe.mitEingabe(DATABASE_KEYSTORE_DATEI));
        hostKeystore = new HostKeyStore(hostVerzeichnis.resolve(HOST_KEYSTORE_DATEI), KeyStorePasswortEingabe.mitEingabe(HOST_KEYSTORE_DATEI), databaseKeyStore);
        hostTruststore = new HostTrustStore(hostVerzeichnis.resolve(HOST_TRUSTSTORE_DATEI), hostKeystore);
        agentKeystore = new AgentKeyStore(agentVerzeichnis.resolve(AGENT_KEYSTORE_DATEI), KeyStorePasswortEingabe.mitEingabe(AGENT_KEYSTORE_DATEI));
        agentTruststore = new AgentTrustStore(agentVerzeichnis.resolve(AGENT_TRUSTSTORE_DATEI), agentKeystore);
        // bei Slave: Fehler wenn Master/Agent-Keystores nicht vorhanden sind
        if (Datastore.masterSlaveAktiv && !Datastore.master) {
            agentKeystore.setFehlerWennKeyStoreNichtVorhanden(true);
            agentKeystore.setFehlerWennEintragNichtVorhanden(true);
            agentTruststore.setFehlerWennKeyStoreNichtVorhanden(true);
            agentTruststore.setFehlerWennEintragNichtVorhanden(true);
        }
        updateTaskMessage(I18nKey.DATASTORE_STATUS_INITIALISIERE.getMeldung());

        if (Features.isDevelop()) {
            // Aktiviert die QueryPlan Ausgabe bei Derby
            System.setProperty("derby.language.logQueryPlan", "true");
        }
        // EclipseLink-Logging ausschalten
        String keyLogging = "eclipselink.logging.level";
        // The three Properties objects are static and shared by all instances, so each
        // construction overwrites the keys set here and below.
        DB_ILABCLIENT_PROPERTIES.put(keyLogging, "OFF");
        DB_ITECH_PROPERTIES.put(keyLogging, "OFF");
        DB_ILABDB_PROPERTIES.put(keyLogging, "OFF");

        // JDBC initialisieren
        initialisiereJdbc();
        // Nutzer und Passwort setzen
        if (Datastore.masterSlaveAktiv) {
            if (Datastore.master) {
                // The master connects as "host". The password must be non-null and non-empty by
                // this point, or startup stops with a runtime exception.
                if (CommonHelpers.istNullOderLeer(dbHostNutzerPassword)) {
                    throw new DatastoreLaufzeitausnahme("Master-Passwort nicht gesetzt");
                }
                DB_ILABCLIENT_PROPERTIES.put("user", "host");
                DB_ILABCLIENT_PROPERTIES.put("password", new String(dbHostNutzerPassword));
                DB_ITECH_PROPERTIES.put("user", "host");
                DB_ITECH_PROPERTIES.put("password", new String(dbHostNutzerPassword));
                DB_ILABDB_PROPERTIES.put("user", "host");
                DB_ILABDB_PROPERTIES.put("password", new String(dbHostNutzerPassword));
            } else {
                String dbNutzer;
                char[] dbNutzerPasswort;
                try {
                    dbNutzer = agentKeystore.ermittleDatenbankNutzer();
                    dbNutzerPasswort = agentKeystore.ermittleDatenbankPasswort();
                } catch (DerbyKeyStoreAusnahme e) {
                    if (Features.isDevelop()) {
                        LOG.error(e, e);
                    }
                    String meldungZusatz = "";
                    if (null != e.getCause()) {
                        meldungZusatz += "\n" + e.getCause();
                    }
                    // When the keystore file is missing, the cause text gathered above is
                    // replaced, not extended, by the setup hint for the slave.
                    if (e.isDateiFehlt()) {
                        meldungZusatz = "\n\n" + I18nKey.SCHLUESSELSPEICHER_FEHLERZUSATZ_SLAVE.getMeldung(IlabClient.getClientName());
                        if (Features.isDebug()) {
                            meldungZusatz += "\n\n" + I18nKey.SCHLUESSELSPEICHER_FEHLERZUSATZ_SLAVE_ANWEISUNGEN.getMeldung("agent", "agentKeystorePassword", EINSTELLUNGEN_LOKAL_DATEINAME);
                        }
                    }
                    throw new DatastoreLaufzeitausnahme(e.getMessage() + meldungZusatz, e.getCause());
                }
                DB_ILABCLIENT_PROPERTIES.put("user", dbNutzer);
                DB_ILABCLIENT_PROPERTIES.put("password", new String(dbNutzerPasswort));
                DB_ITECH_PROPERTIES.put("user", dbNutzer);
                DB_ITECH_PROPERTIES.put("password", new String(dbNutzerPasswort));
                DB_ILABDB_PROPERTIES.put("user", dbNutzer);
                DB_ILABDB_PROPERTIES.put("password", new String(dbNutzerPasswort));
            }
        }

        if (Features.isDevelop() && Features.isDebug()) {
            protokolliereJdbcVerbindung(DBNAME_ILABCLIENT, dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
            protokolliereJdbcVerbindung(DBNAME_ILABDB, dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
        }

        // If the connection fails, the rest of the startup is skipped and the object stays partly
        // initialized.
        if (!verbindeMitDatenbanken(false)) {
            return;
        }

        logZeit("Datenbanken gestartet, aktualisiere DB-Strukturen");
        // Diese Schritte sollen nur beim Master stattfinden (Standard bei ohne Master/Slave), d.h. nicht beim Slave!
        if (!isMasterSlaveAktiv() || isMaster()) {
            aktualisiereDBStrukturen();
            try {
                verschluesseleDatenbankNeuWennErforderlich();
            } catch (DerbyKeyStoreAusnahme e) {
                throw new DatastoreLaufzeitausnahme(e.getMessage(), e);
            }
            initialisiereDatenupdates();
        }
        logZeit("DB-Strukturen aktualisiert, lade Einstellungen (iLabClient)");
        updateTaskMessage(I18nKey.DATASTORE_STATUS_LADE_EINSTELLUNGEN.getMeldung());

        ueberpruefeVersionMasterSlave();
        loadSettingsDerby();
        logZeit("Einstellungen (iLabClient) geladen, ermittle Proxy-Einstellungen");
        if (getClient().getEinstellungen().getProxyVorgabe()) {
            ClientEinstellungen einstellungen = getClient().getEinstellungen();

            if (!einstellungen.getProxyNoAuto()) {
                updateTaskMessage(I18nKey.DATASTORE_STATUS_ERMITTLE_PROXYKONFIGURATION.getMeldung());
                ProxySearch ps = ProxySearch.getDefaultProxySearch();
                // The PAC cache holds 20 entries for 10 * 60000 ms = 600000 ms, i.e. ten minutes,
                // per host.
                ps.setPacCacheSettings(20, 10 * 60000, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
                ProxySelector proxySelector = ps.getProxySelector();
                if (proxySelector == null && Features.isDebug()) {
                    LOG.info("Es wurde kein Proxy gefunden.");
                }
                // proxySelector may be null here, which unsets the JVM default selector. The local
                // variable shadows the field; setProxySelector stores it.
                ProxySelector.setDefault(proxySelector);
                setProxySelector(proxySelector);
            } else {
                // The same host and port are used for http and https. The port is set only when
                // one is configured.
                if (einstellungen.getProxyServer() != null && !einstellungen.getProxyServer().isEmpty()) {
                    System.setProperty("http.proxyHost", einstellungen.getProxyServer());
                    System.setProperty("https.proxyHost", einstellungen.getProxyServer());
                }
                if (einstellungen.getProxyPort() != null) {
                    System.setProperty("http.proxyPort", einstellungen.getProxyPort().toString());
                    System.setProperty("https.proxyPort", einstellungen.getProxyPort().toString());
                }

                // The JVM default selector reads the http/https proxy system properties set just
                // above.
                setProxySelector(ProxySelector.getDefault());
            }
            // The authenticator is installed in both the automatic and the manual proxy case.
            setzeDefaultProxyAuthenticator();
        }

        logZeit("Proxy-Einstellungen ermittelt, starte Initialisierung");
        // Diese Schritte sollen nur beim Master stattfinden (Standard bei ohne Master/Slave), d.h. nicht beim Slave!
        if (!isMasterSlaveAktiv() || isMaster()) {
            logZeit("entferne temporaeren Abruf");
            entferneTemporaerenAbruf();

            logZeit("entferne alte Nachrichten");
            entferneAlleNachrichten();

            logZeit("übernehme TLS-Einstellungen");
            ServerschnittstelleBasis.initialisiereDeaktivierteAlgorithmen(getClient().getEinstellungen(), getAllConfigs(), this);
        }

        starteNachrichtenempfaenger();

        waehleConfig(null);
        logZeit("Initialisierung beendet");

        // Order matters: the network server starts, the agent user is created or replaced, its
        // credentials are saved in the agent keystore, and only then are agent connections
        // enabled.
        if (Datastore.masterSlaveAktiv && Datastore.master) {
            starteDerbyNetworkServer();
            AgentDbNutzerAngelegt agentDbNutzerAngelegt = DerbyUserAuthenticator.erstelleDefaultNutzerWennDbLeer().orElse(null);
            String angelegtZurueckgesetzt = "angelegt";
            // If the user already existed but the agent keystore file is gone, its credentials are
            // lost. Replacing the user yields fresh credentials that can be written to a new
            // keystore.
            if ((null == agentDbNutzerAngelegt) && !Files.exists(agentKeystore.getKeyStoreDatei())) {
                LOG.warn(agentKeystore.getKeyStoreDatei().toString() + " nicht gefunden, Slave-Nutzer wird zurückgesetzt");
                agentDbNutzerAngelegt = DerbyUserAuthenticator.ersetzeDefaultNutzer();
                angelegtZurueckgesetzt = "zurückgesetzt";
            }
            if (null != agentDbNutzerAngelegt) {
                try {
                    agentKeystore.setzeDatenbankNutzerPasswort(agentDbNutzerAngelegt.getBenutzername(), agentDbNutzerAngelegt.getPasswort());
                    agentKeystore.speichereKeyStore();
                } catch (DerbyKeyStoreAusnahme e) {
                    if (Features.isDevelop()) {
                        LOG.error(e, e);
                    }
                    throw new DatastoreLaufzeitausnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_SPEICHERN_SLAVE_NUTZER.getMeldung(agentKeystore.getKeyStoreDatei().getFileName().toString()), e);
                }
                LOG.info("Datenbank: Slave-Nutzer " + angelegtZurueckgesetzt);
            }
            DerbyUserAuthenticator.aktiviereAgentVerbindungen();
        }

    }

    protected static void protokolliereJdbcVerbindung(String dbName, String jdbcUrl, Properties properties) {
        LOG.info("DB " + dbName + " JDBC-URL:   " + jdbcUrl);
        // Passwort nicht im Klartext protokollieren
        Properties protokollProperties = new Properties();
        // A copy is masked so the shared properties keep the real password for the connection.
        protokollProperties.putAll(properties);
        if (protokollProperties.containsKey("password")) {
            protokollProperties.put("password", "****");
        }
        LOG.info("DB " + dbName + " Properties: " + protokollProperties.toString());
    }

    /**
     * The keystores are reset first, then a new default user replaces the old one, and its
     * credentials are saved into the fresh agent keystore. Existing slaves lose access until they
     * get the new keystore.
     */
    public void setzeMasterSlaveVerbindungenZurueck() throws DerbyZertifikatToolsAusnahme, DerbyKeyStoreAusnahme, SQLException {
        LOG.info("Datenbank: Master/Slave-Verbindungen werden zurückgesetzt...");
        // Keystores zurücksetzen
        aktualisiereKeystores(true);
        // Neuen Nutzer eintragen
        AgentDbNutzerAngelegt agentDbNutzerAngelegt = DerbyUserAuthenticator.ersetzeDefaultNutzer();
        agentKeystore.setzeDatenbankNutzerPasswort(agentDbNutzerAngelegt.getBenutzername(), agentDbNutzerAngelegt.getPasswort());
        agentKeystore.speichereKeyStore();
        LOG.info("Datenbank: Master/Slave-Verbindungen zurückgesetzt");
    }








	/**
	 * Signalisiert, ob die Datenbank für den Export verwendet wird; dann werden keine Datenupdates initialisiert.
	 */


	/**
	 * Decides whether the encrypted ilabdb_init.dat is imported on this start and records the
	 * client version and the file's attributes under ILABDBINIT. It returns at once for an export
	 * database, so neither import nor status write happens there.
	 */
	private void initialisiereDatenupdates() throws SQLException, DatenupdateAusnahme {
		// keine Datenupdates auf der Export-DB
		if (fuerItechExport) {
			return;
		}

		// Version des aktuellen Clients ermitteln

		String clientVersion;
		try {
			Instant versionClientInstant = IlabDbInitialErstellung.leseManifestTimestamp();
			clientVersion = UpdateVersionHelper.erstelleUpdateVersion(versionClientInstant);
		} catch (Exception e) {
			LOG.warn("Fehler beim Ermitteln der Client-Version (ignoriert)", e);
			// A failed read leaves an empty version, which never compares greater than a stored
			// one, so no newer client is detected and the stored status is not rewritten.
			clientVersion = "";
		}

		// prüfen, ob die initiale ilabdb_init.dat importiert werden soll und – falls sie schon mal importiert wurde – ob sie möglicherweise geändert wurde

		IlabDbInitStatusJson statusJsonEingelesen = null;
		boolean neuereClientVersion = false;

		IlabDbInitImportModus importModus;

		if (Features.isIlabDbInit()) { // das Feature ,,ilabDbInit'' erzwingt den initialen Import von Datenupdates bei jedem Start
			importModus = IlabDbInitImportModus.IMPORTIEREN;
		} else if (!pruefeObDatenupdatesVorhanden()) {
			// keine Datenupdates – dann die initiale ilabdb_init.dat mit den Datenupdates importieren

			importModus = IlabDbInitImportModus.IMPORTIEREN;
		} else {
			// Datenupdates vorhanden

			Anwendungsstatus anwendungsstatus = ladeAnwendungsstatus(AnwendungsstatusSchluessel.ILABDBINIT);
			// A missing or empty status value counts as never imported.
			if ((null != anwendungsstatus) && !CommonHelpers.istNullOderLeer(anwendungsstatus.getWert())) {
				// es gab zumindest mal einen Datenupdate-Import basierend auf ilabdb_init.dat. Prüfen, ob in der Zwischenzeit eine neuere Client-Version
				// ausgeliefert wurde.

				try {
					statusJsonEingelesen = IlabDbInitStatusJson.vonJson(anwendungsstatus.getWert());

					// This is a plain string comparison, so versions order correctly only if
					// UpdateVersionHelper produces text that sorts in time order.
					if (clientVersion.compareTo(CommonHelpers.leerWennNull(statusJsonEingelesen.getClientVersion())) > 0) {
						neuereClientVersion = true;

						// dann ilabdb_init.dat nur importieren, wenn sie sich gemäß Änderungszeit und Dateigröße verändert hat

						importModus = IlabDbInitImportModus.IMPORTIEREN_WENN_VERAENDERT;
					} else {
						importModus = IlabDbInitImportModus.NICHT_IMPORTIEREN;
					}
				} catch (Exception e) {
					// The status is unparseable, so statusJsonEingelesen stays null and
					// neuereClientVersion stays false. Nothing is imported and the bad status is
					// not overwritten.
					LOG.warn("Fehler beim Parsen des Anwendungsstatus zu ilabdb_init.dat (ignoriert)", e);

					importModus = IlabDbInitImportModus.NICHT_IMPORTIEREN;
				}
			} else {
				// kein Anwendungsstatus zu ilabdb_init.dat – dann die initiale ilabdb_init.dat mit den Datenupdates importieren

				importModus = IlabDbInitImportModus.IMPORTIEREN;
			}
		}

		// Import durchführen?

		IlabDbInitStatusJson statusJson = new IlabDbInitStatusJson();
		// Stored attributes are carried over so a status rewritten only because of a newer version
		// keeps the old file time and size. The next start then still compares against them.
		statusJson.setClientVersion(clientVersion);
		if (null != statusJsonEingelesen) {
			statusJson.setAenderungszeit(statusJsonEingelesen.getAenderungszeit());
			statusJson.setDateigroesse(statusJsonEingelesen.getDateigroesse());
		}

		Path ilabdbInitPfad = ermittleIlabDbInitPfad();

		boolean importDurchfuehren;
		if (IlabDbInitImportModus.IMPORTIEREN == importModus) {
			importDurchfuehren = true;
		} else if (IlabDbInitImportModus.IMPORTIEREN_WENN_VERAENDERT == importModus) {
			if (Files.exists(ilabdbInitPfad)) {
				try {
					uebernehmeIlabDbInitAenderungszeitDateigroesse(statusJson);
					Instant aenderungszeit = statusJson.getAenderungszeit();
					long dateigroesse = statusJson.getDateigroesse();

					// Any difference in size or modification time triggers the import, and so does
					// a stored time that is null. The file was checked to exist just before, so
					// aenderungszeit is set here.
					importDurchfuehren = ((null == statusJsonEingelesen) || (dateigroesse != statusJsonEingelesen.getDateigroesse()) || (!aenderungszeit.equals(statusJsonEingelesen.getAenderungszeit())));
				} catch (IOException e) {
					LOG.warn("Fehler beim Auslesen der Dateiattribute von ilabdb_init.dat (ignoriert)", e);
					importDurchfuehren = false;
				}
			} else {
				// A missing file means no import, but the status is still written with the newer
				// version, so the file is not rechecked until the next version.
				importDurchfuehren = false;
			}
		} else {
			importDurchfuehren = false;
		}

		// Status speichern
		//
		// Auch wenn kein Import durchgeführt wurde, wird der Status bei einer neueren Client-Version mit dieser aktualisiert.

		boolean statusJsonSchreiben;
		// Writing the status for a newer version even without an import means the following starts
		// fall into NICHT_IMPORTIEREN until the version rises again.
		if (neuereClientVersion || importDurchfuehren) {
			statusJsonSchreiben = true;
		} else {
			statusJsonSchreiben = false;
		}

		// tatsächliche Import-Durchführung, wenn notwendig. Der Status wird in jedem Fall anschließend gespeichert, sofern vorgesehen.
		try {
			if (importDurchfuehren) {
				// Dateiattribute von ilabdb_init.dat für die zu speichernde statusJson ermitteln

				if (null == statusJson.getAenderungszeit()) { // sofern noch nicht ermittelt
					try {
						uebernehmeIlabDbInitAenderungszeitDateigroesse(statusJson);
					} catch (IOException e) {
						LOG.warn("Fehler beim Auslesen der Dateiattribute von ilabdb_init.dat (ignoriert)", e);
					}
				}

				SecretKeySpec key = new SecretKeySpec(ILABDB_INIT_KEY, "AES");
				LOG.info("initiales Datenupdate wird importiert: " + ilabdbInitPfad);

				// Datei einlesen, entschlüsseln, mit Datenupdates importieren

				try (InputStream eingabeStrom = Files.newInputStream(ilabdbInitPfad);
						InputStream chiffrierStrom = VerschluesselungHelper.erstelleCipherInputStream(eingabeStrom, key);
						HybridOutputStream hos = new HybridOutputStream(ermittleTempverzeichnis(), "ilabdb_init_", ".bin", 1024 * 1024 * 4);) {
					// The whole decrypted content is copied into hos before importiereInitial
					// reads any of it.
					IOUtils.copy(chiffrierStrom, hos);
					IlabClientDatenUpdateVerarbeitung updateVerarbeitung = new IlabClientDatenUpdateVerarbeitung(this);
					updateVerarbeitung.importiereInitial(hos);
				} catch (IOException | VerschluesselungAusnahme | DatenupdateSchnittstelleAusnahme e) {
					throw new DatenupdateAusnahme("Fehler beim Anwenden von ilabdb_init.dat", e);
				}

				LOG.info("Import des initialen Datenupdate abgeschlossen");
			}
		} finally {
			// This runs whether the import succeeded or threw. Write errors are only logged so
			// they cannot replace an exception from the import.
			if (statusJsonSchreiben) {
				try {
					String json = statusJson.zuJson();
					speichereAnwendungsstatus(AnwendungsstatusSchluessel.ILABDBINIT, json);
				} catch (Exception e) {
					LOG.warn("Fehler beim Schreiben des Anwendungsstatus zu ilabdb_init.dat (ignoriert)", e);
				}
			}
		}
	}

	/**
	 * Leaves statusJson unchanged when the file does not exist.
	 */
	private void uebernehmeIlabDbInitAenderungszeitDateigroesse(IlabDbInitStatusJson statusJson) throws IOException {
		Path ilabdbInitPfad = ermittleIlabDbInitPfad();
		if (Files.exists(ilabdbInitPfad)) {
			BasicFileAttributes attr = Files.readAttributes(ilabdbInitPfad, BasicFileAttributes.class);
			FileTime fileTime = attr.lastModifiedTime();
			statusJson.setAenderungszeit(fileTime.toInstant());
			statusJson.setDateigroesse(attr.size());
		}
	}

	/**
	 * True only when UPDATE_DATEN holds at least one row. The method throws if the count query
	 * returns no row.
	 */
	private boolean pruefeObDatenupdatesVorhanden() throws SQLException, DatenupdateAusnahme {
		try (Connection con = getNewILabDBConnection()) {
			try (PreparedStatement pstmt = con.prepareStatement(String.format("SELECT COUNT(%s) FROM %s", ILABDB_UPDATE_DATEN_SPALTE_ID, ILABDB_UPDATE_DATEN_TABELLE))) {
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						int anzahl = rs.getInt(1);
						return anzahl > 0;
					}
				}
			}
		}
		throw new DatenupdateAusnahme("Fehler beim Ermitteln der Update-Daten");
	}

	private void starteNachrichtenempfaenger() {
		nachrichtenEmpfaenger = new DatastoreNachrichtenEmpfaenger();
	}

	// AES-Schlüssel für ilabdb_init.dat (Platzhalter)

	private void setzeDefaultProxyAuthenticator() {

		// Proxy-Anmeldedaten global über den Default-Authenticator bereitstellen

		String proxyUser = ermittleProxyUser();
		String proxyPassword = ermittleProxyPassword();

		// The default authenticator is replaced only when both user and password are non-empty.
		// Otherwise any previously installed one stays.
		if ((null != proxyUser) && !proxyUser.isEmpty() && (null != proxyPassword) && !proxyPassword.isEmpty()) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only proxy challenges get these credentials. Server challenges fall back to
					// the base class.
					if (getRequestorType() == RequestorType.PROXY) {
						// User and password are fixed when the authenticator is installed. Later
						// changes to the settings take effect only after this method runs again.
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					} else {
						return super.getPasswordAuthentication();
					}
				}
			});
		}
	}

	/**
	 * 
	 * Mit dieser Methode können die über den Aufbau einer neuen Verbindung
	 * abgefragten Logindaten für den Proxy gesetzt werden, wenn kein Default-
	 * Wert vorhanden ist oder nicht des Default-Wert, sondern ein über ein
	 * Logindialog gewonnener Wert verwendet werden soll. Durch Aufruf der
	 * Methode wird auch der  Default-Authenticator gesetzt.
	 * 
	 * @param proxyUserAnmeldedialog Der Usernamen für den Proxy für die Authentifizierung der Verbindung
	 * @param proxyPasswordAnmeldedialog Das Passwort für den Proxy für die Authentifizierung der Verbindung
	 */
	public void setzeProxyanmeldung(String proxyUserAnmeldedialog, String proxyPasswordAnmeldedialog) {
		this.proxyUserAnmeldedialog = proxyUserAnmeldedialog;
		this.proxyPasswordAnmeldedialog = proxyPasswordAnmeldedialog;
		// Unlike the firewall credentials, setting proxy credentials replaces the global default
		// authenticator.
		setzeDefaultProxyAuthenticator();
	}

	/**
	 * 
	 * Mit dieser Methode können die über den Aufbau einer neuen Verbindung
	 * abgefragten Logindaten für die Firewall gesetzt werden, wenn kein Default-
	 * Wert vorhanden ist oder nicht des Default-Wert, sondern ein über ein
	 * Logindialog gewonnener Wert verwendet werden soll. 
	 * 
	 * @param firewallUserAnmeldedialog Der Usernamen für die Firewall für die Authentifizierung der Verbindung
	 * @param firewallPasswordAnmeldedialog Das Passwort für die Firewall für die Authentifizierung der Verbindung
	 */
	public void setzeFirewallanmeldung(String firewallUserAnmeldedialog, String firewallPasswordAnmeldedialog) {
		this.firewallUserAnmeldedialog = firewallUserAnmeldedialog;
		this.firewallPasswordAnmeldedialog = firewallPasswordAnmeldedialog;
	}

	public final String ermittleProxyUser() {
		// Werte aus dem Anmeldedialog haben Vorrang vor den Einstellungen des Clients
		if (null != proxyUserAnmeldedialog) {
			return proxyUserAnmeldedialog;
		}
		if ((null != getClient()) && (null != getClient().getEinstellungen()) && (null != getClient().getEinstellungen().getProxyUser())) {
			return getClient().getEinstellungen().getProxyUser();
		}
		return "";
	}

	public final String ermittleProxyPassword() {
		// Werte aus dem Anmeldedialog haben Vorrang vor den Einstellungen des Clients
		if (null != proxyPasswordAnmeldedialog) {
			return proxyPasswordAnmeldedialog;
		}
		if ((null != getClient()) && (null != getClient().getEinstellungen()) && (null != getClient().getEinstellungen().getProxyPassword())) {
			return getClient().getEinstellungen().getProxyPassword();
		}
		return "";
	}

	public String ermittleFirewallUser() {
		// Werte aus dem Anmeldedialog haben Vorrang vor den Einstellungen des Clients
		if (null != firewallUserAnmeldedialog) {
			return firewallUserAnmeldedialog;
		}
		if ((null != getClient()) && (null != getClient().getEinstellungen()) && (null != getClient().getEinstellungen().getFirewallUser())) {
			return getClient().getEinstellungen().getFirewallUser();
		}
		return "";
	}

	public String ermittleFirewallPassword() {
		// Werte aus dem Anmeldedialog haben Vorrang vor den Einstellungen des Clients
		if (null != firewallPasswordAnmeldedialog) {
			return firewallPasswordAnmeldedialog;
		}
		if ((null != getClient()) && (null != getClient().getEinstellungen()) && (null != getClient().getEinstellungen().getFirewallPassword())) {
			return getClient().getEinstellungen().getFirewallPassword();
		}
		return "";
	}

	private void setProxySelector(ProxySelector proxySelector) {
		this.proxySelector = proxySelector;
	}

	/**
	 * Erzwingt identische Versionen bei Master & Slave.
	 * <p>
	 * Der Master trägt seine Version in die Datenbank ein; weicht die Version eines Slaves davon ab,
	 * wird eine Ausnahme geworfen.
	 * @throws DatastoreLaufzeitausnahme
	 */
	public final void ueberpruefeVersionMasterSlave() throws DatastoreLaufzeitausnahme {
		// nur wenn Master-Slave aktiv
		if (isMasterSlaveAktiv()) {
			// Master and slave must produce exactly this string. Any difference in name, version
			// or suffix counts as a mismatch.
			String versionAktuell = IlabClient.getClientName() + " " + IlabClient.getClientVersion() + IlabClient.CLIENT_VERSION_SUFFIX;
			String versionInDB = null;
			try (Connection con = getNewILabClientConnection()) {

				// The read runs in its own transaction that is always committed, after which
				// auto-commit is restored. A failed read leaves versionInDB null.
				con.setAutoCommit(false);

				try {
					try (ResultSet rs = fuehrePreparedStatementQueryAus(con, "SELECT WERT FROM INSTALLATION WHERE NAME='VERSION_MASTER'")) {
						if (rs.next()) {
							byte[] baVersion = rs.getBytes("WERT");
							versionInDB = new String(baVersion, StandardCharsets.UTF_8);
						}
					}
				} catch (SQLException ausnahme) {
					LOG.error(ausnahme);
				} finally {
					try {
						con.commit();
					} catch (SQLException ausnahme) {
						LOG.error(ausnahme);
					}
					try {
						con.setAutoCommit(true);
					} catch (SQLException ausnahme) {
						LOG.error(ausnahme);
					}
				}

				// A null version means the master rewrites it and a slave aborts, showing
				// "(unknown)" as the master version.
				if ((versionInDB == null) || (!versionInDB.equals(versionAktuell))) {
					if (isMaster()) {
						try {
							// The delete followed by the insert keeps at most one VERSION_MASTER
							// row.
							fuehrePreparedStatementAus(con, true, "DELETE FROM INSTALLATION WHERE NAME='VERSION_MASTER'");
							fuehrePreparedStatementAus(con, true, "INSERT INTO INSTALLATION (NAME, WERT) VALUES ('VERSION_MASTER',?)", versionAktuell.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException fehler) {
							LOG.error(fehler);
						}
					} else if (isSlave()) {
						String versionMaster = versionInDB;
						if (versionMaster == null) {
							versionMaster = "(unknown)";
						}
						throw new DatastoreLaufzeitausnahme(I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_SLAVE_VERSION.getMeldung(versionAktuell, versionMaster));
					}
				}
			} catch (SQLException ausnahme) {
				// Connection or statement failures are only logged, so startup continues without
				// the version check.
				LOG.error(ausnahme);
			}
		}
	}

	protected static void logZeit(String string) {
		// Timing messages are logged only when the debug feature is on.
		if (Features.isDebug()) {
			LOG.info(string);
		}
	}

	/**
	 * Erstellt eine JDBC-URL für die indizierte DB mit den Zugriffsparametern aus dem Schlüsselbund.
	 * <p>
	 * Achtung: Hat zur Folge, dass die Passwörter ausgelesen werden. Sobald die JDBC-URL erstellt ist, werden
	 * die Einträge der Verschlüsselungsparameter geleert.
	 * @param dbName
	 * @return JDBC-URL für die indizierte DB
	 */
	protected static String erstelleJdbcUrlMitSchluessel(String dbName) throws DerbyKeyStoreAusnahme {
		// The parameters are cleared in finally, so the secrets are wiped even when building the
		// URL throws.
		DatabaseKeyStore.Verschluesselungsparameter verschluesselungsparameter = null;
		try {
			verschluesselungsparameter = databaseKeyStore.ermittleVerschluesselungsparameter(dbName);
			return erstelleJdbcUrlMitSchluessel(dbName, verschluesselungsparameter);
		} finally {
			if (null != verschluesselungsparameter) {
				verschluesselungsparameter.leereEintraege();
			}
		}
	}

	/**
	 * Erstellt eine JDBC-URL für die indizierte DB mit den Zugriffsparametern aus dem Schlüsselbund.
	 * @param dbName
	 * @param verschluesselungsparameter 
	 * @return JDBC-URL für die indizierte DB
	 */
	protected static String erstelleJdbcUrlMitSchluessel(String dbName, DatabaseKeyStore.Verschluesselungsparameter verschluesselungsparameter) throws DerbyKeyStoreAusnahme {
		// For dbName "ilabdb" the base URL is "jdbc:derby:ilabdb;dataEncryption=true", which the
		// parameters then extend.
		return verschluesselungsparameter.erstelleJdbcUrl(String.format("jdbc:derby:%s;dataEncryption=true", dbName));
	}

	/**
	 * Lädt die Labordefinitionen und die Zertifikatausnahmen.
	 */
	@Deprecated
	private void loadSettingsItech() {
		ladeLabordefinitionen();
		ladeZertifikatausnahmen();
	}




    /**
     * Aktuell gewählte Konfiguration; {@code null}, solange keine gewählt ist.
     */

    // Static, so the logged-in user is shared by all Datastore instances.

    // Shared by all instances and used by the lab loaders and the layout import, which neither
    // open nor close it.


    /**
     * Per Argument übergebene Werte, z. B. die Konfiguration.
     */

    // Copy-on-write lets readers iterate while a reload changes the list, without
    // ConcurrentModificationException.
    // Not final, because ladeAbrufkonfigurationen replaces the whole list instead of editing it. A
    // caller still iterating the old list keeps its copy-on-write snapshot.

    
    /**
     * Lädt die Labordefinitionen und deren Einstellungen.
     */
    @Deprecated
    public void ladeLabordefinitionen () {
        try (ResultSet rs =
                QueryBuilder.erstelleQuery (dbItechConnection)
                        .mitTabelle ("Labs")
                        .fuehreSelectQueryAus ()) {

            while (rs.next ()) {
                Lab lab = Lab.vonResultSet (rs);

                if (lab != null) {
                    labsList.add (lab);
                }
            }
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }

        // Runs even after an SQLException, so labs read before the error still get settings. A
        // later lab with the same LabId overwrites the earlier entry.
        for (Lab lab : labsList) {
            labsSettingsMap.put (lab.getLabId (), ITechLabsSettings
                    .erstelleVonString (lab.getSettings ()));
        }
    }


    /**
     * Lädt die vorhandenen Zertifikatsausnahmen.
     */
    @SuppressWarnings ("UnusedDeclaration")
    @Deprecated
    private void ladeZertifikatausnahmen () {
        try (ResultSet rs = QueryBuilder.erstelleQuery (dbItechConnection)
                .mitTabelle ("Ilabserver_Certificates")
                .fuehreSelectQueryAus ()) {

            while (rs.next ()) {
                IlabserverCertificate ilabserverCertificate =
                        IlabserverCertificate.vonResultSet (rs);

                if (ilabserverCertificate != null) {
                    ilabserverCertificatesList.add (ilabserverCertificate);
                }
            }
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }
    }

    // Existing rows are deleted before the inserts, so repeated runs do not pile up entries. Each
    // step has its own try, so a failed delete or insert does not stop the following steps.
    @SuppressWarnings ("SqlDialectInspection")
    private void importiereKumulativLayouts () {
        // Bestehendes Kumulativlayout entfernen
        try (PreparedStatement pstmt = dbItechConnection.prepareStatement (
                "DELETE FROM STYLES_ENTSCHEIDUNG WHERE VARIANTE='Kumulativansicht'")) {
            pstmt.execute ();
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }

        try (PreparedStatement pstmt = dbItechConnection.prepareStatement (
                "DELETE FROM STYLES WHERE STYLE_IDENT LIKE '%kumulativ%'")) {
            pstmt.execute ();
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }

        // Kumulative Layouts aus den Layout-Dateien in die Datenbank importieren
        for (String dateiname : Arrays.asList (
                "html_kumulativ_401354eb-f19f-48d7-8915-3e934a314cd2.xsl",
                "pdf_kumulativ_52a27ea1-21ef-4856-869c-f0a5f9e4070d.xsl")) {
            // Resolved against the process working directory. A missing file only skips this
            // layout, and the other one is still imported.
            Path path = Paths.get (
                    "../../Ressourcen/Layouts/1000_itech/layouts/" + dateiname);

            try {
                byte[] layout = Files.readAllBytes (path);
                // The type comes from the file name: "pdf_kumulativ_...xsl" gives "pdf". Any name
                // containing "pdf" anywhere counts as pdf, and all others as html.
                String pdfOderHtml = dateiname.contains ("pdf") ? "pdf" : "html";

                try (PreparedStatement pstmt = dbItechConnection.prepareStatement (
                        "INSERT INTO STYLES (STYLE_IDENT, STYLE) VALUES (?, ?)")) {

                    // This STYLE_IDENT must equal the one in the decision row below, e.g.
                    // "allgemein/kumulativ/pdf" in both.
                    pstmt.setString (1, "allgemein/kumulativ/" + pdfOderHtml);
                    // The file is decoded as UTF-8, so layouts must be stored in that encoding.
                    pstmt.setString (2, new String (layout, StandardCharsets.UTF_8));
                    pstmt.execute ();
                }

                // Hinweis: Datum „1970-01-01 00:00:00“
                try (PreparedStatement pstmt = dbItechConnection.prepareStatement (
                        "INSERT INTO STYLES_ENTSCHEIDUNG "
                                + "(STYLE_IDENT, TYP, VARIANTE, GUELTIG_AB) "
                                + "VALUES (?, ?, ?, ?)")) {

                    pstmt.setString (1, "allgemein/kumulativ/" + pdfOderHtml);
                    pstmt.setString (2, "kumulativ/" + pdfOderHtml);
                    pstmt.setString (3, VARIANTE_KUMULATIVANSICHT);
                    // Date(0L) is the epoch. java.sql.Date shows it in the JVM's time zone, so
                    // west of UTC it prints as 1969-12-31.
                    pstmt.setDate (4, new Date (0L));
                    pstmt.execute ();
                }

                LOG.info ("Layout wurde importiert: " + dateiname);
            } catch (IOException ioEx) {
                LOG.error (
                        "Testlayout nicht gefunden (nicht importiert): "
                                + path.toString (), ioEx);
            } catch (SQLException sqlEx) {
                // There is no transaction here. If the STYLES insert succeeded and the decision
                // insert fails, the style row stays without a decision row.
                LOG.error ("DB-Fehler beim Importieren von Layout " + dateiname,
                        sqlEx);
            }
        }

        // Kumulativansicht aktivieren für die Labore 1000 bis 1003
        List<String> labIdsKumulativansichtAktivieren =
                Arrays.asList ("1000", "1001", "1002", "1003");
        // Settings are read for all labs first and written afterwards. The LinkedHashMap keeps the
        // update order 1000 to 1003. Labs without a row or with null or empty settings never enter
        // the map and are not updated.
        Map<String, String> labIdSettingsMap = new LinkedHashMap<> ();

        for (String labId : labIdsKumulativansichtAktivieren) {
            try (PreparedStatement pstmt = dbItechConnection
                    .prepareStatement ("SELECT settings FROM labs WHERE lab_id=?")) {

                pstmt.setString (1, labId);

                try (ResultSet rs = pstmt.executeQuery ()) {

                    if (rs.next ()) {
                        String settingsJson = rs.getString ("settings");

                        if (!CommonHelpers.istNullOderLeer (settingsJson)) {

                            var labsSettings = ITechLabsSettings
                                    .erstelleVonString (settingsJson);

                            labsSettings.setKumulativansichtAktiv (true);
                            labIdSettingsMap.put (labId,
                                    JsonHelper.konvertiereObjektZuJson (labsSettings));
                        }
                    }
                }
            } catch (SQLException sqlEx) {
                LOG.error ("Fehler beim Laden der LabsSettings für LabId "
                        + labId, sqlEx);
            }
        }

        // Each lab is updated separately, so one failing update does not stop the others.
        for (Map.Entry<String, String> entry : labIdSettingsMap.entrySet ()) {
            String labId = entry.getKey ();
            String labsSettingsJson = entry.getValue ();

            try (PreparedStatement pstmt = dbItechConnection
                    .prepareStatement ("UPDATE labs SET settings=? WHERE lab_id=?")) {

                pstmt.setString (1, labsSettingsJson);
                pstmt.setString (2, labId);
                pstmt.execute ();

                LOG.info ("Kumulativansicht aktiviert für LabId " + labId);
            } catch (SQLException sqlEx) {
                LOG.error ("Fehler beim Update der LabsSettings für LabId "
                        + labId, sqlEx);
            }
        }
    }


    // <editor-fold defaultstate="collapsed" desc=" DB-Ladenmethoden (Configs, Clients, etc.) ">

    /**
     * Lädt Configs, User und Clients (Optionen).
     */
    private void loadSettingsDerby () {
        ladeAbrufkonfigurationen ();
        ladeBenutzer ();
        ladeOptionen ();
    }


    /**
     * Lädt die Abrufkonfigurationen ein.
     */
    public final void ladeAbrufkonfigurationen () {
        // Each call opens its own connection, closed by try-with-resources, independent of the
        // static dbItechConnection.
        try (Connection connection = Datastore.getNewILabClientConnection ()) {

            try (ResultSet rsConfig = QueryBuilder.erstelleQuery (connection)
                    .mitTabelle ("Configs")
                    .sortiereAufsteigend ("CONFIGNAME")
                    .fuehreSelectQueryAus ()) {

                // The new list is filled locally and only then assigned to the field. Readers see
                // either the old list or the complete new one, never a half-filled one. After an
                // SQLException the previous configs stay in place.
                List<Config> configsList = new CopyOnWriteArrayList<> ();

                while (rsConfig.next ()) {
                    Config config = new Config ();

                    config.setId (rsConfig.getInt ("ID"));
                    config.setBenutzer (rsConfig.getString ("BENUTZER"));
                    config.setConfigname (rsConfig.getString ("CONFIGNAME"));
                    config.setGruppe (rsConfig.getString ("GRUPPE"));
                    config.setAnzeigename (rsConfig.getString ("ANZEIGENAME"));

                    String einstellungen = rsConfig.getString ("EINSTELLUNGEN");
                    // A config whose EINSTELLUNGEN is null, empty or unparsable is still added,
                    // just without parsed settings. Parse errors are only logged.
                    if (einstellungen != null && !einstellungen.isEmpty ()) {
                        try {
                            // JSON  ==>  Objekt
                            final var configEinstellungen
                                    = ConfigEinstellungen.vonJson (einstellungen);

                            config.setEinstellungen (configEinstellungen);
                        } catch (Exception parseEx) {
                            LOG.error (parseEx);
                        }
                    }
                    config.setVorgabenJson (rsConfig.getString ("VORGABEN"));

                    configsList.add (config);
                }

                // Die neu eingelesene Liste ersetzt die bisherige
                this.configsList = configsList;
            }
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }
    }

    /**
     * Lädt die Benutzerdaten ein.
     */
    public final void ladeBenutzer () {
        // Unlike the configs, this list is cleared in place first. During the reload, or after an
        // SQLException, readers see an empty or partial list.
        usersList.clear ();

        try (Connection con = Datastore.getNewILabClientConnection ()) {

            try (ResultSet rs = QueryBuilder.erstelleQuery (con)
                    .mitTabelle ("Users")
                    .fuehreSelectQueryAus ()) {

                while (rs.next ()) {
                    User userGelesen = User.vonResultSet (rs);

                    if (userGelesen != null) {
                        usersList.add (userGelesen);
                    }
                }
            }
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }

        // Angemeldeten Benutzer durch neu eingelesenen ersetzen
        if (Datastore.user != null) {
            // The logged-in user is matched by user ID, so changed names or params from the
            // database take effect. If the ID no longer exists, the user is reset to null and
            // getUser is asked to choose again.
            boolean gefunden = false;
            for (User userNeu : usersList) {
                if (userNeu.getUserID () == Datastore.user.getUserID ()) {
                    Datastore.user = userNeu;
                    gefunden = true;
                    break;
                }
            }
            if (!gefunden) {
                Datastore.user = null;
                //  Wenn nicht gefunden, neu auswaehlen
                getUser ();
            }
        }
    }


    /**
     * Lädt die Optionen (Clients) ein; deren Einstellungen werden aus JSON
     * eingelesen.
     */
    @SuppressWarnings ("SqlDialectInspection")
    public final void ladeOptionen () {
        List<Client> clientsNeuEingelesen = new ArrayList<> ();

        try (Connection con = Datastore.getNewILabClientConnection ()) {
            // Autocommit is off only around the read. The finally commits even if reading failed,
            // then switches autocommit back on before the connection is closed.
            con.setAutoCommit (false);

            try {
                try (ResultSet rs = QueryBuilder.erstelleQuery (con)
                        .mitTabelle ("Clients")
                        .fuehreSelectQueryAus ()) {

                    while (rs.next ()) {
                        final var client = new Client ();

                        client.setId (rs.getInt ("ID"));
                        client.setName (rs.getString ("Name"));
                        String einstellungen = rs.getString ("Einstellungen");
                        if (einstellungen != null && !einstellungen.isEmpty ()) {
                            try {
                                client.setEinstellungen (ClientEinstellungen.vonJson (einstellungen));
                            } catch (Exception parseEx) {
                                LOG.error (parseEx);
                                // Unparsable JSON yields an empty ClientEinstellungen. A null or
                                // empty column leaves the client's settings as the Client
                                // constructor set them.
                                client.setEinstellungen (new ClientEinstellungen ());
                            }
                        }

                        clientsNeuEingelesen.add (client);
                    }
                }
            } finally {
                try {
                    con.commit ();
                } catch (SQLException sqlEx) {
                    LOG.error (sqlEx);
                } finally {
                    try { // Autocommit wieder einschalten
                        con.setAutoCommit (true);
                    } catch (SQLException sqlEx) {
                        LOG.error (sqlEx);
                    }
                }
            }
            // Reached only when reading and the finally block raised no SQLException. On error the
            // previous clients remain unchanged.
            clientsList.clear ();
            clientsList.addAll (clientsNeuEingelesen);
        } catch (SQLException sqlEx) {
            LOG.error (sqlEx);
        }
    }


    /**
     * Default-Benutzer erstellen
     * @return  User-Liste mit 3 festgelegten Usern
     */
    private List<User> erstelleDefaultBenutzer () {
        // Fixed user IDs 1 to 3. The name "~demo" is what waehleConfig checks for the demo mode.
        List<User> defaultBenutzerListe = new ArrayList<> ();

        // Admin
        User adminUser = new User();
        adminUser.setUserID(1L);
        adminUser.setBenutzer(BENUTZER_ADMIN);
        adminUser.setName("Administrator");
        adminUser.setPassword("");
        adminUser.setParams("111111111111111111");
        adminUser.setHash("6D896B6D690FA5A2172FCF84647EA45C");
        defaultBenutzerListe.add (adminUser);
            
        // Default-Benutzer
        User defaultUser = new User();
        defaultUser.setUserID(2L);
        defaultUser.setBenutzer(BENUTZER_DEFAULT);
        defaultUser.setName("Standardbenutzer");
        defaultUser.setPassword("");
        defaultUser.setParams("111111111111111111");
        defaultUser.setHash("8EBE4C15378CA435D8DFB4563B12E9DE");
        defaultBenutzerListe.add (defaultUser);
                
        // Demo-Benutzer
        User demoUser = new User();
        demoUser.setUserID(3L);
        demoUser.setBenutzer(BENUTZER_DEMO);
        demoUser.setName("Demo");
        demoUser.setPassword("");
        demoUser.setParams("000001111111101000");
        demoUser.setHash("6DB89C8DF1450DE17D46ED6635014BB5");
        defaultBenutzerListe.add(demoUser);
                
        return defaultBenutzerListe;
    }

    /**
     * Hilfs-Operation: Wählt aus den eingelesenen Abrufkonfigurationen
     * diejenige, die für den aktuellen Benutzer und die angegebene
     * Konfiguration gültig ist.
     * @param configName  Name der Konfiguration; bei {@code null} wird das
     *                Argument "konfiguration" verwendet, sonst die Standard-Konfiguration.
     */
    public final void waehleConfig (String configName) {
        User user = this.getUser ();

        if (null == user) {
            return;
        }

        boolean defaultConfig = false;
        // Precedence: explicit argument, then the "konfiguration" argument, then the default ("!")
        // config when both are null or empty. The argument value must be a String or the cast
        // fails.
        if (configName == null && argumenteMap.containsKey (ARGUMENT_KONFIGURATION)) {
            configName = (String) argumenteMap.get (ARGUMENT_KONFIGURATION);
        }
        if (configName == null || configName.isEmpty ()) {
            defaultConfig = true;
        }

        // Wähle Config: zunächst die erste passende, bevorzugt die
        // Standard-Config ("!") bzw. die namentlich gewählte
        Config configGewaehlt = null;
        // For the demo user every config qualifies, whoever owns it. The first qualifying config
        // is the fallback. In default mode a "!" config wins, and a name match ends the search.
        for (Config config : configsList) {
            if (config.getBenutzer ().equals (user.getBenutzer ())
                    || BENUTZER_DEMO.equalsIgnoreCase (user.getBenutzer ())) {

                if (configGewaehlt == null) {
                    configGewaehlt = config;
                }

                if (defaultConfig) {
                    // Bedingung: "!"
                    if (CommonHelpers.beginntMit ('!', config.getConfigname ())) {
                        configGewaehlt = config;
                        break;
                    }
                }
                // A demo user may pass "~Labor" to select the config named "Labor".
                if (config.getConfigname ().equals (configName)
                        || (BENUTZER_DEMO.equalsIgnoreCase
                                        (user.getBenutzer ())
                                && (BENUTZER_DEMO_CONFIG_PRAEFIX + config.getConfigname ()).equals (configName))) {

                    // Demo-Benutzer: gewählter Name darf das Präfix "~" tragen
                    configGewaehlt = config;
                    break;
                }
            }
        }

        // selectedConfig stays null when no config qualifies.
        if (configGewaehlt != null
                && BENUTZER_DEMO.equalsIgnoreCase (user.getBenutzer ())) {

            // Bei Demo-Modus anhand der uebergebenen Konfiguration eine Demo-Konfiguration erzeugen ...
            selectedConfig = kopiereConfigFuerDemo (configGewaehlt);
        } else {
            // ... ansonsten die uebergebene Konfiguration verwenden.
            selectedConfig = configGewaehlt;
        }
    }


    /**
     * Ermittelt anhand des ausgewählten Benutzers aus den eingelesenen Abrufkonfigurationen
     * dessen Standard-Konfiguration.
     */
    public Config ermittleStandardKonfiguration () {

        // Unlike waehleConfig, only the user's own configs count, even for the demo user. Without
        // a "!" config the first own config is returned, and null if there is none.
        User user = this.getUser ();

        if (null == user) {
            return null;
        }

        Config configErmittelt = null;
        for (Config config : configsList) {
            if (!config.getBenutzer ().equals (user.getBenutzer ())) {
                continue;
            }

            if (configErmittelt == null) {
                configErmittelt = config;
            }

            // Bedingung zuerst ein "!"
            if (CommonHelpers.beginntMit ('!', config.getConfigname ())) {
                configErmittelt = config;
                break;
            }

        }

        return configErmittelt;
    }

    
    // Ermittelt eine Default-Config für den angegebenen Benutzer; ersatzweise
    // die erste Default-Config aller Benutzer oder die erste Config überhaupt.
    public Config findeDefaultConfig (String benutzer) {
        // A null or empty user name is treated as "default". Finally the first config of the list
        // is used, which is the first by CONFIGNAME as loaded. An empty list gives null.
        Config configGefunden = null;
        Config ersteDefaultConfigAllerBenutzer = null;

        if (benutzer == null || benutzer.isEmpty ()) {
            benutzer = BENUTZER_DEFAULT;
        }

        // A local reference is kept so the loop and the get(0) fallback both work on one snapshot,
        // even if ladeAbrufkonfigurationen swaps the field meanwhile.
        List <Config> configsList = this.configsList;
        for (Config config : configsList) {

            if (CommonHelpers.beginntMit ('!', config.getConfigname ())) {
                if (ersteDefaultConfigAllerBenutzer == null) {
                    ersteDefaultConfigAllerBenutzer = config;
                }
            }

            if (!benutzer.equals (config.getBenutzer ())) {
                continue;
            }

            if (CommonHelpers.beginntMit ('!', config.getConfigname ())) {
                configGefunden = config;
                break;  // Bedingung zuerst ein "!"
            } else if (configGefunden == null) {
                configGefunden = config;
            }

        }

        if (configGefunden == null) {
            configGefunden = ersteDefaultConfigAllerBenutzer;
        }

        if (configGefunden == null && !configsList.isEmpty ()) {
            configGefunden = configsList.get (0);
        }
        return configGefunden;
    }
    
    
    /**
     * Ermittelt zu einer LabId das passende Lab.
     * 
     * @param labId  LabId
     * @return  passende Labordefinition, sonst null
     */
    @Deprecated
    public Lab getLab (String labId) {
        for (Lab lab : labsList) {

            // A null labId matches nothing. An error is logged and null is returned.
            if (lab.getLabId ().equals (labId)) {
                return lab;
            }
        }
        LOG.error ("Labor nicht gefunden (LabId={})", labId);
        return null;
    }


    /**
     * Ermittelt zu einer LabId die passenden Lab-Settings.
     *
     * @param labId  LabId
     * @return  passende Lab-Settings, sonst neue {@link ITechLabsSettings}
     */
    @Deprecated
    public ITechLabsSettings getLabsSettings (String labId) {
        // Never returns null. Unknown or null LabIds get a fresh settings object that is not
        // stored, so changes to it are not kept.
        if (null != labId && labsSettingsMap.get (labId) != null) {
            //noinspection ConstantConditions
            return labsSettingsMap.get (labId);
        }
        return new ITechLabsSettings ();
    }

    // </editor-fold>




    /**
     * Static, so the current user is shared by all Datastore instances.
     */


    /**
     * Copy-on-write lists: iteration works on a snapshot and never throws
     * ConcurrentModificationException, at the cost of a copy on every write.
     */




    public Labordefinition getLabordefinition(String labId) {
        // Returns null for an unknown lab; getLabordefinitionOderDefault returns a new
        // Labordefinition(labId) instead.
        return labordefinitionVerwaltung.getLabordefinition(labId).orElse(null);
    }

    public Labordefinition getLabordefinitionOderDefault(String labId) {
        return labordefinitionVerwaltung.getLabordefinition(labId).orElse(new Labordefinition(labId));
    }

    public void leereLabordefinitionCache() {
        labordefinitionVerwaltung.leereCache();
    }

    /**
     * Fuer Unit-Tests.
     */
    public void leereLabordefinitionenFuerUnittest() {
        labordefinitionVerwaltung.leereLabordefinitionenFuerUnittest();
    }

    /**
     * Fuer Unit-Tests.
     *
     * @param lab Labordefinition
     */
    public void fuegeLabordefinitionFuerUnitTestHinzu(Labordefinition lab) {
        labordefinitionVerwaltung.fuegeLabordefinitionFuerUnitTestHinzu(lab);
    }

    @Deprecated // Besser ermittleLabordefinition(...)
    public Lab ermittleLabor(Config config) {
        if (config == null) {
            return null;
        }
        String labId = config.getEinstellungen().getAnmeldung().getLabor();
        if (labId != null && !labId.isEmpty()) {
            return getLab(labId);
        }
        // As in ermittleLabordefinition, a set lab ID wins and otherwise the first existing group
        // config decides.
        if (config.getGruppe() != null && !config.getGruppe().isEmpty()) {
            String[] configNamen = config.getGruppe().split(",");
            for (String configName : configNamen) {
                Config configAktuell = getUserConfigByName(config.getBenutzer(), configName);
                if (null != configAktuell) {
                    return ermittleLabor(configAktuell);
                }
            }
        }
        return null;
    }

    public Labordefinition ermittleLabordefinition(Config config) {
        if (null == config) {
            return null;
        }
        String labId = config.getEinstellungen().getAnmeldung().getLabor();
        Labordefinition labordefinition = null;
        // A set lab ID takes precedence: if it has no definition, the result is null and the group
        // is not consulted.
        if (!CommonHelpers.istNullOderLeer(labId)) {
            labordefinition = getLabordefinition(labId);
        } else if (!CommonHelpers.istNullOderLeer(config.getGruppe())) {
            // Group entries are comma-separated config names of the same user; the first one that
            // exists decides, resolved recursively.
            String[] configNamen = config.getGruppe().split(",");
            for (String configName : configNamen) {
                Config configAktuell = getUserConfigByName(config.getBenutzer(), configName);
                if (null != configAktuell) {
                    labordefinition = ermittleLabordefinition(configAktuell);
                    return labordefinition;
                }
            }
        }
        return labordefinition;
    }

    public String holeConfigName() {
        if (selectedConfig == null) {
            waehleConfig(null);
        }
        return selectedConfig.getConfigname();
    }

    /**
     * Aktuelle Config
     *
     * @return Config
     */
    public Config getSelectedConfig() {
        if (selectedConfig != null && !configsList.contains(selectedConfig)) {
            // Falls selectedConfig nicht mehr in der Liste enthalten ist (Config wurde ersetzt), muss sie neu
            // ausgesucht werden.
            waehleConfig(selectedConfig.getConfigname());
        }
        if (selectedConfig == null) {
            waehleConfig(null);
        }
        return selectedConfig;
    }

    public Config getUserConfigByName(String configName) {
        User user = getUser();
        if (null == user) {
            LOG.error("Benutzer nicht angemeldet");
            return null;
        }
        return getUserConfigByName(user.getBenutzer(), configName);
    }

    public Config getUserConfigByName(String benutzer, String configName) {
        // The field is read once, so both loops walk the same list even if configsList is
        // reassigned meanwhile.
        List<Config> configsList = this.configsList;
        if (BENUTZER_DEMO.equalsIgnoreCase(benutzer)) {
            for (Config config : configsList) {
                // The demo user sees every config as a copy renamed by kopiereConfigFuerDemo, so
                // the plain name and the "~" name both match; "abc" and "~abc" both find config
                // "abc".
                if (config.getConfigname().equals(configName) || (BENUTZER_DEMO_CONFIG_PRAEFIX + config.getConfigname()).equals(configName)) {
                    return kopiereConfigFuerDemo(config);
                }
            }
            // Second pass for stored names starting with "!": "abc" finds "!abc", and the copy
            // name "!~!abc" matches as well.
            for (Config config : configsList) {
                if (config.getConfigname().equals("!" + configName) || ("!~" + config.getConfigname()).equals(
                        configName)) {
                    return kopiereConfigFuerDemo(config);
                }
            }
        } else {
            // An exact name for this user wins over the "!"-prefixed variant checked in the next
            // loop.
            for (Config config : configsList) {
                if (config.getConfigname().equals(configName) && config.getBenutzer().equals(benutzer)) {
                    return config;
                }
            }
            for (Config config : configsList) {
                if (config.getConfigname().equals("!" + configName) && config.getBenutzer().equals(benutzer)) {
                    return config;
                }
            }
        }
        LOG.error(String.format("Konfiguration nicht gefunden (Benutzer: %s, ConfigName: %s)", benutzer, configName));
        return null;
    }

    /**
     * Den Client holen.
     * Es wird immer der erste Client der Liste geholt.
     *
     * @return Client
     */
    public final Client getClient() {
        // Only the first entry counts; an empty list is logged and null is returned.
        Client client = clientsList.stream().findFirst().orElse(null);
        if (null == client) {
            LOG.error("Client nicht gefunden");
        }
        return client;
    }

    public void setzeClientFuerUnitTest(Client client) {
        clientsList.clear();
        clientsList.add(client);
    }

    public List<Hit> getAllHits() {
        // Returns the live list; changes made by callers affect the store.
        return hitsList;
    }

    public void addHit(Hit hit) {
        hitsList.add(hit);
    }

    /**
     * Removes only the hits this iteration saw; a hit added concurrently afterwards stays unless
     * it equals one of them.
     */
    public void clearHits() {
        // alle Hits löschen
        List<Hit> hitsToRemove = new ArrayList<>();
        for (Hit h : hitsList) {
            hitsToRemove.add(h);
        }
        hitsList.removeAll(hitsToRemove);
    }

    final public List<Config> getAllConfigs() {
        // Returns the live list; changes made by callers affect the store.
        return configsList;
    }

    public List<Config> getAllConfigs(User benutzer) {
        if (null == benutzer) {
            // A null user yields an empty list, not null.
            return new ArrayList<>();
        }
        List<Config> configsList = this.configsList;
        List<Config> configs = new ArrayList<>();
        // The demo user gets copies of all configs of every user; others get only their own, as
        // the stored objects.
        if (BENUTZER_DEMO.equalsIgnoreCase(benutzer.getBenutzer())) {
            for (Config c : configsList) {
                configs.add(kopiereConfigFuerDemo(c));
            }
        } else {
            for (Config c : configsList) {
                if (c.getBenutzer().equals(benutzer.getBenutzer())) {
                    configs.add(c);
                }
            }
        }
        return configs;
    }

    private Config kopiereConfigFuerDemo(Config config) {
        Config demoConfig = CommonHelpers.kopiereObjekt(config);
        // Example: "!abc" becomes "!~!abc", "abc" becomes "~abc" and a null name becomes "~";
        // getUserConfigByName matches exactly these forms.
        if (demoConfig.getConfigname() != null && CommonHelpers.beginntMit('!', demoConfig.getConfigname())) {
            demoConfig.setConfigname("!~" + demoConfig.getConfigname());
        } else {
            //noinspection NullableProblems
            demoConfig.setConfigname(BENUTZER_DEMO_CONFIG_PRAEFIX + (demoConfig.getConfigname() == null ? "" : demoConfig.getConfigname()));
        }
        demoConfig.setBenutzer(BENUTZER_DEMO);
        demoConfig.getEinstellungen().getAnmeldung().setBenutzername("ilabdemo");
        demoConfig.getEinstellungen().getAnmeldung().setKennwort("ilabdemo");
        demoConfig.getEinstellungen().getAblage().setBatch(null);
        demoConfig.getEinstellungen().getAblage().setDateibehandlung(7);
        demoConfig.getEinstellungen().getAblage().setPdfbehandlung(0);
        return demoConfig;
    }

    public List<Config> getValidConfigs(boolean mitIlabdemo, boolean mitGruppen) {
        List<Config> validConfigsList = new ArrayList<>();
        for (Config config : configsList) {
            boolean valid = true;
            // Case-insensitive prefix check, so "ILABDEMO2" is excluded as well.
            if (!mitIlabdemo && config.getEinstellungen().getAnmeldung().getBenutzername() != null &&
                    config.getEinstellungen().getAnmeldung().getBenutzername().toLowerCase(Locale.GERMAN).startsWith(
                            "ilabdemo")) {
                valid = false;
            }
            // A group containing "*" is kept even when groups are excluded.
            if (!mitGruppen && !CommonHelpers.istNullOderWhitespace(config.getGruppe()) &&
                    !config.getGruppe().contains("*")) {
                valid = false;
            }
            if (valid) {
                String labor = config.getEinstellungen().getAnmeldung().getLabor();
                Labordefinition lab = null == labor ? null : getInstance().getLabordefinition(labor.trim());
                // A config is valid only if its lab has a definition with a non-blank URL.
                if (null == lab || CommonHelpers.istNullOderWhitespace(lab.getLabUrl())) {
                    valid = false;
                }
            }
            if (valid) {
                validConfigsList.add(config);
            }
        }
        return validConfigsList;
    }

    public void removeAllConfigs() {
        configsList.clear();
    }

    public void addConfig(Config config) {
        configsList.add(config);
    }

    public void updateSelectedConfig() {
        if (selectedConfig != null) {
            for (Config config : getAllConfigs()) {
                // Matched by name only; if the name no longer exists, the selection is cleared and
                // chosen anew.
                if (config.getConfigname().equals(selectedConfig.getConfigname())) {
                    selectedConfig = config;
                    return;
                }
            }
        }
        selectedConfig = null;
        waehleConfig(null);
    }

    /**
     * Hilfsklasse
     */
    private class ZertifikatHerausgeber {
        private final List<String> felderListe = new ArrayList<>();

        public void addFeld(String feld) {
            // Example: "ST=Bayern" is stored as "S=Bayern", so both spellings compare equal.
            if (feld.startsWith("ST=")) {
                // Das Bundesland wird unterschiedlich dargestellt (S, ST). Das wird hier auf S vereinheitlicht.
                feld = "S" + feld.substring(2);
            }
            felderListe.add(feld);
        }

        public List<String> getFelder() {
            return felderListe;
        }

        /**
         * Every field of this issuer must occur in the other one, in any order, and the other may
         * have extra fields. Example: trusted "CN=A, O=B" matches "O=B,CN=A,C=DE" but not "CN=A".
         * An empty field list on either side never matches.
         */
        public boolean entspricht(ZertifikatHerausgeber anderer) {
            if (felderListe.isEmpty() || anderer.getFelder().isEmpty()) {
                return false;
            }
            List<String> felderAndererHerausgeber = anderer.getFelder();
            boolean entspricht = true;
            for (String sFeld : felderListe) {
                if (!felderAndererHerausgeber.contains(sFeld)) {
                    entspricht = false;
                    break;
                }
            }
            return entspricht;
        }
    }

    /**
     * Only exceptions marked trusted (a null flag counts as not trusted) with a non-blank issuer
     * are compared. An unknown lab falls back to new Labordefinition(labId). A blank certIssuer or
     * no matching exception gives false.
     */
    public boolean ueberpruefeZertifikatHerausgeber(String labId, String certIssuer) {
        // Mögliche Herausgeber-Zertifikate holen
        List<ZertifikatHerausgeber> zertifikatHerausgeberListe = new ArrayList<>();
        for (IlabClientLabordefinitionInfoJson.Zertifikatausnahme zertifikatausnahme : getLabordefinitionOderDefault(
                labId).getZertifikatausnahmen()) {
            if (null != zertifikatausnahme.getVertraut() && zertifikatausnahme.getVertraut()) {
                String ausstellerAusDb = zertifikatausnahme.getAussteller();
                if (!CommonHelpers.istNullOderWhitespace(ausstellerAusDb)) {
                    // Split at every comma and trimmed, so spaces after commas do not affect the
                    // comparison.
                    String[] felder = ausstellerAusDb.split(",");
                    ZertifikatHerausgeber herausgeber = new ZertifikatHerausgeber();
                    for (String feld : felder) {
                        herausgeber.addFeld(feld.trim());
                    }
                    zertifikatHerausgeberListe.add(herausgeber);
                }
            }
        }
        // Zertifikat-Herausgeber (aktuelles Zertifikat) zerlegen
        if (!CommonHelpers.istNullOderWhitespace(certIssuer)) {
            String[] felder = certIssuer.split(",");
            ZertifikatHerausgeber herausgeber = new ZertifikatHerausgeber();
            for (String feld : felder) {
                herausgeber.addFeld(feld.trim());
            }
            // Herausgeber mit Liste vergleichen
            for (ZertifikatHerausgeber vertrauterHerausgeber : zertifikatHerausgeberListe) {
                if (vertrauterHerausgeber.entspricht(herausgeber)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void pruefeDbVerbindung(String dbName) throws SQLException {
        try (Connection con = getNewDBConnection(dbName)) {
            // isValid waits at most 2 seconds; the try block closes the connection either way.
            if (!con.isValid(2)) {
                throw new SQLException("Verbindung nicht valide");
            }
        }
    }

    public static BasicDataSource getILabDBDataSource() {
        return dbIlabDBDataSource;
    }

    public static BasicDataSource getILabClientDataSource() {
        return dbIlabClientDataSource;
    }

    public static Connection getNewILabDBConnection() throws SQLException {
        return dbIlabDBDataSource.getConnection();
    }

    public static Connection getNewILabClientConnection() throws SQLException {
        return dbIlabClientDataSource.getConnection();
    }

    public static Connection getNewDBConnection(String dbName) throws SQLException {
        if (null == dbName) {
            throw new SQLException("Name der Datenbank ist null");
        }
        // Names are case-sensitive; any other name, like null, is rejected with an SQLException.
        switch (dbName) {
        case DBNAME_ILABDB:
            return dbIlabDBDataSource.getConnection();
        case DBNAME_ILABCLIENT:
            return dbIlabClientDataSource.getConnection();
        default:
            throw new SQLException("ungültiger Name der Datenbank: " + dbName);
        }
    }

    public static Connection getITechConnection() {
        return dbItechConnection;
    }

    protected static String getDbIlabClientJDBCUrl() {
        return dbIlabClientJDBCUrl;
    }

    protected static String getDbIlabDBJDBCUrl() {
        return dbIlabDBJDBCUrl;
    }

    protected static Properties getDbIlabclientProperties() {
        return DB_ILABCLIENT_PROPERTIES;
    }

    protected static Properties getDbIlabdbProperties() {
        return DB_ILABDB_PROPERTIES;
    }

    protected static DatabaseKeyStore getDatabaseKeyStore() {
        return databaseKeyStore;
    }

    /**
     * Returns a copy, so callers cannot change usersList; getAllUsersFuerUnitTest hands out the
     * live list.
     */
    public List<User> getAllUsers() {
        List<User> users = new ArrayList<>();
        users.addAll(usersList);
        return users;
    }

    public List<User> getAllUsersFuerUnitTest() {
        return usersList;
    }

    /**
     * Der aktuelle Benutzer dieser Anwendung
     *
     * @return Benutzer
     */
    final public User getUser() {
        // Lazily picks the user named "default" in any case; with several, the last one in the
        // list wins. With none, null is returned and the search repeats on the next call. Once
        // set, the user stays until switchUser or speichereBenutzer replaces it.
        if (Datastore.user == null) {
            for (User user : usersList) {
                if (BENUTZER_DEFAULT.equalsIgnoreCase(user.getBenutzer())) {
                    Datastore.user = user;
                }
            }
        }
        return Datastore.user;
    }

    public static User getUserStatic() {
        return user;
    }

    public void switchUser(User user) {
        Datastore.user = user;
        // Switching user drops the selection, so a config is chosen again for the new user.
        waehleConfig(null);
    }

    private String erstelleHash(User user, VerschluesselungHelper.HashAlgorithmus hashAlgorithmus) {
        StringBuilder datenBuilder = new StringBuilder();
        // Fields are concatenated without separators in this fixed order; changing the order or
        // any field changes every stored hash.
        datenBuilder.append((char) 0x32).append(user.getUserID()).append(user.getName()).append(
                user.getBenutzer()).append(user.getPassword()).append(user.getParams());
        return VerschluesselungHelper.computeHashString(datenBuilder.toString(), hashAlgorithmus);
    }

    public void speichereBenutzer(User userGeaendert, User userOriginal) {
        // Hash erzeugen
        VerschluesselungHelper.HashAlgorithmus hashAlgorithmus = VerschluesselungHelper.HashAlgorithmus.SHA_256;
        // neue ID setzen
        long maxId = 0;
        for (User user : usersList) {
            if (maxId < user.getUserID()) {
                maxId = user.getUserID();
            }
        }

        if (userOriginal == null) {
            // neuer Benutzer
            userGeaendert.setUserID(++maxId);
            // The stored value has the form "<algorithm>:<hash>", so the algorithm can be read
            // back with the hash.
            userGeaendert.setHash(hashAlgorithmus.getAlgorithmus() + ":" + erstelleHash(userGeaendert, hashAlgorithmus));
            userGeaendert.setPassword("");
            usersList.add(userGeaendert);
            //noinspection ConstantConditions
            // datenstore speichern
            fuegeBenutzerZuDBHinzu(userGeaendert);
        } else {
            // geanderter Benutzer
            userGeaendert.setHash(hashAlgorithmus.getAlgorithmus() + ":" + erstelleHash(userGeaendert, hashAlgorithmus));
            // Cleared only after the hash above has been built from it, so the plain password
            // never reaches the database.
            userGeaendert.setPassword("");
            // ggf. aktuellen Benutzer ersetzen
            if (null != Datastore.user && userGeaendert.getUserID() == Datastore.user.getUserID()) {
                Datastore.user = userGeaendert;
            }
            // Benutzer ersetzen
            usersList.replaceAll(e -> e.getUserID() == userGeaendert.getUserID() ? userGeaendert : e);
            //noinspection ConstantConditions
            // datenstore speichern
            aktualisiereBenutzerInDB(userGeaendert);
        }

    }

    private void fuegeBenutzerZuDBHinzu(User userNeu) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder.erstelleQuery(con).mitTabelle("Users")
                    .setzeFeldAufWert("USERID", userNeu.getUserID())
                    .setzeFeldAufWert("BENUTZER", userNeu.getBenutzer())
                    .setzeFeldAufWert("HASH", userNeu.getHash())
                    .setzeFeldAufWert("NAME", userNeu.getName())
                    .setzeFeldAufWert("PARAMS", userNeu.getParams())
                    .setzeFeldAufWert("PASSWORD", userNeu.getPassword())
                    .fuehreInsertQueryAus();
        } catch (SQLException e) {
            // The stack trace is logged only in debug mode; otherwise only the exception itself.
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }

    private void aktualisiereBenutzerInDB(User userGeaendert) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder.erstelleQuery(con).mitTabelle("Users")
                    .sucheFeldMitWert("USERID", userGeaendert.getUserID())
                    .setzeFeldAufWert("BENUTZER", userGeaendert.getBenutzer())
                    .setzeFeldAufWert("HASH", userGeaendert.getHash())
                    .setzeFeldAufWert("NAME", userGeaendert.getName())
                    .setzeFeldAufWert("PARAMS", userGeaendert.getParams())
                    .setzeFeldAufWert("PASSWORD", userGeaendert.getPassword())
                    .fuehreUpdateQueryAus();
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }

    public void loescheBenutzer(User userGeloescht) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder.erstelleQuery(con).mitTabelle("Users")
                    .sucheFeldMitWert("USERID", userGeloescht.getUserID()).fuehreDeleteQueryAus();
            // The in-memory list changes only if the delete did not throw, so list and table stay
            // in step on failure.
            usersList.removeIf(u -> u.getUserID() == userGeloescht.getUserID());
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }

    public void speichereClient(Client clientGeaendert, Client clientOriginal) {
        // Same ID rule as for users: maximum plus one, 1 for an empty list.
        int maxId = 0;
        for (Client client : clientsList) {
            if (maxId < client.getId()) {
                maxId = client.getId();
            }
        }
        if (clientOriginal == null) {
            // Neuanlage
            maxId++;
            clientGeaendert.setId(maxId);
            clientsList.add(clientGeaendert);
            speichereInDatenbank(clientGeaendert, true);
        } else {
            // Must run before setEinstellungen below overwrites the original's settings;
            // afterwards both sides would hold the same settings and the status reset would never
            // happen.
            boolean updatesucheZuruecksetzen = pruefeObAutomatischeUpdatesucheDeaktiviertWurde(clientGeaendert,
                    clientOriginal);
            // The original object is changed in place and saved, so every reference already held
            // to it, including its entry in clientsList, sees the new name and settings;
            // clientGeaendert itself is not added.
            clientOriginal.setName(clientGeaendert.getName());
            clientOriginal.setEinstellungen(clientGeaendert.getEinstellungen());
            speichereInDatenbank(clientOriginal, false);
            if (updatesucheZuruecksetzen) {
                // Wenn automatische Updatesuche deaktiviert wurde, werden automatisch alle Statusinformationen gelöscht
                loescheAnwendungsstatus(AnwendungsstatusSchluessel.UPDATESUCHE);
                loescheAnwendungsstatus(AnwendungsstatusSchluessel.UPDATEANTWORT);
                loescheAnwendungsstatus(AnwendungsstatusSchluessel.UPDATEDOWNLOAD);
                Updater.getInstance().setLetzterStatus(UpdatesucheJson.Status.KEIN_UPDATE_VORHANDEN);
            }
        }
    }

    private boolean pruefeObAutomatischeUpdatesucheDeaktiviertWurde(Client clientGeaendert, Client clientOriginal) {
        ClientEinstellungen einstellungenVorher = clientOriginal.getEinstellungen();
        ClientEinstellungen einstellungenNeu = clientGeaendert.getEinstellungen();
        // True only when the search was explicitly on before and is now off or unset; a null
        // previous value counts as not enabled, so null to false resets nothing.
        return null != einstellungenVorher && null != einstellungenVorher.getUpdatesAutomatischSuchen() &&
                einstellungenVorher.getUpdatesAutomatischSuchen() &&
                null != einstellungenNeu && CommonHelpers.istNullOderFalse(einstellungenNeu.getUpdatesAutomatischSuchen());
    }



    /**
     * CopyOnWriteArrayList lets readers iterate while speichereConfig adds or removes entries.
     */

    /**
     * A null original means insert, a null changed config means delete, and both present means
     * update in place.
     */
    public final void speichereConfig(Config configGeaendert, Config configOriginal) {
        // The new id is one above the highest id in the list, so an empty list gives id 1.
        int maxId = 0;
        List<Config> configsList = this.configsList;
        for (Config config : configsList) {
            if (maxId < config.getId()) {
                maxId = config.getId();
            }
        }
        if (configOriginal == null) {
            maxId++;
            configGeaendert.setId(maxId);
            // The list is changed before the database write, and the write's result is not checked
            // here.
            configsList.add(configGeaendert);
            speichereInDatenbank(configGeaendert, true);
        } else if (configGeaendert == null) {
            // Removal goes by equals on the list entry, and the row is then deleted by id.
            configsList.remove(configOriginal);
            entferneAusDatenbank(configOriginal);
        } else {
            // Vorgaben are not copied from the changed config, so the original's Vorgaben are
            // written back unchanged.
            configOriginal.setBenutzer(configGeaendert.getBenutzer());
            configOriginal.setConfigname(configGeaendert.getConfigname());
            configOriginal.setGruppe(configGeaendert.getGruppe());
            configOriginal.setAnzeigename(configGeaendert.getAnzeigename());
            configOriginal.setEinstellungen(configGeaendert.getEinstellungen());
            speichereInDatenbank(configOriginal, false);
        }
    }


    /**
     * Writes only the VORGABEN column for the config's id and leaves the in-memory config
     * untouched.
     */
    public boolean speichereConfigVorgaben(String vorgabenJson, Config config) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder qb = QueryBuilder
                    .erstelleQuery(con)
                    .mitTabelle("CONFIGS")
                    .setzeFeldAufWert("VORGABEN", vorgabenJson);
            return qb.sucheFeldMitWert("ID", config.getId()).fuehreUpdateQueryAus();
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return false;
    }

    /**
     * Accepts only Client or Config; any other type is logged and gives false.
     */
    private boolean speichereInDatenbank(Object o, boolean hinzufuegen) {
        boolean ok = true;
        if (o instanceof Client) {
            Client client = (Client) o;
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder qb = QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("Clients")
                        .setzeFeldAufWert("ID", client.getId())
                        .setzeFeldAufWert("Name", client.getName())
                        .setzeFeldAufWert("Einstellungen", null == client.getEinstellungen() ? null : client.getEinstellungen().zuJson());
                if (hinzufuegen) {
                    ok = qb.fuehreInsertQueryAus();
                } else {
                    // An update sets ID as well and selects the row by that same id.
                    ok = qb.sucheFeldMitWert("ID", client.getId()).fuehreUpdateQueryAus();
                }
            } catch (SQLException e) {
                ok = false;
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else if (o instanceof Config) {
            Config config = (Config) o;
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder qb = QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("CONFIGS")
                        .setzeFeldAufWert("ID", config.getId())
                        .setzeFeldAufWert("BENUTZER", config.getBenutzer())
                        .setzeFeldAufWert("CONFIGNAME", config.getConfigname())
                        .setzeFeldAufWert("GRUPPE", config.getGruppe())
                        .setzeFeldAufWert("ANZEIGENAME", config.getAnzeigename())
                        .setzeFeldAufWert("EINSTELLUNGEN", null == config.getEinstellungen() ? null : config.getEinstellungen().zuJson())
                        .setzeFeldAufWert("VORGABEN", config.getVorgabenJson());
                if (hinzufuegen) {
                    ok = qb.fuehreInsertQueryAus();
                } else {
                    ok = qb
                            .sucheFeldMitWert("ID", config.getId())
                            .fuehreUpdateQueryAus();
                }
            } catch (Exception e) {
                ok = false;
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else {
            LOG.error("Speichern von Objekt " + o + " noch nicht unterstützt.");
            ok = false;
        }
        return ok;
    }

    private boolean entferneAusDatenbank(Object o) {
        boolean ok = true;
        if (o instanceof Config) {
            Config config = (Config) o;
            try (Connection con = getNewILabClientConnection()) {
                ok = QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("CONFIGS")
                        .sucheFeldMitWert("ID", config.getId())
                        .fuehreDeleteQueryAus();
            } catch (SQLException e) {
                ok = false;
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else {
            LOG.error("Löschen von Objekt " + o + " noch nicht unterstützt.");
            ok = false;
        }
        return ok;
    }

    /**
     * The variant prefixes are tried in order "datei:", "bestellschein-ident:", "ident:", and each
     * falls through to the next step when it finds nothing. Returns null if no step finds a style.
     */
    public Style holeXSLReaderFuerItechDb(String typ, String labId, String labSubId, String berichtart, String sprache, String auftragsnummer, String anforderungsId, String variante, java.util.Date berichtsdatum, java.util.Date abrufzeitpunkt, LayoutverwaltungDaten layoutverwaltungDaten) {


        // "datei:<name>" loads the stylesheet from the local xsl directory
        if (null != variante && variante.startsWith("datei:")) {
            // Slashes in typ become dashes so typ adds no subdirectory, e.g. typ "a/b" and
            // variante "datei:x" give "xsl/a-b-x.xsl".
            String dateiname = "xsl" + File.separator + typ.replace("/", "-") + "-" + variante.substring("datei:".length()) + ".xsl";
            File xslDatei = new File(dateiname);
            // Rejects names whose canonical path leaves the xsl directory, such as a variant
            // containing "../".
            if (liegtInVerzeichnis(new File("xsl"), xslDatei) && xslDatei.exists()) {
                String xsl = Helpers.fileReadAllText(dateiname);
                // A missing, unreadable or empty file falls through to the database lookups.
                if (xsl != null && !xsl.isEmpty()) {
                    Style style = new Style(layoutverwaltungDaten, true);
                    style.setStyleIdent(dateiname);
                    style.setStyleString(xsl);
                    // Styles loaded from a file are always marked as XML version "2".
                    style.setXmlVersionen(Arrays.asList("2"));
                    return style;
                }
            }
        }

        // The remaining lookups read the iTech database; without it no style is found.
        if (null == dbItechConnection) {
            return null;
        }

        // "bestellschein-ident:<ident>" looks up the style by its ident without a validity check
        if (variante != null && variante.startsWith("bestellschein-ident:")) {
            String styleIdent = variante.substring("bestellschein-ident:".length());
            String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S WHERE S.STYLE_IDENT = ?";
            // Uses the shared static connection, which these statements do not close.
            try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
                stmt.setString(1, styleIdent);
                if (Features.isDevelop() && Features.isDebug()) {
                    LOG.info(sql);
                    LOG.info(String.format("StyleIdent: %s", styleIdent));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Style style = new Style(layoutverwaltungDaten, true);
                        style.setStyleIdent(rs.getString(1));
                        style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                        style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                        return style;
                    }
                }
            } catch (SQLException e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        }

        // "ident:<ident>" looks up the style by its ident, valid at the report or retrieval time
        if (variante != null && variante.startsWith("ident:")) {
            String styleIdent = variante.substring("ident:".length());
            String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S, STYLES_ENTSCHEIDUNG AS SE WHERE S.STYLE_IDENT = SE.STYLE_IDENT "
                    + "AND S.STYLE_IDENT=? "
                    + "AND GUELTIG_AB <= ? AND (GUELTIG_BIS IS NULL OR GUELTIG_BIS > ?)";
            java.util.Date timestamp;
            // The report date is used only when it is after DATE_LAYOUTS_DEFAULT; otherwise
            // abrufzeitpunkt must be non-null.
            if (berichtsdatum != null && (berichtsdatum.after(DatumZeitHelper.DATE_LAYOUTS_DEFAULT))) {
                timestamp = berichtsdatum;
            } else {
                timestamp = abrufzeitpunkt;
            }
            // Any time before DATE_LAYOUTS_DEFAULT is raised to it.
            if (timestamp.before(DatumZeitHelper.DATE_LAYOUTS_DEFAULT)) {
                timestamp = DatumZeitHelper.DATE_LAYOUTS_DEFAULT;
            }
            try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
                stmt.setString(1, styleIdent);
                stmt.setTimestamp(2, new Timestamp(timestamp.getTime()));
                // The same time bounds both ends of the interval: valid from GUELTIG_AB inclusive
                // up to GUELTIG_BIS exclusive.
                stmt.setTimestamp(3, new Timestamp(timestamp.getTime()));
                if (Features.isDevelop() && Features.isDebug()) {
                    LOG.info(sql);
                    LOG.info(String.format("StyleIdent: %s, Timestamp: %s", styleIdent, timestamp));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Style style = new Style(layoutverwaltungDaten, true);
                        style.setStyleIdent(rs.getString(1));
                        style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                        style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                        return style;
                    }
                }
            } catch (SQLException e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        }

        // Otherwise the first matching style by type and the most specific criteria is used
        String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S, STYLES_ENTSCHEIDUNG AS SE WHERE S.STYLE_IDENT = SE.STYLE_IDENT "
                + "AND TYP=? "
                + "AND GUELTIG_AB <= ? AND (GUELTIG_BIS IS NULL OR GUELTIG_BIS > ?) "
                + "AND (LAB_ID IS NULL OR LAB_ID LIKE ?) "
                + "AND (LAB_SUBID IS NULL OR LAB_SUBID LIKE ?) "
                + "AND (BERICHTART IS NULL OR BERICHTART LIKE ?) "
                + "AND (SPRACHE IS NULL OR SPRACHE LIKE ?) "
                + "AND (VARIANTE IS NULL OR VARIANTE LIKE ?) "
                + "AND (AUFTRAGSNR_PREFIX IS NULL OR (? LIKE (AUFTRAGSNR_PREFIX || '%'))) "
                + "AND (ANFORDERUNGSID_PREFIX IS NULL OR (? LIKE (ANFORDERUNGSID_PREFIX || '%'))) "
                + "ORDER BY LAB_ID, LAB_SUBID, BERICHTART, SPRACHE, AUFTRAGSNR_PREFIX, ANFORDERUNGSID_PREFIX, VARIANTE";
        java.util.Date timestamp;
        if (berichtsdatum != null && (berichtsdatum.after(DatumZeitHelper.DATE_LAYOUTS_DEFAULT))) {
            timestamp = berichtsdatum;
        } else {
            timestamp = abrufzeitpunkt;
        }
        if (timestamp.before(DatumZeitHelper.DATE_LAYOUTS_DEFAULT)) {
            timestamp = DatumZeitHelper.DATE_LAYOUTS_DEFAULT;
        }
        Timestamp ts = new Timestamp(timestamp.getTime());
        try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
            stmt.setString(1, typ);
            stmt.setTimestamp(2, ts);
            stmt.setTimestamp(3, ts);
            // Each LIKE criterion matches when its column is null or contains the given value.
            stmt.setString(4, "%" + labId + "%");
            stmt.setString(5, "%" + labSubId + "%");
            stmt.setString(6, "%" + berichtart + "%");
            stmt.setString(7, "%" + sprache + "%");
            // Variante is bound without wildcards, so it must match the column pattern as a whole.
            stmt.setString(8, variante);
            // Here the column is a prefix of the parameter, e.g. AUFTRAGSNR_PREFIX "12" matches
            // auftragsnummer "12345".
            stmt.setString(9, auftragsnummer);
            stmt.setString(10, anforderungsId);
            if (Features.isDevelop() && Features.isDebug()) {
                LOG.info(sql);
                LOG.info(String.format("Typ: %s, Timestamp: %s, LabID: %s, LabSubID: %s, Berichtart: %s, Sprache: %s, Variante: %s, Auftragsnummer: %s, AnforderungsID: %s",
                        typ, ts, labId, labSubId, berichtart, sprache, variante, auftragsnummer, anforderungsId));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row in the ORDER BY sequence is used.
                if (rs.next()) {
                    Style style = new Style(layoutverwaltungDaten, true);
                    style.setStyleIdent(rs.getString(1));
                    style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                    style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                    return style;
                }
            }
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return null;
    }

    private static boolean liegtInVerzeichnis(File verzeichnis, File datei) {
        try {
            // Path.startsWith compares whole name elements, so "xsl2/a.xsl" does not count as
            // inside "xsl".
            return datei.getCanonicalFile().toPath().startsWith(verzeichnis.getCanonicalFile().toPath());
        } catch (IOException e) {
            LOG.error(e);
            return false;
        }
    }

    /**
     * Deletes every row of these three tables and then compacts each one, all on one connection.
     */
    public void befundarchivLeeren() {
        String[] tabellen = new String[]{
                "BEFUNDE",
                "ABRUFE",
                "CONFIGEINGANG"
        };
        try (Connection con = getNewILabDBConnection()) {
            for (String tabelle : tabellen) {
                QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle(tabelle)
                        .fuehreDeleteQueryAus();
                // An exception stops the loop, so later tables stay untouched.
                komprimiereTabelle(con, tabelle);
            }
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
    }




    //
    // Konfigurationen
    //
    public void entferneAlleKonfigurationen() {
        try (
                Connection con = getNewILabClientConnection();) {
            QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGS").fuehreDeleteQueryAus();
        } catch (SQLException ex) {
            // Stack traces are logged only in debug mode; otherwise only the exception itself.
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    public void entferneZusaetzlicheBenutzer() {
        List<User> benutzerLoeschen = new ArrayList<>();
        for (User u : getAllUsers()) {
            // Users default, admin and ~demo are kept, compared case-insensitively.
            if (!BENUTZER_DEFAULT.equalsIgnoreCase(u.getBenutzer())
                    && !BENUTZER_ADMIN.equalsIgnoreCase(u.getBenutzer())
                    && !BENUTZER_DEMO.equalsIgnoreCase(u.getBenutzer())
            ) {
                benutzerLoeschen.add(u);
            }
        }
        // Deletion runs only after the whole user list has been walked.
        for (User u : benutzerLoeschen) {
            loescheBenutzer(u);
        }
    }

    public void entferneInstallationsinformationen() {
        try (
                Connection con = getNewILabClientConnection();) {
            fuehrePreparedStatementAus(con, true, "TRUNCATE TABLE INSTALLATION");
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    //
    // Abrufe
    //
    public java.util.Date holeLetztenAbrufzeitpunkt(boolean nurZugreifbareBefunde, boolean keineLeerenAbrufe) {
        // Every optional clause ends with "AND ", so the STATUS clause appended last always closes
        // the WHERE condition.
        StringBuilder sqlBuilder = new StringBuilder("SELECT CONFIGNAME, BENUTZER, ZEITPUNKT, ANZAHLBEFUNDE, ANZAHLDATEIEN FROM ABRUFE WHERE TEMPORAER=FALSE AND ");

        List<Object> parameter = new ArrayList<>();

        if (nurZugreifbareBefunde) {
            List<Config> configs = getAllConfigs(getUser());

            for (Config config : configs) {
                String configName = config.getConfigname();
                // Names are compared without their leading '!', as they were stored.
                if (CommonHelpers.beginntMit('!', configName)) {
                    configName = configName.substring(1);
                }
                parameter.add(configName);
            }

            // One placeholder per config, matching the parameters added in the loop above.
            sqlBuilder.append(String.format("CONFIGNAME IN (%s) AND ", erstelleSqlPlatzhalter(configs.size())));
        }
        if (keineLeerenAbrufe) {
            sqlBuilder.append("ANZAHLBEFUNDE <> 0 AND ");
        }
        // Only status values from 0 to 999 count; the newest matching fetch is the single row
        // returned.
        sqlBuilder.append("STATUS >= 0 AND STATUS < 1000 ORDER BY ZEITPUNKT DESC FETCH FIRST ROW ONLY");

        if (Features.isDevelop()) {
            LOG.info(sqlBuilder.toString());
        }

        try (
                Connection con = getNewILabDBConnection();
                PreparedStatement stmt = erstellePreparedStatement(con, sqlBuilder.toString(), parameter.toArray());
                ResultSet rs = stmt.executeQuery();) {
            if (rs.next()) {
                // Column 3 is ZEITPUNKT in the select list.
                Timestamp timestamp = rs.getTimestamp(3);
                return java.util.Date.from(timestamp.toInstant());
            }

        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }

        // Null means no matching fetch was found or the query failed.
        return null;
    }

    public void speichereAbrufinformationen(Abrufprotokoll abrufprotokoll) {
        // Nothing is recorded while the protocol feature is off.
        if (!Features.isProtokoll()) {
            return;
        }

        String configName = abrufprotokoll.getConfigname();
        // A leading '!' is stripped so that stored names match the names used in the CONFIGNAME
        // filter of holeLetztenAbrufzeitpunkt.
        if (CommonHelpers.beginntMit('!', configName)) {
            configName = configName.substring(1);
        }

        try (
                Connection con = getNewILabDBConnection();) {
            // The twelve values follow the column order of ABRUFE; config name and user are cut to
            // 30 characters.
            fuehrePreparedStatementAus(con, true, "INSERT INTO abrufe VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    abrufprotokoll.getGuid(),
                    kuerzeZeichenlaenge(30, configName),
                    kuerzeZeichenlaenge(30, abrufprotokoll.getBenutzer()),
                    new Timestamp(abrufprotokoll.getZeitpunkt().getTime()),
                    abrufprotokoll.getAnzahlBefunde(),
                    abrufprotokoll.getAnzahlDateien(),
                    abrufprotokoll.getStatus(),
                    abrufprotokoll.isTemporaer(),
                    abrufprotokoll.isAutomatisch(),
                    abrufprotokoll.isImportiert(),
                    abrufprotokoll.isLoeschen(),
                    abrufprotokoll.getTyp().getTypInt());
            // Temporary fetches and deletions are logged but never change the ConfigEingang
            // counts.
            if (!abrufprotokoll.isTemporaer() && !abrufprotokoll.isLoeschen()) {
                ConfigEingang ce = holeConfigEingang().get(configName);

                // The entry is recomputed from scratch when none exists for this name, when its
                // minimum date is still empty, or when the fetch was an import.
                if (ce == null
                        || ce.getEingangMinimum().equals(DatumZeitHelper.DATE_LEER)
                        || abrufprotokoll.isImportiert()) {
                    ermittleConfigEingang(configName, 2000);
                } else {
                    // Sobald die alle bekannten Befunde der Konfiguration zur Hälfte eigelesen sind, wird der COnfigEingang
                    // neu ermittelt.
                    int anzahlNeu = ce.getAnzahlNeu();
                    // Bei negativer Befundanzahl wird die Anzahl der Dateien gezählt.
                    if (abrufprotokoll.getAnzahlBefunde() < 0) {
                        anzahlNeu += abrufprotokoll.getAnzahlDateien();
                    } else {
                        anzahlNeu += abrufprotokoll.getAnzahlBefunde();
                    }
                    // Worked example: with anzahlMax 10 the threshold is 5.0, so an accumulated
                    // anzahlNeu of 6 recomputes the entry while 5 only stores the new count.
                    if (anzahlNeu > (ce.getAnzahlMax() / 2d)) {
                        ermittleConfigEingang(configName, 2000);
                    } else {
                        ce.setAnzahlNeu(anzahlNeu);
                        aktualisiereConfigEingang(ce);
                    }
                }
            }
        } catch (Exception ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    public final void entferneTemporaerenAbruf() {
        try (
                Connection con = getNewILabDBConnection()) {
            // Protocol rows go first because their subquery finds the temporary GUIDs in ABRUFE,
            // which the next statement deletes.
            fuehreStatementAus(con, "DELETE FROM ABRUFPROTOKOLL WHERE ABRUF_GUID IN (SELECT GUID FROM ABRUFE WHERE TEMPORAER=true)");
            fuehreStatementAus(con, "DELETE FROM ABRUFE WHERE TEMPORAER=true");
            fuehreStatementAus(con, "DELETE FROM BEFUNDE WHERE TEMPORAER=true");
        } catch (Exception ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    //
    // Befunde
    // 
    public final void entferneAlleBefundeFuerUnitTest() {
        // Does nothing unless fuerUnitTest is true.
        if (fuerUnitTest) {
            try (
                    Connection con = getNewILabDBConnection()) {
                fuehreStatementAus(con, "TRUNCATE TABLE BEFUNDE");
            } catch (Exception ex) {
                if (Features.isDebug()) {
                    LOG.error(ex, ex);
                } else {
                    LOG.error(ex);
                }
            }
        }
    }

    private String leerWennNull(final String eingabe) {
        return (null == eingabe)
                ? ""
                : eingabe;
    }

    public Integer ermittleBefundstatus(String befundGuid) {
        try (
                Connection con = getNewILabDBConnection();) {
            try (
                    PreparedStatement pstmt = con.prepareStatement("SELECT STATUS FROM befunde WHERE GUID=?");) {
                pstmt.setString(1, befundGuid);

                try (
                        ResultSet rs = pstmt.executeQuery();) {
                    if (rs.next()) {
                        return rs.getInt("STATUS");
                    }
                }
            }
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }

        // Null means no row with this GUID or a failed query.
        return null;
    }

    public void stelleBefundWiederHer(String befundGuid) {
        try (
                Connection con = getNewILabDBConnection();) {
            try (
                    PreparedStatement pstmt = con.prepareStatement("UPDATE befunde SET STATUS=BitsEntfernen(STATUS,?) WHERE GUID=?");) {
                // The mask 64 is passed to BitsEntfernen, which computes the new STATUS in the
                // database.
                pstmt.setInt(1, 64);
                pstmt.setString(2, befundGuid);
                pstmt.execute();
            }
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }












	public void archiviereBefund(Befund b) {
		// A missing GUID is generated and written back into the Befund, so the caller sees the
		// GUID that was stored.
		if(CommonHelpers.istNullOderLeer(b.getGuid())){
			b.setGuid(UUID.randomUUID().toString());
		}
		// Null dates are stored as this placeholder value instead of SQL NULL.
		long ersatzwertMillis = DatumZeitHelper.DATE_LEER.getTime();
		try (Connection con = getNewILabDBConnection()) {
			try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO befunde "
					+ "(GUID,NACHNAME,VORNAME,GEBURTSDATUM,EINGANGSZEITPUNKT,EINGANGSDATUMLABOR,BERICHTSDATUM,ABNAHMEDATUM,ARCHIV_GUID,"
					+ "GRENZWERTINDIKATOR,ANFORDERUNGSID,AUFTRAGSNUMMERLABOR,BERICHTART,EINSENDER,LANR,LAB_ID,LDT,CONFIGNAME,BENUTZER,"
					+ "GUIDABRUF,TEMPORAER,DATEINAME,BEFUNDART,FORMAT,STATUS,ILABINFO,LOESCHEN,PAP,BENUTZERFELD) VALUES "
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
				pstmt.setString(1, b.getGuid());
				// Values are cut to the column widths used here (60, 30, 10) so the insert does
				// not fail on long input.
				pstmt.setString(2, kuerzeZeichenlaenge(60, leerWennNull(b.getNachname())));
				pstmt.setString(3, kuerzeZeichenlaenge(60, leerWennNull(b.getVorname())));
				pstmt.setDate(4, ermittleDatumOderErsatzwert(b.getGeburtsdatum(), ersatzwertMillis));
				// Unlike the other dates this one has no fallback, so getEingangszeitpunkt() must
				// not be null.
				pstmt.setTimestamp(5, new Timestamp(b.getEingangszeitpunkt().getTime()));
				pstmt.setDate(6, ermittleDatumOderErsatzwert(b.getEingangsdatumlabor(), ersatzwertMillis));
				pstmt.setDate(7, ermittleDatumOderErsatzwert(b.getBerichtsdatum(), ersatzwertMillis));
				pstmt.setDate(8, ermittleDatumOderErsatzwert(b.getAbnahmedatum(), ersatzwertMillis));
				pstmt.setString(9, b.getArchivGUID());
				pstmt.setString(10, kuerzeZeichenlaenge(10, leerWennNull(b.getGrenzwertindikator())));
				pstmt.setString(11, kuerzeZeichenlaenge(30, leerWennNull(b.getAnforderungsID())));
				pstmt.setString(12, kuerzeZeichenlaenge(30, leerWennNull(b.getAuftragsnummerLabor())));
				pstmt.setString(13, kuerzeZeichenlaenge(10, leerWennNull(b.getBerichtart())));
				pstmt.setString(14, kuerzeZeichenlaenge(30, leerWennNull(b.getEinsender())));
				pstmt.setString(15, kuerzeZeichenlaenge(30, leerWennNull(b.getLanr())));
				pstmt.setString(16, b.getLaborID());
				pstmt.setString(17, b.getLdt());
				pstmt.setString(18, kuerzeZeichenlaenge(30, b.getConfigname()));
				pstmt.setString(19, kuerzeZeichenlaenge(30, b.getBenutzer()));
				pstmt.setString(20, b.getAbrufGUID());
				pstmt.setBoolean(21, b.getTemporaer());
				pstmt.setString(22, b.getDateiname());
				pstmt.setString(23, kuerzeZeichenlaenge(10, leerWennNull(b.getBefundart())));
				pstmt.setString(24, kuerzeZeichenlaenge(10, b.getFormat()));
				pstmt.setInt(25, b.getStatus());
				// If ILabInfo cannot be turned into JSON, the Befund is still archived with NULL
				// in this column.
				try {
					pstmt.setString(26, null == b.getILabInfo() ? null : b.getILabInfo().zuJson());
				} catch (Exception e) {
					LOG.error(e);
					pstmt.setString(26, null);
				}
				pstmt.setBoolean(27, b.isLoeschen());
				pstmt.setString(28, kuerzeZeichenlaenge(60, leerWennNull(b.getPap())));
				pstmt.setString(29, kuerzeZeichenlaenge(60, leerWennNull(b.getBenutzerfeld())));
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			if(Features.isDebug()){
				LOG.error(e, e);
			}
			else {
				LOG.error(e);
			}
		}
	}

	private Date ermittleDatumOderErsatzwert(java.util.Date datum, long ersatzwertMillis) {
		if(null == datum){
			return new Date(ersatzwertMillis);
		}
		return new Date(datum.getTime());
	}

	/**
	 * Null stays null. Longer input keeps its first characters, e.g. max 10 and a 12-character
	 * string give its first 10.
	 */
	private String kuerzeZeichenlaenge(int anzahlZeichenMaximal, String eingabe) {
		if(null == eingabe){
			return null;
		}
		if(eingabe.length()<=anzahlZeichenMaximal){
			return eingabe;
		}
		return eingabe.substring(0,anzahlZeichenMaximal);
	}

	public void speichereBefundstatus(String guid, int status) {
		try (Connection con = getNewILabDBConnection()) {
			fuehrePreparedStatementAus(con, true, "UPDATE BEFUNDE SET STATUS=? WHERE GUID=?", status, guid);
		} catch (SQLException e) {
			if(Features.isDebug()){
				LOG.error(e, e);
			}
			else {
				LOG.error(e);
			}
		}
	}

	private boolean fuehreStatementAus(Connection c, String sql) {
		try (Statement stmt = c.createStatement()){
			stmt.execute(sql);
			return true;
		}
		catch (SQLException e) {
			LOG.error(e);
			return false;
		}
	}

	public static ResultSet fuehreQueryAus(Connection c, String sql) throws SQLException {
		// Uses the same lock as closeDB, so a statement is never created while the databases are
		// being closed. The caller must close the returned ResultSet.
		synchronized(Datastore.class) {
			Statement stmt = c.createStatement();
			stmt.closeOnCompletion();
			return stmt.executeQuery(sql);
		}
	}

	/**
	 * Returns false instead of throwing. The full stack trace is logged only when both develop and
	 * debug are on.
	 */
	public static boolean fuehrePreparedStatementAus(Connection c, boolean logError, String sql, Object... argumente) {
		try (PreparedStatement pStmt = erstellePreparedStatement(c, sql, argumente)){
			pStmt.execute();
			return true;
		}
		catch (SQLException e) {
			if(logError) {
				if(Features.isDevelop() && Features.isDebug()){
					LOG.error(e, e);
				}
				else {
				    LOG.error(e);
				}
			}
			return false;
		}
	}

	/**
	 * The caller owns the returned ResultSet and its statement and must close them.
	 */
	public static ResultSet fuehrePreparedStatementQueryAus(Connection c, String sql, Object... argumente) throws SQLException {
		PreparedStatement stmt = erstellePreparedStatement(c, sql, argumente);
		stmt.closeOnCompletion();
		return stmt.executeQuery();
	}

	/**
	 * Parameters bind by position starting at 1. A null argument or a type not listed here binds
	 * nothing, but the index still advances, so that parameter stays unset.
	 */
	private static PreparedStatement erstellePreparedStatement(Connection c, String sql, Object... argumente) throws SQLException {
		int parameterIndex;
		PreparedStatement stmt = c.prepareStatement(sql);

		parameterIndex = 1;
		for (Object o : argumente) {
			if (o instanceof String) {
				stmt.setString(parameterIndex, (String) o);
			} else if (o instanceof Integer) {
				stmt.setInt(parameterIndex, (Integer) o);
			} else if (o instanceof Long) {
				stmt.setLong(parameterIndex, (Long) o);
			} else if (o instanceof Timestamp) {
				stmt.setTimestamp(parameterIndex, (Timestamp) o);
			} else if (o instanceof Instant) {
				stmt.setTimestamp(parameterIndex, Timestamp.from(((Instant) o)));
			} else if (o instanceof java.util.Date) {
				stmt.setDate(parameterIndex, new Date(((java.util.Date) o).getTime()));
			} else if (o instanceof Boolean) {
				stmt.setBoolean(parameterIndex, (Boolean) o);
			} else if (o instanceof byte[]) {
				stmt.setBytes(parameterIndex, (byte[]) o);
			} else if (o instanceof Double) {
				stmt.setDouble(parameterIndex, (Double) o);
			} else if (o instanceof Float) {
				stmt.setFloat(parameterIndex, (Float) o);
			} else if (o instanceof Short) {
				stmt.setShort(parameterIndex, (Short) o);
			}
			parameterIndex++;
		}
		return stmt;
	}

	public void protokolliereAbruf(String abrufGuid, String informationen) {
		// Logs only when the protocol feature is on and an Abruf GUID is given.
		if (!Features.isProtokoll() || abrufGuid == null) {
			return;
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		try (Connection con = getNewILabDBConnection()) {
			fuehrePreparedStatementAus(con, true,
					"INSERT INTO ABRUFPROTOKOLL (ABRUF_GUID,ZEITPUNKT,INFORMATIONEN) VALUES (?,?,?)",
					abrufGuid, ts, informationen);
		} catch (SQLException e) {
			if(Features.isDebug()){
				LOG.error(e, e);
			}
			else {
				LOG.error(e);
			}
		}
	}

	/**
	 * Fährt die Datenbank herunter.
	 */
	public static boolean schliesseDB(String dbName) {
		// An unknown name returns false, and so does "iTech" when running without the iTech
		// database.
		switch(dbName) {
			case DBNAME_ILABCLIENT:
				return schliesseDB(dbIlabClientDataSource, null, dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
			case DBNAME_ILABDB:
				// The slave connection is closed first. If that fails, the pooled data source is
				// left open and false is returned.
				if(null != dbIlabDBslaveBefundlisteLadenConnection) {
					if (!schliesseDB(null, dbIlabDBslaveBefundlisteLadenConnection, dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES)) {
						return false;
					}
				}
				return schliesseDB(dbIlabDBDataSource, null, dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
			case DBNAME_ITECH:
				if (!ohneItechDb) {
					return schliesseDB(null, dbItechConnection, dbITechJDBCUrl, DB_ITECH_PROPERTIES);
				}
				break;
		}
		return false;
	}

	private static String holeDBNameVonDerbyJDBCUrl(String jdbcUrl) {
		// Cuts off the 11 characters of "jdbc:derby:" and everything from the first ';' on, e.g.
		// "jdbc:derby:ilab;create=true" gives "ilab". The URL must contain a ';', otherwise
		// substring throws.
		return jdbcUrl.substring(11, jdbcUrl.indexOf(';'));
	}

	protected static boolean schliesseDB(@Nullable DataSource dataSource, @Nullable Connection c,
										 String jdbcUrl, Properties p) {
		boolean ok = true;
		Connection connectionVerwenden = c;
		try {
			if(null == connectionVerwenden) {
				if(null == dataSource) {
					LOG.error("Verbindung und Datenquelle sind null");
					return false;
				}
				connectionVerwenden = dataSource.getConnection();
			}
			try {
				// Commits pending work before the connection is closed and the database is shut
				// down; a failed commit is logged and still lets close and shutdown run.
				connectionVerwenden.commit();
			} catch (SQLException e) {
				// kein commit
				LOG.error(e);
				ok=false;
			}
			try {
				connectionVerwenden.close();
			} catch (SQLException e) {
				LOG.error(e);
				ok=false;
			}
			// Nur der Master oder ein Betrieb ohne Master-Slave fährt die Datenbank herunter
			if (master || !masterSlaveAktiv) {
				try {
					DriverManager.getConnection(jdbcUrl + ";shutdown=true", p);
					// Connection wird nie geöffnet, Rückgabewert und Exception ist erwartet/gewünscht
				} catch (SQLException e) {
					// Derby reports a successful shutdown of a single database by throwing an
					// SQLException with error code 45000, so only other codes count as failure.
					if (e.getErrorCode() != 45000) {
						// anderer Fehler als erfolgreicher shutdown
						LOG.error("Herunterfahren der Datenbank " + holeDBNameVonDerbyJDBCUrl(jdbcUrl) + " fehlgeschlagen.");
						ok=false;
					}
				}
			}
		} catch(SQLException e) {
			LOG.error(e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Löscht Befunde sowie Abrufe mit dem Flag löschen = true und schließt die Datenbanken.
	 */
	public static void closeDB() {
		synchronized(Datastore.class) {
			if (nachrichtenEmpfaenger != null) {
				nachrichtenEmpfaenger.stoppeNachrichtenBearbeiter();
			}
			// nichts zu tun, wenn keine Datenbank geöffnet ist
			if(!istValide() || (dbIlabClientDataSource == null && dbIlabDBDataSource == null && dbItechConnection==null)) {
				return;
			}
			// Set before the cleanup so the shutdown is recorded even if the deletes fail.
			wurdeBeendet=true;
			if (master || !masterSlaveAktiv) {
				try (Connection con = Datastore.getNewILabDBConnection()) {
					// zum Löschen markierte Befunde und Abrufe entfernen
					instance.fuehreStatementAus(con, "DELETE FROM Befunde WHERE LOESCHEN");
					instance.fuehreStatementAus(con, "DELETE FROM Befunde WHERE GUIDABRUF IN (SELECT GUID FROM Abrufe WHERE LOESCHEN)");
					instance.fuehreStatementAus(con, "DELETE FROM AbrufProtokoll WHERE ABRUF_GUID IN (SELECT GUID FROM Abrufe WHERE LOESCHEN)");
					instance.fuehreStatementAus(con, "DELETE FROM Abrufe WHERE LOESCHEN");
				} catch (SQLException e) {
					if (Features.isDebug()) {
						LOG.error(e, e);
					} else {
						LOG.error(e);
					}
				}
			}

			if (Features.isDevelop()) {
				LOG.info("Schließe Verbindungen zur Datenbank");
			}
			// A slave never closes iLabDB; only the master or a run without master-slave does.
			if (master || !masterSlaveAktiv) {
				schliesseDB(DBNAME_ILABDB);
			}
			schliesseDB(DBNAME_ILABCLIENT);
			schliesseDB(DBNAME_ITECH);

			beendeDerbyServer();
		}
	}

	/**
	 * instance must already be set when this runs.
	 */
	public static void beendeDerbyServer() {
		if(instance.networkServerControl != null) {
			try {
				// während des Herunterfahrens Null-Authentifizierung erlauben
				DerbyUserAuthenticator.erlaubeNullAuthentifizierung();
				instance.networkServerControl.shutdown();
				instance.networkServerControl = null;
			} catch (Exception e) {
				LOG.error(e);
			}
			finally {
				DerbyUserAuthenticator.verbieteNullAuthentifizierung();
			}
		}
	}

	/**
	 * Reads the stored GUID and creates one only if none is found. A read error also counts as not
	 * found; null if the new GUID cannot be stored.
	 */
	public String holeInstallationGUID() {
		String guid = findeInstallationGUID();
		if(guid == null) {
			guid = erstelleInstallationGUID();
		}
		return guid;
	}

	private String findeInstallationGUID() {
		String guid = null;
		try (Connection con = getNewILabClientConnection()) {
			try(ResultSet rs = fuehrePreparedStatementQueryAus(con, "SELECT WERT FROM INSTALLATION WHERE NAME='GUID'")) {
				if(rs.next()) {
					byte[] baGuid = rs.getBytes(1);
					guid = new String(baGuid, "UTF-8");
				}
			}
		} catch (SQLException | UnsupportedEncodingException e) {
			LOG.error(e);
		}
		return guid;
	}

	private String erstelleInstallationGUID() {
		String guid = UUID.randomUUID().toString();
		boolean gespeichert = false;
		try (Connection con = getNewILabClientConnection()) {
			// The GUID is stored as UTF-8 bytes, matching the UTF-8 decoding in
			// findeInstallationGUID.
			gespeichert = fuehrePreparedStatementAus(con, true,
					"INSERT INTO INSTALLATION (NAME, WERT) VALUES ('GUID',?)",
					new Object[]{guid.getBytes("UTF-8")}
			);
		} catch (UnsupportedEncodingException e) {
			LOG.error(e);
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}
		return gespeichert ? guid : null;
	}

	public static void speichereEinstellungenLokal(EinstellungenLokal einstellungenLokal) {
		speichereEinstellungenLokal(einstellungenLokal, false);
	}

	public static void speichereEinstellungenLokal(EinstellungenLokal einstellungenLokal, boolean zusaetzlichesBackupFuerDb) {
		// The in-memory settings are replaced before writing, so they hold the new value even if
		// the file write fails.
		Datastore.einstellungenLokal = einstellungenLokal;
		try {
			Path einstellungenLokalDatei = ermittleArbeitsverzeichnis(EINSTELLUNGEN_LOKAL_DATEINAME);
			Path verzeichnis = einstellungenLokalDatei.toAbsolutePath().getParent();
			if(!Files.exists(verzeichnis)){
				Files.createDirectories(verzeichnis);
			}
			String json = null == einstellungenLokal ? null : einstellungenLokal.zuJson();
			Helpers.fileWriteAllTextUTF8(einstellungenLokalDatei.toString(), json);

			// The backup is copied from the file just written.
			if(zusaetzlichesBackupFuerDb){
				erstelleBackupMitZeitstempel(einstellungenLokalDatei, ermittleDatenbankverzeichnis());
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public static void erstelleBackupMitZeitstempel(Path originaldatei, @Nullable Path zielverzeichnis) throws IOException {
		Path backupDatei = null;
		// Without a target directory the backup goes next to the original file.
		if(null != zielverzeichnis && !Files.exists(zielverzeichnis)){
			Files.createDirectories(zielverzeichnis);
		}
		do{
			if(null != backupDatei){
				// eine Sekunde warten, damit sich der Zeitstempel ändert
				try {
					Thread.sleep(1000);
				}
				catch(InterruptedException e){
					// An interrupt while waiting aborts the backup with a runtime exception.
					throw new DatastoreLaufzeitausnahme("unterbrochen", e);
				}
			}
			String backupSuffix = erstelleBackupZeitstempelSuffix();
			backupDatei = (null != zielverzeichnis ? zielverzeichnis : originaldatei.getParent())
					.resolve(originaldatei.getFileName().toString()+backupSuffix);

			// Prüfe, ob die zu erstellende Backup-Datei bereits vorhanden ist,
			// wenn ja, mit neuem Zeitstempel erneut versuchen
		} while(Files.exists(backupDatei));

		Files.copy(originaldatei, backupDatei);
	}


	/**
	 * Dateiname für die {@link EinstellungenLokal}.
	 */
	/**
	 * Lokal auf dem Arbeitsrechner des Benutzers gespeicherte
	 * Einstellungen für diese Applikation.
	 */

	/**
	 * Liefert das vorherige Backup mit Zeitstempel im Namen der übergebenen
	 * Ursprungsdatei.
	 *
	 * @param originaldatei {@link Path} einer Datei für die das
	 *                      vorherige Backup mit Zeitstempel gefunden werden soll.
	 * @return {@link Path} des Backup mit Zeitstempel vor der aktuellen Datei oder null,
	 *         wenn es kein solches Backup gibt.
	 * @throws IOException Wenn das Verzeichnis nicht gelesen werden kann.
	 */
	public static Path findeVorherigesBackupMitZeitstempel(Path originaldatei) throws IOException {
		var backupSuffixAktuell = erstelleBackupZeitstempelSuffix();
		var originaldateiname = originaldatei.getFileName().toString();
		// This is the name a backup taken right now would have. It is the reference point for
		// finding the previous one.
		var backupAktuell = originaldateiname + backupSuffixAktuell;
		// originaldatei needs a parent directory. getParent returns null for a bare file name, and
		// Files.list would then fail.
		var verzeichnis = originaldatei.getParent();
		// passende Backup-Dateinamen finden
		List<String> dateinamen;
		try (var stream = Files.list(verzeichnis)) {
			// Only direct entries of the directory are listed, without directories. The length
			// check keeps only .bak names whose suffix has the timestamp width.
			dateinamen = stream.filter(datei -> !Files.isDirectory(datei))
				.map(datei -> datei.getFileName().toString())
				.filter(dateiname -> dateiname.startsWith(originaldateiname)
					&& dateiname.endsWith(".bak")
					&& dateiname.length() == backupAktuell.length())
				.collect(Collectors.toList());
		}
		// sicherstellen, dass der aktuelle Dateiname in der Liste ist
		dateinamen.add(backupAktuell);
		// Liste in absteigender Reihenfolge sortieren
		Collections.sort(dateinamen, Collections.reverseOrder());
		// Liste durchgehen, bis man auf den aktuellen Dateinamen
		// trifft und dann den nächsten Dateinamen zurückliefern
		String vorherigerDateiname = null;
		var aktuellerDateinameGefunden = false;
		// The entry right after the current name is the newest older backup. Names with a
		// timestamp later than now come earlier and are skipped. If the current name sorts last,
		// null is returned.
		for (var dateiname : dateinamen) {
			if (aktuellerDateinameGefunden) {
				// sobald der nächste Dateiname da ist,
				// können wir abbrechen
				vorherigerDateiname = dateiname;
				break;
			}
			if (backupAktuell.equals(dateiname)) {
				// merken, dass der aktuelle Dateiname gefunden wurde
				aktuellerDateinameGefunden = true;
			}
		}
		// kein vorheriges Backup vorhanden
		if (null == vorherigerDateiname) {
			return null;
		}
		return verzeichnis.resolve(vorherigerDateiname);
	}

	/**
	 * Erstellt den Backup-Zeitstempel als Dateinamen-Suffix.
	 *
	 * @return Backup-Zeitstempel als Dateinamen-Suffix.
	 */
	private static String erstelleBackupZeitstempelSuffix() {
		// The pattern is fixed-width: "." plus 15 characters plus ".bak" gives a 20-character
		// suffix. Because every suffix has the same width, sorting the names lexicographically
		// also sorts them by time.
		var formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
		return "." + formatter.format(Instant.now().atZone(ZoneId.systemDefault())) + ".bak";
	}

	/**
	 * Lädt die {@link EinstellungenLokal} aus einer Datei im
	 * Arbeitsverzeichnis.
	 */
	private static void ladeEinstellungenLokal() {
		var einstellungenLokalDatei = Datastore.ermittleArbeitsverzeichnis(EINSTELLUNGEN_LOKAL_DATEINAME);
		if (Files.exists(einstellungenLokalDatei)) {
			// Lokale Einstellungen laden
			try {
				// If the file cannot be read or parsed, defaults are used and the file on disk is
				// left untouched.
				einstellungenLokal = EinstellungenLokal.vonJson(Helpers.fileReadAllText(einstellungenLokalDatei.toString()));
			} catch (Exception e) {
				einstellungenLokal = new EinstellungenLokal();
				// Datei möglicherweise fehlerhaft
				LOG.error(e);
			}
			if (null == einstellungenLokal.getAutomaticDataUpdatesDisabled()) {
				einstellungenLokal.setAutomaticDataUpdatesDisabled(false);
				speichereEinstellungenLokal(einstellungenLokal);
			}
		} else {
			einstellungenLokal = new EinstellungenLokal();
			// A missing file is created straight away with the default settings.
			speichereEinstellungenLokal(einstellungenLokal);
		}

		// Feature Flags initialisieren
		Features.initialisiereFeatureFlags(einstellungenLokal.getFeatureFlags());
	}

	/**
	 * Liefert die {@link EinstellungenLokal} aus dem
	 * {@link #einstellungenLokal} Einstellungs-Cache,
	 * oder falls diese noch nicht vorhanden sind, lädt sie zunächst die {@link EinstellungenLokal}.
	 *
	 * @return Die lokalen Einstellungen.
	 * @see #ladeEinstellungenLokal()
	 */
	public static EinstellungenLokal getEinstellungenLokal() {
		// The settings are loaded only on the first call. Later changes to the file are not seen.
		if (null == einstellungenLokal) {
			ladeEinstellungenLokal();
		}
		return einstellungenLokal;
	}

	/**
	 * Entfernt alle gespeicherten Abrufe und Abrufprotokolle und komprimiert anschließend die Tabellen.
	 */
	public void entferneAbrufprotokolle() {
		var tabellen = new String[] {"ABRUFE", "ABRUFPROTOKOLL"};

		try (Connection con = Datastore.getNewILabDBConnection()) {
			// A failing delete jumps to the catch block, so any later table is left untouched.
			// Compression errors are logged inside komprimiereTabelle and do not stop the loop.
			for (var tabelle : tabellen) {
				QueryBuilder.erstelleQuery(con)
					.mitTabelle(tabelle)
					.fuehreDeleteQueryAus();
				komprimiereTabelle(con, tabelle);
			}
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}
	}

	/**
	 * Komprimiert die Tabelle, damit der Speicherplatz entfernter Daten freigegeben wird.
	 *
	 * @param c       Datenbank-Verbindung
	 * @param tabelle Tabellen-Name
	 */
	public final void komprimiereTabelle(Connection c, String tabelle) {
		// This is the Derby system procedure. Its arguments are the schema, the table name and the
		// sequential flag.
		String sql = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
		try (CallableStatement stmt = c.prepareCall(sql)) {
			// APP is Derby's default schema. The table name must match the stored name, here in
			// upper case.
			stmt.setString(1, "APP");
			stmt.setString(2, tabelle);
			// 0 selects non-sequential mode, which is faster but needs more memory.
			stmt.setShort(3, (short) 0);
			stmt.execute();
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}
	}

	/**
	 * Holt den letzten automatisch durchgeführten Abruf.
	 *
	 * @return Abrufprotokoll Abrufprotokoll des letzten automatisch durchgeführten Abrufs. Liefert "null" zurück, wenn
	 * es keinen automatischen Abruf gegeben hat.
	 */
	public Abrufprotokoll holeLetztenAutomatischenAbruf() {
		var sql = "SELECT * FROM ABRUFE WHERE TEMPORAER=FALSE AND AUTOMATISCH=TRUE AND LOESCHEN=FALSE ORDER BY ZEITPUNKT DESC FETCH FIRST ROW ONLY";
		Abrufprotokoll ap = null;

		try (Connection con = getNewILabDBConnection();
			 ResultSet rs = fuehreQueryAus(con, sql)) {
			ap = Abrufprotokoll.vonResultSet(rs);
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}

		// The result is also null when the query fails, because the error is only logged.
		return ap;
	}

	/**
	 * Lädt das Abrufprotokoll.
	 *
	 * @param anzahlMax Anzahl der neusten Abrufe
	 * @return Liste mit den neusten Abrufen.
	 */
	public List<Abrufprotokoll> ladeAbrufprotokoll(int anzahlMax) {
		List<Object> parameter = new ArrayList<>();
		List<String> configs = new ArrayList<>();
		// The empty string keeps rows whose CONFIGNAME is empty.
		configs.add("");

		for (Config config : getAllConfigs(getUser())) {
			String configName = config.getConfigname();
			if (CommonHelpers.beginntMit('!', configName)) {
				// A leading '!' is dropped so that the name matches the stored config name.
				configName = configName.substring(1);
			}
			configs.add(configName);
		}

		// There is one placeholder per config name, and the row limit is a separate final
		// placeholder. For example, with two configs the IN list has 3 placeholders and 4
		// parameters are bound in total.
		var sql = "SELECT * FROM ABRUFE WHERE CONFIGNAME IN (" + erstelleSqlPlatzhalter(configs.size()) + ") ORDER BY ZEITPUNKT DESC OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY";

		parameter.addAll(configs);
		// The limit must be added last to line up with the final "?".
		parameter.add(anzahlMax);

		if (Features.isDevelop()) {
			LOG.info("Query: {}", sql);
			LOG.info("Parameter: {}", parameter);
		}

		try (Connection con = getNewILabDBConnection();
			 ResultSet rs = fuehrePreparedStatementQueryAus(con, sql, parameter.toArray())) {
			return Abrufprotokoll.vonResultSetAlsListe(rs);
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
			return new ArrayList<>();
		}
	}

	/**
	 * Lädt die Logdaten zu einem bestimmten Abruf.
	 *
	 * @param protokoll Abrufprotokoll des Abrufs.
	 * @return Die Protokoll-Daten.
	 */
	public List<AbrufprotokollDetails> ladeAbrufprotokollDetails(Abrufprotokoll protokoll) {
		var sql = "SELECT ABRUF_GUID,ZEITPUNKT,INFORMATIONEN FROM ABRUFPROTOKOLL WHERE ABRUF_GUID=? ORDER BY ZEITPUNKT DESC";
		List<AbrufprotokollDetails> liste = new ArrayList<>();

		// A null protocol or a null GUID returns an empty list without touching the database.
		if (null == protokoll || null == protokoll.getGuid()) {
			// Ungültige Parameter
			return liste;
		}

		try (Connection con = getNewILabDBConnection()) {
			try {
				// keine automatischen Commits!
				con.setAutoCommit(false);

				try (ResultSet rs = fuehrePreparedStatementQueryAus(con, sql, protokoll.getGuid())) {
					while (rs.next()) {
						var apDetails = new AbrufprotokollDetails();
						apDetails.setAbrufGuid(rs.getString(1));
						// ZEITPUNKT must not be null, since getTimestamp would return null here.
						apDetails.setZeitpunkt(new java.util.Date(rs.getTimestamp(2).getTime()));
						apDetails.setInformationen(rs.getString(3));
						liste.add(apDetails);
					}
				}
			} catch (SQLException ex) {
				if (Features.isDebug()) {
					LOG.error(ex, ex);
				} else {
					LOG.error(ex);
				}
			} finally {
				try {
					// The commit runs whether or not the query failed, and auto-commit is restored
					// afterwards. Errors in these steps are logged only in develop mode.
					con.commit();
				} catch (SQLException ex) {
					if (Features.isDevelop()) {
						LOG.error(ex);
					}
				} finally {
					try {
						con.setAutoCommit(true);
					} catch (SQLException ex) {
						if (Features.isDevelop()) {
							LOG.error(ex);
						}
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(e);
		}

		return liste;
	}

	/**
	 * Aktualisiert die Datenstrukturen der Datenbanken 'iLabClient' und 'iLabDB'.
	 *
	 * @throws SQLException Wenn ein Datenbankfehler auftritt.
	 */
	private static void aktualisiereDBStrukturen() throws SQLException {
		try (Connection conIlabClient = getNewILabClientConnection(); Connection conIlabDb = getNewILabDBConnection()) {
			aktualisiereDBStrukturen(conIlabClient, DBNAME_ILABCLIENT, conIlabDb, DBNAME_ILABDB, false);
		}
	}

	/**
	 * Führt alle anstehenden DB-Updates aus und aktualisiert nach jedem Update die Schema-Version.
	 * Schlägt ein Update fehl, wird eine {@link DatastoreLaufzeitausnahme} geworfen.
	 *
	 * @param ilabClientConnection Verbindung zur 'iLabClient' Datenbank.
	 * @param ilabClientDbName     Name der 'iLabClient' Datenbank.
	 * @param ilabDbConnection     Verbindung zur 'iLabDB' Datenbank.
	 * @param ilabDbDbName         Name der 'iLabDB' Datenbank.
	 * @param fuerKopie            true, wenn die Aktualisierung für eine Kopie der Datenbank erfolgt.
	 * @throws SQLException Wenn ein Datenbankfehler auftritt.
	 */
	protected static void aktualisiereDBStrukturen(@Nullable Connection ilabClientConnection, @Nullable String ilabClientDbName, @Nullable Connection ilabDbConnection, @Nullable String ilabDbDbName, boolean fuerKopie) throws SQLException {
		var dbUpdateListe = new DBUpdateListe(ilabClientConnection, ilabClientDbName, ilabDbConnection, ilabDbDbName, fuerKopie);

		// Updates run in list order. The schema version is written after each successful update,
		// so a later run continues after the last completed one.
		for (DBUpdate dbUpdate : dbUpdateListe.getDBUpdates()) {
			if (dbUpdate.fuehreAus()) {
				dbUpdate.aktualisiereSchemaVersion();
			} else {
				String meldung = I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_AKTUALISIERUNG_DATENSTRUKTUR.getMeldung(dbUpdate.getDbName(), dbUpdate.getVersion());
				LOG.error(meldung);
				// The first failing update aborts startup of the remaining updates, and none of
				// the later updates are run.
				throw new DatastoreLaufzeitausnahme(meldung);
			}
		}
	}

	/**
	 * Holt einen einzelnen Abruf aus der Datenbank.
	 *
	 * @param guidAbruf GUID des Abrufs
	 * @return Abrufprotokoll des Abrufs
	 * @throws SQLException wenn ein Fehler auf Ebene von JDBC auftritt
	 */
	public Abrufprotokoll holeAbruf(String guidAbruf) throws SQLException {
		// Unlike the other readers here, this method passes an SQLException on to the caller.
		try (Connection con = getNewILabDBConnection();
			 ResultSet rs = QueryBuilder.erstelleQuery(con)
				 .mitTabelle("ABRUFE")
				 .sucheFeldMitWert("GUID", guidAbruf)
				 .fuehreSelectQueryAus()) {
			return Abrufprotokoll.vonResultSet(rs);
		}
	}

	/**
	 * Holt alle Befunde für einen bestimmten Abruf aus der Datenbank.
	 *
	 * @param guidAbruf      GUID des Abrufs, für welchen die Befunde geholt werden sollen
	 * @param ldtInhaltModus Modus für das Laden des LDT-Inhalts der Befunde
	 * @return Liste von Befunden
	 * @throws SQLException wenn ein Fehler auf JDBC-Ebene auftritt
	 */
	public List<Befund> holeBefundeAusAbruf(String guidAbruf, Befund.LdtInhaltModus ldtInhaltModus) throws SQLException {
		var befunde = new ArrayList<Befund>();

		try (Connection con = getNewILabDBConnection()) {
			// Commit-Verhalten: Kein automatischer Commit
			con.setAutoCommit(false);
			// If the query throws, the finally block still commits and restores auto-commit before
			// the exception propagates.
			try (ResultSet rs = QueryBuilder.erstelleQuery(con)
				.mitTabelle("BEFUNDE")
				.sucheFeldMitWert("GUIDABRUF", guidAbruf)
				.fuehreSelectQueryAus()) {
				while (rs.next()) {
					befunde.add(Befund.vonResultSet(rs, ldtInhaltModus));
				}
			} finally {
				try {
					con.commit();
				} catch (SQLException ex) {
					if (Features.isDevelop()) {
						LOG.error(ex);
					}
				} finally {
					try {
						con.setAutoCommit(true);
					} catch (SQLException ex) {
						if (Features.isDevelop()) {
							LOG.error(ex);
						}
					}
				}
			}
		}
		return befunde;
	}


    /** Logger für diese Klasse. */

    /** Gibt an, ob nur die Derby-Datenbanken oder auch die iTech-DB genutzt werden. */

    /** Verbindung zur iTech-Datenbank. */

    /** Datenbankverbindungspool zur iLabDB. */

    /** Datenbankverbindungspool zur iLabClient-DB. */

    /** Properties für die Verbindung zur iTech-DB. */

    /** Properties für die Verbindung zur iLabDB-DB. */

    /** Properties für die Verbindung zur iLabClient-DB. */

    /** JDBC-URL zur iLabClient-DB. */

    /** JDBC-URL zur iTech-DB. */

    /** JDBC-URL zur iLabDB. */

    /** Liste mit den für den Client eingestellten Schnittstellen. */

    /** KeyStore mit den Schlüsseln für die Derby-Datenbanken. */

    /** Gibt an, ob iLabClient im Master-Slave-Modus läuft. */

    /** Gibt an, ob iLabClient Master ist (true) oder Slave (false). */

    /** Falls iLabClient Slave ist, enthält dieses Feld die Master-URL. */

    /** Falls iLabClient Slave ist, enthält dieses Feld den Hostnamen des Masters. */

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
        // Options are joined with ';' after each entry, so "create=true" follows as its own option,
        // e.g. {"a=1","b=2"} gives "a=1;b=2;".
        StringBuilder jdbcOptionsBuilder = new StringBuilder();

        for (String jdbcOption : jdbcOptions) {
            jdbcOptionsBuilder.append(jdbcOption).append(';');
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
                case DBNAME_ILABCLIENT:
                    dbIlabClientJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ILABCLIENT);
                    dbIlabClientDataSource = erstelleDataSource(dbIlabClientJDBCUrl + ';' + jdbcOptionsBuilder.toString() + "create=true", DB_ILABCLIENT_PROPERTIES);
                    break;

                case DBNAME_ILABDB:
                    dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ILABDB);
                    dbIlabDBDataSource = erstelleDataSource(dbIlabDBJDBCUrl + ';' + jdbcOptionsBuilder.toString() + "create=true", DB_ILABDB_PROPERTIES);
                    break;

                case DBNAME_ITECH:
                    // With ohneItechDb set, the iTech database is never opened and its connection
                    // stays null.
                    if (!ohneItechDb) {
                        dbITechJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ITECH);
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
            if(!DBNAME_ITECH.equals(name)) {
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
        if(DBNAME_ILABDB.equals(dbName)) {
            dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel(dbName);
            dbIlabDBDataSource = erstelleDataSource(dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
        } else if(DBNAME_ILABCLIENT.equals(dbName)) {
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
                // generated from the name columns by the database.
                if(aenderung.getVornameNeu() != null) {
                    qb.setzeFeldAufWert("VORNAME", aenderung.getVornameNeu());
                }
                if(aenderung.getNachnameNeu() != null) {
                    qb.setzeFeldAufWert("NACHNAME", aenderung.getNachnameNeu());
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




    /**
     * Splits the input on whitespace and turns each word into a prefix match, joined by OR and
     * wrapped in parentheses. For example "AB  CD" gives "(spalte LIKE ? OR spalte LIKE ?)" and
     * adds "AB%" and "CD%" to parameter in that order. Null or blank input gives "" and adds no
     * parameters. spalte is written into the SQL text as is; only fixed column names are passed
     * here.
     */
    private String erstelleOderFilter(String spalte, String eingabe, List<Object> parameter) {
        if (CommonHelpers.istNullOderWhitespace(eingabe)) {
            return "";
        }

        String[] werte = eingabe.trim().split("\\s+");

        StringBuilder filterBuilder = new StringBuilder();
        boolean ersterWert = true;
        for (String wert : werte) {
            if (!ersterWert) {
                filterBuilder.append(" OR ");
            }

            ersterWert = false;

            filterBuilder.append(String.format("%s LIKE ?", spalte));
            parameter.add(wert + "%");
        }

        if (filterBuilder.length() > 0) {
            return String.format("(%s)", filterBuilder.toString());
        }

        return "";
    }

    /**
     * Lädt Befunde gemäß des Datenbankfilters
     *
     * @param befundFilter Filterparameter
     * @param anzahlBefundeMaximal Anzahl der maximal zu ladenden Befunde pro Config
     * @return Liste mit Befunden.
     */
    public List<Befund> ladeBefundliste(Befundfilter befundFilter, int anzahlBefundeMaximal) throws SQLException {
        // The class lock serializes loading across all instances, including the write to the
        // static connection field.
        synchronized (Datastore.class) {
            try (Connection con = getNewILabDBConnection()) {
                // Reset at the start of every load so that an earlier cancellation does not stop
                // this one.
                listeLadenStatementAbgebrochen = false;

                if (isMasterSlaveAktiv() && isSlave()) {
                    // Set only in slave mode. The connection is closed when this try block ends.
                    dbIlabDBslaveBefundlisteLadenConnection = con;
                }

                Datastore.logZeit("lade Befundliste: gestartet");

                // Stays true only while no filter narrows the query; every filter branch below
                // sets it to false. Only then is the result limited by the earliest per-config
                // arrival time from CONFIGEINGANG, which keeps an unfiltered list from loading every row.
                boolean benutzeConfigEingang = true;

                // Liste der Argumente für die WHERE-Clause des SQL-Statements
                List<String> argumente = new ArrayList<>();
                // Liste der Werte für die Argumente
                List<Object> parameter = new ArrayList<>();

                // Each block adds its SQL text to argumente and its values to parameter in the
                // same order as its placeholders. The conditions are later joined with AND in list
                // order, so a value added without its "?" (or the reverse) shifts every later
                // binding.
                if ((befundFilter.getNachname() != null)
                        && (!befundFilter.getNachname().isEmpty())) {
                    argumente.add("u_nachname LIKE ?");
                    // Upper-cased with a trailing % so the value matches as a prefix.
                    parameter.add(befundFilter.getNachname().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                if ((befundFilter.getVorname() != null)
                        && (!befundFilter.getVorname().isEmpty())) {
                    argumente.add("u_vorname LIKE ?");
                    parameter.add(befundFilter.getVorname().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                if (befundFilter.getGeburtsdatum() != null) {
                    argumente.add("geburtsdatum=?");
                    parameter.add(new java.sql.Date(befundFilter.getGeburtsdatum().getTime()));
                    benutzeConfigEingang = false;
                }

                // Zeitliche Filter
                if ((befundFilter.getZeitfilter() != null)
                        && (befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.ALLE)
                        && ((befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.SEIT_DATUM
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_VON_BIS
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_FEST)
                        || befundFilter.getZeitfilter().getDatumVon() != null)) {
                    // Reached only when the type is not ALLE and either needs no start date of its
                    // own or has datumVon set. SEIT_DATUM, DATUM_VON_BIS and DATUM_FEST without
                    // datumVon add no lower bound.
                    benutzeConfigEingang = false;

                    long zeitstempel;
                    if (befundFilter.getZeitfilter().getTyp() == BefundeZeitfilter.Typ.SEIT_LETZTEM_ABRUF) {
                        //Befunde vom letzten Abruf an
                        java.util.Date letzterAbrufZeitstempel = this.holeLetztenAbrufzeitpunkt(true, true);
                        // Without an earlier retrieval the lower bound is the current time, so
                        // only results arriving from now on match.
                        if (letzterAbrufZeitstempel != null) {
                            zeitstempel = letzterAbrufZeitstempel.getTime();
                        } else {
                            //Keinen vorherigen Abruf gefunden => aktueller Zeitpunkt
                            zeitstempel = System.currentTimeMillis();
                        }
                    } else {
                        zeitstempel = befundFilter.getZeitfilter().getDatumVon().getTime();
                    }

                    argumente.add("eingangszeitpunkt>=?");
                    parameter.add(new java.sql.Timestamp(zeitstempel));
                }
                if (befundFilter.getZeitfilter() != null
                        && befundFilter.getZeitfilter().getDatumBis() != null
                        && (befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.ALLE)
                        && ((befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.SEIT_DATUM
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_VON_BIS
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_FEST)
                        || befundFilter.getZeitfilter().getDatumBis() != null)) {
                    // An inclusive upper bound is added whenever datumBis is set and the type is
                    // not ALLE.
                    benutzeConfigEingang = false;

                    long zeitstempel = befundFilter.getZeitfilter().getDatumBis().getTime();

                    argumente.add("eingangszeitpunkt<=?");
                    parameter.add(new java.sql.Timestamp(zeitstempel));
                }

                // Auffällige Befunde
                if (befundFilter.isNurAuffaelligeBefunde()) {
                    benutzeConfigEingang = false;

                    // Grenzwertindikator muss gesetzt und nicht leer sein
                    argumente.add("grenzwertindikator IS NOT NULL");
                    argumente.add("grenzwertindikator<>''");
                }

                // Benutzerfeld
                if ((befundFilter.getBenutzerfeld() != null)
                        && (!befundFilter.getBenutzerfeld().isEmpty())) {
                    argumente.add("u_benutzerfeld LIKE ?");
                    parameter.add(befundFilter.getBenutzerfeld().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                //bei nicht leeren InhaltWert auch den InhaltArt pruefen
                if (befundFilter.getInhaltWert() != null
                        && !befundFilter.getInhaltWert().isEmpty()) {
                    benutzeConfigEingang = false;
                    String suche = null;
                    String sucheRegEx = null;
                    String filterInhaltArt = befundFilter.getInhaltArt();
                    // The keys are the choice box entries. An unknown key sets neither suche nor
                    // sucheRegEx, so no content condition is added, but benutzeConfigEingang is
                    // still false.
                    if ("befundanzeige.choicebox.freitext".equals(filterInhaltArt)) {
                        suche = "%" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.testident".equals(filterInhaltArt)) {
                        suche = "%8410" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.testbezeichnung".equals(filterInhaltArt)) {
                        suche = "%8411" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.anforderung".equals(filterInhaltArt)) {
                        suche = "%8434" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.gnr".equals(filterInhaltArt)) {
                        suche = "%5001" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialident".equals(filterInhaltArt)) {
                        suche = "%8428" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialbezeichnung".equals(filterInhaltArt)) {
                        suche = "%8430" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialspezifikation".equals(filterInhaltArt)) {
                        suche = "%8431" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.ergebnistext".equals(filterInhaltArt)) {
                        sucheRegEx = "8480.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.testbezogenehinweise".equals(filterInhaltArt)) {
                        sucheRegEx = "8470.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.normalwerttext".equals(filterInhaltArt)) {
                        sucheRegEx = "8460.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.auftragsbezogenehinweise".equals(filterInhaltArt)) {
                        sucheRegEx = "8490.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    }

                    if (suche != null) {
                        argumente.add("UPPER(ldt) LIKE ?");
                        // Both ldt and the pattern are upper-cased, so this match ignores case.
                        parameter.add(suche.toUpperCase(Locale.getDefault()));
                    }

                    if (sucheRegEx != null) {

                        argumente.add("REGEXPFIND(ldt, ?)");
                        // The pattern is case-insensitive and Unicode-aware and matches a line
                        // starting with three digits followed by the field code. For example
                        // ergebnistext gives "(?iu)\n\d\d\d8480.*" + sequence + ".*".
                        parameter.add("(?iu)\\n\\d\\d\\d" + sucheRegEx);
                    }
                }

                Suchparameter.Befundtyp befundtyp = befundFilter.getBefundtyp();
                // Befundtyp
                if (befundtyp != null
                        && befundtyp.getWert() != -1) {
                    benutzeConfigEingang = false;
                    argumente.add("berichtart=?");
                    parameter.add(befundtyp.getNameKurz());
                }

                Suchparameter.Befundart befundart = befundFilter.getBefundart();
                // Befundart
                if (befundart != null
                        && befundart.getWert() != -1) {
                    benutzeConfigEingang = false;

                    String befundartSql = "befundart=?";

                    //Endbefund & Nachforderung anzeigen
                    if ("E".equals(befundart.getNameKurz())) {
                        // For "E", rows with befundart '2' match too. '2' is a literal, so only
                        // one parameter is bound, as for the other values.
                        befundartSql = "(" + befundartSql + " OR befundart='2')";
                    }

                    argumente.add(befundartSql);
                    parameter.add(befundart.getNameKurz());
                }

                // Auftrag
                if ((befundFilter.getAuftrag() != null)
                        && (!befundFilter.getAuftrag().isEmpty())) {
                    benutzeConfigEingang = false;
                    argumente.add("u_auftragsnummerlabor LIKE ?");
                    parameter.add(befundFilter.getAuftrag().toUpperCase(Locale.getDefault()) + "%");
                }

                // Anforderungs-ID
                if ((befundFilter.getAnforderungsID() != null)
                        && (!befundFilter.getAnforderungsID().isEmpty())) {
                    benutzeConfigEingang = false;
                    argumente.add("u_anforderungsid LIKE ?");
                    parameter.add(befundFilter.getAnforderungsID().toUpperCase(Locale.getDefault()) + "%");
                }

                // Einsender
                if ((befundFilter.getEinsender() != null)
                        && (!befundFilter.getEinsender().isEmpty())) {
                    benutzeConfigEingang = false;
                    // The einsender is upper-cased before splitting; the LANR below is not.
                    String oderFilter = this.erstelleOderFilter("u_einsender", befundFilter.getEinsender().toUpperCase(Locale.getDefault()), parameter);
                    if (!oderFilter.isEmpty()) {
                        argumente.add(oderFilter);
                    }
                }

                //LANR
                if (!CommonHelpers.istNullOderWhitespace(befundFilter.getLanr())) {
                    benutzeConfigEingang = false;

                    String oderFilter = erstelleOderFilter("lanr", befundFilter.getLanr(), parameter);
                    if (!oderFilter.isEmpty()) {
                        argumente.add(oderFilter);
                    }
                }

                // GUIDAbruf
                if ((befundFilter.getGuidAbruf() != null)
                        && (!befundFilter.getGuidAbruf().isEmpty())) {
                    benutzeConfigEingang = false;
                    if (befundFilter.getGuidAbruf().contains("|")) {
                        // The limit -1 keeps trailing empty values: "a|b|" gives three values
                        // including "". The number of placeholders always equals the number of
                        // values bound.
                        String[] guidAbrufWerte = befundFilter.getGuidAbruf().split("\\|", -1);
                        argumente.add(String.format("(GUIDABRUF IN (%s))", erstelleSqlPlatzhalter(guidAbrufWerte.length)));
                        for (String guidAbruf : guidAbrufWerte) {
                            parameter.add(guidAbruf);
                        }
                    } else {
                        argumente.add("GUIDABRUF=?");
                        parameter.add(befundFilter.getGuidAbruf());
                    }
                }

                if (!befundFilter.isAuchTemporaereBefunde()) {
                    // A NULL in temporaer counts as not temporary.
                    argumente.add("(temporaer=false OR temporaer IS NULL)");
                }

                // Nur die jeweils aktuelle Version eines Befundes berücksichtigen
                if (befundFilter.isNurAktuelleVersion()) {
                    // This branch is the only one that leaves benutzeConfigEingang unchanged;
                    // loading older versions disables the per-config time limit.
                    argumente.add(getBefundfilterNeuesteVersionSQL(befundFilter.isEndbefundeUndNachforderungenImmerAnzeigen(), ""));
                } else {
                    benutzeConfigEingang = false;
                }

                // Es werden grundsätzlich nur Befunde mit gesetztem Status gesucht
                argumente.add("STATUS > 0");

                // (keine) Markierungen
                if (befundFilter.getMarkierung() == 0) {
                    // Marking 0 means "no marking": all eight category bits must be clear.
                    // Negative values add no condition.
                    benutzeConfigEingang = false;

                    for (int i = 1; i <= 8; i++) {
                        int bitwert = Befund.ermittleBitwertVonKategorie(i);

                        argumente.add("bitUnd(STATUS, " + bitwert + ")=0");
                    }
                } else if (befundFilter.getMarkierung() > 0) {
                    benutzeConfigEingang = false;

                    int markierung = befundFilter.getMarkierung();

                    int bitwert = Befund.ermittleBitwertVonKategorie(markierung);
                    // A bit value of 0 adds no condition, but the config arrival limit is still
                    // switched off.
                    if (bitwert != 0) {
                        argumente.add("bitUnd(STATUS," + bitwert + ")=" + bitwert);
                    }
                }

                // Entfernte Befunde
                if (befundFilter.isNurEntfernteBefunde()) {
                    benutzeConfigEingang = false;
                    // Rows with bit 64 set in STATUS are the removed ones; without this option
                    // they are always excluded.
                    argumente.add("bitUnd(STATUS,64)=64");
                } else {
                    argumente.add("bitUnd(STATUS,64)=0");
                }

                boolean configFilterGesetzt = false;

                //gleichzeitige Suche nach mehreren Configs
                if (null != befundFilter.getConfigNamen()) {
                    // Names are trimmed and compared upper-case against UPPER(configname). Blank
                    // names are dropped, and if none remain no condition is added. This path does
                    // not set configFilterGesetzt.
                    List<String> confignamenUppercase = befundFilter.getConfigNamen()
                            .stream()
                            .filter((configname) -> !CommonHelpers.istNullOderWhitespace(configname))
                            .map((configname) -> configname.trim().toUpperCase(Locale.getDefault()))
                            .collect(Collectors.toList());
                    if (!confignamenUppercase.isEmpty()) {
                        argumente.add("(UPPER(configname) IN (" + erstelleSqlPlatzhalter(confignamenUppercase.size()) + "))");
                        parameter.addAll(confignamenUppercase);
                    }
                }

                // Configs
                if (befundFilter.getConfigs() != null
                        && !befundFilter.getConfigs().isEmpty()) {
                    List<String> configNamen = new ArrayList<>();
                    // The empty name is always in the list, so rows whose configname is '' match
                    // as well.
                    configNamen.add("");

                    for (Config config : befundFilter.getConfigs()) {
                        String sConfigName = config.getConfigname();

                        // A leading '!' is stripped before comparing. The comparison here is
                        // case-sensitive, unlike the configNamen one above.
                        if (CommonHelpers.beginntMit('!', sConfigName)) {
                            sConfigName = sConfigName.substring(1);
                        }

                        configNamen.add(sConfigName);
                    }

                    argumente.add(String.format("(configname IN (%s))", erstelleSqlPlatzhalter(configNamen.size())));
                    parameter.addAll(configNamen);
                    configFilterGesetzt = true;
                }

                // Returns before any query is run. The connection is still closed by
                // try-with-resources.
                if (!configFilterGesetzt && !befundFilter.isOhneConfigFilter()) {
                    //wir wollen nach allen Configs suchen, es wurde aber keine vom Filter vorgegeben
                    //=> leere Befundliste
                    return new ArrayList<>();
                }

                // Befundliste auf einzelne Befunde beschränken
                if (!CommonHelpers.istNullOderLeer(befundFilter.getBefundGuids())) {
                    List<String> befundGuids = befundFilter.getBefundGuids();
                    argumente.add(String.format("guid IN (%s)", erstelleSqlPlatzhalter(befundGuids.size())));
                    parameter.addAll(befundGuids);
                }

                //Demo-User?
                User user = this.getUser();
                if (null != user && BENUTZER_DEMO.equals(user.getBenutzer())) {
                    benutzeConfigEingang = false;
                }

                if (benutzeConfigEingang && configFilterGesetzt) {
                    //prüfen, ob wir alle Befunde seit dem Maximalalter Eingangsminimum laden
                    //oder bis zum von diesem Filter vorgegebenen Zeitpunkt
                    Map<String, ConfigEingang> configEingangMap = this.holeConfigEingang();

                    //frühester Eingangszeitpunkt über alle Configs
                    java.util.Date zeitstempelMinimum = null;

                    // Configs
                    for (Config config : befundFilter.getConfigs()) {
                        String configName = config.getConfigname();

                        if (CommonHelpers.beginntMit('!', configName)) {
                            configName = configName.substring(1);
                        }

                        ConfigEingang ce = configEingangMap.get(configName);
                        //ggf. für diese Config ermitteln
                        if (ce == null) {
                            // Configs missing from the map are computed here, using
                            // anzahlBefundeMaximal.
                            ce = this.ermittleConfigEingang(configName, anzahlBefundeMaximal);
                        }

                        // Keeps the earliest minimum over all configs, ignoring values not after
                        // DatumZeitHelper.DATE_LEER. If every config is empty, no time bound is
                        // added.
                        if (((null == zeitstempelMinimum) || zeitstempelMinimum.after(ce.getEingangMinimum()))
                                && ce.getEingangMinimum().after(DatumZeitHelper.DATE_LEER)) {
                            zeitstempelMinimum = ce.getEingangMinimum();
                        }

                    }

                    if (zeitstempelMinimum != null) {
                        //nur Befunde ab dem frühesten Eingangszeitpunkt
                        argumente.add("(EINGANGSZEITPUNKT >= ?)");
                        parameter.add(new java.sql.Timestamp(zeitstempelMinimum.getTime()));
                    }
                }

                // Statement erstellen
                StringBuilder whereBuilder = new StringBuilder();

                // argumente always contains "STATUS > 0", so the WHERE clause is always present.
                if (!argumente.isEmpty()) {
                    whereBuilder.append(" WHERE ");

                    boolean erstesArgument = true;

                    for (String sArgument : argumente) {
                        if (!erstesArgument) {
                            whereBuilder.append(" AND ");
                        } else {
                            erstesArgument = false;
                        }

                        whereBuilder.append(sArgument);
                    }
                }

                // Ends any open transaction before the query. Failures are only logged and loading
                // continues.
                try {
                    con.commit();
                } catch (SQLException ex) {
                    LOG.error(ex);
                } finally {
                    try {
                        con.setAutoCommit(false);
                    } catch (SQLException ex) {
                        if (Features.isDevelop()) {
                            LOG.error(ex);
                        }
                    }
                }

                String offset = "";
                if (befundFilter.getAnzahlErgebnisseMaximal() > 0) {
                    //Anzahl der Ergebnisse begrenzen
                    offset = " OFFSET 0 ROWS FETCH NEXT " + (befundFilter.getAnzahlErgebnisseMaximal() + 1) + " ROWS ONLY";
                }

                String spaltenAbfragen = "b1.*";

                // Outside SOFORT_AUSLESEN, the column list comes from
                // ermittleBefundeSpaltenOhneInhalt instead of b1.*.
                if (Befund.LdtInhaltModus.SOFORT_AUSLESEN != befundFilter.getLdtInhaltModus()) {
                    spaltenAbfragen = ermittleBefundeSpaltenOhneInhalt(con);
                }

                // Added to either column list. It counts the rows in nachforderungen whose
                // BEFUND_ID equals the GUID of the row.
                spaltenAbfragen += ", ( SELECT count(ID) FROM nachforderungen WHERE nachforderungen.BEFUND_ID = b1.GUID ) AS ANZAHL_NACHFORDERUNGEN";

                final String sql = "SELECT "
                        + spaltenAbfragen
                        + " FROM befunde b1" + whereBuilder.toString()
                        + " ORDER BY eingangszeitpunkt DESC" + offset;

                if (Features.isDevelop()) {
                    LOG.info("Query: {}", sql);
                    LOG.info("Parameter: {}", parameter);
                }

                List<Befund> befunde = new ArrayList<>();
                boolean abbruch = false;
                try {
                    con.setAutoCommit(false);
                    listeLadenStatement = erstellePreparedStatement(con, sql, parameter.toArray());
                    // Stays true only while executeQuery blocks; it is reset once results arrive
                    // and again in finally.
                    statementAktiv = true;
                    try (ResultSet rs = listeLadenStatement.executeQuery()) {
                        statementAktiv = false;
                        // The flags are checked before rs.next(), so no further row is fetched
                        // once loading is cancelled or the connection or statement is closed.
                        while (!listeLadenStatementAbgebrochen
                                && !con.isClosed()
                                && !listeLadenStatement.isClosed()
                                && rs.next() && !abbruch) {
                            Befund befund = null;
                            try {
                                befund = Befund.vonResultSet(rs, befundFilter.getLdtInhaltModus());
                            } catch (SQLException ex) {
                                if (Features.isDevelop()) {
                                    LOG.info("Abbruch angefordert?", ex);
                                }
                                abbruch = true;
                            }

                            if (null != befund) {
                                befunde.add(befund);
                            }
                        }
                    }
                } catch (SQLTimeoutException ex) {
                    if (Features.isDevelop()) {
                        LOG.info("Abbruch angefordert.");
                    }
                } finally {
                    // Commit and restoring auto-commit run even after a failure. Their errors are
                    // only logged, and only in develop mode.
                    try {
                        con.commit();
                    } catch (SQLException ex) {
                        if (Features.isDevelop()) {
                            LOG.error(ex);
                        }
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException ex) {
                            if (Features.isDevelop()) {
                                LOG.error(ex);
                            }
                        }
                    }
                    statementAktiv = false;
                }

                try {
                    // A closed statement counts as an interruption, and the possibly partial list
                    // is replaced by an empty one.
                    if (listeLadenStatement.isClosed()) {
                        //aktuelle Unterbrechung
                        if (Features.isDevelop()) {
                            LOG.info("ladeBefundliste() -> abgebrochen");
                        }

                        //möglicherweise unvollständige Liste verwerfen
                        befunde = new ArrayList<>();
                    }
                } catch (SQLException ex) {
                    if (Features.isDevelop()) {
                        if (Features.isDebug()) {
                            LOG.error(ex, ex);
                        } else {
                            LOG.error(ex);
                        }
                    }
                }

                Datastore.logZeit("lade Befundliste: beendet");

                if (abbruch) {
                    return new ArrayList<>();
                }

                return befunde;
            }
        }
    }





    // list of columns from befunde without the komplettLDT


    private String ermittleBefundeSpaltenOhneInhalt(Connection con) throws SQLException {

        // The column list is read once per instance and cached. Later schema changes are not
        // picked up.
        if (null == this.befundeSpaltenOhneInhalt) {
            List<String> spalten = new ArrayList<>();
            try (Statement stmt = con.createStatement()) {
                // WHERE FALSE returns no rows but still gives the column metadata.
                try (ResultSet rs = stmt.executeQuery("SELECT * FROM BEFUNDE WHERE FALSE")) {
                    ResultSetMetaData rsMeta = rs.getMetaData();
                    for (int i = 0; i < rsMeta.getColumnCount(); i++) {
                        String spalte = rsMeta.getColumnName(i + 1); // columns start with 1, not 0
                        if (!"LDT".equals(spalte)) {
                            spalten.add(spalte);
                        }
                    }
                }
            }
            // For example, columns GUID, LDT and TYP give "GUID, TYP".
            this.befundeSpaltenOhneInhalt = String.join(", ", spalten);
        }
        return this.befundeSpaltenOhneInhalt;
    }

    /**
     * Holt einen Befund aus der Datenbank
     *
     * @param guid               GUID des Befunds
     * @param ldtInhaltErhalten: Soll der LDT-Inhalt geladen und/oder verarbeitet
     *                           werden?
     * @return Befund oder null wenn nichts zurückgegeben wurde
     */
    public Befund ladeBefund(String guid, Befund.LdtInhaltModus ldtInhaltErhalten) {
        // The class-wide lock serialises this with holeNachricht across all instances.
        synchronized (Datastore.class) {
            try (Connection con = getNewILabDBConnection()) {
                try (PreparedStatement pstmt = con.prepareStatement("SELECT * FROM befunde WHERE guid=?")) {
                    pstmt.setString(1, guid);

                    // Autocommit is turned off so the read runs in one transaction, which the
                    // finally block commits.
                    con.setAutoCommit(false);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        return rs.next() ? Befund.vonResultSet(rs, ldtInhaltErhalten) : null;
                    } finally {
                        try {
                            con.commit();
                        } catch (SQLException throwables) {
                            if (Features.isDevelop()) {
                                LOG.error(throwables);
                            }
                        } finally {
                            // Autocommit is restored even when the commit fails.
                            try {
                                con.setAutoCommit(true);
                            } catch (SQLException throwables) {
                                if (Features.isDevelop()) {
                                    LOG.error(throwables);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlException) {
                if (Features.isDebug()) {
                    LOG.error(sqlException, sqlException);
                } else {
                    LOG.error(sqlException);
                }
                // Any SQLException yields null. It is logged with a stack trace only in debug
                // mode.
                return null;
            }
        }
    }

    /**
     * Liest den komplettLDT aus ein.
     *
     * @param guid des Befunds
     * @return LDT-String
     */
    public String ladeBefundLdt(String guid) {
        try (Connection con = getNewILabDBConnection()) {
            try {
                try (PreparedStatement pstmt = con.prepareStatement("SELECT ldt FROM befunde WHERE guid=?")) {
                    pstmt.setString(1, guid);
                    con.setAutoCommit(false);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // Only the first row is used. If there is no row or the query fails, the
                        // method returns null.
                        if (rs.next()) {
                            return rs.getString("LDT");
                        }
                    }
                }
            } catch (SQLException sqlException) {
                // Query errors are logged only in develop mode, and the method then returns null.
                if (Features.isDevelop()) {
                    LOG.error(sqlException);
                }
            } finally {
                try {
                    con.commit();
                } catch (SQLException throwables) {
                    if (Features.isDevelop()) {
                        LOG.error(throwables);
                    }
                } finally {
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException throwables) {
                        if (Features.isDevelop()) {
                            LOG.error(throwables);
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            LOG.error(sqlException);
        }
        return null;
    }



    private String getBefundfilterNeuesteVersionSQL(boolean endbefundeUndNachforderungenImmerAnzeigen, String zusaetzlicheBedingungen) {
        // Keeps row b1 if its identity fields are all empty, if it is the newest by
        // eingangszeitpunkt among rows with the same patient, order, temporaer and berichtart, or,
        // when the flag is set, if befundart is E, N or 2. The caller must alias the outer table
        // as b1, and zusaetzlicheBedingungen is pasted into the inner WHERE as is, so it must
        // start with a connective such as " AND".
        return "((u_nachname='' AND u_vorname='' AND geburtsdatum='0001-01-01' AND u_anforderungsid='' AND u_auftragsnummerlabor='' AND berichtart='')" +
                (endbefundeUndNachforderungenImmerAnzeigen ? " OR b1.befundart='E' OR b1.befundart='N' OR b1.befundart='2'" : "") +
                " OR b1.eingangszeitpunkt = (SELECT max(eingangszeitpunkt) FROM befunde b2 " +
                "WHERE ( b1.u_nachname = b2.u_nachname AND b1.u_vorname = b2.u_vorname AND b1.geburtsdatum = b2.geburtsdatum AND b1.u_anforderungsid = b2.u_anforderungsid AND b1.u_auftragsnummerlabor = b2.u_auftragsnummerlabor AND b1.temporaer=b2.temporaer AND b1.berichtart=b2.berichtart" + zusaetzlicheBedingungen + ")" +
                ")" +
                ")";
    }

    /**
     * Maskiert einen String, sodass er als Teil einer regulären Suche verwendet werden kann
     *
     * @param eingabe String, der maskiert werden soll
     * @return Ein maskierter String
     */
    private String erstelleSequenz(String eingabe) {

        String[] zeichenEscapen = {"\\","{","}","*","+","?",".","[","]","^","-","&","(",")","|",",","=","!","<",">",":",};
        String ausgabe = eingabe;
        for (String s : zeichenEscapen) {
            // Backslash comes first in the list, so the backslashes added for later characters are
            // not escaped again. For example, "a.b" becomes "a\.b".
            ausgabe = ausgabe.replace(s, "\\" + s);
        }

        return ausgabe;
    }

    /**
     * Bricht einen laufenden Abruf der Befundliste ab
     */
    public void unterbrecheLadeBefundliste() {
        // The flag is set before any cancel step, so the loader sees the abort even if cancelling
        // fails below.
        listeLadenStatementAbgebrochen = true;
        try {
            /*
              Prüft, ob das Statement noch offen ist oder es schon geschlossen ist
            */
            if (null != listeLadenStatement && !listeLadenStatement.isClosed()) {
                /*
                * Wird das Statement ausgeführt?
                 */
                if (statementAktiv) {
                    if (Features.isDevelop()) {
                        LOG.info("breche laufendes Statement ab");
                    }
                    Connection con = listeLadenStatement.getConnection();
                    // Only embedded Derby connections can cancel a running statement here. Other
                    // connection types skip straight to rollback and close.
                    if (con.isWrapperFor(EmbedConnection.class)) {
                        con.unwrap(EmbedConnection.class).cancelRunningStatement();
                    }
                    if (null != dbIlabDBslaveBefundlisteLadenConnection) {
                        // A rollback is done only on an open connection that is not in autocommit
                        // mode. The shared static connection is closed either way.
                        if (!dbIlabDBslaveBefundlisteLadenConnection.isClosed() && !dbIlabDBslaveBefundlisteLadenConnection.getAutoCommit()) {
                            dbIlabDBslaveBefundlisteLadenConnection.rollback();
                        }
                        dbIlabDBslaveBefundlisteLadenConnection.close();
                    }
                }
                // The statement is closed even if it was not running.
                listeLadenStatement.close();
            }
        } catch (Exception e) {
            if (Features.isDevelop()) {
                LOG.error(e, e);
            }
        }
    }

    /**
     * Lade die Nachricht mit der übergebenen GUID aus der Datenbank, parse diese und gib sie zurück
     *
     * @throws DatastoreLaufzeitausnahme
     */
    public Nachricht holeNachricht(String guid) throws DatastoreLaufzeitausnahme {
        synchronized (Datastore.class) {
            Nachricht nachricht = null;
            try (Connection con = getNewILabDBConnection()) {
                con.setAutoCommit(false);
                try {
                    try (ResultSet rs = fuehrePreparedStatementQueryAus(con, "SELECT * FROM NACHRICHTEN WHERE GUID=?", guid)) {
                        if (rs.next()) {
                            String typ = rs.getString("TYP");
                            byte[] nachrichtBytes = rs.getBytes("NACHRICHT");
                            // A null or empty payload leaves nachricht null, the same as a missing row.
                            if (nachrichtBytes != null && nachrichtBytes.length > 0) {
                                // The payload is UTF-8 JSON, and TYP selects the message type.
                                nachricht = Nachricht.vonJson(new String(nachrichtBytes, StandardCharsets.UTF_8), typ);
                            }
                        }
                    }
                } catch (SQLException | InterneAusnahme sqlException) {
                    LOG.error(sqlException, sqlException);
                    throw new DatastoreLaufzeitausnahme("Nachricht konnte nicht aus der Datenbank gelesen werden", sqlException);
                } finally {
                    try {
                        con.commit();
                    } catch (SQLException throwables) {
                        LOG.error(throwables);
                    }
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException throwables) {
                        LOG.error(throwables);
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException throwables) {
                            LOG.error(throwables);
                        }
                    }
                }
            } catch (SQLException sqlException) {
                if (Features.isDebug()) {
                    LOG.error(sqlException, sqlException);
                } else {
                    LOG.error(sqlException);
                }
            }
            // null here means no row, an empty payload or a connection error.
            return nachricht;
        }
    }


    
    /**
     * Zeitstempel der zuletzt ausgelesenen Nachricht.
     */


    public void speichereNachricht(Nachricht nachricht)
    {   
        // repräsentiert eine Nachricht(Objekt) als JSON(byte array)
        byte[] nachrichtBytes = nachricht.zuJson().getBytes(StandardCharsets.UTF_8);
        
        if (Features.isDevelop() && Features.isDebug())
        {
            LOG.trace(String.format("Speichere Nachricht von %s an %s (%s)", nachricht.getSender().getTyp(), nachricht.getEmpfaenger().getTyp(), nachricht.getGuid()));
        }
        
        String senderInstanz = nachricht.getSender().getInstanz();
        String senderTyp = nachricht.getSender().getTyp().toString();
        String empfaengerInstanz = nachricht.getEmpfaenger().getInstanz();
        String empfaengerTyp = nachricht.getEmpfaenger().getTyp().toString();
        // The stored address has the form "Typ#Instanz". A null instance still keeps the trailing
        // "#", so "DATASTORE" with no instance becomes "DATASTORE#".
        String sender = (senderInstanz == null) ? senderTyp + "#" : senderTyp + "#" + senderInstanz;
        String empfaenger = (empfaengerInstanz == null) ? empfaengerTyp + "#" : empfaengerTyp + "#" + empfaengerInstanz;
        // This uses the same class lock as pruefeAufNeueNachrichten, so a poll never runs while an
        // insert is half done.
        synchronized (Datastore.class)
        {
            try (Connection con = getNewILabDBConnection())
            {
                fuehrePreparedStatementAus(con, true, "INSERT INTO NACHRICHTEN (GUID, ZEITPUNKT, SENDER, EMPFAENGER, NACHRICHT, STATUS, TYP) VALUES (?,CURRENT_TIMESTAMP,?,?,?,?,?)",
                                            nachricht.getGuid(), sender, empfaenger, nachrichtBytes, nachricht.getStatus(), nachricht.getNachrichtentyp().name());
            }
            catch (SQLException e)
            {
                // In debug mode the Throwable is passed as the second argument, so Log4j also
                // writes the stack trace. Otherwise only the exception text is logged.
                if (Features.isDebug())
                {
                    LOG.error(e, e);
                }
                else
                {
                    LOG.error(e);
                }
            }
        }
    }

    /**
     * Führt in der Datenbank eine Abfrage aus, um neue Nachrichten aus der Tabelle NACHRICHTEN auslesen
     * zu können.
     * 
     * @return Eine Liste der GUIDs neuer Nachrichten.
     */
    public List<String> pruefeAufNeueNachrichten()
    {
        List<String> guidsNeu;

        synchronized (Datastore.class)
        {
            guidsNeu = new ArrayList<>();
            
            // Wenn die Zeit der letzen Nachricht noch nicht gesetzt wurde, muss noch die Zeit des Master Servers ermittelt werden.
            try (Connection con = getNewILabDBConnection())
            {
                // The first poll writes a helper row so that its ZEITPUNKT comes from the
                // database's CURRENT_TIMESTAMP. All later comparisons then use the database clock,
                // not the local clock. Messages stored before this first poll are never returned.
                if (letzteNachrichtZeitstempel == null)
                {
                    // Nachricht einfügen, um Uhrzeit des Master Servers zu ermitteln.
                    String insertSql = "INSERT INTO NACHRICHTEN (GUID, ZEITPUNKT, SENDER, EMPFAENGER, NACHRICHT, STATUS) VALUES (?,CURRENT_TIMESTAMP,?,?,?,?)";
                    String uid = UUID.randomUUID().toString();
                    // The helper row is sent from "DATASTORE#intern" to itself, with an empty
                    // payload, status 0 and no TYP. Its own timestamp becomes the baseline, so the
                    // strict ">" below never returns this row.
                    fuehrePreparedStatementAus(con, true, insertSql, uid, Kommunikationspartner.Typ.DATASTORE.toString() + "#intern", Kommunikationspartner.Typ.DATASTORE.toString() + "#intern", new byte[0], 0);

                    // Die Nachricht wieder auslesen, um die Zeit zu bekommen.
                    String querySql = "SELECT ZEITPUNKT FROM NACHRICHTEN WHERE GUID=?";
                    try (ResultSet rs = fuehrePreparedStatementQueryAus(con, querySql, uid))
                    {
                        if (rs != null && rs.next())
                        {
                            letzteNachrichtZeitstempel = rs.getTimestamp("ZEITPUNKT");
                        }
                    }
                    catch (SQLException e)
                    {
                        LOG.error(e);
                    }

                    // Es konnte keine Zeit ermittelt werden, lokale Uhrzeit nutzen.
                    if (letzteNachrichtZeitstempel == null)
                    {
                        LOG.error("Uhrzeit des Master konnte nicht ermittelt werden, verwende lokale Zeit.");
                        // The fallback uses the local clock. If this clock runs ahead of the
                        // database, messages are skipped until database time passes this value.
                        letzteNachrichtZeitstempel = new Timestamp(new java.util.Date().getTime());
                    }
                }

                // Neue Nachrichten auslesen
                String sql = "SELECT * FROM NACHRICHTEN WHERE ZEITPUNKT > ? ORDER BY ZEITPUNKT ASC";
                try (ResultSet rs = fuehrePreparedStatementQueryAus(con, sql, letzteNachrichtZeitstempel))
                {
                    while (rs.next())
                    {
                        Timestamp ts = rs.getTimestamp("ZEITPUNKT");
                        // The baseline only moves forward, so it ends at the newest timestamp read
                        // in this poll.
                        if (ts.after(letzteNachrichtZeitstempel))
                        {
                            letzteNachrichtZeitstempel = ts;
                        }

                        guidsNeu.add(rs.getString("GUID"));
                    }
                }
                catch (SQLException e)
                {
                    LOG.error(e);
                }
            }
            catch (SQLException e)
            {
                if (Features.isDebug())
                {
                    LOG.error(e, e);
                }
                else
                {
                    LOG.error(e);
                }
            }
        }

        return guidsNeu;
    }
    
    /**
     * Wartet bis die Zeit des Master Servers für die Nachrichtenprüfung ermittelt wurde und dadurch die GUIDs der
     * Nachrichten ausgelesen werden können.
     */
    public void warteBisNachrichtenpruefungInitialisiert()
    {
        // This busy-waits in 50 ms steps until the first pruefeAufNeueNachrichten call has set the
        // baseline. Before that it returns only when the thread is interrupted.
        while(null == letzteNachrichtZeitstempel)
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    /**
     * Löscht alle Nachrichten aus der Nachrichtentabelle.
     */
    public final void entferneAlleNachrichten()
    {
        try (Connection con = getNewILabDBConnection())
        {
            QueryBuilder.erstelleQuery(con).mitTabelle("NACHRICHTEN").fuehreDeleteQueryAus();
            // The table is compacted right after the delete, on the same connection.
            komprimiereTabelle(con, "NACHRICHTEN");
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
    }
    
    /**
     * Entfernt alle Nachrichten aus der Tabelle NACHRICHTEN, die älter als x Minuten sind.
     * 
     * @param aelterAlsMinuten Die Minuten, die nicht überschritten werden sollen.
     */
    public void entferneAlteNachrichten(final int aelterAlsMinuten)
    {
        // The cutoff is CURRENT_TIMESTAMP plus the bound minutes. With aelterAlsMinuten = 30 the
        // cutoff is now minus 30 minutes, and every older row is deleted. With 0, every row
        // stamped before now is deleted.
        String sSQL = "DELETE FROM NACHRICHTEN WHERE ZEITPUNKT < { fn TIMESTAMPADD(SQL_TSI_MINUTE, ?, CURRENT_TIMESTAMP) }";

        try (Connection con = getNewILabDBConnection())
        {
            // Negativen Wert einfügen um alles Ältere als die Minuten zu löschen
            fuehrePreparedStatementAus(con, true, sSQL, -aelterAlsMinuten);
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
    }
    
    /**
     * Setzt alle Einstellungen innerhalb des Clients zurück.
     */
    public void setzeEinstellungenZurueck()
    {
        // The client is edited on a copy. speichereClient receives both the changed copy and the
        // current client.
        Client clientGeaendert = CommonHelpers.kopiereObjekt(getClient());
        clientGeaendert.setEinstellungen(new ClientEinstellungen());
        
        speichereClient(clientGeaendert, getClient());
    }

    /**
     * Ein Paar Filter für den Export von Befunden.
     * <p>
     *     Derzeit gibt es zwei Filtermöglichkeiten: nur auffällige Befunde zu exportieren
     *     bzw. vorläufige Befunde nicht zu exportieren.
     * </p>
     */
    public static class Befundexportfilter {
        /**
         * Both flags default to false, which means no filtering.
         */
        private boolean keineVorlaeufigenBefunde;
        private boolean nurAuffaelligeBefunde;

        public boolean isKeineVorlaeufigenBefunde() {
            return keineVorlaeufigenBefunde;
        }

        public void setKeineVorlaeufigenBefunde(boolean keineVorlaeufigenBefunde) {
            this.keineVorlaeufigenBefunde = keineVorlaeufigenBefunde;
        }

        public boolean isNurAuffaelligeBefunde() {
            return nurAuffaelligeBefunde;
        }

        public void setNurAuffaelligeBefunde(boolean nurAuffaelligeBefunde) {
            this.nurAuffaelligeBefunde = nurAuffaelligeBefunde;
        }
    }

    /**
     * Exportieren von Dokumenten.
     *
     * @param guidAbruf
     *      GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad
     *      gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param sprache
     *      Befundsprache
     * @param variante
     *      Befundvariante
     * @param monochrom
     *      Export in schwarz-weiß.
     * @param schriftgroesse
     *      Schriftgröße der Befunddarstellung
     * @param ausgabeformat
     *      Ausgabeformat der Befunddarstellung
     * @param befundexportfilter
     *      Welche Befundeigenschaften sollen den Dateisystemexport bestimmen?
     */
    public void exportiereBefunde(String guidAbruf, String exportPfad, String sprache, String variante, boolean monochrom, Integer schriftgroesse, BefunddarstellungFactory.Ausgabeformat ausgabeformat, Befundexportfilter befundexportfilter)
    {
        exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, false);
    }

    public void exportiereBefundeTemporaer(String guidAbruf, String exportPfad, String sprache, String variante, boolean monochrom, Integer schriftgroesse, BefunddarstellungFactory.Ausgabeformat ausgabeformat, Befundexportfilter befundexportfilter)
    {
        exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, true);
    }

    /**
     * This wrapper logs DatenuebertragungAusnahme instead of throwing it. Only the Labor-PDF
     * variant passes the exception on to its caller.
     */
    private void exportiereBefunde(String guidAbruf, String exportPfad, String sprache,
                                  String variante, boolean monochrom, Integer schriftgroesse,
                                  BefunddarstellungFactory.Ausgabeformat ausgabeformat,
                                  Befundexportfilter befundexportfilter, boolean temporaer)
    {
        try
        {
            exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, temporaer, false, null);
        }
        catch (DatenuebertragungAusnahme datenuebertragungAusnahme)
        {
            if (Features.isDebug())
            {
                LOG.error(datenuebertragungAusnahme, datenuebertragungAusnahme);
            }
            else
            {
                LOG.error(datenuebertragungAusnahme);
            }
        }
    }

    /**
     * Exportiert die Labor-PDFs der Befunde eines Abrufs über die Datenübertragung.
     * @param abrufGuid GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param exportfilter Welche Befundeigenschaften sollen den Export bestimmen?
     * @param datenuebertragung Datenübertragung, über die die Labor-PDFs exportiert werden
     */
    public void exportiereBefundeUeberLaborPdf(String abrufGuid, String exportPfad, Befundexportfilter exportfilter, Datenuebertragung datenuebertragung) throws DatenuebertragungAusnahme
    {
        // Rendering parameters are null because in Labor-PDF mode nothing is rendered locally.
        // datenuebertragung must not be null here, since it is called after the loop.
        exportiereBefunde(abrufGuid, exportPfad, null, null, false, null, null, exportfilter, false, true, datenuebertragung);
    }

    /**
     * Exportieren von Dokumenten. Gesamtbereich.
     *
     * @param guidAbruf
     *      GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad
     *      gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param sprache
     *      Befundsprache
     * @param variante
     *      Befundvariante
     * @param monochrom
     *      Export in schwarz-weiß.
     * @param schriftgroesse
     *      Schriftgröße der Befunddarstellung
     * @param ausgabeformat
     *      Ausgabeformat der Befunddarstellung
     * @param befundexportfilter
     *      Welche Befundeigenschaften sollen den Dateisystemexport bestimmen?
     * @param temporaer
     *      Temporär exportieren.
     * @param laborPdf
     *      Labor-PDFs über die Datenübertragung exportieren
     * @param datenuebertragung
     *      Datenübertragung für den Labor-PDF-Export
     */
    private void exportiereBefunde(String guidAbruf, String exportPfad, String sprache,
                                   String variante, boolean monochrom, Integer schriftgroesse,
                                   BefunddarstellungFactory.Ausgabeformat ausgabeformat,
                                   Befundexportfilter befundexportfilter, boolean temporaer,
                                   boolean laborPdf, Datenuebertragung datenuebertragung) throws DatenuebertragungAusnahme {
        Befundfilter befundfilter = new Befundfilter();
        befundfilter.setOhneConfigFilter(true); // Konfigurationsfilter ausschalten
        befundfilter.setGuidAbruf(guidAbruf);
        befundfilter.setAnzahlErgebnisseMaximal(-1);
        befundfilter.setAuchTemporaereBefunde(false); // Ausblenden der temporären Befunde
        befundfilter.setNurAktuelleVersion(false);
        if(laborPdf)
            befundfilter.setLdtInhaltModus(Befund.LdtInhaltModus.NIE_AUSLESEN);

        // LinkedHashMap keeps the load order. If two reports share a trimmed report ID, the later
        // report replaces the earlier one but keeps the earlier position in the order.
        Map<String, Befund> berichtIdBefund = new LinkedHashMap<>();

        // Layoutverwaltungsdaten einmal für alle Befunde ermitteln.
        LayoutverwaltungDaten layoutverwaltungDaten = layoutverwaltung.ermittleLayoutverwaltungDaten();

        // Befunde des Abrufs laden, beim temporären Export in umgekehrter Reihenfolge
        try
        {
            List<Befund> befunde = ladeBefundliste(befundfilter, -1);
            if(temporaer)
                Collections.reverse(befunde);
            for (Befund befund : befunde)
            {
                // A report is skipped when it is not exportable. It is also skipped when
                // keineVorlaeufigenBefunde is set and its Befundart is "V" or "T"
                // (case-insensitive) or exactly "1". A null Befundart passes this check. Finally,
                // it is skipped when nurAuffaelligeBefunde is set and its Grenzwertindikator is
                // null or empty.
                if(befund.pruefeObExportierbar() && !(
                        (befundexportfilter.isKeineVorlaeufigenBefunde()
                                && befund.getBefundart() != null
                                && ("V".equalsIgnoreCase(befund.getBefundart())
                                || "T".equalsIgnoreCase(befund.getBefundart())
                                || "1".equals(befund.getBefundart()))))
                        && !(befundexportfilter.isNurAuffaelligeBefunde() && CommonHelpers.istNullOderLeer(befund.getGrenzwertindikator())))
                {
                    if(laborPdf)
                    {
                        if(null != befund.getILabInfo())
                        {
                            String berichtId = befund.getILabInfo().getBerichtId();
                            // Reports without ILabInfo, or with a blank report ID, are left out of
                            // the Labor-PDF export without any log entry.
                            if (!CommonHelpers.istNullOderWhitespace(berichtId))
                            {
                                berichtIdBefund.put(berichtId.trim(), befund);
                            }
                        }
                    }
                    else if(temporaer)
                    {
                        // The temporary export uses the overload that takes the "[timestamp]"
                        // argument. The normal export does not.
                        Helpers.exportiereBefund(befund, sprache, variante, monochrom, schriftgroesse, false, exportPfad, ausgabeformat, null, "[timestamp]", layoutverwaltungDaten);
                    }
                    else
                    {
                        Helpers.exportiereBefund(befund, sprache, variante, monochrom, schriftgroesse, false, exportPfad, ausgabeformat, layoutverwaltungDaten);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }

        // This still runs after an SQLException while loading. It then receives whatever was
        // collected, possibly an empty map.
        if(laborPdf)
            datenuebertragung.exportiereLaborPdf(berichtIdBefund);
    }

    /**
     * Entfernt meine Installations GUID, wenn keine Befunde mehr vorhanden sind:
     */
    public void entferneGuidWennKeineBefundeVorhanden()
    {
        boolean guidEntfernen = false;
        
        // Befund auslesen
        try (Connection con = getNewILabDBConnection())
        {
            // Fetching at most one row is enough to test whether any report exists.
            try (ResultSet rs = QueryBuilder.erstelleQuery(con)
                                            .mitTabelle("BEFUNDE")
                                            .setzeLimit(1)
                                            .fuehreSelectQueryAus())
            {
                if (!rs.next())
                {
                    guidEntfernen = true;
                }
            }
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
        
        if (guidEntfernen)
        {
            // Installations GUID entfernen
            String sGUID = findeInstallationGUID();
            if (sGUID != null)
            {
                // The INSTALLATION table is reached through the client connection, not the iLab
                // database connection that was used for BEFUNDE.
                try (Connection con = getNewILabClientConnection())
                {
                    QueryBuilder.erstelleQuery(con)
                                .mitTabelle("INSTALLATION")
                                .sucheFeldMitWert("NAME", "GUID")
                                .fuehreDeleteQueryAus();
                }
                catch (SQLException e)
                {
                    if (Features.isDebug())
                    {
                        LOG.error(e, e);
                    }
                    else
                    {
                        LOG.error(e);
                    }
                }
            }
        }
    }

    // ################################################################
    // Hilfsvariablen
    // ################################################################


    public static boolean istInitialisiert()
    {
        return instance != null;
    }

    /**
     * istInitialisiert only checks that an instance exists. istValide also requires that
     * wurdeBeendet is still false.
     */
    public static boolean istValide()
    {
        return instance != null && !wurdeBeendet;
    }







    /**
     * Initialisiere JDBC-Verbindungen.
     */
    private void initialisiereJdbc() {
        // Datenbankverbindungen werden nur am Master hergestellt
        if (!masterSlaveAktiv || master) {
            // Verbindungsstrings mit Schlüssel erzeugen
            try {
                dbIlabClientJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ILABCLIENT);
                dbITechJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ITECH);
                dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel(DBNAME_ILABDB);
            } catch (DerbyKeyStoreAusnahme e) {
                throw new DatastoreLaufzeitausnahme(e.getMessage(), e);
            }
        }

        // Netzwerk-Verbindung für Master-Slave vorbereiten
        if (masterSlaveAktiv) {
            String sslMode = "";
            if (null != TLS_MODUS) {
                switch (TLS_MODUS) {
                    case BASIC:
                        sslMode = "basic";
                        break;
                    case PEER_AUTHENTICATION_SERVERCERT:
                        sslMode = master ? "basic" : "peerAuthentication";
                        break;
                    case PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT:
                        sslMode = "peerAuthentication";
                        break;
                    default:
                        break;
                }
            }

            if (master) {
                if (CommonHelpers.istNullOderWhitespace(masterHost)) {
                    try {
                        masterHost = InetAddress.getLocalHost().getHostAddress();
                    } catch (UnknownHostException e) {
                        masterHost = "127.0.0.1";
                    }
                }

                // Für den Master wird Authentifizierung der Verbindungen benötigt
                System.setProperty("derby.connection.requireAuthentication", "true");
                System.setProperty("derby.authentication.provider", DerbyUserAuthenticator.class.getName());

                // TLS über System-Properties konfigurieren
                if (!CommonHelpers.istNullOderLeer(sslMode)) {
                    // Server-Zertifikate erzeugen, falls noch nicht vorhanden, ggf. auch Client-Zertifikate
                    try {
                        aktualisiereKeystores(false);
                    } catch (DerbyZertifikatToolsAusnahme | DerbyKeyStoreAusnahme e) {
                        LOG.error("Fehler beim Aktualisieren der Keystores", e);
                        throw new DatastoreLaufzeitausnahme(I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung(), e);
                    }

                    // TLSv1.3 explizit setzen
                    System.setProperty("jdk.tls.server.protocols", "TLSv1.3");

                    // Server-Parameter konfigurieren
                    System.setProperty("derby.drda.sslMode", sslMode);
                    System.setProperty("javax.net.ssl.keyStore", hostKeystore.getKeyStoreDatei().toString());
                    System.setProperty("javax.net.ssl.keyStoreType", hostKeystore.getKeystoreType());
                    try {
                        hostKeystore.getKeyStorePasswortOptional().ifPresent(
                                passwort -> System.setProperty("javax.net.ssl.keyStorePassword", passwort));
                    } catch (DerbyKeyStoreAusnahme e) {
                        LOG.error("Fehler beim Ermitteln des Keystore-Passworts für hostKeystore", e);
                        throw new DatastoreLaufzeitausnahme(
                                I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung(), e);
                    }

                    // Authentifizierung des anderen Keys angefordert?
                    if (DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT == TLS_MODUS) {
                        System.setProperty("javax.net.ssl.trustStore", hostTruststore.getKeyStoreDatei().toString());
                        System.setProperty("javax.net.ssl.trustStoreType", hostTruststore.getKeystoreType());
                        try {
                            hostTruststore.getKeyStorePasswortOptional().ifPresent(passwort -> System.setProperty(
                                    "javax.net.ssl.trustStorePassword", passwort));
                        } catch (DerbyKeyStoreAusnahme e) {
                            LOG.error("Fehler beim Ermitteln des Keystore-Passworts für hostTruststore", e);
                            throw new DatastoreLaufzeitausnahme(
                                    I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung(), e);
                        }
                    }
                }

                // Netzwerk-Server initialisieren mit zufälligem Passwort
                try {
                    dbHostNutzerPassword = erstelleInternesPasswort();
                    DerbyUserAuthenticator.setHostNutzerPasswort(dbHostNutzerPassword);

                    networkServerControl = new NetworkServerControl(InetAddress.getByName(masterHost), dbPort);
                } catch (Exception e) {
                    LOG.error(e);
                    throw new DatastoreLaufzeitausnahme(
                            I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung());
                }

            } else { // Slave: Konfiguriere Verbindung zum Master
                // Parameter für SSL
                String sslParameter = CommonHelpers.istNullOderLeer(sslMode) ? "" : ";ssl=" + sslMode;

                // Keystore für TrustStore konfigurieren, denn der Agent baut Client-SSL-Sockets auf
                if (DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT == TLS_MODUS
                        || DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT == TLS_MODUS) {
                    System.setProperty("javax.net.ssl.trustStore", agentTruststore.getKeyStoreDatei().toString());
                    System.setProperty("javax.net.ssl.trustStoreType", agentTruststore.getKeystoreType());
                    try {
                        agentTruststore.getKeyStorePasswortOptional().ifPresent(
                                passwort -> System.setProperty("javax.net.ssl.trustStorePassword", passwort));
                    } catch (DerbyKeyStoreAusnahme e) {
                        LOG.error(e);
                        throw new DatastoreLaufzeitausnahme(
                                I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung(), e);
                    }
                }

                // Agent-Keystore für KeyStore konfigurieren, denn die Datenbank authentifiziert den Agent
                if (DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT == TLS_MODUS) {
                    System.setProperty("javax.net.ssl.keyStore", agentKeystore.getKeyStoreDatei().toString());
                    System.setProperty("javax.net.ssl.keyStoreType", agentKeystore.getKeystoreType());
                    try {
                        agentKeystore.getKeyStorePasswortOptional().ifPresent(
                                passwort -> System.setProperty("javax.net.ssl.keyStorePassword", passwort));
                    } catch (DerbyKeyStoreAusnahme e) {
                        LOG.error(e);
                        throw new DatastoreLaufzeitausnahme(
                                I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung(), e);
                    }
                }

                // Client-Treiber konfigurieren
                try {
                    DriverManager.registerDriver(new ClientDriver());
                } catch (SQLException e) {
                    LOG.error(e);
                    throw new DatastoreLaufzeitausnahme(
                            I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung());
                }

                // Konfiguriere JDBC-Verbindungsstrings
                dbIlabClientJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + DBNAME_ILABCLIENT
                        + sslParameter;
                dbITechJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + DBNAME_ITECH
                        + sslParameter;
                dbIlabDBJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + DBNAME_ILABDB
                        + sslParameter;
            }
        }
    }

    /**
     * Verschlüssle Datenbanken neu, falls erforderlich. Nur am Master möglich.
     */
    private void verschluesseleDatenbankNeuWennErforderlich() throws DerbyKeyStoreAusnahme {
        if (!master && masterSlaveAktiv) {
            return;
        }

        DatenbankNeuverschluesselung.NeuVerschluesseln ilabClientNeuVerschluesseln
                = DatenbankNeuverschluesselung.NeuVerschluesseln.DEAKTIVIERT;
        DatenbankNeuverschluesselung.NeuVerschluesseln ilabDbNeuVerschluesseln
                = DatenbankNeuverschluesselung.NeuVerschluesseln.DEAKTIVIERT;

        // Neuverschlüsselung über Startparameter gewünscht?
        if (dbNeuVerschluesseln) {
            ilabClientNeuVerschluesseln = dbNeuVerschluesselnManuell
                    ? DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_EINGABE
                    : DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;
            ilabDbNeuVerschluesseln = dbNeuVerschluesselnManuell
                    ? DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_EINGABE
                    : DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;

        // ansonsten: automatische Neuverschlüsselung (aber nur wenn nicht explizit deaktiviert)
        } else if (!Boolean.TRUE.equals(einstellungenLokal.getDatabaseAutomaticReencryptionDisabled())) {

            // Prüfe ob in den Keystores noch keine Schlüssel für die Verschlüsselung enthalten sind.
            if (!databaseKeyStore.pruefeObEncryptionKeyVorhanden(DBNAME_ILABCLIENT)) {
                ilabClientNeuVerschluesseln = DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;
            }

            if (!databaseKeyStore.pruefeObEncryptionKeyVorhanden(DBNAME_ILABDB)) {
                ilabDbNeuVerschluesseln = DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;
            }
        }

        // Neuverschlüsselung der einzelnen Datenbanken durchführen
        // (für iTech: Neuverschlüsselung bisher nicht unterstützt)
        boolean neuVerschluesselt = false;
        List<String> fehlgeschlagenFuerDatenbanken = new ArrayList<>();
        if (DatenbankNeuverschluesselung
                .pruefeObNeuVerschluesseltWerdenSoll(DBNAME_ILABCLIENT, ilabClientNeuVerschluesseln)) {
            if (DatenbankNeuverschluesselung.verschluesseleNeu(DBNAME_ILABCLIENT, ilabClientNeuVerschluesseln)) {
                neuVerschluesselt = true;
            } else {
                fehlgeschlagenFuerDatenbanken.add(DBNAME_ILABCLIENT);
            }
            updateTaskMessage(I18nKey.DATASTORE_STATUS_INITIALISIERE.getMeldung());
        }
        if (DatenbankNeuverschluesselung
                .pruefeObNeuVerschluesseltWerdenSoll(DBNAME_ILABDB, ilabDbNeuVerschluesseln)) {
            if (DatenbankNeuverschluesselung.verschluesseleNeu(DBNAME_ILABDB, ilabDbNeuVerschluesseln)) {
                neuVerschluesselt = true;
            } else {
                fehlgeschlagenFuerDatenbanken.add(DBNAME_ILABDB);
            }
            updateTaskMessage(I18nKey.DATASTORE_STATUS_INITIALISIERE.getMeldung());
        }

        // Es wurden neue Datenbank-Schlüssel erzeugt: Backup der Keystores anlegen
        if (neuVerschluesselt) {
            try {
                databaseKeyStore.erstelleKeyStoreBackup();
            } catch (DerbyKeyStoreAusnahme e) {
                LOG.warn("Fehler beim Erstellen des Backups vom Datenbank-Schlüsselspeicher", e);
            }
        }

        // Auf der Oberfläche auf fehlgeschlagene Neuverschlüsselungen hinweisen
        if (!fehlgeschlagenFuerDatenbanken.isEmpty() && Features.hatOberflaeche()) {
            String datenbankListe = String.join(", ", fehlgeschlagenFuerDatenbanken);
            Dialog.zeigeMeldung(2,
                    I18nKey.NEUVERSCHLUESSELUNG_FEHLER_FEHLGESCHLAGEN_FUER_DB.getMeldung(datenbankListe),
                    null, Main.getInstance().getScreensController().getScene().getWindow());
        }
    }

    /**
     * Server-Zertifikate für Derby erstellen, bei Bedarf auch Client-Zertifikate
     * (relevant für Master-Slave). Dabei Truststores für Slave-PCs anlegen.
     * @param zuruecksetzen Wenn true, werden existierende Zertifikate ersetzt.
     */
    private void aktualisiereKeystores(boolean zuruecksetzen) throws DerbyZertifikatToolsAusnahme,
            DerbyKeyStoreAusnahme {
        boolean mitServerzertifikat = DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT == TLS_MODUS
                || DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT == TLS_MODUS;
        boolean mitClientzertifikat = DerbyTlsModus.PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT == TLS_MODUS;

        // Server-Zertifikat im HostKeystore erneuern, falls gewünscht oder noch nicht vorhanden
        boolean serverzertifikatImmerNeuErstellen =  DerbyTlsModus.BASIC == TLS_MODUS;
        if (serverzertifikatImmerNeuErstellen || zuruecksetzen
                || null == hostKeystore.ermittleServerzertifikat()
                || (mitServerzertifikat
                && (null == hostTruststore.ermittleServerzertifikat()
                || null == agentTruststore.ermittleServerzertifikat()))) {

            // Zertifikat und Schlüssel erstellen
            KeyPair serverSchluesselpaar = erstelleSchluesselpaar();
            X509Certificate serverzertifikat = DerbyZertifikatTools.erstelleServerzertifikat(serverSchluesselpaar);

            // Zertifikat im KeyStore speichern
            X509Certificate[] zertifikatkette = {serverzertifikat};
            hostKeystore.setzeServerzertifikat(serverSchluesselpaar.getPrivate(), zertifikatkette);
            hostKeystore.speichereKeyStore();

            // Für Slave Client: Truststores mit ServerCertificate vorbereiten
            if (mitServerzertifikat) {
                hostTruststore.setzeServerzertifikat(serverzertifikat);
                hostTruststore.speichereKeyStore();
                agentTruststore.setzeServerzertifikat(serverzertifikat);
                agentTruststore.speichereKeyStore();
            }
            LOG.info("Datenbank: neues Serverzertifikat erstellt");
        }

        // Client-Zertifikate erstellen, falls gewünscht oder noch nicht vorhanden
        if (mitClientzertifikat
                && (zuruecksetzen
                || null == agentKeystore.ermittleClientzertifikat()
                || null == hostKeystore.ermittleClientzertifikat()
                || null == hostTruststore.ladeHostClientzertifikat()
                || null == hostTruststore.ladeAgentClientzertifikat())) {

            // Zertifikat und Schlüssel für hostKeystore erstellen
            KeyPair hostSchluesselpaar = erstelleSchluesselpaar();
            X509Certificate hostClientzertifikat =
                    DerbyZertifikatTools.erstelleHostClientzertifikat(hostSchluesselpaar);
            X509Certificate[] hostZertifikatkette = {hostClientzertifikat};
            hostKeystore.setzeClientzertifikat(hostSchluesselpaar.getPrivate(), hostZertifikatkette);
            hostKeystore.speichereKeyStore();

            // Zertifikat und Schlüssel für agentKeystore erstellen, damit sich der Client gegenüber
            // der Datenbank ausweisen kann.
            KeyPair agentSchluesselpaar = erstelleSchluesselpaar();
            X509Certificate agentClientzertifikat
                    = DerbyZertifikatTools.erstelleAgentClientzertifikat(agentSchluesselpaar);
            X509Certificate[] agentZertifikatkette = {agentClientzertifikat};
            agentKeystore.setzeClientzertifikat(agentSchluesselpaar.getPrivate(), agentZertifikatkette);
            agentKeystore.speichereKeyStore();

            // Truststores für die Clients
            hostTruststore.setzeHostClientzertifikat(hostClientzertifikat);
            hostTruststore.setzeAgentClientzertifikat(agentClientzertifikat);
            hostTruststore.speichereKeyStore();

            LOG.info("Datenbank: neues Clientzertifikat erstellt");
        }
    }

    /**
     * Erstelle ein zufälliges Passwort aus 32 Byte als Hexzeichen.
     */
    public static char[] erstelleInternesPasswort() {
        return erstelleHexKey(32);
    }

    /**
     * Erstelle einen zufälligen Hex-String.
     */
    public static char[] erstelleHexKey(int laengeBytes) {
        byte[] key = new byte[laengeBytes];
        new SecureRandom().nextBytes(key);
        char[] chars = Helpers.konvertiereInHexChars(key);
        Helpers.leereArray(key);
        return chars;
    }

    /**
     * Asymmetrisches Schlüsselpaar für SSL/TLS erstellen.
     * @return KeyPair
     */
    private KeyPair erstelleSchluesselpaar() throws DerbyZertifikatToolsAusnahme {
        try {
            return DerbyZertifikatTools.erstelleSchluesselpaar();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new DerbyZertifikatToolsAusnahme("Fehler beim Erstellen des Schlüsselpaars", e);
        }
    }

    private void starteDerbyNetworkServer() {
        try {
            System.setProperty("derby.drda.startNetworkServer", "true");
            networkServerControl.start(new PrintWriter(new LoggingOutputStream(LOG, Level.INFO), true));
        } catch (Exception e) {
            LOG.error(e);
            throw new DatastoreLaufzeitausnahme(I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START.getMeldung());
        }
    }







    /**
     * Opens or reopens the iLabDB and iLabClient pools and the optional iTech connection, holding
     * the class lock throughout. On the first call (verbindungWiederherstellen false) it first
     * creates any missing database, but only when creation is enabled and this is not a slave. It
     * returns false only when shutdown is requested while a slave waits for its master. Other
     * failures throw DatastoreLaufzeitausnahme.
     */
    public final boolean verbindeMitDatenbanken(boolean verbindungWiederherstellen) {
        synchronized (Datastore.class) {
            String resourceMeldungDBErstellen = I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_ERSTELLEN.getMeldung();

            if (!verbindungWiederherstellen) {
                // nur beim ersten Öffnen der Datenbanken, wenn Datenbanken
                // automatisch erstellt werden sollen und nicht auf dem Slave

                if (datenbankenErstellenWennNichtVorhanden
                        && (!masterSlaveAktiv || master)) {
                    VersionInfo versionInfo = null;
                    Path versionInfoDatei = ermittleArbeitsverzeichnis().resolve("version-info.json");
                    List<String> dbNamen = Arrays.asList(DBNAME_ILABDB, DBNAME_ILABCLIENT);
                    boolean mindestensEineDatenbankErfolgreichErstellt = false;
                    for (String dbName : dbNamen) {
                        // Whether a database exists is decided only by whether its directory
                        // exists.
                        if (!Files.exists(ermittleDatenbankverzeichnis().resolve(dbName))) {
                            // Wenn das Datenbank-Verzeichnis nicht existiert,
                            // dann muss die Datenbank erstellt werden.

                            if (versionInfo == null) {
                                if (!Files.exists(versionInfoDatei)) {
                                    // Wenn diese Datei nicht vorhanden ist, dann wird sie erstellt.
                                    try {
                                        VersionInfoHelper.erstelleVersionInfoJson(versionInfoDatei);
                                    } catch (IOException e) {
                                        throw new DatastoreLaufzeitausnahme(e);
                                    }
                                }
                                versionInfo = VersionInfo.vonJson(Helpers.fileReadAllText(versionInfoDatei.toString()));
                                // version-info.json acts as a creation marker. If the status is
                                // already WIRD_ERSTELLT, another process is creating the database,
                                // so this start aborts rather than building it a second time.
                                if (versionInfo.getDatenbankStatus() == VersionInfo.DatenbankStatus.WIRD_ERSTELLT) {
                                    // Steht der Status bereits auf WIRD_ERSTELLT, wird die Datenbank
                                    // gerade anderweitig erstellt und darf hier nicht ebenfalls erstellt werden.
                                    throw new DatastoreLaufzeitausnahme(I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_INSTANZ.getMeldung(dbName, IlabClient.getClientName()));
                                } else {
                                    // The status is written to the file before any database is
                                    // created, so a parallel start sees the marker.
                                    versionInfo.setDatenbankStatus(VersionInfo.DatenbankStatus.WIRD_ERSTELLT);
                                    Helpers.fileWriteAllTextUTF8(versionInfoDatei.toString(), versionInfo.zuJson());
                                }
                            }

                            updateTaskMessage(I18nKey.DATASTORE_STATUS_ERSTELLE_DATENBANK.getMeldung());

                            boolean erfolgreichErstellt = false;

                            // A database counts as created only if creating it, opening it and
                            // initialising it all succeed. A SQLException is logged and then
                            // reported as a creation failure for that database name. A failure
                            // takes the marker back, so the next start may create the database.
                            try {
                                if (erstelleUndOeffneDb(dbName)) {
                                    try (Connection c = getNewDBConnection(dbName)) {
                                        if (DBInitialisierung.initialisiereDatenbank(c, dbName)) {
                                            initialisiereDbInhalt(c, dbName);
                                            erfolgreichErstellt = true;
                                            mindestensEineDatenbankErfolgreichErstellt = true;
                                        }
                                    } catch (SQLException e) {
                                        LOG.error(e);
                                    }
                                }
                            } finally {
                                if (!erfolgreichErstellt) {
                                    versionInfo.setDatenbankStatus(null);
                                    Helpers.fileWriteAllTextUTF8(versionInfoDatei.toString(), versionInfo.zuJson());
                                }
                            }

                            if (!erfolgreichErstellt) {
                                throw new DatastoreLaufzeitausnahme(MessageFormat.format(resourceMeldungDBErstellen, dbName));
                            }
                        }
                    }
                    // ERSTELLT is written only when at least one database directory was missing,
                    // because only then was versionInfo loaded.
                    if (versionInfo != null) {
                        versionInfo.setDatenbankStatus(VersionInfo.DatenbankStatus.ERSTELLT);
                        Helpers.fileWriteAllTextUTF8(versionInfoDatei.toString(), versionInfo.zuJson());
                    }
                    // The key store backup is taken only after a database was actually created. If
                    // the backup fails, it is only logged and the start continues.
                    if (mindestensEineDatenbankErfolgreichErstellt) {
                        try {
                            databaseKeyStore.erstelleKeyStoreBackup();
                        } catch (DerbyKeyStoreAusnahme e) {
                            LOG.warn("Fehler beim Erstellen des Backups vom Datenbank-Schlüsselspeicher", e);
                        }
                    }
                }

                updateTaskMessage(I18nKey.DATASTORE_STATUS_VERBINDE_MIT_DATENBANK.getMeldung());

                logZeit("starte DB iLabDB");
            }

            // Verbindung öffnen
            boolean verbindungsversuchDurchfuehren = true;
            boolean ersterFehler = true;
            // Only a slave on its first connect retries. It waits one second per attempt until the
            // master answers or beenden is set. Every other failure ends the loop with an
            // exception.
            while (verbindungsversuchDurchfuehren) {
                verbindungsversuchDurchfuehren = false;
                try {
                    // iLabDB
                    if (null == dbIlabDBDataSource) {
                        dbIlabDBDataSource = erstelleDataSource(dbIlabDBJDBCUrl,
                                DB_ILABDB_PROPERTIES);
                    }
                    // iLabClient
                    if (null == dbIlabClientDataSource) {
                        dbIlabClientDataSource = erstelleDataSource(
                                dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
                    }

                    pruefeDbVerbindung(DBNAME_ILABDB);
                    pruefeDbVerbindung(DBNAME_ILABCLIENT);
                } catch (SQLException e) {
                    // The warning that the master is unreachable is logged only on the first
                    // failed attempt, so the retry loop does not flood the log.
                    if (!verbindungWiederherstellen && ersterFehler && !master && masterSlaveAktiv) {
                        ersterFehler = false;
                        String meldungMasterNichtErreichbar = I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_VERBINDUNG_MASTER.getMeldung(masterHost + ":" + dbPort);
                        String meldungSuffix = "";
                        if (!CommonHelpers.istNullOderLeer(e.getSQLState())) {
                            meldungSuffix = " (" + e.getSQLState() + ")";
                        }
                        LOG.warn(meldungMasterNichtErreichbar + meldungSuffix);
                    }
                    if (!verbindungWiederherstellen && Features.isDevelop()) {
                        LOG.error(e, e);
                    }
                    if (!master && masterSlaveAktiv && !verbindungWiederherstellen) {
                        updateTaskMessage(I18nKey.DATASTORE_STATUS_WARTE_AUF_MASTER.getMeldung(masterHost + ":" + dbPort));
                        try {
                            Thread.sleep(1000);
                            if (!beenden) {
                                verbindungsversuchDurchfuehren = true;
                            } else {
                                return false;
                            }
                        } catch (InterruptedException e1) {
                            LOG.error(e1);
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    } else {
                        // When another instance holds the database, the cause chain is not logged.
                        // Only the instance message is raised.
                        if (!pruefeObUrsacheAndereInstanz(e) && !verbindungWiederherstellen) {
                            LOG.error(e.toString());
                            Throwable t = e;
                            while (null != (t = t.getCause())) {
                                LOG.error(t.toString());
                            }
                        }
                        throw new DatastoreLaufzeitausnahme(
                                erstelleFehlermeldungDBStarten(e, DBNAME_ILABDB));
                    }
                }
            }

            // Separate Verbindung zum Laden der Befundliste schließen
            if (null != dbIlabDBslaveBefundlisteLadenConnection) {
                try {
                    if (!dbIlabDBslaveBefundlisteLadenConnection.isClosed()) {
                        dbIlabDBslaveBefundlisteLadenConnection.close();
                    }
                } catch (SQLException e) {
                    LOG.warn(e, e);
                }
                dbIlabDBslaveBefundlisteLadenConnection = null;
            }

            // iTech
            if (!ohneItechDb) {
                if (!verbindungWiederherstellen) {
                    logZeit("starte DB iTech");
                }
                try {
                    if (null != dbItechConnection) {
                        dbItechConnection.close();
                    }
                    dbItechConnection = DriverManager.getConnection(
                        dbITechJDBCUrl, DB_ITECH_PROPERTIES);
                    dbItechConnection.setSchema("APP");
                } catch (SQLException e) {
                    if (!verbindungWiederherstellen && Features.isDevelop()) {
                        LOG.error(e, e);
                    }
                    LOG.error(e.toString());
                    Throwable t = e;
                    while (null != (t = t.getCause())) {
                        LOG.error(t.toString());
                    }
                    throw new DatastoreLaufzeitausnahme(
                            erstelleFehlermeldungDBStarten(e, DBNAME_ITECH));
                }
            }
            if (!verbindungWiederherstellen) {
                logZeit("starte DB iLabClient");
            }
            return true;
        }
    }

    /**
     * Only the iLabClient database gets initial content. That content is client 1 with default
     * settings, an emptied Users table, and, if the customisation asks for them, the default
     * users.
     */
    void initialisiereDbInhalt(Connection c, String dbName) {
        if (DBNAME_ILABCLIENT.equals(dbName)) {
            // ClientEinstellungen anlegen
            Client clientNeu = new Client();
            clientNeu.setId(1);
            clientNeu.setEinstellungen(new ClientEinstellungen());
            if (!speichereInDatenbank(clientNeu, true)) {
                LOG.error("Client konnte nicht erstellt werden.");
            }

            // Users-Tabelle leeren
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder.erstelleQuery(con).mitTabelle("Users").fuehreDeleteQueryAus();
            } catch (SQLException e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }

            // Default-Benutzer hinzufügen, wenn konfiguriert
            if (CustomizationHelper.getCustomization().isDefaultBenutzerAnlegen()) {
                for (User user : erstelleDefaultBenutzer()) {
                    fuegeBenutzerZuDBHinzu(user);
                }
            }
        }
    }

    /**
     * Erstellt eine Fehlermeldung zur Anzeige des Problems beim Starten der Datenbank.
     */
    protected static String erstelleFehlermeldungDBStarten(SQLException e, String dbName) {
        // The instance message names the database and the client. Otherwise a generic start error
        // names only the database.
        if (pruefeObUrsacheAndereInstanz(e)) {
            return I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_INSTANZ.getMeldung(dbName, IlabClient.getClientName());
        } else {
            return I18nKey.ANWENDUNG_STARTEN_DIALOG_FEHLER_DATENBANK_START_NAME.getMeldung(dbName);
        }
    }

    /**
     * SQLState XSDB6 is treated as the sign that another instance holds the database. The next
     * exception is checked first, then every Derby StandardException in the cause chain.
     */
    public static boolean pruefeObUrsacheAndereInstanz(SQLException e) {
        if (null != e.getNextException()
                && "XSDB6".equals(e.getNextException().getSQLState())) {
            return true;
        }
        Throwable cause = e.getCause();
        while (null != cause) {
            if (cause instanceof StandardException) {
                StandardException derbyException = (StandardException) cause;
                if ("XSDB6".equals(derbyException.getSQLState())) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }

    public static boolean isDatenbankenErstellenWennNichtVorhanden() {
        return datenbankenErstellenWennNichtVorhanden;
    }


    public ProxySelector getProxySelector() {
        return proxySelector;
    }


    /**
     * Bundles calls into a single delayed message. While one is pending, further calls start no
     * thread. The field is cleared before the send, so a call after that starts a new message,
     * also when sending fails.
     */
    public synchronized void sendeNeueBefundeVorhandenNachrichtSpaeter() {
        if (neueBefundeVorhandenNachricht == null) {
            neueBefundeVorhandenNachricht = new StatusNachricht();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The one-second delay lets results that arrive close together trigger a
                        // single GUI message.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LOG.error(e);
                    }
                    StatusNachricht nachricht;
                    synchronized (Datastore.this) {
                        nachricht = neueBefundeVorhandenNachricht;
                        neueBefundeVorhandenNachricht = null;
                    }
                    nachricht.setSender(new Kommunikationspartner(Kommunikationspartner.Typ.DATASTORE, null));
                    nachricht.setEmpfaenger(new Kommunikationspartner(Kommunikationspartner.Typ.GUI, null));
                    nachricht.setNeueBefundeVorhanden(true);
                    try {
                        nachricht.sendeNachricht();
                    } catch (NachrichtAusnahme e) {
                        LOG.error(e);
                    }
                }
            }, "Datastore:NeueBefundeVorhandenNachricht");
            // Daemon thread, so a pending message does not keep the JVM running.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * sucht nach Befund in Datenbank mit gleicher Anforderungs-ID
     */
    private ResultSet sucheNachAnforderung(Connection con, Befund befund) throws SQLException {
        // Only results of type VA with the same request ID and config name match, newest arrival
        // first.
        String sql = "SELECT * FROM Befunde WHERE ANFORDERUNGSID=? AND CONFIGNAME=? AND BEFUNDART='VA' ORDER BY EINGANGSZEITPUNKT DESC";
        return Datastore.fuehrePreparedStatementQueryAus(con, sql, befund.getAnforderungsID(), befund.getConfigname());
    }

    public boolean pruefeObAnforderungVorhanden(Befund befund) {
        // A null or empty request ID returns false without querying the database.
        if (befund.getAnforderungsID() == null || befund.getAnforderungsID().isEmpty()) {
            return false;
        }
        try (Connection con = getNewILabDBConnection()) {
            try (ResultSet rs = sucheNachAnforderung(con, befund)) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // A database error is only logged and is reported as "not present".
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return false;
    }




		/**
		 * Durchsucht in der iLabDB die Tabelle Anforderung nach einer bestimmten ID und liefert anschliessend alle 
		 * weiteren Daten zu dieser zurück.
		 * 
		 * @param befund Befund, bei dem die AnforderungsID nachgeschlagen werden soll.
		 * @param ldtInhaltModus Mit welchem Inhalt soll der Befund erzeugt werden?
		 * @return Liefert die angesprochene Anforderung zurück.
		 */
		public Befund holeAnforderung(Befund befund, Befund.LdtInhaltModus ldtInhaltModus) {
			// A null or empty ID returns null without opening a connection.
			if (befund.getAnforderungsID() != null && !befund.getAnforderungsID().isEmpty()) {
				try (Connection con = getNewILabDBConnection()) {
					try {
						con.setAutoCommit(false);

						try (ResultSet rs = sucheNachAnforderung(con, befund)) {
							if (rs.next())
							{
								// Only the first matching row is turned into a Befund.
								return Befund.vonResultSet(rs, ldtInhaltModus);
							}
						}
					} finally {
						try {
							// The commit runs even after an early return from the found row.
							// Auto-commit is switched back on afterwards.
							con.commit();
						} catch (SQLException e) {
							if (Features.isDevelop()) {
								LOG.error(e);
							}
						} finally {
							try {
								con.setAutoCommit(true);
							} catch (SQLException e) {
								if (Features.isDevelop()) {
									LOG.error(e);
								}
							}
						}
					}
				} catch (SQLException e) {
					if (Features.isDebug()) {
						LOG.error(e, e);
					} else {
						LOG.error(e);
					}
				}
			}

			return null;
		}

	public static void setBeenden(boolean beenden) {
		Datastore.beenden = beenden;
	}

	/**
	 * Diese Methode schreibt einen aktuellen Anwendungsstatus in die Datenbank.
	 * 
	 * Dies wird über Aktualisiere bzw. Füge Ein Anwendungsstatus durchgeführt. 
	 * 
	 * @param schluessel Schlüssel, der den Anwendungsstatus genau beschreibt 
	 * @param wert Beliebiger String, der einen komplexeren Anwendungsstatus repräsentiert
	 * @return true = Einfügen / Aktualisieren erfolgreich, false = Exception aufgetreten
	 */
	public boolean speichereAnwendungsstatus(AnwendungsstatusSchluessel schluessel, String wert) {		
		final Anwendungsstatus statusNeu = new Anwendungsstatus();		
		statusNeu.setSchluessel(schluessel.name());
		statusNeu.setZeitpunkt(Instant.now());	
		statusNeu.setWert(wert);

		// The lookup and the write use separate connections. A failed lookup also returns null, so
		// an insert is then tried.
		final Anwendungsstatus status = ladeAnwendungsstatus(schluessel);

		if (null==status) {
			return fuegeAnwendungsstatusEin(statusNeu);
		} else {
			return aktualisiereAnwendungsstatus(statusNeu);
		}		
	}

	/**
	 * Lade Anwendungsstatus zu einem Schlüssel.
	 * 
	 * @param schluessel Schlüssel.
	 * @return Gefundener Eintrag in Anwendungsstatus mit aktuellem Wert, Zeitpunkt der letzten Änderung.
	 */
	public Anwendungsstatus ladeAnwendungsstatus(final AnwendungsstatusSchluessel schluessel) {
		try(final Connection con = getNewILabDBConnection()) {
			try {
				con.setAutoCommit(false);
				try (
						final ResultSet rs = QueryBuilder.erstelleQuery(con)
								.mitTabelle("ANWENDUNGSSTATUS")
								.sucheFeldMitWert("SCHLUESSEL", schluessel.name())
								.fuehreSelectQueryAus();
						){
					// Only the first row is used, even if several rows share the key.
					if (rs.next()) {
						final Anwendungsstatus status = new Anwendungsstatus();
						status.setSchluessel(rs.getString("SCHLUESSEL"));
						// The stored timestamp is turned into an Instant, the same type the write
						// methods take.
						status.setZeitpunkt(rs.getTimestamp("ZEITPUNKT").toInstant());
						status.setWert(rs.getString("WERT"));
						
						return status;							
					}										
				}	
			}finally {
				try {
					// The read runs with auto-commit off and is committed in finally, even when a
					// row was returned. Auto-commit is then restored before the pooled or closed
					// connection is released. Errors here are logged only in develop mode.
					con.commit();
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				} finally {
					try {
						con.setAutoCommit(true);
					} catch (SQLException e) {
						if (Features.isDevelop()) {
							LOG.error(e);
						}
					}			
				}
			}
		} catch (SQLException e) {
			// Debug mode logs the exception together with its stack trace. Otherwise only its
			// message is logged. Null is returned in both cases.
			if (Features.isDebug()) {
				LOG.error(e,e);
			} else {
				LOG.error(e);
			}
		}		

		return null;
	}

	/**
	 * Entferne Anwendungsstatus zu einem Schlüssel.
	 * 
	 * @param schluessel Schlüssel.
	 */
	public void loescheAnwendungsstatus(final AnwendungsstatusSchluessel schluessel) {
		// DELETE FROM ANWENDUNGSSTATUS WHERE SCHLUESSEL = ?
		try(Connection con = getNewILabDBConnection()){
			// Deleting a key with no row is not an error. SQL errors are only logged and never
			// reach the caller.
			final String sqlString = String.format("DELETE FROM %s WHERE %s=?", "ANWENDUNGSSTATUS", "SCHLUESSEL");
			try(PreparedStatement pstmt = con.prepareStatement(sqlString);) {
				pstmt.setString(1,  schluessel.name());
				pstmt.executeUpdate();
			}						
		} catch (SQLException e) {
			if (Features.isDebug()) {
				LOG.error(e,e);
			}else {
				LOG.error(e);
			}
		}		
	}

	
	/**
	 * 
	 * 	 		* Diese Methode stoesst die Aktualisierung (update) eines bestehenden Anwendung Status an
	 * 
	 * 				 UPDATE ANWENDUNGSSTATUS SET ZEITPUNKT = ?, WERT =? where SCHLUESSEL = ?
	 * 
	 * 	 
	 * @param statusNeu Anwendungsstatus 	 		 		 		 		 
	 * @return true, wenn Aktualisierung erfolgreich
	 *         false, falls Ausnahmefehler
	 */
	private boolean aktualisiereAnwendungsstatus(Anwendungsstatus statusNeu) {
		if (null==statusNeu)
			return false;		

		final String sql = String.format("UPDATE %s SET %s=?, %s=? WHERE %s=?", 
				"ANWENDUNGSSTATUS",
				"ZEITPUNKT",
				"WERT",
				"SCHLUESSEL");

		try (final Connection con = getNewILabDBConnection()){
			try (final PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setTimestamp (1, Timestamp.from(statusNeu.getZeitpunkt()));
				pstmt.setString (2, statusNeu.getWert());	
				pstmt.setString (3, statusNeu.getSchluessel());
				// The row count is not checked, so this returns true even when no row has this
				// key.
				pstmt.executeUpdate ();
			}			
		} catch (SQLException e) {
			// Unlike the read methods, the error is logged without a stack trace, even in debug
			// mode.
			LOG.error(e);
			return false;
		}

		return true;
	}

	/**
	 * 
	 * * Diese Methode stoesst den Eintrag (insert) eines Anwendung Status an.
	 * 
	 * 
	 *    	 INSERT INTO ANWENDUNGSSTATUS ( SCHLUESSEL, ZEITPUNKT, WERT) VALUES(?,?,?)
	 *  
	 *       
	 * @param statusNeu status neu 
	 * 
	 * @return true, wenn Einfügen erfolgreich
	 *         false, falls Ausnahmefehler
	 */
	private boolean fuegeAnwendungsstatusEin(Anwendungsstatus statusNeu) {
		if (null==statusNeu)
			return false;		

		final String sql = String.format("INSERT INTO %s (%s,%s,%s) VALUES (?,?,?)",
				"ANWENDUNGSSTATUS",
				"SCHLUESSEL",
				"ZEITPUNKT",
				"WERT");

		try (Connection con = getNewILabDBConnection()){
			try(final PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setString(1, statusNeu.getSchluessel());
				pstmt.setTimestamp(2, Timestamp.from(statusNeu.getZeitpunkt()));
				pstmt.setString(3, statusNeu.getWert());				
				pstmt.executeUpdate();
			}			
		} catch (SQLException e) {
			LOG.error(e);
			return false;
		}

		return true;
	}

	/**
	 * Findet die korrekte Config für ein Update.
	 * 
	 * Falls in den Client-Einstellungen eine Config hinterlegt wurde und diese unter den Configs für ein Update
	 * ist, wird diese verwendet. Andernfalls die erste Config für ein Update.
	 * @return Config für das Update oder null, falls keine vorhanden ist.
	 */
	public Config ermittleConfigFuerUpdate() {
		Config ersteKonfiguration = null;		
		final Client client = getClient();
		ClientEinstellungen einstellungen = null;
		if (null != client) {
			einstellungen = client.getEinstellungen();
		}
		for (Config config : ermittleConfigsFuerUpdate()) {
			// Beachte die erste Config
			if (null == ersteKonfiguration) {
				ersteKonfiguration = config;
			}
			// Prüfe, ob dies die gewünschte Config ist.
			if (null != einstellungen && null != einstellungen.getUpdateConfigBenutzer() && null != einstellungen.getUpdateConfigName()
					&& null != config.getBenutzer() && null != config.getConfigname()) {

				// The user must match exactly. Names match when they are equal after one leading
				// '!' is dropped from each, so "!x" matches "x".
				if (config.getBenutzer().equals(einstellungen.getUpdateConfigBenutzer()) && entferneErstesRufzeichen(config.getConfigname()).equals(entferneErstesRufzeichen(einstellungen.getUpdateConfigName()))) {					
					return config;
				}
			}
		}
		// Used when no client, settings or matching config exists. Null only when no update config
		// exists.
		return ersteKonfiguration;
	}

	/**
	 * Entfernt das erste Rufzeichen aus dem Namen.
	 * @param configname Name.
	 * @return Name ohne erstes Rufzeichen.
	 */
	public static String entferneErstesRufzeichen(String configname) {
		if (null != configname) {
			// A lone "!" is kept as is. Only one leading '!' is removed, so "!!a" becomes "!a".
			// Null is returned unchanged.
			if (configname.length() > 1) {
				if ('!' == configname.charAt(0)) {
					configname = configname.substring(1);
				}
			}
		}
		return configname;
	}	
	
	/**
	 * Liefert eine Liste aller Configs, in denen nach Updates gesucht werden.
	 * @return Liste an Config-Datensätzen.
	 */
	public List<Config> ermittleConfigsFuerUpdate() {
		return getValidConfigs(true, false);
	}	
	
	/**
	 * Ermittelt, welche alternativen XSLs zu den verwendeten Labor-IDs verwendet werden sollen.
	 * @param sprache Sprache.
	 * @param fuerPdf Wird das Ergebnis in ein PDF gedruckt? (Oder soll das Ergebnis auf dem Bildschirm dargestellt werden?)
	 * @param layoutverwaltungDaten Daten für die Layoutverwaltung.
	 * @return Liste von XSL-Namen, welche verwendet werden sollen.
	 */
	public List<String> findeXSLs(final String sprache, final boolean fuerPdf, final LayoutverwaltungDaten layoutverwaltungDaten) {
		final List<String> xsls = new ArrayList<>();
		final List<String> labIds = holeVerwendeteLabIDs();
		if (!labIds.isEmpty()) {
			xsls.addAll(layoutverwaltung.ermittleAlternativeLayouts(layoutverwaltungDaten, sprache, fuerPdf, labIds));
			// Only in develop and demo mode are all layouts appended after the alternatives. A
			// name may then appear twice.
			if (Features.isDevelop()&&Features.isDemo()) {
				xsls.addAll(layoutverwaltung.ermittleAlleLayouts(layoutverwaltungDaten, sprache, fuerPdf, labIds));
			}
		}
		// Empty list stays empty. Otherwise an empty name is put at index 0, ahead of all layout
		// names.
		if (!xsls.isEmpty()) {
			// füge als ersten Eintrag einen leeren Namen hinzu
			xsls.add(0, "");
		}
		return xsls;
	}



	/**
	 * Finde zu einem Befund die Bezeichungen der XSL-Designs, die für ihn vor kommen
	 *
	 * @param labIds Die Lab-IDs aus den Metadaten des Befundes, sollte nicht null oder leer sein
	 * @param fuerPdf {@code true}, wenn für PDF, {@code false}, wenn für HTML
	 * @return Eine Liste mit den Namen der XSL-Designs für den Befund
	 */
	public List<String> findeAlternativeXSLsFuerItechDb( String sprache, boolean fuerPdf, List<String> labIds,
			boolean defaultKumulativansichtHinzufuegen ) {
		// Die Liste, für das die gefundenen XLS-Designs abgespeichert werden
		List<String> xsls = new ArrayList<>();

		Timestamp timestampAktuell = new Timestamp( new java.util.Date().getTime() );

		List<Object> argumente = new ArrayList<>();
		// Because of ORDER BY VARIANTE and the duplicate checks below, database variants appear
		// once each, in ascending order, before any file-based entries.
		String sql = new StringBuilder()
				.append( "SELECT DISTINCT LAB_ID, VARIANTE FROM STYLES_ENTSCHEIDUNG WHERE (TYP='befund/" )
				.append( fuerPdf ? "pdf" : "html" )
				.append( "' OR TYP='" + PRAEFIX_KUMULATIVANSICHT + "/" )
				.append( fuerPdf ? "pdf" : "html" )
				.append( "') AND GUELTIG_AB <= ? AND (GUELTIG_BIS IS NULL OR GUELTIG_BIS > ?) AND (SPRACHE IS NULL OR SPRACHE LIKE ?) ORDER BY VARIANTE ASC" )
				.toString();
		// The same instant is bound to both validity bounds, so GUELTIG_AB and GUELTIG_BIS are
		// checked against one point in time.
		argumente.add( timestampAktuell );
		argumente.add( timestampAktuell );
		// This is a substring match on the language column, e.g. "de" matches "de|en". A null
		// sprache becomes the literal pattern "%null%".
		argumente.add( "%" + sprache + "%" );

		// Versuchen, die passenden XSL-Designs aus der iTech-DB zu finden (ohne iTech-DB nur den Ordner "xsl")
		if( null != getITechConnection() ) try {
			try( ResultSet rs = fuehrePreparedStatementQueryAus( getITechConnection(), sql, argumente.toArray() ) ) {
				while( rs.next() ) {
					List<String> labIdsStyle = null;
					if( rs.getString( 1 ) != null ) {
						// LAB_ID holds several lab IDs joined by '|', e.g. "L1|L2" gives [L1, L2].
						// A row with a null LAB_ID goes to the else branch as the default style.
						labIdsStyle = Arrays.asList( rs.getString( 1 ).split( "\\|" ) );
					}
					String variante = rs.getString( 2 );
					if( variante != null && labIdsStyle != null ) {
						// Bei einem Style mit Lab-IDs: Für alle Labor-IDs, die in diesem Befund vorkommen und für die es noch keinen Eintrag in der Liste gibt, wird der
						// XSL-Eintrag hinzugefügt
						for( String labIdStyle : labIdsStyle ) {
							// labIds must not be null: any row with a LAB_ID reaches this call.
							if( labIds.contains( labIdStyle ) ) {
								if( !xsls.contains( variante ) ) {
									xsls.add( variante );
								}
							}
						}
					} else {
						// Bei dem Standard-Style kumulativ wird ein Eintrag erstellt, wenn die Option vorhanden ist und der Eintrag noch nicht existiert
						if( VARIANTE_KUMULATIVANSICHT.equals( variante ) && labIdsStyle == null ) {
							if( defaultKumulativansichtHinzufuegen ) {
								if( !xsls.contains( variante ) ) {
									xsls.add( variante );
								}
							}
						}
					}
				}
			}
		} catch( SQLException fehler ) {
			// A database error is only logged. The folder scan still runs, so the caller may get
			// only the file-based entries.
			LOG.error( fehler );
		}

		// Im Ordner "xsl" nach Dateien "befund-*.xsl" suchen und diese in der Liste verzeichnen, falls sie nicht bereits drin sind
		File xslVerzeichnis = new File( "xsl" );
		if( xslVerzeichnis.exists() && xslVerzeichnis.isDirectory() ) {
			FilenameFilter befundXslFilter = ( dir, name ) -> {
				return name != null && name.toLowerCase( Locale.GERMAN ).startsWith( "befund-" ) && CommonHelpers.pruefeDateiendung( name, "xsl" );
			};
			for( File xslDatei : xslVerzeichnis.listFiles( befundXslFilter ) ) {
				// Bezeichnung der XSL-Datei: Zwischen dem letzten '-' und dem letzten '.'
				String bezeichnung = xslDatei.getName();
				// The label is the text between the last '-' and the last '.', e.g.
				// "befund-Standard.xsl" gives "datei:Standard". The "befund-" prefix guarantees a
				// '-'.
				bezeichnung = "datei:"
						+ bezeichnung.substring( bezeichnung.lastIndexOf( '-' ) + 1, bezeichnung.lastIndexOf( '.' ) );
				if( !xsls.contains( bezeichnung ) ) {
					xsls.add( bezeichnung );
				}
			}
		}

		return xsls;
	}

	/**
	 * Finde die XSL-Designs, die für einen Befundtyp in DB vorhanden sind
	 *
	 * @param fuerPdf {@code true}, wenn für PDF, {@code false}, wenn für HTML
	 * @return Eine Liste mit den Bezeichnungen (inkl. Präfix "ident:") der XSL-Designs für den Befund
	 */
	public List<String> findeAlleXSLsFuerItechDb( boolean fuerPdf ) {
		// Die Liste, für das die gefundenen XLS-Designs abgespeichert werden
		List<String> xsls = new ArrayList<>();

		// Versuchen, die passenden XSL-Designs aus der iTech-DB zu finden
		String sqlAlleFuerTyp = "SELECT DISTINCT STYLE_IDENT FROM STYLES_ENTSCHEIDUNG WHERE  TYP='befund/"
				+ (fuerPdf ? "pdf" : "html") + "' ORDER BY STYLE_IDENT ASC";
		// Only befund types are listed here, not kumulativ ones. Null identifiers are skipped and
		// errors yield the entries read so far.
		try {
			try( ResultSet rs = fuehrePreparedStatementQueryAus( getITechConnection(), sqlAlleFuerTyp ) ) {
				while( rs.next() ) {
					String styleIdent = rs.getString( 1 );
					if( styleIdent != null ) {
						xsls.add( "ident:" + styleIdent );
					}
				}
			}
		} catch( SQLException fehler ) {
			LOG.error( fehler );
		}

		return xsls;
	}

	/**
	 * Lade die Daten eines Eintrags im Repository der iTech-DB
	 *
	 * @param id Die Repository-ID
	 * @return Die gespeicherten Bytes oder {@code null}, wenn kein Eintrag gefunden wurde
	 */
	public byte[] holeBytesAusRepositoryFuerItechDb( int id ) {
		// Stays null when no row matches or reading fails. The missing-entry warning is logged
		// only in develop mode.
		byte[] bytes = null;
		String sql = "SELECT DATEN FROM REPOSITORY WHERE ID=?";
		try {
			try( ResultSet rs = fuehrePreparedStatementQueryAus( getITechConnection(), sql, id ) ) {
				if( rs.next() ) {
					bytes = IOUtils.toByteArray( rs.getBinaryStream( 1 ) );
				} else {
					if( Features.isDevelop() ) {
						LOG.warn( String.format( "Eintrag im Repository nicht gefunden. Repository-ID: '%d'", id ) );
					}
				}
			}
		} catch( SQLException | IOException fehler ) {
			LOG.error( fehler );
		}
		return bytes;
	}

	public static boolean pruefeObDatenupdateMoeglich( Config config ) {
		boolean ok = false;
		if( null != config ) {
			String labId = config.getEinstellungen().getAnmeldung().getLabor();
			if( !CommonHelpers.istNullOderLeer( labId ) ) {
				Labordefinition lab = getInstance().getLabordefinition( labId );
				if( null != lab ) {
					String serverVersion = lab.getIlabserverVersion();
					// Only version strings of exactly 12 characters are passed on. Every other
					// case, including a missing config, lab ID or lab definition, yields false.
					if( 12 == serverVersion.length() ) {
						ok = IlabServerVersion.unterstuetztDatenupdate( serverVersion );
					}
				}
			}
		}

		return ok;
	}

	public void fuegeNachforderungEin( Nachforderung nachforderung ) throws Datenbankausnahme {
		// Nothing is written, and nothing is thrown, when the request is null or has neither
		// content nor JSON.
		if( null != nachforderung && ( null != nachforderung.getInhalt() || null != nachforderung.getInhaltJson() ) ) {
			String sql = "INSERT INTO NACHFORDERUNGEN (ID, BEFUND_ID, ZEITSTEMPEL, INHALT) VALUES (?,?,?,?)";
			String inhaltJson = nachforderung.getInhaltJson();
			// Existing JSON takes precedence. The content object is serialized only when no JSON
			// is stored.
			if( null == inhaltJson ) {
				inhaltJson = JsonHelper.konvertiereObjektZuJson( nachforderung.getInhalt() );
			}
			try( Connection con = getNewILabDBConnection();
					PreparedStatement pStmt = erstellePreparedStatement( con, sql, nachforderung.getId(), nachforderung.getBefundId(), nachforderung.getZeitstempel(), inhaltJson ); ) {
				pStmt.execute();
			} catch( SQLException e ) {
				throw new Datenbankausnahme( new I18nMeldung( "Fehler beim Einfügen der Nachforderung in die Datenbank" ), e );
			}
		}
	}

	public List<Nachforderung> ladeNachforderungen( String befundGuid ) throws Datenbankausnahme {
		List<Nachforderung> nachforderungen = new ArrayList<>();
		String sql = "SELECT * FROM NACHFORDERUNGEN WHERE BEFUND_ID=?";
		try( Connection con = getNewILabDBConnection(); ) {
			con.setAutoCommit( false );
			try( ResultSet rs = fuehrePreparedStatementQueryAus( con, sql, befundGuid ); ) {
				while( rs.next() ) {
					nachforderungen.add( erstelleNachforderungAusResultSet( rs ) );
				}
			} finally {
				try {
					// The commit runs even if reading fails. Its failure is logged only in develop
					// mode and does not change the returned list.
					con.commit();
				} catch( SQLException e ) {
					if( Features.isDevelop() ) {
						LOG.error( e );
					}
				} finally {
					try {
						con.setAutoCommit( true );
					} catch( SQLException e ) {
						if( Features.isDevelop() ) {
							LOG.error( e );
						}
					}
				}
			}
		} catch( SQLException e ) {
			throw new Datenbankausnahme( new I18nMeldung( "Fehler beim Lesen von Nachforderungen aus der Datenbank" ), e );
		}
		return nachforderungen;
	}

	private Nachforderung erstelleNachforderungAusResultSet( ResultSet rs ) throws SQLException {
		Nachforderung nachforderung = new Nachforderung();
		nachforderung.setId( rs.getString( "ID" ) );
		nachforderung.setBefundId( rs.getString( "BEFUND_ID" ) );
		// A NULL ZEITSTEMPEL makes toInstant throw a NullPointerException.
		nachforderung.setZeitstempel( rs.getTimestamp( "ZEITSTEMPEL" ).toInstant() );
		nachforderung.setInhalt( JsonHelper.konvertiereJsonZuObjekt( rs.getString( "INHALT" ), ClientschnittstelleNachforderungDto.class ) );
		return nachforderung;
	}


	/**
	 * This works in two steps. First, up to anzahlMax orders are read without content, grouped by
	 * max(eingangsdatumlabor). Then the newest report with content is loaded for each order.
	 * Orders without a report are dropped.
	 */
	public List<Befund> ermittleNeuestenBefundJeAuftragFuerKumulativansicht( String nachname, String vorname, java.util.Date geburtsdatum, Integer anzahlMax ) throws SQLException {
		List<Befund> befunde = new ArrayList<>();

		KumulativStatementModus modus = KumulativStatementModus.NEUESTE_N_AUFTRAEGE;
		String auftragsnummerLabor = null;
		String anforderungsId = null;
		String berichtart = null;
		java.util.Date berichtsdatumVon = null;
		boolean mitInhalt = false;
		boolean ohneFallbackAufEingangszeitpunkt = false;
		try( Connection con = getNewILabDBConnection();
				PreparedStatement pstmt = erstelleKumulativPreparedStatement( con, modus, nachname, vorname, geburtsdatum, auftragsnummerLabor, anforderungsId, berichtart, berichtsdatumVon, anzahlMax,
						"max(b1.eingangsdatumlabor)", mitInhalt, ohneFallbackAufEingangszeitpunkt ) ) {
			con.setAutoCommit( false );
			try( ResultSet rs = pstmt.executeQuery(); ) {
				while( rs.next() ) {
					auftragsnummerLabor = rs.getString( "u_auftragsnummerlabor" );
					anforderungsId = rs.getString( "u_anforderungsid" );
					berichtart = rs.getString( "berichtart" );
					// Each call opens its own connection while the outer one is still open, so two
					// connections are held at the same time.
					Befund befund = ermittleNeuestenBefundFuerKumulativansicht( nachname, vorname, geburtsdatum, auftragsnummerLabor, anforderungsId, berichtart );
					if( null != befund ) {
						befunde.add( befund );
					}
				}
			} finally {
				try {
					con.commit();
				} catch( SQLException e ) {
					if( Features.isDevelop() ) {
						LOG.error( e );
					}
				} finally {
					try {
						con.setAutoCommit( true );
					} catch( SQLException e ) {
						if( Features.isDevelop() ) {
							LOG.error( e );
						}
					}
				}
			}
		}
		return befunde;
	}

	private Befund ermittleNeuestenBefundFuerKumulativansicht( String nachname, String vorname, java.util.Date geburtsdatum, String auftragsnummerLabor, String anforderungsId, String berichtart )
			throws SQLException {
		KumulativStatementModus modus = KumulativStatementModus.NEUESTER_BEFUND;
		java.util.Date berichtsdatumVon = null;
		// Only the newest report is needed; any further rows are ignored.
		Integer anzahlMax = 1;
		boolean mitInhalt = true;
		boolean ohneFallbackAufEingangszeitpunkt = false;
		try( Connection con = getNewILabDBConnection();
				PreparedStatement pstmt = erstelleKumulativPreparedStatement( con, modus, nachname, vorname, geburtsdatum, auftragsnummerLabor, anforderungsId, berichtart, berichtsdatumVon, anzahlMax,
						"eingangsdatumlabor", mitInhalt, ohneFallbackAufEingangszeitpunkt ) ) {
			try( ResultSet rs = pstmt.executeQuery(); ) {
				if( rs.next() ) {
					return Befund.vonResultSet( rs, Befund.LdtInhaltModus.EINMAL_NACHLADEN );
				}
			}
		}
		return null;
	}




    /**
     * Controls the filters, sort order and columns that erstelleKumulativPreparedStatement builds.
     */
    private static enum KumulativStatementModus {

        NEUESTE_N_AUFTRAEGE,
        NEUESTER_BEFUND,
        NEUESTER_END_ODER_VORBEFUND,
        BEFUNDE_SEIT_END_ODER_VORBEFUND,
    }

    /**
     * Liefert die Befunde seit dem neusten End- oder Vorbefund. Zweck: Erstellung der Direkt-/Kumulativansicht.
     *
     * @param befund
     * @return Liste
     * @throws SQLException
     */
    public List<Befund> ermittleBefundeSeitEndOderVorbefundFuerKumulativansicht(Befund befund) throws SQLException {
        final String nachname = befund.getNachname();
        final String vorname = befund.getVorname();
        final java.util.Date geburtsdatum = befund.getGeburtsdatum();
        final String laborauftragsnummer = befund.getAuftragsnummerLabor();
        final String anforderungsIdent = befund.getAnforderungsID();
        final String berichtart = befund.getBerichtart();
        // Without name, first name, birth date and lab order number nothing is queried, and the
        // result is an empty list. Request ID and report type may be null, which only drops their
        // filter.
        if (CommonHelpers.istNullOderWhitespace(nachname)
                || CommonHelpers.istNullOderWhitespace(vorname)
                || DatumZeitHelper.istNullOderLeer(geburtsdatum)
                || CommonHelpers.istNullOderWhitespace(laborauftragsnummer)) {
            return new ArrayList<>();
        }

        /**
         * Neusten End- und Vorbefund merken.
         */
        KumulativStatementModus modus = KumulativStatementModus.NEUESTER_END_ODER_VORBEFUND;
        java.util.Date berichtsdatumVon = null;
        java.util.Date berichtsdatumNeuesterEndOderVorbefund = null;
        // With a limit of 1 and descending order, the first query returns only the newest end or
        // preliminary report.
        Integer anzahlMax = 1;
        // Without content, only the column list returned by ermittleBefundeSpaltenOhneInhalt is
        // selected, because the first query only needs the report date.
        boolean mitInhalt = false;
        // The sort time is then the report date itself, and the CASE fallback is not used.
        boolean ohneFallbackAufEingangszeitpunkt = true;
        try (Connection con = getNewILabDBConnection(); PreparedStatement pstmt = erstelleKumulativPreparedStatement(con, modus, nachname, vorname, geburtsdatum, laborauftragsnummer, anforderungsIdent, berichtart, berichtsdatumVon, anzahlMax, "berichtsdatum", mitInhalt, ohneFallbackAufEingangszeitpunkt);) {
            // The read runs with autocommit off. The finally block commits and then restores
            // autocommit before the connection closes. Errors there are logged only in develop
            // mode and otherwise ignored.
            con.setAutoCommit(false);
            try (ResultSet rs = pstmt.executeQuery();) {
                if (rs.next()) {
                    final Befund befundGefunden = Befund.vonResultSet(rs, Befund.LdtInhaltModus.IMMER_NACHLADEN);
                    // Rows that yield no report are skipped.
                    if (null != befundGefunden) {
                        berichtsdatumNeuesterEndOderVorbefund = befundGefunden.getBerichtsdatum();
                    }
                }
            } finally {
                try {
                    con.commit();
                } catch (SQLException e) {
                    if (Features.isDevelop()) {
                        LOG.error(e);
                    }
                } finally {
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException e) {
                        if (Features.isDevelop()) {
                            LOG.error(e);
                        }
                    }
                }
            }
        }

        /**
         * Befunde ab Berichtsdatum des neusten End- oder Vorbefundes ermitteln.
         */
        modus = KumulativStatementModus.BEFUNDE_SEIT_END_ODER_VORBEFUND;
        final List<Befund> befunde = new ArrayList<>();
        // If the first query found nothing, this stays null, the date filter is left out, and all
        // matching reports are returned.
        berichtsdatumVon = berichtsdatumNeuesterEndOderVorbefund;
        anzahlMax = 0; // 0 = unbegrenzt
        mitInhalt = true;
        try (Connection con = getNewILabDBConnection(); PreparedStatement pstmt = erstelleKumulativPreparedStatement(con, modus, nachname, vorname, geburtsdatum, laborauftragsnummer, anforderungsIdent, berichtart, berichtsdatumVon, anzahlMax, "berichtsdatum", mitInhalt, ohneFallbackAufEingangszeitpunkt);) {
            con.setAutoCommit(false);
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    final Befund befundGefunden = Befund.vonResultSet(rs, Befund.LdtInhaltModus.SOFORT_AUSLESEN);
                    if (null != befundGefunden) {
                        befunde.add(befundGefunden);
                    }
                }
            } finally {
                try {
                    con.commit();
                } catch (SQLException e) {
                    if (Features.isDevelop()) {
                        LOG.error(e);
                    }
                } finally {
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException e) {
                        if (Features.isDevelop()) {
                            LOG.error(e);
                        }
                    }
                }
            }
        }
        return befunde;
    }

    /**
     * Builds the statement for one mode; the caller must close it. Placeholders are bound in the
     * same order as the SQL fragments are joined: name, first name, birth date, optional order
     * number, request ID, report type and date-from, then format, config names and the row limit.
     */
    private PreparedStatement erstelleKumulativPreparedStatement(Connection con, KumulativStatementModus modus, String nachname, String vorname, java.util.Date geburtsdatum, @Nullable String auftragsnummerLabor, @Nullable String anforderungsId, @Nullable String berichtart, @Nullable java.util.Date berichtsdatumVon, @Nullable Integer anzahlMax, String sortierspalte, boolean mitInhalt, boolean ohneFallbackAufEingangszeitpunkt) throws SQLException {
        /**
         * Auswahl.
         */
        final boolean nurEndUndVorbefunde = KumulativStatementModus.NEUESTER_END_ODER_VORBEFUND == modus;
        final boolean nurNeuesteVersion = KumulativStatementModus.NEUESTE_N_AUFTRAEGE == modus;
        /**
         * Reihenfolge und Anzahl.
         */
        String reihenfolge = "DESC";
        // Only the since-report mode sorts ascending, so those reports come oldest first. The
        // other modes sort newest first, so a limit of 1 yields the newest row.
        if (KumulativStatementModus.BEFUNDE_SEIT_END_ODER_VORBEFUND == modus) {
            reihenfolge = "ASC";
        }
        final String format = "LDT";

        /**
         * Bausteine für SQL erstellen.
         */
        final String auftragsnummerLaborSql = (null == auftragsnummerLabor) ? "" : "    AND u_auftragsnummerlabor=?\r\n";
        final String anforderungsIdSql = (null == anforderungsId) ? "" : "    AND u_anforderungsid=?\r\n";
        final String berichtartSql = (null == berichtart) ? "" : "    AND berichtart=?\r\n";
        final String endVorbefundeSql = (!nurEndUndVorbefunde) ? "" : "    AND (befundart = 'E' OR befundart = 'V')\r\n";
        final String berichtsdatumVonSql = (null == berichtsdatumVon) ? "" : "    AND berichtsdatum >= ?\r\n";
        final String neuesteVersionSql;
        if (nurNeuesteVersion) {
            final String zusaetzlicheBedingungen = ""
                    + "\r\n"
                    + "        AND b2.format=b1.format\r\n"
                    + "        AND b2.status > 0\r\n"
                    + "        AND bitUnd(b2.STATUS,64)=0\r\n"
                    + "        AND b2.configname = b1.configname\r\n"
                    + "    ";
            // The subquery conditions compare b2 with the outer alias b1, so the outer table must
            // keep that alias.
            neuesteVersionSql = "    AND " + getBefundfilterNeuesteVersionSQL(false, zusaetzlicheBedingungen) + "\r\n";
        } else {
            neuesteVersionSql = "";
        }
        // A null limit becomes 20. A limit of 0 or less drops the OFFSET/FETCH clause, so every
        // matching row is returned.
        final int anzahlMaxVerwenden = CommonHelpers.defaultwertWennNull(anzahlMax, KUMULATIV_ANZAHL_MAX_DEFAULT);
        final String offset;
        if (anzahlMaxVerwenden > 0) {
            offset = " OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY";
        } else {
            offset = "";
        }

        /**
         * Configs
         */
        final List<String> confignamen = getAllConfigs(getUser()).stream()
                .map(c -> c.getConfigname())
                .filter(configname -> !CommonHelpers.istNullOderLeer(configname))
                .map(configname -> CommonHelpers.beginntMit('!', configname) ? configname.substring(1) : configname)
                .collect(Collectors.toList());

        /**
         * SQL-String erstellen.
         */
        String groupBySql = "";
        String fallbackSortierspalte = "eingangszeitpunkt";
        final String spalten;
        // Grouped mode selects only the grouping columns, so the fallback must be an aggregate.
        if (KumulativStatementModus.NEUESTE_N_AUFTRAEGE == modus) {
            spalten = "b1.u_anforderungsid, b1.u_auftragsnummerlabor, b1.berichtart";
            groupBySql = "GROUP BY b1.u_anforderungsid, b1.u_auftragsnummerlabor, b1.berichtart\r\n";
            fallbackSortierspalte = "max(b1.eingangszeitpunkt)";
        } else {
            spalten = mitInhalt ? "b1.*" : ermittleBefundeSpaltenOhneInhalt(con);
        }
        // With the fallback, a sort column holding 0001-01-01 is replaced by the entry time, or by
        // its maximum in the grouped mode. The sort column is placed into the SQL as literal text,
        // not as a placeholder.
        final String sortierzeitpunktSql = (ohneFallbackAufEingangszeitpunkt)
                ? sortierspalte + " AS sortierzeitpunkt\r\n"
                : ""
                + "CASE\r\n"
                + "    WHEN " + sortierspalte + " <> date('0001-01-01') THEN CAST (" + sortierspalte + " AS timestamp)\r\n"
                + "    ELSE " + fallbackSortierspalte + "\r\n"
                + "END\r\n"
                + "AS sortierzeitpunkt\r\n";
        // The config-name list comes from the user's configs: empty names are dropped and a
        // leading '!' is removed. One placeholder is added per remaining name.
        final String sql = ""
                + "SELECT " + spalten + ",\r\n"
                + sortierzeitpunktSql
                + "FROM befunde b1\r\n"
                + "WHERE u_nachname=?\r\n"
                + "    AND u_vorname=?\r\n"
                + "    AND geburtsdatum=?\r\n"
                + auftragsnummerLaborSql
                + anforderungsIdSql
                + berichtartSql
                + endVorbefundeSql
                + berichtsdatumVonSql
                + "    AND format=?\r\n"
                + "    AND (temporaer=false OR temporaer IS NULL)\r\n"
                + "    AND status > 0\r\n"
                + "    AND bitUnd(STATUS," + 64 + ")=0\r\n"
                + "    AND configname IN (" + erstelleSqlPlatzhalter(confignamen.size()) + ")\r\n"
                + neuesteVersionSql
                + groupBySql
                + "ORDER BY sortierzeitpunkt " + reihenfolge
                + offset;

        /**
         * Platzhalterwerte erzeugen.
         */
        final String nachnameUpperCase = nachname.toUpperCase(Locale.getDefault());
        final String vornameUpperCase = vorname.toUpperCase(Locale.getDefault());
        final String auftragsnummerLaborUpperCase;
        final String anforderungsIdUpperCase;
        final java.sql.Date geburtsdatumSqlDate = new java.sql.Date(geburtsdatum.getTime());
        final java.sql.Date berichtsdatumVonSqlDate;

        // Order number and request ID are bound in upper case with the default locale, as are the
        // names. Report type is bound unchanged. An absent value stays null, which omits both its
        // fragment and its binding.
        auftragsnummerLaborUpperCase = (null == auftragsnummerLabor) ? null : auftragsnummerLabor.toUpperCase(Locale.getDefault());
        anforderungsIdUpperCase = (null == anforderungsId) ? null : anforderungsId.toUpperCase(Locale.getDefault());
        berichtsdatumVonSqlDate = (null == berichtsdatumVon) ? null : new java.sql.Date(berichtsdatumVon.getTime());
        if (Features.isDevelop() && Features.isDebug()) {
            LOG.info(sql);
            List<String> weiteres = new ArrayList<>();
            if (null != auftragsnummerLaborUpperCase) {
                weiteres.add(String.format("AuftragsnummerLabor: %s", auftragsnummerLaborUpperCase));
            }
            if (null != anforderungsIdUpperCase) {
                weiteres.add(String.format("AnforderungsId: %s", anforderungsIdUpperCase));
            }
            if (null != berichtart) {
                weiteres.add(String.format("Berichtart: %s", berichtart));
            }
            if (null != berichtsdatumVonSqlDate) {
                weiteres.add(String.format("BerichtsdatumVon: %s", berichtsdatumVonSqlDate));
            }
            String weiteresLog = String.join(", ", weiteres);
            if (!weiteresLog.isEmpty()) {
                weiteresLog = ", " + weiteresLog;
            }
            LOG.info(String.format("Nachname: %s, Vorname: %s, Geburtsdatum: %s, Format: %s, AnzahlMax: %d%s", nachnameUpperCase, vornameUpperCase, geburtsdatumSqlDate, format, anzahlMaxVerwenden, weiteresLog));
        }

        /**
         * Platzhalterwerte einfügen.
         */
        final PreparedStatement pstmt = con.prepareStatement(sql);
        // Each optional value is bound only under the same null test that added its fragment, so
        // the indexes stay in step with the SQL. Reordering either side shifts every later
        // placeholder.
        int index = 0;
        index++;
        pstmt.setString(index, nachnameUpperCase);
        index++;
        pstmt.setString(index, vornameUpperCase);
        index++;
        pstmt.setDate(index, geburtsdatumSqlDate);
        if (null != auftragsnummerLaborUpperCase) {
            index++;
            pstmt.setString(index, auftragsnummerLaborUpperCase);
        }
        if (null != anforderungsIdUpperCase) {
            index++;
            pstmt.setString(index, anforderungsIdUpperCase);
        }
        if (null != berichtart) {
            index++;
            pstmt.setString(index, berichtart);
        }
        if (null != berichtsdatumVonSqlDate) {
            index++;
            pstmt.setDate(index, berichtsdatumVonSqlDate);
        }
        index++;
        pstmt.setString(index, format);
        for (String configname : confignamen) {
            index++;
            pstmt.setString(index, configname);
        }
        // The limit is bound last because FETCH NEXT ? is the last placeholder in the SQL.
        if (anzahlMaxVerwenden > 0) {
            index++;
            pstmt.setInt(index, anzahlMaxVerwenden);
        }
        return pstmt;
    }

    /**
     * Holt eine Liste mit "?"-Elementen, die durch Komma getrennt sind. Zweck: Platzhalter in SQL-Statements.
     *
     * @param anzahl Anzahl "?"
     * @return
     */
    private static String erstelleSqlPlatzhalter(int anzahl) {
        // Einen String erzeugen: "?,?,..."
        // For 3 this gives "?,?,?"; for 0 it gives an empty string.
        return String.join(",", Collections.nCopies(anzahl, "?"));
    }



    /**
     * Liest die Layouts und Ressourcen aus den Daten-Updates des Bereichs LAYOUT ein, sofern sie für die aktuelle
     * Version gelten. Die Verarbeitung erfolgt in einer eigenen Verbindung.
     */
    public void leseLayoutsEin(Map<String, LayoutInfoJson> layoutInfoMap, Map<String, String> layoutIdPfadMap,
            Map<String, RessourceInfoJson> ressourceInfoMap, Map<String, String> ressourceIdPfadMap)
            throws SQLException {
        try (Connection con = getNewILabDBConnection()) {

            // Column and table names are fixed strings. Only the BEREICH value is passed as a
            // parameter.
            final String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s=?",
                    ILABDB_UPDATE_DATEN_SPALTE_ID,
                    ILABDB_UPDATE_DATEN_SPALTE_PFAD,
                    ILABDB_UPDATE_DATEN_SPALTE_TYP,
                    ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON,
                    ILABDB_UPDATE_DATEN_TABELLE,
                    ILABDB_UPDATE_DATEN_SPALTE_BEREICH);
            try (PreparedStatement pstmt = con.prepareStatement(query)) {
                int pos = 0;
                pstmt.setString(++pos, "LAYOUT");

                // The read runs in one transaction that the finally block commits. Auto-commit is
                // switched back on before the connection closes.
                con.setAutoCommit(false);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString("ID");
                        String pfad = rs.getString("PFAD");
                        String typ = rs.getString("TYP");
                        String infoJson = rs.getString("INFO_JSON");
                        // Die Updates werden unabhängig geprüft.
                        try {
                            if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {

                                // Rows whose TYP is neither RESSOURCE nor LAYOUT are ignored
                                // without a log entry.
                                if ("RESSOURCE".equals(typ)) {
                                    RessourceInfoJson ressourceInfo = JsonHelper.konvertiereJsonZuObjekt(infoJson,
                                            RessourceInfoJson.class);
                                    // The info maps are keyed by path and the id maps point from
                                    // ID to path. If two rows share a path or ID, the later row
                                    // overwrites the earlier entry. The caller's maps are filled,
                                    // not cleared.
                                    ressourceInfoMap.put(pfad, ressourceInfo);
                                    ressourceIdPfadMap.put(id, pfad);
                                } else if ("LAYOUT".equals(typ)) {
                                    LayoutInfoJson layoutInfo = JsonHelper.konvertiereJsonZuObjekt(infoJson,
                                            LayoutInfoJson.class);
                                    layoutInfoMap.put(pfad, layoutInfo);
                                    layoutIdPfadMap.put(id, pfad);
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            String msg = "Layouts: Fehler beim Einlesen der JSON (übersprungen), Typ=" + typ + ", ID=" +
                                    id;
                            // The stack trace is logged only in debug mode.
                            if (Features.isDebug()) {
                                LOG.warn(msg, e);
                            } else {
                                LOG.warn(msg);
                            }
                        }
                    }
                } finally {
                    // Commit and auto-commit reset run in finally even when the query throws.
                    // Their errors are only logged, and only in develop mode, so they never
                    // replace the original exception or the return value.
                    try {
                        con.commit();
                    } catch (SQLException e) {
                        if (Features.isDevelop()) {
                            LOG.error(e);
                        }
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            if (Features.isDevelop()) {
                                LOG.error(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the layout text of the update with this ID, limited to BEREICH and TYP LAYOUT.
     */
    public Optional<String> ladeLayout(String id) throws SQLException, LayoutverwaltungAusnahme {
        try (Connection con = getNewILabDBConnection()) {
            String query = String.format(
                    "SELECT %s FROM %s WHERE %s=? AND %s=? AND %s=?",
                    ILABDB_UPDATE_DATEN_SPALTE_INHALT_TEXT,
                    ILABDB_UPDATE_DATEN_TABELLE,
                    ILABDB_UPDATE_DATEN_SPALTE_ID,
                    ILABDB_UPDATE_DATEN_SPALTE_BEREICH,
                    ILABDB_UPDATE_DATEN_SPALTE_TYP);
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int pos = 0;
                stmt.setString(++pos, id);
                stmt.setString(++pos, "LAYOUT");
                stmt.setString(++pos, "LAYOUT");

                con.setAutoCommit(false);

                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is used. If there is no row, or INHALT_TEXT is
                    // null or empty, the result is Optional.empty().
                    if (rs.next()) {
                        final String inhaltText = rs.getString("INHALT_TEXT");
                        if (!CommonHelpers.istNullOderLeer(inhaltText)) {
                            return Optional.of(inhaltText);
                        }
                    }
                } finally {
                    try {
                        con.commit();
                    } catch (SQLException e) {
                        if (Features.isDevelop()) {
                            LOG.error(e);
                        }
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            if (Features.isDevelop()) {
                                LOG.error(e);
                            }
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    public Optional<byte[]> ladeRessource(String id) throws SQLException {
        try (Connection con = getNewILabDBConnection()) {
            String query = String.format("SELECT %s, %s FROM %s WHERE %s=? AND %s=?",
                    ILABDB_UPDATE_DATEN_SPALTE_INHALT_TEXT,
                    ILABDB_UPDATE_DATEN_SPALTE_INHALT_BYTES,
                    ILABDB_UPDATE_DATEN_TABELLE,
                    ILABDB_UPDATE_DATEN_SPALTE_ID,
                    ILABDB_UPDATE_DATEN_SPALTE_TYP);
            // Rows are matched by ID and TYP only, so a resource is found in any BEREICH.
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int pos = 0;
                stmt.setString(++pos, id);
                stmt.setString(++pos, "RESSOURCE");

                con.setAutoCommit(false);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Binary content takes precedence. Text is the fallback and is encoded as
                        // UTF-8, for example "ä" becomes 2 bytes.
                        final byte[] inhaltBytes = rs.getBytes("INHALT_BYTES");
                        if (!CommonHelpers.istNullOderLeer(inhaltBytes)) {
                            return Optional.of(inhaltBytes);
                        }
                        final String inhaltText = rs.getString("INHALT_TEXT");
                        if (!CommonHelpers.istNullOderLeer(inhaltText)) {
                            return Optional.of(inhaltText.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } finally {
                    try {
                        con.commit();
                    } catch (SQLException e) {
                        if (Features.isDevelop()) {
                            LOG.error(e);
                        }
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            if (Features.isDevelop()) {
                                LOG.error(e);
                            }
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }


    /**
     * Lade die Infodaten aus der Datenupdate-Tabelle
     * 
     * @return die ersten passenden Infodaten, sonst leer
     * @throws java.sql.SQLException
     */
	public Optional<Infodaten> ladeInfodaten() throws SQLException {
		try (Connection con = Datastore.getNewILabDBConnection();
				PreparedStatement stmt = con.prepareStatement(String.format("SELECT %s FROM %s WHERE %s=? AND %s=?",
						ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON, ILABDB_UPDATE_DATEN_TABELLE,
						ILABDB_UPDATE_DATEN_SPALTE_BEREICH, ILABDB_UPDATE_DATEN_SPALTE_TYP));) {
			// Pre-increment makes the first index 1, as JDBC parameters are 1-based.
			int parameterIndex = 0;
			stmt.setString(++parameterIndex, "ILC_DATEN");
			stmt.setString(++parameterIndex, "ILC_INFODATEN");
			// The read runs inside a transaction that the finally block ends with commit and then
			// returns the connection to autocommit.
			con.setAutoCommit(false);
			try (ResultSet rs = stmt.executeQuery()) {				
				// Only the first row that passes the version check and parses to a non-null object
				// is returned; later rows are never read. Rows with broken JSON are logged and
				// skipped, so the loop goes on to the next one.
				while(rs.next()) {
					final String infoJson = rs.getString("INFO_JSON");
					try {
                        if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {
                            IlabClientInfodatenInfoJson infodatenInfoJson
                                    = IlabClientInfodatenInfoJson.vonJson(infoJson);
                            if (null != infodatenInfoJson) {
                                Infodaten infodaten = new Infodaten();
                                infodaten.setSupportTelefon(infodatenInfoJson.getSupportTelefon());
                                infodaten.setEmail(infodatenInfoJson.getEmail());
                                infodaten.setWeb(infodatenInfoJson.getWeb());
                                // Falls back to null when no dependency carries the logo alias.
                                String logoRessourceId = ermittleRessourceId(infodatenInfoJson.getLogoRessourceAlias(),
                                        infodatenInfoJson.getAbhaengigkeiten()).orElse(null);
                                infodaten.setLogoRessourceId(logoRessourceId);
                                Integer logoHoehe = infodatenInfoJson.getLogoHoehe();
                                // The height is only set when present, so Infodaten keeps its own
                                // default otherwise.
                                if (null != logoHoehe) {
                                    infodaten.setLogoHoehe(logoHoehe);
                                }
                                return Optional.of(infodaten);
                            }
                        }
					} catch (JsonSyntaxException e) {
                        String meldung = "Infodaten: Fehler beim Einlesen der JSON (übersprungen)";
                        if (Features.isDebug()) {
                            LOG.warn(meldung, e);
                        } else {
                            LOG.warn(meldung);
                        }
					}
				}
			} finally {
				// Commit and the autocommit reset run even after a return or exception. Their own
				// failures are logged only in develop mode and otherwise swallowed, so they never
				// replace the method's result or exception.
				try {
					con.commit();
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
				
				try {
					con.setAutoCommit(true);
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
			}	
		}		
		return Optional.empty();
	}

    /**
     * Lade die Daten aus der Datenupdate-Tabelle
     * Durchsuche die Updatedaten nach ILC-Labordefinitionen-Daten
     * 
     * @return Liste mit Labordefinitionen
     */
	public List<Labordefinition> ladeLabordefinitionenAusDatenupdate() {
		List<Labordefinition> labordefinitionen = new ArrayList<>();
		try (Connection con = Datastore.getNewILabDBConnection();
				PreparedStatement stmt = con.prepareStatement(
						String.format("SELECT %s FROM %s WHERE %s=? AND %s=?",
								ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON, 
								ILABDB_UPDATE_DATEN_TABELLE,
								ILABDB_UPDATE_DATEN_SPALTE_BEREICH, 
								ILABDB_UPDATE_DATEN_SPALTE_TYP));) {
			int index = 0;
			stmt.setString(++index, "ILC_DATEN");
			stmt.setString(++index, "ILC_LABORDEFINITION");
			con.setAutoCommit(false);
			try (ResultSet rs = stmt.executeQuery();) {				
				while(rs.next()) {
					try {
						final String infoJson = rs.getString("INFO_JSON");
                        // SQLException is caught per row so one unreadable row does not drop the
                        // rows already collected. An error from rs.next() or the query itself
                        // reaches the outer catch instead.
                        if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {
                            IlabClientLabordefinitionInfoJson labordefinitionInfoJson
                                    = IlabClientLabordefinitionInfoJson.vonJson(infoJson);
                            if (null != labordefinitionInfoJson) {
                                Labordefinition labordefinition = new Labordefinition(labordefinitionInfoJson);
                                labordefinitionen.add(labordefinition);
                            }
                        }
					} catch (JsonSyntaxException e) {
                        String meldung = "Fehler beim Laden der Labordefinition";
                        if (Features.isDebug()) {
                            LOG.error(meldung, e);
                        } else {
                            LOG.error(meldung + ": " + e.toString());
                        }
                        LOG.error("Fehler beim Laden der Labordefinition: " + e);
					} catch (SQLException e) {
                        String meldung = "Fehler beim Laden der Labordefinition";
                        if (Features.isDevelop() && Features.isDebug()) {
                            LOG.error(meldung, e);
                        } else {
                            LOG.error(meldung + ": " + e.toString());
                        }
					}
				}
			} finally {
				try {
					con.commit();
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
				
				try {
					con.setAutoCommit(true);
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
			}
		} catch (SQLException e) {
            String meldung = "Fehler beim Laden der Labordefinitionen";
            if (Features.isDevelop() && Features.isDebug()) {
                LOG.error(meldung, e);
            } else {
                LOG.error(meldung + ": " + e.toString());
            }
		}
		return labordefinitionen;
	}

    /**
     * Prüfe ob die InfoJson eine gültige Version hat, und wenn ja, ob sie zur Version der App passt
     * 
     * @param infoJson die zu prüfende InfoJson
     * @return true, wenn das Datenupdate für die aktuelle Version gilt
     * @throws JsonSyntaxException wenn die JSON nicht gelesen werden kann
     */
	public static boolean pruefeObDatenupdateFuerAktuelleVersion(final String infoJson) throws JsonSyntaxException {
		// Null or empty JSON counts as not applicable and is never parsed. Malformed JSON is not
		// caught here and reaches the caller as JsonSyntaxException.
		if (CommonHelpers.istNullOderLeer(infoJson)) {
			return false;
		}
		InfoJsonBasis basisInfo = JsonHelper.konvertiereJsonZuObjekt(infoJson, InfoJsonBasis.class);
        // A JSON that parses to null is rejected. Otherwise the update must apply to target system
        // "ILABCLIENT" at the manifest timestamp of the running app.
        return null != basisInfo
                && basisInfo.pruefeFuerZielsystemVersion(DATENUPDATE_ZIELSYSTEM_ILABCLIENT,
                        Manifestdaten.getInstance().getTimestamp());
	}

    /**
     * Ermittle aus den Abhängigkeiten die RessourcenId zum angegebenen Alias
     * 
     * @param alias gesuchter Alias
     * @param abhaengigkeiten zu durchsuchende Abhängigkeiten
     * @return RessourcenId, sonst leer
     */
	private Optional<String> ermittleRessourceId(final String alias, final List<InfoJsonAbhaengigkeit> abhaengigkeiten) {
		// A null dependency list or an empty alias yields empty without searching. Dependencies
		// lacking an id or alias list are skipped. The first match in list order wins.
		if (null != abhaengigkeiten && !CommonHelpers.istNullOderLeer(alias)) {
			for (InfoJsonAbhaengigkeit abhaengigkeit: abhaengigkeiten) {
				final UUID ressourceId = abhaengigkeit.getRessourceId();
				final List<String> aliase = abhaengigkeit.getAliase();
				if (null != ressourceId && null != aliase) {
					if (aliase.contains(alias)) {
						return Optional.of(ressourceId.toString());
					}
				}
			}
		}
		return Optional.empty();
	}

    /**
     * Prüfe ob Patientenlayouts an und für sich vom iTech-Style zur Verfügung gestellt werden
     * und diese auch für konfigurierte Labore zur Verfügung stehen -
     * wir wissen hier nicht welches Labor der Benutzer auswählt, es reicht zu sagen ob
     * für irgendein Labor Patientenlayouts vorhanden sind
     * 
     * @return true, wenn für ein konfiguriertes Labor Patientenlayouts vorhanden sind
     */
	public boolean pruefeObPatientenlayoutsVerfuegbarFuerItechDb() {
		List<String> labIdsKonfiguriert = ermittleLabIdsKonfiguriert();
		// The pattern has no wildcard, so LIKE matches only the exact value here.
		String sql = "SELECT LAB_ID FROM STYLES_ENTSCHEIDUNG WHERE VARIANTE LIKE 'Patientenbefund'";		
		boolean patientenLayoutsVerfuegbar = false;
		try (ResultSet rs = fuehrePreparedStatementQueryAus(Datastore.getITechConnection(), sql);) {
			while (rs.next()) {				
				String sLabIDs = rs.getString(1);
				if (!CommonHelpers.istNullOderWhitespace(sLabIDs)) {
					// LAB_ID enthält mehrere durch '|' getrennte LabIDs
					String[] labIds = sLabIDs.split("\\|");
					for (String sLabID : labIds) {
						if (labIdsKonfiguriert.contains(sLabID)) {
							patientenLayoutsVerfuegbar = true;
							break;
						}						
					}					
				}	
				// Leaves the row loop too, since one matching lab anywhere is enough.
				if (patientenLayoutsVerfuegbar) {
					break;
				}
			}			
		} catch (SQLException ex) {
			// A query error is only logged and the method reports false.
			LOG.error(ex);
		}
		return patientenLayoutsVerfuegbar;
	}

    /**
     * Ermittle die vom Benutzer konfigurierten Labore
     * 
     * @return Liste mit LabIDs
     */
	public List<String> ermittleLabIdsKonfiguriert() {
		List<String> labIdsKonfiguriert = new ArrayList<>();
		for (Config config : getAllConfigs()) {
			final String labId = config.getEinstellungen().getAnmeldung().getLabor();
			// Blank lab ids are dropped and duplicates kept once, in order of first occurrence.
			if (!CommonHelpers.istNullOderWhitespace(labId) && !labIdsKonfiguriert.contains(labId)) {
				labIdsKonfiguriert.add(labId);
			}			
		}
		return labIdsKonfiguriert;
	}

    /**
     * Lösche alle Datenupdate Daten
     * 
     * @param con Datenbankverbindung
     * @throws SQLException 
     */
	public void loescheDatenupdateDaten(Connection con) throws SQLException {
       	// The table name is inserted by formatting because identifiers cannot be bound as
       	// statement parameters. The statement runs on the caller's connection, which this method
       	// does not commit or close.
       	final String truncateTable = "TRUNCATE TABLE %s";
		try (PreparedStatement pstmt = con.prepareStatement(String.format(truncateTable, 
                ILABDB_UPDATE_DATEN_TABELLE));) {
			pstmt.execute();
		}
	}

    /**
     * Lösche Datenupdate Datensätze mit angegebenem Bereich und Ids
     * 
     * @param con Datenbankverbindung
     * @param bereich Bereich der Datensätze
     * @param ids Ids der zu löschenden Datensätze
     * @throws SQLException 
     */
	public void loescheDatenupdateDaten(Connection con, final String bereich, List<UUID> ids) throws SQLException {
		// ids must not be null. An empty list deletes nothing. A row is removed only when both
		// bereich and id match.
		for (UUID id: ids) {
       		final String deleteTable = "DELETE FROM %s WHERE %s=? AND %s=?";
			try (PreparedStatement pstmt = con.prepareStatement(String.
                    format(deleteTable, ILABDB_UPDATE_DATEN_TABELLE, 
                            ILABDB_UPDATE_DATEN_SPALTE_BEREICH, 
                            ILABDB_UPDATE_DATEN_SPALTE_ID));) {
				int index = 0;
				pstmt.setString(++index, bereich);
				pstmt.setString(++index, id.toString());
				pstmt.execute();
			}
		}
	}

    /**
     * Lösche alle Datenupdate Versions-Daten
     * 
     * @param con Datenbankverbindung
     * @throws SQLException 
     */
	public void loescheDatenupdateVersion(Connection con) throws SQLException {
       	final String truncateTable = "TRUNCATE TABLE %s";
		try (PreparedStatement pstmt = con.prepareStatement(String.format(truncateTable, ILABDB_UPDATE_VERSION_TABELLE));) {
			pstmt.execute();
		}
	}

    /**
     * Lese die vorhandenen Datenupdate Daten für den angegebenen Bereich und Unterbereich.
     * 
     * @param con Datenbankverbindung
     * @param bereich Bereich der Daten
     * @param unterbereich Unterbereich der Daten
     * @return Liste der vorhandenen Daten
     * @throws SQLException
     * @throws java.security.NoSuchAlgorithmException 
     */
	public List<UpdateAnfrageDatenVorhanden> ermittleVorhandeneUpdateDaten(
            Connection con, final String bereich, final String unterbereich) throws SQLException, NoSuchAlgorithmException {
		List<UpdateAnfrageDatenVorhanden> datenVorhandenListe = new ArrayList<>();
		try (PreparedStatement pstmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=? AND %s=?", 
                ILABDB_UPDATE_DATEN_TABELLE, 
                ILABDB_UPDATE_DATEN_SPALTE_BEREICH, 
                ILABDB_UPDATE_DATEN_SPALTE_UNTERBEREICH));) {
			int index = 0;
			pstmt.setString(++index, bereich);
			pstmt.setString(++index, unterbereich);
			try (ResultSet rs = pstmt.executeQuery();) {				
				while(rs.next()) {
					UpdateAnfrageDatenVorhanden datenVorhanden = new UpdateAnfrageDatenVorhanden();
					String id = rs.getString("ID");
					datenVorhanden.setId(id);					
					String inhaltMd5 = rs.getString("INHALT_MD5");
					datenVorhanden.setInhaltMd5(inhaltMd5);					
					String pfad = rs.getString("PFAD");
					String typ = rs.getString("TYP");
					String infoJsonMd5 = rs.getString("INFO_JSON_MD5");
					// The meta hash is built from path, type and the stored info-json hash, not
					// from the info JSON itself.
					datenVorhanden.setMetaMd5(MetadatenMd5Builder.erstelleMd5(
                            pfad, typ, infoJsonMd5));
					datenVorhandenListe.add(datenVorhanden);
				}				
			}
		}
		return datenVorhandenListe;
	}




    public void aktualisiereDatenupdateDaten(Connection con,
                                             DatenupdateDaten datenupdateDaten,
                                             boolean inhaltUnveraendert) throws SQLException, NoSuchAlgorithmException {
        //
        // Daten vorbereiten
        //

        String inhaltText = datenupdateDaten.getInhaltText();
        byte[] inhaltBytes = datenupdateDaten.getInhaltBytes();

        // The stored row must be read here, before the delete below removes it. If no row exists
        // for the ID, the content passed in is kept.
        if (inhaltUnveraendert) {
            // der Inhalt der Datenupdate-Daten ist unverändert; daher werden eventuell schon vorhandene Daten der DB
            // übernommen
            DatenupdateDaten datenupdateDatenVorhanden = ladeDatenupdateDaten(con, datenupdateDaten.getId());

            if (null != datenupdateDatenVorhanden) {
                inhaltText = datenupdateDatenVorhanden.getInhaltText();
                inhaltBytes = datenupdateDatenVorhanden.getInhaltBytes();
            }
        }

        // Text wins over bytes: the text hash is used when text is non-null, the byte hash only
        // when text is null, and null when both are null. The argument to orElse is evaluated
        // eagerly, so the byte hash is always computed, even when it is discarded.
        String inhaltMd5 = erstelleMd5(inhaltText)
                .orElse(erstelleMd5(inhaltBytes)
                        .orElse(null));

        String infoJsonMd5 = erstelleMd5(datenupdateDaten.getInfoJson()).orElse(null);

        //
        // Daten schreiben
        //

        // die vorhandenen Daten Löschen, damit keine doppelten Einträge entstehen.
        loescheDatenupdateDaten(con,
                datenupdateDaten.getBereich(),
                Arrays.asList(datenupdateDaten.getId()));

        // den Eintrag in die Tabelle UPDATE_DATEN schreiben
        try (PreparedStatement pstmt = con.prepareStatement(
                String.format(
                        "INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?)",
                        ILABDB_UPDATE_DATEN_TABELLE,
                        ILABDB_UPDATE_DATEN_SPALTE_ID,
                        ILABDB_UPDATE_DATEN_SPALTE_BEREICH,
                        ILABDB_UPDATE_DATEN_SPALTE_UNTERBEREICH,
                        ILABDB_UPDATE_DATEN_SPALTE_PFAD,
                        ILABDB_UPDATE_DATEN_SPALTE_TYP,
                        ILABDB_UPDATE_DATEN_SPALTE_INHALT_TEXT,
                        ILABDB_UPDATE_DATEN_SPALTE_INHALT_BYTES,
                        ILABDB_UPDATE_DATEN_SPALTE_INHALT_MD5,
                        ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON,
                        ILABDB_UPDATE_DATEN_SPALTE_INFO_JSON_MD5
                )
        )) {
            // The set calls must follow the column order of the INSERT; swapping two of them
            // silently stores values in the wrong columns.
            int index = 0;
            pstmt.setString(++index, datenupdateDaten.getId().toString());
            pstmt.setString(++index, datenupdateDaten.getBereich());
            pstmt.setString(++index, datenupdateDaten.getUnterbereich());
            pstmt.setString(++index, datenupdateDaten.getPfad());
            pstmt.setString(++index, datenupdateDaten.getTyp());
            pstmt.setString(++index, inhaltText);
            pstmt.setBytes(++index, inhaltBytes);
            pstmt.setString(++index, inhaltMd5);
            pstmt.setString(++index, datenupdateDaten.getInfoJson());
            pstmt.setString(++index, infoJsonMd5);

            pstmt.executeUpdate();
        }
    }

    /**
     * Returns null when no row has this ID; if several match, only the first is used.
     */
    private DatenupdateDaten ladeDatenupdateDaten(Connection con, UUID id) throws SQLException {
        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "SELECT * FROM %s WHERE %s=?",
                ILABDB_UPDATE_DATEN_TABELLE,
                ILABDB_UPDATE_DATEN_SPALTE_ID
        ))) {
            pstmt.setString(1, id.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return erstelleDatenupdateDaten(rs);
                }
            }
        }

        return null;
    }

    private DatenupdateDaten erstelleDatenupdateDaten(ResultSet rs) throws SQLException {
        DatenupdateDaten datenupdateDaten = new DatenupdateDaten();
        datenupdateDaten.setId(UUID.fromString(rs.getString("ID")));
        datenupdateDaten.setBereich(rs.getString("BEREICH"));
        datenupdateDaten.setUnterbereich(rs.getString("UNTERBEREICH"));
        datenupdateDaten.setPfad(rs.getString("PFAD"));
        datenupdateDaten.setTyp(rs.getString("TYP"));
        datenupdateDaten.setInhaltText(rs.getString("INHALT_TEXT"));
        datenupdateDaten.setInhaltBytes(rs.getBytes("INHALT_BYTES"));
        datenupdateDaten.setInhaltMd5(rs.getString("INHALT_MD5"));
        datenupdateDaten.setInfoJson(rs.getString("INFO_JSON"));
        datenupdateDaten.setInfoJsonMd5(rs.getString("INFO_JSON_MD5"));
        return datenupdateDaten;
    }

    public List<DatenupdateVersion> ermittleDatenupdateVersionen(Map<String, List<String>> bereichUnterbereicheMap)
    throws SQLException {
        List<DatenupdateVersion> datenupdateVersionen = new ArrayList<>();

        List<String> bereichUnterbereicheSqlListe = new ArrayList<>();
        // Insertion order must be kept because the values are bound later in the same order in
        // which the OR clauses are built. A plain HashMap could bind the values of one BEREICH to
        // the placeholders of another.
        Map<String, List<String>> werteVerwenden = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : bereichUnterbereicheMap.entrySet()) {
            String bereich = entry.getKey();
            List<String> unterbereiche = entry.getValue();

            // Skipped entries add neither a clause nor values, so the placeholders and the bound
            // values stay in step.
            if (null == bereich || null == unterbereiche) {
                continue;
            }

            // One placeholder per sub-area. For example, 3 sub-areas give "BEREICH=? AND
            // UNTERBEREICH IN (?,?,?)", which takes 4 bound values.
            String unterbereicheSql = String.join(",", Collections.nCopies(unterbereiche.size(), "?"));
            String bereichUnterbereicheSql =
                    String.format("%s=? AND %s IN (%s)",
                            ILABDB_UPDATE_VERSION_SPALTE_BEREICH,
                            ILABDB_UPDATE_VERSION_SPALTE_UNTERBEREICH,
                            unterbereicheSql);

            bereichUnterbereicheSqlListe.add(bereichUnterbereicheSql);
            werteVerwenden.put(bereich, unterbereiche);
        }

        // Needs at least one usable entry with a non-empty list. Otherwise the WHERE clause or the
        // IN list is empty and the statement is not valid SQL.
        String whereSql = String.join(" OR ", bereichUnterbereicheSqlListe);

        // Each call opens its own connection, which is closed together with the statement.
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s ORDER BY %s, %s",
                     ILABDB_UPDATE_VERSION_TABELLE,
                     whereSql,
                     ILABDB_UPDATE_VERSION_SPALTE_BEREICH,
                     ILABDB_UPDATE_VERSION_SPALTE_UNTERBEREICH))) {
            // Binding order per entry: first the BEREICH, then each UNTERBEREICH in list order,
            // exactly as the clause above lists them.
            int index = 0;
            for (Map.Entry<String, List<String>> werteEntry : werteVerwenden.entrySet()) {
                String bereich = werteEntry.getKey();
                List<String> unterbereiche = werteEntry.getValue();

                pstmt.setString(++index, bereich);

                for (String unterbereich : unterbereiche) {
                    pstmt.setString(++index, unterbereich);
                }
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    datenupdateVersionen.add(erstelleDatenupdateVersion(rs));
                }
            }
        }

        return datenupdateVersionen;
    }

    private DatenupdateVersion erstelleDatenupdateVersion(ResultSet rs) throws SQLException {
        DatenupdateVersion datenupdateVersion = new DatenupdateVersion();
        datenupdateVersion.setBereich(rs.getString("BEREICH"));
        datenupdateVersion.setUnterbereich(rs.getString("UNTERBEREICH"));
        datenupdateVersion.setVersion(rs.getString("VERSION"));
        return datenupdateVersion;
    }

    public void aktualisiereDatenupdateVersion(Connection con,
                                               String bereich,
                                               String unterbereich,
                                               String version) throws SQLException {
        // The delete plus insert leaves one row per BEREICH/UNTERBEREICH pair from this method.
        // Between the two statements the pair has no row unless the caller's connection groups
        // them in one transaction.
        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "DELETE FROM %s WHERE %s=? AND %s=?",
                ILABDB_UPDATE_VERSION_TABELLE,
                ILABDB_UPDATE_VERSION_SPALTE_BEREICH,
                ILABDB_UPDATE_VERSION_SPALTE_UNTERBEREICH
        ))) {
            int index = 0;
            pstmt.setString(++index, bereich);
            pstmt.setString(++index, unterbereich);

            pstmt.executeUpdate();
        }

        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "INSERT INTO %s (%s,%s,%s) " +
                        "VALUES (?,?,?)",
                ILABDB_UPDATE_VERSION_TABELLE,
                ILABDB_UPDATE_VERSION_SPALTE_BEREICH,
                ILABDB_UPDATE_VERSION_SPALTE_UNTERBEREICH,
                ILABDB_UPDATE_VERSION_SPALTE_VERSION
        ))) {
            int index = 0;
            pstmt.setString(++index, bereich);
            pstmt.setString(++index, unterbereich);
            pstmt.setString(++index, version);

            pstmt.executeUpdate();
        }
    }

    /**
     * A null input gives an empty result instead of a hash. Text is hashed as UTF-8 bytes, so
     * equal content yields the same hash as the byte variant.
     */
    private Optional<String> erstelleMd5(String inhalt) throws NoSuchAlgorithmException {
        if (null == inhalt) {
            return Optional.empty();
        }

        return erstelleMd5(inhalt.getBytes(StandardCharsets.UTF_8));
    }

    private Optional<String> erstelleMd5(byte[] bytes) throws NoSuchAlgorithmException {
        if (null == bytes) {
            return Optional.empty();
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);

        // An MD5 digest is 16 bytes, which gives 32 hex characters.
        String md5 = CommonHelpers.konvertiereZuHex(md.digest(), false);
        return Optional.of(md5);
    }

    /**
     * Certificates are loaded once and the same list is handed to every lab. SQL errors are only
     * logged, so the result may be partial or empty rather than an exception.
     */
    public List<Labordefinition> ladeLabordefinitionenAusItechDb() {
        // Zertifikate laden
        List<IlabserverCertificate> certificates = ladeIlabserverCertificates();

        // Labordefinitionen laden
        List<Labordefinition> labordefinitionen = new ArrayList<>();
        try (ResultSet rs = QueryBuilder
                .erstelleQuery(dbItechConnection)
                .mitTabelle("Labs")
                .fuehreSelectQueryAus()) {
            while (rs.next()) {
                Lab lab = Lab.vonResultSet(rs);
                // Rows that Lab.vonResultSet cannot turn into a lab are skipped.
                if (null != lab) {
                    labordefinitionen.add(new Labordefinition(lab, certificates));
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex);
        }

        return labordefinitionen;
    }

    @Deprecated
    private List<IlabserverCertificate> ladeIlabserverCertificates() {
        List<IlabserverCertificate> certificates = new ArrayList<>();

        // As above, errors are logged and whatever was read so far is returned.
        try (ResultSet rs = QueryBuilder
                .erstelleQuery(dbItechConnection)
                .mitTabelle("Ilabserver_Certificates")
                .fuehreSelectQueryAus()) {
            while (rs.next()) {
                IlabserverCertificate certificate = IlabserverCertificate.vonResultSet(rs);
                if (null != certificate) {
                    certificates.add(certificate);
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex);
        }

        return certificates;
    }

    public List<String> ermittleJavaVerzeichnisseVerwendet(int verwendetInnerhalbTage)
    throws SQLException {
        List<String> verzeichnisseVerwendet = new ArrayList<>();

        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s>=?",
                     ILABDB_JAVAVERZEICHNIS_TABELLE,
                     ILABDB_JAVAVERZEICHNIS_SPALTE_VERWENDET
             ))) {
            int index = 0;
            // The cutoff is now minus the given days and is inclusive. For example, 30 returns
            // directories used within the last 30 days; 0 only matches timestamps not before now.
            pstmt.setTimestamp(++index, Timestamp.from(Instant.now().minus(verwendetInnerhalbTage, ChronoUnit.DAYS)));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Javaverzeichnis javaverzeichnis = Javaverzeichnis.erstelleVonResultSet(rs);
                    verzeichnisseVerwendet.add(javaverzeichnis.getVerzeichnis());
                }
            }
        }

        return verzeichnisseVerwendet;
    }

    public Javaverzeichnis ladeJavaVerzeichnisVerwendet(String verzeichnis)
    throws SQLException {
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s=?",
                     ILABDB_JAVAVERZEICHNIS_TABELLE,
                     ILABDB_JAVAVERZEICHNIS_SPALTE_VERZEICHNIS
             ))) {
            int index = 0;
            pstmt.setString(++index, verzeichnis);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Only the first matching row is read; null when the directory is unknown.
                if (rs.next()) {
                    return Javaverzeichnis.erstelleVonResultSet(rs);
                }
            }
        }

        return null;
    }

    public void setzeJavaVerzeichnisVerwendet(String verzeichnis)
    throws SQLException {
        // One timestamp is taken so that update and insert store the same value.
        Timestamp verwendet = Timestamp.from(Instant.now());

        // MERGE aktualisiert einen schon vorhandenen Eintrag oder legt ihn neu an
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "MERGE INTO %s USING SYSIBM.SYSDUMMY1 ON %s=?\r\n" +
                             "WHEN MATCHED THEN\r\n" +
                             "  UPDATE SET %s=?\r\n" +
                             "WHEN NOT MATCHED THEN\r\n" +
                             "  INSERT (%s, %s)\r\n" +
                             "  VALUES (?, ?)",
                     ILABDB_JAVAVERZEICHNIS_TABELLE,
                     ILABDB_JAVAVERZEICHNIS_SPALTE_VERZEICHNIS,
                     ILABDB_JAVAVERZEICHNIS_SPALTE_VERWENDET,
                     ILABDB_JAVAVERZEICHNIS_SPALTE_VERZEICHNIS, ILABDB_JAVAVERZEICHNIS_SPALTE_VERWENDET))) {
            // Four values are bound: the match key, the new VERWENDET for an existing row, and the
            // two insert values for a new row.
            int index = 0;
            pstmt.setString(++index, verzeichnis);
            pstmt.setTimestamp(++index, verwendet);
            pstmt.setString(++index, verzeichnis);
            pstmt.setTimestamp(++index, verwendet);

            pstmt.executeUpdate();
        }
    }






	// placeholder key material


	public void bereinigeJavaVerzeichnisVerwendet(int dbEintraegeLoeschenNachTagen, List<String> verzeichnisseVorhanden) throws SQLException {

		String verzeichnislisteSql = "";
		if (!verzeichnisseVorhanden.isEmpty()) {
			// The placeholder list is only built for a non-empty list, since "NOT IN ()" is
			// invalid SQL. With no directories given, every entry older than the cutoff is
			// deleted.
			verzeichnislisteSql = String.format(" AND %s NOT IN (%s)", ILABDB_JAVAVERZEICHNIS_SPALTE_VERZEICHNIS,
					String.join(",", Collections.nCopies(verzeichnisseVorhanden.size(), "?")));
		}

		try (Connection con = getNewILabDBConnection();
		     PreparedStatement pstmt = con.prepareStatement(String.format("DELETE FROM %s WHERE %s<?%s", ILABDB_JAVAVERZEICHNIS_TABELLE, ILABDB_JAVAVERZEICHNIS_SPALTE_VERWENDET, verzeichnislisteSql))) {

			// Parameter 1 is always the cutoff. Directory values follow from 2 onward, in the same
			// order as the placeholders.
			int index = 0;
			index++;
			// With 30 days, rows whose VERWENDET lies more than 30 days before now are deleted.
			pstmt.setTimestamp(index, Timestamp.from(Instant.now().minus(dbEintraegeLoeschenNachTagen, ChronoUnit.DAYS)));
			if (!verzeichnislisteSql.isEmpty()) {
				for (String verzeichnisVorhanden : verzeichnisseVorhanden) {
					index++;
					pstmt.setString(index, verzeichnisVorhanden);
				}
			}
			pstmt.executeUpdate();
		}
	}

	public static byte[] verschluesseleCredential(final String inhalt, final int configId, final String typ) {
		// The password combines the encoded key, configId and typ. Decryption only works with the
		// same configId and typ.
		return VerschluesselungHelper.verschluesseleString(inhalt, Base64.getEncoder().encodeToString(CREDENTIAL_KEY) + configId + typ);
	}

	public static byte[] entschluesseleCredential(final byte[] inhalt, final int configId, final String typ) {
		return VerschluesselungHelper.entschluesseleBytes(inhalt, Base64.getEncoder().encodeToString(CREDENTIAL_KEY) + configId + typ);
	}


	private Path ermittleIlabDbInitPfad() {
		// A "db/ilabdb_init.dat" beside the process's current directory takes precedence over the
		// configured database directory.
		Path pfadDefault = Paths.get("db").resolve(ILABDB_INIT_DATEINAME);
		if (Files.exists(pfadDefault))
			return pfadDefault;
		return ermittleDatenbankverzeichnis().resolve(ILABDB_INIT_DATEINAME);
	}

	public static Path ermittleDatenbankverzeichnis() {
		if (null == einstellungenLokal) {
			ladeEinstellungenLokal();
		}
		// A null or blank setting falls back to "db", resolved against the working directory.
		String databasePath = CommonHelpers.defaultwertWennNullOderWhitespace(einstellungenLokal.getDatabasePath(), "db").trim(); // default = ./db
		return ermittleArbeitsverzeichnis(databasePath);
	}


	public static Path ermittleTempverzeichnis() {
		return ermittleArbeitsverzeichnis(VERZEICHNIS_TEMP);
	}

	/**
	 * @return Das Arbeitsverzeichnis der Anwendung
	 */
	public static Path ermittleArbeitsverzeichnis() {
		return ermittleArbeitsverzeichnis((Path) null);
	}

	/**
	 * @param relativerOderAbsoluterPfad Relativer oder absoluter Pfad zu ermittelnden Pfad
	 * @return Pfad kombiniert aus Arbeitsverzeichnis und relativem oder absolutem Pfad
	 */
	public static Path ermittleArbeitsverzeichnis(@Nullable String relativerOderAbsoluterPfad) {
		return ermittleArbeitsverzeichnis(CommonHelpers.istNullOderLeer(relativerOderAbsoluterPfad) ? null : Paths.get(relativerOderAbsoluterPfad));
	}

	/**
	 * @param relativerOderAbsoluterPfad Relativer oder absoluter Pfad zu ermittelnden Pfad
	 * @return Pfad kombiniert aus Arbeitsverzeichnis und relativem oder absolutem Pfad
	 */
	public static Path ermittleArbeitsverzeichnis(@Nullable Path relativerOderAbsoluterPfad) {

		if (null == einstellungenInstallation) {
			ladeEinstellungenInstallation();
		}

		Path arbeitsverzeichnis = Paths.get("."); // default
		String workingDirectory = einstellungenInstallation.getWorkingDirectory();
		if (!CommonHelpers.istNullOderWhitespace(workingDirectory)) {
			arbeitsverzeichnis = Paths.get(workingDirectory.trim());
		}

		if (null != relativerOderAbsoluterPfad) {
			if (relativerOderAbsoluterPfad.isAbsolute()) {
				// An absolute path replaces the working directory entirely.
				arbeitsverzeichnis = relativerOderAbsoluterPfad;
			} else {
				arbeitsverzeichnis = arbeitsverzeichnis.resolve(relativerOderAbsoluterPfad);
			}
		}

		arbeitsverzeichnis = arbeitsverzeichnis.normalize(); // den Pfad normalisieren, um nacheinander folgende . und ../ zu entfernen
		// Normalizing "." yields an empty path, so it is mapped back to "." for callers.
		if (Paths.get("").equals(arbeitsverzeichnis)) {
			arbeitsverzeichnis = Paths.get(".");
		}

		return arbeitsverzeichnis;
	}


	private static void ladeEinstellungenInstallation() {

		// Looked up relative to the process's current directory, because this file defines the
		// working directory itself.
		Path einstellungenInstallationDatei = Paths.get(EINSTELLUNGEN_INSTALLATION_DATEINAME);
		if (Files.exists(einstellungenInstallationDatei)) {
			// Installationseinstellungen laden
			try {
				einstellungenInstallation = EinstellungenInstallation.vonJson(Helpers.fileReadAllText(einstellungenInstallationDatei.toString()));
			} catch (Exception e) {
				// A malformed file is only logged; defaults apply, so the working directory
				// becomes ".".
				einstellungenInstallation = new EinstellungenInstallation();
				LOG.error(e);
			}
		} else {
			einstellungenInstallation = new EinstellungenInstallation();
		}
	}

}
