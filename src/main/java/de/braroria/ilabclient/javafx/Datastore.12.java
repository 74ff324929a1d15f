package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.InterneAusnahme;
import de.braroria.ilabclient.javafx.nachrichten.Nachricht;
import de.braroria.ilabclient.javafx.tools.Features;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.apache.derby.impl.jdbc.EmbedConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static Connection dbIlabDBslaveBefundlisteLadenConnection = null;

    // list of columns from befunde without the komplettLDT
    private String befundeSpaltenOhneInhalt = null;
    private PreparedStatement listeLadenStatement = null;
    private boolean listeLadenStatementAbgebrochen = false;
    private boolean statementAktiv = false;


    private String ermittleBefundeSpaltenOhneInhalt(Connection con) throws SQLException {

        // The column list is read once per instance and cached. Later schema changes are not
        // picked up.
        if (null == this.befundeSpaltenOhneInhalt) {
            List<String> spalten = new ArrayList<>();
            try (Statement stmt = con.createStatement()) {
                // WHERE FALSE returns no rows but still gives the column metadata.
                try (ResultSet rs = stmt.executeQuery("SELECT * FROM BEFUNDE WHERE FALSE")) {
                    ResultSetMetaData rsMeta = rs.getMetaData();
                    for (int i = 0; i < rsMeta.getColumnCount(); i++) {
                        String spalte = rsMeta.getColumnName(i + 1); // columns start with 1, not 0
                        if (!"LDT".equals(spalte)) {
                            spalten.add(spalte);
                        }
                    }
                }
            }
            // For example, columns GUID, LDT and TYP give "GUID, TYP".
            this.befundeSpaltenOhneInhalt = String.join(", ", spalten);
        }
        return this.befundeSpaltenOhneInhalt;
    }

    /**
     * Holt einen Befund aus der Datenbank
     *
     * @param guid               GUID des Befunds
     * @param ldtInhaltErhalten: Soll der LDT-Inhalt geladen und/oder verarbeitet
     *                           werden?
     * @return Befund oder null wenn nichts zurückgegeben wurde
     */
    public Befund ladeBefund(String guid, Befund.LdtInhaltModus ldtInhaltErhalten) {
        // The class-wide lock serialises this with holeNachricht across all instances.
        synchronized (Datastore.class) {
            try (Connection con = getNewILabDBConnection()) {
                try (PreparedStatement pstmt = con.prepareStatement("SELECT * FROM befunde WHERE guid=?")) {
                    pstmt.setString(1, guid);

                    // Autocommit is turned off so the read runs in one transaction, which the
                    // finally block commits.
                    con.setAutoCommit(false);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        return Befund.vonResultSet(rs, ldtInhaltErhalten);
                    } finally {
                        try {
                            con.commit();
                        } catch (SQLException throwables) {
                            if (Features.isDevelop()) {
                                LOG.error(throwables);
                            }
                        } finally {
                            // Autocommit is restored even when the commit fails.
                            try {
                                con.setAutoCommit(true);
                            } catch (SQLException throwables) {
                                if (Features.isDevelop()) {
                                    LOG.error(throwables);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlException) {
                if (Features.isDebug()) {
                    LOG.error(sqlException, sqlException);
                } else {
                    LOG.error(sqlException);
                }
                // Any SQLException yields null. It is logged with a stack trace only in debug
                // mode.
                return null;
            }
        }
    }

    /**
     * Liest den komplettLDT aus ein.
     *
     * @param guid des Befunds
     * @return LDT-String
     */
    public String ladeBefundLdt(String guid) {
        try (Connection con = getNewILabDBConnection()) {
            try {
                try (PreparedStatement pstmt = con.prepareStatement("SELECT ldt FROM befunde WHERE guid=?")) {
                    pstmt.setString(1, guid);
                    con.setAutoCommit(false);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // Only the first row is used. If there is no row or the query fails, the
                        // method returns null.
                        if (rs.next()) {
                            return rs.getString("LDT");
                        }
                    }
                }
            } catch (SQLException sqlException) {
                // Query errors are logged only in develop mode, and the method then returns null.
                if (Features.isDevelop()) {
                    LOG.error(sqlException);
                }
            } finally {
                try {
                    con.commit();
                } catch (SQLException throwables) {
                    if (Features.isDevelop()) {
                        LOG.error(throwables);
                    }
                } finally {
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException throwables) {
                        if (Features.isDevelop()) {
                            LOG.error(throwables);
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            LOG.error(sqlException);
        }
        return null;
    }



    private String getBefundfilterNeuesteVersionSQL(boolean endbefundeUndNachforderungenImmerAnzeigen, String zusaetzlicheBedingungen) {
        // Keeps row b1 if its identity fields are all empty, if it is the newest by
        // eingangszeitpunkt among rows with the same patient, order, temporaer and berichtart, or,
        // when the flag is set, if befundart is E, N or 2. The caller must alias the outer table
        // as b1, and zusaetzlicheBedingungen is pasted into the inner WHERE as is, so it must
        // start with a connective such as " AND".
        return "((u_nachname='' AND u_vorname='' AND geburtsdatum='0001-01-01' AND u_anforderungsid='' AND u_auftragsnummerlabor='' AND berichtart='')" +
                (endbefundeUndNachforderungenImmerAnzeigen ? " OR b1.befundart='E' OR b1.befundart='N' OR b1.befundart='2'" : "") +
                " OR b1.eingangszeitpunkt = (SELECT max(eingangszeitpunkt) FROM befunde b2 " +
                "WHERE ( b1.u_nachname = b2.u_nachname AND b1.u_vorname = b2.u_vorname AND b1.geburtsdatum = b2.geburtsdatum AND b1.u_anforderungsid = b2.u_anforderungsid AND b1.u_auftragsnummerlabor = b2.u_auftragsnummerlabor AND b1.temporaer=b2.temporaer AND b1.berichtart=b2.berichtart" + zusaetzlicheBedingungen + ")" +
                ")" +
                ")";
    }

    /**
     * Maskiert einen String, sodass er als Teil einer regulären Suche verwendet werden kann
     *
     * @param eingabe String, der maskiert werden soll
     * @return Ein maskierter String
     */
    private String erstelleSequenz(String eingabe) {

        String[] zeichenEscapen = {"\\","{","}","*","+","?",".","[","]","^","-","&","(",")","|",",","=","!","<",">",":",};
        String ausgabe = eingabe;
        for (String s : zeichenEscapen) {
            // Backslash comes first in the list, so the backslashes added for later characters are
            // not escaped again. For example, "a.b" becomes "a\.b".
            ausgabe = ausgabe.replace(s, "\\" + s);
        }

        return ausgabe;
    }

    /**
     * Bricht einen laufenden Abruf der Befundliste ab
     */
    public void unterbrecheLadeBefundliste() {
        // The flag is set before any cancel step, so the loader sees the abort even if cancelling
        // fails below.
        listeLadenStatementAbgebrochen = true;
        try {
            /*
              Prüft, ob das Statement noch offen ist oder es schon geschlossen ist
            */
            if (null != listeLadenStatement && !listeLadenStatement.isClosed()) {
                /*
                * Wird das Statement ausgeführt?
                 */
                if (statementAktiv) {
                    if (Features.isDevelop()) {
                        LOG.info("breche laufendes Statement ab");
                    }
                    Connection con = listeLadenStatement.getConnection();
                    // Only embedded Derby connections can cancel a running statement here. Other
                    // connection types skip straight to rollback and close.
                    if (con instanceof EmbedConnection) {
                        ((EmbedConnection) con).cancelRunningStatement();
                    }
                    if (null != dbIlabDBslaveBefundlisteLadenConnection) {
                        // A rollback is done only on an open connection that is not in autocommit
                        // mode. The shared static connection is closed either way.
                        if (!dbIlabDBslaveBefundlisteLadenConnection.isClosed() && !dbIlabDBslaveBefundlisteLadenConnection.getAutoCommit()) {
                            dbIlabDBslaveBefundlisteLadenConnection.rollback();
                        }
                        dbIlabDBslaveBefundlisteLadenConnection.close();
                    }
                }
                // The statement is closed even if it was not running.
                listeLadenStatement.close();
            }
        } catch (Exception e) {
            if (Features.isDevelop()) {
                LOG.error(e, e);
            }
        }
    }

    /**
     * Lade die Nachricht mit der übergebenen GUID aus der Datenbank, parse diese und gib sie zurück
     *
     * @throws DatastoreLaufzeitausnahme
     */
    public Nachricht holeNachricht(String guid) throws DatastoreLaufzeitausnahme {
        synchronized (Datastore.class) {
            Nachricht n = null;
            try (Connection con = getNewILabDBConnection()) {
                con.setAutoCommit(false);
                try {
                    try (ResultSet rs = fuehrePreparedStatementQueryAus(con, "SELECT * FROM NACHRICHTEN WHERE GUID=?", guid)) {
                        if (rs.next()) {
                            String typ = rs.getString("TYP");
                            byte[] nachrichtBytes = rs.getBytes("NACHRICHT");
                            // A null or empty payload leaves n null, the same as a missing row.
                            if (nachrichtBytes != null && nachrichtBytes.length > 0) {
                                // The payload is UTF-8 JSON, and TYP selects the message type.
                                n = Nachricht.vonJson(new String(nachrichtBytes, StandardCharsets.UTF_8), typ);
                            }
                        }
                    }
                } catch (SQLException | InterneAusnahme sqlException) {
                    LOG.error(sqlException, sqlException);
                    throw new DatastoreLaufzeitausnahme("Nachricht konnte nicht aus der Datenbank gelesen werden", sqlException);
                } finally {
                    try {
                        con.commit();
                    } catch (SQLException throwables) {
                        LOG.error(throwables);
                    }
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException throwables) {
                        LOG.error(throwables);
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException throwables) {
                            LOG.error(throwables);
                        }
                    }
                }
            } catch (SQLException sqlException) {
                if (Features.isDebug()) {
                    LOG.error(sqlException, sqlException);
                } else {
                    LOG.error(sqlException);
                }
            }
            // null here means no row, an empty payload or a connection error.
            return n;
        }
    }

}
