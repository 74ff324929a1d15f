package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.DatenupdateDaten;
import de.braroria.ilabclient.javafx.datenstrukturen.DatenupdateVersion;
import de.braroria.ilabclient.javafx.datenstrukturen.Javaverzeichnis;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.IlabserverCertificate;
import de.braroria.ilabclient.javafx.datenstrukturen.dbitech.Lab;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    private static Connection dbItechConnection = null;

    public void aktualisiereDatenupdateDaten(Connection con,
                                             DatenupdateDaten datenupdateDaten,
                                             boolean inhaltUnveraendert) throws SQLException, NoSuchAlgorithmException {
        //
        // Daten vorbereiten
        //

        String inhaltText = datenupdateDaten.getInhaltText();
        byte[] inhaltBytes = datenupdateDaten.getInhaltBytes();

        // The stored row must be read here, before the delete below removes it. If no row exists
        // for the ID, the content passed in is kept.
        if (inhaltUnveraendert) {
            // der Inhalt der Datenupdate-Daten ist unverändert; daher werden eventuell schon vorhandene Daten der DB
            // übernommen
            DatenupdateDaten datenupdateDatenVorhanden = ladeDatenupdateDaten(con, datenupdateDaten.getId());

            if (null != datenupdateDatenVorhanden) {
                inhaltText = datenupdateDatenVorhanden.getInhaltText();
                inhaltBytes = datenupdateDatenVorhanden.getInhaltBytes();
            }
        }

        // Text wins over bytes: the text hash is used when text is non-null, the byte hash only
        // when text is null, and null when both are null. The argument to orElse is evaluated
        // eagerly, so the byte hash is always computed, even when it is discarded.
        String inhaltMd5 = erstelleMd5(inhaltText)
                .orElse(erstelleMd5(inhaltBytes)
                        .orElse(null));

        String infoJsonMd5 = erstelleMd5(datenupdateDaten.getInfoJson()).orElse(null);

        //
        // Daten schreiben
        //

        // die vorhandenen Daten Löschen, damit keine doppelten Einträge entstehen.
        loescheDatenupdateDaten(con,
                datenupdateDaten.getBereich(),
                Arrays.asList(datenupdateDaten.getId()));

        // den Eintrag in die Tabelle UPDATE_DATEN schreiben
        try (PreparedStatement pstmt = con.prepareStatement(
                String.format(
                        "INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?)",
                        "UPDATE_DATEN",
                        "ID",
                        "BEREICH",
                        "UNTERBEREICH",
                        "PFAD",
                        "TYP",
                        "INHALT_TEXT",
                        "INHALT_BYTES",
                        "INHALT_MD5",
                        "INFO_JSON",
                        "INFO_JSON_MD5"
                )
        )) {
            // The set calls must follow the column order of the INSERT; swapping two of them
            // silently stores values in the wrong columns.
            int index = 0;
            pstmt.setString(++index, datenupdateDaten.getId().toString());
            pstmt.setString(++index, datenupdateDaten.getBereich());
            pstmt.setString(++index, datenupdateDaten.getUnterbereich());
            pstmt.setString(++index, datenupdateDaten.getPfad());
            pstmt.setString(++index, datenupdateDaten.getTyp());
            pstmt.setString(++index, inhaltText);
            pstmt.setBytes(++index, inhaltBytes);
            pstmt.setString(++index, inhaltMd5);
            pstmt.setString(++index, datenupdateDaten.getInfoJson());
            pstmt.setString(++index, infoJsonMd5);

            pstmt.executeUpdate();
        }
    }

    /**
     * Returns null when no row has this ID; if several match, only the first is used.
     */
    private DatenupdateDaten ladeDatenupdateDaten(Connection con, UUID id) throws SQLException {
        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "SELECT * FROM %s WHERE %s=?",
                "UPDATE_DATEN",
                "ID"
        ))) {
            pstmt.setString(1, id.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return erstelleDatenupdateDaten(rs);
                }
            }
        }

        return null;
    }

    private DatenupdateDaten erstelleDatenupdateDaten(ResultSet rs) throws SQLException {
        DatenupdateDaten datenupdateDaten = new DatenupdateDaten();
        datenupdateDaten.setId(UUID.fromString(rs.getString("ID")));
        datenupdateDaten.setBereich(rs.getString("BEREICH"));
        datenupdateDaten.setUnterbereich(rs.getString("UNTERBEREICH"));
        datenupdateDaten.setPfad(rs.getString("PFAD"));
        datenupdateDaten.setTyp(rs.getString("TYP"));
        datenupdateDaten.setInhaltText(rs.getString("INHALT_TEXT"));
        datenupdateDaten.setInhaltBytes(rs.getBytes("INHALT_BYTES"));
        datenupdateDaten.setInhaltMd5(rs.getString("INHALT_MD5"));
        datenupdateDaten.setInfoJson(rs.getString("INFO_JSON"));
        datenupdateDaten.setInfoJsonMd5(rs.getString("INFO_JSON_MD5"));
        return datenupdateDaten;
    }

    public List<DatenupdateVersion> ermittleDatenupdateVersionen(Map<String, List<String>> bereichUnterbereicheMap)
    throws SQLException {
        List<DatenupdateVersion> datenupdateVersionen = new ArrayList<>();

        List<String> bereichUnterbereicheSqlListe = new ArrayList<>();
        // Insertion order must be kept because the values are bound later in the same order in
        // which the OR clauses are built. A plain HashMap could bind the values of one BEREICH to
        // the placeholders of another.
        Map<String, List<String>> werteVerwenden = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : bereichUnterbereicheMap.entrySet()) {
            String bereich = entry.getKey();
            List<String> unterbereiche = entry.getValue();

            // Skipped entries add neither a clause nor values, so the placeholders and the bound
            // values stay in step.
            if (null == bereich || null == unterbereiche) {
                continue;
            }

            // One placeholder per sub-area. For example, 3 sub-areas give "BEREICH=? AND
            // UNTERBEREICH IN (?,?,?)", which takes 4 bound values.
            String unterbereicheSql = String.join(",", Collections.nCopies(unterbereiche.size(), "?"));
            String bereichUnterbereicheSql =
                    String.format("%s=? AND %s IN (%s)",
                            "BEREICH",
                            "UNTERBEREICH",
                            unterbereicheSql);

            bereichUnterbereicheSqlListe.add(bereichUnterbereicheSql);
            werteVerwenden.put(bereich, unterbereiche);
        }

        // Needs at least one usable entry with a non-empty list. Otherwise the WHERE clause or the
        // IN list is empty and the statement is not valid SQL.
        String whereSql = String.join(" OR ", bereichUnterbereicheSqlListe);

        // Each call opens its own connection, which is closed together with the statement.
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s ORDER BY %s, %s",
                     "UPDATE_VERSION",
                     whereSql,
                     "BEREICH",
                     "UNTERBEREICH"))) {
            // Binding order per entry: first the BEREICH, then each UNTERBEREICH in list order,
            // exactly as the clause above lists them.
            int index = 0;
            for (Map.Entry<String, List<String>> werteEntry : werteVerwenden.entrySet()) {
                String bereich = werteEntry.getKey();
                List<String> unterbereiche = werteEntry.getValue();

                pstmt.setString(++index, bereich);

                for (String unterbereich : unterbereiche) {
                    pstmt.setString(++index, unterbereich);
                }
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    datenupdateVersionen.add(erstelleDatenupdateVersion(rs));
                }
            }
        }

        return datenupdateVersionen;
    }

    private DatenupdateVersion erstelleDatenupdateVersion(ResultSet rs) throws SQLException {
        DatenupdateVersion datenupdateVersion = new DatenupdateVersion();
        datenupdateVersion.setBereich(rs.getString("BEREICH"));
        datenupdateVersion.setUnterbereich(rs.getString("UNTERBEREICH"));
        datenupdateVersion.setVersion(rs.getString("VERSION"));
        return datenupdateVersion;
    }

    public void aktualisiereDatenupdateVersion(Connection con,
                                               String bereich,
                                               String unterbereich,
                                               String version) throws SQLException {
        // The delete plus insert leaves one row per BEREICH/UNTERBEREICH pair from this method.
        // Between the two statements the pair has no row unless the caller's connection groups
        // them in one transaction.
        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "DELETE FROM %s WHERE %s=? AND %s=?",
                "UPDATE_VERSION",
                "BEREICH",
                "UNTERBEREICH"
        ))) {
            int index = 0;
            pstmt.setString(++index, bereich);
            pstmt.setString(++index, unterbereich);

            pstmt.executeUpdate();
        }

        try (PreparedStatement pstmt = con.prepareStatement(String.format(
                "INSERT INTO %s (%s,%s,%s) " +
                        "VALUES (?,?,?)",
                "UPDATE_VERSION",
                "BEREICH",
                "UNTERBEREICH",
                "VERSION"
        ))) {
            int index = 0;
            pstmt.setString(++index, bereich);
            pstmt.setString(++index, unterbereich);
            pstmt.setString(++index, version);

            pstmt.executeUpdate();
        }
    }

    /**
     * A null input gives an empty result instead of a hash. Text is hashed as UTF-8 bytes, so
     * equal content yields the same hash as the byte variant.
     */
    private Optional<String> erstelleMd5(String inhalt) throws NoSuchAlgorithmException {
        if (null == inhalt) {
            return Optional.empty();
        }

        return erstelleMd5(inhalt.getBytes(StandardCharsets.UTF_8));
    }

    private Optional<String> erstelleMd5(byte[] bytes) throws NoSuchAlgorithmException {
        if (null == bytes) {
            return Optional.empty();
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);

        // An MD5 digest is 16 bytes, which gives 32 hex characters.
        String md5 = CommonHelpers.konvertiereZuHex(md.digest(), false);
        return Optional.of(md5);
    }

    /**
     * Certificates are loaded once and the same list is handed to every lab. SQL errors are only
     * logged, so the result may be partial or empty rather than an exception.
     */
    public List<Labordefinition> ladeLabordefinitionenAusItechDb() {
        // Zertifikate laden
        List<IlabserverCertificate> certificates = ladeIlabserverCertificates();

        // Labordefinitionen laden
        List<Labordefinition> labordefinitionen = new ArrayList<>();
        try (ResultSet rs = QueryBuilder
                .erstelleQuery(dbItechConnection)
                .mitTabelle("Labs")
                .fuehreSelectQueryAus()) {
            while (rs.next()) {
                Lab lab = Lab.vonResultSet(rs);
                // Rows that Lab.vonResultSet cannot turn into a lab are skipped.
                if (null != lab) {
                    labordefinitionen.add(new Labordefinition(lab, certificates));
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex);
        }

        return labordefinitionen;
    }

    @Deprecated
    private List<IlabserverCertificate> ladeIlabserverCertificates() {
        List<IlabserverCertificate> certificates = new ArrayList<>();

        // As above, errors are logged and whatever was read so far is returned.
        try (ResultSet rs = QueryBuilder
                .erstelleQuery(dbItechConnection)
                .mitTabelle("Ilabserver_Certificates")
                .fuehreSelectQueryAus()) {
            while (rs.next()) {
                IlabserverCertificate certificate = IlabserverCertificate.vonResultSet(rs);
                if (null != certificate) {
                    certificates.add(certificate);
                }
            }
        } catch (SQLException ex) {
            LOG.error(ex);
        }

        return certificates;
    }

    public List<String> ermittleJavaVerzeichnisseVerwendet(int verwendetInnerhalbTage)
    throws SQLException {
        List<String> verzeichnisseVerwendet = new ArrayList<>();

        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s>=?",
                     "JAVAVERZEICHNIS",
                     "VERWENDET"
             ))) {
            int index = 0;
            // The cutoff is now minus the given days and is inclusive. For example, 30 returns
            // directories used within the last 30 days; 0 only matches timestamps not before now.
            pstmt.setTimestamp(++index, Timestamp.from(Instant.now().minus(verwendetInnerhalbTage, ChronoUnit.DAYS)));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Javaverzeichnis javaverzeichnis = Javaverzeichnis.erstelleVonResultSet(rs);
                    verzeichnisseVerwendet.add(javaverzeichnis.getVerzeichnis());
                }
            }
        }

        return verzeichnisseVerwendet;
    }

    public Javaverzeichnis ladeJavaVerzeichnisVerwendet(String verzeichnis)
    throws SQLException {
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "SELECT * FROM %s WHERE %s=?",
                     "JAVAVERZEICHNIS",
                     "VERZEICHNIS"
             ))) {
            int index = 0;
            pstmt.setString(++index, verzeichnis);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Only the first matching row is read; null when the directory is unknown.
                if (rs.next()) {
                    return Javaverzeichnis.erstelleVonResultSet(rs);
                }
            }
        }

        return null;
    }

    public void setzeJavaVerzeichnisVerwendet(String verzeichnis)
    throws SQLException {
        // One timestamp is taken so that update and insert store the same value.
        Timestamp verwendet = Timestamp.from(Instant.now());

        // MERGE aktualisiert einen schon vorhandenen Eintrag oder legt ihn neu an
        try (Connection con = getNewILabDBConnection();
             PreparedStatement pstmt = con.prepareStatement(String.format(
                     "MERGE INTO %s USING SYSIBM.SYSDUMMY1 ON %s=?\r\n" +
                             "WHEN MATCHED THEN\r\n" +
                             "  UPDATE SET %s=?\r\n" +
                             "WHEN NOT MATCHED THEN\r\n" +
                             "  INSERT (%s, %s)\r\n" +
                             "  VALUES (?, ?)",
                     "JAVAVERZEICHNIS",
                     "VERZEICHNIS",
                     "VERWENDET",
                     "VERZEICHNIS", "VERWENDET"))) {
            // Four values are bound: the match key, the new VERWENDET for an existing row, and the
            // two insert values for a new row.
            int index = 0;
            pstmt.setString(++index, verzeichnis);
            pstmt.setTimestamp(++index, verwendet);
            pstmt.setString(++index, verzeichnis);
            pstmt.setTimestamp(++index, verwendet);

            pstmt.executeUpdate();
        }
    }

}
