package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.Befundfilter;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Client;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.datenuebertragung.Datenuebertragung;
import de.braroria.ilabclient.javafx.datenuebertragung.ausnahmen.DatenuebertragungAusnahme;
import de.braroria.ilabclient.javafx.nachrichten.Kommunikationspartner;
import de.braroria.ilabclient.javafx.nachrichten.Nachricht;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.QueryBuilder;
import de.braroria.ilabclient.javafx.tools.befunddarstellung.IlabClientLayoutverwaltung;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabcommon.befunddarstellung.BefunddarstellungFactory;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.Layoutverwaltung;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.LayoutverwaltungDaten;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All message access is serialised on Datastore.class rather than on the instance, so inserts and
 * polls from any instance never interleave.
 */
public class Datastore
{
    private static final Logger LOG = LogManager.getLogger();
    
    /**
     * Zeitstempel der zuletzt ausgelesenen Nachricht.
     */
    private Timestamp letzteNachrichtZeitstempel = null;

    private final Layoutverwaltung layoutverwaltung = IlabClientLayoutverwaltung.getInstance();

    public void speichereNachricht(Nachricht nachricht)
    {   
        // repräsentiert eine Nachricht(Objekt) als JSON(byte array)
        byte[] nachrichtBytes = nachricht.zuJson().getBytes(StandardCharsets.UTF_8);
        
        if (Features.isDevelop() && Features.isDebug())
        {
            LOG.trace(String.format("Speichere Nachricht von %s an %s (%s)", nachricht.getSender().getTyp(), nachricht.getEmpfaenger().getTyp(), nachricht.getGuid()));
        }
        
        String senderInstanz = nachricht.getSender().getInstanz();
        String senderTyp = nachricht.getSender().getTyp().toString();
        String empfaengerInstanz = nachricht.getEmpfaenger().getInstanz();
        String empfaengerTyp = nachricht.getEmpfaenger().getTyp().toString();
        // The stored address has the form "Typ#Instanz". A null instance still keeps the trailing
        // "#", so "DATASTORE" with no instance becomes "DATASTORE#".
        String sender = (senderInstanz == null) ? senderTyp + "#" : senderTyp + "#" + senderInstanz;
        String empfaenger = (empfaengerInstanz == null) ? empfaengerTyp + "#" : empfaengerTyp + "#" + empfaengerInstanz;
        // This uses the same class lock as pruefeAufNeueNachrichten, so a poll never runs while an
        // insert is half done.
        synchronized (Datastore.class)
        {
            try (Connection con = getNewILabDBConnection())
            {
                fuehrePreparedStatementAus(con, true, "INSERT INTO NACHRICHTEN (GUID, ZEITPUNKT, SENDER, EMPFAENGER, NACHRICHT, STATUS, TYP) VALUES (?,CURRENT_TIMESTAMP,?,?,?,?,?)",
                                            nachricht.getGuid(), sender, empfaenger, nachrichtBytes, nachricht.getStatus(), nachricht.getNachrichtentyp().name());
            }
            catch (SQLException e)
            {
                // In debug mode the Throwable is passed as the second argument, so Log4j also
                // writes the stack trace. Otherwise only the exception text is logged.
                if (Features.isDebug())
                {
                    LOG.error(e, e);
                }
                else
                {
                    LOG.error(e);
                }
            }
        }
    }

    /**
     * Führt in der Datenbank eine Abfrage aus, um neue Nachrichten aus der Tabelle NACHRICHTEN auslesen
     * zu können.
     * 
     * @return Eine Liste der GUIDs neuer Nachrichten.
     */
    public List<String> pruefeAufNeueNachrichten()
    {
        List<String> guidsNeu;

        synchronized (Datastore.class)
        {
            guidsNeu = new ArrayList<>();
            
            // Wenn die Zeit der letzen Nachricht noch nicht gesetzt wurde, muss noch die Zeit des Master Servers ermittelt werden.
            try (Connection con = getNewILabDBConnection())
            {
                // The first poll writes a helper row so that its ZEITPUNKT comes from the
                // database's CURRENT_TIMESTAMP. All later comparisons then use the database clock,
                // not the local clock. Messages stored before this first poll are never returned.
                if (letzteNachrichtZeitstempel == null)
                {
                    // Nachricht einfügen, um Uhrzeit des Master Servers zu ermitteln.
                    String insertSql = "INSERT INTO NACHRICHTEN (GUID, ZEITPUNKT, SENDER, EMPFAENGER, NACHRICHT, STATUS) VALUES (?,CURRENT_TIMESTAMP,?,?,?,?)";
                    String uid = UUID.randomUUID().toString();
                    // The helper row is sent from "DATASTORE#intern" to itself, with an empty
                    // payload, status 0 and no TYP. Its own timestamp becomes the baseline, so the
                    // strict ">" below never returns this row.
                    fuehrePreparedStatementAus(con, true, insertSql, uid, Kommunikationspartner.Typ.DATASTORE.toString() + "#intern", Kommunikationspartner.Typ.DATASTORE.toString() + "#intern", new byte[0], 0);

                    // Die Nachricht wieder auslesen, um die Zeit zu bekommen.
                    String querySql = "SELECT ZEITPUNKT FROM NACHRICHTEN WHERE GUID=?";
                    try (ResultSet rs = fuehrePreparedStatementQueryAus(con, querySql, uid))
                    {
                        if (rs != null && rs.next())
                        {
                            letzteNachrichtZeitstempel = rs.getTimestamp("ZEITPUNKT");
                        }
                    }
                    catch (SQLException e)
                    {
                        LOG.error(e);
                    }

                    // Es konnte keine Zeit ermittelt werden, lokale Uhrzeit nutzen.
                    if (letzteNachrichtZeitstempel == null)
                    {
                        LOG.error("Uhrzeit des Master konnte nicht ermittelt werden, verwende lokale Zeit.");
                        // The fallback uses the local clock. If this clock runs ahead of the
                        // database, messages are skipped until database time passes this value.
                        letzteNachrichtZeitstempel = new Timestamp(new java.util.Date().getTime());
                    }
                }

                // Neue Nachrichten auslesen
                String sql = "SELECT * FROM NACHRICHTEN WHERE ZEITPUNKT > ? ORDER BY ZEITPUNKT ASC";
                try (ResultSet rs = fuehrePreparedStatementQueryAus(con, sql, letzteNachrichtZeitstempel))
                {
                    while (rs.next())
                    {
                        Timestamp ts = rs.getTimestamp("ZEITPUNKT");
                        // The baseline only moves forward, so it ends at the newest timestamp read
                        // in this poll.
                        if (ts.after(letzteNachrichtZeitstempel))
                        {
                            letzteNachrichtZeitstempel = ts;
                        }

                        guidsNeu.add(rs.getString("GUID"));
                    }
                }
                catch (SQLException e)
                {
                    LOG.error(e);
                }
            }
            catch (SQLException e)
            {
                if (Features.isDebug())
                {
                    LOG.error(e, e);
                }
                else
                {
                    LOG.error(e);
                }
            }
        }

        return guidsNeu;
    }
    
    /**
     * Wartet bis die Zeit des Master Servers für die Nachrichtenprüfung ermittelt wurde und dadurch die GUIDs der
     * Nachrichten ausgelesen werden können.
     */
    public void warteBisNachrichtenpruefungInitialisiert()
    {
        // This busy-waits in 50 ms steps until the first pruefeAufNeueNachrichten call has set the
        // baseline. It never returns before that happens.
        while(null == letzteNachrichtZeitstempel)
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(50);
            }
            catch (InterruptedException e)
            {
                // NOP
            }
        }
    }
    
    /**
     * Löscht alle Nachrichten aus der Nachrichtentabelle.
     */
    public final void entferneAlleNachrichten()
    {
        try (Connection con = getNewILabDBConnection())
        {
            QueryBuilder.erstelleQuery(con).mitTabelle("NACHRICHTEN").fuehreDeleteQueryAus();
            // The table is compacted right after the delete, on the same connection.
            komprimiereTabelle(con, "NACHRICHTEN");
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
    }
    
    /**
     * Entfernt alle Nachrichten aus der Tabelle NACHRICHTEN, die älter als x Minuten sind.
     * 
     * @param aelterAlsMinuten Die Minuten, die nicht überschritten werden sollen.
     */
    public void entferneAlteNachrichten(final int aelterAlsMinuten)
    {
        // The cutoff is CURRENT_TIMESTAMP plus the bound minutes. With aelterAlsMinuten = 30 the
        // cutoff is now minus 30 minutes, and every older row is deleted. With 0, every row
        // stamped before now is deleted.
        String sSQL = "DELETE FROM NACHRICHTEN WHERE ZEITPUNKT < { fn TIMESTAMPADD(SQL_TSI_MINUTE, ?, CURRENT_TIMESTAMP) }";

        try (Connection con = getNewILabDBConnection())
        {
            // Negativen Wert einfügen um alles Ältere als die Minuten zu löschen
            fuehrePreparedStatementAus(con, true, sSQL, -aelterAlsMinuten);
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
    }
    
    /**
     * Setzt alle Einstellungen innerhalb des Clients zurück.
     */
    public void setzeEinstellungenZurueck()
    {
        // The client is edited on a copy. speichereClient receives both the changed copy and the
        // current client.
        Client clientGeaendert = (Client) CommonHelpers.kopiereObjekt(getClient());
        clientGeaendert.setEinstellungen(new ClientEinstellungen());
        
        speichereClient(clientGeaendert, getClient());
    }

    /**
     * Ein Paar Filter für den Export von Befunden.
     * <p>
     *     Derzeit gibt es zwei Filtermöglichkeiten: nur auffällige Befunde zu exportieren
     *     bzw. vorläufige Befunde nicht zu exportieren.
     * </p>
     */
    public static class Befundexportfilter {
        /**
         * Both flags default to false, which means no filtering.
         */
        private boolean keineVorlaeufigenBefunde;
        private boolean nurAuffaelligeBefunde;

        public boolean isKeineVorlaeufigenBefunde() {
            return keineVorlaeufigenBefunde;
        }

        public void setKeineVorlaeufigenBefunde(boolean keineVorlaeufigenBefunde) {
            this.keineVorlaeufigenBefunde = keineVorlaeufigenBefunde;
        }

        public boolean isNurAuffaelligeBefunde() {
            return nurAuffaelligeBefunde;
        }

        public void setNurAuffaelligeBefunde(boolean nurAuffaelligeBefunde) {
            this.nurAuffaelligeBefunde = nurAuffaelligeBefunde;
        }
    }

    /**
     * Exportieren von Dokumenten.
     *
     * @param guidAbruf
     *      GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad
     *      gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param sprache
     *      Befundsprache
     * @param variante
     *      Befundvariante
     * @param monochrom
     *      Export in schwarz-weiß.
     * @param schriftgroesse
     *      Schriftgröße der Befunddarstellung
     * @param ausgabeformat
     *      Ausgabeformat der Befunddarstellung
     * @param befundexportfilter
     *      Welche Befundeigenschaften sollen den Dateisystemexport bestimmen?
     */
    public void exportiereBefunde(String guidAbruf, String exportPfad, String sprache, String variante, boolean monochrom, Integer schriftgroesse, BefunddarstellungFactory.Ausgabeformat ausgabeformat, Befundexportfilter befundexportfilter)
    {
        exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, false);
    }

    public void exportiereBefundeTemporaer(String guidAbruf, String exportPfad, String sprache, String variante, boolean monochrom, Integer schriftgroesse, BefunddarstellungFactory.Ausgabeformat ausgabeformat, Befundexportfilter befundexportfilter)
    {
        exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, true);
    }

    /**
     * This wrapper logs DatenuebertragungAusnahme instead of throwing it. Only the Labor-PDF
     * variant passes the exception on to its caller.
     */
    private void exportiereBefunde(String guidAbruf, String exportPfad, String sprache,
                                  String variante, boolean monochrom, Integer schriftgroesse,
                                  BefunddarstellungFactory.Ausgabeformat ausgabeformat,
                                  Befundexportfilter befundexportfilter, boolean temporaer)
    {
        try
        {
            exportiereBefunde(guidAbruf, exportPfad, sprache, variante, monochrom, schriftgroesse, ausgabeformat, befundexportfilter, temporaer, false, null);
        }
        catch (DatenuebertragungAusnahme datenuebertragungAusnahme)
        {
            if (Features.isDebug())
            {
                LOG.error(datenuebertragungAusnahme, datenuebertragungAusnahme);
            }
            else
            {
                LOG.error(datenuebertragungAusnahme);
            }
        }
    }

    /**
     * Exportiert die Labor-PDFs der Befunde eines Abrufs über die Datenübertragung.
     * @param abrufGuid GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param exportfilter Welche Befundeigenschaften sollen den Export bestimmen?
     * @param datenuebertragung Datenübertragung, über die die Labor-PDFs exportiert werden
     */
    public void exportiereBefundeUeberLaborPdf(String abrufGuid, String exportPfad, Befundexportfilter exportfilter, Datenuebertragung datenuebertragung) throws DatenuebertragungAusnahme
    {
        // Rendering parameters are null because in Labor-PDF mode nothing is rendered locally.
        // datenuebertragung must not be null here, since it is called after the loop.
        exportiereBefunde(abrufGuid, exportPfad, null, null, false, null, null, exportfilter, false, true, datenuebertragung);
    }

    /**
     * Exportieren von Dokumenten. Gesamtbereich.
     *
     * @param guidAbruf
     *      GUID des Abrufs, dessen Befunde exportiert werden sollen.
     * @param exportPfad
     *      gewünschter Pfad zur Ablage der exportieren Befunddateien
     * @param sprache
     *      Befundsprache
     * @param variante
     *      Befundvariante
     * @param monochrom
     *      Export in schwarz-weiß.
     * @param schriftgroesse
     *      Schriftgröße der Befunddarstellung
     * @param ausgabeformat
     *      Ausgabeformat der Befunddarstellung
     * @param befundexportfilter
     *      Welche Befundeigenschaften sollen den Dateisystemexport bestimmen?
     * @param temporaer
     *      Temporär exportieren.
     * @param laborPdf
     *      Labor-PDFs über die Datenübertragung exportieren
     * @param datenuebertragung
     *      Datenübertragung für den Labor-PDF-Export
     */
    private void exportiereBefunde(String guidAbruf, String exportPfad, String sprache,
                                   String variante, boolean monochrom, Integer schriftgroesse,
                                   BefunddarstellungFactory.Ausgabeformat ausgabeformat,
                                   Befundexportfilter befundexportfilter, boolean temporaer,
                                   boolean laborPdf, Datenuebertragung datenuebertragung) throws DatenuebertragungAusnahme {
        Befundfilter befundfilter = new Befundfilter();
        befundfilter.setOhneConfigFilter(true); // Konfigurationsfilter ausschalten
        befundfilter.setGuidAbruf(guidAbruf);
        befundfilter.setAnzahlErgebnisseMaximal(-1);
        befundfilter.setAuchTemporaereBefunde(false); // Ausblenden der temporären Befunde
        befundfilter.setNurAktuelleVersion(false);
        if(laborPdf)
            befundfilter.setLdtInhaltModus(Befund.LdtInhaltModus.NIE_AUSLESEN);

        // LinkedHashMap keeps the load order. If two reports share a trimmed report ID, the later
        // report replaces the earlier one but keeps the earlier position in the order.
        Map<String, Befund> berichtIdBefund = new LinkedHashMap<>();

        // Layoutverwaltungsdaten einmal für alle Befunde ermitteln.
        LayoutverwaltungDaten layoutverwaltungDaten = layoutverwaltung.ermittleLayoutverwaltungDaten();

        // Befunde des Abrufs laden, beim temporären Export in umgekehrter Reihenfolge
        try
        {
            List<Befund> befunde = ladeBefundliste(befundfilter, -1);
            if(temporaer)
                Collections.reverse(befunde);
            for (Befund befund : befunde)
            {
                // A report is skipped when it is not exportable. It is also skipped when
                // keineVorlaeufigenBefunde is set and its Befundart is "V" or "T"
                // (case-insensitive) or exactly "1". A null Befundart passes this check. Finally,
                // it is skipped when nurAuffaelligeBefunde is set and its Grenzwertindikator is
                // null or empty.
                if(befund.pruefeObExportierbar() && !(
                        (befundexportfilter.isKeineVorlaeufigenBefunde()
                                && befund.getBefundart() != null
                                && ("V".equalsIgnoreCase(befund.getBefundart())
                                || "T".equalsIgnoreCase(befund.getBefundart())
                                || "1".equals(befund.getBefundart()))))
                        && !(befundexportfilter.isNurAuffaelligeBefunde() && CommonHelpers.istNullOderLeer(befund.getGrenzwertindikator())))
                {
                    if(laborPdf)
                    {
                        if(null != befund.getILabInfo())
                        {
                            String berichtId = befund.getILabInfo().getBerichtId();
                            // Reports without ILabInfo, or with a blank report ID, are left out of
                            // the Labor-PDF export without any log entry.
                            if (!CommonHelpers.istNullOderWhitespace(berichtId))
                            {
                                berichtIdBefund.put(berichtId.trim(), befund);
                            }
                        }
                    }
                    else if(temporaer)
                    {
                        // The temporary export uses the overload that takes the "[timestamp]"
                        // argument. The normal export does not.
                        Helpers.exportiereBefund(befund, sprache, variante, monochrom, schriftgroesse, false, exportPfad, ausgabeformat, null, "[timestamp]", layoutverwaltungDaten);
                    }
                    else
                    {
                        Helpers.exportiereBefund(befund, sprache, variante, monochrom, schriftgroesse, false, exportPfad, ausgabeformat, layoutverwaltungDaten);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }

        // This still runs after an SQLException while loading. It then receives whatever was
        // collected, possibly an empty map.
        if(laborPdf)
            datenuebertragung.exportiereLaborPdf(berichtIdBefund);
    }

    /**
     * Entfernt meine Installations GUID, wenn keine Befunde mehr vorhanden sind:
     */
    public void entferneGuidWennKeineBefundeVorhanden()
    {
        boolean guidEntfernen = false;
        
        // Befund auslesen
        try (Connection con = getNewILabDBConnection())
        {
            // Fetching at most one row is enough to test whether any report exists.
            try (ResultSet rs = QueryBuilder.erstelleQuery(con)
                                            .mitTabelle("BEFUNDE")
                                            .setzeLimit(1)
                                            .fuehreSelectQueryAus())
            {
                if (!rs.next())
                {
                    guidEntfernen = true;
                }
            }
        }
        catch (SQLException e)
        {
            if (Features.isDebug())
            {
                LOG.error(e, e);
            }
            else
            {
                LOG.error(e);
            }
        }
        
        if (guidEntfernen)
        {
            // Installations GUID entfernen
            String sGUID = findeInstallationGUID();
            if (sGUID != null)
            {
                // The INSTALLATION table is reached through the client connection, not the iLab
                // database connection that was used for BEFUNDE.
                try (Connection con = getNewILabClientConnection())
                {
                    QueryBuilder.erstelleQuery(con)
                                .mitTabelle("INSTALLATION")
                                .sucheFeldMitWert("NAME", "GUID")
                                .fuehreDeleteQueryAus();
                }
                catch (SQLException e)
                {
                    if (Features.isDebug())
                    {
                        LOG.error(e, e);
                    }
                    else
                    {
                        LOG.error(e);
                    }
                }
            }
        }
    }

    // ################################################################
    // Hilfsvariablen
    // ################################################################

    private static boolean wurdeBeendet = false;
    private static Datastore instance = null;

    public static boolean istInitialisiert()
    {
        return instance != null;
    }

    /**
     * istInitialisiert only checks that an instance exists. istValide also requires that
     * wurdeBeendet is still false.
     */
    public static boolean istValide()
    {
        return instance != null && !wurdeBeendet;
    }
}
