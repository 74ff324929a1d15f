/*
 * Lists the display and function options a lab definition can carry, read from or written to JSON
 * with Gson. Each constant's serialized name is spelled exactly like the constant itself.
 */
package de.braroria.ilabclient.javafx.datenstrukturen.datenupdate;

import com.google.gson.annotations.SerializedName;

/**
 * Because each JSON name is fixed by its annotation, renaming a constant without also changing the
 * annotation leaves the JSON format unchanged.
 */
public enum IlabClientLabordefinitionOption {

	@SerializedName("VORSCHAUABRUF")
	VORSCHAUABRUF,
	
	@SerializedName("LABOR_PDF")
	LABOR_PDF,

	@SerializedName("HTML_KOPIEREN")
	HTML_KOPIEREN,

	@SerializedName("ZYTOLOGIEMODUS")
	ZYTOLOGIEMODUS,

	@SerializedName("ZYTOLOGIEMODUS_OPTIONAL")
	ZYTOLOGIEMODUS_OPTIONAL,

	@SerializedName("KUMULATIVANSICHT")
	KUMULATIVANSICHT,

	@SerializedName("KUMULATIVANSICHT_LDT3")
	KUMULATIVANSICHT_LDT3,

	@SerializedName("BEFUND_DRUCK_DEAKTIVIERT")
	BEFUND_DRUCK_DEAKTIVIERT,

	@SerializedName("BEFUND_EXPORT_DEAKTIVIERT")
	BEFUND_EXPORT_DEAKTIVIERT,

	@SerializedName("BEFUND_ARCHIV_DEAKTIVIERT")
	BEFUND_ARCHIV_DEAKTIVIERT,

	@SerializedName("BEFUND_SCHRIFTGROESSE_EINSTELLBAR")
	BEFUND_SCHRIFTGROESSE_EINSTELLBAR
}
