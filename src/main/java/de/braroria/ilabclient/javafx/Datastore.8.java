package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

	private static final Logger LOG = LogManager.getLogger();
	private static boolean ohneItechDb = true;

	private static Connection dbItechConnection=null;
	private static Connection dbIlabDBslaveBefundlisteLadenConnection = null;

	private static BasicDataSource dbIlabDBDataSource = null;

	private static BasicDataSource dbIlabClientDataSource = null;

	private static final String EINSTELLUNGEN_LOKAL_DATEINAME = CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem()
			+"-settings.json";
	private static final Properties DB_ITECH_PROPERTIES = new Properties();
	private static final Properties DB_ILABDB_PROPERTIES = new Properties();
	private static final Properties DB_ILABCLIENT_PROPERTIES = new Properties();
	private static String dbIlabClientJDBCUrl;
	private static String dbITechJDBCUrl;
	private static String dbIlabDBJDBCUrl;

	private static EinstellungenLokal einstellungenLokal;

	private static boolean masterSlaveAktiv;
	private static boolean master;

	private static boolean wurdeBeendet=false;

	private static DatastoreNachrichtenEmpfaenger nachrichtenEmpfaenger = null;

	private static Datastore instance=null;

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
		return erstellePreparedStatement(c, sql, argumente).executeQuery();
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
			case "iLabClient":
				return schliesseDB(dbIlabClientDataSource, null, dbIlabClientJDBCUrl, DB_ILABCLIENT_PROPERTIES);
			case "iLabDB":
				// The slave connection is closed first. If that fails, the pooled data source is
				// left open and false is returned.
				if(null != dbIlabDBslaveBefundlisteLadenConnection) {
					if (!schliesseDB(null, dbIlabDBslaveBefundlisteLadenConnection, dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES)) {
						return false;
					}
				}
				return schliesseDB(dbIlabDBDataSource, null, dbIlabDBJDBCUrl, DB_ILABDB_PROPERTIES);
			case "iTech":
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
				schliesseDB("iLabDB");
			}
			schliesseDB("iLabClient");
			schliesseDB("iTech");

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
	 * found.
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
		try (Connection con = getNewILabClientConnection()) {
			// The GUID is stored as UTF-8 bytes, matching the UTF-8 decoding in
			// findeInstallationGUID.
			fuehrePreparedStatementAus(con, true,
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
		return guid;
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
}
