package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Datenspeicher.
 */
public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Controls the filters, sort order and columns that erstelleKumulativPreparedStatement builds.
     */
    private static enum KumulativStatementModus {

        NEUESTE_N_AUFTRAEGE,
        NEUESTER_BEFUND,
        NEUESTER_END_ODER_VORBEFUND,
        BEFUNDE_SEIT_END_ODER_VORBEFUND,
    }

    /**
     * Liefert die Befunde seit dem neusten End- oder Vorbefund. Zweck: Erstellung der Direkt-/Kumulativansicht.
     *
     * @param befund
     * @return Liste
     * @throws SQLException
     */
    public List<Befund> ermittleBefundeSeitEndOderVorbefundFuerKumulativansicht(Befund befund) throws SQLException {
        final String nachname = befund.getNachname();
        final String vorname = befund.getVorname();
        final java.util.Date geburtsdatum = befund.getGeburtsdatum();
        final String laborauftragsnummer = befund.getAuftragsnummerLabor();
        final String anforderungsIdent = befund.getAnforderungsID();
        final String berichtart = befund.getBerichtart();
        // Without name, first name, birth date and lab order number nothing is queried, and the
        // result is an empty list. Request ID and report type may be null, which only drops their
        // filter.
        if (CommonHelpers.istNullOderWhitespace(nachname)
                || CommonHelpers.istNullOderWhitespace(vorname)
                || DatumZeitHelper.istNullOderLeer(geburtsdatum)
                || CommonHelpers.istNullOderWhitespace(laborauftragsnummer)) {
            return new ArrayList<>();
        }

        /**
         * Neusten End- und Vorbefund merken.
         */
        KumulativStatementModus modus = KumulativStatementModus.NEUESTER_END_ODER_VORBEFUND;
        java.util.Date berichtsdatumVon = null;
        java.util.Date berichtsdatumNeuesterEndOderVorbefund = null;
        // With a limit of 1 and descending order, the first query returns only the newest end or
        // preliminary report.
        Integer anzahlMax = 1;
        // Without content, only the column list returned by ermittleBefundeSpaltenOhneInhalt is
        // selected, because the first query only needs the report date.
        boolean mitInhalt = false;
        // The sort time is then the report date itself, and the CASE fallback is not used.
        boolean ohneFallbackAufEingangszeitpunkt = true;
        try (Connection con = getNewILabDBConnection(); PreparedStatement pstmt = erstelleKumulativPreparedStatement(con, modus, nachname, vorname, geburtsdatum, laborauftragsnummer, anforderungsIdent, berichtart, berichtsdatumVon, anzahlMax, "berichtsdatum", mitInhalt, ohneFallbackAufEingangszeitpunkt);) {
            // The read runs with autocommit off. The finally block commits and then restores
            // autocommit before the connection closes. Errors there are logged only in develop
            // mode and otherwise ignored.
            con.setAutoCommit(false);
            try (ResultSet rs = pstmt.executeQuery();) {
                if (rs.next()) {
                    final Befund befundGefunden = Befund.vonResultSet(rs, Befund.LdtInhaltModus.IMMER_NACHLADEN);
                    // Rows that yield no report are skipped.
                    if (null != befundGefunden) {
                        berichtsdatumNeuesterEndOderVorbefund = befundGefunden.getBerichtsdatum();
                    }
                }
            } finally {
                try {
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
        }

        /**
         * Befunde ab Berichtsdatum des neusten End- oder Vorbefundes ermitteln.
         */
        modus = KumulativStatementModus.BEFUNDE_SEIT_END_ODER_VORBEFUND;
        final List<Befund> befunde = new ArrayList<>();
        // If the first query found nothing, this stays null, the date filter is left out, and all
        // matching reports are returned.
        berichtsdatumVon = berichtsdatumNeuesterEndOderVorbefund;
        anzahlMax = 0; // 0 = unbegrenzt
        mitInhalt = true;
        try (Connection con = getNewILabDBConnection(); PreparedStatement pstmt = erstelleKumulativPreparedStatement(con, modus, nachname, vorname, geburtsdatum, laborauftragsnummer, anforderungsIdent, berichtart, berichtsdatumVon, anzahlMax, "berichtsdatum", mitInhalt, ohneFallbackAufEingangszeitpunkt);) {
            con.setAutoCommit(false);
            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    final Befund befundGefunden = Befund.vonResultSet(rs, Befund.LdtInhaltModus.SOFORT_AUSLESEN);
                    if (null != befundGefunden) {
                        befunde.add(befundGefunden);
                    }
                }
            } finally {
                try {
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
        }
        return befunde;
    }

    /**
     * Builds the statement for one mode; the caller must close it. Placeholders are bound in the
     * same order as the SQL fragments are joined: name, first name, birth date, optional order
     * number, request ID, report type and date-from, then format, config names and the row limit.
     */
    private PreparedStatement erstelleKumulativPreparedStatement(Connection con, KumulativStatementModus modus, String nachname, String vorname, java.util.Date geburtsdatum, @Nullable String auftragsnummerLabor, @Nullable String anforderungsId, @Nullable String berichtart, @Nullable java.util.Date berichtsdatumVon, @Nullable Integer anzahlMax, String sortierspalte, boolean mitInhalt, boolean ohneFallbackAufEingangszeitpunkt) throws SQLException {
        /**
         * Auswahl.
         */
        final boolean nurEndUndVorbefunde = KumulativStatementModus.NEUESTER_END_ODER_VORBEFUND == modus;
        final boolean nurNeuesteVersion = KumulativStatementModus.NEUESTE_N_AUFTRAEGE == modus;
        /**
         * Reihenfolge und Anzahl.
         */
        String reihenfolge = "DESC";
        // Only the since-report mode sorts ascending, so those reports come oldest first. The
        // other modes sort newest first, so a limit of 1 yields the newest row.
        if (KumulativStatementModus.BEFUNDE_SEIT_END_ODER_VORBEFUND == modus) {
            reihenfolge = "ASC";
        }
        final String format = "LDT";

        /**
         * Bausteine für SQL erstellen.
         */
        final String auftragsnummerLaborSql;
        auftragsnummerLaborSql = (null == auftragsnummerLabor) ? "" : "    AND u_auftragsnummerlabor=?\r\n";
        final String anforderungsIdSql;
        anforderungsIdSql = (null == anforderungsId) ? "" : "    AND u_anforderungsid=?\r\n";
        final String berichtartSql;
        berichtartSql = (null == berichtart) ? "" : "    AND berichtart=?\r\n";
        final String endVorbefundeSql;
        endVorbefundeSql = (!nurEndUndVorbefunde) ? "" : "    AND (befundart = 'E' OR befundart = 'V')\r\n";
        final String berichtsdatumVonSql;
        berichtsdatumVonSql = (null == berichtsdatumVon) ? "" : "    AND berichtsdatum >= ?\r\n";
        final String neuesteVersionSql;
        if (nurNeuesteVersion) {
            final String zusaetzlicheBedingungen = ""
                    + "\r\n"
                    + "        AND b2.format=b1.format\r\n"
                    + "        AND b2.status > 0\r\n"
                    + "        AND bitUnd(b2.STATUS,64)=0\r\n"
                    + "        AND b2.configname = b1.configname\r\n"
                    + "    ";
            // The subquery conditions compare b2 with the outer alias b1, so the outer table must
            // keep that alias.
            neuesteVersionSql = "    AND " + getBefundfilterNeuesteVersionSQL(false, zusaetzlicheBedingungen) + "\r\n";
        } else {
            neuesteVersionSql = "";
        }
        // A null limit becomes 20. A limit of 0 or less drops the OFFSET/FETCH clause, so every
        // matching row is returned.
        final int anzahlMaxVerwenden = CommonHelpers.defaultwertWennNull(anzahlMax, 20);
        final String offset;
        if (anzahlMaxVerwenden > 0) {
            offset = " OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY";
        } else {
            offset = "";
        }

        /**
         * Configs
         */
        final List<String> confignamen = getAllConfigs(getUser()).stream()
                .map(c -> c.getConfigname())
                .filter(configname -> !CommonHelpers.istNullOderLeer(configname))
                .map(configname -> CommonHelpers.beginntMit('!', configname) ? configname.substring(1) : configname)
                .collect(Collectors.toList());

        /**
         * SQL-String erstellen.
         */
        String groupBySql = "";
        String fallbackSortierspalte = "eingangszeitpunkt";
        final String spalten;
        // Grouped mode selects only the grouping columns, so the fallback must be an aggregate.
        if (KumulativStatementModus.NEUESTE_N_AUFTRAEGE == modus) {
            spalten = "b1.u_anforderungsid, b1.u_auftragsnummerlabor, b1.berichtart";
            groupBySql = "GROUP BY b1.u_anforderungsid, b1.u_auftragsnummerlabor, b1.berichtart\r\n";
            fallbackSortierspalte = "max(b1.eingangszeitpunkt)";
        } else {
            spalten = mitInhalt ? "b1.*" : ermittleBefundeSpaltenOhneInhalt(con);
        }
        // With the fallback, a sort column holding 0001-01-01 is replaced by the entry time, or by
        // its maximum in the grouped mode. The sort column is placed into the SQL as literal text,
        // not as a placeholder.
        final String sortierzeitpunktSql = (ohneFallbackAufEingangszeitpunkt)
                ? sortierspalte + " AS sortierzeitpunkt\r\n"
                : ""
                + "CASE\r\n"
                + "    WHEN " + sortierspalte + " <> date('0001-01-01') THEN CAST (" + sortierspalte + " AS timestamp)\r\n"
                + "    ELSE " + fallbackSortierspalte + "\r\n"
                + "END\r\n"
                + "AS sortierzeitpunkt\r\n";
        // The config-name list comes from the user's configs: empty names are dropped and a
        // leading '!' is removed. One placeholder is added per remaining name.
        final String sql = ""
                + "SELECT " + spalten + ",\r\n"
                + sortierzeitpunktSql
                + "FROM befunde b1\r\n"
                + "WHERE u_nachname=?\r\n"
                + "    AND u_vorname=?\r\n"
                + "    AND geburtsdatum=?\r\n"
                + auftragsnummerLaborSql
                + anforderungsIdSql
                + berichtartSql
                + endVorbefundeSql
                + berichtsdatumVonSql
                + "    AND format=?\r\n"
                + "    AND (temporaer=false OR temporaer IS NULL)\r\n"
                + "    AND status > 0\r\n"
                + "    AND bitUnd(STATUS," + 64 + ")=0\r\n"
                + "    AND configname IN (" + erstelleSqlPlatzhalter(confignamen.size()) + ")\r\n"
                + neuesteVersionSql
                + groupBySql
                + "ORDER BY sortierzeitpunkt " + reihenfolge
                + offset;

        /**
         * Platzhalterwerte erzeugen.
         */
        final String nachnameUpperCase = nachname.toUpperCase(Locale.getDefault());
        final String vornameUpperCase = vorname.toUpperCase(Locale.getDefault());
        final String auftragsnummerLaborUpperCase;
        final String anforderungsIdUpperCase;
        final java.sql.Date geburtsdatumSqlDate = new java.sql.Date(geburtsdatum.getTime());
        final java.sql.Date berichtsdatumVonSqlDate;

        // Order number and request ID are bound in upper case with the default locale, as are the
        // names. Report type is bound unchanged. An absent value stays null, which omits both its
        // fragment and its binding.
        auftragsnummerLaborUpperCase = (null == auftragsnummerLabor) ? null : auftragsnummerLabor.toUpperCase(Locale.getDefault());
        anforderungsIdUpperCase = (null == anforderungsId) ? null : anforderungsId.toUpperCase(Locale.getDefault());
        berichtsdatumVonSqlDate = (null == berichtsdatumVon) ? null : new java.sql.Date(berichtsdatumVon.getTime());
        if (Features.isDevelop() && Features.isDebug()) {
            LOG.info(sql);
            List<String> weiteres = new ArrayList<>();
            if (null != auftragsnummerLaborUpperCase) {
                weiteres.add(String.format("AuftragsnummerLabor: %s", auftragsnummerLaborUpperCase));
            }
            if (null != anforderungsIdUpperCase) {
                weiteres.add(String.format("AnforderungsId: %s", anforderungsIdUpperCase));
            }
            if (null != berichtart) {
                weiteres.add(String.format("Berichtart: %s", berichtart));
            }
            if (null != berichtsdatumVonSqlDate) {
                weiteres.add(String.format("BerichtsdatumVon: %s", berichtsdatumVonSqlDate));
            }
            String weiteresLog = String.join(", ", weiteres);
            if (!weiteresLog.isEmpty()) {
                weiteresLog = ", " + weiteresLog;
            }
            LOG.info(String.format("Nachname: %s, Vorname: %s, Geburtsdatum: %s, Format: %s, AnzahlMax: %d%s", nachnameUpperCase, vornameUpperCase, geburtsdatumSqlDate, format, anzahlMaxVerwenden, weiteresLog));
        }

        /**
         * Platzhalterwerte einfügen.
         */
        final PreparedStatement pstmt = con.prepareStatement(sql);
        // Each optional value is bound only under the same null test that added its fragment, so
        // the indexes stay in step with the SQL. Reordering either side shifts every later
        // placeholder.
        int index = 0;
        index++;
        pstmt.setString(index, nachnameUpperCase);
        index++;
        pstmt.setString(index, vornameUpperCase);
        index++;
        pstmt.setDate(index, geburtsdatumSqlDate);
        if (null != auftragsnummerLaborUpperCase) {
            index++;
            pstmt.setString(index, auftragsnummerLaborUpperCase);
        }
        if (null != anforderungsIdUpperCase) {
            index++;
            pstmt.setString(index, anforderungsIdUpperCase);
        }
        if (null != berichtart) {
            index++;
            pstmt.setString(index, berichtart);
        }
        if (null != berichtsdatumVonSqlDate) {
            index++;
            pstmt.setDate(index, berichtsdatumVonSqlDate);
        }
        index++;
        pstmt.setString(index, format);
        for (String configname : confignamen) {
            index++;
            pstmt.setString(index, configname);
        }
        // The limit is bound last because FETCH NEXT ? is the last placeholder in the SQL.
        if (anzahlMaxVerwenden > 0) {
            index++;
            pstmt.setInt(index, anzahlMaxVerwenden);
        }
        return pstmt;
    }

    /**
     * Holt eine Liste mit "?"-Elementen, die durch Komma getrennt sind. Zweck: Platzhalter in SQL-Statements.
     *
     * @param anzahl Anzahl "?"
     * @return
     */
    private static String erstelleSqlPlatzhalter(int anzahl) {
        // Einen String erzeugen: "?,?,..."
        final String sqlPlatzhalter = String.join(",", Collections.nCopies(anzahl, "?"));
        // For 3 this gives "?,?,?"; for 0 it gives an empty string.
        return sqlPlatzhalter;
    }
}
