package de.braroria.ilabclient.javafx;

import com.google.gson.JsonSyntaxException;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.common.tools.Manifestdaten;
import de.braroria.ilabclient.javafx.datenstrukturen.Infodaten;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientInfodatenInfoJson;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientLabordefinitionInfoJson;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.MetadatenMd5Builder;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.UpdateAnfrageDatenVorhanden;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.InfoJsonAbhaengigkeit;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.InfoJsonBasis;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {
	private static final Logger LOG = LogManager.getLogger();

    /**
     * Lade die Infodaten aus der Datenupdate-Tabelle
     * 
     * @return die ersten passenden Infodaten, sonst leer
     * @throws java.sql.SQLException
     */
	public Optional<Infodaten> ladeInfodaten() throws SQLException {
		try (Connection con = Datastore.getNewILabDBConnection();
				PreparedStatement stmt = con.prepareStatement(String.format("SELECT %s FROM %s WHERE %s=? AND %s=?",
						"INFO_JSON", "UPDATE_DATEN",
						"BEREICH", "TYP"));) {
			// Pre-increment makes the first index 1, as JDBC parameters are 1-based.
			int parameterIndex = 0;
			stmt.setString(++parameterIndex, "ILC_DATEN");
			stmt.setString(++parameterIndex, "ILC_INFODATEN");
			// The read runs inside a transaction that the finally block ends with commit and then
			// returns the connection to autocommit.
			con.setAutoCommit(false);
			try (ResultSet rs = stmt.executeQuery()) {				
				// Only the first row that passes the version check and parses to a non-null object
				// is returned; later rows are never read. Rows with broken JSON are logged and
				// skipped, so the loop goes on to the next one.
				while(rs.next()) {
					final String infoJson = rs.getString("INFO_JSON");
					try {
                        if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {
                            IlabClientInfodatenInfoJson dninfojon
                                    = IlabClientInfodatenInfoJson.vonJson(infoJson);
                            if (null != dninfojon) {
                                Infodaten infodaten = new Infodaten();
                                infodaten.setSupportTelefon(dninfojon.getSupportTelefon());
                                infodaten.setEmail(dninfojon.getEmail());
                                infodaten.setWeb(dninfojon.getWeb());
                                // Falls back to null when no dependency carries the logo alias.
                                String logoRessourceId = ermittleRessourceId(dninfojon.getLogoRessourceAlias(),
                                        dninfojon.getAbhaengigkeiten()).orElse(null);
                                infodaten.setLogoRessourceId(logoRessourceId);
                                Integer logoHoehe = dninfojon.getLogoHoehe();
                                // The height is only set when present, so Infodaten keeps its own
                                // default otherwise.
                                if (null != logoHoehe) {
                                    infodaten.setLogoHoehe(logoHoehe);
                                }
                                return Optional.of(infodaten);
                            }
                        }
					} catch (JsonSyntaxException e) {
                        String meldung = "Infodaten: Fehler beim Einlesen der JSON (übersprungen)";
                        if (Features.isDebug()) {
                            LOG.warn(meldung, e);
                        } else {
                            LOG.warn(meldung);
                        }
					}
				}
			} finally {
				// Commit and the autocommit reset run even after a return or exception. Their own
				// failures are logged only in develop mode and otherwise swallowed, so they never
				// replace the method's result or exception.
				try {
					con.commit();
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
				
				try {
					con.setAutoCommit(true);
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
			}	
		}		
		return Optional.empty();
	}

    /**
     * Lade die Daten aus der Datenupdate-Tabelle
     * Durchsuche die Updatedaten nach ILC-Labordefinitionen-Daten
     * 
     * @return Liste mit Labordefinitionen
     */
	public List<Labordefinition> ladeLabordefinitionenAusDatenupdate() {
		List<Labordefinition> labordefinitionen = new ArrayList<>();
		try (Connection con = Datastore.getNewILabDBConnection();
				PreparedStatement stmt = con.prepareStatement(
						String.format("SELECT %s FROM %s WHERE %s=? AND %s=?",
								"INFO_JSON", 
								"UPDATE_DATEN",
								"BEREICH", 
								"TYP"));) {
			int index = 0;
			stmt.setString(++index, "ILC_DATEN");
			stmt.setString(++index, "ILC_LABORDEFINITION");
			con.setAutoCommit(false);
			try (ResultSet rs = stmt.executeQuery();) {				
				while(rs.next()) {
					try {
						final String infoJson = rs.getString("INFO_JSON");
                        // SQLException is caught per row so one unreadable row does not drop the
                        // rows already collected. An error from rs.next() or the query itself
                        // reaches the outer catch instead.
                        if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {
                            IlabClientLabordefinitionInfoJson ilcldinfo
                                    = IlabClientLabordefinitionInfoJson.vonJson(infoJson);
                            if (null != ilcldinfo) {
                                Labordefinition labordefinition = new Labordefinition(ilcldinfo);
                                labordefinitionen.add(labordefinition);
                            }
                        }
					} catch (JsonSyntaxException e) {
                        String meldung = "Fehler beim Laden der Labordefinition";
                        if (Features.isDebug()) {
                            LOG.error(meldung, e);
                        } else {
                            LOG.error(meldung + ": " + e.toString());
                        }
                        LOG.error("Fehler beim Laden der Labordefinition: " + e);
					} catch (SQLException e) {
                        String meldung = "Fehler beim Laden der Labordefinition";
                        if (Features.isDevelop() && Features.isDebug()) {
                            LOG.error(meldung, e);
                        } else {
                            LOG.error(meldung + ": " + e.toString());
                        }
					}
				}
			} finally {
				try {
					con.commit();
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
				
				try {
					con.setAutoCommit(true);
				} catch (SQLException e) {
					if (Features.isDevelop()) {
						LOG.error(e);
					}
				}
			}
		} catch (SQLException e) {
            String meldung = "Fehler beim Laden der Labordefinitionen";
            if (Features.isDevelop() && Features.isDebug()) {
                LOG.error(meldung, e);
            } else {
                LOG.error(meldung + ": " + e.toString());
            }
		}
		return labordefinitionen;
	}

    /**
     * Prüfe ob die InfoJson eine gültige Version hat, und wenn ja, ob sie zur Version der App passt
     * 
     * @param infoJson die zu prüfende InfoJson
     * @return true, wenn das Datenupdate für die aktuelle Version gilt
     * @throws JsonSyntaxException wenn die JSON nicht gelesen werden kann
     */
	public static boolean pruefeObDatenupdateFuerAktuelleVersion(final String infoJson) throws JsonSyntaxException {
		// Null or empty JSON counts as not applicable and is never parsed. Malformed JSON is not
		// caught here and reaches the caller as JsonSyntaxException.
		if (CommonHelpers.istNullOderLeer(infoJson)) {
			return false;
		}
		InfoJsonBasis basisInfo = JsonHelper.konvertiereJsonZuObjekt(infoJson, InfoJsonBasis.class);
        // A JSON that parses to null is rejected. Otherwise the update must apply to target system
        // "ILABCLIENT" at the manifest timestamp of the running app.
        return null != basisInfo
                && basisInfo.pruefeFuerZielsystemVersion("ILABCLIENT",
                        Manifestdaten.getInstance().getTimestamp());
	}

    /**
     * Ermittle aus den Abhängigkeiten die RessourcenId zum angegebenen Alias
     * 
     * @param alias gesuchter Alias
     * @param abhaengigkeiten zu durchsuchende Abhängigkeiten
     * @return RessourcenId, sonst leer
     */
	private Optional<String> ermittleRessourceId(final String alias, final List<InfoJsonAbhaengigkeit> abhaengigkeiten) {
		// A null dependency list or an empty alias yields empty without searching. Dependencies
		// lacking an id or alias list are skipped. The first match in list order wins.
		if (null != abhaengigkeiten && !CommonHelpers.istNullOderLeer(alias)) {
			for (InfoJsonAbhaengigkeit abhaengigkeit: abhaengigkeiten) {
				final UUID ressourceId = abhaengigkeit.getRessourceId();
				final List<String> aliase = abhaengigkeit.getAliase();
				if (null != ressourceId && null != aliase) {
					if (aliase.contains(alias)) {
						return Optional.of(ressourceId.toString());
					}
				}
			}
		}
		return Optional.empty();
	}

    /**
     * Prüfe ob Patientenlayouts an und für sich vom iTech-Style zur Verfügung gestellt werden
     * und diese auch für konfigurierte Labore zur Verfügung stehen -
     * wir wissen hier nicht welches Labor der Benutzer auswählt, es reicht zu sagen ob
     * für irgendein Labor Patientenlayouts vorhanden sind
     * 
     * @return true, wenn für ein konfiguriertes Labor Patientenlayouts vorhanden sind
     */
	public boolean pruefeObPatientenlayoutsVerfuegbarFuerItechDb() {
		List<String> labIdsKonfiguriert = ermittleLabIdsKonfiguriert();
		// The pattern has no wildcard, so LIKE matches only the exact value here.
		String sql = "SELECT LAB_ID FROM STYLES_ENTSCHEIDUNG WHERE VARIANTE LIKE 'Patientenbefund'";		
		boolean patientenLayoutsVerfuegbar = false;
		try (ResultSet rs = fuehrePreparedStatementQueryAus(Datastore.getITechConnection(), sql);) {
			while (rs.next()) {				
				String sLabIDs = rs.getString(1);
				if (!CommonHelpers.istNullOderWhitespace(sLabIDs)) {
					// LAB_ID enthält mehrere durch '|' getrennte LabIDs
					String[] labIds = sLabIDs.split("\\|");
					for (String sLabID : labIds) {
						if (labIdsKonfiguriert.contains(sLabID)) {
							patientenLayoutsVerfuegbar = true;
							break;
						}						
					}					
				}	
				// Leaves the row loop too, since one matching lab anywhere is enough.
				if (patientenLayoutsVerfuegbar) {
					break;
				}
			}			
		} catch (SQLException ex) {
			// A query error is only logged and the method reports false.
			LOG.error(ex);
		}
		return patientenLayoutsVerfuegbar;
	}

    /**
     * Ermittle die vom Benutzer konfigurierten Labore
     * 
     * @return Liste mit LabIDs
     */
	public List<String> ermittleLabIdsKonfiguriert() {
		List<String> labIdsKonfiguriert = new ArrayList<>();
		for (Config config : getAllConfigs()) {
			final String labId = config.getEinstellungen().getAnmeldung().getLabor();
			// Blank lab ids are dropped and duplicates kept once, in order of first occurrence.
			if (!CommonHelpers.istNullOderWhitespace(labId) && !labIdsKonfiguriert.contains(labId)) {
				labIdsKonfiguriert.add(labId);
			}			
		}
		return labIdsKonfiguriert;
	}

    /**
     * Lösche alle Datenupdate Daten
     * 
     * @param con Datenbankverbindung
     * @throws SQLException 
     */
	public void loescheDatenupdateDaten(Connection con) throws SQLException {
       	// The table name is inserted by formatting because identifiers cannot be bound as
       	// statement parameters. The statement runs on the caller's connection, which this method
       	// does not commit or close.
       	final String truncateTable = "TRUNCATE TABLE %s";
		try (PreparedStatement pstmt = con.prepareStatement(String.format(truncateTable, 
                "UPDATE_DATEN"));) {
			pstmt.execute();
		}
	}

    /**
     * Lösche Datenupdate Datensätze mit angegebenem Bereich und Ids
     * 
     * @param con Datenbankverbindung
     * @param bereich Bereich der Datensätze
     * @param ids Ids der zu löschenden Datensätze
     * @throws SQLException 
     */
	public void loescheDatenupdateDaten(Connection con, final String bereich, List<UUID> ids) throws SQLException {
		// ids must not be null. An empty list deletes nothing. A row is removed only when both
		// bereich and id match.
		for (UUID id: ids) {
       		final String deleteTable = "DELETE FROM %s WHERE %s=? AND %s=?";
			try (PreparedStatement pstmt = con.prepareStatement(String.
                    format(deleteTable, "UPDATE_DATEN", 
                            "BEREICH", 
                            "ID"));) {
				int index = 0;
				pstmt.setString(++index, bereich);
				pstmt.setString(++index, id.toString());
				pstmt.execute();
			}
		}
	}

    /**
     * Lösche alle Datenupdate Versions-Daten
     * 
     * @param con Datenbankverbindung
     * @throws SQLException 
     */
	public void loescheDatenupdateVersion(Connection con) throws SQLException {
       	final String truncateTable = "TRUNCATE TABLE %s";
		try (PreparedStatement pstmt = con.prepareStatement(String.format(truncateTable, "UPDATE_VERSION"));) {
			pstmt.execute();
		}
	}

    /**
     * Lese die vorhandenen Datenupdate Daten für den angegebenen Bereich und Unterbereich.
     * 
     * @param con Datenbankverbindung
     * @param bereich Bereich der Daten
     * @param unterbereich Unterbereich der Daten
     * @return Liste der vorhandenen Daten
     * @throws SQLException
     * @throws java.security.NoSuchAlgorithmException 
     */
	public List<UpdateAnfrageDatenVorhanden> ermittleVorhandeneUpdateDaten(
            Connection con, final String bereich, final String unterbereich) throws SQLException, NoSuchAlgorithmException {
		List<UpdateAnfrageDatenVorhanden> datenVorhandenListe = new ArrayList<>();
		try (PreparedStatement pstmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=? AND %s=?", 
                "UPDATE_DATEN", 
                "BEREICH", 
                "UNTERBEREICH"));) {
			int index = 0;
			pstmt.setString(++index, bereich);
			pstmt.setString(++index, unterbereich);
			try (ResultSet rs = pstmt.executeQuery();) {				
				while(rs.next()) {
					UpdateAnfrageDatenVorhanden datenVorhanden = new UpdateAnfrageDatenVorhanden();
					String layoutId = rs.getString("ID");
					datenVorhanden.setId(layoutId);					
					String inhaltMd5 = rs.getString("INHALT_MD5");
					datenVorhanden.setInhaltMd5(inhaltMd5);					
					String pfad = rs.getString("PFAD");
					String typ = rs.getString("TYP");
					String infoJsonMd5 = rs.getString("INFO_JSON_MD5");
					// The meta hash is built from path, type and the stored info-json hash, not
					// from the info JSON itself.
					datenVorhanden.setMetaMd5(MetadatenMd5Builder.erstelleMd5(
                            pfad, typ, infoJsonMd5));
					datenVorhandenListe.add(datenVorhanden);
				}				
			}
		}
		return datenVorhandenListe;
	}
}
