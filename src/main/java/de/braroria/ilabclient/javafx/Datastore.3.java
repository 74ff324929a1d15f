package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.Anwendungsstatus;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.AnwendungsstatusSchluessel;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatenupdateSchnittstelleAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.VerschluesselungAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabDbInitStatusJson;
import de.braroria.ilabclient.javafx.datenuebertragung.IlabClientDatenUpdateVerarbeitung;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.VerschluesselungHelper;
import de.braroria.ilabclient.javafx.tools.keystore.DatabaseKeyStore;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.HybridOutputStream;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.UpdateVersionHelper;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

	private static final Logger LOG = LogManager.getLogger();

	private static DatabaseKeyStore databaseKeyStore;

	private static DatastoreNachrichtenEmpfaenger nachrichtenEmpfaenger = null;

	private ProxySelector proxySelector = null;

	private String proxyUserAnmeldedialog = null;
	private String proxyPasswordAnmeldedialog = null;
	private String firewallUserAnmeldedialog = null;
	private String firewallPasswordAnmeldedialog = null;

	/**
	 * Signalisiert, ob die Datenbank für den Export verwendet wird; dann werden keine Datenupdates initialisiert.
	 */
	private static boolean fuerItechExport = false;

	private static enum IlabDbInitImportModus {
		NICHT_IMPORTIEREN,
		IMPORTIEREN,
		IMPORTIEREN_WENN_VERAENDERT
	}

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
			try (PreparedStatement pstmt = con.prepareStatement(String.format("SELECT COUNT(%s) FROM %s", "ID", "UPDATE_DATEN"))) {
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
	public static final byte[] ILABDB_INIT_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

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

}
