package de.braroria.ilabclient.javafx;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.BefundeZeitfilter;
import de.braroria.ilabclient.javafx.datenstrukturen.Befundfilter;
import de.braroria.ilabclient.javafx.datenstrukturen.ConfigEingang;
import de.braroria.ilabclient.javafx.datenstrukturen.Suchparameter;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads Befund rows from the befunde table using a Befundfilter. Cancellation state is kept per
 * instance, while the slave connection field is static.
 */
public class Datastore {
    private static final Logger LOG = LogManager.getLogger();

    private static User user = null;
    private static Connection dbIlabDBslaveBefundlisteLadenConnection = null;

    private PreparedStatement listeLadenStatement = null;
    private boolean listeLadenStatementAbgebrochen = false;
    private boolean statementAktiv = false;

    /**
     * Splits the input on whitespace and turns each word into a prefix match, joined by OR and
     * wrapped in parentheses. For example "AB  CD" gives "(spalte LIKE ? OR spalte LIKE ?)" and
     * adds "AB%" and "CD%" to parameter in that order. Null or blank input gives "" and adds no
     * parameters. spalte is written into the SQL text as is; only fixed column names are passed
     * here.
     */
    private String erstelleOderFilter(String spalte, String eingabe, List<Object> parameter) {
        if (CommonHelpers.istNullOderWhitespace(eingabe)) {
            return "";
        }

        String[] werte = eingabe.trim().split("\\s+");

        StringBuilder filterBuilder = new StringBuilder();
        boolean ersterWert = true;
        for (String wert : werte) {
            if (!ersterWert) {
                filterBuilder.append(" OR ");
            }

            ersterWert = false;

            filterBuilder.append(String.format("%s LIKE ?", spalte));
            parameter.add(wert + "%");
        }

        if (filterBuilder.length() > 0) {
            return String.format("(%s)", filterBuilder.toString());
        }

        return "";
    }

    /**
     * Lädt Befunde gemäß des Datenbankfilters
     *
     * @param befundFilter Filterparameter
     * @param anzahlBefundeMaximal Anzahl der maximal zu ladenden Befunde pro Config
     * @return Liste mit Befunden.
     */
    public List<Befund> ladeBefundliste(Befundfilter befundFilter, int anzahlBefundeMaximal) throws SQLException {
        // The class lock serializes loading across all instances, including the write to the
        // static connection field.
        synchronized (Datastore.class) {
            try (Connection con = getNewILabDBConnection()) {
                // Reset at the start of every load so that an earlier cancellation does not stop
                // this one.
                listeLadenStatementAbgebrochen = false;

                if (isMasterSlaveAktiv() && isSlave()) {
                    // Set only in slave mode. The connection is closed when this try block ends.
                    dbIlabDBslaveBefundlisteLadenConnection = con;
                }

                Datastore.logZeit("lade Befundliste: gestartet");

                // Stays true only while no filter narrows the query; every filter branch below
                // sets it to false. Only then is the result limited by the earliest per-config
                // arrival time at 386, which keeps an unfiltered list from loading every row.
                boolean benutzeConfigEingang = true;

                // Liste der Argumente für die WHERE-Clause des SQL-Statements
                List<String> argumente = new ArrayList<>();
                // Liste der Werte für die Argumente
                List<Object> parameter = new ArrayList<>();

                // Each block adds its SQL text to argumente and its values to parameter in the
                // same order as its placeholders. The conditions are later joined with AND in list
                // order, so a value added without its "?" (or the reverse) shifts every later
                // binding.
                if ((befundFilter.getNachname() != null)
                        && (!befundFilter.getNachname().isEmpty())) {
                    argumente.add("u_nachname LIKE ?");
                    // Upper-cased with a trailing % so the value matches as a prefix.
                    parameter.add(befundFilter.getNachname().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                if ((befundFilter.getVorname() != null)
                        && (!befundFilter.getVorname().isEmpty())) {
                    argumente.add("u_vorname LIKE ?");
                    parameter.add(befundFilter.getVorname().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                if (befundFilter.getGeburtsdatum() != null) {
                    argumente.add("geburtsdatum=?");
                    parameter.add(new java.sql.Date(befundFilter.getGeburtsdatum().getTime()));
                    benutzeConfigEingang = false;
                }

                // Zeitliche Filter
                if ((befundFilter.getZeitfilter() != null)
                        && (befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.ALLE)
                        && ((befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.SEIT_DATUM
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_VON_BIS
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_FEST)
                        || befundFilter.getZeitfilter().getDatumVon() != null)) {
                    // Reached only when the type is not ALLE and either needs no start date of its
                    // own or has datumVon set. SEIT_DATUM, DATUM_VON_BIS and DATUM_FEST without
                    // datumVon add no lower bound.
                    benutzeConfigEingang = false;

                    long zeitstempel;
                    if (befundFilter.getZeitfilter().getTyp() == BefundeZeitfilter.Typ.SEIT_LETZTEM_ABRUF) {
                        //Befunde vom letzten Abruf an
                        java.util.Date letzterAbrufZeitstempel = this.holeLetztenAbrufzeitpunkt(true, true);
                        // Without an earlier retrieval the lower bound is the current time, so
                        // only results arriving from now on match.
                        if (letzterAbrufZeitstempel != null) {
                            zeitstempel = letzterAbrufZeitstempel.getTime();
                        } else {
                            //Keinen vorherigen Abruf gefunden => aktueller Zeitpunkt
                            zeitstempel = System.currentTimeMillis();
                        }
                    } else {
                        zeitstempel = befundFilter.getZeitfilter().getDatumVon().getTime();
                    }

                    argumente.add("eingangszeitpunkt>=?");
                    parameter.add(new java.sql.Timestamp(zeitstempel));
                }
                if (befundFilter.getZeitfilter() != null
                        && befundFilter.getZeitfilter().getDatumBis() != null
                        && (befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.ALLE)
                        && ((befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.SEIT_DATUM
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_VON_BIS
                        && befundFilter.getZeitfilter().getTyp() != BefundeZeitfilter.Typ.DATUM_FEST)
                        || befundFilter.getZeitfilter().getDatumBis() != null)) {
                    // An inclusive upper bound is added whenever datumBis is set and the type is
                    // not ALLE.
                    benutzeConfigEingang = false;

                    long zeitstempel = befundFilter.getZeitfilter().getDatumBis().getTime();

                    argumente.add("eingangszeitpunkt<=?");
                    parameter.add(new java.sql.Timestamp(zeitstempel));
                }

                // Auffällige Befunde
                if (befundFilter.isNurAuffaelligeBefunde()) {
                    benutzeConfigEingang = false;

                    // Grenzwertindikator muss gesetzt und nicht leer sein
                    argumente.add("grenzwertindikator IS NOT NULL");
                    argumente.add("grenzwertindikator<>''");
                }

                // Benutzerfeld
                if ((befundFilter.getBenutzerfeld() != null)
                        && (!befundFilter.getBenutzerfeld().isEmpty())) {
                    argumente.add("u_benutzerfeld LIKE ?");
                    parameter.add(befundFilter.getBenutzerfeld().toUpperCase(Locale.getDefault()) + "%");
                    benutzeConfigEingang = false;
                }

                //bei nicht leeren InhaltWert auch den InhaltArt pruefen
                if (befundFilter.getInhaltWert() != null
                        && !befundFilter.getInhaltWert().isEmpty()) {
                    benutzeConfigEingang = false;
                    String suche = null;
                    String sucheRegEx = null;
                    String filterInhaltArt = befundFilter.getInhaltArt();
                    // The keys are the choice box entries. An unknown key sets neither suche nor
                    // sucheRegEx, so no content condition is added, but benutzeConfigEingang is
                    // still false.
                    if ("befundanzeige.choicebox.freitext".equals(filterInhaltArt)) {
                        suche = "%" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.testident".equals(filterInhaltArt)) {
                        suche = "%8410" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.testbezeichnung".equals(filterInhaltArt)) {
                        suche = "%8411" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.anforderung".equals(filterInhaltArt)) {
                        suche = "%8434" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.gnr".equals(filterInhaltArt)) {
                        suche = "%5001" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialident".equals(filterInhaltArt)) {
                        suche = "%8428" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialbezeichnung".equals(filterInhaltArt)) {
                        suche = "%8430" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.materialspezifikation".equals(filterInhaltArt)) {
                        suche = "%8431" + befundFilter.getInhaltWert() + "%";
                    } else if ("befundanzeige.choicebox.ergebnistext".equals(filterInhaltArt)) {
                        sucheRegEx = "8480.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.testbezogenehinweise".equals(filterInhaltArt)) {
                        sucheRegEx = "8470.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.normalwerttext".equals(filterInhaltArt)) {
                        sucheRegEx = "8460.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    } else if ("befundanzeige.choicebox.auftragsbezogenehinweise".equals(filterInhaltArt)) {
                        sucheRegEx = "8490.*" + erstelleSequenz(befundFilter.getInhaltWert()) + ".*";
                    }

                    if (suche != null) {
                        argumente.add("UPPER(ldt) LIKE ?");
                        // Both ldt and the pattern are upper-cased, so this match ignores case.
                        parameter.add(suche.toUpperCase(Locale.getDefault()));
                    }

                    if (sucheRegEx != null) {

                        argumente.add("REGEXPFIND(ldt, ?)");
                        // The pattern is case-insensitive and Unicode-aware and matches a line
                        // starting with three digits followed by the field code. For example
                        // ergebnistext gives "(?iu)\n\d\d\d8480.*" + sequence + ".*".
                        parameter.add("(?iu)\\n\\d\\d\\d" + sucheRegEx);
                    }
                }

                Suchparameter.Befundtyp befundtyp = befundFilter.getBefundtyp();
                // Befundtyp
                if (befundtyp != null
                        && befundtyp.getWert() != -1) {
                    benutzeConfigEingang = false;
                    argumente.add("berichtart=?");
                    parameter.add(befundtyp.getNameKurz());
                }

                Suchparameter.Befundart befundart = befundFilter.getBefundart();
                // Befundart
                if (befundart != null
                        && befundart.getWert() != -1) {
                    benutzeConfigEingang = false;

                    String befundartSql = "befundart=?";

                    //Endbefund & Nachforderung anzeigen
                    if ("E".equals(befundart.getNameKurz())) {
                        // For "E", rows with befundart '2' match too. '2' is a literal, so only
                        // one parameter is bound, as for the other values.
                        befundartSql = "(" + befundartSql + " OR befundart='2')";
                    }

                    argumente.add(befundartSql);
                    parameter.add(befundart.getNameKurz());
                }

                // Auftrag
                if ((befundFilter.getAuftrag() != null)
                        && (!befundFilter.getAuftrag().isEmpty())) {
                    benutzeConfigEingang = false;
                    argumente.add("u_auftragsnummerlabor LIKE ?");
                    parameter.add(befundFilter.getAuftrag().toUpperCase(Locale.getDefault()) + "%");
                }

                // Anforderungs-ID
                if ((befundFilter.getAnforderungsID() != null)
                        && (!befundFilter.getAnforderungsID().isEmpty())) {
                    benutzeConfigEingang = false;
                    argumente.add("u_anforderungsid LIKE ?");
                    parameter.add(befundFilter.getAnforderungsID().toUpperCase(Locale.getDefault()) + "%");
                }

                // Einsender
                if ((befundFilter.getEinsender() != null)
                        && (!befundFilter.getEinsender().isEmpty())) {
                    benutzeConfigEingang = false;
                    // The einsender is upper-cased before splitting; the LANR at 267 is not.
                    String oderFilter = this.erstelleOderFilter("u_einsender", befundFilter.getEinsender().toUpperCase(Locale.getDefault()), parameter);
                    if (!oderFilter.isEmpty()) {
                        argumente.add(oderFilter);
                    }
                }

                //LANR
                if (!CommonHelpers.istNullOderWhitespace(befundFilter.getLanr())) {
                    benutzeConfigEingang = false;

                    String oderFilter = erstelleOderFilter("lanr", befundFilter.getLanr(), parameter);
                    if (!oderFilter.isEmpty()) {
                        argumente.add(oderFilter);
                    }
                }

                // GUIDAbruf
                if ((befundFilter.getGuidAbruf() != null)
                        && (!befundFilter.getGuidAbruf().isEmpty())) {
                    benutzeConfigEingang = false;
                    if (befundFilter.getGuidAbruf().contains("|")) {
                        // The limit -1 keeps trailing empty values: "a|b|" gives three values
                        // including "". The number of placeholders always equals the number of
                        // values bound.
                        String[] guidAbrufWerte = befundFilter.getGuidAbruf().split("\\|", -1);
                        argumente.add(String.format("(GUIDABRUF IN (%s))", erstelleSqlPlatzhalter(guidAbrufWerte.length)));
                        for (String guidAbruf : guidAbrufWerte) {
                            parameter.add(guidAbruf);
                        }
                    } else {
                        argumente.add("GUIDABRUF=?");
                        parameter.add(befundFilter.getGuidAbruf());
                    }
                }

                if (!befundFilter.isAuchTemporaereBefunde()) {
                    // A NULL in temporaer counts as not temporary.
                    argumente.add("(temporaer=false OR temporaer IS NULL)");
                }

                // Nur die jeweils aktuelle Version eines Befundes berücksichtigen
                if (befundFilter.isNurAktuelleVersion()) {
                    // This branch is the only one that leaves benutzeConfigEingang unchanged;
                    // loading older versions disables the per-config time limit.
                    argumente.add(getBefundfilterNeuesteVersionSQL(befundFilter.isEndbefundeUndNachforderungenImmerAnzeigen(), ""));
                } else {
                    benutzeConfigEingang = false;
                }

                // Es werden grundsätzlich nur Befunde mit gesetztem Status gesucht
                argumente.add("STATUS > 0");

                // (keine) Markierungen
                if (befundFilter.getMarkierung() == 0) {
                    // Marking 0 means "no marking": all eight category bits must be clear.
                    // Negative values add no condition.
                    benutzeConfigEingang = false;

                    for (int i = 1; i <= 8; i++) {
                        int bitwert = Befund.ermittleBitwertVonKategorie(i);

                        argumente.add("bitUnd(STATUS, " + bitwert + ")=0");
                    }
                } else if (befundFilter.getMarkierung() > 0) {
                    benutzeConfigEingang = false;

                    int markierung = befundFilter.getMarkierung();

                    int bitwert = Befund.ermittleBitwertVonKategorie(markierung);
                    // A bit value of 0 adds no condition, but the config arrival limit is still
                    // switched off.
                    if (bitwert != 0) {
                        argumente.add("bitUnd(STATUS," + bitwert + ")=" + bitwert);
                    }
                }

                // Entfernte Befunde
                if (befundFilter.isNurEntfernteBefunde()) {
                    benutzeConfigEingang = false;
                    // Rows with bit 64 set in STATUS are the removed ones; without this option
                    // they are always excluded.
                    argumente.add("bitUnd(STATUS,64)=64");
                } else {
                    argumente.add("bitUnd(STATUS,64)=0");
                }

                boolean configFilterGesetzt = false;

                //gleichzeitige Suche nach mehreren Configs
                if (null != befundFilter.getConfigNamen()) {
                    // Names are trimmed and compared upper-case against UPPER(configname). Blank
                    // names are dropped, and if none remain no condition is added. This path does
                    // not set configFilterGesetzt.
                    List<String> confignamenUppercase = befundFilter.getConfigNamen()
                            .stream()
                            .filter((configname) -> !CommonHelpers.istNullOderWhitespace(configname))
                            .map((configname) -> configname.trim().toUpperCase(Locale.getDefault()))
                            .collect(Collectors.toList());
                    if (!confignamenUppercase.isEmpty()) {
                        argumente.add("(UPPER(configname) IN (" + erstelleSqlPlatzhalter(confignamenUppercase.size()) + "))");
                        parameter.addAll(confignamenUppercase);
                    }
                }

                // Configs
                if (befundFilter.getConfigs() != null
                        && !befundFilter.getConfigs().isEmpty()) {
                    List<String> configNamen = new ArrayList<>();
                    // The empty name is always in the list, so rows whose configname is '' match
                    // as well.
                    configNamen.add("");

                    for (Config config : befundFilter.getConfigs()) {
                        String sConfigName = config.getConfigname();

                        // A leading '!' is stripped before comparing. The comparison here is
                        // case-sensitive, unlike the one at 341.
                        if (CommonHelpers.beginntMit('!', sConfigName)) {
                            sConfigName = sConfigName.substring(1);
                        }

                        configNamen.add(sConfigName);
                    }

                    argumente.add(String.format("(configname IN (%s))", erstelleSqlPlatzhalter(configNamen.size())));
                    parameter.addAll(configNamen);
                    configFilterGesetzt = true;
                }

                // Returns before any query is run. The connection is still closed by
                // try-with-resources.
                if (!configFilterGesetzt && !befundFilter.isOhneConfigFilter()) {
                    //wir wollen nach allen Configs suchen, es wurde aber keine vom Filter vorgegeben
                    //=> leere Befundliste
                    return new ArrayList<>();
                }

                // Befundliste auf einzelne Befunde beschränken
                if (!CommonHelpers.istNullOderLeer(befundFilter.getBefundGuids())) {
                    List<String> befundGuids = befundFilter.getBefundGuids();
                    argumente.add(String.format("guid IN (%s)", erstelleSqlPlatzhalter(befundGuids.size())));
                    parameter.addAll(befundGuids);
                }

                //Demo-User?
                User user = this.getUser();
                if (null != user && "~demo".equals(user.getBenutzer())) {
                    benutzeConfigEingang = false;
                }

                if (benutzeConfigEingang) {
                    //prüfen, ob wir alle Befunde seit dem Maximalalter Eingangsminimum laden
                    //oder bis zum von diesem Filter vorgegebenen Zeitpunkt
                    Map<String, ConfigEingang> configEingangMap = this.holeConfigEingang();

                    //frühester Eingangszeitpunkt über alle Configs
                    java.util.Date zeitstempelMinimum = null;

                    // Configs
                    for (Config config : befundFilter.getConfigs()) {
                        String configName = config.getConfigname();

                        if (CommonHelpers.beginntMit('!', configName)) {
                            configName = configName.substring(1);
                        }

                        ConfigEingang ce = configEingangMap.get(configName);
                        //ggf. für diese Config ermitteln
                        if (ce == null) {
                            // Configs missing from the map are computed here, using
                            // anzahlBefundeMaximal.
                            ce = this.ermittleConfigEingang(configName, anzahlBefundeMaximal);
                        }

                        // Keeps the earliest minimum over all configs, ignoring values not after
                        // DatumZeitHelper.DATE_LEER. If every config is empty, no time bound is
                        // added.
                        if (((null == zeitstempelMinimum) || zeitstempelMinimum.after(ce.getEingangMinimum()))
                                && ce.getEingangMinimum().after(DatumZeitHelper.DATE_LEER)) {
                            zeitstempelMinimum = ce.getEingangMinimum();
                        }

                    }

                    if (zeitstempelMinimum != null) {
                        //nur Befunde ab dem frühesten Eingangszeitpunkt
                        argumente.add("(EINGANGSZEITPUNKT >= ?)");
                        parameter.add(new java.sql.Timestamp(zeitstempelMinimum.getTime()));
                    }
                }

                // Statement erstellen
                StringBuilder whereBuilder = new StringBuilder();

                // argumente always contains "STATUS > 0", so the WHERE clause is always present.
                if (!argumente.isEmpty()) {
                    whereBuilder.append(" WHERE ");

                    boolean erstesArgument = true;

                    for (String sArgument : argumente) {
                        if (!erstesArgument) {
                            whereBuilder.append(" AND ");
                        } else {
                            erstesArgument = false;
                        }

                        whereBuilder.append(sArgument);
                    }
                }

                // Ends any open transaction before the query. Failures are only logged and loading
                // continues.
                try {
                    con.commit();
                } catch (SQLException ex) {
                    LOG.error(ex);
                } finally {
                    try {
                        con.setAutoCommit(false);
                    } catch (SQLException ex) {
                        if (Features.isDevelop()) {
                            LOG.error(ex);
                        }
                    }
                }

                String offset = "";
                if (befundFilter.getAnzahlErgebnisseMaximal() > 0) {
                    //Anzahl der Ergebnisse begrenzen
                    offset = " OFFSET 0 ROWS FETCH NEXT " + (befundFilter.getAnzahlErgebnisseMaximal() + 1) + " ROWS ONLY";
                }

                String spaltenAbfragen = "b1.*";

                // Outside SOFORT_AUSLESEN, the column list comes from
                // ermittleBefundeSpaltenOhneInhalt instead of b1.*.
                if (Befund.LdtInhaltModus.SOFORT_AUSLESEN != befundFilter.getLdtInhaltModus()) {
                    spaltenAbfragen = ermittleBefundeSpaltenOhneInhalt(con);
                }

                // Added to either column list. It counts the rows in nachforderungen whose
                // BEFUND_ID equals the GUID of the row.
                spaltenAbfragen += ", ( SELECT count(ID) FROM nachforderungen WHERE nachforderungen.BEFUND_ID = b1.GUID ) AS ANZAHL_NACHFORDERUNGEN";

                final String sql = "SELECT "
                        + spaltenAbfragen
                        + " FROM befunde b1" + whereBuilder.toString()
                        + " ORDER BY eingangszeitpunkt DESC" + offset;

                if (Features.isDevelop()) {
                    LOG.info("Query: {}", sql);
                    LOG.info("Parameter: {}", parameter);
                }

                List<Befund> befunde = new ArrayList<>();
                boolean abbruch = false;
                try {
                    con.setAutoCommit(false);
                    listeLadenStatement = erstellePreparedStatement(con, sql, parameter.toArray());
                    // Stays true only while executeQuery blocks; it is reset once results arrive
                    // and again in finally.
                    statementAktiv = true;
                    try (ResultSet rs = listeLadenStatement.executeQuery()) {
                        statementAktiv = false;
                        // The flags are checked before rs.next(), so no further row is fetched
                        // once loading is cancelled or the connection or statement is closed.
                        while (!listeLadenStatementAbgebrochen
                                && !con.isClosed()
                                && !listeLadenStatement.isClosed()
                                && rs.next() && !abbruch) {
                            Befund befund = null;
                            try {
                                befund = Befund.vonResultSet(rs, befundFilter.getLdtInhaltModus());
                            } catch (SQLException ex) {
                                if (Features.isDevelop()) {
                                    LOG.info("Abbruch angefordert?", ex);
                                }
                                abbruch = true;
                            }

                            if (null != befund) {
                                befunde.add(befund);
                            }
                        }
                    }
                } catch (SQLTimeoutException ex) {
                    if (Features.isDevelop()) {
                        LOG.info("Abbruch angefordert.");
                    }
                } finally {
                    // Commit and restoring auto-commit run even after a failure. Their errors are
                    // only logged, and only in develop mode.
                    try {
                        con.commit();
                    } catch (SQLException ex) {
                        if (Features.isDevelop()) {
                            LOG.error(ex);
                        }
                    } finally {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException ex) {
                            if (Features.isDevelop()) {
                                LOG.error(ex);
                            }
                        }
                    }
                    statementAktiv = false;
                }

                try {
                    // A closed statement counts as an interruption, and the possibly partial list
                    // is replaced by an empty one.
                    if (listeLadenStatement.isClosed()) {
                        //aktuelle Unterbrechung
                        if (Features.isDevelop()) {
                            LOG.info("ladeBefundliste() -> abgebrochen");
                        }

                        //möglicherweise unvollständige Liste verwerfen
                        befunde = new ArrayList<>();
                    }
                } catch (SQLException ex) {
                    if (Features.isDevelop()) {
                        if (Features.isDebug()) {
                            LOG.error(ex, ex);
                        } else {
                            LOG.error(ex);
                        }
                    }
                }

                Datastore.logZeit("lade Befundliste: beendet");

                if (abbruch) {
                    return new ArrayList<>();
                }

                return befunde;
            }
        }
    }

}
