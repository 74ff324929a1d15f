package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.Abrufprotokoll;
import de.braroria.ilabclient.javafx.datenstrukturen.ConfigEingang;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Die Datastore Klasse wird für alle Interaktionen mit der Datenbank benötigt.
 *
 */
public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static boolean fuerUnitTest = false;

    //
    // Konfigurationen
    //
    public void entferneAlleKonfigurationen() {
        try (
                Connection con = getNewILabClientConnection();) {
            QueryBuilder.erstelleQuery(con).mitTabelle("CONFIGS").fuehreDeleteQueryAus();
        } catch (SQLException ex) {
            // Stack traces are logged only in debug mode; otherwise only the exception itself.
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    public void entferneZusaetzlicheBenutzer() {
        List<User> benutzerLoeschen = new ArrayList<>();
        for (User u : getAllUsers()) {
            // Users default, admin and ~demo are kept, compared case-insensitively.
            if (!"default".equalsIgnoreCase(u.getBenutzer())
                    && !"admin".equalsIgnoreCase(u.getBenutzer())
                    && !"~demo".equalsIgnoreCase(u.getBenutzer())
            ) {
                benutzerLoeschen.add(u);
            }
        }
        // Deletion runs only after the whole user list has been walked.
        for (User u : benutzerLoeschen) {
            loescheBenutzer(u);
        }
    }

    public void entferneInstallationsinformationen() {
        try (
                Connection con = getNewILabClientConnection();) {
            fuehrePreparedStatementAus(con, true, "TRUNCATE TABLE INSTALLATION");
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    //
    // Abrufe
    //
    public java.util.Date holeLetztenAbrufzeitpunkt(boolean nurZugreifbareBefunde, boolean keineLeerenAbrufe) {
        // Every optional clause ends with "AND ", so the STATUS clause appended last always closes
        // the WHERE condition.
        StringBuilder sqlBuilder = new StringBuilder("SELECT CONFIGNAME, BENUTZER, ZEITPUNKT, ANZAHLBEFUNDE, ANZAHLDATEIEN FROM ABRUFE WHERE TEMPORAER=FALSE AND ");

        List<Object> parameter = new ArrayList<>();

        if (nurZugreifbareBefunde) {
            List<Config> configs = getAllConfigs(getUser());

            for (Config config : configs) {
                String configName = config.getConfigname();
                // Names are compared without their leading '!', as they were stored.
                if (CommonHelpers.beginntMit('!', configName)) {
                    configName = configName.substring(1);
                }
                parameter.add(configName);
            }

            // One placeholder per config, matching the parameters added in the loop above.
            sqlBuilder.append(String.format("CONFIGNAME IN (%s) AND ", erstelleSqlPlatzhalter(configs.size())));
        }
        if (keineLeerenAbrufe) {
            sqlBuilder.append("ANZAHLBEFUNDE <> 0 AND ");
        }
        // Only status values from 0 to 999 count; the newest matching fetch is the single row
        // returned.
        sqlBuilder.append("STATUS >= 0 AND STATUS < 1000 ORDER BY ZEITPUNKT DESC FETCH FIRST ROW ONLY");

        if (Features.isDevelop()) {
            LOG.info(sqlBuilder.toString());
        }

        try (
                Connection con = getNewILabDBConnection();
                PreparedStatement stmt = erstellePreparedStatement(con, sqlBuilder.toString(), parameter.toArray());
                ResultSet rs = stmt.executeQuery();) {
            if (rs.next()) {
                // Column 3 is ZEITPUNKT in the select list.
                Timestamp timestamp = rs.getTimestamp(3);
                return java.util.Date.from(timestamp.toInstant());
            }

        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }

        // Null means no matching fetch was found or the query failed.
        return null;
    }

    public void speichereAbrufinformationen(Abrufprotokoll abrufprotokoll) {
        // Nothing is recorded while the protocol feature is off.
        if (!Features.isProtokoll()) {
            return;
        }

        String configName = abrufprotokoll.getConfigname();
        // A leading '!' is stripped so that stored names match the names used in the CONFIGNAME
        // filter of holeLetztenAbrufzeitpunkt.
        if (CommonHelpers.beginntMit('!', configName)) {
            configName = configName.substring(1);
        }

        try (
                Connection con = getNewILabDBConnection();) {
            // The twelve values follow the column order of ABRUFE; config name and user are cut to
            // 30 characters.
            fuehrePreparedStatementAus(con, true, "INSERT INTO abrufe VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    abrufprotokoll.getGuid(),
                    kuerzeZeichenlaenge(30, configName),
                    kuerzeZeichenlaenge(30, abrufprotokoll.getBenutzer()),
                    new Timestamp(abrufprotokoll.getZeitpunkt().getTime()),
                    abrufprotokoll.getAnzahlBefunde(),
                    abrufprotokoll.getAnzahlDateien(),
                    abrufprotokoll.getStatus(),
                    abrufprotokoll.isTemporaer(),
                    abrufprotokoll.isAutomatisch(),
                    abrufprotokoll.isImportiert(),
                    abrufprotokoll.isLoeschen(),
                    abrufprotokoll.getTyp().getTypInt());
            // Temporary fetches and deletions are logged but never change the ConfigEingang
            // counts.
            if (!abrufprotokoll.isTemporaer() && !abrufprotokoll.isLoeschen()) {
                ConfigEingang ce = holeConfigEingang().get(configName);

                // The entry is recomputed from scratch when none exists for this name, when its
                // minimum date is still empty, or when the fetch was an import.
                if (ce == null
                        || ce.getEingangMinimum().equals(DatumZeitHelper.DATE_LEER)
                        || abrufprotokoll.isImportiert()) {
                    ermittleConfigEingang(configName, 2000);
                } else {
                    // Sobald die alle bekannten Befunde der Konfiguration zur Hälfte eigelesen sind, wird der COnfigEingang
                    // neu ermittelt.
                    int anzahlNeu = ce.getAnzahlNeu();
                    // Bei negativer Befundanzahl wird die Anzahl der Dateien gezählt.
                    if (abrufprotokoll.getAnzahlBefunde() < 0) {
                        anzahlNeu += abrufprotokoll.getAnzahlDateien();
                    } else {
                        anzahlNeu += abrufprotokoll.getAnzahlBefunde();
                    }
                    // Worked example: with anzahlMax 10 the threshold is 5.0, so an accumulated
                    // anzahlNeu of 6 recomputes the entry while 5 only stores the new count.
                    if (anzahlNeu > (ce.getAnzahlMax() / 2d)) {
                        ermittleConfigEingang(configName, 2000);
                    } else {
                        ce.setAnzahlNeu(anzahlNeu);
                        aktualisiereConfigEingang(ce);
                    }
                }
            }
        } catch (Exception ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    public final void entferneTemporaerenAbruf() {
        try (
                Connection con = getNewILabDBConnection()) {
            // Protocol rows go first because their subquery finds the temporary GUIDs in ABRUFE,
            // which the next statement deletes.
            fuehreStatementAus(con, "DELETE FROM ABRUFPROTOKOLL WHERE ABRUF_GUID IN (SELECT GUID FROM ABRUFE WHERE TEMPORAER=true)");
            fuehreStatementAus(con, "DELETE FROM ABRUFE WHERE TEMPORAER=true");
            fuehreStatementAus(con, "DELETE FROM BEFUNDE WHERE TEMPORAER=true");
        } catch (Exception ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }

    //
    // Befunde
    // 
    public final void entferneAlleBefundeFuerUnitTest() {
        // Does nothing unless fuerUnitTest is true.
        if (fuerUnitTest) {
            try (
                    Connection con = getNewILabDBConnection()) {
                fuehreStatementAus(con, "TRUNCATE TABLE BEFUNDE");
            } catch (Exception ex) {
                if (Features.isDebug()) {
                    LOG.error(ex, ex);
                } else {
                    LOG.error(ex);
                }
            }
        }
    }

    private String leerWennNull(final String eingabe) {
        return (null == eingabe)
                ? ""
                : eingabe;
    }

    public Integer ermittleBefundstatus(String befundGuid) {
        try (
                Connection con = getNewILabDBConnection();) {
            try (
                    PreparedStatement pstmt = con.prepareStatement("SELECT STATUS FROM befunde WHERE GUID=?");) {
                pstmt.setString(1, befundGuid);

                try (
                        ResultSet rs = pstmt.executeQuery();) {
                    if (rs.next()) {
                        return rs.getInt("STATUS");
                    }
                }
            }
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }

        // Null means no row with this GUID or a failed query.
        return null;
    }

    public void stelleBefundWiederHer(String befundGuid) {
        try (
                Connection con = getNewILabDBConnection();) {
            try (
                    PreparedStatement pstmt = con.prepareStatement("UPDATE befunde SET STATUS=BitsEntfernen(STATUS,?) WHERE GUID=?");) {
                // The mask 64 is passed to BitsEntfernen, which computes the new STATUS in the
                // database.
                pstmt.setInt(1, 64);
                pstmt.setString(2, befundGuid);
                pstmt.execute();
            }
        } catch (SQLException ex) {
            if (Features.isDebug()) {
                LOG.error(ex, ex);
            } else {
                LOG.error(ex);
            }
        }
    }
}
