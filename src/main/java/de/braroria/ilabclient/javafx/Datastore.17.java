package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nMeldung;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.Nachforderung;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.Datenbankausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenuebertragung.IlabServerVersion;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.clientschnittstelle.nachforderung.ClientschnittstelleNachforderungDto;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

	private static final Logger	LOG					= LogManager.getLogger();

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
				.append( "' OR TYP='" + "kumulativ" + "/" )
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

		// Versuchen, die passenden XSL-Designs aus der iTech-DB zu finden
		try {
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
						if( "Kumulativansicht".equals( variante ) && labIdsStyle == null ) {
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
		File f = new File( "xsl" );
		if( f.exists() && f.isDirectory() ) {
			FilenameFilter ff = ( dir, name ) -> {
				return name != null && name.toLowerCase( Locale.GERMAN ).startsWith( "befund-" ) && CommonHelpers.pruefeDateiendung( name, "xsl" );
			};
			for( File xslDatei : f.listFiles( ff ) ) {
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

	private enum KumulativStatementModus {
		NEUESTE_N_AUFTRAEGE,
		NEUESTER_BEFUND,
		NEUESTER_END_ODER_VORBEFUND,
		BEFUNDE_SEIT_END_ODER_VORBEFUND;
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

}
