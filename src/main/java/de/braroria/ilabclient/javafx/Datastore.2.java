package de.braroria.ilabclient.javafx;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.AgentDbNutzerAngelegt;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyZertifikatToolsAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.datenuebertragung.ServerschnittstelleBasis;
import de.braroria.ilabclient.javafx.stubs.DataSourceStub;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.keystore.AgentKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.AgentTrustStore;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostTrustStore;
import de.braroria.ilabclient.javafx.tools.keystore.KeyStorePasswortEingabe;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static DatastoreTask task = null;

    private static BasicDataSource dbIlabDBDataSource = null;

    // Passwort des Datenbank-Nutzers "host" (Master)
    private static char[] dbHostNutzerPassword;

    /**
     * For example, the application name "x" gives "x-settings.json".
     */
    private static final String EINSTELLUNGEN_LOKAL_DATEINAME = CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem() + "-settings.json";
    // Map mit allen übergebenen Argumenten
    private static Map<String, Object> argumenteMap = new HashMap<>();

    /**
     * Default port, overwritten when masterURL contains a port.
     */
    private static int dbPort = 52001;

    private static final Properties DB_ITECH_PROPERTIES = new Properties();
    private static final Properties DB_ILABDB_PROPERTIES = new Properties();
    private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();
    private static String dbIlabClientJDBCUrl;
    private static String dbIlabDBJDBCUrl;

    // Statisches Objekt, damit zu jeder Zeit (lokal und remote) die Einstellungen verfügbar sind.
    private static EinstellungenLokal einstellungenLokal;

    private static DatabaseKeyStore databaseKeyStore;

    // Ob Master/Slave-Konfiguration genutzt werden soll
    private static boolean masterSlaveAktiv;

    // Ob diese Instanz der Master ist
    private static boolean master;

    // URL des Masters, zu dem sich jede Slave-Instanz verbinden muss
    private static String masterURL = null;
    // Hostname des Masters, um dahin Verbindung aufzubauen
    // (abgespaltet von masterURL)
    private static String masterHost = null;

    private final HostKeyStore hostKeystore;
    private final HostTrustStore hostTruststore;
    private final AgentKeyStore agentKeystore;
    private final AgentTrustStore agentTruststore;

    private ProxySelector proxySelector = null;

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
        if (Datastore.argumenteMap.containsKey("adresseMaster") || Datastore.argumenteMap.containsKey("master")) {
            masterSlaveAktiv = true;
        }
        masterURL = einstellungenLokal.getMasterURL();
        if (Datastore.argumenteMap.containsKey("adresseMaster") && Datastore.argumenteMap.get("adresseMaster") != null) {
            masterURL = (String) Datastore.argumenteMap.get("adresseMaster");
        }
        master = einstellungenLokal.isMaster();
        if (Datastore.argumenteMap.containsKey("master")) {
            master = (Boolean) Datastore.argumenteMap.get("master");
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
        Path hostVerzeichnis = ermittleArbeitsverzeichnis("host");
        Path agentVerzeichnis = ermittleArbeitsverzeichnis("agent");
        // The database keystore is built first because the host keystore receives it; each
        // truststore likewise needs its keystore.
        databaseKeyStore = new DatabaseKeyStore(datenbankverzeichnis.resolve("database-keystore.p12"), KeyStorePasswortEingabe.mitEingabe("database-keystore.p12"));
        hostKeystore = new HostKeyStore(hostVerzeichnis.resolve("host-keystore.p12"), KeyStorePasswortEingabe.mitEingabe("host-keystore.p12"), databaseKeyStore);
        hostTruststore = new HostTrustStore(hostVerzeichnis.resolve("host-truststore.p12"), hostKeystore);
        agentKeystore = new AgentKeyStore(agentVerzeichnis.resolve("agent-keystore.p12"), KeyStorePasswortEingabe.mitEingabe("agent-keystore.p12"));
        agentTruststore = new AgentTrustStore(agentVerzeichnis.resolve("agent-truststore.p12"), agentKeystore);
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
            protokolliereJdbcVerbindung("iLabClient", dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
            protokolliereJdbcVerbindung("iLabDB", dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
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

}
