package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyZertifikatToolsAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.tools.DerbyZertifikatTools;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.tools.keystore.AgentKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.AgentTrustStore;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostKeyStore;
import de.braroria.ilabclient.javafx.tools.keystore.HostTrustStore;
import de.braroria.ilabclient.javafx.ui.Main;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.jdbc.ClientDriver;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Managed Lifecycle und Zugriff auf den Datastore.
 */
public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static char[] dbHostNutzerPassword = null;
    private static int dbPort = 52001;
    private NetworkServerControl networkServerControl;
    private static String dbIlabClientJDBCUrl;
    private static String dbITechJDBCUrl;
    private static String dbIlabDBJDBCUrl;
    private static EinstellungenLokal einstellungenLokal;
    private static DatabaseKeyStore databaseKeyStore;
    private static boolean dbNeuVerschluesseln = false;
    private static boolean dbNeuVerschluesselnManuell = false;
    private static boolean masterSlaveAktiv = false;
    private static boolean master;

    private static String masterHost = null;
    private final HostKeyStore hostKeystore;
    private final HostTrustStore hostTruststore;
    private final AgentKeyStore agentKeystore;
    private final AgentTrustStore agentTruststore;

    private enum DerbyTlsModus {
        NONE,
        BASIC,
        PEER_AUTHENTICATION_SERVERCERT,
        PEER_AUTHENTICATION_SERVERCERT_CLIENTCERT
    }

    private static final DerbyTlsModus TLS_MODUS = DerbyTlsModus.BASIC;

    /**
     * Initialisiere JDBC-Verbindungen.
     */
    private void initialisiereJdbc() {
        // Datenbankverbindungen werden nur am Master hergestellt
        if (!masterSlaveAktiv || master) {
            // Verbindungsstrings mit Schlüssel erzeugen
            try {
                dbIlabClientJDBCUrl = erstelleJdbcUrlMitSchluessel("iLabClient");
                dbITechJDBCUrl = erstelleJdbcUrlMitSchluessel("iTech");
                dbIlabDBJDBCUrl = erstelleJdbcUrlMitSchluessel("iLabDB");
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
                dbIlabClientJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + "iLabClient"
                        + sslParameter;
                dbITechJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + "iTech"
                        + sslParameter;
                dbIlabDBJDBCUrl = "jdbc:derby://" + masterHost + ":" + dbPort + "/" + "iLabDB"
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
            if (!databaseKeyStore.pruefeObEncryptionKeyVorhanden("iLabClient")) {
                ilabClientNeuVerschluesseln = DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;
            }

            if (!databaseKeyStore.pruefeObEncryptionKeyVorhanden("iLabDB")) {
                ilabDbNeuVerschluesseln = DatenbankNeuverschluesselung.NeuVerschluesseln.ENCRYPTIONKEY_GENERIERT;
            }
        }

        // Neuverschlüsselung der einzelnen Datenbanken durchführen
        // (für iTech: Neuverschlüsselung bisher nicht unterstützt)
        boolean neuVerschluesselt = false;
        List<String> fehlgeschlagenFuerDatenbanken = new ArrayList<>();
        if (DatenbankNeuverschluesselung
                .pruefeObNeuVerschluesseltWerdenSoll("iLabClient", ilabClientNeuVerschluesseln)) {
            if (DatenbankNeuverschluesselung.verschluesseleNeu("iLabClient", ilabClientNeuVerschluesseln)) {
                neuVerschluesselt = true;
            } else {
                fehlgeschlagenFuerDatenbanken.add("iLabClient");
            }
            updateTaskMessage(I18nKey.DATASTORE_STATUS_INITIALISIERE.getMeldung());
        }
        if (DatenbankNeuverschluesselung
                .pruefeObNeuVerschluesseltWerdenSoll("iLabDB", ilabDbNeuVerschluesseln)) {
            if (DatenbankNeuverschluesselung.verschluesseleNeu("iLabDB", ilabDbNeuVerschluesseln)) {
                neuVerschluesselt = true;
            } else {
                fehlgeschlagenFuerDatenbanken.add("iLabDB");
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
}
