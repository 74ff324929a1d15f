package de.braroria.ilabclient.javafx;

import com.google.gson.JsonSyntaxException;

import de.braroria.ilabclient.common.datenstrukturen.Betriebssystem;
import de.braroria.ilabclient.common.datenstrukturen.BetriebssystemArchitektur;
import de.braroria.ilabclient.common.tools.BetriebssystemHelper;
import de.braroria.ilabclient.common.tools.JsonHelper;
import de.braroria.ilabclient.common.tools.Manifestdaten;
import de.braroria.ilabclient.javafx.datenstrukturen.DatenuebertragungErgebnis;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.Anwendungsstatus;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.AnwendungsstatusSchluessel;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.UpdatedownloadJson;
import de.braroria.ilabclient.javafx.datenstrukturen.anwendungsstatus.UpdatesucheJson;
import de.braroria.ilabclient.javafx.datenstrukturen.ausnahmen.UpdateAusnahme;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.ui.Main;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.clientupdateschnittstelle.ClientupdateAntwortJson;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diese Klasse ist verantwortlich für die Abarbeitung des Updates.
 */
public final class Updater {

	/** Logger der Klasse */
	private static final Logger LOG = LogManager.getLogger();

	private UpdatesucheJson.Status letzterStatus = UpdatesucheJson.Status.KEIN_UPDATE_VORHANDEN;

	/** Feld zur Verhinderung von mehrfacher Instanziierung. */
	private static final class LoadInstance {
		/**
		 * Holder idiom: the constructor, and its DB read, runs only on the first getInstance call.
		 * Class initialisation makes that happen once, even with several threads.
		 */
		private static final Updater INSTANCE = new Updater();
	}

	/** Gibt die einzige Instanz dieser Klasse zurück. */
	public static Updater getInstance() {
		return LoadInstance.INSTANCE;
	}

	/**
	 * Privater Konstruktor für Singleton-Pattern.
	 * Der letzte Status wird nur ohne Master-Slave-Betrieb oder auf dem Master aus der DB ermittelt.
	 */
	private Updater() {
		// On a slave with master-slave mode active, the status stays KEIN_UPDATE_VORHANDEN until
		// setLetzterStatus is called.
		if (!Datastore.isMasterSlaveAktiv() || Datastore.isMaster()) {
			this.letzterStatus = ermittleLetztenStatus();
		}
	}

	private UpdatesucheJson.Status ermittleLetztenStatus() {
		UpdatesucheJson.Status ergebnis = UpdatesucheJson.Status.KEIN_UPDATE_VORHANDEN;
		Anwendungsstatus as = Datastore.getInstance().ladeAnwendungsstatus(AnwendungsstatusSchluessel.UPDATESUCHE);
		// versuche ein gespeichertes Ergebnis aus der DB zu übernehmen
		if (null != as && !CommonHelpers.istNullOderLeer(as.getWert())) {
			try {
				UpdatesucheJson jsonWert = UpdatesucheJson.vonJson(as.getWert());
				// A stored result is adopted only if it was requested by this same build
				// timestamp. After the client has been updated, the old "update available" status
				// is therefore discarded.
				if (null != jsonWert
						&& Manifestdaten.getInstance().getTimestamp().equals(jsonWert.getAngefordertMitVersion())) {
					ergebnis = CommonHelpers.defaultwertWennNull(jsonWert.getStatus(), UpdatesucheJson.Status.KEIN_UPDATE_VORHANDEN);
				}
			} catch (JsonSyntaxException e) {
				// An unparsable stored value is only logged, and the status falls back to
				// KEIN_UPDATE_VORHANDEN. The stack trace is logged only in debug mode.
				if (Features.isDebug()) {
					LOG.error(e, e);
				} else {
					LOG.error(e);
				}
			}
		}
		return ergebnis;
	}

	/**
	 * Erstellt einen {@link ProcessBuilder}, startet dessen {@link Process} ohne auf
	 * sein Ende zu warten und beendet anschließend den iLab-Client mit Exit-Code 0.
	 *
	 * @param ausfuehrbareDatei    Enthält den Pfad der ausführbaren Datei, die gestartet werden soll
	 * @param argumente            Liste der Argumente, die beim
	 *                             {@link ProcessBuilder}-Konstruktor mitgegeben
	 *                             werden sollen
	 */
	public static void beendeIlabClientUndStarteAnwendung(final String ausfuehrbareDatei, final List<String> argumente) {

		final ProcessBuilder pBuilder = erstelleAufruf(ausfuehrbareDatei, argumente);
		try {
			// Starts the process without waiting for it. A start failure is only logged.
			pBuilder.start();
		} catch (final IOException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}
		
		// The client exits with code 0 whether or not the start succeeded.
		IlabClient.beendeIlabClient(0);
	}

	/**
	 * @param ausfuehrbareDatei    String
	 * @param weitereArgumente     List<String>
	 *
	 * @return ProcessBuilder
	 */
	private static ProcessBuilder erstelleAufruf(final String ausfuehrbareDatei,
			  final List<String> weitereArgumente) {
		final List<String> lsArgumente = new ArrayList<>();
		// The executable must be the first command element. A null list adds no further arguments.
		lsArgumente.add(ausfuehrbareDatei);
		if (weitereArgumente != null) {
			lsArgumente.addAll(weitereArgumente);
		}
		return new ProcessBuilder(lsArgumente);
	}

	/**
	 * Ermittelt den Namen der aktuell ausgeführten Datei und prüft, ob es sich um eine .jar-Datei handelt.
	 * Ist an dieser Stelle kein .jar-Name zurückgegeben worden, so wird ein <code>null</code>-Objekt zurückgegeben.
	 *
	 * @return {@link File} 	Name der aktuell ausgeführten Datei oder <code>null</code>
	 */
	public static File ermittleAktuelleJarDatei(){
		// Ermittle Jar-Dateiname
		File aktuelleJar = null;
		try {
			// URI.getPath decodes escapes such as %20, so paths containing spaces work.
			aktuelleJar = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
		} catch (URISyntaxException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}

		// nur wenn es sich um eine .jar-Datei handelt, kommt ein Update infrage!
		if (aktuelleJar != null && aktuelleJar.getName().endsWith(".jar")) {
			return aktuelleJar;
		}
		return null;
	}

	/**
	 * Prüft, ob ein Update existiert.
	 *
	 * @param dueErgebnis                    DatenuebertragungErgebnis
	 * @param interaktiv                     boolean; steuert bezüglich Fehlermeldungen: automatisch (<code>false</code>) oder interaktiv (<code>true</code>)
	 *
	 * @return 1, wenn ein Update für die Plattform vorhanden ist, 0, wenn keines vorhanden ist, 2 im Fehlerfall
	 */
	@SuppressWarnings("DuplicatedCode")
	public int pruefeAufUpdate(final DatenuebertragungErgebnis dueErgebnis, final boolean interaktiv) {
		try {
			// prüfe, ob das Laden erfolgreich war
			if(dueErgebnis.getInhaltBytes() == null)
				throw new UpdateAusnahme("inhaltBytes ist null");

			// prüfe, ob der Inhalt der URL gefunden wurde oder nicht
			final ClientupdateAntwortJson updateAntwort = ermittleUpdateAntwortAusBytes(dueErgebnis.getInhaltBytes());
			if (updateAntwort == null)
				throw new UpdateAusnahme("updateAntwort ist null");

			// Returns 1 as soon as any entry matches this OS and architecture. It does not check
			// whether that entry is newer than the running version.
			final ClientupdateAntwortJson.PlattformUpdate update = ermittleUpdateFuerPlattform(updateAntwort);
			if (null != update) {
				return 1;
			}
			if (interaktiv) {
				Dialog.zeigeMeldung(1, "Es steht zur Zeit kein Update zur Verfügung.", null,
				  Main.getInstance().getStartController().getWindow());
			}
			return 0;
		} catch (Exception e) {
			if (interaktiv) {
				// In interactive mode the error is shown as a dialog built from the transfer
				// result. Otherwise only a log line is written.
				Dialog.vonDatenuebertragungErgebnis(dueErgebnis, true, Main.getInstance().getStartController().getWindow(), LOG, false, false);
			} else {
				LOG.error("Fehler bei der Suche nach einem Update.");
			}
		}
		// Fehlerfall
		return 2;
	}

	/**
	 * Ermittelt die Antwort des Clientupdates abhängig von den ihr übergebenen Bytedaten.
	 *
	 * @param updateAntwortBytes Daten, die von einem Server geliefert wurden und entsprechend die Antwort des Clientupdates enthalten
	 * @return die Antwort des Clientupdates
	 * @throws JsonSyntaxException
	 */
	public static ClientupdateAntwortJson ermittleUpdateAntwortAusBytes(byte[] updateAntwortBytes) throws JsonSyntaxException {
		return JsonHelper.konvertiereJsonZuObjekt(new String(updateAntwortBytes, StandardCharsets.UTF_8), ClientupdateAntwortJson.class);
	}

	/**
	 * Ermittelt die Antwort des Clientupdates abhängig von dem ihr übergebenen String.
	 *
	 * @param updateAntwortJson Daten, die von einem Server geliefert wurden und entsprechend die Antwort des Clientupdates enthalten
	 * @return die Antwort des Clientupdates
	 * @throws JsonSyntaxException
	 */
	public static ClientupdateAntwortJson ermittleUpdateAntwortAusJson(String updateAntwortJson) throws JsonSyntaxException {
		return JsonHelper.konvertiereJsonZuObjekt(updateAntwortJson, ClientupdateAntwortJson.class);
	}

	/**
	 * Ermittelt das Update abhängig von dem ihm übergebenen String.
	 *
	 * @param updateDownloadJson Daten, die von einem Server geliefert wurden und entsprechend das Update enthalten
	 * @return das Update
	 * @throws JsonSyntaxException
	 */
	public static UpdatedownloadJson ermittleUpdateDownloadAusJson(String updateDownloadJson) throws JsonSyntaxException {
		return UpdatedownloadJson.vonJson(updateDownloadJson);
	}

	/**
	 * Ermittelt aus dem Inhalt einer Updateantwort die Update-Daten für das aktuelle Betriebssystem.
	 *
	 * @param clientupdateAntwort {@link ClientupdateAntwortJson}
	 * @return der passende Update-Eintrag, oder <code>null</code>, wenn kein Update für das aktuelle
	 *      Betriebssystem verfügbar ist.
	 */
	@SuppressWarnings("ConstantConditions")
	public static ClientupdateAntwortJson.PlattformUpdate ermittleUpdateFuerPlattform(final ClientupdateAntwortJson clientupdateAntwort) {
		if (null != clientupdateAntwort && null != clientupdateAntwort.getUpdates()) {
			// The test overrides take precedence over real detection while they are non-null.
			final Betriebssystem betriebssystem = (null != betriebssystemFuerUnitTest) ? betriebssystemFuerUnitTest : BetriebssystemHelper.ermittleBetriebssystem();
			final BetriebssystemArchitektur architektur = (null != architekturFuerUnitTest) ? architekturFuerUnitTest : BetriebssystemHelper.ermittleArchitektur();
			// The first matching entry wins, so the server's list order decides between
			// overlapping entries. Null entries are skipped.
			return clientupdateAntwort.getUpdates().stream()
				.filter(Objects::nonNull)
				.filter(u -> pruefeBetriebssystem(betriebssystem, u.getPlattform()))
				.filter(u -> pruefeArchitektur(architektur, u.getArchitekturen()))
				.findFirst()
				.orElse(null);
		}
		return null;
	}

	/**
	 * Prüft, ob das übergebene Betriebssystem ({@code aktuell})
	 * der übergebenen {@link ClientupdateAntwortJson.PlattformUpdate.Plattform} entspricht.
	 *
	 * @param aktuell Das aktuelle Betriebssystem
	 * @param ausUpdate Die Plattform aus
	 * {@link ClientupdateAntwortJson.PlattformUpdate#getPlattform()}
	 * @return {@link Boolean#TRUE}, wenn die {@link Betriebssystem} der
	 * {@link ClientupdateAntwortJson.PlattformUpdate.Plattform} entspricht, ansonsten {@link Boolean#FALSE}
	 */
	protected static boolean pruefeBetriebssystem(final Betriebssystem aktuell, final ClientupdateAntwortJson.PlattformUpdate.Plattform ausUpdate) {
		// Any other or null OS value, or any other platform, gives false.
		return Betriebssystem.WINDOWS == aktuell && ClientupdateAntwortJson.PlattformUpdate.Plattform.WINDOWS == ausUpdate ||
			Betriebssystem.MAC == aktuell && ClientupdateAntwortJson.PlattformUpdate.Plattform.MAC == ausUpdate ||
			Betriebssystem.LINUX == aktuell && ClientupdateAntwortJson.PlattformUpdate.Plattform.LINUX == ausUpdate ;
	}


	/**
	 * Prüft, ob die übergebene Architektur {@code aktuell}
	 * duch die in {@link ClientupdateAntwortJson.PlattformUpdate.Architektur} übergebene Architektur unterstützt wird.
	 * Eine fehlende oder leere Liste unterstützt jede Architektur.
	 *
	 * @param aktuell Die aktuelle Prozessorarchitektur
	 * @param ausUpdate Eine {@link List} unterstützter Prozessorarchitekturen aus
	 * {@link ClientupdateAntwortJson.PlattformUpdate#getArchitekturen()}
	 * @return {@link Boolean#TRUE}, wenn die übergebene {@link BetriebssystemArchitektur}
	 * mit der {@link ClientupdateAntwortJson.PlattformUpdate.Architektur} verträglich ist, ansonsten {@link Boolean#FALSE}
	 */
	protected static boolean pruefeArchitektur(final BetriebssystemArchitektur aktuell, final List<ClientupdateAntwortJson.PlattformUpdate.Architektur> ausUpdate) {
		// A missing or empty list accepts every architecture, even a null one. Otherwise a null
		// architecture never matches. UNBEKANNT matches only if the list names UNBEKANNT
		// explicitly.
		return null == ausUpdate || ausUpdate.isEmpty() ||
				(null != aktuell &&
						((BetriebssystemArchitektur.UNBEKANNT == aktuell && ausUpdate.contains(ClientupdateAntwortJson.PlattformUpdate.Architektur.UNBEKANNT)) ||
						(BetriebssystemArchitektur.X86 == aktuell && ausUpdate.contains(ClientupdateAntwortJson.PlattformUpdate.Architektur.X86)) ||
						(BetriebssystemArchitektur.X86_64 == aktuell && ausUpdate.contains(ClientupdateAntwortJson.PlattformUpdate.Architektur.X86_64)) ||
						(BetriebssystemArchitektur.AARCH64 == aktuell && ausUpdate.contains(ClientupdateAntwortJson.PlattformUpdate.Architektur.AARCH64)))
				);
	}

	/**
	 * Prüft, ob das in der Antwort enthaltene Update zum übergebenen Betriebssystem und zur Architektur
	 * vorhanden ist und ob es sich dabei um ein Update auf eine neuere Version handelt.
	 *
	 * @param clientupdateAntwort {@link ClientupdateAntwortJson}
	 * @return true, wenn ein neueres Update verfügbar ist
	 */
	@SuppressWarnings("RedundantIfStatement")
	public static boolean pruefeObUpdateNeuerAlsAktuelleVersion(final ClientupdateAntwortJson clientupdateAntwort) {
		final ClientupdateAntwortJson.PlattformUpdate plattformUpdate = ermittleUpdateFuerPlattform(clientupdateAntwort);
		if (null != plattformUpdate && null != plattformUpdate.getVersion()) {
			// Only a strictly greater version counts as newer. An equal or older one returns
			// false, and so does an entry with no version. The comparison uses the version's own
			// compareTo against the running build's timestamp.
			int ergebnis = plattformUpdate.getVersion().compareTo(CommonHelpers.leerWennNull(Manifestdaten.getInstance().getTimestamp()));
			return ergebnis > 0;
		}
		return false;
	}

	/**
	 *
	 * @param config Config
	 * @param urlAusAntwort relative oder absolute URL aus der Updateantwort
	 * @return String
	 */
	public String erstelleUpdateHerunterladenUrl(final Config config, final String urlAusAntwort) {
		if (pruefeObRelativ(urlAusAntwort)) {
			final StringBuilder str = new StringBuilder();
			str.append(ermittleStammUrl(config));
			str.append("/client/");
			str.append("clientupdate");
			str.append("/");
			str.append(urlAusAntwort);
			return str.toString();
		} else {
			return urlAusAntwort;
		}
	}

	private boolean pruefeObRelativ(final String dateiname) {
		return null != dateiname && !dateiname.startsWith("http://") && !dateiname.startsWith("https://");
	}

	public String erstelleUpdatesucheUrl(final Config config) {
		final StringBuilder str = new StringBuilder();
		str.append(ermittleStammUrl(config));
		str.append("/client/");
		str.append("clientupdate");

		return str.toString();
	}

	private String ermittleStammUrl(Config config) {
		String s = ermittleDueUrl(config);
		int p = s.lastIndexOf('/');
		// Only a path segment is cut off: a '/' of the scheme ("https://") leaves the URL whole.
		if (p > s.indexOf("://") + 2) {
			s = s.substring(0, p);
		}
		return s;
	}

	/**
	 * @param c Config
	 * @return String DueUrl des aktuellen Labors.
	 * Enthält ggf. Port, Version usw.
	 */
	private String ermittleDueUrl(final Config c) {
		if (null != c) {
			final String lab = c.getEinstellungen().getAnmeldung().getLabor();
			if (null != lab) {
				return Datastore.getInstance().getLabordefinitionOderDefault(lab).getLabUrl();
			}
		}
		// An empty result makes the derived base URL empty as well, and the update URLs then start
		// with "/client/".
		return "";
	}

	/**
	 * Ermittelt aus dem Eintrag in der DB die gespeicherte Updateantwort.
	 *
	 * @return {@link ClientupdateAntwortJson} oder <code>null</code>
	 */
	public static ClientupdateAntwortJson ladeUpdateAntwortAusDb() {
		final Anwendungsstatus as = Datastore.getInstance().ladeAnwendungsstatus(AnwendungsstatusSchluessel.UPDATEANTWORT);
		if (null != as) {
			final String json = as.getWert();
			if (!CommonHelpers.istNullOderLeer(json)) {
				// A JsonSyntaxException from parsing is not caught here and reaches the caller.
				return ermittleUpdateAntwortAusJson(json);
			}
		}
		return null;
	}

	/**
	 * Prüft, ob bereits eine passende Update-Datei gemäß den vom Server
	 * am Client vorgehaltenen Daten existiert.
	 *
	 * @param plattformupdate PlattformUpdate
	 * @return boolean
	 */
	public static boolean pruefeObDownloadBereitliegt(final ClientupdateAntwortJson.PlattformUpdate plattformupdate) {
		final UpdatedownloadJson updatedownload = ladeUpdatedownloadAusDb();
		return null != updatedownload && null != updatedownload.getVersion()
		  && null != updatedownload.getDateiname() && null != plattformupdate
		  && updatedownload.getDateiname().equals(plattformupdate.getDateiname())
		  && updatedownload.getVersion().equals(plattformupdate.getVersion())
		  && !updatedownload.getDateiname().isEmpty()
		  && Files.exists(Datastore.ermittleArbeitsverzeichnis("update").resolve(updatedownload.getDateiname()));
	}

	/**
	 * Ermittelt aus dem Eintrag in der DB das heruntergeladene Update.
	 *
	 * @return {@link UpdatedownloadJson} Heruntergeladenes Update oder <code>null</code>
	 */
	private static UpdatedownloadJson ladeUpdatedownloadAusDb() {
		final Anwendungsstatus as = Datastore.getInstance().ladeAnwendungsstatus(AnwendungsstatusSchluessel.UPDATEDOWNLOAD);
		if (null != as) {
			final String json = as.getWert();
			if (!CommonHelpers.istNullOderLeer(json)) {
				// A JsonSyntaxException from parsing is not caught here and reaches the caller.
				return ermittleUpdateDownloadAusJson(json);
			}
		}
		return null;
	}

	public void setLetzterStatus(UpdatesucheJson.Status letzterStatus) {
		this.letzterStatus = letzterStatus;
	}

	public UpdatesucheJson.Status getLetzterStatus() {
		return letzterStatus;
	}

	/**
	 * Im Regelfall {@code null}, außer für Unit-Tests.
	 */
	private static Betriebssystem betriebssystemFuerUnitTest = null;
	/**
	 * Im Regelfall {@code null}, außer für Unit-Tests.
	 */
	private static BetriebssystemArchitektur architekturFuerUnitTest = null;

	protected static void setzeWerteFuerUnitTest(final Betriebssystem betriebssystem,
												 final BetriebssystemArchitektur architektur) {
		// These are static, so they affect every later call. Passing null restores real detection.
		betriebssystemFuerUnitTest = betriebssystem;
		architekturFuerUnitTest = architektur;
	}
}
