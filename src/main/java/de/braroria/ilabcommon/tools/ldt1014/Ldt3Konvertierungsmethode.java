package de.braroria.ilabcommon.tools.ldt1014;

/**
 * Methode, mit der ein LDT-1014-Dokument in LDT 3 konvertiert wird.
 */
public enum Ldt3Konvertierungsmethode {
}
