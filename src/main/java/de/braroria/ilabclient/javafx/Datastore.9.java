package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Abrufprotokoll;
import de.braroria.ilabclient.javafx.datenstrukturen.AbrufprotokollDetails;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.updates.DBUpdate;
import de.braroria.ilabclient.javafx.updates.DBUpdateListe;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

	private static final Logger LOG = LogManager.getLogger();
	/**
	 * Dateiname für die {@link EinstellungenLokal}.
	 */
	private static final String EINSTELLUNGEN_LOKAL_DATEINAME = CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem() + "-settings.json";
	/**
	 * Lokal auf dem Arbeitsrechner des Benutzers gespeicherte
	 * Einstellungen für diese Applikation.
	 */
	private static EinstellungenLokal einstellungenLokal;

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
			if (Boolean.FALSE == einstellungenLokal.getAutomaticDataUpdatesDisabled()) {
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
			aktualisiereDBStrukturen(conIlabClient, "iLabClient", conIlabDb, "iLabDB", false);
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
}
