package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.Hit;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.AnwendungsstatusSchluessel;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.UpdatesucheJson;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientLabordefinitionInfoJson;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.Lab;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.VerschluesselungHelper;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private Config selectedConfig = null;

    /**
     * Static, so the current user is shared by all Datastore instances.
     */
    private static User user = null;

    private static Connection dbItechConnection = null;
    private static BasicDataSource dbIlabDBDataSource = null;
    private static BasicDataSource dbIlabClientDataSource = null;
    private static final Properties DB_ILABDB_PROPERTIES = new Properties();
    private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();
    private static String dbIlabClientJDBCUrl;
    private static String dbIlabDBJDBCUrl;

    /**
     * Copy-on-write lists: iteration works on a snapshot and never throws
     * ConcurrentModificationException, at the cost of a copy on every write.
     */
    private final List<Client> clientsList = new CopyOnWriteArrayList<>();
    private List<Config> configsList = new CopyOnWriteArrayList<>();
    private final List<User> usersList = new CopyOnWriteArrayList<>();

    private final List<Hit> hitsList = new CopyOnWriteArrayList<>();

    private static DatabaseKeyStore databaseKeyStore;

    private final LabordefinitionVerwaltung labordefinitionVerwaltung = new LabordefinitionVerwaltung(this);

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
    public void leereLaborderfinitionenFuerUnittest() {
        labordefinitionVerwaltung.leereLaborderfinitionenFuerUnittest();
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
        if ("~demo".equalsIgnoreCase(benutzer)) {
            for (Config config : configsList) {
                // The demo user sees every config as a copy renamed by kopiereConfigFuerDemo, so
                // the plain name and the "~" name both match; "abc" and "~abc" both find config
                // "abc".
                if (config.getConfigname().equals(configName) || ("~" + config.getConfigname()).equals(configName)) {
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
        if ("~demo".equalsIgnoreCase(benutzer.getBenutzer())) {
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
            demoConfig.setConfigname("~" + (demoConfig.getConfigname() == null ? "" : demoConfig.getConfigname()));
        }
        demoConfig.setBenutzer("~demo");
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
                Labordefinition lab = getInstance().getLabordefinition(
                        config.getEinstellungen().getAnmeldung().getLabor().trim());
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
        case "iLabDB":
            return dbIlabDBDataSource.getConnection();
        case "iLabClient":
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
                if ("default".equalsIgnoreCase(user.getBenutzer())) {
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

    private void fuegeBenutzerZuDBHinzu(User users) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder.erstelleQuery(con).mitTabelle("Users")
                    .setzeFeldAufWert("USERID", users.getUserID())
                    .setzeFeldAufWert("BENUTZER", users.getBenutzer())
                    .setzeFeldAufWert("HASH", users.getHash())
                    .setzeFeldAufWert("NAME", users.getName())
                    .setzeFeldAufWert("PARAMS", users.getParams())
                    .setzeFeldAufWert("PASSWORD", users.getPassword())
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

}
