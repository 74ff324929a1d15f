package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.Anwendungsstatus;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.AnwendungsstatusSchluessel;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.befunddarstellung.IlabClientLayoutverwaltung;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.Layoutverwaltung;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungDaten;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Klasse zum Herstellen der Verbindung zur Datenbank.
 */
public class Datastore {

	private static final Logger LOG = LogManager.getLogger();
	private static boolean beenden = false;
	private final Layoutverwaltung layoutverwaltung = IlabClientLayoutverwaltung.getInstance();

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
								final Befund befundGefunden = Befund.vonResultSet(rs, ldtInhaltModus);
								return befundGefunden;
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
				pstmt.executeUpdate();;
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
}
