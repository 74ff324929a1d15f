package de.braroria.ilabclient.common.tools;

import de.braroria.ilabclient.common.datenstrukturen.Betriebssystem;
import de.braroria.ilabclient.common.datenstrukturen.BetriebssystemArchitektur;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Werkzeuge für Betriebssystem-Operationen.
 *
 */
public final class BetriebssystemHelper
{
  /**
   * Filled lazily on first use; null means not yet determined.
   */
  private static Boolean translatedCache = null;
  private static BetriebssystemArchitektur architekturCache = null;

  /**
   * Full paths are tried first; the empty prefix runs the bare command name through the PATH
   * lookup.
   */
  private static final List<String> PRAEFIXE_TESTEN_SYSCTL = Arrays.asList("/usr/sbin/", "/sbin/", "");
  private static final List<String> PRAEFIXE_TESTEN_UNAME = Arrays.asList("/usr/bin/", "/bin/", "");

  private BetriebssystemHelper()
  {
  }

  /**
   * Ermittelt das Betriebssystem, auf dem das Programm läuft.
   *
   * @return Das Betriebssystem.
   */
  public static Betriebssystem ermittleBetriebssystem()
  {
    // Locale.ROOT keeps the upper-casing independent of the default locale, such as the Turkish
    // dotless i.
    final String osName = System.getProperty("os.name").toUpperCase(Locale.ROOT);
    // Both "Mac OS X" and names starting with "MAC" count as Mac; the order of checks decides
    // overlaps.
    if (osName.contains("OS X") || osName.startsWith("MAC"))
    {
      return Betriebssystem.MAC;
    }
    if (osName.startsWith("WIN"))
    {
      return Betriebssystem.WINDOWS;
    }
    if (osName.contains("LINUX"))
    {
      return Betriebssystem.LINUX;
    }
    return Betriebssystem.UNBEKANNT;
  }

  /**
   * Ermittelt die Architektur des aktuellen Betriebssystems.
   * <p>
   * Wenn mehrere Ansätze zur Ermittlung möglich sind, wird bevorzugt die Variante
   * verwendet, die natürlich auf dem aktuellen Betriebssystem läuft als die Variante,
   * mit der das Javaprogramm übersetzt ist. Beispiel: Bei Apple Silicon ist die natürliche
   * Architektur AARCH64, aber das Java-Programm läuft (noch) in der Emulation x86_64.
   *
   * @return Die Architektur.
   */
  public static BetriebssystemArchitektur ermittleArchitektur()
  {
    // Computed once per JVM; later calls return the cached value even if the environment changes.
    if (null != architekturCache)
    {
      return architekturCache;
    }
    Optional<String> archRaw = Optional.empty();
    final Betriebssystem betriebssystem = ermittleBetriebssystem();
    switch (betriebssystem)
    {
      case WINDOWS:
        archRaw = ermittleArchitekturWindows();
        break;

      case MAC:
        archRaw = ermittleArchitekturMac();
        break;

      case LINUX:
        archRaw = ermittleArchitekturLinux();
        break;

      default:
        break;
    }
    // Fallback to os.arch, which names the JVM's own architecture, for example x86_64 under
    // Rosetta.
    if (!archRaw.isPresent())
    {
      archRaw = Optional.ofNullable(nullWennLeer(System.getProperty("os.arch")));
    }
    architekturCache = normalisiereArchitektur(archRaw);
    return architekturCache;
  }

  private static Optional<String> ermittleArchitekturWindows()
  {
    // A 32-bit process on 64-bit Windows sees x86 in PROCESSOR_ARCHITECTURE;
    // PROCESSOR_ARCHITEW6432 then holds the native value, such as AMD64.
    String archRaw = System.getenv("PROCESSOR_ARCHITEW6432");
    if (null == archRaw || archRaw.isEmpty())
    {
      archRaw = System.getenv("PROCESSOR_ARCHITECTURE");
    }
    return Optional.ofNullable(nullWennLeer(archRaw));
  }

  private static Optional<String> ermittleArchitekturMac()
  {
    String archRaw = null;
    // Under Rosetta uname -m reports x86_64, so the native arm64 flag is queried first.
    if (laeuftUebersetzt())
    {
      if (ermittleWertVonBefehl(PRAEFIXE_TESTEN_SYSCTL, "sysctl", "-in", "hw.optional.arm64")
          .filter("1"::equals).isPresent())
      {
        archRaw = "arm64";
      }
    }
    if (null == archRaw)
    {
      archRaw = ermittleArchitekturUname().orElse(null);
    }
    return Optional.ofNullable(archRaw);
  }

  private static Optional<String> ermittleArchitekturLinux()
  {
    return ermittleArchitekturUname();
  }

  private static Optional<String> ermittleArchitekturUname()
  {
    return ermittleWertVonBefehl(PRAEFIXE_TESTEN_UNAME, "uname", "-m");
  }

  private static BetriebssystemArchitektur normalisiereArchitektur(final Optional<String> archRaw)
  {
    if (!archRaw.isPresent())
    {
      return BetriebssystemArchitektur.UNBEKANNT;
    }
    // Lower-casing and trimming make "AMD64" from Windows map to X86_64; armv8.* also accepts
    // variants such as armv8l.
    final String arch = archRaw.get().toLowerCase().trim();
    if (arch.matches("^(amd64|x86_64|x64|em64t|intel64)$"))
    {
      return BetriebssystemArchitektur.X86_64;
    }
    if (arch.matches("^(i386|i486|i586|i686|x86|ia32|x32)$"))
    {
      return BetriebssystemArchitektur.X86;
    }
    if (arch.matches("^(aarch64|arm64|armv8.*)$"))
    {
      return BetriebssystemArchitektur.AARCH64;
    }
    return BetriebssystemArchitektur.UNBEKANNT;
  }

  /**
   * Prüft, ob das Programm auf Mac unter Rosetta übersetzt läuft.
   * (Unter Linux und auf Windows liefert die Methode immer false zurück.)
   *
   * @return {@code true} wenn ein Java-Programm, das unter Mac übersetzt ist,
   * unter Rosetta auf Apple Silicon übersetzt läuft.
   */
  public static boolean laeuftUebersetzt()
  {
    // The OS check comes before the cache, so non-Mac systems never run sysctl.
    if (Betriebssystem.MAC != ermittleBetriebssystem())
    {
      return false;
    }
    if (null != translatedCache)
    {
      return translatedCache;
    }
    // Only the exact output "1" counts; a missing key or a failed command gives false, and that
    // result is cached too.
    translatedCache = ermittleWertVonBefehl(PRAEFIXE_TESTEN_SYSCTL, "sysctl", "-in", "sysctl.proc_translated")
        .filter("1"::equals).isPresent();
    return translatedCache;
  }

  /**
   * Tries each prefix in turn and returns the trimmed first output line of the first run that
   * prints one; empty if every run fails or prints nothing.
   */
  private static Optional<String> ermittleWertVonBefehl(final List<String> praefixeTesten, final String... befehl)
  {
    String wert = "";
    for (final String praefix : praefixeTesten)
    {
      final List<String> befehlAusfuehren = new ArrayList<>();
      for (final String teil : befehl)
      {
        if (befehlAusfuehren.isEmpty()) // erwartet ist, dass die Anwendung am Anfang steht
        {
          befehlAusfuehren.add(praefix + teil);
        }
        else
        {
          befehlAusfuehren.add(teil);
        }
      }
      // A failed start, such as no executable under this prefix, is swallowed and the next prefix
      // is tried.
      try
      {
        final Process process = new ProcessBuilder(befehlAusfuehren).start();
        //noinspection CatchMayIgnoreException
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
            process.getInputStream())))
        {
          final String line = reader.readLine();
          if (null == line)
          {
            // No output at all: move on to the next prefix.
            continue;
          }
          wert = line.trim();
          break;
        }
      }
      catch (final IOException ioFehler)
      {
        // nichts tun
      }
      catch (final Exception fehler)
      {
        // nichts tun
      }
    }
    // A blank first line trims to empty and counts as no value.
    if (wert.isEmpty())
    {
      return Optional.empty();
    }
    return Optional.ofNullable(nullWennLeer(wert));
  }

  private static String nullWennLeer(final String eingabe)
  {
    if (null == eingabe || eingabe.isEmpty())
    {
      return null;
    }
    return eingabe;
  }
}
