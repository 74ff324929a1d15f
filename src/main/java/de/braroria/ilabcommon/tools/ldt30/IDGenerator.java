package de.braroria.ilabcommon.tools.ldt30;

import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.UUIDv5;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hilfsklasse zum Generieren von IDs für Befund-, Ergebnis- und Materialsätze.
 * <p>
 * Ist eine Auftrags-ID (und für Ergebnisse und Materialien ein Schlüssel) angegeben, sind die erzeugten IDs bei mehrfacher
 * Generierung für denselben Auftrag identisch.
 * <p>
 * Es gibt zwei verschiedene ID-Formate: fortlaufend nummerierte IDs je Typ, erzeugt über den Konstruktor mit fuerTests = true, und
 * UUID-basierte IDs, erzeugt über den Standardkonstruktor.
 */
public class IDGenerator {
	private static final String PRAEFIX_BEFUND = "BEFUND_";
	private static final String PRAEFIX_ERGEBNIS = "ERGEBNIS_";
	private static final String PRAEFIX_MATERIAL = "MATERIAL_";

	/**
	 * Fixed namespaces. Changing one changes every derived ID for the same order and key, so IDs
	 * generated earlier would no longer match.
	 */
	private static final UUID NAMESPACE_ERGEBNIS = UUID.fromString("86999d51-a20b-4907-b334-ad0eb26766b0");
	private static final UUID NAMESPACE_MATERIAL = UUID.fromString("2055018f-7891-48dc-910b-d3cfec0e8db7");

	private final boolean uuidVerwenden;
	/**
	 * Holds the last number issued per type. Used only when uuidVerwenden is false.
	 */
	private final Map<String, Integer> typId = new HashMap<>();

	/**
	 * @param fuerTests Bei true werden statt UUIDs einfache, je Typ fortlaufend nummerierte IDs erzeugt.
	 */
	public IDGenerator(boolean fuerTests) {
		uuidVerwenden = !fuerTests;
	}

	/**
	 * Erzeugt UUID-basierte IDs.
	 */
	public IDGenerator() {
		uuidVerwenden = true;
	}

	/**
	 * @param auftragId ID des Auftrags; bei null wird immer eine neue ID generiert.
	 * @return String mit BEFUND-ID
	 */
	public String erstelleBefundId(UUID auftragId) {
		if (null == auftragId) {
			return erstelleNaechsteId(PRAEFIX_BEFUND);
		}
		else {
			// Deterministic in both modes. The same order always gives the same ID, and test mode
			// has no influence here.
			return PRAEFIX_BEFUND + auftragId.toString();
		}
	}

	/**
	 * @param auftragId               ID des Auftrags, zu dem das Ergebnis gehört.
	 * @param testidentOderAnforderung Testident oder Anforderung des Ergebnisses.
	 * @return String mit Ergebnis-ID
	 */
	public String erstelleErgebnisId(UUID auftragId, String testidentOderAnforderung) {
		// A null order or an empty key falls back to a non-repeatable ID, so generating twice
		// gives two different IDs.
		if (null == auftragId || CommonHelpers.istNullOderLeer(testidentOderAnforderung)) {
			return erstelleNaechsteId(PRAEFIX_ERGEBNIS);
		}
		else {
			// The newline keeps order ID and key apart in the name. The UUID string never contains
			// one, so distinct pairs give distinct names.
			final String key = auftragId.toString() + '\n' + testidentOderAnforderung;
			// Same namespace and name give the same UUID. Repeating the call for one order and
			// test ident therefore yields the same ID.
			return PRAEFIX_ERGEBNIS + UUIDv5.nameUUIDFromNamespaceAndString(NAMESPACE_ERGEBNIS, key).toString();
		}
	}

	/**
	 * @param auftragId   ID des Auftrags, zu dem das Material gehört.
	 * @param materialKey Verwendeter Schlüssel; er muss nur innerhalb des Auftrags eindeutig sein.
	 * @return String mit Material-ID
	 */
	public String erstelleMaterialId(UUID auftragId, String materialKey) {
		if (null == auftragId || CommonHelpers.istNullOderLeer(materialKey)) {
			return erstelleNaechsteId(PRAEFIX_MATERIAL);
		}
		else {
			final String key = auftragId.toString() + '\n' + materialKey;
			return PRAEFIX_MATERIAL + UUIDv5.nameUUIDFromNamespaceAndString(NAMESPACE_MATERIAL, key).toString();
		}
	}

	/**
	 * Generiert die nächste ID für den übergebenen Typ. Der Typ wird der ID vorangestellt.
	 * Die IDs hängen nicht von Inhalten der Daten ab: Es wird entweder eine zufällige UUID oder ein je Typ fortlaufender Zähler angehängt.
	 * IDs, die für den konkreten Inhalt immer gleich sein sollen, sollten über spezialisierte Methoden erzeugt werden.
	 *
	 * @param typ Beliebige Zeichenfolge als Typ. Beispiel: PRAEFIX_MATERIAL.
	 * @return Die nächste verwendbare ID für den Typ.
	 */
	public String erstelleNaechsteId(String typ) {
		// Fresh random UUID per call. Repeated calls never share a result in this mode.
		if (uuidVerwenden) {
			return typ + UUID.randomUUID().toString();
		}
		else {
			// Counters start at 0 and are kept separately per type. For example, two calls with
			// "MATERIAL_" give "MATERIAL_0" and "MATERIAL_1", and a following "BEFUND_" call gives
			// "BEFUND_0".
			int naechsteId;
			if (typId.containsKey(typ)) {
				naechsteId = typId.get(typ) + 1;
			}
			else {
				naechsteId = 0;
			}
			typId.put(typ, naechsteId);
			return typ + naechsteId;
		}
	}

	/**
	 * Setzt die Zähler der fortlaufend nummerierten IDs zurück.
	 */
	public void setzeZurueck() {
		// Numbering restarts at 0 for every type. This has no effect in UUID mode.
		typId.clear();
	}
}
