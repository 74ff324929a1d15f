package de.braroria.ilabclient.common.datenstrukturen;

/**
 * Architektur des aktuellen Betriebssystems.
 *
 */
public enum BetriebssystemArchitektur
{
  X86,
  X86_64,
  AARCH64,
  /**
   * Returned when no raw architecture string is found or none of the known patterns match.
   */
  UNBEKANNT
}
