package de.braroria.ilabcommon.tools.ldt1014;

import java.util.UUID;

/**
 * Parameter object for the LDT 3 conversion. No field has a default, and every getter returns null
 * until its setter is called.
 */
public class Ldt3KonvertierungParameter {
	private Ldt3Konvertierungsmethode konvertierungsmethode;

	/**
	 * The override values are kept as unparsed strings. No format or length check happens here.
	 */
	private String einsenderkennungUeberschreiben;

	private String testidentUeberschreiben;

	private String testbezeichnungUeberschreiben;

	private String anforderungenUeberschreiben;

	private UUID auftragId;

	/**
	 * Methode, mit der in LDT 3 konvertiert wird.
	 */
	public Ldt3Konvertierungsmethode getKonvertierungsmethode() {
		return konvertierungsmethode;
	}

	public void setKonvertierungsmethode(Ldt3Konvertierungsmethode konvertierungsmethode) {
		this.konvertierungsmethode = konvertierungsmethode;
	}

	/**
	 * Einsenderkennung, die bei der Konvertierung überschrieben wird.
	 */
	public String getEinsenderkennungUeberschreiben() {
		return einsenderkennungUeberschreiben;
	}

	public void setEinsenderkennungUeberschreiben(String einsenderkennungUeberschreiben) {
		this.einsenderkennungUeberschreiben = einsenderkennungUeberschreiben;
	}

	/**
	 * Testident, der bei der Konvertierung überschrieben wird.
	 */
	public String getTestidentUeberschreiben() {
		return testidentUeberschreiben;
	}

	public void setTestidentUeberschreiben(String testidentUeberschreiben) {
		this.testidentUeberschreiben = testidentUeberschreiben;
	}

	/**
	 * Testbezeichnung, die bei der Konvertierung überschrieben wird.
	 */
	public String getTestbezeichnungUeberschreiben() {
		return testbezeichnungUeberschreiben;
	}

	public void setTestbezeichnungUeberschreiben(String testbezeichnungUeberschreiben) {
		this.testbezeichnungUeberschreiben = testbezeichnungUeberschreiben;
	}

	/**
	 * Anforderungen, die bei der Konvertierung überschrieben werden.
	 */
	public String getAnforderungenUeberschreiben() {
		return anforderungenUeberschreiben;
	}

	public void setAnforderungenUeberschreiben(String anforderungenUeberschreiben) {
		this.anforderungenUeberschreiben = anforderungenUeberschreiben;
	}

	/**
	 * ID des Auftrags, zu dem das LDT-Dokument gehört.
	 */
	public UUID getAuftragId() {
		return auftragId;
	}

	public void setAuftragId(UUID auftragId) {
		this.auftragId = auftragId;
	}
}
