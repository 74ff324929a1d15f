package de.braroria.ilabclient.javafx.tools.keystore;

import de.braroria.ilabclient.javafx.Datastore;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DatastoreLaufzeitausnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.DerbyKeyStoreAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.ui.Main;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabcommon.tools.CommonHelpers;

import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Grundlegende Basisklasse für speziell angepasste "KeyStore"s ({@link java.security.KeyStore}).
 */
public abstract class KeyStoreBasis {
  private static final Logger LOG = LogManager.getLogger();

  protected static final boolean KEYSTORE_DEBUG = false;

  private static final String SECRET_KEY_FACTORY_ALGORITHM = "PBE";
  private static final String KEYSTORE_TYPE = "pkcs12";


  /** Grundlegende Pfadangaben zur Datei, wo der (lokale) "KeyStore" abgelegt ist. */
  protected final Path keyStoreDatei;
  protected final KeyStorePasswortEingabe passwortEingabe;

  private KeyStore keyStore;

  private boolean neuAngelegt = false;
  private char[] passwortAngelegt = null;

  /** Flag, ob eine {@link DerbyKeyStoreAusnahme} geworfen werden soll, wenn die Datei des "KeyStore"s nicht gefunden wird.
   */
  private boolean fehlerWennKeyStoreNichtVorhanden = false;
  /** Flag, ob eine {@link DerbyKeyStoreAusnahme} geworfen werden soll, wenn der "KeyStore" existiert,
   * aber ein angeforderter Eintrag nicht vorhanden ist.
   */
  private boolean fehlerWennEintragNichtVorhanden = false;

  private char[] passwortAusEingabe;

  public enum PasswortQuelle {
    KONFIGURATIONSDATEI,
    SCHLUESSELSPEICHER,
    UMGEBUNGSVARIABLE,
    EINGABE
  }

  private PasswortQuelle passwortQuelle;

  /**
   * Anlegen des "KeyStore"-Objekts.
   * @param datei Speicherort des "KeyStore"s
   * @param passwortEingabe "Callback" zum Abfragen des Passworts
   */
  public KeyStoreBasis(final Path datei,
      final KeyStorePasswortEingabe passwortEingabe) {
    this.keyStoreDatei = datei;
    this.passwortEingabe = passwortEingabe;
  }


  public String getKeystoreType() {
    return KEYSTORE_TYPE;
  }

  public Path getKeyStoreDatei() {
    return keyStoreDatei;
  }


  /**
   * Bietet die Möglichkeit, Einstellungen abzuspeichern.
   *
   * Die Speicherung erfolgt über den {@link Datastore}.
   */
  protected void speichereEinstellungenLokal(final EinstellungenLokal einstellungenLokal,
      boolean zusaetzlichesBackupFuerDb) {
    Datastore.speichereEinstellungenLokal(einstellungenLokal, zusaetzlichesBackupFuerDb);
  }

  /**
   * Speichert das Passwort des Schlüsselspeichers.
   *
   * Wird beim Speichern eines neu angelegten Schlüsselspeichers mit dem intern erstellten Passwort aufgerufen.
   *
   * @param passwort Passwort, welches für den lokalen Schlüsselspeicher verwendet wird
   */
  protected abstract void speichereKeyStorePasswort(final char[] passwort) throws DerbyKeyStoreAusnahme;


  /**
   * Öffnet den "KeyStore" zum Lesen oder meldet einen Fehler, falls nicht existent.
   */
  private boolean oeffneKeyStoreZumLesen() throws DerbyKeyStoreAusnahme {
    if (null == this.keyStore) {
      if (!pruefeObKeyStoreVorhanden(fehlerWennKeyStoreNichtVorhanden)) {
        return false;
      }
      oeffneKeyStore();
    }
    return true;
  }

  /**
   * Öffnet den "KeyStore" zum Schreiben und legt ihn neu an, falls die Datei fehlt oder leer ist.
   */
  private void oeffneKeyStoreZumSchreiben() throws DerbyKeyStoreAusnahme {
    if (null == this.keyStore) {
      boolean neuErstellen = false;
      if (!Files.exists(this.keyStoreDatei)) {
        neuErstellen = true;
      } else {
        final String dateiname = this.keyStoreDatei.getFileName().toString();
        try {
          final byte[] keystoreInhalt = Files.readAllBytes(this.keyStoreDatei);
          if (0 == keystoreInhalt.length) {
            LOG.warn("leerer Schlüsselspeicher erkannt, Datei wird neu erstellt: " + dateiname);
            neuErstellen = true;
          }
        } catch (final IOException e) {
          LOG.warn("Fehler beim Lesen des Schlüsselspeichers zur Überprüfung: " + dateiname);
        }
      }
      if (neuErstellen) {
        try {
          char[] passwort = getKeyStorePasswortOhneManuelleEingabe();
          if (null == passwort) {
            this.passwortAngelegt = Datastore.erstelleInternesPasswort();
            passwort = this.passwortAngelegt;
          }
          this.keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
          this.keyStore.load(null, passwort);
          this.neuAngelegt = true;
        } catch (final KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
          throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_ERSTELLEN.getMeldung(
              this.keyStoreDatei.getFileName().toString()), e);
        }
      } else {
        oeffneKeyStore();
      }
    }
  }

  /**
   * Prüft ob der Schlüsselspeicher vorhanden ist und optional eine Ausnahme geworfen.
   *
   * @param fehlerWennNichtVorhanden Flag, ob eine {@link DerbyKeyStoreAusnahme} geworfen werden soll
   *                                 falls der "KeyStore" nicht vorhanden ist
   * @return Ist der Schlüsselspeicher vorhanden?
   * @throws DerbyKeyStoreAusnahme Exception, falls angegeben
   */
  private boolean pruefeObKeyStoreVorhanden(final boolean fehlerWennNichtVorhanden) throws DerbyKeyStoreAusnahme {
    if (Files.isRegularFile(this.keyStoreDatei)) {
      return true;
    }
    if (fehlerWennNichtVorhanden) {
      final DerbyKeyStoreAusnahme ausnahme = new DerbyKeyStoreAusnahme(
          I18nKey.SCHLUESSELSPEICHER_FEHLER_DATEI_NICHT_GEFUNDEN.getMeldung(this.keyStoreDatei.getFileName().toString()));
      ausnahme.setDateiFehlt(true);
      throw ausnahme;
    }
    return false;
  }

  /**
   * Öffnen des Schlüsselspeichers.
   *
   * Standardisierte Funktion zum Laden des Schlüsselspeichers,
   * bei falschem eingegebenem Passwort wird die Eingabe wiederholt, sofern eine Oberfläche
   * oder interaktive Konsole vorhanden ist.
   *
   * @throws DerbyKeyStoreAusnahme bei Fehlern, beim Laden gefundene spezifische Fehlermeldungen
   */
  private void oeffneKeyStore() throws DerbyKeyStoreAusnahme {
    final Console console = System.console();
    final boolean interaktiveKonsole = !Features.hatOberflaeche() && null != console;
    final int versucheMax = Features.hatOberflaeche() || interaktiveKonsole ? 3 : 1;
    int versuch = 1;
    while (versuch <= versucheMax) {
      try(final InputStream is = Files.newInputStream(this.keyStoreDatei)) {
        // erst nach erfolgreichem Laden übernehmen, damit ein fehlgeschlagenes Laden beim nächsten Zugriff wiederholt wird
        final KeyStore geladen = KeyStore.getInstance(KEYSTORE_TYPE);
        geladen.load(is, getKeyStorePasswort());
        this.keyStore = geladen;
        break;
      } catch (final NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
        final String dateiname = this.keyStoreDatei.getFileName().toString();
        if (e.getCause() instanceof UnrecoverableKeyException) {
          String passwortQuelleMeldung = null;
          if (null != this.passwortQuelle) {
            switch (this.passwortQuelle) {
              case UMGEBUNGSVARIABLE:
                passwortQuelleMeldung = I18nKey.SCHLUESSELSPEICHER_FEHLER_PASSWORTQUELLE_UMGEBUNGSVARIABLE.getMeldung();
                break;
              case KONFIGURATIONSDATEI:
                passwortQuelleMeldung = I18nKey.SCHLUESSELSPEICHER_FEHLER_PASSWORTQUELLE_KONFIGURATIONSDATEI.getMeldung();
                break;
              case SCHLUESSELSPEICHER:
                passwortQuelleMeldung = I18nKey.SCHLUESSELSPEICHER_FEHLER_PASSWORTQUELLE_SCHLUESSELSPEICHER.getMeldung();
                break;
              case EINGABE:
                // wird nicht angegeben, da sich das Passwort offensichtlich von selbst erklärt
                break;
              default:
                passwortQuelleMeldung = this.passwortQuelle.toString();
                break;
            }
          }
          String meldungZusatz = "";
          if (!CommonHelpers.istNullOderLeer(passwortQuelleMeldung)) {
            meldungZusatz = " (" + I18nKey.SCHLUESSELSPEICHER_FEHLER_PASSWORTQUELLE.getMeldung(passwortQuelleMeldung) + ")";
          }
          final String fehlermeldungFalschesPasswort = I18nKey.SCHLUESSELSPEICHER_FEHLER_UNGUELTIGES_PASSWORT.getMeldung(
              dateiname) + meldungZusatz;
          // falls intern erstellt oder automatische Quelle: Fehler direkt werfen
          if (!wurdePasswortEingegeben()) {
            throw new DatastoreLaufzeitausnahme(dateiname
                + ": " + fehlermeldungFalschesPasswort, e);
          }

          // eingegebenes Passwort verwerfen, damit erneut abgefragt wird
          entfernePasswortAusEingabe();
          if (versuch == versucheMax) {
            throw new DatastoreLaufzeitausnahme(dateiname
                + ": " + fehlermeldungFalschesPasswort, e);
          }

          // falsches Passwort direkt reklamieren
          if (Features.hatOberflaeche()) {
            try {
              Dialog.zeigeMeldungInGuiThreadUndWarte(2,
                  fehlermeldungFalschesPasswort,
                  Main.getInstance().getScreensController().getScene().getWindow());
            } catch (InterruptedException | ExecutionException e2) {
              throw new DatastoreLaufzeitausnahme(dateiname
                  + ": Fehler beim Anzeigen der Fehlermeldung", e2);
            }
          } else if (null != console) {
            console.format("%s\n", fehlermeldungFalschesPasswort);
          } else {
            LOG.error(fehlermeldungFalschesPasswort);
          }
        } else {
          throw new DatastoreLaufzeitausnahme(dateiname + ": " + e.toString(), e);
        }
      }

      versuch++;
    }
  }

  public Optional<String> getKeyStorePasswortOptional() throws DerbyKeyStoreAusnahme {
    final char[] passwort = getKeyStorePasswort();
    if (CommonHelpers.istNullOderLeer(passwort)) {
      return Optional.empty();
    }
    return Optional.of(new String(passwort));
  }

  /**
   * Abfragen des Passworts; ist es nicht anderweitig vorhanden, wird es manuell abgefragt.
   * @return Passwort oder {@code null}, wenn keines vorhanden ist
   */
  private char[] getKeyStorePasswort() throws DerbyKeyStoreAusnahme {
    char[] passwort = getKeyStorePasswortOhneManuelleEingabe();
    if (null == passwort) {
      this.passwortAusEingabe = this.passwortEingabe.call();
      passwort = this.passwortAusEingabe;
      if (null != passwort) {
        this.passwortQuelle = PasswortQuelle.EINGABE;
      }
    }
    return passwort;
  }

  /**
   * Wie {@link #getKeyStorePasswort()}, jedoch wird an dieser Stelle kein manueller Eingabeprozess eingeleitet.
   *
   * @return Passwort, {@code null} , wenn das Passwort noch nicht vorhanden ist bzw. manuell eingegeben werden sollte
   */
  private char[] getKeyStorePasswortOhneManuelleEingabe() throws DerbyKeyStoreAusnahme {
    char[] passwort;

    // wurde der Keystore zur Laufzeit neu angelegt, wird das dabei erstellte Passwort verwendet
    if (this.neuAngelegt && null != this.passwortAngelegt) {
      passwort = this.passwortAngelegt;
    } else {
      passwort = this.passwortAusEingabe;
    }

    if (null == passwort) {
      passwort = this.getKeyStorePasswortGespeichertOptional()
          .orElse(null);
      if (null != passwort) {
        this.passwortQuelle = getKeyStorePasswortQuelleGespeichert();
      }
    }

    if (null == passwort) {
      final String umgebungsvariable = this.getUmgebungsvariableFuerPasswort();
      if (!CommonHelpers.istNullOderLeer(umgebungsvariable)) {
        final String passwortAusUmgebungsvariable = System.getenv(umgebungsvariable);
        if (!CommonHelpers.istNullOderLeer(passwortAusUmgebungsvariable)) {
          passwort = passwortAusUmgebungsvariable.toCharArray();
          this.passwortQuelle = PasswortQuelle.UMGEBUNGSVARIABLE;
        }
      }
    }

    return passwort;
  }

  /**
   * Gibt an, ob das Passwort für diesen gespeichert ist und woher es entnommen wurde.
   * @return Passwortquelle oder {@code null}, wenn Passwort nicht vorhanden
   */
  protected abstract PasswortQuelle getKeyStorePasswortQuelleGespeichert();
  /**
   * Laden des Passworts, welches für den lokalen Schlüsselspeicher verwendet wird.
   * @return Passwort, wie es gespeichert ist, leer, falls nicht existent
   */
  private Optional<char[]> getKeyStorePasswortGespeichertOptional() throws DerbyKeyStoreAusnahme {
    final char[] passwort = getKeyStorePasswortGespeichert();
    if (CommonHelpers.istNullOderLeer(passwort)) {
      return Optional.empty();
    }
    return Optional.of(passwort);
  }

  /**
   * Soll bei der Passwort-Abfrage auch eine Umgebungsvariable abgefragt werden?
   *
   * @return {@code null}, wenn keine Umgebungsvariable abgefragt werden soll,
   * ansonsten den Namen der Umgebungsvariable
   */
  protected abstract String getUmgebungsvariableFuerPasswort();

  /**
   * Laden des Passworts, welches für den lokalen Schlüsselspeicher verwendet wird.
   * @return Passwort, {@code null}, falls nicht existent
   */
  protected abstract char[] getKeyStorePasswortGespeichert() throws DerbyKeyStoreAusnahme;


  /**
   * Passwort als "KeyStore.Entry" speichern.
   * @param alias Alias unter welchem das Element gespeichert wird
   * @param passwort Passwort, welches gespeichert werden soll
   */
  protected void setzePasswort(final String alias, @Nullable final char[] passwort) throws DerbyKeyStoreAusnahme {
    oeffneKeyStoreZumSchreiben();

    if (CommonHelpers.istNullOderLeer(passwort)) {
      try {
        if (this.keyStore.containsAlias(alias)) {
          this.keyStore.deleteEntry(alias);
        }
        return;
      } catch (final KeyStoreException e) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_SETZEN.getMeldung(alias,
            this.keyStoreDatei.getFileName().toString()), e);
      }
    }

    try {
      final SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM);

      final PBEKeySpec newKeySpec = new PBEKeySpec(passwort);
      final SecretKey newSecretKey = factory.generateSecret(newKeySpec);

      final KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(getKeyStorePasswort());
      final KeyStore.Entry newEntry = new KeyStore.SecretKeyEntry(newSecretKey);

      this.keyStore.setEntry(alias, newEntry, passwordProtection);
    } catch (final NoSuchAlgorithmException | InvalidKeySpecException | KeyStoreException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_SETZEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Lädt ein Passwort unter {@code alias} aus der lokalen KeyStore-Datei.
   *
   * Es wird ein leeres Array zurückgegeben, wenn das Passwort nicht gefunden wurde.
   *
   * @param alias Alias unter welchem das Element gespeichert wird
   *
   * @return geladenes Passwort, ansonsten leeres Array
   */
  protected char[] ladePasswort(final String alias) throws DerbyKeyStoreAusnahme {
    final char[] leer = new char[]{};
    if (!oeffneKeyStoreZumLesen()) {
      return leer;
    }

    try {
      final SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM);
      final KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) this.keyStore.getEntry(alias, new KeyStore.PasswordProtection(getKeyStorePasswort()));
      if (null == ske) {
        if (this.fehlerWennEintragNichtVorhanden) {
          throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_NICHT_GEFUNDEN.getMeldung(
              this.keyStoreDatei.getFileName().toString(), alias));
        }
        return leer;
      }
      final PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
      return keySpec.getPassword();
    } catch (final NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | InvalidKeySpecException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_LADEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Setzt einen Schlüssel und Zertifikate für diesen.
   *
   * @param alias unter welchem der Schlüssel abgespeichert wird
   * @param schluessel Schlüssel
   * @param zertifikatKette Zertifikatskette
   *
   * @throws DerbyKeyStoreAusnahme Bei Fehlern, eine Ausnahmenmeldung wird erstellt, falls nicht vorhanden
   */
  protected void setzeSchluessel(final String alias, @Nullable final Key schluessel, final Certificate[] zertifikatKette) throws DerbyKeyStoreAusnahme {
    oeffneKeyStoreZumSchreiben();

    if (null == schluessel) {
      try {
        if (this.keyStore.containsAlias(alias)) {
          this.keyStore.deleteEntry(alias);
        }
        return;
      } catch (final KeyStoreException e) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_SETZEN.getMeldung(alias,
            this.keyStoreDatei.getFileName().toString()), e);
      }
    }

    try {
      this.keyStore.setKeyEntry(alias, schluessel, getKeyStorePasswort(), zertifikatKette);
    } catch (final KeyStoreException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_SETZEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Lade einen Schlüssel.
   *
   * Ist der Schlüssel nicht vorhanden wird {@code null} zurückgeliefert.
   *
   * @param alias Alias unter welchem der Schlüssel abgespeichert ist
   *
   * @return geladener Schlüssel
   *
   * @throws DerbyKeyStoreAusnahme Bei Fehlern, eine Ausnahmenmeldung wird erstellt, falls nicht vorhanden
   */
  protected Key ladeSchluessel(final String alias) throws DerbyKeyStoreAusnahme {
    if (!oeffneKeyStoreZumLesen()) {
      return null;
    }

    try {
      final Key key = this.keyStore.getKey(alias, getKeyStorePasswort());
      if (null == key && this.fehlerWennEintragNichtVorhanden) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_NICHT_GEFUNDEN.getMeldung(
            this.keyStoreDatei.getFileName().toString(), alias));
      }
      return key;
    } catch (final KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_LADEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Setze ein Zertifikat.
   *
   * Möchte man Zertifikat wieder entfernen gebe {@code null} an.
   *
   * @param alias Alias unter welchem das Zertifikat gespeichert wird
   * @param zertifikat Zertifikat
   *
   * @throws DerbyKeyStoreAusnahme Bei Fehlern, eine Ausnahmenmeldung wird erstellt, falls nicht vorhanden
   */
  protected void setzeZertifikat(final String alias, @Nullable final Certificate zertifikat) throws DerbyKeyStoreAusnahme {
    oeffneKeyStoreZumSchreiben();

    if (null == zertifikat) {
      try {
        if (this.keyStore.containsAlias(alias)) {
          this.keyStore.deleteEntry(alias);
        }
        return;
      } catch (final KeyStoreException e) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_SETZEN.getMeldung(alias,
            this.keyStoreDatei.getFileName().toString()), e);
      }
    }

    try {
      this.keyStore.setCertificateEntry(alias, zertifikat);
    } catch (final KeyStoreException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_ZERTIFIKAT_SETZEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Lade ein Zertifikat.
   *
   * Existiert das Zertifikat nicht wird {@code null} zurückgegeben.
   *
   * @param alias Alias unter welchem das Zertifikat abgelegt ist
   * @return geladenes Zertifikat
   *
   * @throws DerbyKeyStoreAusnahme Bei Fehlern, eine Ausnahmenmeldung wird erstellt, falls nicht vorhanden
   */
  protected Certificate ladeZertifikat(final String alias) throws DerbyKeyStoreAusnahme {
    if (!oeffneKeyStoreZumLesen()) {
      return null;
    }

    try {
      final Certificate certificate = this.keyStore.getCertificate(alias);
      if (null == certificate && this.fehlerWennEintragNichtVorhanden) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_EINTRAG_NICHT_GEFUNDEN.getMeldung(
            this.keyStoreDatei.getFileName().toString(), alias));
      }
      return certificate;
    } catch (final KeyStoreException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_ZERTIFIKAT_LADEN.getMeldung(alias,
          this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Schlüsselspeicher in sein Datenverzeichnis Speichern.
   */
  public void speichereKeyStore() throws DerbyKeyStoreAusnahme {
    if (isBackupErstellen()
        && Files.exists(this.keyStoreDatei)) {
      erstelleKeyStoreBackup();
    }

    if (null == this.keyStore) {
      oeffneKeyStore();
    }

    // das intern erstellte Passwort eines neu angelegten Schlüsselspeichers wird gespeichert
    if (this.neuAngelegt && !this.getKeyStorePasswortGespeichertOptional().isPresent() && null != this.passwortAngelegt) {
      speichereKeyStorePasswort(this.passwortAngelegt);
      Helpers.leereArray(this.passwortAngelegt);
      this.passwortAngelegt = null;
    }
    this.neuAngelegt = false;

    if (null != this.keyStoreDatei.getParent()
        && !Files.exists(this.keyStoreDatei.getParent())) {
      try {
        Files.createDirectories(this.keyStoreDatei.getParent());
      } catch (final IOException e) {
        throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_VERZEICHNIS_ANLEGEN.getMeldung(
            this.keyStoreDatei.getParent().toString(), this.keyStoreDatei.getFileName().toString()), e);
      }
    }

    try (final OutputStream os = Files.newOutputStream(this.keyStoreDatei)) {
      this.keyStore.store(os, getKeyStorePasswort());
    } catch (final IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_SPEICHERN.getMeldung(this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  /**
   * Gibt an, ob ein Backup des lokalen "KeyStore"s erstellt werden soll, wenn es keinen exakten aktuellen Dateibackup gibt
   * @return Ist ein Backup aktiv?
   */
  protected abstract boolean isBackupErstellen();

  /**
   * Erstelle ein ungeändertes Backup der Schlüsselspeicher-Datei.
   *
   * @throws DerbyKeyStoreAusnahme Wenn das Backup nicht erstellt werden konnte
   */
  public void erstelleKeyStoreBackup() throws DerbyKeyStoreAusnahme {
    try {
      final byte[] keyStoreBytes = Files.readAllBytes(this.keyStoreDatei);
      final Path vorherigesBackup = Datastore.findeVorherigesBackupMitZeitstempel(this.keyStoreDatei);
      if (null == vorherigesBackup || !Arrays.equals(keyStoreBytes, Files.readAllBytes(vorherigesBackup))) {
        Datastore.erstelleBackupMitZeitstempel(this.keyStoreDatei, null);
      }
    } catch (final IOException e) {
      throw new DerbyKeyStoreAusnahme(I18nKey.SCHLUESSELSPEICHER_FEHLER_BACKUP.getMeldung(this.keyStoreDatei.getFileName().toString()), e);
    }
  }

  protected final EinstellungenLokal getEinstellungenLokal() {
    return Datastore.getEinstellungenLokal();
  }

  private void entfernePasswortAusEingabe() {
    if (null != this.passwortAusEingabe) {
      Arrays.fill(this.passwortAusEingabe, '\u0000');
    }
    this.passwortAusEingabe = null;
  }

  private boolean wurdePasswortEingegeben() {
    return null != this.passwortAusEingabe;
  }

  public void setFehlerWennKeyStoreNichtVorhanden(final boolean fehlerWennKeyStoreNichtVorhanden) {
    this.fehlerWennKeyStoreNichtVorhanden = fehlerWennKeyStoreNichtVorhanden;
  }
  public void setFehlerWennEintragNichtVorhanden(final boolean fehlerWennEintragNichtVorhanden) {
    this.fehlerWennEintragNichtVorhanden = fehlerWennEintragNichtVorhanden;
  }
}
