package de.braroria.ilabclient.javafx;

import com.google.gson.JsonSyntaxException;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungAusnahme;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.LayoutInfoJson;
import de.braroria.ilabcommon.tools.clientschnittstelle.datenupdate.daten.info.RessourceInfoJson;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads layout and resource updates from UPDATE_DATEN. Each method opens and closes its own
 * connection.
 */
public class Datastore {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Liest die Layouts und Ressourcen aus den Daten-Updates des Bereichs LAYOUT ein, sofern sie für die aktuelle
     * Version gelten. Die Verarbeitung erfolgt in einer eigenen Verbindung.
     */
    public void leseLayoutsEin(Map<String, LayoutInfoJson> layoutInfoMap, Map<String, String> layoutIdPfadMap,
            Map<String, RessourceInfoJson> ressourceInfoMap, Map<String, String> ressourceIdPfadMap)
            throws SQLException {
        try (Connection con = getNewILabDBConnection()) {

            // Column and table names are fixed strings. Only the BEREICH value is passed as a
            // parameter.
            final String query = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s=?",
                    "ID",
                    "PFAD",
                    "TYP",
                    "INFO_JSON",
                    "UPDATE_DATEN",
                    "BEREICH");
            try (PreparedStatement pstmt = con.prepareStatement(query)) {
                int pos = 0;
                pstmt.setString(++pos, "LAYOUT");

                // The read runs in one transaction that the finally block commits. Auto-commit is
                // switched back on before the connection closes.
                con.setAutoCommit(false);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString("ID");
                        String pfad = rs.getString("PFAD");
                        String typ = rs.getString("TYP");
                        String infoJson = rs.getString("INFO_JSON");
                        // Die Updates werden unabhängig geprüft.
                        try {
                            if (pruefeObDatenupdateFuerAktuelleVersion(infoJson)) {

                                // Rows whose TYP is neither RESSOURCE nor LAYOUT are ignored
                                // without a log entry.
                                if ("RESSOURCE".equals(typ)) {
                                    RessourceInfoJson ri = JsonHelper.konvertiereJsonZuObjekt(infoJson,
                                            RessourceInfoJson.class);
                                    // The info maps are keyed by path and the id maps point from
                                    // ID to path. If two rows share a path or ID, the later row
                                    // overwrites the earlier entry. The caller's maps are filled,
                                    // not cleared.
                                    ressourceInfoMap.put(pfad, ri);
                                    ressourceIdPfadMap.put(id, pfad);
                                } else if ("LAYOUT".equals(typ)) {
                                    LayoutInfoJson li = JsonHelper.konvertiereJsonZuObjekt(infoJson,
                                            LayoutInfoJson.class);
                                    layoutInfoMap.put(pfad, li);
                                    layoutIdPfadMap.put(id, pfad);
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            String msg = "Layouts: Fehler beim Einlesen der JSON (übersprungen), Typ=" + typ + ", ID=" +
                                    id;
                            // The stack trace is logged only in debug mode.
                            if (Features.isDebug()) {
                                LOG.warn(msg, e);
                            } else {
                                LOG.warn(msg);
                            }
                        }
                    }
                } finally {
                    // Commit and auto-commit reset run in finally even when the query throws.
                    // Their errors are only logged, and only in develop mode, so they never
                    // replace the original exception or the return value.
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
        }
    }

    /**
     * Returns the layout text of the update with this ID, limited to BEREICH and TYP LAYOUT.
     */
    public Optional<String> ladeLayout(String id) throws SQLException, LayoutverwaltungAusnahme {
        try (Connection con = getNewILabDBConnection()) {
            String query = String.format(
                    "SELECT %s FROM %s WHERE %s=? AND %s=? AND %s=?",
                    "INHALT_TEXT",
                    "UPDATE_DATEN",
                    "ID",
                    "BEREICH",
                    "TYP");
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int pos = 0;
                stmt.setString(++pos, id);
                stmt.setString(++pos, "LAYOUT");
                stmt.setString(++pos, "LAYOUT");

                con.setAutoCommit(false);

                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is used. If there is no row, or INHALT_TEXT is
                    // null or empty, the result is Optional.empty().
                    if (rs.next()) {
                        final String inhaltText = rs.getString("INHALT_TEXT");
                        if (!CommonHelpers.istNullOderLeer(inhaltText)) {
                            return Optional.of(inhaltText);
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
        }

        return Optional.empty();
    }

    public Optional<byte[]> ladeRessource(String id) throws SQLException {
        try (Connection con = getNewILabDBConnection()) {
            String query = String.format("SELECT %s, %s FROM %s WHERE %s=? AND %s=?",
                    "INHALT_TEXT",
                    "INHALT_BYTES",
                    "UPDATE_DATEN",
                    "ID",
                    "TYP");
            // Rows are matched by ID and TYP only, so a resource is found in any BEREICH.
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                int pos = 0;
                stmt.setString(++pos, id);
                stmt.setString(++pos, "RESSOURCE");

                con.setAutoCommit(false);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Binary content takes precedence. Text is the fallback and is encoded as
                        // UTF-8, for example "ä" becomes 2 bytes.
                        final byte[] inhaltBytes = rs.getBytes("INHALT_BYTES");
                        if (!CommonHelpers.istNullOderLeer(inhaltBytes)) {
                            return Optional.of(inhaltBytes);
                        }
                        final String inhaltText = rs.getString("INHALT_TEXT");
                        if (!CommonHelpers.istNullOderLeer(inhaltText)) {
                            return Optional.of(inhaltText.getBytes(StandardCharsets.UTF_8));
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
        }

        return Optional.empty();
    }
}
