package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.common.datenstrukturen.VersionInfo;
import de.braroria.ilabclient.common.tools.VersionInfoHelper;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.nachrichten.Kommunikationspartner;
import de.braroria.ilabclient.javafx.nachrichten.NachrichtAusnahme;
import de.braroria.ilabclient.javafx.nachrichten.StatusNachricht;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabclient.javafx.updates.initial.DBInitialisierung;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.derby.iapi.error.StandardException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Der Datastore verbindet mit den Datenbanken.
 */
public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static boolean ohneItechDb = true;
    private static User user = null;
    private static Connection dbItechConnection = null;
    private static Connection dbIlabDBslaveBefundlisteLadenConnection = null;
    private static BasicDataSource dbIlabDBDataSource = null;
    private static BasicDataSource dbIlabClientDataSource = null;
    private static int dbPort = 52001;
    private static boolean datenbankenErstellenWennNichtVorhanden = true;

    private static final Properties DB_ITECH_PROPERTIES = new Properties();
    private static final Properties DB_ILABDB_PROPERTIES = new Properties();
    private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();

    private static String dbIlabClientJDBCUrl;
    private static String dbITechJDBCUrl;
    private static String dbIlabDBJDBCUrl;
    private static DatabaseKeyStore databaseKeyStore;

    private static boolean masterSlaveAktiv;
    private static boolean master;
    private static String masterHost = null;
    private static boolean beenden = false;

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
                    List<String> dbNamen = Arrays.asList("iLabDB", "iLabClient");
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
                            // reported as a creation failure for that database name.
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

                    pruefeDbVerbindung("iLabDB");
                    pruefeDbVerbindung("iLabClient");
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
                                erstelleFehlermeldungDBStarten(e, "iLabDB"));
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
                            erstelleFehlermeldungDBStarten(e, "iTech"));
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
        if ("iLabClient".equals(dbName)) {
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
            if (Features.isDevelop()) {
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

    private ProxySelector proxySelector = null;

    public ProxySelector getProxySelector() {
        return proxySelector;
    }

    private StatusNachricht neueBefundeVorhandenNachricht = null;

    /**
     * Bundles calls into a single delayed message. While one is pending, further calls start no
     * thread. The field is cleared only after a successful send, so if sending fails, later calls
     * also send nothing.
     */
    public void sendeNeueBefundeVorhandenNachrichtSpaeter() {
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
                    neueBefundeVorhandenNachricht.setSender(new Kommunikationspartner(Kommunikationspartner.Typ.DATASTORE, null));
                    neueBefundeVorhandenNachricht.setEmpfaenger(new Kommunikationspartner(Kommunikationspartner.Typ.GUI, null));
                    neueBefundeVorhandenNachricht.setNeueBefundeVorhanden(true);
                    try {
                        neueBefundeVorhandenNachricht.sendeNachricht();
                        neueBefundeVorhandenNachricht = null;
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

}
