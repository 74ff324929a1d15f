package de.braroria.ilabclient.javafx.tools.keystore;

import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.crypto.Cipher;

/**
 * Schlüsselspeicher ("database-keystore.p12") mit den Verschlüsselungsparametern der Derby-Datenbanken.
 *
 * Je Datenbank werden Schlüssel, Boot-Passwort und Algorithmus als Passwort-Einträge abgelegt. Das Passwort
 * dieses Schlüsselspeichers steht in den lokalen Einstellungen ("databaseKeystorePassword"); beim Speichern
 * wird zusätzlich ein Backup der Einstellungen im Datenbankverzeichnis angelegt.
 */
public class DatabaseKeyStore extends KeyStoreBasis {

  private static final String UMGEBUNGSVARIABLE_PASSWORT = "ILABCLIENT_DATABASE_KEYSTORE_PASSWORD";

  private static final String ALIAS_ENCRYPTION_KEY = ".encryptionKey";
  private static final String ALIAS_BOOT_PASSWORD = ".bootPassword";
  private static final String ALIAS_ENCRYPTION_ALGORITHM = ".encryptionAlgorithm";

  public DatabaseKeyStore(final Path datei, final KeyStorePasswortEingabe passwortEingabe) {
    super(datei, passwortEingabe);
  }

  /**
   * Ist für die Datenbank ein Schlüssel hinterlegt?
   *
   * @param dbName Name der Datenbank
   */
  public boolean pruefeObEncryptionKeyVorhanden(final String dbName) throws DerbyKeyStoreAusnahme {
    final char[] schluessel = ladePasswort(dbName + ALIAS_ENCRYPTION_KEY);
    final boolean vorhanden = schluessel.length > 0;
    Arrays.fill(schluessel, '\u0000');
    return vorhanden;
  }

  /**
   * Liest die Verschlüsselungsparameter einer Datenbank; fehlende Einträge bleiben leer.
   *
   * @param dbName Name der Datenbank
   * @return Parameter, nie {@code null}
   */
  public Verschluesselungsparameter ermittleVerschluesselungsparameter(final String dbName) throws DerbyKeyStoreAusnahme {
    final Verschluesselungsparameter parameter = new Verschluesselungsparameter();
    parameter.encryptionKey = ladePasswort(dbName + ALIAS_ENCRYPTION_KEY);
    parameter.bootPassword = ladePasswort(dbName + ALIAS_BOOT_PASSWORD);
    final char[] algorithmus = ladePasswort(dbName + ALIAS_ENCRYPTION_ALGORITHM);
    parameter.encryptionAlgorithm = algorithmus.length > 0 ? new String(algorithmus) : null;
    return parameter;
  }

  /**
   * Setzt die Verschlüsselungsparameter einer Datenbank (leere Werte entfernen den Eintrag).
   * Gespeichert wird erst mit {@link #speichereKeyStore()}.
   *
   * @param dbName Name der Datenbank
   * @param parameter Verschlüsselungsparameter
   */
  public void setzeVerschluesselungsparameter(final String dbName, final Verschluesselungsparameter parameter)
      throws DerbyKeyStoreAusnahme {
    setzePasswort(dbName + ALIAS_ENCRYPTION_KEY, parameter.encryptionKey);
    setzePasswort(dbName + ALIAS_BOOT_PASSWORD, parameter.bootPassword);
    setzePasswort(dbName + ALIAS_ENCRYPTION_ALGORITHM,
        null == parameter.encryptionAlgorithm ? null : parameter.encryptionAlgorithm.toCharArray());
  }

  @Override
  protected void speichereKeyStorePasswort(final char[] passwort) {
    final EinstellungenLokal einstellungenLokal = getEinstellungenLokal();
    einstellungenLokal.setDatabaseKeystorePassword(new String(passwort));
    speichereEinstellungenLokal(einstellungenLokal, true);
  }

  @Override
  protected PasswortQuelle getKeyStorePasswortQuelleGespeichert() {
    return PasswortQuelle.KONFIGURATIONSDATEI;
  }

  @Override
  protected String getUmgebungsvariableFuerPasswort() {
    return UMGEBUNGSVARIABLE_PASSWORT;
  }

  @Override
  protected char[] getKeyStorePasswortGespeichert() {
    final String passwort = getEinstellungenLokal().getDatabaseKeystorePassword();
    return null == passwort ? null : passwort.toCharArray();
  }

  @Override
  protected boolean isBackupErstellen() {
    return true;
  }

  /**
   * Parameter der Derby-Datenverschlüsselung einer Datenbank (Attribute der JDBC-URL).
   */
  public static class Verschluesselungsparameter {

    /** Algorithmus neuer Datenbanken */
    private static final String ALGORITHMUS_STANDARD = "AES/CBC/NoPadding";
    /** Schlüssellänge neuer Datenbanken */
    private static final int SCHLUESSELLAENGE_BITS_STANDARD = 256;

    private char[] encryptionKey;
    private char[] bootPassword;
    private String encryptionAlgorithm;
    private int schluessellaengeBits;

    /**
     * Parameter für eine neue Datenbank (AES, 256 Bit), noch ohne Schlüssel.
     *
     * @param einstellungenLokal lokale Einstellungen (enthalten bisher keine Vorgaben zur Verschlüsselung)
     */
    public static Verschluesselungsparameter erstelleNeu(final EinstellungenLokal einstellungenLokal) {
      final Verschluesselungsparameter parameter = new Verschluesselungsparameter();
      parameter.encryptionAlgorithm = ALGORITHMUS_STANDARD;
      parameter.schluessellaengeBits = SCHLUESSELLAENGE_BITS_STANDARD;
      return parameter;
    }

    /**
     * Länge des zu erzeugenden Schlüssels.
     *
     * @throws VerschluesselungsparameterAusnahme wenn der Algorithmus unbekannt ist oder die Schlüssellänge
     *                                            von der Java-Laufzeit nicht erlaubt wird
     */
    public int ermittleSchluessellaengeBytes() throws VerschluesselungsparameterAusnahme {
      final String algorithmus = String.valueOf(encryptionAlgorithm).split("/")[0];
      try {
        if (Cipher.getMaxAllowedKeyLength(algorithmus) < schluessellaengeBits) {
          throw new VerschluesselungsparameterAusnahme("Schlüssellänge " + schluessellaengeBits
              + " Bit ist für " + algorithmus + " nicht erlaubt");
        }
      } catch (final NoSuchAlgorithmException e) {
        throw new VerschluesselungsparameterAusnahme("Unbekannter Algorithmus " + encryptionAlgorithm, e);
      }
      return schluessellaengeBits / 8;
    }

    /**
     * Hängt die Schlüsselattribute an eine JDBC-URL an.
     *
     * @param jdbcUrl z.B. "jdbc:derby:iLabDB;dataEncryption=true"
     * @return URL mit Algorithmus und Schlüssel (oder Boot-Passwort); ohne Einträge unverändert
     */
    public String erstelleJdbcUrl(final String jdbcUrl) {
      final StringBuilder url = new StringBuilder(jdbcUrl);
      if (null != encryptionAlgorithm) {
        url.append(";encryptionAlgorithm=").append(encryptionAlgorithm);
      }
      if (null != encryptionKey && encryptionKey.length > 0) {
        url.append(";encryptionKey=").append(encryptionKey);
      } else if (null != bootPassword && bootPassword.length > 0) {
        url.append(";bootPassword=").append(bootPassword);
      }
      return url.toString();
    }

    /**
     * Überschreibt Schlüssel und Boot-Passwort im Speicher.
     */
    public void leereEintraege() {
      if (null != encryptionKey) {
        Arrays.fill(encryptionKey, '\u0000');
      }
      if (null != bootPassword) {
        Arrays.fill(bootPassword, '\u0000');
      }
      encryptionKey = null;
      bootPassword = null;
    }

    public void setEncryptionKey(@Nullable final char[] encryptionKey) {
      this.encryptionKey = encryptionKey;
    }

    public void setBootPassword(@Nullable final char[] bootPassword) {
      this.bootPassword = bootPassword;
    }

    /**
     * Ungültige Verschlüsselungsparameter.
     */
    public static class VerschluesselungsparameterAusnahme extends Exception {
      private static final long serialVersionUID = 1L;

      public VerschluesselungsparameterAusnahme(final String meldung) {
        super(meldung);
      }

      public VerschluesselungsparameterAusnahme(final String meldung, final Throwable ursache) {
        super(meldung, ursache);
      }
    }
  }
}
