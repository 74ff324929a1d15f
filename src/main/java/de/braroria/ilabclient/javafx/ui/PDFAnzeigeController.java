package de.braroria.ilabclient.javafx.ui;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;

import de.braroria.ilabclient.common.datenstrukturen.Betriebssystem;
import de.braroria.ilabclient.common.tools.BetriebssystemHelper;
import de.braroria.ilabclient.javafx.Datastore;
import de.braroria.ilabclient.javafx.datenstrukturen.Befund;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.LayoutVariante;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ClientEinstellungen;
import de.braroria.ilabclient.javafx.tools.CsvErstellung;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.I18n;
import de.braroria.ilabclient.javafx.tools.JvmHelper;
import de.braroria.ilabclient.javafx.tools.PDFErstellung;
import de.braroria.ilabclient.javafx.tools.befunddarstellung.IlabClientLayoutverwaltung;
import de.braroria.ilabclient.javafx.tools.befunddarstellung.konvertierung.TiffKonvertierungFactory;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabcommon.befunddarstellung.layoutverwaltung.Layoutverwaltung;
import de.braroria.ilabcommon.tools.CommonHelpers;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Standard PDFAnzeigeController für iLab.
 */
public class PDFAnzeigeController
		implements ControlledScreen {
	private static final Logger LOG = LogManager.getLogger();
	
	public enum Modus {
			PDF_ANZEIGE_EINGEBETTET,
			PDF_ANZEIGE_FENSTER,
			DRUCKVORSCHAU,

			LABOR_PDF,
	}
	
	private Modus modus;
	private Stage stage = null;
	/**
	 * Set by every setStage call and never reset. It holds the stage of the most recently created
	 * controller, even after that window is closed.
	 */
	private static Stage neuesteStage;
	
	/**
	 * Auswählbare Skalierungsstufen der PDF-Anzeige.
	 */
	private static final List<Float> SKALIERUNG_GROESSEN = Arrays.asList(
			0.25F,
			0.5F,
			0.75F,
			1.0F,
			1.25F,
			1.5F,
			1.75F,
			2.0F,
			3.0F,
			4.0F);
	
	/**
	 * Must be one of SKALIERUNG_GROESSEN so the combo box can select it.
	 */
	private static final float SKALIERUNG_DEFAULT = 1.0F;

	/**
	 * Stores the last chosen zoom per mode, keyed by the mode's ordinal (-1 without a mode). It is
	 * static, so the zoom carries over to later windows in the same mode.
	 */
	private static Map<Integer, Float> skalierungLetzteAuswahl = new HashMap<>();
	
	private DoubleProperty displaySkalierungProperty = new SimpleDoubleProperty(1.0);
	/**
	 * Kept as a field so that the same instance can be removed and added again on the window's
	 * output scale property.
	 */
	private final ChangeListener<Number> displaySkalierungListener =
			(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) -> {
				if (null != newValue) {
					displaySkalierungProperty.set(newValue.doubleValue());
				}
			};
	
	/**
	 * Referenz auf PDFErstellung.
	 */
	private PDFErstellung pdfErstellung;

	/**
	 * Referenz auf CsvErstellung.
	 */
	private CsvErstellung csvErstellung = null;

	private PDDocument pdfDokument = null;

	private PDFRenderer pdfRenderer = null;

	/**
	 * Aktuelle Seite. Wird mit 0 initialisiert, falls keine PDF geladen wurde oder
	 * keine Seite ausgewählt ist.
	 */
	private final IntegerProperty seiteProperty = new SimpleIntegerProperty(0);
	/**
	 * Seitenzahl der PDF.
	 */
	private int seiteMax = 0;

	private static File letzterPfadSpeichern = null;

	/**
	 * Liste aller Befunde ({@link Befund}n), für deren PDFs diese Druckansicht
	 * verwendet wird (z.B. Labor-PDFs.)
	 */
	private final ObservableList<Befund> berichte = FXCollections.observableArrayList();

	/**
	 * Mapping der Befunde auf deren PDF-Bytes für die Druckvorschau im Modus
	 * {@link Modus#LABOR_PDF}.
	 */
	private Map<Befund, byte[]> befundPdfBytesMap = null;
	
	private final Layoutverwaltung layoutverwaltung = IlabClientLayoutverwaltung.getInstance();

	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private Button btnSeiteZurueck;

	@FXML
	private Button btnSeiteVor;

	@FXML
	private Button btnVerkleinern;

	@FXML
	private Button btnVergroessern;

	@FXML
	private ImageView ivPDF;

	@FXML
	private ScrollPane spPDF;

	@FXML
	private StackPane stpPDF;

	@FXML
	private TextField tfSeite;

	@FXML
	private ToolBar tbMenue;

	@FXML
	private Button btnDrucken;

	@FXML
	private Button btnDirektdruck;

	@FXML
	private Button btnSpeichern;

	@FXML
	private ComboBox<Integer> cbSchriftgroesse;

	@FXML
	private Separator sepDrucken;

	@FXML
	private ComboBox<Float> cbSkalierung;

	@FXML
	private Separator sepXSL;

	@FXML
	private ComboBox<LayoutVariante> cbXSL;

	@FXML
	private CheckBox chkMonochrom;

	@FXML
	private BorderPane bpMain;

	//
	// Für Labor-PDFs.
	//
	@FXML
	private ToolBar tbBerichte;
	@FXML
	private ComboBox<Befund> cbBerichtAuswahl;

	@FXML
	private Button btnBerichtZurueck;

	@FXML
	private Button btnBerichtVor;

	@FXML
	private Button btnAlleDrucken;

	@FXML
	private Button btnAlleSpeichern;
	// Ende Labor-PDF

	@FXML
	void btnDruckenGeklickt(final ActionEvent event) {
		druckeBefund(false, false);
	}

	@FXML
	void btnDirektdruckGeklickt(final ActionEvent event) {
		druckeBefund(true, false);
	}

	@FXML
	void btnSpeichernGeklickt(final ActionEvent event) {
		speicherePdf(false);
	}

	@FXML
	void btnAlleDruckenGeklickt(final ActionEvent event) {
		druckeBefund(false, true);
	}

	@FXML
	void btnAlleSpeichernGeklickt(final ActionEvent event) {
		speicherePdf(true);
	}

	/**
	 * Speichert die PDF(s) im Dateisystem.
	 * @param alle Alle angezeigten PDFs speichern. Nur für {@link Modus#LABOR_PDF}.
	 */
	private void speicherePdf(final boolean alle) {
		// The default directory is used only while nothing has been remembered yet.
		if ((null == letzterPfadSpeichern) && (!CommonHelpers.istNullOderWhitespace(pdfErstellung.getVorgabeVerzeichnis())))
		{
			letzterPfadSpeichern = Datastore.ermittleArbeitsverzeichnis(pdfErstellung.getVorgabeVerzeichnis()).toFile();
		}

		File dateiSpeichern;
		if (alle) {
			// Zielverzeichnis wählen.
			final DirectoryChooser dc = new DirectoryChooser();
			if (null != letzterPfadSpeichern && letzterPfadSpeichern.isDirectory()) {
				dc.setInitialDirectory(letzterPfadSpeichern);
			}
			dateiSpeichern = dc.showDialog(stage);
		} else {
			// Dateiname wählen.
			final FileChooser fc = new FileChooser();
			if (null != letzterPfadSpeichern && letzterPfadSpeichern.isDirectory()) {
				fc.setInitialDirectory(letzterPfadSpeichern);
			}
			fc.setInitialFileName(pdfErstellung.getVorgabeDateiname());
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18nKey.DATEIAUSWAHL_PDF.getMeldung() + " (*.pdf)", "*.pdf")); //$NON-NLS-1$
			try {
				// Tiff-Writer-Verfügbarkeit prüfen.
				if (TIFFImageWriter.class.getName() != null) {
					fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18nKey.DATEIAUSWAHL_TIF.getMeldung() + " (*.tif)", "*.tif")); //$NON-NLS-1$
				}
			} catch (final Exception e) {
				if (Features.isDebug()) {
					LOG.debug(e, e);
				} else {
					LOG.debug(e);
				}
			}
			if (null != csvErstellung) {
				fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18nKey.DATEIAUSWAHL_CSV.getMeldung() + " (*.csv)", "*.csv")); //$NON-NLS-1$
			}
			dateiSpeichern = fc.showSaveDialog(stage);
		}

		if (dateiSpeichern != null) {
			// In the all mode the chosen directory itself is remembered, otherwise the parent of
			// the chosen file. The field is static, so every later window starts in the last used
			// directory.
			letzterPfadSpeichern = alle ? dateiSpeichern : dateiSpeichern.getParentFile();

			if (alle) {
				// Alle Befunde mit Laborbezug
				for (final Befund befund : berichte) {
					final byte[] pdfBytes = befundPdfBytesMap.get(befund);
					if (null != pdfBytes) {
						final Path verzeichnisSpeichern = dateiSpeichern.toPath();
						final String dateinameOriginal = StartController.erstelleVorgabeDateiname(befund) + ".pdf";
						Path dateiSpeichernPfad = verzeichnisSpeichern.resolve(dateinameOriginal);
						// Falls der Dateiname bereits existiert, eine Zahl anhängen.
						int zaehler = 0;
						// Counts up from 1 until the name is free, so existing files in the target
						// directory are not overwritten.
						while (Files.exists(dateiSpeichernPfad)) {
							zaehler++;
							final String dateiname = Helpers.haengeZahlAnDateinameAn(dateinameOriginal, zaehler);
							dateiSpeichernPfad = verzeichnisSpeichern.resolve(dateiname);
						}

						try {
							Files.write(dateiSpeichernPfad, pdfBytes);
						} catch (final IOException e) {
							Dialog.zeigeMeldung(
									2,
									I18nKey.FEHLERMELDUNG_DATEI_KONNTE_NICHT_GESPEICHERT_WERDEN.getMeldung(),
									null,
									stage);
						}
					}
				}
			} else {
				// A name without any dot gets ".pdf" and is saved as PDF. A name with any other
				// extension also ends up in the PDF branch below.
				if (!dateiSpeichern.getName().contains(".")) {
					dateiSpeichern = new File(dateiSpeichern.getAbsolutePath() + ".pdf");
				}
				if (CommonHelpers.pruefeDateiendung(dateiSpeichern.getName(), "csv")) {
					try {
						csvErstellung.schreibeCsv(dateiSpeichern.toPath());
					} catch (final CsvErstellung.CsvErstellungAusnahme e) {
						zeigeFehlermeldung(e);
					}
				} else if (CommonHelpers.pruefeDateiendung(dateiSpeichern.getName(), "tif", "tiff")) {
					try {
						// Cuts from the last ".tif" on, found case-insensitively, which also
						// covers ".tiff". Example: "C:\x\Befund.TIFF" gives "C:\x\Befund", the
						// base name handed to the TIFF conversion.
						final String pfadDateiname = dateiSpeichern.getAbsolutePath().substring(
								0,
								dateiSpeichern.getAbsolutePath().toLowerCase(Locale.ENGLISH).lastIndexOf(".tif"));
						// In BYTES_DIREKT mode the PDF exists only as bytes; the other modes
						// provide a file.
						if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
							TiffKonvertierungFactory.erstelleTiff(
									pdfErstellung.erstellePDFBytes(),
									pfadDateiname);
						} else {
							TiffKonvertierungFactory.erstelleTiff(
									pdfErstellung.erstellePDF(),
									pfadDateiname);
						}
					} catch (final IOException e) {
						Dialog.zeigeMeldung(
								2,
								I18nKey.FEHLERMELDUNG_DATEI_KONNTE_NICHT_GESPEICHERT_WERDEN.getMeldung(),
								null,
								stage);
					} catch (final PDFErstellung.PDFErstellungException e) {
						zeigeFehlermeldung(e);
					}
				} else {
					try {
						if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
							Files.write(dateiSpeichern.toPath(), pdfErstellung.erstellePDFBytes());
						} else {
							// An existing target file is replaced.
							Files.copy(
									pdfErstellung.erstellePDF().toPath(),
									dateiSpeichern.toPath(),
									StandardCopyOption.REPLACE_EXISTING);
						}
					} catch (final IOException e) {
						Dialog.zeigeMeldung(
								2,
										I18nKey.FEHLERMELDUNG_DATEI_KONNTE_NICHT_GESPEICHERT_WERDEN.getMeldung(),
										null,
										stage);
					} catch (final PDFErstellung.PDFErstellungException e) {
						zeigeFehlermeldung(e);
					}
				}
			}
		}
	}
	
	private void zeigeFehlermeldung(final PDFErstellung.PDFErstellungException e) {
		Dialog.zeigeMeldung(
				2,
				I18n.getMeldung(e.getMessage()),
				LOG,
				stage);
	}
	
	private void zeigeFehlermeldung(final CsvErstellung.CsvErstellungAusnahme e) {
		Dialog.zeigeMeldung(
				2,
				I18n.getMeldung(e.getMessage()),
				LOG,
				stage);
	}

	/**
	 * Öffnet die PDF mit dem Standardprogramm.
	 * 
	 * Nur für macOS, dort wird der Druckdialog dem System überlassen.
	 * 
	 * @param pdfErstellung
	 * @throws PDFErstellung.PDFErstellungException 
	 */
	private static void oeffnePDFAufMacDurchSystem(final PDFErstellung pdfErstellung)
			throws PDFErstellung.PDFErstellungException {
		if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
			// The temporary file is deleted only when the JVM exits, not right after opening, so
			// the system viewer can still read it.
			final File pdfTempDatei = Helpers.erstelleTemporaereDatei(pdfErstellung.erstellePDFBytes(), ".pdf");
			Helpers.oeffneDurchSystem(pdfTempDatei);
			pdfTempDatei.deleteOnExit();
		} else {
			Helpers.oeffneDurchSystem(pdfErstellung.erstellePDF());
		}
	}

	/**
	 * Druck oder Sofortdruck ausführen.
	 * 
	 * @param sofortdruck
	 * 					{@code true} Sofortdruck, {@code false} Druck und Druckdialog anzeigen.
	 * @param alle
	 * 					{@code true} Alle Befunde der Liste werden gedruckt, {@code false} Befund wird gedruckt.
	 */
	private void druckeBefund(final boolean sofortdruck, final boolean alle) {
		/*
		 * PDDocument und PDFErstellung für den Druck definieren. Standard ist jeweils
		 * das lokale PDDocument und dessen zugehöriges PDFErstellungs-Objekt. Im Fall
		 * des Druckens mehrerer Befunde werden mehrere PDFs zu einem PDFErstellungs-
		 * Objekt (PDFMergerUtility) zusammengefügt.
		 */
		@Nullable
		PDDocument pdfDokument = null;
		try {
			PDFErstellung pdfErstellung;
			if (alle) {
				final List<RandomAccessRead> sources = new ArrayList<>();
				try {
					pdfErstellung = new PDFErstellung(PDFErstellung.Modus.BYTES_DIREKT);
					final PDFMergerUtility merger = new PDFMergerUtility();
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					for (final Befund befund : this.berichte) {
						final byte[] bytes = this.befundPdfBytesMap.get(befund);
						// Reports without bytes, or with an empty array, are left out of the
						// merge.
						if (!CommonHelpers.istNullOderLeer(bytes)) {
							sources.add(new RandomAccessReadBuffer(bytes));
						}
					}

					merger.addSources(sources);
					merger.setDestinationStream(baos);
					// The merge is buffered in memory only; no temporary files are written.
					merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
					// The merged result gets its own BYTES_DIREKT PDFErstellung, so the macOS path
					// below can open it like a single document.
					pdfErstellung.setBytesDirekt(baos.toByteArray());
					// PDDocument für den Druck erzeugen.
					pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDFBytes());
				} catch (PDFErstellung.PDFErstellungException | IOException e) {
					if (Features.isDebug()) {
						LOG.error(e, e);
					} else {
						LOG.error(e);
					}
					return;
				} finally {
					// The merge sources are always closed, also when merging failed; isClosed()
					// prevents closing one twice.
					for (final RandomAccessRead source : sources) {
						try {
							if (!source.isClosed()) {
								source.close();
							}
						} catch (final IOException e) {
							if (Features.isDebug()) {
								LOG.error(e, e);
							} else {
								LOG.error(e);
							}
						}
					}
				}
			} else {
				// Einzeldruck: lokales PDDocument und dessen lokales PDFErstellungs-Objekt.
				pdfErstellung = this.pdfErstellung;
				pdfDokument = this.pdfDokument;
			}

			// Without direct print on macOS, the PDF is handed to the system, which shows its own
			// print dialog. The outer finally still closes a merged document.
			if (!sofortdruck && BetriebssystemHelper.ermittleBetriebssystem() == Betriebssystem.MAC) {
				try {
					oeffnePDFAufMacDurchSystem(pdfErstellung);
				} catch (PDFErstellung.PDFErstellungException e) {
					zeigeFehlermeldung(e);
				}
				return;
			}
			boolean fensterSchliessen = false;
			try {
				final PrinterJob job = Helpers.erstellePrinterJob(pdfDokument);
				if (sofortdruck || job.printDialog()) {
					// Sofortdruck oder Druckdialog erfolgreich.
					job.print();
					// berichte is filled only from a labor mapping. The window therefore closes
					// after a successful print only when it previews a single document; with a
					// report list it stays open.
					if (this.berichte.isEmpty()) {
						// Druckvorschau nur für einen Druck: nach erfolgreicher Druckausgabe.
						fensterSchliessen = true;
					}
				}
			} catch (final PrinterException e) {
				// PrinterAbortException is a subclass of PrinterException. It is recognised by its
				// class name in toString() and reported as a cancellation rather than an error.
				if (e.toString().contains("PrinterAbortException")) { //$NON-NLS-1$
					Dialog.zeigeMeldung(7, "Der Druck wurde abgebrochen.", LOG, stage);
				} else {
					Dialog.zeigeMeldung(2, "Beim Drucken ist ein Fehler aufgetreten.", e, LOG, stage);
				}
			} finally {
				if (fensterSchliessen) {
					// Both actions are queued on the FX thread. After a successful single print
					// the stage is closed, and the displayed document with it, since stage.close()
					// does not fire the close request handler; otherwise the stage is brought back
					// to the front after the printer dialog.
					Platform.runLater(() -> {
						stage.close();
						close();
					});
				} else {
					Platform.runLater(() -> {
						stage.toFront();
						stage.requestFocus();
					});
				}
			}
		} finally {
			// Only a document created here for printing all reports is closed. The displayed
			// document is recognised by identity and stays open, because the view still renders
			// from it.
			if ((null != pdfDokument) && pruefeObPdfDokumentLokal(pdfDokument)) {
				// Lokales PDDocument immer schließen.
				close(pdfDokument);
			}
		}
	}

	/**
	 * Hilfsmethode für {@link #druckeBefund(boolean, boolean)}, um zu prüfen, ob das PDDocument
	 * nur für den Druck erzeugt wurde und nicht das angezeigte ist.
	 * 	
	 * @param pdfDokument Auszudruckendes PDDocument.
	 * @return {@code true}, wenn es nicht das angezeigte PDDocument ist.
	 */
	boolean pruefeObPdfDokumentLokal(final PDDocument pdfDokument) {
		// This is a reference comparison: a merged copy never counts as the displayed instance,
		// even with equal content.
		return (this.pdfDokument != pdfDokument);
	}

	@FXML
	void btnSeiteVorGeklickt(final ActionEvent event) {
		seiteProperty.set(seiteProperty.get() + 1);
	}

	@FXML
	void btnSeiteZurueckGeklickt(final ActionEvent event) {
		seiteProperty.set(seiteProperty.get() - 1);
	}

	@FXML
	void btnBerichtVorGeklickt(final ActionEvent event) {
		cbBerichtAuswahl.getSelectionModel().selectNext();
	}

	@FXML
	void btnBerichtZurueckGeklickt(final ActionEvent event) {
		cbBerichtAuswahl.getSelectionModel().selectPrevious();
	}
	
	/**
	 * Anzeigeseite vergrößern.
	 * 
	 * @param event Auslöseereignis
	 */
	@FXML
	void btnVergroessernGeklickt(final ActionEvent event) {
		cbSkalierung.getSelectionModel().selectNext();
	}

	/**
	 * Anzeigeseite verkleinern.
	 * 
	 * @param event Auslöseereignis
	 */
	@FXML
	void btnVerkleinernGeklickt(final ActionEvent event) {
		cbSkalierung.getSelectionModel().selectPrevious();
	}

	@FXML
	void chkMonochromGeklickt(final ActionEvent event) {
		// Changing monochrome regenerates the PDF and reloads it, starting again on page 1.
		pdfErstellung.setMonochrom(chkMonochrom.isSelected());
		try {
			if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
				pdfErstellung.erstellePDFBytesNeu();
			} else {
				pdfErstellung.erstellePDFNeu();
			}
			ladePDF();
		} catch (final PDFErstellung.PDFErstellungException e) {
			zeigeFehlermeldung(e);
		}
	}

	@FXML
	void initialize() {
		cbBerichtAuswahl.setItems(berichte);

		cbBerichtAuswahl.setOnAction((ActionEvent e) -> {
			waehleBerichtUndLadePdf();
		});
		// Back is disabled at index 0 and also at -1, meaning no selection.
		btnBerichtZurueck.disableProperty().bind(cbBerichtAuswahl.getSelectionModel().selectedIndexProperty().lessThanOrEqualTo(0));
		// Forward is disabled at the last index. With an empty list, size - 1 is -1, so it is
		// disabled as well.
		btnBerichtVor.disableProperty()
				.bind(cbBerichtAuswahl.getSelectionModel()
						.selectedIndexProperty()
						.greaterThanOrEqualTo(Bindings.subtract(Bindings.size(berichte), 1)));

		/*
		 * Bei Änderung der Display-Skalierung die Seite neu zeichnen.
		 */
		displaySkalierungProperty.addListener((final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) -> {
			zeigeSeite();
		});
	}

	/**
	 * Wählt den gewählten Bericht aus und lädt die PDF.
	 */
	private void waehleBerichtUndLadePdf() {
		final Befund befund = cbBerichtAuswahl.getValue();
		boolean pdfErfolgreich = false;
		if (null != befund) {
			final String guid = befund.getGuid();
			if ((null != guid) && (null != befundPdfBytesMap)) {
				final byte[] pdfBytes = befundPdfBytesMap.get(befund);
				if (null != pdfBytes) {
					// The shared pdfErstellung is overwritten with the selected report, so saving,
					// single printing and the file name follow the current selection.
					pdfErstellung.setBytesDirekt(pdfBytes);
					pdfErstellung.setVorgabeDateiname(StartController.erstelleVorgabeDateiname(befund));
					try {
						ladePDF();
						pdfErfolgreich = true;
					} catch (PDFErstellung.PDFErstellungException e) {
						zeigeFehlermeldung(e);
					}
				}
			}
		}
		// A missing report, GUID, mapping or bytes, or a failed load, leaves an empty view instead
		// of the previous page.
		if (!pdfErfolgreich) {
			ivPDF.setImage(null);
		}
	}

	public void setPDFErstellung(final PDFErstellung pdfErstellung) {
		this.pdfErstellung = pdfErstellung;
	}

	public void setCsvErstellung(final CsvErstellung csvErstellung) {
		this.csvErstellung = csvErstellung;
	}

	@Override
	public void setStage(final Stage stage) {
		this.stage = stage;
		neuesteStage = stage;
	}

	public static Stage getNeuesteStage() {
		return neuesteStage;
	}

	@Override
	public void onScreenSet() {
		cbBerichtAuswahl.setConverter(new StringConverter<Befund>() {

			@Override
			public String toString(final Befund befund) {
				if (null == befund) {
					return "";
				}
				return BefundansichtController.erstelleTitelSuffixBefundOderLeer(befund);
			}

			@Override
			public Befund fromString(final String string) {
				return null;
			}
		});
		cbBerichtAuswahl.getSelectionModel().selectFirst();
		// The report toolbar is shown only for two or more reports.
		if (berichte.size() < 2) {
			tbBerichte.setVisible(false);
			tbBerichte.setManaged(false);
		} else {
			tbBerichte.setVisible(true);
			tbBerichte.setManaged(true);
		}

		// XSL-Liste initialisieren.
		final ObservableList<LayoutVariante> xsls = StartController.findeXSLs(true, layoutverwaltung);
		cbXSL.setItems(xsls);
		if (!xsls.isEmpty()) {
			// Per ID die Standard-XSL ermitteln.
			int indexGefunden = 0;
			for (int i = 0; i < xsls.size(); i++) {
				final LayoutVariante layoutVariante = xsls.get(i);
				if ((null != layoutVariante.getId())
						&& (layoutVariante.getId().equals(pdfErstellung.getVariante()))) {
					indexGefunden = i;
					break;
				}
			}
			// The variant listener is registered further down, so this initial selection does not
			// regenerate the PDF. The same order holds for zoom and font size below: their action
			// handlers are set only after their initial selection.
			cbXSL.getSelectionModel().select(indexGefunden);
		}
		StartController.zeigeControl(cbXSL, !xsls.isEmpty());
		
		chkMonochrom.setSelected(this.pdfErstellung.isMonochrom());

		// Wenn keine Vorschau, dann keine Druckbuttons etc.
		if (modus == Modus.DRUCKVORSCHAU || modus == Modus.LABOR_PDF) {
			btnDirektdruck.setTooltip(erstelleTooltipSofortdruck());
			if (modus == Modus.DRUCKVORSCHAU) {
				stage.setTitle(I18nKey.PDFANZEIGE_DRUCKVORSCHAU_TITEL.getMeldung());
			} else if (modus == Modus.LABOR_PDF) {
				stage.setTitle(I18nKey.PDFANZEIGE_LABORPDF_TITEL.getMeldung());
			}
		} else {
			// The plain display modes get no printing, monochrome or font-size controls.
			tbMenue.getItems().removeAll(
					btnDrucken,
					btnDirektdruck,
					sepDrucken,
					this.chkMonochrom,
					this.cbSchriftgroesse);
		}

		// Bei DirectFile, DirectBytes und Worklist *nicht* anzeigen.
		if ((pdfErstellung.getModus() == PDFErstellung.Modus.DATEI_DIREKT)
				|| (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT)
				|| (pdfErstellung.getModus() == PDFErstellung.Modus.ARBEITSLISTE)) {
			tbMenue.getItems().removeAll(this.sepXSL, this.cbXSL, this.chkMonochrom, this.cbSchriftgroesse);
		}
		// Font size is kept only if at least one lab of the reports allows it; an empty report
		// list removes it.
		if (!befundSchriftgroesseEinstellbar(pdfErstellung.getBefunde())) {
			tbMenue.getItems().remove(this.cbSchriftgroesse);
		}

		cbSkalierung.getItems().clear();
		cbSkalierung.getItems().addAll(SKALIERUNG_GROESSEN);
		// Letzte Auswahl der Skalierung ermitteln.
		cbSkalierung.getSelectionModel().select(ermittleSkalierungLetzteAuswahl());
		
		aktualisiereVergroessernVerkleinernDeaktiviert();
		
		cbSchriftgroesse.getItems().clear();
		cbSchriftgroesse.getItems().addAll(8, 10, 12);
		Integer schriftgroesseDruck = pdfErstellung.getSchriftgroesseDruck();
		if ( null != schriftgroesseDruck ) {
			cbSchriftgroesse.getSelectionModel().select(schriftgroesseDruck);
		} else {
			// Without a stored print font size, the first entry, 8, is selected.
			cbSchriftgroesse.getSelectionModel().select(0);
		}

		// Closing the window closes the displayed document.
		stage.setOnCloseRequest(event -> close());

		// Listener für Änderung der Seitenzahl, z.B. durch Klick auf Zurück/Vor.
		seiteProperty.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			// Page 0 means no document has been loaded yet, a reload is in progress or it failed;
			// nothing is drawn then.
			final int seite = newValue.intValue();
			if (seite == 0) {
				// Bei Seite 0 beide Buttons deaktivieren.
				btnSeiteZurueck.setDisable(true);
				btnSeiteVor.setDisable(true);
			} else {
				// Aktivieren bzw. Deaktivieren was benötigt wird.
				btnSeiteZurueck.setDisable(seite <= 1);
				btnSeiteVor.setDisable(seite >= seiteMax);
				zeigeSeite();
			}
		});
		
		cbSkalierung.setConverter(new StringConverter<Float>() {
			
			@Override
			public String toString(final Float wert) {
				if (null == wert) {
					return "";
				}
				// 0.25 is shown as "25%", 1.0 as "100%".
				return String.format("%d%%", Math.round(wert * 100)); //$NON-NLS-1$
			}
			
			/*
			 * Kein externer Input durch die ComboBox. Die Rückführung
			 * in Float braucht es nicht.
			 */
			@Override
			public Float fromString(final String string) {
				return null;
			}
		});
		cbSkalierung.setOnAction(event -> {
			aktualisiereVergroessernVerkleinernDeaktiviert();
			
			setzeSkalierungLetzteAuswahl(cbSkalierung.getValue());
			
			zeigeSeite();
		});
		
		cbSchriftgroesse.setConverter(new StringConverter<Integer>() {

			@Override
			public String toString(final Integer object) {
				if (null == object) {
					return "";
				}
				return String.valueOf(object);
			}

			@Override
			public Integer fromString(final String object) {
				return null;
			}
		});
		cbSchriftgroesse.setOnAction(event -> {
			pdfErstellung.setSchriftgroesseDruck(cbSchriftgroesse.getValue());
			try {
				if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
					pdfErstellung.erstellePDFBytesNeu();
				} else {
					pdfErstellung.erstellePDFNeu();
				}
				ladePDF();
			} catch (PDFErstellung.PDFErstellungException e) {
				zeigeFehlermeldung(e);
			}
		});

		// Eingabe im Textfeld. Finger weg von unerwünschten Werten (Wert wird wieder
		// aktuelle Seite).
		tfSeite.setOnAction(event -> {
			try {
				// Out-of-range input is clamped: with 5 pages, "9" shows page 5, and "0" or "-3"
				// shows page 1. Non-numbers restore the current page text.
				int seite = Integer.parseInt(tfSeite.getText());
				if (seite < 1) {
					seite = 1;
				}
				if (seite > seiteMax) {
					seite = seiteMax;
				}
				seiteProperty.set(seite);
			} catch (final NumberFormatException e) {
				// Wenn es nicht geklappt hat, dann bitte aktuelle Seite anzeigen.
				aktualisiereTfSeite();
			}
		});
		// Bei Fokus nur die Seitenzahl zeigen, sonst die formatierte Anzeige.
		tfSeite.focusedProperty().addListener((obs, old, focus) -> {
			// While focused, the field holds only the number so it can be edited. selectAll is
			// deferred until the focus change has been handled.
			if (focus) {
				tfSeite.setText(String.valueOf(seiteProperty.get()));
				// Text markieren, verzögert auf dem JavaFX-Thread.
				Platform.runLater(() -> {
					tfSeite.selectAll();
				});
			} else {
				aktualisiereTfSeite();
			}
		});
		
		// Bei Wechsel der Variante die PDF neu erzeugen.
		cbXSL.getSelectionModel().selectedItemProperty().addListener((
					final ObservableValue<? extends LayoutVariante> observable,
					final LayoutVariante oldValue,
					final LayoutVariante newValue
				) -> {
					pdfErstellung.setVariante(newValue.getId());
					try {
						if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
							pdfErstellung.erstellePDFBytesNeu();
						} else {
							pdfErstellung.erstellePDFNeu();
						}
						ladePDF();
					} catch (PDFErstellung.PDFErstellungException e) {
						zeigeFehlermeldung(e);
					}
				});

		// outputScaleXProperty is looked up only on runtimes newer than Java 8; on Java 8 the
		// display scale keeps its initial 1.0.
		if (JvmHelper.JAVA_MAJOR_VERSION > 8) {
			try {
				/*
				 * Display-Skalierung über Window#outputScaleXProperty() per Reflection
				 * ermitteln, da die Methode nicht in jeder Java-Version vorhanden ist.
				 */
				final Method method = stage.getClass().getMethod("outputScaleXProperty");
				final Object outputScaleXProperty = method.invoke(stage);
				if (outputScaleXProperty instanceof ObservableValue) {
					@SuppressWarnings("unchecked")
					final ObservableValue<Number> observable = (ObservableValue<Number>) outputScaleXProperty;
					displaySkalierungProperty.set(observable.getValue().doubleValue());
					// Removing first keeps a single registration if onScreenSet runs again on the
					// same stage. This works because the listener is one field instance, not a new
					// lambda each time.
					observable.removeListener(displaySkalierungListener);
					observable.addListener(displaySkalierungListener);
				}
			} catch (final Exception e) {
				if (Features.isDevelop() || Features.isDebug()) {
					LOG.debug("Fehler beim Ermitteln der Display-Skalierung, Fallback auf 100%", e);
				}
				// Any failure falls back to a display scale of 1, which means rendering at 100%.
				displaySkalierungProperty.set(1);
			}
		}
		
		// In the labor mode, the selected report's bytes are loaded instead of pdfErstellung's own
		// PDF.
		if (!berichte.isEmpty()) {
			waehleBerichtUndLadePdf();
		} else {
			try {
				ladePDF();
			} catch (final PDFErstellung.PDFErstellungException e) {
				zeigeFehlermeldung(e);
			}
		}
		// Den Fokus in die PDF legen, da noch dorthin gescrollt werden kann.
		if (!(Modus.PDF_ANZEIGE_EINGEBETTET == modus || Modus.PDF_ANZEIGE_FENSTER == modus)) {
			spPDF.requestFocus();
		}
	}

	/**
	 * A stored value is used only if it is still one of the offered steps; otherwise the default
	 * 1.0 is returned.
	 */
	private Float ermittleSkalierungLetzteAuswahl() {
		Float skalierung = skalierungLetzteAuswahl.get(ermittleModusOrdinal());
		if ( (null != skalierung) && (SKALIERUNG_GROESSEN.contains(skalierung)) ) {
			return skalierung;
		}
		return SKALIERUNG_DEFAULT;
	}

	/**
	 * Null or unknown values are stored as the default 1.0.
	 */
	private void setzeSkalierungLetzteAuswahl(final Float skalierung) {
		Float skalierungVerwenden = skalierung;
		if (null == skalierungVerwenden || !SKALIERUNG_GROESSEN.contains(skalierungVerwenden)) {
			skalierungVerwenden = SKALIERUNG_DEFAULT;
		}
		skalierungLetzteAuswahl.put(ermittleModusOrdinal(), skalierungVerwenden);
	}

	private int ermittleModusOrdinal() {
		return null == modus ? -1 : modus.ordinal();
	}

	private void aktualisiereVergroessernVerkleinernDeaktiviert() {
		// Zoom in is disabled at the largest step, zoom out at the smallest.
		btnVergroessern.setDisable(cbSkalierung.getSelectionModel().getSelectedIndex() == (cbSkalierung.getItems().size() - 1));
		btnVerkleinern.setDisable(cbSkalierung.getSelectionModel().getSelectedIndex() == 0);
	}

	private boolean befundSchriftgroesseEinstellbar(final List<Befund> befunde) {
		// Each distinct lab ID is checked once; one lab allowing it is enough.
		return befunde.stream()
				.map(b -> b.getLaborID())
				.distinct()
				.anyMatch(
						labID -> Datastore.getInstance()
								.getLabordefinitionOderDefault(labID)
								.isBefundSchriftgroesseEinstellbar());
	}

	private void ladePDF() throws PDFErstellung.PDFErstellungException {
		// Closes the previously displayed document before it is replaced; pdfRenderer is rebuilt
		// below for the new one.
		close();
		try {
			if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
				pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDFBytes());
			} else {
				pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDF());
			}
			chkMonochrom.setDisable(!pdfErstellung.isMindestensEinLayoutMonochromVerfuegbar());
			// Monochrome can only stay ticked when at least one layout offers it.
			chkMonochrom.setSelected(pdfErstellung.isMindestensEinLayoutMonochromVerfuegbar() && pdfErstellung.isMonochrom());
			pdfRenderer = new PDFRenderer(pdfDokument);
			// Must be set before the page property changes, because the page listener reads
			// seiteMax to enable or disable the forward button.
			seiteMax = pdfDokument.getNumberOfPages();
			// Resetting to 0 before 1 guarantees a change event even when page 1 was already
			// shown. The listener then redraws the newly loaded document. The 0 step also briefly
			// disables both page buttons.
			seiteProperty.set(0);
			seiteProperty.set(1);
		} catch (final IOException e) {
			LOG.error(e);
			// The previous document is already closed: page 0 draws nothing from it, and the
			// caller reports the failure.
			seiteProperty.set(0);
			throw new PDFErstellung.PDFErstellungException(PDFErstellung.FEHLER_DATEI, e);
		}
	}

	/**
	 * Rendert eine Seite der PDF als {@link Image}, skaliert mit Display-Skalierung
	 * und gewählter Skalierung.
	 * 
	 * @param seite
	 *            PDF-Seite (ab 0)
	 * @return Das Bild der Seite oder {@code null} bei einem Fehler.
	 */
	Image getImage(final int seite) {
		try {
			// The render scale is display scale times chosen zoom, and PDFBox renders scale 1 at
			// 72 dpi. Example: display 1.5 and zoom 2.0 render at 3.0, so an A4 page 595 points
			// wide becomes 1785 pixels.
			final BufferedImage biSeite = pdfRenderer.renderImage(seite, displaySkalierungProperty.floatValue() * cbSkalierung.getValue());
			return SwingFXUtils.toFXImage(biSeite, null);
		} catch (final IOException e) {
			LOG.error(e);
		}
		return null;
	}

	@Override
	public void onScreenLeft() {
		// keine Actions vorhanden
	}

	/**
	 * Zeigt die aktuelle Seite der PDF an.
	 */
	private void zeigeSeite() {
		// Covers page 0 from the reset in ladePDF and the state before any PDF is loaded.
		if (seiteProperty.intValue() < 1) {
			// Es sind keine PDF-Seiten vorhanden.
			return;
		}
		aktualisiereTfSeite();
		final Image pdfImage = getImage(seiteProperty.intValue() - 1);
		ivPDF.setImage(pdfImage);
		// Die Seite konnte nicht gerendert werden.
		if (null == pdfImage) {
			return;
		}
		// Dividing by the display scale gives the logical width: 1785 / 1.5 = 1190. The screen
		// shows this with 1785 physical pixels, so the page stays sharp on high-DPI displays.
		ivPDF.setFitWidth(pdfImage.getWidth() / displaySkalierungProperty.floatValue());
		// Seitenverhältnis wahren
		ivPDF.setPreserveRatio(true);
		// Anzeige glätten
		ivPDF.setSmooth(true);
		// Höhe ergibt sich aus dem Seitenverhältnis
		ivPDF.setFitHeight(0);
	}

	private void aktualisiereTfSeite() {
		tfSeite.setText(I18nKey.PDFANZEIGE_SEITENZAHL.getMeldung(seiteProperty.intValue(), seiteMax));
	}

	@Override
	public void setScreensController(final ScreensController screenParent) {
	}

	/**
	 * Setzt den Modus für die Verwendung als PDF-Vorschau.
	 * 
	 * @param modus
	 *            Anzeigemodus
	 */
	public void setModus(final Modus modus) {
		this.modus = modus;
	}

	public Pane getPane() {
		return bpMain;
	}

	/**
	 * Schließt das angezeigte PDDocument.
	 */
	public void close() {
		close(this.pdfDokument);
	}

	/**
	 * Schließt das übergebene PDDocument.
	 * 
	 * @param pdfDokument Zu schließendes PDDocument.
	 */
	private void close(final PDDocument pdfDokument) {
		if (null != pdfDokument) {
			try {
				pdfDokument.close();
			} catch (final IOException e) {
				LOG.error(e);
			}
		}
	}
	
	/**
	 * Erzeugt dynamischen Tooltip für den Direktdruck-Button, anhand der in den
	 * Client-Einstellungen hinterlegten Standard-Druckerauswahl.
	 * Dabei wird ein neuer Tooltip erzeugt.
	 * 
	 * @return Tooltip für Sofortdruck
	 */
	public static Tooltip erstelleTooltipSofortdruck() {
		String druckername = I18nKey.PDFANZEIGE_BUTTON_SOFORTDRUCK_STANDARDDRUCKER.getMeldung();
		final ClientEinstellungen clientEinstellungen = Datastore.getInstance().getClient().getEinstellungen();
		// With a fixed default printer configured, its name is shown; otherwise the generic
		// default-printer text.
		if (clientEinstellungen.getStandarddruckerFestlegen()) {
			druckername = clientEinstellungen.getStandarddrucker();
		}
		return new Tooltip(I18nKey.PDFANZEIGE_BUTTON_SOFORTDRUCK_TOOLTIP_DRUCKER.getMeldung(druckername));
	}
	
	/**
	 * Erzeugt dynamischen Text für den Direktdruck-Button.
	 * 
	 * @return Direktdruck-Buttontext
	 */
	public static String erstelleLabelSofortdruck() {
		final ClientEinstellungen clientEinstellungen = Datastore.getInstance().getClient().getEinstellungen();
		String druckername = I18nKey.PDFANZEIGE_BUTTON_SOFORTDRUCK_STANDARDDRUCKER.getMeldung();
		if (clientEinstellungen.getStandarddruckerFestlegen()) {
			druckername = clientEinstellungen.getStandarddrucker();
		}
		return I18nKey.PDFANZEIGE_BUTTON_SOFORTDRUCK_LABEL_DRUCKER.getMeldung(druckername);
	}

	/**
	 * Druckt eine {@link PDFErstellung} oder öffnet die Druckvorschau.
	 * 
	 * @param pdfErstellung {@link PDFErstellung} ggf. mit Befunden
	 * @param sofortdruck Ohne Druckdialog drucken.
	 * @param druckvorschau Druckvorschau öffnen statt zu drucken.
	 * @param owner Owner-Fenster für Dialoge.
	 * @throws PDFErstellung.PDFErstellungException PDF nicht verarbeitbar.
	 */
	public static void druckePDF(
			final PDFErstellung pdfErstellung,
			final boolean sofortdruck,
			final boolean druckvorschau,
			final Window owner)
					throws PDFErstellung.PDFErstellungException {
		druckePDF(pdfErstellung, sofortdruck, druckvorschau, null, owner);
	}
	
	/**
	 * Druckt eine {@link PDFErstellung} oder öffnet die Druckvorschau.
	 * 
	 * @param pdfErstellung {@link PDFErstellung} mit Laborbefunden
	 * @param sofortdruck Ohne Druckdialog drucken.
	 * @param druckvorschau Druckvorschau öffnen statt zu drucken.
	 * @param befundPdfBytesMap Optionales Mapping der Befunde auf deren PDF-Bytes.
	 * @param owner Owner-Fenster für Dialoge.
	 * @throws PDFErstellung.PDFErstellungException PDF nicht verarbeitbar.
	 */
	public static void druckePDF(
				final PDFErstellung pdfErstellung,
				final boolean sofortdruck,
				final boolean druckvorschau,
				@Nullable
				final Map<Befund, byte[]> befundPdfBytesMap,
				final Window owner)
						throws PDFErstellung.PDFErstellungException {
		if (druckvorschau) {
			// The preview is opened without a CSV export.
			oeffneDruckvorschau(pdfErstellung, null, befundPdfBytesMap, owner);
			return;
		}
		// nur für Druckdialog, nicht direkt für den Sofortdruck
		if (!sofortdruck && BetriebssystemHelper.ermittleBetriebssystem() == Betriebssystem.MAC) { // macOS
			oeffnePDFAufMacDurchSystem(pdfErstellung);
			return;
		}
		// Alle übrigen Plattformen, sowie macOS für Sofortdruck.
		try {
			if (pdfErstellung.getModus() == PDFErstellung.Modus.BYTES_DIREKT) {
				// The document is closed after printing or after the dialog was cancelled.
				try (PDDocument pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDFBytes())) {
					druckePDF(pdfDokument, sofortdruck);
				}
			} else {
				try (PDDocument pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDF())) {
					druckePDF(pdfDokument, sofortdruck);
				}
			}
		} catch (final PrinterException e) {
			if (e.toString().contains("PrinterAbortException")) { //$NON-NLS-1$
				Dialog.zeigeMeldung(
						7,
						I18nKey.DIALOG_WARNUNG_DRUCK_ABGEBROCHEN.getMeldung(),
						LOG,
						owner);
			} else {
				Dialog.zeigeMeldung(
						2,
						I18nKey.DIALOG_FEHLER_DRUCK.getMeldung(),
						e,
						LOG,
						owner);
			}
		} catch (final IOException e) {
			Dialog.zeigeMeldung(
					2,
					I18nKey.DIALOG_FEHLER_DRUCK.getMeldung(),
					e,
					LOG,
					owner);
		}
	}
	
	private static void druckePDF(final PDDocument pdfDokument, final boolean sofortdruck)
			throws PrinterException {
		final PrinterJob printerJob = Helpers.erstellePrinterJob(pdfDokument);
		boolean drucken = true;
		if (!sofortdruck) {
			drucken = printerJob.printDialog();
		}
		if (drucken) {
			printerJob.print();
		}
	}
	
	/**
	 * Druckt eine PDF-Datei direkt.
	 * 
	 * @param pdfDatei {@link File} mit der zu druckenden PDF-Datei.
	 * @param druckdialogZeigen Druckdialog zeigen
	 * @return {@code true}, wenn gedruckt wurde.
	 * @throws IOException Fehler mit PDF-Handling.
	 * @throws PDFErstellung.PDFErstellungException PDF nicht verarbeitbar.
	 * @throws PrinterException Druckerfehler.
	 */
	public static boolean druckePdfDirekt(final File pdfDatei, final boolean druckdialogZeigen)
			throws IOException, PDFErstellung.PDFErstellungException, PrinterException {
		final PDFErstellung pdfErstellung = new PDFErstellung(PDFErstellung.Modus.DATEI_DIREKT);
		pdfErstellung.setDateiDirekt(pdfDatei);
		try (PDDocument pdfDokument = Loader.loadPDF(pdfErstellung.erstellePDF())) {
			final PrinterJob printerJob = Helpers.erstellePrinterJob(pdfDokument);
			boolean drucken = true;
			if (druckdialogZeigen) {
				drucken = printerJob.printDialog();
			}
			if (drucken) {
				printerJob.print();
			}
			// Returns false when the user cancelled the print dialog.
			return drucken;
		}
	}
	
	/**
	 * Öffnet eine Druckvorschau für eine {@link PDFErstellung}.
	 * 
	 * @param pdfErstellung
	 *            {@link PDFErstellung}
	 * @param csvErstellung
	 *            Optionale {@link CsvErstellung}
	 * @param wOwner
	 *            {@link Window}-Elternteil
	 */
	public static void oeffneDruckvorschau(
				final PDFErstellung pdfErstellung,
				@Nullable
				final CsvErstellung csvErstellung,
				final Window wOwner) {
		oeffneDruckvorschau(pdfErstellung, csvErstellung, null, wOwner);
	}

	/**
	 * Öffnet eine Druckvorschau für eine {@link PDFErstellung}.
	 * 
	 * @param pdfErstellung
	 *            {@link PDFErstellung}
	 * @param csvErstellung
	 *            Optionale {@link CsvErstellung}
	 * @param befundPdfBytesMap
	 *            Optionales Mapping der Befunde auf deren PDF-Bytes
	 * @param wOwner
	 *            {@link Window}-Elternteil
	 */
	public static void oeffneDruckvorschau(
				final PDFErstellung pdfErstellung,
				@Nullable
				final CsvErstellung csvErstellung,
				@Nullable
				final Map<Befund, byte[]> befundPdfBytesMap,
				final Window wOwner) {
		final Stage stage = new Stage();
		try {
			final FXMLLoader myLoader = new FXMLLoader(
					PDFAnzeigeController.class.getResource(IlabClientScreen.PDFANZEIGE.getFxmlDateiname()),
					I18n.getBundle());
			final Scene scene = new Scene(myLoader.<Parent>load());
			scene.getStylesheets().add(PDFAnzeigeController.class.getResource("application.css").toExternalForm());
			stage.setScene(scene);
			Main.fuegeIconsHinzu(stage);
			final PDFAnzeigeController controller = myLoader.<PDFAnzeigeController>getController();
			// The stage must be set before onScreenSet, which sets its title and close handler and
			// reads its output scale.
			controller.setStage(stage);
			controller.setPDFErstellung(pdfErstellung);
			controller.setCsvErstellung(csvErstellung);
			// Any mapping, even an empty one, switches to the labor mode.
			controller.setModus(null == befundPdfBytesMap ? Modus.DRUCKVORSCHAU : Modus.LABOR_PDF);
			// Must run before onScreenSet, which reads berichte to select the first report, set
			// the report toolbar's visibility and decide which PDF to load.
			controller.initialisiereFuerLaborPdf(befundPdfBytesMap);
			controller.onScreenSet();
			// Modality and owner have to be set before show(); JavaFX rejects them on a window
			// that is already showing.
			stage.initModality(Modality.WINDOW_MODAL);
			if (wOwner != null) {
				stage.initOwner(wOwner);
			}
			stage.show();
			stage.centerOnScreen();
		} catch (final IOException e) {
			if (Features.isDebug()) {
				LOG.error(e, e);
			} else {
				LOG.error(e);
			}
		}
	}

	private void initialisiereFuerLaborPdf(@Nullable
		final Map<Befund, byte[]> befundPdfByteMap) {
		// The report order follows the mapping's key iteration order.
		berichte.clear();
		if (null != befundPdfByteMap) {
			berichte.addAll(befundPdfByteMap.keySet());
		}
		befundPdfBytesMap = befundPdfByteMap;
	}
}
