package de.braroria.ilabclient.javafx.datenstrukturen.kumulativansicht;

import de.braroria.ilabclient.javafx.Datastore;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nMeldung;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.KumulativansichtAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.kumulativansicht.xmladapter.KumulativXmlMapAdapter;
import de.braroria.ilabclient.javafx.datenstrukturen.kumulativansicht.xmladapter.XmlLocalDateAdapter;
import de.braroria.ilabclient.javafx.datenstrukturen.kumulativansicht.xmladapter.XmlLocalDateTimeAdapter;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.DatumZeitHelper;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014Datenpaket;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014Feld;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014Satz;
import de.braroria.ilabcommon.tools.ldt1014.Ldt2Version;
import de.braroria.ilabcommon.tools.ldt30.LdtDatei;
import de.braroria.ilabcommon.tools.ldt30.LdtDatenpaket;
import de.braroria.ilabcommon.tools.ldt30.LdtInhalt;
import de.braroria.ilabcommon.tools.ldt30.LdtObjekt;
import de.braroria.ilabcommon.tools.ldt30.LdtSatz;
import de.braroria.ilabcommon.tools.ldt30.LdtText;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XML-Klasse zur Ausgabe von Daten in der Kumulativansicht
 */
@XmlType(name = "")
@XmlRootElement(name = "XMLKumulativansicht")
@XmlAccessorType(XmlAccessType.FIELD)
public class KumulativansichtXml {

    /**
     * Logger
     */
    private static final Logger LOG = LogManager.getLogger();

    /**
     * ZoneId für Default Zeitzone (Europe/Berlin)
     */
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Berlin");

    /**
     * Zeitzone-Einstellung für LDT-Zeitstempel im Zeitzone-Eingabeformat (Europe/Berlin)
     */
    private static final ZoneId ZEITZONE_ZEITSTEMPEL_EINGABE = ZoneId.of("Europe/Berlin");

    /**
     * Zeitzone-Einstellung für LDT-Zeitstempel im Zeitzone-Ausgabeformat (Europe/Berlin)
     */
    private static final ZoneId ZEITZONE_ZEITSTEMPEL_AUSGABE = ZoneId.of("Europe/Berlin");

    /**
     * Personendaten
     */
    @XmlElement(name = "Person")
    private Personendaten person;

    /**
     * Liste der Berichte mit Datum und Berichtsdaten.
     */
    @XmlElementWrapper(name = "Berichte")
    @XmlElement(name = "Berichtdaten")
    private List<Berichtdaten> berichte;

    /**
     * Liste von Identifikationen der Tests bzw. Befunde
     */
    @XmlElementWrapper(name = "TestIdents")
    @XmlElement(name = "string")
    private List<String> testIdents;

    /**
     * Fehlermeldung
     */
    @XmlElement(name = "Fehler")
    private String fehler;

    /**
     * Gibt die Personendaten der Kumulativansicht zurück.
     *
     * @return Personendaten der Kumulativansicht
     */
    public Personendaten getPerson() {
        return this.person;
    }

    /**
     * Setzt die Personendaten der Kumulativansicht.
     *
     * @param person Personendaten der Kumulativansicht
     */
    private void setPerson(final Personendaten person) {
        this.person = person;
    }

    /**
     * Gibt eine Liste der Berichte mit Datum und Berichtdaten zurück.
     *
     * @return Berichtsdaten
     */
    public List<Berichtdaten> getBerichte() {
        return this.berichte;
    }

    /**
     * Setzt Berichte mit Datum und Berichtsdaten.
     *
     * @param berichte Liste der Berichte mit Datum und Berichtsdaten.
     */
    private void setBerichte(final List<Berichtdaten> berichte) {
        this.berichte = berichte;
    }

    /**
     * Gibt eine Liste der TestIdents zurück.
     *
     * @return Liste der TestIdents
     */
    public List<String> getTestIdents() {
        return this.testIdents;
    }

    /**
     * Setzt die Liste der TestIdents.
     *
     * @param testIdents Liste der TestIdents
     */
    public void setTestIdents(final List<String> testIdents) {
        this.testIdents = testIdents;
    }

    /**
     * Gibt evtl. Fehlermeldungen zurück.
     *
     * @return Fehlermeldung der Kumulativansicht
     */
    public String getFehler() {
        return this.fehler;
    }

    /**
     * Setzt die Fehlermeldung der Kumulativansicht.
     *
     * @param fehler Fehlermeldung
     */
    public void setFehler(final String fehler) {
        this.fehler = fehler;
    }

    /**
     * Klasse Personendaten dient zur XML-Abbildung von Nachname, Vorname und Geburtsdatum.
     */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Personendaten {

        /**
         * Nachname.
         */
        @XmlElement(name = "Nachname")
        public String nachname;

        /**
         * Vorname.
         */
        @XmlElement(name = "Vorname")
        public String vorname;

        /**
         * Geburtsdatum.
         */
        @XmlJavaTypeAdapter(XmlLocalDateAdapter.class)
        @XmlElement(name = "Geburtsdatum")
        public LocalDate geburtsdatum;

        /**
         * Gibt den Nachnamen zurück.
         *
         * @return Nachname
         */
        public String getNachname() {
            return this.nachname;
        }

        /**
         * Setzt den Nachnamen.
         *
         * @param nachname Nachname
         */
        public void setNachname(final String nachname) {
            this.nachname = nachname;
        }

        /**
         * Gibt den Vornamen zurück.
         *
         * @return Vorname
         */
        public String getVorname() {
            return this.vorname;
        }

        /**
         * Setzt den Vornamen.
         *
         * @param vorname Vorname
         */
        public void setVorname(final String vorname) {
            this.vorname = vorname;
        }

        /**
         * Gibt das Geburtsdatum zurück.
         *
         * @return Geburtsdatum
         */
        public LocalDate getGeburtsdatum() {
            return this.geburtsdatum;
        }

        /**
         * Setzt das Geburtsdatum.
         *
         * @param geburtsdatum Geburtsdatum
         */
        public void setGeburtsdatum(final LocalDate geburtsdatum) {
            this.geburtsdatum = geburtsdatum;
        }

    }

    /**
     * Interne Map für Wert je Testident mit Groß-/Kleinschreibungsunabhängiger Suche.
     */
    static class TestidentWertMap implements Map<String, Wert> {

        /**
         * Liste der Wert-Einträge
         */
        private final List<Entry<String, Wert>> eintraege;

        /**
         * Erstellt die interne Map.
         */
        TestidentWertMap() {
            this.eintraege = new ArrayList<>();
        }

        /**
         * All lookups scan the list linearly, so every operation costs time in proportion to the
         * number of testidents.
         */
        @Override
        public int size() {
            return this.eintraege.size();
        }

        @Override
        public boolean isEmpty() {
            return this.eintraege.isEmpty();
        }

        @Override
        public boolean containsKey(final Object key) {
            // Non-String keys, including null, are never found.
            return key instanceof String && null != findeEintrag((String) key);
        }

        @Override
        public boolean containsValue(final Object value) {
            if (!(value instanceof Wert)) {
                return false;
            }
            final Wert wert = (Wert) value;
            for (final Entry<String, Wert> eintrag : this.eintraege) {
                if (wert.equals(eintrag.getValue())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Wert get(final Object key) {
            if (key instanceof String) {
                final Entry<String, Wert> eintrag = findeEintrag((String) key);
                return null == eintrag ? null : eintrag.getValue();
            }
            return null;
        }

        /**
         * The key is matched case-insensitively. An existing entry keeps its original key spelling
         * and only gets the new value, which follows the Map contract of returning the old value.
         */
        @Override
        public Wert put(final String key, final Wert value) {
            for (final Entry<String, Wert> eintrag : this.eintraege) {
                if (key.equalsIgnoreCase(eintrag.getKey())) {
                    final Wert wertBisher = eintrag.getValue();
                    eintrag.setValue(value);
                    return wertBisher;
                }
            }
            // New keys are appended, so iteration follows first-insertion order.
            this.eintraege.add(new AbstractMap.SimpleEntry<>(key, value));
            return null;
        }

        @Override
        public Wert remove(final Object key) {
            if (!(key instanceof String)) {
                return null;
            }
            final Entry<String, Wert> eintragGefunden = findeEintrag((String) key);
            if (null != eintragGefunden) {
                this.eintraege.remove(eintragGefunden);
                return eintragGefunden.getValue();
            }
            return null;
        }

        /**
         * Ermittelt den Eintrag für einen Schlüssel groß-/kleinschreibunsunabhängig.
         *
         * @param key Schlüssel
         * @return Gefundender Eintrag oder {@code null}
         */
        private Entry<String, Wert> findeEintrag(final String key) {
            for (final Entry<String, Wert> entry : this.eintraege) {
                if (key.equalsIgnoreCase(entry.getKey())) {
                    return entry;
                }
            }
            return null;
        }

        @Override
        public void putAll(final Map<? extends String, ? extends Wert> m) {
            for (final Entry<? extends String, ? extends Wert> entry : m.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void clear() {
            this.eintraege.clear();
        }

        @Override
        public Set<String> keySet() {
            // Returns a new set each call. Removing from it does not change the map.
            return this.eintraege.stream()
                    .map(Entry::getKey)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Collection<Wert> values() {
            // Collected into a set, so one Wert instance stored under two keys appears once.
            return this.eintraege.stream()
                    .map(Entry::getValue)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Set<Entry<String, Wert>> entrySet() {
            // The set is a copy, but it holds the map's own entry objects, so setValue on them
            // changes the map.
            return this.eintraege.stream()
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

    }

    /**
     * XML-Klasse Berichtdaten dient der Ausgabe der einzelnen Datenelemente eines Berichts für die Kumulativansicht.
     */
    @XmlType(name = "")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Berichtdaten {

        /**
         * Flag für die Umsortier- und Filterlogik der Befunde.
         */
        private static final boolean UMSORTIEREN_UND_FILTERN_AKTIV = false;

        /**
         * Fehlerwert "uneindeutig" bei Werten je Testident
         */
        private static final String FEHLER_UNEINDEUTIG = "uneindeutig";

        /**
         * Ergebnistext "siehe Bericht" bei Werten je Testident
         */
        private static final String FEHLERTEXT_SIEHE_BERICHT = "siehe Bericht";

        /**
         * Rang der einzelnen Berichtsstatus (Verwendung beim Auswählen des jeweils aktuellsten Status bei verschiedenen Testidents)
         */
        private static final Map<String, Integer> BERICHTSSTATUS_PRIORITAET_MAP = erstelleBerichtsstatusPrioritaetMap();

        /**
         * Befund-ID in DB
         */
        @XmlElement(name = "ID")
        private String id;

        /**
         * Kennzeichen des Labors
         */
        @XmlElement(name = "Labor")
        private String labor;

        /**
         * Laboranforderungsnummer des einsendenden Arztes
         */
        @XmlElement(name = "AnforderungsIdent")
        private String anforderungsIdent;

        /**
         * Laborauftragsnummer des Labors
         */
        @XmlElement(name = "Laborauftragsnummer")
        private String laborauftragsnummer;

        /**
         * Berichtsstatus (bei Testidents zusammengefasst)
         */
        @XmlElement(name = "Berichtsstatus")
        private String berichtsstatus;

        /**
         * Berichtsdatum bzw. -datum mit Uhrzeit
         */
        @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
        @XmlElement(name = "Berichtsdatum")
        private LocalDateTime berichtsdatum;

        /**
         * Flag, ob das Berichtsdatum inkl. Uhrzeit oder ohne Uhrzeit ist.
         */
        @XmlTransient
        private boolean berichtsdatumHatUhrzeit;

        /**
         * Eingangsdatum des Labors
         */
        @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
        @XmlElement(name = "EingangsdatumLabor")
        private LocalDateTime eingangsdatumLabor;

        /**
         * Liste der im Befund enthaltenen Testidents mit den jeweiligen Daten des Befunds je Testident.
         */
        @XmlJavaTypeAdapter(KumulativXmlMapAdapter.class)
        @XmlElement(name = "Werte")
        private Map<String, Wert> werte;

        /**
         * Flag, ob das Datenformat des Befunds unterstützt wird.
         */
        @XmlTransient
        private boolean datenformatNichtUnterstuetzt;

        /**
         * Parameterloser Konstruktor
         */
        public Berichtdaten() {
            // The default map matches keys case-insensitively. containsKey in fuegeWertHinzu and
            // get in uebernehmeNeueWerte depend on this.
            this.werte = new TestidentWertMap();
        }

        /**
         * Erstellt die Map zum Zuordnen der einzelnen Berichtsstatus zu einem Rang (für Auswahl je Testident).
         *
         * @return Berichtsstatuspriorität-Map
         */
        private static Map<String, Integer> erstelleBerichtsstatusPrioritaetMap() {
            // Higher rank means a more final result. "E" and "N" share rank 2, so neither
            // overrides the other by status alone; the content rules in uebernehmeNeueWerte
            // decide.
            final Map<String, Integer> map = new LinkedHashMap<>();
            map.put("V", 0);    // Vorbefund
            map.put("T", 1);    // Teilbefund
            map.put("E", 2);    // Endbefund
            map.put("N", 2);    // Nachbefund
            return map;
        }

        /**
         * Gibt die in der DB vorhandene Befund-ID zurück.
         *
         * @return Befund-ID
         */
        public String getId() {
            return this.id;
        }

        /**
         * Setzt die in der DB vorhandene Befund-ID.
         *
         * @param id Befund-ID
         */
        public void setId(final String id) {
            this.id = id;
        }

        /**
         * Gibt die Kennziffer des Labors zurück.
         *
         * @return Labor
         */
        public String getLabor() {
            return this.labor;
        }

        /**
         * Setzt die Kennziffer des Labors.
         *
         * @param labor Labor
         */
        public void setLabor(final String labor) {
            this.labor = labor;
        }

        /**
         * Gibt die Laboranforderungsnummer des einsendenden Arztes zurück.
         *
         * @return Laboranforderungsnummer des einsendenden Arztes
         */
        public String getAnforderungsIdent() {
            return this.anforderungsIdent;
        }

        /**
         * Setzt die Laboranforderungsnummer des einsendenden Arztes.
         *
         * @param anforderungsIdent Laboranforderungsnummer des einsendenden Arztes
         */
        public void setAnforderungsIdent(final String anforderungsIdent) {
            this.anforderungsIdent = anforderungsIdent;
        }

        /**
         * Gibt die Laborauftragsnummer des Labors zurück.
         *
         * @return Laborauftragsnummer des Labors
         */
        public String getLaborauftragsnummer() {
            return this.laborauftragsnummer;
        }

        /**
         * Setzt die Laborauftragsnummer des Labors.
         *
         * @param laborauftragsnummer Laborauftragsnummer des Labors
         */
        public void setLaborauftragsnummer(final String laborauftragsnummer) {
            this.laborauftragsnummer = laborauftragsnummer;
        }

        /**
         * Gibt den bei Testidents zusammengefassten Status der gesamten Laboruntersuchungsanforderung zurück.
         *
         * @return Berichtsstatus der gesamten Laboruntersuchungsanforderung
         */
        public String getBerichtsstatus() {
            return this.berichtsstatus;
        }

        /**
         * Setzt den bei Testidents zusammengefassten Status der gesamten Laboruntersuchungsanforderung.
         *
         * @param berichtsstatus Berichtsstatus der gesamten Laboruntersuchungsanforderung
         */
        public void setBerichtsstatus(final String berichtsstatus) {
            this.berichtsstatus = berichtsstatus;
        }

        /**
         * Gibt das Datum bzw. das Datum inkl. Uhrzeit des Berichts zurück.
         *
         * @return Berichtsdatum mit Uhrzeit
         */
        public LocalDateTime getBerichtsdatum() {
            return this.berichtsdatum;
        }

        /**
         * Setzt das Datum bzw. das Datum inkl. Uhrzeit des Berichts.
         *
         * @param berichtsdatum Berichtsdatum mit Uhrzeit
         */
        public void setBerichtsdatum(final LocalDateTime berichtsdatum) {
            this.berichtsdatum = berichtsdatum;
        }

        /**
         * Abfrage des Flags, ob das Berichtsdatum inkl. Uhrzeit oder ohne Uhrzeit gesetzt ist.
         *
         * @return {@code true}, falls das Berichtsdatum inkl. Uhrzeit gesetzt ist, andernfalls
         * {@code false}
         */
        public boolean isBerichtsdatumHatUhrzeit() {
            return this.berichtsdatumHatUhrzeit;
        }

        /**
         * Setzt das Flag, ob das Berichtsdatum inkl. Uhrzeit oder ohne Uhrzeit gesetzt ist.
         *
         * @param berichtsdatumHatUhrzeit {@code true}, falls das Berichtsdatum inkl. Uhrzeit gesetzt
         *                                ist, andernfalls {@code false}
         */
        public void setBerichtsdatumHatUhrzeit(final boolean berichtsdatumHatUhrzeit) {
            this.berichtsdatumHatUhrzeit = berichtsdatumHatUhrzeit;
        }

        /**
         * Gibt das Eingangsdatum der Laboruntersuchungsanforderung im Labor zurück.
         *
         * @return Eingangsdatum der Laboruntersuchungsanforderung im Labor
         */
        public LocalDateTime getEingangsdatumLabor() {
            return this.eingangsdatumLabor;
        }

        /**
         * Setzt das Eingangsdatum der Laboruntersuchungsanforderung im Labor.
         *
         * @param eingangsdatumLabor Eingangsdatum der Laboruntersuchungsanforderung im Labor
         */
        public void setEingangsdatumLabor(final LocalDateTime eingangsdatumLabor) {
            this.eingangsdatumLabor = eingangsdatumLabor;
        }

        /**
         * Gibt eine Liste der im Befund enthaltenen Testidents zurück.
         *
         * @return Liste der im Befund enthaltenen Testidents
         */
        public Map<String, Wert> getWerte() {
            return this.werte;
        }

        /**
         * Setzt eine Liste der im Befund enthaltenen Testidents.
         *
         * @param werte Liste der im Befund enthaltenen Testidents
         */
        public void setWerte(final Map<String, Wert> werte) {
            this.werte = werte;
        }

        /**
         * Abfrage des Flags, ob das Datenformat unterstützt wird.
         *
         * @return {@code true}, wenn das Datenformat nicht unterstützt wird, andernfalls {@code false}
         */
        public boolean isDatenformatNichtUnterstuetzt() {
            return this.datenformatNichtUnterstuetzt;
        }

        /**
         * Setzt das Flag, ob das Datenformat unterstützt wird.
         *
         * @param datenformatNichtUnterstuetzt {@code true}, wenn das Datenformat nicht unterstützt wird, andernfalls
         *                                     {@code false}
         */
        public void setDatenformatNichtUnterstuetzt(final boolean datenformatNichtUnterstuetzt) {
            this.datenformatNichtUnterstuetzt = datenformatNichtUnterstuetzt;
        }

        /**
         * Erstellt für den übergebenen Befund ein neues Berichtdaten-Objekt.
         *
         * @param befund                 Befund
         * @param testIdentsGesamt       Sammelliste aller Testidents (wird vom Aufrufer verwendet)
         * @param labordefinition        Labordefinition
         * @return Neues Berichtsdaten-Objekt oder {@code null}, falls kein Befund übergeben wurde
         * @throws KumulativansichtAusnahme Tritt auf bei Datenbankfehlern, bei nicht unterstütztem Datenformat
         *                                  oder wenn keine Berichtsdaten ermittelt wurden
         */
        public static Berichtdaten erstelleFuerBefund(final Befund befund,
                                                      final List<String> testIdentsGesamt,
                                                      final Labordefinition labordefinition) throws KumulativansichtAusnahme {
            // A null report gives null, and the caller then adds no entry.
            if (null == befund) {
                return null;
            }
            List<Befund> befundeZusammenfassen = new ArrayList<>();
            // For Befundart "1" or "2" no related reports are loaded, and only this report is
            // shown.
            if (!"1".equals(befund.getBefundart()) && !"2".equals(befund.getBefundart())) {
                try {
                    befundeZusammenfassen = Datastore.getInstance().ermittleBefundeSeitEndOderVorbefundFuerKumulativansicht(befund);
                } catch (final SQLException e) {
                    throw new KumulativansichtAusnahme(
                            new I18nMeldung(
                                    I18nKey.KUMULATIVANSICHT_XML_FEHLER_AUSNAHME, I18nKey.FEHLER_DATENBANK_LADEN),
                            e);
                }
            }
            // If the DB returns nothing, the given report alone is used, so the loop always has at
            // least one entry.
            if (befundeZusammenfassen.isEmpty()) {
                befundeZusammenfassen = Arrays.asList(befund);
            }
            Berichtdaten berichtdatenZusammengefasst = null;
            Berichtdaten neuesteBerichtdaten = null;
            boolean befundMitPassendemDatenformatGefunden = false;
            boolean befundMitUnpassendemDatenformatGefunden = false;
            // List order matters. The first supported report becomes the accumulator, and each
            // later one is merged into it by status priority.
            for (final Befund neuerBefund : befundeZusammenfassen) {
                final String ldt = neuerBefund.getLdt();
                final Berichtdaten neueDaten = parseLdt(ldt, testIdentsGesamt, neuerBefund, labordefinition);
                if (neueDaten.isDatenformatNichtUnterstuetzt()) {
                    befundMitUnpassendemDatenformatGefunden = true;
                } else {
                    befundMitPassendemDatenformatGefunden = true;
                    // The accumulator is the first report's own object. Its werte map grows with
                    // every merge.
                    if (null == berichtdatenZusammengefasst) {
                        berichtdatenZusammengefasst = neueDaten;
                    } else {
                        berichtdatenZusammengefasst.uebernehmeNeueWerte(neueDaten);
                    }
                    // die Daten werden jeweils überschrieben, so dass am Ende die Daten aus dem zuletzt
                    // verarbeiteten Befund übernommen werden
                    neuesteBerichtdaten = neueDaten;
                }
            }
            // Reports in an unsupported format are skipped silently as long as at least one
            // supported report exists. Only an all-unsupported list raises this error.
            if (befundMitUnpassendemDatenformatGefunden && !befundMitPassendemDatenformatGefunden) {
                throw new KumulativansichtAusnahme(
                        new I18nMeldung(I18nKey.KUMULATIVANSICHT_XML_FEHLER_DATENFORMAT_NICHT_UNTERSTUETZT));
            }
            if (null == berichtdatenZusammengefasst) {
                throw new KumulativansichtAusnahme(
                        new I18nMeldung(I18nKey.KUMULATIVANSICHT_XML_FEHLER_KEINE_BERICHTE));
            }
            if (null != berichtdatenZusammengefasst) {
                // This overwrites the first report's header fields, while the merged werte map
                // stays in place.
                berichtdatenZusammengefasst.uebernehmeDatenOhneWerte(neuesteBerichtdaten);
                // Must run after the header copy. The combined status from the values replaces
                // whatever status the newest report's header had.
                berichtdatenZusammengefasst.fasseBerichtsstatusAusWertenZusammen();
            }
            return berichtdatenZusammengefasst;
        }

        /**
         * Sortiert und filtert die übergebene Befund-Liste (mit Endbefund/Vorbefund und Nachbefunden im gleichen
         * Anforderungskontext).
         * <ul>
         * <li>Vor dem jüngsten Endbefund/Vorbefund liegende Befunde werden ignoriert.</li>
         * <li>Befunde werden sortiert, falls alle Befunde jeweils Daten UND Uhrzeit enthalten UND sich die Uhrzeiten der
         * Befunde unterscheiden.</li>
         * </ul>
         *
         * @param befundeZusammenfassen Liste der mehreren Befunde zum gleichen Anforderungskontext
         */
        private static List<Befund> sortiereUndFiltereBefunde(final List<Befund> befundeZusammenfassen) {
            // Each pattern matches a line of three arbitrary characters followed by the field id.
            // With MULTILINE and '.', the captured group stops at the end of that line.
            final Pattern patternBerichtsdatumLdt2 = Pattern.compile("^...8302(.*)$", Pattern.MULTILINE);
            final Pattern patternBerichtszeitLdt2 = Pattern.compile("^...8303(.*)$", Pattern.MULTILINE);
            List<BefundMitBerichtszeitpunkt> befundeMitBerichtszeitpunkt = new ArrayList<>();
            boolean berichtszeitpunktEindeutig = true;
            BefundMitBerichtszeitpunkt neuesterEndOderVorbefundMitUhrzeit = null;
            BefundMitBerichtszeitpunkt neuesterEndOderVorbefundOhneUhrzeit = null;
            BefundMitBerichtszeitpunkt neuesterEndOderVorbefundOhneDatum = null;  // mind. theoretisch möglich
            final Set<LocalDateTime> berichtszeitpunkteVorhanden = new HashSet<>();
            int dbReihenfolge = 0;
            for (final Befund befundZusammenfassen : befundeZusammenfassen) {
                final String ldtInhalt = befundZusammenfassen.getLdt();
                final String ldtBerichtsdatum = findeMitRegex(ldtInhalt, patternBerichtsdatumLdt2);
                final String ldtBerichtszeit = findeMitRegex(ldtInhalt, patternBerichtszeitLdt2);
                final boolean fuerLdtVor1014 = pruefeObLdtVor1014(ldtInhalt);
                final LocalDate berichtsdatum = CommonHelpers.wandleLdtDatumInLocalDateOderNull(ldtBerichtsdatum, fuerLdtVor1014);
                LocalTime berichtszeit = null;
                LocalDateTime berichtszeitpunkt = null;
                boolean berichtszeitpunktHatUhrzeit = false;
                if (null != berichtsdatum) {
                    // Only the first four characters are read as HHmm, so "143015" becomes 14:30.
                    // Shorter or unparsable times leave the report at the start of its day,
                    // counted as having no time.
                    if (null != ldtBerichtszeit && ldtBerichtszeit.length() >= 4) {
                        try {
                            berichtszeit = LocalTime.parse(ldtBerichtszeit.substring(0, 4), DateTimeFormatter.ofPattern("HHmm", Locale.GERMANY));
                            berichtszeitpunkt = berichtsdatum.atTime(berichtszeit);
                            berichtszeitpunktHatUhrzeit = true;
                        } catch (final DateTimeParseException e) {
                            LOG.warn("Fehler beim Parsen der Uhrzeit aus LDT");
                        }
                    }
                    if (null == berichtszeitpunkt) {
                        berichtszeitpunkt = berichtsdatum.atStartOfDay();
                    }
                }
                final BefundMitBerichtszeitpunkt befundMitBerichtszeitpunkt = new BefundMitBerichtszeitpunkt();
                befundMitBerichtszeitpunkt.befund = befundZusammenfassen;
                befundMitBerichtszeitpunkt.berichtszeitpunkt = berichtszeitpunkt;
                // Counts positions in the DB order received. Collections.max and compareTo rely on
                // these values.
                befundMitBerichtszeitpunkt.dbReihenfolge = dbReihenfolge++;
                befundeMitBerichtszeitpunkt.add(befundMitBerichtszeitpunkt);
                if ("E".equals(befundZusammenfassen.getBefundart()) || "V".equals(befundZusammenfassen.getBefundart())) {
                    if (null == berichtsdatum) {
                        neuesterEndOderVorbefundOhneDatum = befundMitBerichtszeitpunkt;
                    } else if (berichtszeitpunktHatUhrzeit) {
                        if (null == neuesterEndOderVorbefundMitUhrzeit) {
                            neuesterEndOderVorbefundMitUhrzeit = befundMitBerichtszeitpunkt;
                        } else {
                            // Ties on the same timestamp go to the later entry in DB order,
                            // because equal counts as newer.
                            if (befundMitBerichtszeitpunkt.berichtszeitpunkt.equals(neuesterEndOderVorbefundMitUhrzeit.berichtszeitpunkt)
                                    || befundMitBerichtszeitpunkt.berichtszeitpunkt.isAfter(neuesterEndOderVorbefundMitUhrzeit.berichtszeitpunkt)) {
                                neuesterEndOderVorbefundMitUhrzeit = befundMitBerichtszeitpunkt;
                            }
                        }
                    } else {
                        if (null == neuesterEndOderVorbefundOhneUhrzeit) {
                            neuesterEndOderVorbefundOhneUhrzeit = befundMitBerichtszeitpunkt;
                        } else if (befundMitBerichtszeitpunkt.berichtszeitpunkt.equals(neuesterEndOderVorbefundOhneUhrzeit.berichtszeitpunkt)
                                || befundMitBerichtszeitpunkt.berichtszeitpunkt.isAfter(neuesterEndOderVorbefundOhneUhrzeit.berichtszeitpunkt)) {
                            neuesterEndOderVorbefundOhneUhrzeit = befundMitBerichtszeitpunkt;
                        }
                    }
                }
                // Any entry without both date and time turns sorting off for the list.
                if (null == berichtsdatum || null == berichtszeit) {
                    berichtszeitpunktEindeutig = false;
                    break;
                }
                if (null == berichtszeitpunkt || berichtszeitpunkteVorhanden.contains(berichtszeitpunkt)) {
                    // this shouldn't happen, but better safe than sorry
                    berichtszeitpunktEindeutig = false;
                    break;
                }
                berichtszeitpunkteVorhanden.add(berichtszeitpunkt);
            }
            final List<BefundMitBerichtszeitpunkt> befundeVergleichen = new ArrayList<>();
            for (final BefundMitBerichtszeitpunkt befundVergleichen : Arrays.asList(
                    neuesterEndOderVorbefundMitUhrzeit,
                    neuesterEndOderVorbefundOhneUhrzeit,
                    neuesterEndOderVorbefundOhneDatum)) {
                if (null != befundVergleichen) {
                    befundeVergleichen.add(befundVergleichen);
                }
            }
            BefundMitBerichtszeitpunkt neuesterEndOderVorbefund = null;
            if (!befundeVergleichen.isEmpty()) {
                // compareTo orders by DB position only, so among the newest candidates with time,
                // without time and without date, the one that came latest from the DB is chosen,
                // not the latest timestamp. Example: the with-time winner at position 2 and the
                // dateless one at position 4 give position 4.
                neuesterEndOderVorbefund = Collections.max(befundeVergleichen);
            }
            if (berichtszeitpunktEindeutig) {
                // Sortieren, wenn alle Befunde das Abstract-Attribut 8302/8303 gesetzt haben
                // (und verschiedene Befundzeitpunkte => implizit)
                befundeMitBerichtszeitpunkt.sort((a, b) -> a.berichtszeitpunkt.compareTo(b.berichtszeitpunkt));
            }
            if (null != neuesterEndOderVorbefund) {
                final int indexNeuesterEndOderVorbefund = befundeMitBerichtszeitpunkt.indexOf(neuesterEndOderVorbefund);
                if (-1 != indexNeuesterEndOderVorbefund) {
                    // Drops everything before the newest End or Vorbefund in the current order.
                    // subList returns a view, and stream() below copies it out.
                    befundeMitBerichtszeitpunkt = befundeMitBerichtszeitpunkt.subList(indexNeuesterEndOderVorbefund, befundeMitBerichtszeitpunkt.size());
                }
            }
            return befundeMitBerichtszeitpunkt.stream()
                    .map(b -> b.befund)
                    .collect(Collectors.toList());
        }

        /**
         * Übernimmt Daten außer der Werte-Map aus einem anderen Berichtdaten-Objekt. Ein {@code null}-Objekt wird
         * ignoriert.
         *
         * @param datenUebernehmen Daten, die im aktuellen Objekt übernommen werden sollen
         */
        private void uebernehmeDatenOhneWerte(final Berichtdaten datenUebernehmen) {
            if (null == datenUebernehmen) {
                return;
            }
            this.id = datenUebernehmen.id;
            this.labor = datenUebernehmen.labor;
            this.anforderungsIdent = datenUebernehmen.anforderungsIdent;
            this.laborauftragsnummer = datenUebernehmen.laborauftragsnummer;
            this.berichtsstatus = datenUebernehmen.berichtsstatus;
            this.berichtsdatum = datenUebernehmen.berichtsdatum;
            this.berichtsdatumHatUhrzeit = datenUebernehmen.berichtsdatumHatUhrzeit;
            this.eingangsdatumLabor = datenUebernehmen.eingangsdatumLabor;
        }

        /**
         * Berichtsstatus des gesamten Result Statements aus Status der Werte zusammenfassen.
         */
        private void fasseBerichtsstatusAusWertenZusammen() {
            // Statuses are trimmed, upper-cased, de-duplicated and joined in value order. Example:
            // "e", "E " and "T" give "E,T". With no values, or only null statuses, the result is
            // an empty string, not null.
            this.berichtsstatus = this.werte.values().stream()
                    .map(w -> w.berichtsstatus)
                    .filter(Objects::nonNull)
                    .map(s -> s.trim().toUpperCase(Locale.ROOT))
                    .distinct()
                    .collect(Collectors.joining(","));
        }

        /**
         * Übernimmt neue Werte je Testident aus einem Berichtsdaten-Objekt.
         * Bei bereits bekannten Testidents wird der Wert aus dem "besseren" Bericht übernommen.
         *
         * @param neueDaten Neue Daten
         */
        private void uebernehmeNeueWerte(final Berichtdaten neueDaten) {
            // Merges another report's values into this one, keyed by testident. This object's map
            // is the accumulator and is changed in place; neueDaten is only read. Keys match
            // case-insensitively, so "NA" and "Na" are treated as the same test.
            final Berichtdaten gesammelteDaten = this;
            for (final Wert neuerWert : neueDaten.werte.values()) {
                final String testIdent = neuerWert.testIdent;
                Wert gesammelterWert = gesammelteDaten.werte.get(testIdent);
                if (null == gesammelterWert) {
                    // A testident seen for the first time is copied. Later changes to the
                    // accumulated map then never alter the Wert objects of the report it came
                    // from.
                    gesammelterWert = new Wert(neuerWert);
                    gesammelteDaten.werte.put(testIdent, gesammelterWert);
                    continue;
                }
                // Above zero the new value replaces the old one as is, without a copy, so it stays
                // shared with neueDaten. Below zero the collected value is kept and nothing else
                // happens.
                final int prio = pruefePrioritaet(gesammelterWert, neuerWert);
                if (prio > 0) {
                    gesammelteDaten.werte.put(testIdent, neuerWert);
                    continue;
                }
                if (0 == prio) {
                    // At equal priority, the new value wins when it has the same content or when
                    // the collected one is only a "folgt" placeholder. Example: collected E with
                    // value "folgt", new E with "5.1" gives "5.1".
                    if (neuerWert.pruefeObInhaltIdentisch(gesammelterWert) || gesammelterWert.pruefeObErgebnisFolgt()) {
                        gesammelteDaten.werte.put(testIdent, neuerWert);
                        continue;
                    }
                    // Two different real results with the same rank are replaced by an
                    // "uneindeutig" marker that points to the report text. If the new value is
                    // itself only "folgt", the collected real result is kept. Example: collected E
                    // "5.1" and new E "5.3" give the marker.
                    if (!neuerWert.pruefeObErgebnisFolgt()) {
                        final Wert uneindeutigerWert = new Wert();
                        uneindeutigerWert.setTestIdent(testIdent);
                        uneindeutigerWert.setBerichtsstatus(neuerWert.berichtsstatus);
                        uneindeutigerWert.setFehler(FEHLER_UNEINDEUTIG);
                        uneindeutigerWert.setErgebnistext(Arrays.asList(FEHLERTEXT_SIEHE_BERICHT));
                        gesammelteDaten.werte.put(testIdent, uneindeutigerWert);
                    }
                }
            }
        }

        /**
         * Vergleicht die Priorität bereits vorhandener Daten mit neuen Daten bezüglich des Berichtsstatus.
         *
         * @param bisherigerWert Bisherige Daten für einen Testident
         * @param neuerWert      Neue Daten für den gleichen Testident
         * @return Wert größer 0, wenn die neuen Daten "besser" zu übernehmen sind als die bisherigen Daten,
         * kleiner 0, wenn die bisherigen Daten "besser" sind oder 0, wenn die neuen und bisherigen Daten gleich gut sind.
         */
        private static int pruefePrioritaet(final Wert bisherigerWert, final Wert neuerWert) {
            // Equal status strings, including both null, count as equal priority. The status is
            // compared exactly, so "E" and "e" differ here and then both fall through to the rank
            // lookup.
            if (Objects.equals(bisherigerWert.berichtsstatus, neuerWert.berichtsstatus)) {
                // Gleicher Berichtsstatus => gleiche Priorität
                return 0;
            } else {
                // Unknown or null statuses rank -1, below "V". Example: bisher "T" (1), neu "E"
                // (2) gives 1, so the new value wins. Bisher "E", neu "N" gives 0, because both
                // rank 2.
                final int prioBisher = BERICHTSSTATUS_PRIORITAET_MAP.getOrDefault(bisherigerWert.berichtsstatus, -1);
                final int prioNeu = BERICHTSSTATUS_PRIORITAET_MAP.getOrDefault(neuerWert.berichtsstatus, -1);
                return prioNeu - prioBisher;
            }
        }

        /**
         * Analysiert, ob das Format des übergebenen LDT vor 1014 anzusiedeln ist.
         *
         * @param ldt Daten im LDT-Format
         * @return {@code true}, wenn es sich um LDT vor 1014 handelt, sonst {@code false}
         */
        private static boolean pruefeObLdtVor1014(final String ldt) {
            // No LDT version found means falling back to the pre-1001 detection, where any
            // detected version counts as before 1014.
            String ldtVersion = CommonHelpers.ermittleLDTVersion(ldt);
            boolean ldtVor1014;
            if (ldtVersion.isEmpty()) {
                ldtVersion = CommonHelpers.ermittleLDTVersionVorLdt1001(ldt);
                ldtVor1014 = !ldtVersion.isEmpty();
            } else {
                // Only versions starting with "LDT1001" count as before 1014. For example
                // "LDT1014.01" gives false.
                ldtVor1014 = ldtVersion.startsWith("LDT1001");
            }
            return ldtVor1014;
        }

        /**
         * Sucht in der Eingabe den ersten Treffer von {@code pattern} und gibt die letzte Gruppe zurück.
         *
         * @param eingabe Eingabe
         * @param pattern Pattern
         * @return Wert der letzten Gruppe des ersten Treffers von {@code pattern} oder {@code null}
         */
        private static String findeMitRegex(final String eingabe, final Pattern pattern) {
            if (null == eingabe) {
                return null;
            }
            final Matcher matcher = pattern.matcher(eingabe);
            if (matcher.find()) {
                // The last group is returned. With the patterns above that is the only group, the
                // rest of the matched line.
                return matcher.group(matcher.groupCount());
            }
            return null;
        }

        /**
         * Hilfsklasse für Vergleich von Berichtszeitpunkten
         */
        private static final class BefundMitBerichtszeitpunkt implements Comparable<BefundMitBerichtszeitpunkt> {

            /**
             * Befund
             */
            Befund befund;

            /**
             * Berichtszeit mit Datum bzw. Datum und Uhrzeit aus LDT
             */
            LocalDateTime berichtszeitpunkt;

            /**
             * Reihenfolge entsprechend der Sortierung durch die DB
             */
            int dbReihenfolge;

            /**
             * Vergleich, ob dieser Befund vor dem übergebenen Befund liegt, diesem gleich ist oder nach diesem liegt
             * (bezogen auf die vorherige DB-Sortierung).
             *
             * @param o Anderer Befund zum Vergleich
             * @return Negativer Wert, falls dieser Befund laut DB-Sortierung vor dem anderen Befund liegt
             * <br/>- 0, falls der andere Befund laut DB-Sortierung gleich diesem Befund ist (was nicht sein kann)
             * <br/>- positiver Wert, falls dieser Befund laut DB-Sortierung nach dem anderen Befund liegt
             */
            @Override
            public int compareTo(final BefundMitBerichtszeitpunkt o) {
                // Orders by DB position only and ignores the timestamp. Equal positions only occur
                // when an object is compared with itself.
                if (this.dbReihenfolge == o.dbReihenfolge) {
                    return 0;
                }
                return this.dbReihenfolge > o.dbReihenfolge ? 1 : -1;
            }

        }

        /**
         * Liest LDT-Daten und erstellt ein {@link Berichtdaten}-Objekt.
         * Bei nicht unterstütztem LDT-Format wird das neue {@link Berichtdaten}-Objekt mit gesetztem
         * Flag {@link #datenformatNichtUnterstuetzt} zurückgegeben.
         *
         * @param ldt              LDT-Daten
         * @param testIdentsGesamt Sammelliste aller Testidents (wird vom Aufrufer verwendet)
         * @param befund           Befund
         * @param lab              Labordefinition
         * @return {@link Berichtdaten}-Objekt
         */
        private static Berichtdaten parseLdt(final String ldt, final List<String> testIdentsGesamt,
                                             final Befund befund, final Labordefinition lab) {
            final Berichtdaten berichtdaten = new Berichtdaten();
            // The id is set before the format check, so an unsupported result still carries the
            // report GUID.
            berichtdaten.setId(befund.getGuid());
            final String ldtVersion = CommonHelpers.ermittleLDTVersion(ldt);
            // Any version starting "LDT1" goes through the LDT 2 parser. LDT 3 is used only when
            // the lab definition enables it.
            if (ldtVersion.startsWith("LDT1")) {
                parseLdt2(berichtdaten, ldt, testIdentsGesamt);
            } else if (ldtVersion.startsWith("LDT3") && lab.isKumulativansichtLdt3Aktiv()) {
                parseLdt3(berichtdaten, ldt, testIdentsGesamt);
            } else {
                // Unsupported reports return early and skip the DB fill-in below.
                berichtdaten.setDatenformatNichtUnterstuetzt(true);
                return berichtdaten;
            }
            // Runs after parsing, so DB values fill only the fields the LDT left empty.
            ergaenzeAngabenMitDbBefund(berichtdaten, befund);
            return berichtdaten;
        }

        /**
         * Wertet LDT 2 aus und übernimmt die Daten in das übergebene Berichtsdaten-Objekt.
         *
         * @param berichtdaten     Neues Berichtdaten-Objekt
         * @param ldt              LDT-Daten
         * @param testIdentsGesamt Sammelliste aller Testidents (wird vom Aufrufer verwendet)
         */
        private static void parseLdt2(final Berichtdaten berichtdaten, final String ldt, final List<String> testIdentsGesamt) {
            final Ldt1014Datenpaket ldtDatenpaket = Ldt1014.erstelleLdtDatenpaket(ldt, Ldt2Version.LDT2_VERSION_1014_01, true);
            final List<String> satzartenVerwenden = Arrays.asList("8201", "8202", "8203", "8204");
            final Ldt1014Satz lDatenpaketHeader = ldtDatenpaket.ermittleSatzLDatenpaketHeader();
            if (null != lDatenpaketHeader) {
                // The header's 8300 is preferred, and 8320 is read only when 8300 is null or
                // empty.
                berichtdaten.labor = lDatenpaketHeader.getChildInhalt("8300");
                if (CommonHelpers.istNullOderLeer(berichtdaten.labor)) {
                    berichtdaten.labor = lDatenpaketHeader.getChildInhalt("8320");
                }
            }
            for (final Ldt1014Satz satz : ldtDatenpaket.getLdtSaetze()) {
                // Records of other types are skipped, so none of their fields reach the result.
                if (!satzartenVerwenden.contains(satz.getSatzart())) {
                    continue;
                }
                // Only the first non-empty 8401 across the used records is kept.
                if (CommonHelpers.istNullOderLeer(berichtdaten.berichtsstatus)) {
                    berichtdaten.berichtsstatus = satz.getChildInhalt("8401");
                }
                // Order and lab numbers are taken as a pair from the first used record where both
                // are still empty. Once either one is set, later records do not change them.
                if (CommonHelpers.istNullOderLeer(berichtdaten.anforderungsIdent) &&
                        CommonHelpers.istNullOderLeer(berichtdaten.laborauftragsnummer)) {
                    berichtdaten.anforderungsIdent = satz.getChildInhalt("8310");
                    berichtdaten.laborauftragsnummer = satz.getChildInhalt("8311");
                }
                // Each used record overwrites this, so the last parsable 8301 value wins. An
                // unparsable one leaves the previous value.
                final String eingangsdatumLaborString = satz.getChildInhalt("8301");
                if (!CommonHelpers.istNullOderLeer(eingangsdatumLaborString)) {
                    try {
                        berichtdaten.eingangsdatumLabor =
                                LocalDate.parse(eingangsdatumLaborString, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay();
                    } catch (final DateTimeParseException e) {
                        LOG.warn("Fehler beim Parsen von EingangsdatumLabor '" + eingangsdatumLaborString + "' als LocalDate (ignoriert)", e);
                    }
                }
                final String berichtsdatumString = satz.getChildInhalt("8302");
                if (!CommonHelpers.istNullOderLeer(berichtsdatumString)) {
                    // With 8303 present, date and time are joined and must match yyyyMMddHHmm
                    // exactly. A six-digit time such as "093000" fails, and the previous value
                    // stays.
                    final String berichtszeitString = satz.getChildInhalt("8303");
                    if (CommonHelpers.istNullOderLeer(berichtszeitString)) {
                        // Berichtsdatum ohne Uhrzeit, wenn Abstract-Attribut 8303 nicht gesetzt ist
                        try {
                            berichtdaten.berichtsdatum =
                                    LocalDate.parse(berichtsdatumString, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay();
                            berichtdaten.berichtsdatumHatUhrzeit = false;
                        } catch (final DateTimeParseException e) {
                            if (Features.isDebug()) {
                                LOG.warn("Fehler beim Parsen des Berichtsdatum '" + berichtsdatumString + "' als LocalDate (ignoriert)", e);
                            }
                        }
                    } else {
                        // Berichtsdatum mit Uhrzeit, wenn Abstract-Attribut 8303 gesetzt ist
                        try {
                            berichtdaten.berichtsdatum =
                                    LocalDateTime.parse(berichtsdatumString + berichtszeitString, DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                            berichtdaten.berichtsdatumHatUhrzeit = true;
                        } catch (final DateTimeParseException e) {
                            if (Features.isDebug()) {
                                LOG.warn("Fehler beim Parsen des Berichtsdatum '" + berichtsdatumString + berichtszeitString + "' als LocalDateTime (ignoriert)", e);
                            }
                        }
                    }
                }
                for (final Ldt1014Feld ldtFeld : satz.getChildren("8410")) {
                    // <Untersuchungsergebnis>
                    final Wert wert = new Wert();
                    wert.setTestIdent(ldtFeld.getInhalt());
                    wert.setTestbezeichnung(ldtFeld.getChildInhalt("8411"));
                    wert.setErgebnisstatus(ldtFeld.getChildInhalt("8418"));
                    // The status known so far is copied into each value. Values parsed before any
                    // 8401 was seen keep null here, and the DB fallback later only fills the
                    // report header.
                    wert.setBerichtsstatus(berichtdaten.berichtsstatus);

                    final String abnahmedatum = ldtFeld.getChildInhalt("8432");
                    if (!CommonHelpers.istNullOderLeer(abnahmedatum)) {
                        final String abnahmezeit = ldtFeld.getChildInhalt("8433");
                        if (CommonHelpers.istNullOderLeer(abnahmezeit)) {
                            // Abnahmedatum, wenn Abstract-Attribut 8433 nicht gesetzt ist
                            try {
                                wert.setAbnahmedatum(LocalDate.parse(abnahmedatum, DateTimeFormatter.ofPattern("yyyyMMdd")).atStartOfDay());
                            } catch (final DateTimeParseException e) {
                                if (Features.isDebug()) {
                                    LOG.warn("Fehler beim Parsen des Abnahmedatum '" + abnahmedatum + "' als LocalDate (ignoriert)", e);
                                }
                            }
                        } else {
                            // Abnahmedatum mit Uhrzeit, wenn Abstract-Attribut 8433 gesetzt ist
                            try {
                                wert.setAbnahmedatum(LocalDateTime.parse(abnahmedatum + abnahmezeit, DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
                            } catch (final DateTimeParseException e) {
                                if (Features.isDebug()) {
                                    LOG.warn("Fehler beim Parsen des Abnahmedatum '" + abnahmedatum + abnahmezeit + "' als LocalDateTime (ignoriert)", e);
                                }
                            }
                        }
                    }

                    final String ergebniswert = ldtFeld.getChildInhalt("8420");
                    // Blank result values are left null, so fuegeWertHinzu can treat them as
                    // missing.
                    if (!CommonHelpers.istNullOderWhitespace(ergebniswert)) {
                        wert.setErgebniswert(ergebniswert);
                    }

                    final String einheit = ldtFeld.getChildInhalt("8421");
                    // "kA" is not stored as a unit. A missing unit stays null.
                    if (!"kA".equals(einheit)) {
                        wert.setEinheit(einheit);
                    }

                    final List<String> ergebnistextListe = ldtFeld.getChildInhalte("8480");
                    // Blank text lists are left null for the same emptiness checks in
                    // fuegeWertHinzu and pruefeObErgebnisFolgt.
                    if (!CommonHelpers.istNullOderWhitespace(ergebnistextListe)) {
                        wert.setErgebnistext(ergebnistextListe);
                    }

                    final List<String> normalwertTextListe = ldtFeld.getChildInhalte("8460");
                    if (!CommonHelpers.istNullOderWhitespace(normalwertTextListe)) {
                        wert.setNormalwertText(normalwertTextListe);
                    }

                    wert.setUntergrenze(ldtFeld.getChildInhalt("8461"));
                    wert.setObergrenze(ldtFeld.getChildInhalt("8462"));
                    wert.setGrenzwertindikator(ldtFeld.getChildInhalt("8422"));
                    fuegeWertHinzu(berichtdaten.getWerte(), wert, testIdentsGesamt, false);
                    // </Untersuchungsergebnis>
                }
            }
        }

        /**
         * Wertet LDT 3 aus und übernimmt die Daten in das übergebene Berichtsdaten-Objekt.
         *
         * @param berichtdaten     Neues Berichtdaten-Objekt
         * @param ldt              LDT-Daten
         * @param testIdentsGesamt Sammelliste aller Testidents (wird vom Aufrufer verwendet)
         */
        private static void parseLdt3(final Berichtdaten berichtdaten, final String ldt, final List<String> testIdentsGesamt) {
            final LdtDatenpaket ldtDatenpaket = LdtDatei.erstelleDatenpaketAusLdt30(ldt);
            final LdtSatz lDatenpaketHeader = ldtDatenpaket.ermittleErstenSatz("8220"); // Auftragskopf
            if (null != lDatenpaketHeader) {
                final LdtObjekt oLaborkennung = lDatenpaketHeader.holeErstesObjekt("8136"); // Laborkennung
                if (null != oLaborkennung) {
                    final LdtObjekt oLaborbezeichnung = oLaborkennung.holeErstesObjekt("8239"); // Laborbezeichnung
                    if (null != oLaborbezeichnung) {
                        berichtdaten.labor = oLaborbezeichnung.holeErstenFeldinhalt("1250"); // Bezeichnung
                    }
                }
            }
            // Every 8205 record is processed in turn into the same Berichtdaten, so values from
            // all such records end up in one map.
            for (final LdtSatz satz : ldtDatenpaket.ermittleSaetze("8205")) { // Laborbefundkopf
                final LdtObjekt oBefundinformationen = satz.holeErstesObjekt("8117"); // Befundinformationen
                if (null != oBefundinformationen) {
                    final LdtInhalt liAuftragsnummerLabor = oBefundinformationen.holeErstesFeld("8311");
                    // The status is read from 8401 beneath field 8311, and only when no status has
                    // been found yet.
                    if (null != liAuftragsnummerLabor && CommonHelpers.istNullOderLeer(berichtdaten.berichtsstatus)) {
                        berichtdaten.berichtsstatus = liAuftragsnummerLabor.holeErstenFeldinhalt("8401");
                    }
                    if (CommonHelpers.istNullOderLeer(berichtdaten.anforderungsIdent) &&
                            CommonHelpers.istNullOderLeer(berichtdaten.laborauftragsnummer)) {
                        berichtdaten.anforderungsIdent = oBefundinformationen.holeErstenFeldinhalt("8310");
                        berichtdaten.laborauftragsnummer = oBefundinformationen.holeErstenFeldinhalt("8311");
                    }
                    LdtObjekt oTimestampAuftragseingang =
                            oBefundinformationen.holeErstesObjekt("8215");  // Timestamp des Auftragseingangs im Labor
                    // If 8215 is absent directly under 8117, the same object is looked up under
                    // field 8310.
                    if (null == oTimestampAuftragseingang) {
                        // Ersatzweise Timestamp des Auftragseingangs im Labor, der nicht dem Objekt
                        // "Befundinformationen" direkt, sondern dem Feld "Auftragsnummer des Einsenders" zugeordnet ist
                        final LdtInhalt liAuftragsnummerEinsender = oBefundinformationen.holeErstesFeld("8310");
                        if (null != liAuftragsnummerEinsender) {
                            oTimestampAuftragseingang = liAuftragsnummerEinsender
                                    .holeErstesObjekt("8215");  // Timestamp des Auftragseingangs im Labor
                        }
                    }
                    if (null != oTimestampAuftragseingang) {
                        // A later 8205 record with such a timestamp overwrites this with whatever
                        // the conversion returns.
                        berichtdaten.eingangsdatumLabor = erstelleLocalDateTimeVonTimestampObjekt(oTimestampAuftragseingang);
                    }
                }
                // Built fresh for each 8205 record, so results only see samples of their own
                // record. Samples without an ident are skipped, and a repeated ident keeps the
                // last timestamp.
                final Map<String, LocalDateTime> materialAbnahmedatumMap = new LinkedHashMap<>();
                for (final LdtObjekt oMaterial : satz.holeObjekte("8137")) { // Material/Probe
                    final String probengefaessIdent = oMaterial.holeErstenFeldinhalt("7364");  // Probengefäß-Identifikation
                    if (CommonHelpers.istNullOderLeer(probengefaessIdent)) {
                        continue;
                    }
                    final LdtObjekt oTimestampAbnahme = oMaterial.holeErstesObjekt("8219");  // Timestamp der Probenabnahme
                    if (null != oTimestampAbnahme) {
                        final LocalDateTime abnahmedatum = erstelleLocalDateTimeVonTimestampObjekt(oTimestampAbnahme);
                        if (null != abnahmedatum) {
                            materialAbnahmedatumMap.put(probengefaessIdent, abnahmedatum);
                        }
                    }
                }
                final LdtObjekt oLaborergebnisbericht = satz.holeErstesObjekt("8135"); // Laborergebnisbericht
                if (null != oLaborergebnisbericht) {
                    // The report date is read only when the same record also has a 8135 object.
                    final LdtObjekt oTimestampErstellungLaborergebnisbericht = null == oBefundinformationen ? null
                            : oBefundinformationen.holeErstesObjekt("8221");  // Timestamp der Erstellung des Laborergebnisberichts
                    if (null != oTimestampErstellungLaborergebnisbericht) {
                        berichtdaten.berichtsdatum = erstelleLocalDateTimeVonTimestampObjekt(
                                oTimestampErstellungLaborergebnisbericht);
                        // The date counts as having a time only when 7279 has content, regardless
                        // of what the conversion returned.
                        berichtdaten.berichtsdatumHatUhrzeit = !CommonHelpers.istNullOderLeer(
                                oTimestampErstellungLaborergebnisbericht.holeErstenFeldinhalt("7279"));
                    }
                    // evtl. gekapselt in Reihenfolge-Element
                    final List<LdtObjekt> untersuchungsergebnisse = oLaborergebnisbericht.holeObjekteInGemischterReihenfolge(
                            "8160", "8161", "8162", "8163", "8248");
                    for (final LdtObjekt oUntersuchungsergebnis : untersuchungsergebnisse) {
                        String testident = null;
                        String testbezeichnung = null;
                        String ergebnisstatus = null;
                        List<String> grenzwertindikatorAusTestident = null;
                        List<String> grenzwertindikatorAusErgebnisstatus = null;
                        String grenzwertindikatorAusErgebnis = null;
                        List<String> ergebnistextAusTestident = new ArrayList<>();

                        // Status comes first from 8418 on the result object, then from 8418 under
                        // 8410, then from 8418 under 7260. Each later source is used only when the
                        // earlier ones gave nothing.
                        final LdtText ltErgebnisstatus = oUntersuchungsergebnis.holeErstesTextfeld("8418");
                        if (null != ltErgebnisstatus) { // Ergebnisstatus (3.0)
                            ergebnisstatus = ltErgebnisstatus.getText();
                            grenzwertindikatorAusErgebnisstatus = ltErgebnisstatus.holeFeldinhalt("8422");
                        }
                        final LdtText ltTestident = oUntersuchungsergebnis.holeErstesTextfeld("8410");
                        if (null != ltTestident) { // Untersuchungs-Ident (3.0)
                            testident = ltTestident.getText();
                            testbezeichnung = ltTestident.holeErstenFeldinhalt("8411");
                            grenzwertindikatorAusTestident = ltTestident.holeFeldinhalt("8422");
                            // Optionales Objekt Ergebnistext.
                            final LdtObjekt oErgebnistext = ltTestident.holeErstesObjekt("8237");
                            if (null != oErgebnistext) {
                                ergebnistextAusTestident = oErgebnistext.holeFeldinhalt("3564");
                            }
                            if (CommonHelpers.istNullOderLeer(ergebnisstatus)) {
                                ergebnisstatus = ltTestident.holeErstenFeldinhalt("8418");  // Ergebnisstatus (3.0)
                            }
                        }
                        // 7260/7365 supplies the testident only when 8410 gave none.
                        if (CommonHelpers.istNullOderLeer(testident)) {
                            final LdtInhalt liIdKatalogAnforderbareLeistung = oUntersuchungsergebnis.holeErstesFeld("7260");
                            if (null != liIdKatalogAnforderbareLeistung) {
                                final LdtText analysenId = liIdKatalogAnforderbareLeistung.holeErstesTextfeld("7365"); // Analysen-Id
                                if (null != analysenId) { // Untersuchungs-Ident (2.0)
                                    testident = analysenId.getText(); // Wert
                                    testbezeichnung = analysenId.holeErstenFeldinhalt("7366"); // Referenzwert
                                }
                                if (CommonHelpers.istNullOderLeer(ergebnisstatus)) {
                                    ergebnisstatus = liIdKatalogAnforderbareLeistung.holeErstenFeldinhalt("8418"); // Ergebnisstatus (3.0)
                                }
                            }
                        }

                        // bei mehreren Materialien für das gleiche Untersuchungsergebnis wird das älteste
                        // Abnahmedatum als das für den Testident gültige genommen
                        LocalDateTime aeltestesAbnahmedatum = null;
                        // When several samples belong to one result, the oldest sample time is
                        // used. Sample idents missing from the map are ignored.
                        for (final String probengefaessIdent : oUntersuchungsergebnis.holeFeldinhalt("7364")) { // Probengefäß-Identifikation
                            final LocalDateTime abnahmedatum = materialAbnahmedatumMap.get(probengefaessIdent);
                            if (null != abnahmedatum && (null == aeltestesAbnahmedatum || abnahmedatum.isBefore(aeltestesAbnahmedatum))) {
                                aeltestesAbnahmedatum = abnahmedatum;
                            }
                        }

                        // <Untersuchungsergebnis>
                        final Wert wert = new Wert();
                        wert.setTestIdent(testident);
                        wert.setTestbezeichnung(testbezeichnung);
                        wert.setErgebnisstatus(ergebnisstatus);
                        wert.setBerichtsstatus(berichtdaten.berichtsstatus);
                        wert.setAbnahmedatum(aeltestesAbnahmedatum);

                        List<String> ergebnistextAusWert = null;
                        final LdtInhalt liDarstellungErgebniswerte = oUntersuchungsergebnis.holeErstesFeld("7306");
                        if (null != liDarstellungErgebniswerte) {
                            final LdtText ltErgebnisWert = liDarstellungErgebniswerte.holeErstesTextfeld("8420"); // Texte
                            if (null != ltErgebnisWert) {
                                final String ergebniswert = ltErgebnisWert.getText();
                                // "_" counts as no result value.
                                if (null != ergebniswert && !"_".equals(ergebniswert)) {
                                    wert.setErgebniswert(ergebniswert);
                                }
                                // Optional beim Element Wert
                                final LdtInhalt liEinheitensystem = ltErgebnisWert.holeErstesFeld("8419"); // Einheitensystem
                                if (null != liEinheitensystem) {
                                    wert.setEinheit(liEinheitensystem.holeErstenFeldinhalt("8421")); // Einheit
                                }
                                // Optionales Objekt Ergebnistext.
                                final LdtObjekt oErgebnistext = ltErgebnisWert.holeErstesObjekt("8237");
                                if (null != oErgebnistext) {
                                    ergebnistextAusWert = oErgebnistext.holeFeldinhalt("3564");
                                }
                                // Optionales Objekt Meßwertnormalbereich
                                final LdtObjekt oNormalwert = ltErgebnisWert.holeErstesObjekt("8142");
                                if (null != oNormalwert) {
                                    final List<String> normalwertTextListe = oNormalwert.holeFeldinhalt("8460");
                                    if (!CommonHelpers.istNullOderWhitespace(normalwertTextListe)) {
                                        wert.setNormalwertText(normalwertTextListe);
                                    }
                                    wert.setUntergrenze(oNormalwert.holeErstenFeldinhalt("8461"));
                                    wert.setObergrenze(oNormalwert.holeErstenFeldinhalt("8462"));
                                    grenzwertindikatorAusErgebnis = oNormalwert.holeErstenFeldinhalt("8422");
                                }
                            }
                        }

                        List<String> ergebnistextAusUntersuchungsergebnis = null;
                        // Optionales Objekt Ergebnistext.
                        final LdtObjekt oErgebnistext = oUntersuchungsergebnis.holeErstesObjekt("8237");
                        if (null != oErgebnistext) {
                            ergebnistextAusUntersuchungsergebnis = oErgebnistext.holeFeldinhalt("3564");
                        }

                        // Result text lines are joined in the order testident, value, result
                        // object. Each part is skipped when blank, and the list is set only when
                        // something remains.
                        final List<String> ergebnistextGesamt = new ArrayList<>();
                        if (!CommonHelpers.istNullOderWhitespace(ergebnistextAusTestident)) {
                            ergebnistextGesamt.addAll(ergebnistextAusTestident);
                        }
                        if (!CommonHelpers.istNullOderWhitespace(ergebnistextAusWert)) {
                            ergebnistextGesamt.addAll(ergebnistextAusWert);
                        }
                        if (!CommonHelpers.istNullOderWhitespace(ergebnistextAusUntersuchungsergebnis)) {
                            ergebnistextGesamt.addAll(ergebnistextAusUntersuchungsergebnis);
                        }
                        if (!CommonHelpers.istNullOderWhitespace(ergebnistextGesamt)) {
                            wert.setErgebnistext(ergebnistextGesamt);
                        }

                        // Candidate order is normal range first, then testident, then
                        // Ergebnisstatus. On ties ermittleAuffaelligstenGrenzwertindikatorLdt3
                        // keeps the earlier one.
                        final List<String> grenzwertindikatoren = new ArrayList<>();
                        if (!CommonHelpers.istNullOderLeer(grenzwertindikatorAusErgebnis)) {
                            grenzwertindikatoren.add(grenzwertindikatorAusErgebnis);
                        }
                        if (!CommonHelpers.istNullOderLeer(grenzwertindikatorAusTestident)) {
                            grenzwertindikatoren.addAll(grenzwertindikatorAusTestident);
                        }
                        if (!CommonHelpers.istNullOderLeer(grenzwertindikatorAusErgebnisstatus)) {
                            grenzwertindikatoren.addAll(grenzwertindikatorAusErgebnisstatus);
                        }
                        wert.setGrenzwertindikator(ermittleAuffaelligstenGrenzwertindikatorLdt3(grenzwertindikatoren));

                        fuegeWertHinzu(berichtdaten.getWerte(), wert, testIdentsGesamt, true);
                        // </Untersuchungsergebnis>
                    }
                }
            }
        }

        /**
         * Erstellt ein {@link LocalDateTime}-Objekt aus den Werten des übergebenen {@code oTimestamp}.
         *
         * @param oTimestamp Timestamp-LDT 3.0-Objekt
         * @return Abgeleitetes {@link LocalDateTime}-Objekt
         */
        private static LocalDateTime erstelleLocalDateTimeVonTimestampObjekt(final LdtObjekt oTimestamp) {
            final String datum = oTimestamp.holeErstenFeldinhalt("7278"); // Gültigkeitsdatum
            final String uhrzeit = oTimestamp.holeErstenFeldinhalt("7279"); // Gültigkeitsuhrzeit
            // The UTC zone is read beneath the time field, so a timestamp without 7279 has no zone
            // either.
            final LdtInhalt liUhrzeit = oTimestamp.holeErstesFeld("7279"); // Gültigkeitsuhrzeit
            String zeitzone = null;
            if (null != liUhrzeit) {
                zeitzone = liUhrzeit.holeErstenFeldinhalt("7273"); // UTC-Zeitzone
            }
            return CommonHelpers.ermittleLocalDateTimeFuerLdtTimestampOderNull(datum, uhrzeit, zeitzone,
                    ZEITZONE_ZEITSTEMPEL_EINGABE, ZEITZONE_ZEITSTEMPEL_AUSGABE);
        }

        /**
         * Ermittelt aus der übergebenen Liste von Grenzwertindikatoren den offensichtlich auffälligsten Wert.
         *
         * @param grenzwertindikatoren Liste von Grenzwertindikatoren
         * @return Auffälligster Grenzwertindikator
         */
        private static String ermittleAuffaelligstenGrenzwertindikatorLdt3(final List<String> grenzwertindikatoren) {
            // Returns null for an empty list or a list of only null or empty entries. Candidates
            // earlier in the list win ties, so callers' add order matters.
            String agwi = null;
            for (final String gwi : grenzwertindikatoren) {
                if (CommonHelpers.istNullOderLeer(gwi)) {
                    continue;
                }
                // "N" never stays once any other non-empty indicator follows, even another "N".
                // Example: ["N", "H"] gives "H".
                if (CommonHelpers.istNullOderLeer(agwi) || "N".equals(agwi)) {
                    // Falls der bisher "auffälligste" Wert nicht gesetzt oder "Normalbereich" ist, ist der
                    // aktuelle Grenzwertindikator automatisch der "auffälligste" Wert
                    agwi = gwi;
                    continue;
                }
                // A longer indicator beats a shorter one, e.g. ["H", "HH"] gives "HH". At equal
                // length, an indicator starting with "!" replaces one that does not, but only when
                // both have at least two characters. Example: ["HH", "!H"] gives "!H", while
                // ["!H", "HH"] keeps "!H".
                if (gwi.length() > agwi.length()) {
                    // Falls der aktuelle Grenzwertindikator länger ist als der bisher "auffälligste"
                    // Grenzwertindikator, wird der aktuelle der "auffälligste" Wert
                    agwi = gwi;
                } else if (gwi.length() >= 2 && agwi.length() >= 2 && '!' == gwi.charAt(0) && '!' != agwi.charAt(0)) {
                    // Andernfalls wird ein mit "!" beginnender Grenzwertindikator bevorzugt
                    agwi = gwi;
                }
            }
            return agwi;
        }

        /**
         * Übernimmt fehlenden Angaben aus dem Befund der lokalen Datenbank. Eigentlich sollten alle Angaben auch aus LDT
         * entnommen werden, aber als Sicherheit werden bei fehlenden Angaben die in der lokalen Datenbank gespeicherten
         * Daten übernommen.
         *
         * @param berichtdaten Berichtsdaten
         * @param befund       Befund
         */
        private static void ergaenzeAngabenMitDbBefund(final Berichtdaten berichtdaten, final Befund befund) {
            if (CommonHelpers.istNullOderLeer(berichtdaten.anforderungsIdent)) {
                berichtdaten.anforderungsIdent = befund.getAnforderungsID();
            }
            if (CommonHelpers.istNullOderLeer(berichtdaten.laborauftragsnummer)) {
                berichtdaten.laborauftragsnummer = befund.getAuftragsnummerLabor();
            }
            if (CommonHelpers.istNullOderLeer(berichtdaten.berichtsstatus)) {
                // The Befundart from the DB stands in for a missing LDT status.
                berichtdaten.berichtsstatus = befund.getBefundart();
            }
            if (null == berichtdaten.eingangsdatumLabor) {
                final Date dbEingangsdatumLabor = befund.getEingangsdatumlabor();
                if (!DatumZeitHelper.istNullOderLeer(dbEingangsdatumLabor)) {
                    try {
                        berichtdaten.eingangsdatumLabor = konvertiereZuLocalDateTime(dbEingangsdatumLabor);
                    } catch (final DateTimeException e) {
                        if (Features.isDebug()) {
                            LOG.warn("Fehler beim Konvertieren von EingangsdatumLabor aus DB '" + dbEingangsdatumLabor.toInstant() + "' in ZonedDateTime (ignoriert)", e);
                        }
                    }
                }
            }
            // The report date comes from the LDT first, then from the DB report date (taken as
            // date only), then from the DB arrival time (taken as date with time).
            if (null == berichtdaten.berichtsdatum) {
                // Berichtsdatum ohne Uhrzeit aus der DB, falls es nicht im LDT enthalten ist
                final Date dbBerichtsdatum = befund.getBerichtsdatum();
                if (!DatumZeitHelper.istNullOderLeer(dbBerichtsdatum)) {
                    try {
                        berichtdaten.berichtsdatum = konvertiereZuLocalDateTime(dbBerichtsdatum);
                        berichtdaten.berichtsdatumHatUhrzeit = false;
                    } catch (final DateTimeException e) {
                        LOG.warn("Fehler beim Konvertieren von Berichtsdatum aus DB '" + dbBerichtsdatum.toInstant() + "' in ZonedDateTime (ignoriert)", e);
                    }
                }
            }
            if (null == berichtdaten.berichtsdatum) {
                // Ersatzweise Eingangszeitpunkt aus der DB als Berichtsdatum mit Uhrzeit
                final Date dbEingangszeitpunkt = befund.getEingangszeitpunkt();
                if (!DatumZeitHelper.istNullOderLeer(dbEingangszeitpunkt)) {
                    try {
                        berichtdaten.berichtsdatum = konvertiereZuLocalDateTime(dbEingangszeitpunkt);
                        berichtdaten.berichtsdatumHatUhrzeit = true;
                    } catch (final DateTimeException e) {
                        LOG.warn("Fehler beim Konvertieren von Eingangszeitpunkt aus DB '" + dbEingangszeitpunkt.toInstant() + "' in ZonedDateTime (ignoriert)", e);
                    }
                }
            }
        }

        /**
         * Wandelt das übergebene Date-Objekt in ein LocalDateTime-Objekt um.
         *
         * @param date Date-Objekt
         * @return LocalDateTime
         * @throws DateTimeException Bei ungültigen Zeitwerten
         */
        private static LocalDateTime konvertiereZuLocalDateTime(final Date date) throws DateTimeException {
            // The instant is shown as wall-clock time in Europe/Berlin. Example: 23:30 UTC in
            // winter (UTC+1) becomes 00:30 on the next local day.
            return date.toInstant().atZone(ZONE_ID).toLocalDateTime();
        }

        /**
         * Fügt der Werteliste ein weiteres Wert-Objekt zu, falls es noch nicht vorhanden ist. Sollten mehrere Wert-Objekte
         * mit gleichem Testident vorhanden sein, wird das zuerst übergebene Wert-Objekt verwendet.
         *
         * @param werte            Werteliste
         * @param wert             Wert-Objekt
         * @param testIdentsGesamt Alle Testidents
         * @param ldt3             LDT 3.0, falls {@code true}, sonst LDT 2
         * @return {@code true}, falls der Wert hinzugefügt wurde, sonst {@code false}
         */
        private static boolean fuegeWertHinzu(final Map<String, Wert> werte,
                                              final Wert wert,
                                              final List<String> testIdentsGesamt,
                                              final boolean ldt3) {
            // A value with neither result value nor result text is dropped for LDT 3.0. For LDT 2
            // it is kept when it has an Ergebnisstatus, so a pending-result status alone still
            // creates an entry.
            if (CommonHelpers.istNullOderWhitespace(wert.getErgebniswert()) &&
                    CommonHelpers.istNullOderWhitespace(wert.getErgebnistext())) {
                // Es enthält keinen Ergebniswert und keinen Ergebnistext, was daran liegen könnte,
                // dass nicht ausgefüllte Stukturen vorhanden sind
                if (ldt3) {
                    return false;   // Ergebnisstatus wird ignoriert
                } else if (CommonHelpers.istNullOderWhitespace(wert.getErgebnisstatus())) {
                    return false;
                }
            }
            String testIdent = wert.getTestIdent();
            // Values without a testident cannot be keyed and are dropped before testIdentsGesamt
            // is touched.
            if (CommonHelpers.istNullOderWhitespace(testIdent)) {
                return false;
            }
            // The key takes the spelling first recorded in testIdentsGesamt, which is shared
            // across all reports of the view. Example: once "NA" is known, a later "Na" is stored
            // under "NA". wert.testIdent keeps its own spelling.
            final String testIdentGefunden = testIdentsGesamt.stream()
                    .filter(testIdent::equalsIgnoreCase)
                    .findFirst()
                    .orElse(null);
            if (null == testIdentGefunden) {
                // Adds to the caller's list as a side effect. This list later becomes the column
                // set of the whole view.
                testIdentsGesamt.add(testIdent);
            } else {
                testIdent = testIdentGefunden;
            }
            // Within one report the first value for a testident wins. Later duplicates, in any
            // case spelling, are dropped and false is returned.
            if (!werte.containsKey(testIdent)) {
                werte.put(testIdent, wert);
                return true;
            }
            return false;
        }

    }

    /**
     * XML-Klasse Wert dient der Ausgabe der einzelnen Datenelemente eines Befunds pro Testident.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Wert {

        /**
         * Testident-Key
         */
        @XmlElement(name = "TestIdent")
        private String testIdent;

        /**
         * Testbezeichnung
         */
        @XmlElement(name = "Testbezeichnung")
        private String testbezeichnung;

        /**
         * Ergebnisstatus im Format LDT 3.0
         */
        @XmlElement(name = "Ergebnisstatus")
        private String ergebnisstatus;

        /**
         * Berichtsstatus
         */
        @XmlElement(name = "Berichtsstatus")
        private String berichtsstatus;

        /**
         * Evtl. Fehlerwert bzw. "uneindeutig"
         */
        @XmlElement(name = "Fehler")
        private String fehler;

        /**
         * Ergebniswert
         */
        @XmlElement(name = "Ergebniswert")
        private String ergebniswert;

        /**
         * Einheit
         */
        @XmlElement(name = "Einheit")
        private String einheit;

        /**
         * Ergebnistext-Liste
         */
        @XmlElementWrapper(name = "Ergebnistext")
        @XmlElement(name = "Zeile")
        private List<String> ergebnistext;

        /**
         * Normalwert-Text
         */
        @XmlElementWrapper(name = "NormalwertText")
        @XmlElement(name = "Zeile")
        private List<String> normalwertText;

        /**
         * Untergrenze
         */
        @XmlElement(name = "Untergrenze")
        private String untergrenze;

        /**
         * Obergrenze
         */
        @XmlElement(name = "Obergrenze")
        private String obergrenze;

        /**
         * Grenzwertindikator
         */
        @XmlElement(name = "Grenzwertindikator")
        private String grenzwertindikator;

        /**
         * Abnahmedatum
         */
        @XmlJavaTypeAdapter(XmlLocalDateTimeAdapter.class)
        @XmlElement(name = "Abnahmedatum")
        private LocalDateTime abnahmedatum;

        /**
         * Parameterloser Konstruktor
         */
        public Wert() {
        }

        /**
         * Kopie-Konstruktor
         *
         * @param kopierenVon Zu kopierendes Objekt
         */
        public Wert(final Wert kopierenVon) {
            this.testIdent = kopierenVon.testIdent;
            this.testbezeichnung = kopierenVon.testbezeichnung;
            this.ergebnisstatus = kopierenVon.ergebnisstatus;
            this.berichtsstatus = kopierenVon.berichtsstatus;
            this.fehler = kopierenVon.fehler;
            this.ergebniswert = kopierenVon.ergebniswert;
            this.einheit = kopierenVon.einheit;
            // The lists are copied so that the copy and the source never share a list. The
            // remaining fields are immutable strings or a LocalDateTime.
            if (null != kopierenVon.ergebnistext) {
                //noinspection Java9CollectionFactory
                this.ergebnistext = new ArrayList<>(kopierenVon.ergebnistext);
            }
            if (null != kopierenVon.normalwertText) {
                //noinspection Java9CollectionFactory
                this.normalwertText = new ArrayList<>(kopierenVon.normalwertText);
            }
            this.untergrenze = kopierenVon.untergrenze;
            this.obergrenze = kopierenVon.obergrenze;
            this.grenzwertindikator = kopierenVon.grenzwertindikator;
            if (null != kopierenVon.abnahmedatum) {
                this.abnahmedatum = LocalDateTime.from(kopierenVon.abnahmedatum);
            }
        }

        /**
         * Prüft inhaltliche Identität mit einem anderen Objekt.
         *
         * @param andererWert Anderes Objekt
         * @return {@code true}, wenn identisch, sonst {@code false}
         */
        public boolean pruefeObInhaltIdentisch(final Wert andererWert) {
            // Only the result value and the result text are compared. Unit, limits and status are
            // not, so values differing only in unit count as identical.
            return Objects.equals(this.ergebniswert, andererWert.ergebniswert)
                    && pruefeObIdentisch(this.ergebnistext, andererWert.ergebnistext);
        }

        private boolean pruefeObIdentisch(final List<String> liste1, final List<String> liste2) {
            // A null list and an empty list count as equal.
            if (null == liste1 || liste1.isEmpty()) {
                return null == liste2 || liste2.isEmpty();
            } else if (null == liste2 || liste2.isEmpty()) {
                return false;
            } else {
                return liste1.equals(liste2);
            }
        }

        /**
         * Prüft, ob "folgt" o. ä. im Wert steht.
         *
         * @return {@code true}, wenn "folgt", sonst {@code false}
         */
        public boolean pruefeObErgebnisFolgt() {
            // Counts as pending when the status is "F" or "02", the first text line is "folgt", or
            // the value is "folgt", all case-insensitive. Only the first text line is checked, and
            // it is not trimmed, so " folgt" does not count.
            return "F".equalsIgnoreCase(this.ergebnisstatus)
                    || "02".equalsIgnoreCase(this.ergebnisstatus)
                    || (null != this.ergebnistext && !this.ergebnistext.isEmpty() && "folgt".equalsIgnoreCase(this.ergebnistext.get(0)))
                    || "folgt".equalsIgnoreCase(this.ergebniswert);
        }

        /**
         * Gibt den Testident-Key zurück.
         *
         * @return Testident-Key
         */
        public String getTestIdent() {
            return this.testIdent;
        }

        /**
         * Setzt den Testident-Key.
         *
         * @param testIdent Testident-Key
         */
        public void setTestIdent(final String testIdent) {
            this.testIdent = testIdent;
        }

        /**
         * Gibt die Testbezeichnung zurück.
         *
         * @return Testbezeichnung
         */
        public String getTestbezeichnung() {
            return this.testbezeichnung;
        }

        /**
         * Setzt die Testbezeichnung.
         *
         * @param testbezeichnung Testbezeichnung
         */
        public void setTestbezeichnung(final String testbezeichnung) {
            this.testbezeichnung = testbezeichnung;
        }

        /**
         * Gibt den Ergebnisstatus im Format LDT 3.0 zurück.
         *
         * @return Ergebnisstatus im Format LDT 3.0
         */
        public String getErgebnisstatus() {
            return this.ergebnisstatus;
        }

        /**
         * Setzt den Ergebnisstatus im Format LDT 3.0.
         *
         * @param ergebnisstatus Ergebnisstatus im Format LDT 3.0
         */
        public void setErgebnisstatus(final String ergebnisstatus) {
            this.ergebnisstatus = ergebnisstatus;
        }

        /**
         * Gibt den Berichtsstatus zurück.
         *
         * @return Berichtsstatus
         */
        public String getBerichtsstatus() {
            return this.berichtsstatus;
        }

        /**
         * Setzt den Berichtsstatus.
         *
         * @param berichtsstatus Berichtsstatus
         */
        public void setBerichtsstatus(final String berichtsstatus) {
            this.berichtsstatus = berichtsstatus;
        }

        /**
         * Gibt den evtl. Fehlerwert bzw. "uneindeutig" zurück.
         *
         * @return Fehlerwert bzw. "uneindeutig"
         */
        public String getFehler() {
            return this.fehler;
        }

        /**
         * Setzt den evtl. Fehlerwert bzw. "uneindeutig".
         *
         * @param fehler Fehlerwert bzw. "uneindeutig"
         */
        public void setFehler(final String fehler) {
            this.fehler = fehler;
        }

        /**
         * Gibt den Ergebniswert zurück.
         *
         * @return Ergebniswert
         */
        public String getErgebniswert() {
            return this.ergebniswert;
        }

        /**
         * Setzt den Ergebniswert.
         *
         * @param ergebniswert Ergebniswert.
         */
        public void setErgebniswert(final String ergebniswert) {
            this.ergebniswert = ergebniswert;
        }

        /**
         * Gibt die Einheit zurück.
         *
         * @return Einheit
         */
        public String getEinheit() {
            return this.einheit;
        }

        /**
         * Setzt die Einheit.
         *
         * @param einheit Einheit
         */
        public void setEinheit(final String einheit) {
            this.einheit = einheit;
        }

        /**
         * Gibt die Ergebnistext-Liste zurück.
         *
         * @return Ergebnistext-Liste
         */
        public List<String> getErgebnistext() {
            return this.ergebnistext;
        }

        /**
         * Setzt die Ergebnistext-Liste.
         *
         * @param ergebnistext Ergebnistext-Liste
         */
        public void setErgebnistext(final List<String> ergebnistext) {
            this.ergebnistext = ergebnistext;
        }

        /**
         * Gibt den Normalwert-Text zurück.
         *
         * @return Normalwert-Text
         */
        public List<String> getNormalwertText() {
            return this.normalwertText;
        }

        /**
         * Setzt den Normalwert-Text.
         *
         * @param normalwertText Normalwert-Text
         */
        public void setNormalwertText(final List<String> normalwertText) {
            this.normalwertText = normalwertText;
        }

        /**
         * Gibt die Untergrenze zurück.
         *
         * @return Untergrenze
         */
        public String getUntergrenze() {
            return this.untergrenze;
        }

        /**
         * Setzt die Untergrenze.
         *
         * @param untergrenze Untergrenze
         */
        public void setUntergrenze(final String untergrenze) {
            this.untergrenze = untergrenze;
        }

        /**
         * Gibt die Obergrenze zurück.
         *
         * @return Obergrenze
         */
        public String getObergrenze() {
            return this.obergrenze;
        }

        /**
         * Setzt die Obergrenze.
         *
         * @param obergrenze Obergrenze
         */
        public void setObergrenze(final String obergrenze) {
            this.obergrenze = obergrenze;
        }

        /**
         * Gibt den Grenzwertindikator zurück (ermittelt aus Testident bzw. Ergebnis).
         *
         * @return Grenzwertindikator
         */
        public String getGrenzwertindikator() {
            return this.grenzwertindikator;
        }

        /**
         * Setzt den Grenzwertindikator.
         *
         * @param grenzwertindikator Grenzwertindikator
         */
        public void setGrenzwertindikator(final String grenzwertindikator) {
            this.grenzwertindikator = grenzwertindikator;
        }

        /**
         * Gibt das Abnahmedatum zurück.
         *
         * @return Abnahmedatum
         */
        public LocalDateTime getAbnahmedatum() {
            return this.abnahmedatum;
        }

        /**
         * Setzt das Abnahmedatum.
         *
         * @param abnahmedatum Abnahmedatum
         */
        public void setAbnahmedatum(final LocalDateTime abnahmedatum) {
            this.abnahmedatum = abnahmedatum;
        }

    }

    /**
     * Erstellt ein neues Objekt der KumulativansichtXml-Klasse mit Personendaten, Berichtdaten und TestIdents.
     *
     * @param nachname     Nachname
     * @param vorname      Vorname
     * @param geburtsdatum Geburtsdatum
     * @param anzahlMax    Maximale Anzahl der einzulesenden neuesten Befunde
     * @return {@link KumulativansichtXml} als XML Objekt
     */
    public static KumulativansichtXml erstelleFuerPerson(final String nachname, final String vorname, final Date geburtsdatum, final Integer anzahlMax) {
        try {
            // Surname, first name and birth date are all required. The check comes before any DB
            // access, so missing data never triggers a query.
            if (CommonHelpers.istNullOderLeer(nachname) ||
                    CommonHelpers.istNullOderLeer(vorname) ||
                    DatumZeitHelper.istNullOderLeer(geburtsdatum)) {
                throw new KumulativansichtAusnahme(new I18nMeldung(I18nKey.KUMULATIVANSICHT_XML_FEHLER_KEINE_PATIENTENDATEN));
            }
            final KumulativansichtXml kumulativansicht = new KumulativansichtXml();
            final Personendaten person = new Personendaten();
            person.setNachname(nachname);
            person.setVorname(vorname);
            // The person block is filled before the DB lookup but is only returned on success.
            person.setGeburtsdatum(DatumZeitHelper.konvertiereDateZuLocalDate(geburtsdatum));
            kumulativansicht.setPerson(person);

            final List<Befund> neuesterBefundJeAuftrag;
            try {
                // anzahlMax is passed straight to the DB query that limits the number of newest
                // reports.
                neuesterBefundJeAuftrag = Datastore.getInstance().ermittleNeuestenBefundJeAuftragFuerKumulativansicht(nachname, vorname, geburtsdatum, anzahlMax);
            } catch (final SQLException e) {
                throw new KumulativansichtAusnahme(
                        new I18nMeldung(
                                I18nKey.KUMULATIVANSICHT_XML_FEHLER_AUSNAHME, I18nKey.FEHLER_DATENBANK_LADEN),
                        e);
            }
            final List<String> testIdentsGesamt = new ArrayList<>();
            final List<String> configsGeprueft = new ArrayList<>();
            final List<Berichtdaten> berichte = new ArrayList<>();
            final Map<String, String> confignameLaborId = new HashMap<>();
            final Map<String, Labordefinition> confignameLabordefinition = new HashMap<>();
            for (final Befund befund : neuesterBefundJeAuftrag) {
                final String configname = befund.getConfigname();
                // Each configuration is checked once. A missing configuration, or a lab without
                // the cumulative view, aborts the whole view rather than skipping its reports.
                if (!configsGeprueft.contains(configname)) {
                    final Config config = Datastore.getInstance().getUserConfigByName(configname);
                    if (null == config) {
                        throw new KumulativansichtAusnahme(new I18nMeldung(
                                I18nKey.KUMULATIVANSICHT_XML_FEHLER_ABRUFKONFIGURATION_X_NICHT_GEFUNDEN, configname));
                    }
                    final String laborId = config.getEinstellungen().getAnmeldung().getLabor();
                    confignameLaborId.put(configname, laborId);
                    final Labordefinition lab = Datastore.getInstance().getLabordefinitionOderDefault(laborId);
                    if (!lab.isKumulativansichtAktiv()) {
                        throw new KumulativansichtAusnahme(
                                new I18nMeldung(
                                        I18nKey.KUMULATIVANSICHT_XML_FEHLER_ABRUFKONFIGURATION_X_KEINE_KUMULATIVANSICHT_VERFUEGBAR,
                                        configname
                                )
                        );
                    }
                    configsGeprueft.add(configname);
                    confignameLabordefinition.put(configname, lab);
                }
                Labordefinition labordefinition = confignameLabordefinition.get(configname);
                if (null == labordefinition) {
                    final String laborId = confignameLaborId.get(configname);
                    labordefinition = new Labordefinition(CommonHelpers.istNullOderLeer((laborId)) ? "0000" : laborId);
                }
                // A failure for any single report propagates to the catch below, so one report
                // without usable data fails the whole view.
                final Berichtdaten berichtdaten = Berichtdaten.erstelleFuerBefund(befund, testIdentsGesamt, labordefinition);
                if (null != berichtdaten) {
                    berichte.add(berichtdaten);
                }
            }
            if (berichte.isEmpty()) {
                throw new KumulativansichtAusnahme(
                        new I18nMeldung(I18nKey.KUMULATIVANSICHT_XML_FEHLER_KEINE_BERICHTE));
            }
            // Set before the testident check. On failure, however, a fresh error object is
            // returned and this one is discarded.
            kumulativansicht.setBerichte(berichte);
            // Reports without any kept value still fail the view, even though the report list
            // itself is not empty.
            if (testIdentsGesamt.isEmpty()) {
                throw new KumulativansichtAusnahme(
                        new I18nMeldung(I18nKey.KUMULATIVANSICHT_XML_FEHLER_KEINE_TESTIDENTS));
            }
            // Testidents are ordered only after all reports have been parsed, because parsing
            // keeps adding to the list.
            final List<String> testIdentsSortiert = KumulativansichtSortierung.getInstance().sortiereTestIdents(testIdentsGesamt);
            kumulativansicht.setTestIdents(testIdentsSortiert);
            return kumulativansicht;
        } catch (final KumulativansichtAusnahme e) {
            // Failures without a cause are expected conditions and are logged only in debug mode.
            // Failures with a cause are always logged as errors, with the stack trace only in
            // debug mode.
            if (null == e.getCause()) {
                if (Features.isDebug()) {
                    LOG.warn(e, e);
                }
            } else {
                if (Features.isDebug()) {
                    LOG.error(e, e);
                } else {
                    LOG.error(e);
                }
            }
            final KumulativansichtXml kumulativansicht = new KumulativansichtXml();
            kumulativansicht.setFehler(e.getI18nMeldung().erstelleString());
            return kumulativansicht;
        }
    }

}
