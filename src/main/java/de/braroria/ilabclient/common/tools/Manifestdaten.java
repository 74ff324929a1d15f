package de.braroria.ilabclient.common.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Holds values from the first classpath manifest whose Main-Class starts with de.braroria.;
 * without one, every field except timestamp stays null.
 */
public final class Manifestdaten
{
  private String version;
  private String timestamp;
  private String vendor;
  private String ilabWindowsJavapath;
  private boolean manifestdatenVorhanden = false;

  /**
   * Thread-sicheres Singleton mit "Initialization on Demand Holder".
   * <p>
   * Nicht innerhalb der übergeordneten Instanz, damit die Instanz nicht bereits beim
   * Laden der übergeordneten Klasse erzeugt wird und unnötig Ressourcen belegt.
   */
  @SuppressWarnings("InnerClassMayBeStatic")
  private static final class LoadInstance
  {
    @SuppressWarnings("StaticInitializerReferencesSubClass")
    private static final Manifestdaten INSTANCE = new Manifestdaten();

    private LoadInstance()
    {
    }
  }

  /**
   * Liefert die Instanz der Klasse Manifestdaten.
   *
   * @return Instanz der Klasse Manifestdaten.
   */
  public static Manifestdaten getInstance()
  {
    return LoadInstance.INSTANCE;
  }

  /**
   * Konstruktor.
   */
  private Manifestdaten()
  {
    // An IOException ends the scan; fields already read keep their values.
    try
    {
      // The context class loader sees every jar on the classpath, so several manifests are scanned
      // in loader order.
      final Enumeration<URL> resources = Thread.currentThread().
          getContextClassLoader().getResources(JarFile.MANIFEST_NAME);
      while (resources.hasMoreElements())
      {
        final Manifest manifest;
        try (InputStream manifestStream = resources.nextElement().openStream())
        {
          manifest = new Manifest(manifestStream);
        }
        // prüfen, ob das Manifest das Hauptprogramm enthält
        final Attributes atts = manifest.getMainAttributes();
        // Only the first matching manifest is used; later matches are ignored.
        if (null != atts.getValue("Main-Class") &&
            atts.getValue("Main-Class").startsWith("de.braroria."))
        {
          version = atts.getValue("Implementation-Version");
          timestamp = atts.getValue("Implementation-Build");
          vendor = atts.getValue("Implementation-Vendor");
          ilabWindowsJavapath = atts.getValue("Ilab-Windows-Javapath");
          manifestdatenVorhanden = true;
          break;
        }
      }
    }
    catch (final IOException ioFehler)
    {
      // nichts tun
    }
    // Fallback uses the current UTC hour, so 14:xx UTC gives ten digits ending in 14 followed by
    // "**", which marks it as not taken from the manifest.
    if (null == timestamp)
    {
      // Ohne Timestamp im Manifest wird die aktuelle Zeit verwendet.
      final ZonedDateTime zDateTime = Instant.now().atZone(ZoneId.of("Z")); //konstante "Z" für "Zulu"
      final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHH");
      timestamp = zDateTime.format(dateTimeFormatter) + "**";
    }
  }

  public String getTimestamp()
  {
    return timestamp;
  }

  public String getVersion()
  {
    return version;
  }

  public String getVendor()
  {
    return vendor;
  }

  public String getIlabWindowsJavapath()
  {
    return ilabWindowsJavapath;
  }

  public boolean isManifestdatenVorhanden()
  {
    return manifestdatenVorhanden;
  }
}
