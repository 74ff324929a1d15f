package de.braroria.ilabcommon.tools.clientschnittstelle.nachforderung;

/**
 * Inhalt einer Nachforderung an der Client-Schnittstelle (JSON der Spalte NACHFORDERUNGEN.INHALT).
 */
public class ClientschnittstelleNachforderungDto {
}
