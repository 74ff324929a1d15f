package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.IlabserverCertificate;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.Lab;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ITechLabsSettings;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings (
    { "ClassWithTooManyFields", "ClassWithTooManyMethods", "OverlyComplexClass" }
)
public class Datastore {

    private static final Logger LOG = LogManager.getLogger ();

    /**
     * Aktuell gewählte Konfiguration; {@code null}, solange keine gewählt ist.
     */
    private Config selectedConfig = null;

    // Static, so the logged-in user is shared by all Datastore instances.
    private static User user = null;

    // Shared by all instances and used by the lab loaders and the layout import, which neither
    // open nor close it.
    private static Connection dbItechConnection = null;

    @Deprecated
    private final Map<String, ITechLabsSettings> labsSettingsMap = new ConcurrentHashMap<> ();

    /**
     * Per Argument übergebene Werte, z. B. die Konfiguration.
     */
    private static Map<String, Object> argumenteMap = new HashMap<> ();

    // Copy-on-write lets readers iterate while a reload changes the list, without
    // ConcurrentModificationException.
    private final List<Client> clientsList = new CopyOnWriteArrayList<> ();
    // Not final, because ladeAbrufkonfigurationen replaces the whole list instead of editing it. A
    // caller still iterating the old list keeps its copy-on-write snapshot.
    private List<Config> configsList = new CopyOnWriteArrayList<> ();
    private final List<User> usersList = new CopyOnWriteArrayList<> ();
    @Deprecated
    private final List<Lab> labsList = new CopyOnWriteArrayList<> ();
    @Deprecated
    private final List<IlabserverCertificate> ilabserverCertificatesList = new CopyOnWriteArrayList<> ();

    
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
                Lab labs = Lab.vonResultSet (rs);

                if (labs != null) {
                    labsList.add (labs);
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
                IlabserverCertificate ilabserverCertificates =
                        IlabserverCertificate.vonResultSet (rs);

                if (ilabserverCertificates != null) {
                    ilabserverCertificatesList.add (ilabserverCertificates);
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
                    pstmt.setString (3, "Kumulativansicht");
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
                    User users = User.vonResultSet (rs);

                    if (users != null) {
                        usersList.add (users);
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
        adminUser.setBenutzer("admin");
        adminUser.setName("Administrator");
        adminUser.setPassword("");
        adminUser.setParams("111111111111111111");
        adminUser.setHash("6D896B6D690FA5A2172FCF84647EA45C");
        defaultBenutzerListe.add (adminUser);
            
        // Default-Benutzer
        User defaultUser = new User();
        defaultUser.setUserID(2L);
        defaultUser.setBenutzer("default");
        defaultUser.setName("Standardbenutzer");
        defaultUser.setPassword("");
        defaultUser.setParams("111111111111111111");
        defaultUser.setHash("8EBE4C15378CA435D8DFB4563B12E9DE");
        defaultBenutzerListe.add (defaultUser);
                
        // Demo-Benutzer
        User demoUser = new User();
        demoUser.setUserID(3L);
        demoUser.setBenutzer("~demo");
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
        if (configName == null && argumenteMap.containsKey ("konfiguration")) {
            configName = (String) argumenteMap.get ("konfiguration");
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
                    || "~demo".equalsIgnoreCase (user.getBenutzer ())) {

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
                        || ("~demo".equalsIgnoreCase
                                        (user.getBenutzer ())
                                && ("~" + config.getConfigname ()).equals (configName))) {

                    // Demo-Benutzer: gewählter Name darf das Präfix "~" tragen
                    configGewaehlt = config;
                    break;
                }
            }
        }

        // selectedConfig stays null when no config qualifies.
        if (configGewaehlt != null
                && "~demo".equalsIgnoreCase (user.getBenutzer ())) {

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
            benutzer = "default";
        }

        // A local reference is kept so the loop and the get(0) fallback both work on one snapshot,
        // even if ladeAbrufkonfigurationen swaps the field meanwhile.
        List <Config> configsList = this.configsList;
        for (Config config : configsList) {

            if (CommonHelpers.beginntMit ('!', config.getConfigname ())) {
                if (ersteDefaultConfigAllerBenutzer == null) {
                    ersteDefaultConfigAllerBenutzer = config;
                    break;  // Bedingung zuerst ein "!"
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
}
