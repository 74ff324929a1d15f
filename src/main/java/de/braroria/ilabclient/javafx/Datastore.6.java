package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungDaten;
import de.braroria.ilabcommon.befunddarstellung.style.Style;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the config list in memory and writes configs, clients and style lookups through to the
 * databases.
 */
public class Datastore {
    private static final Logger LOG = LogManager.getLogger();
    private static Connection dbItechConnection = null;

    /**
     * CopyOnWriteArrayList lets readers iterate while speichereConfig adds or removes entries.
     */
    private List<Config> configsList = new CopyOnWriteArrayList<>();

    /**
     * A null original means insert, a null changed config means delete, and both present means
     * update in place.
     */
    public final void speichereConfig(Config configGeaendert, Config configOriginal) {
        // The new id is one above the highest id in the list, so an empty list gives id 1.
        int maxId = 0;
        List<Config> configsList = this.configsList;
        for (Config config : configsList) {
            if (maxId < config.getId()) {
                maxId = config.getId();
            }
        }
        if (configOriginal == null) {
            maxId++;
            configGeaendert.setId(maxId);
            // The list is changed before the database write, and the write's result is not checked
            // here.
            configsList.add(configGeaendert);
            speichereInDatenbank(configGeaendert, true);
        } else if (configGeaendert == null) {
            // Removal goes by equals on the list entry, and the row is then deleted by id.
            configsList.remove(configOriginal);
            entferneAusDatenbank(configOriginal);
        } else {
            // Vorgaben are not copied from the changed config, so the original's Vorgaben are
            // written back unchanged.
            configOriginal.setBenutzer(configGeaendert.getBenutzer());
            configOriginal.setConfigname(configGeaendert.getConfigname());
            configOriginal.setGruppe(configGeaendert.getGruppe());
            configOriginal.setAnzeigename(configGeaendert.getAnzeigename());
            configOriginal.setEinstellungen(configGeaendert.getEinstellungen());
            speichereInDatenbank(configOriginal, false);
        }
    }


    /**
     * Writes only the VORGABEN column for the config's id and leaves the in-memory config
     * untouched.
     */
    public boolean speichereConfigVorgaben(String vorgabenJson, Config config) {
        try (Connection con = getNewILabClientConnection()) {
            QueryBuilder qb = QueryBuilder
                    .erstelleQuery(con)
                    .mitTabelle("CONFIGS")
                    .setzeFeldAufWert("VORGABEN", vorgabenJson);
            return qb.sucheFeldMitWert("ID", config.getId()).fuehreUpdateQueryAus();
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return false;
    }

    /**
     * Accepts only Client or Config; any other type is logged and gives false.
     */
    private boolean speichereInDatenbank(Object o, boolean hinzufuegen) {
        boolean ok = true;
        if (o instanceof Client) {
            Client client = (Client) o;
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder qb = QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("Clients")
                        .setzeFeldAufWert("ID", client.getId())
                        .setzeFeldAufWert("Name", client.getName())
                        .setzeFeldAufWert("Einstellungen", null == client.getEinstellungen() ? null : client.getEinstellungen().zuJson());
                if (hinzufuegen) {
                    ok = qb.fuehreInsertQueryAus();
                } else {
                    // An update sets ID as well and selects the row by that same id.
                    ok = qb.sucheFeldMitWert("ID", client.getId()).fuehreUpdateQueryAus();
                }
            } catch (SQLException e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else if (o instanceof Config) {
            Config config = (Config) o;
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder qb = QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("CONFIGS")
                        .setzeFeldAufWert("ID", config.getId())
                        .setzeFeldAufWert("BENUTZER", config.getBenutzer())
                        .setzeFeldAufWert("CONFIGNAME", config.getConfigname())
                        .setzeFeldAufWert("GRUPPE", config.getGruppe())
                        .setzeFeldAufWert("ANZEIGENAME", config.getAnzeigename())
                        .setzeFeldAufWert("EINSTELLUNGEN", null == config.getEinstellungen() ? null : config.getEinstellungen().zuJson())
                        .setzeFeldAufWert("VORGABEN", config.getVorgabenJson());
                if (hinzufuegen) {
                    ok = qb.fuehreInsertQueryAus();
                } else {
                    ok = qb
                            .sucheFeldMitWert("ID", config.getId())
                            .fuehreUpdateQueryAus();
                }
            } catch (Exception e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else {
            LOG.error("Speichern von Objekt " + o + " noch nicht unterstützt.");
            ok = false;
        }
        return ok;
    }

    private boolean entferneAusDatenbank(Object o) {
        boolean ok = true;
        if (o instanceof Config) {
            Config config = (Config) o;
            // The delete result is not used for the return value.
            try (Connection con = getNewILabClientConnection()) {
                QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle("CONFIGS")
                        .sucheFeldMitWert("ID", config.getId())
                        .fuehreDeleteQueryAus();
            } catch (SQLException e) {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
        } else {
            LOG.error("Löschen von Objekt " + o + " noch nicht unterstützt.");
            ok = false;
        }
        return ok;
    }

    /**
     * The variant prefixes are tried in order "datei:", "bestellschein-ident:", "ident:", and each
     * falls through to the next step when it finds nothing. Returns null if no step finds a style.
     */
    public Style holeXSLReaderFuerItechDb(String typ, String labId, String labSubId, String berichtart, String sprache, String auftragsnummer, String anforderungsId, String variante, java.util.Date berichtsdatum, java.util.Date abrufzeitpunkt, LayoutverwaltungDaten layoutverwaltungDaten) {


        // "datei:<name>" loads the stylesheet from the local xsl directory
        if (null != variante && variante.startsWith("datei:")) {
            // Slashes in typ become dashes so typ adds no subdirectory, e.g. typ "a/b" and
            // variante "datei:x" give "xsl/a-b-x.xsl".
            String dateiname = "xsl" + File.separator + typ.replace("/", "-") + "-" + variante.substring("datei:".length()) + ".xsl";
            File xslDatei = new File(dateiname);
            // Rejects names whose canonical path leaves the xsl directory, such as a variant
            // containing "../".
            if (liegtInVerzeichnis(new File("xsl"), xslDatei) && xslDatei.exists()) {
                String xsl = Helpers.fileReadAllText(dateiname);
                // A missing, unreadable or empty file falls through to the database lookups.
                if (xsl != null && !xsl.isEmpty()) {
                    Style style = new Style(layoutverwaltungDaten, true);
                    style.setStyleIdent(dateiname);
                    style.setStyleString(xsl);
                    // Styles loaded from a file are always marked as XML version "2".
                    style.setXmlVersionen(Arrays.asList("2"));
                    return style;
                }
            }
        }

        // "bestellschein-ident:<ident>" looks up the style by its ident without a validity check
        if (variante != null && variante.startsWith("bestellschein-ident:")) {
            String styleIdent = variante.substring("bestellschein-ident:".length());
            String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S WHERE S.STYLE_IDENT = ?";
            // Uses the shared static connection, which these statements do not close.
            try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
                stmt.setString(1, styleIdent);
                if (Features.isDevelop() && Features.isDebug()) {
                    LOG.info(sql);
                    LOG.info(String.format("StyleIdent: %s", styleIdent));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Style style = new Style(layoutverwaltungDaten, true);
                        style.setStyleIdent(rs.getString(1));
                        style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                        style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                        return style;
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

        // "ident:<ident>" looks up the style by its ident, valid at the report or retrieval time
        if (variante != null && variante.startsWith("ident:")) {
            String styleIdent = variante.substring("ident:".length());
            String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S, STYLES_ENTSCHEIDUNG AS SE WHERE S.STYLE_IDENT = SE.STYLE_IDENT "
                    + "AND S.STYLE_IDENT=? "
                    + "AND GUELTIG_AB <= ? AND (GUELTIG_BIS IS NULL OR GUELTIG_BIS > ?)";
            java.util.Date timestamp;
            // The report date is used only when it is after DATE_LAYOUTS_DEFAULT; otherwise
            // abrufzeitpunkt must be non-null.
            if (berichtsdatum != null && (berichtsdatum.after(DatumZeitHelper.DATE_LAYOUTS_DEFAULT))) {
                timestamp = berichtsdatum;
            } else {
                timestamp = abrufzeitpunkt;
            }
            // Any time before DATE_LAYOUTS_DEFAULT is raised to it.
            if (timestamp.before(DatumZeitHelper.DATE_LAYOUTS_DEFAULT)) {
                timestamp = DatumZeitHelper.DATE_LAYOUTS_DEFAULT;
            }
            try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
                stmt.setString(1, styleIdent);
                stmt.setTimestamp(2, new Timestamp(timestamp.getTime()));
                // The same time bounds both ends of the interval: valid from GUELTIG_AB inclusive
                // up to GUELTIG_BIS exclusive.
                stmt.setTimestamp(3, new Timestamp(timestamp.getTime()));
                if (Features.isDevelop() && Features.isDebug()) {
                    LOG.info(sql);
                    LOG.info(String.format("StyleIdent: %s, Timestamp: %s", styleIdent, timestamp));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Style style = new Style(layoutverwaltungDaten, true);
                        style.setStyleIdent(rs.getString(1));
                        style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                        style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                        return style;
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

        // Otherwise the first matching style by type and the most specific criteria is used
        String sql = "SELECT S.STYLE_IDENT, STYLE, XML_VERSION FROM STYLES AS S, STYLES_ENTSCHEIDUNG AS SE WHERE S.STYLE_IDENT = SE.STYLE_IDENT "
                + "AND TYP=? "
                + "AND GUELTIG_AB <= ? AND (GUELTIG_BIS IS NULL OR GUELTIG_BIS > ?) "
                + "AND (LAB_ID IS NULL OR LAB_ID LIKE ?) "
                + "AND (LAB_SUBID IS NULL OR LAB_SUBID LIKE ?) "
                + "AND (BERICHTART IS NULL OR BERICHTART LIKE ?) "
                + "AND (SPRACHE IS NULL OR SPRACHE LIKE ?) "
                + "AND (VARIANTE IS NULL OR VARIANTE LIKE ?) "
                + "AND (AUFTRAGSNR_PREFIX IS NULL OR (? LIKE (AUFTRAGSNR_PREFIX || '%'))) "
                + "AND (ANFORDERUNGSID_PREFIX IS NULL OR (? LIKE (ANFORDERUNGSID_PREFIX || '%'))) "
                + "ORDER BY LAB_ID, LAB_SUBID, BERICHTART, SPRACHE, AUFTRAGSNR_PREFIX, ANFORDERUNGSID_PREFIX, VARIANTE";
        java.util.Date timestamp;
        if (berichtsdatum != null && (berichtsdatum.after(DatumZeitHelper.DATE_LAYOUTS_DEFAULT))) {
            timestamp = berichtsdatum;
        } else {
            timestamp = abrufzeitpunkt;
        }
        if (timestamp.before(DatumZeitHelper.DATE_LAYOUTS_DEFAULT)) {
            timestamp = DatumZeitHelper.DATE_LAYOUTS_DEFAULT;
        }
        Timestamp ts = new Timestamp(timestamp.getTime());
        try (PreparedStatement stmt = dbItechConnection.prepareStatement(sql)) {
            stmt.setString(1, typ);
            stmt.setTimestamp(2, ts);
            stmt.setTimestamp(3, ts);
            // Each LIKE criterion matches when its column is null or contains the given value.
            stmt.setString(4, "%" + labId + "%");
            stmt.setString(5, "%" + labSubId + "%");
            stmt.setString(6, "%" + berichtart + "%");
            stmt.setString(7, "%" + sprache + "%");
            // Variante is bound without wildcards, so it must match the column pattern as a whole.
            stmt.setString(8, variante);
            // Here the column is a prefix of the parameter, e.g. AUFTRAGSNR_PREFIX "12" matches
            // auftragsnummer "12345".
            stmt.setString(9, auftragsnummer);
            stmt.setString(10, anforderungsId);
            if (Features.isDevelop() && Features.isDebug()) {
                LOG.info(sql);
                LOG.info(String.format("Typ: %s, Timestamp: %s, LabID: %s, LabSubID: %s, Berichtart: %s, Sprache: %s, Variante: %s, Auftragsnummer: %s, AnforderungsID: %s",
                        typ, ts, labId, labSubId, berichtart, sprache, variante, auftragsnummer, anforderungsId));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row in the ORDER BY sequence is used.
                if (rs.next()) {
                    Style style = new Style(layoutverwaltungDaten, true);
                    style.setStyleIdent(rs.getString(1));
                    style.setStyleString(Helpers.wandleClobInString(rs.getClob(2)));
                    style.setXmlVersionen(Arrays.asList(rs.getString(3)));
                    return style;
                }
            }
        } catch (SQLException e) {
            if (Features.isDebug()) {
                LOG.error(e, e);
            } else {
                LOG.error(e);
            }
        }
        return null;
    }

    private static boolean liegtInVerzeichnis(File verzeichnis, File datei) {
        try {
            // Path.startsWith compares whole name elements, so "xsl2/a.xsl" does not count as
            // inside "xsl".
            return datei.getCanonicalFile().toPath().startsWith(verzeichnis.getCanonicalFile().toPath());
        } catch (IOException e) {
            LOG.error(e);
            return false;
        }
    }

    /**
     * Deletes every row of these three tables and then compacts each one, all on one connection.
     */
    public void befundarchivLeeren() {
        String[] tabellen = new String[]{
                "BEFUNDE",
                "ABRUFE",
                "CONFIGEINGANG"
        };
        try (Connection con = getNewILabDBConnection()) {
            for (String tabelle : tabellen) {
                QueryBuilder
                        .erstelleQuery(con)
                        .mitTabelle(tabelle)
                        .fuehreDeleteQueryAus();
                // An exception stops the loop, so later tables stay untouched.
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
}
