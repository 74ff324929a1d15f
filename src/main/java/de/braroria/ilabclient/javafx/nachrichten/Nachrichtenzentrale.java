package de.braroria.ilabclient.javafx.nachrichten;

import de.braroria.ilabclient.javafx.Datastore;
import de.braroria.ilabclient.javafx.IlabClient;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nMeldung;
import de.braroria.ilabclient.javafx.tools.Features;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Verwaltet eingehende und ausgehende Nachrichten.
 */
public final class Nachrichtenzentrale implements Runnable {

	private static final Logger LOG = LogManager.getLogger();

	/** Intervall in dem die Nachrichten aus Speicherzeit entfernt werden. */
	private static final int NACHRICHTEN_ENTFERNEN_INTERVALL_MINUTEN = 15;

	/** Lock, für die Sicherheit des Multithreadings beim Erschaffen der Instanz. */
	private static final Lock INITIALISIERUNG_LOCK = new ReentrantLock();
	/** Flag zum Zeigen, ob die Instanz erzeugt wurde. */
	private static AtomicBoolean instanzVorhanden = new AtomicBoolean();

	/** Das ausführende Thread für die Nachrichtenzentrale. */
	private final Thread nachrichtenzentraleThread;
	/** Flag das zum Beenden der Nachrichtenverarbeitung genutzt wird. */
	private boolean beenden = false;

	/** Flag das zum Beenden der Nachrichtenpolling Thread genutzt wird. */
	private boolean nachrichtenPollingBeenden = false;
	/** Das ausführende Nachrichtenpolling Thread für Slave Datenbank. */
	private Thread nachrichtenPollingThread = null;
	/** Angabe wie oft der Slave nach neuen Nachrichten im Master schauen soll. */
	private final int slaveIntervallSekunden = IlabClient.getSlaveIntervallSekunden();

	private final Lock lock = new ReentrantLock();
	private final Condition nachrichtenVorhanden = lock.newCondition();

	/** Lokale Queue wo alle Empfänger gespeichert werden, welche auf Nachrichten warten. */
	private final Queue<NachrichtenEmpfaenger> empfaengerQueue = new ArrayBlockingQueue<>(100);
	/** Lokale Queue wo alle eingehenden Nachrichten gespeichert werden, um später auf diese zugreifen zu können. */
	private final Queue<String> guidNeuQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Privater Konstruktor, damit im Normalfall nur eine Instanz erzeugt wird.
	 */
	private Nachrichtenzentrale() {
		INITIALISIERUNG_LOCK.lock();
		try {
			//Thread initialisieren, der die gespeicherten Nachrichten bearbeiten und die Empfänger benachrichtigen soll.
			nachrichtenzentraleThread = new Thread(this, "Nachrichtenzentrale");
			// Daemon threads do not keep the JVM running at exit.
			nachrichtenzentraleThread.setDaemon(true);
			nachrichtenzentraleThread.start();

			//Starte Thread, welches die Datenbank nach neuen Nachrichten pollt
			starteNachrichtenPolling();

			// The flag is set under the lock after both threads have started, so
			// istInstanzVorhanden only reports true for a fully built instance.
			instanzVorhanden.set(true);
		} finally {
			INITIALISIERUNG_LOCK.unlock();
		}
	}

	/**
	 * Statische Innere Klasse auf welche erst zugegriffen wird, wenn der Klassengenerator die Klasse lädt.
	 */
	private static final class LoadInstance {
		/** Die Instanz das einmalig erstellt wird. */
		private static final Nachrichtenzentrale INSTANCE = new Nachrichtenzentrale();
	}

	/**
	 * Konzept für Referenziertes Klassen laden. Da auf {@link LoadInstance} erst beim erste mal zugegriffen wird,
	 * um eine Instanz von {@link Nachrichtenzentrale} zu bekommen, ist die Instanziierung thread-safe.
	 */
	public static Nachrichtenzentrale getInstance() {
		// The first call loads LoadInstance and runs the constructor exactly once. Later calls
		// return the same object.
		return LoadInstance.INSTANCE;
	}

	/**
	 * Stellt eine Nachricht zu um diese anschließend auf dem Rechner oder auf einem anderen Rechner
	 * zuzustellen.
	 */
	public void sendeNachricht(final Nachricht nachricht) throws NachrichtAusnahme {

		// Prüfen auf Vorhandensein eines Empfängers
		if(nachricht.getEmpfaenger() == null) {
			throw new NachrichtAusnahme(nachricht, NachrichtAusnahme.FehlerTyp.EMPFAENGER_FEHLT);
		}

		//Nachrichten an Kommunikationspartner.Typ.VOID werden verworfen
		if(nachricht.getEmpfaenger().getTyp() == Kommunikationspartner.Typ.VOID) {
			// VOID is checked before the sender, so a message to VOID is dropped silently even
			// without a sender.
			return;
		}

		// Prüfen auf Vorhandensein eines Senders, wenn der Empfänger nicht VOID der Sender ist
		if(nachricht.getSender() == null) {
			throw new NachrichtAusnahme(nachricht, NachrichtAusnahme.FehlerTyp.SENDER_FEHLT);
		}

		//Im Slave-Betrieb warten, bis die Nachrichtenprüfung initialisiert wurde
		if (Datastore.isMasterSlaveAktiv() && Datastore.isSlave()) {
			// On a slave, the message is only stored once the message check has been initialised.
			Datastore.getInstance().warteBisNachrichtenpruefungInitialisiert();
		}

		Datastore.getInstance().speichereNachricht(nachricht);

		if(Features.isDebug()) {
			LOG.trace("Nachricht gesendet: " + nachricht.toString());
		}
	}

	public void meldeEmpfaengerAn(final NachrichtenEmpfaenger nachrichtenEmpfaenger) {
		// add throws IllegalStateException once 100 receivers are registered.
		empfaengerQueue.add(nachrichtenEmpfaenger);
	}

	public void meldeEmpfaengerAb(final NachrichtenEmpfaenger nachrichtenEmpfaenger) {
		empfaengerQueue.remove(nachrichtenEmpfaenger);
	}

	/**
	 * Legt die angegebene Nachricht in die Queue und signalisiert dem Verarbeitungsthread neue Nachrichten
	 * @param guid Guid der zu verarbeitenden Nachricht
	 */
	public void verarbeiteNachricht(final String guid) {
		// A single guid goes through the same path as a list, so queueing and signalling stay in
		// one place.
		final List<String> guids = new ArrayList<>();
		guids.add(guid);
		verarbeiteNachrichten(guids);
	}

	public void verarbeiteNachrichten(final List<String> guidsNeu) {
		for (String guid : guidsNeu) {
			// The queue is unbounded, so a poll with many new guids loses none of them.
			guidNeuQueue.add(guid);
		}

		lock.lock();
		try {
			nachrichtenVorhanden.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Kündigt den Thread, welche Neue Nachrichten aus der Master DB poll, um
	 * diesen zu Beenden. (Wird nur genutzt, wenn Master Slave nicht null)
	 */
	private void beendeNachrichtenPolling() {
		// The flag is set before the interrupt so that the woken polling thread finds it already
		// set.
		nachrichtenPollingBeenden = true;
		if(nachrichtenPollingThread != null) {
			nachrichtenPollingThread.interrupt();
		}
	}

	/**
	 * Startet im Master-Slave-Betrieb (als Slave) einen Thread, welcher die Datenbank nach neuen
	 * Nachrichten abfragt.
	 */
	private void starteNachrichtenPolling() {

		//Wird nur im Master-Slave-Betrieb als Slave gestartet
		if(!(Datastore.isMasterSlaveAktiv() && Datastore.isSlave())) {
			return;
		}

		// Only created in slave mode, otherwise the field stays null.
		nachrichtenPollingThread = new Thread(new Runnable() {

			@Override
			public void run() {

					//Prüfe das die Datenbank Connections zur Master und der Slave Datenbank vorhanden sind
					while (null == Datastore.getILabDBDataSource() || null == Datastore.getILabClientDataSource()) {
						//Warte 500ms und prüfe erneut
						try {
							// Waits until both data sources exist. An interrupt here ends the
							// thread for good.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
					}

					//Warten, bis beide Datenbanken erreichbar sind
				boolean wiederholen = true;
				// Retries every 500 ms until both new connections open and answer. In this phase
				// only an interrupt ends the thread, because the stop flag is not checked.
				while (wiederholen) {
					try (Connection conIlabDB = Datastore.getNewILabDBConnection();
						 Connection conIlabClient = Datastore.getNewILabClientConnection())
					{
						// Prüfe bestehende Verbindung
						while (!(pruefeObVerbindungZurDatenbankBesteht(conIlabDB) &&
								pruefeObVerbindungZurDatenbankBesteht(conIlabClient))) {
							//Warte 500ms und prüfe erneut
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								return;
							}
						}
						wiederholen = false;
					} catch (SQLException e) {
						if (Features.isDevelop()) {
							LOG.warn("[DEV] initialer Verbindungsaufbau", e);
						}
						//Warte 500ms und prüfe erneut
						try {
							Thread.sleep(500);
						} catch (InterruptedException interrupted) {
							return;
						}
					}
				}

				// Datenbanken sind erreichbar

				/** Flag das angibt, ob die Vebindung zur Datenbank unterbrochen wurde. */
				boolean verbindungUnterbrochen = false;

					while(!nachrichtenPollingBeenden) {
						try (Connection conIlabDB = Datastore.getNewILabDBConnection();
							 Connection conIlabClient = Datastore.getNewILabClientConnection())
						{
							while(!nachrichtenPollingBeenden) {
								try {
									// Polls every slaveIntervallSekunden. The connection is
									// checked only after each wait.
									TimeUnit.SECONDS.sleep(slaveIntervallSekunden);
								} catch(InterruptedException e) {
									if(Features.isDebug()) {
										LOG.info("Nachrichtenverarbeitung beendet");
									}
									// The loop condition is read again here.
									// beendeNachrichtenPolling sets the flag before interrupting,
									// so a shutdown interrupt ends the loop, and any other
									// interrupt only cuts the wait short.
									continue;
								}
								// Verbindung besteht
								if (pruefeObVerbindungZurDatenbankBesteht(conIlabDB) && pruefeObVerbindungZurDatenbankBesteht(conIlabClient)) {
									if (verbindungUnterbrochen) {
										try {
											// Prüfe, ob beide Instanzen (Master, Slave) dieselbe Version haben
											Datastore.getInstance().ueberpruefeVersionMasterSlave();
										} catch (Exception e) {
											benachrichtigeGUI(AdministrationsNachricht.Typ.MASTER_SLAVE_FALSCHE_VERSION,
													new I18nMeldung(e.getMessage()));
											// On a version mismatch the inner loop is left with
											// verbindungUnterbrochen still true, so the version is
											// checked again with fresh connections on the next
											// round.
											break;
										}
										verbindungUnterbrochen = false;
										//Einstellungen wieder zurücksetzen
										Configurator.setLevel("org.apache.commons.dbcp2", (Level) null);
										benachrichtigeGUI(AdministrationsNachricht.Typ.DB_WIEDER_ERREICHBAR);
										if(Features.isDebug()) {
											LOG.info("Verbindung zu Master wiederhergestellt.");
										}
									}

									// Frage nach neuen Nachrichten beim Master
									final List<String> guidsNeu = Datastore.getInstance().pruefeAufNeueNachrichten();
									verarbeiteNachrichten(guidsNeu);
								} else {
									verbindungUnterbrochen = true;

									//Deaktiviere Logging des Connection Pools
									Configurator.setLevel("org.apache.commons.dbcp2", Level.OFF);
									benachrichtigeGUI(AdministrationsNachricht.Typ.DB_NICHT_ERREICHBAR);
									if(Features.isDebug()) {
										LOG.warn("Verbindung zum Master unterbrochen, versuche erneut...");
									}
									try {
										Datastore.getInstance().verbindeMitDatenbanken(true);
									} catch (Exception e) {
										//Erneuter Versuch in der äußeren Schleife
									}
									//Innere Schleife verlassen, damit neue Connections erzeugt werden
									break;
								}
							}
						} catch (SQLException e) {
							if(Features.isDevelop()) {
								LOG.warn("[DEV] Fehler beim Verbindungsaufbau", e);
							}
								//Warte 500ms und prüfe erneut
								try {
									Thread.sleep(500);
								} catch (InterruptedException interrupted) {
									return;
								}
						}
					}
			}

			/**
			 * Prüft, ob die Verbindung besteht.
			 *
			 * @return true wenn die Verbindung besteht
			 */
			private boolean pruefeObVerbindungZurDatenbankBesteht(final Connection con) {
				try {
					// The timeout of isValid is in seconds. A missing connection counts as not
					// reachable.
					if (null != con && con.isValid(2)) { // Schwellenwert: 2 Sekunden
						return true;
					}
				} catch (SQLException e) {
					// Ignorieren, da sowieso false geliefert wird.
					return false;
				}
				return false;
			}

			private void benachrichtigeGUI(final AdministrationsNachricht.Typ typ) {
				benachrichtigeGUI(new AdministrationsNachricht(typ));
			}

			private void benachrichtigeGUI(final AdministrationsNachricht.Typ typ, final I18nMeldung meldung) {
				benachrichtigeGUI(new AdministrationsNachricht(typ, meldung));
			}

			private void benachrichtigeGUI(final AdministrationsNachricht nachricht) {
				nachricht.setSender(new Kommunikationspartner(
						Kommunikationspartner.Typ.NACHRICHTENZENTRALE, null));
				nachricht.setEmpfaenger(new Kommunikationspartner(
						Kommunikationspartner.Typ.GUI, null));
				// GUI notices from the polling thread are not stored in the datastore. They go
				// straight to the matching registered receivers, on the polling thread itself.
				bearbeiteNachricht(nachricht);
			}
		}, "NachrichtenPolling");
		nachrichtenPollingThread.setDaemon(true);
		nachrichtenPollingThread.start();
	}

	/**
	 * Hilfsmethode für die Bearbeitung einer Nachricht.
	 */
	private void bearbeiteNachricht(final String guid) {
		try {
			final Nachricht n = Datastore.getInstance().holeNachricht(guid);
			if(n != null) {
				bearbeiteNachricht(n);
			}
		} catch(RuntimeException e) {
			if (Features.isDevelop() && Features.isDebug()) {
				LOG.warn(String.format("%s: %s", e.toString(), guid), e);
			} else if(Features.isDebug()) {
				LOG.warn(String.format("%s: %s", e.toString(), guid));
			}
		}
	}

	/**
	 * Bearbeitet eine Nachricht indem die entsprechenden Empfänger über die Nachricht benachrichtigt werden.
	 */
	private void bearbeiteNachricht(final Nachricht n) {
		if(Features.isDebug()) {
			LOG.trace(String.format("Verarbeite Nachricht von %s#%s an %s#%s: %s", n.getSender().getTyp(),
					n.getSender().getInstanz(), n.getEmpfaenger().getTyp(), n.getEmpfaenger().getInstanz(),
					n.toString()));
		}

		// Nachricht allen passenden angemeldeten Empfängern zustellen
		for(final NachrichtenEmpfaenger empfaenger : empfaengerQueue) {
			// The type must match. An empty instance on the message reaches every receiver of that
			// type, otherwise only the receiver with the same instance gets it.
			if(n.getEmpfaenger().getTyp().equals(empfaenger.getEmpfaenger().getTyp())) {
				// Teste weiter, ob Instanzen mit übergeben wurden
				if(n.getEmpfaenger().getInstanz() == null
						|| n.getEmpfaenger().getInstanz().equals(empfaenger.getEmpfaenger().getInstanz())) {
					empfaenger.stelleNachrichtZu(n);
				}
			}
		}
	}

	@Override
	public void run() {
		long nachrichtenZuletztEntferntZeitpunkt = System.currentTimeMillis();
		while (!beenden) {
			lock.lock();
			try {
				// The one-second timeout makes the loop drain the queue even when a signal arrived
				// while no thread was waiting, and lets the removal check below run without any
				// new messages.
				nachrichtenVorhanden.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				if(Features.isDebug()) {
					LOG.info("Nachrichtenverarbeitung beendet");
				}
				// An interrupt ends processing at once. Guids still in the queue are not handled.
				break;
			} finally {
				lock.unlock();
			}
			if (Features.isDebug()) {
				if(!guidNeuQueue.isEmpty()) {
					LOG.trace("Nachrichten in Queue: " + guidNeuQueue.size());
				}
			}

			String guid;
			while ((guid = guidNeuQueue.poll()) != null && !beenden) {
				bearbeiteNachricht(guid);
			}

			// The interval is converted to milliseconds, so with 15 minutes old messages are
			// removed at most every 900000 ms, and only when the loop is awake, which happens at
			// least once a second.
			if (System.currentTimeMillis() - nachrichtenZuletztEntferntZeitpunkt > NACHRICHTEN_ENTFERNEN_INTERVALL_MINUTEN * 60 * 1000) {
				nachrichtenZuletztEntferntZeitpunkt = System.currentTimeMillis();
				Datastore.getInstance().entferneAlteNachrichten(NACHRICHTEN_ENTFERNEN_INTERVALL_MINUTEN);
			}
		}
	}

	public void beendeThread() {
		if(nachrichtenzentraleThread != null) {
			beenden = true;
			nachrichtenzentraleThread.interrupt();
		}

		//Beende Thread, welcher auf die Datenbank Anfragen stellt
		beendeNachrichtenPolling();
	}

	/**
	 * Prüft, ob die Nachrichtenzentrale-Singleton-Instanz bereits erzeugt ist.
	 */
	public static boolean istInstanzVorhanden() {
		INITIALISIERUNG_LOCK.lock();
		try {
			//Um sicher zu stellen, dass erst wenn der Konstruktor fertig ausgeführt wurde, auf das Ergebnis zugreifen wird.
			return instanzVorhanden.get();
		} finally {
			INITIALISIERUNG_LOCK.unlock();
		}
	}
}
