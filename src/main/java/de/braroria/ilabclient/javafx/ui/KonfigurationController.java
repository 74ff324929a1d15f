/*
 * Lets the user view and edit the retrieval configurations (Config rows) in a table, then commit
 * them in one step. onScreenSet fills the table with deep copies of the Datastore's configs and
 * remembers each copy's original, so edits only reach the Datastore when OK is pressed. Each
 * column's commit handler writes into the row whose index EditingCell.startEdit stored in
 * zeileBearbeitet. btnOKGeklickt trims and validates the rows, pairs each copy and each removed
 * copy with its original, and stores the pairs. It then notifies the Datastore and triggers data
 * updates for new rows and for rows whose lab or login changed. In support mode, rows can also be
 * loaded from or saved to password-encrypted JSON files, or edited as raw JSON.
 */
package de.braroria.ilabclient.javafx.ui;

import de.braroria.ilabclient.javafx.Datastore;
import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.Fehler;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nKey;
import de.braroria.ilabclient.javafx.datenstrukturen.I18nMeldung;
import de.braroria.ilabclient.javafx.datenstrukturen.Labordefinition;
import de.braroria.ilabclient.javafx.datenstrukturen.auswahlliste.Auswahlliste;
import de.braroria.ilabclient.javafx.datenstrukturen.auswahlliste.Dateibehandlung;
import de.braroria.ilabclient.javafx.datenstrukturen.auswahlliste.PdfBehandlung;
import de.braroria.ilabclient.javafx.datenstrukturen.datenupdate.IlabClientLabordefinitionAuthentifizierung;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.Config;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungenAblage;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungenAnmeldung;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ConfigEinstellungenAnmeldungZertifikat;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.ExportEinstellungen;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.User;
import de.braroria.ilabclient.javafx.nachrichten.EinstellungenGeaendertNachricht;
import de.braroria.ilabclient.javafx.nachrichten.Kommunikationspartner;
import de.braroria.ilabclient.javafx.tools.Features;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.tools.helpers.VerschluesselungHelper;
import de.braroria.ilabclient.javafx.ui.dialoge.Dialog;
import de.braroria.ilabclient.javafx.ui.dialoge.FehlermeldungDialog;
import de.braroria.ilabclient.javafx.ui.dialoge.KennwortEingabeDialog;
import de.braroria.ilabclient.javafx.ui.dialoge.ZertifikatDialogController;
import de.braroria.ilabcommon.tools.CommonHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewFocusModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class KonfigurationController implements ControlledScreen {

	/**
	 * Copies removed from the table, either by Löschen or when an import replaces all rows. At OK,
	 * each of these that has an original is reported with a null new value.
	 */
	private final List<Config> configsGeloescht = new ArrayList<>();
	/**
	 * Maps each table row (a copy) to the Datastore config it was cloned from. The LinkedHashMap
	 * keeps the Datastore order, and the table is built from its key set. Rows added by Neu,
	 * Duplizieren or an import have no entry here, so OK treats them as new.
	 */
	private final Map<Config, Config> configGeaendertOriginalMap = new LinkedHashMap<>();
	private final Dateibehandlung dateibehandlung = new Dateibehandlung();
	/**
	 * Two choice lists for the PDF column: the full one, and one with the lab-PDF entries removed.
	 * The reduced list is offered for editing unless the row's lab has lab PDF active.
	 */
	private final PdfBehandlung pdfBehandlungMitLaborPdf = new PdfBehandlung();
	private final PdfBehandlung pdfBehandlungOhneLaborPdf = new PdfBehandlung().entferneLaborPdf();

	private ScreensController screensController;
	/**
	 * Parent window for every dialog and chooser opened from this screen; set in
	 * setScreensController.
	 */
	private Window owner;

	/**
	 * Index of the row whose cell last entered edit mode. Every onEditCommit handler writes into
	 * this row instead of reading the row from the event. It stays -1 until the first edit.
	 */
	private int zeileBearbeitet = -1;

	@FXML // ResourceBundle that was given to the FXMLLoader
	private ResourceBundle resources;

	@FXML // URL location of the FXML file that was given to the FXMLLoader
	private URL location;

	@FXML // fx:id="lblAnzahl"
	private Label lblAnzahl; // Value injected by FXMLLoader

	@FXML // fx:id="btnNeu"
	private Button btnNeu; // Value injected by FXMLLoader

	@FXML // fx:id="btnDuplizieren"
	private Button btnDuplizieren; // Value injected by FXMLLoader

	@FXML // fx:id="btnLoeschen"
	private Button btnLoeschen; // Value injected by FXMLLoader

	@FXML // fx:id="btnBearbeiten"
	private Button btnBearbeiten; // Value injected by FXMLLoader

	@FXML // fx:id="btnLaden"
	private Button btnLaden; // Value injected by FXMLLoader

	@FXML // fx:id="btnSpeichern"
	private Button btnSpeichern; // Value injected by FXMLLoader

	/**
	 * Rows are the working copies from configGeaendertOriginalMap, never the Datastore's own
	 * objects.
	 */
	@FXML // fx:id="tvKonfiguration"
	private TableView<Config> tvKonfiguration; // Value injected by FXMLLoader

	@FXML // fx:id="tcBenutzer"
	private TableColumn<Config, String> tcBenutzer; // Value injected by FXMLLoader

	@FXML // fx:id="tcConfigname"
	private TableColumn<Config, String> tcConfigname; // Value injected by FXMLLoader

	@FXML // fx:id="tcAnzeigename"
	private TableColumn<Config, String> tcAnzeigename; // Value injected by FXMLLoader

	@FXML // fx:id="tcGruppe"
	private TableColumn<Config, String> tcGruppe; // Value injected by FXMLLoader

	@FXML // fx:id="tcLoginname"
	private TableColumn<Config, String> tcLoginname; // Value injected by FXMLLoader

	@FXML // fx:id="tcPasswort"
	private TableColumn<Config, String> tcPasswort; // Value injected by FXMLLoader

	@FXML // fx:id="tcZielpfad"
	private TableColumn<Config, String> tcZielpfad; // Value injected by FXMLLoader

	@FXML // fx:id="tcDateiname"
	private TableColumn<Config, String> tcDateiname; // Value injected by FXMLLoader

	@FXML // fx:id="tcBatch"
	private TableColumn<Config, String> tcBatch; // Value injected by FXMLLoader

	/**
	 * The two choice columns hold integer keys of the Auswahlliste entries; the cells turn a key
	 * into localized text for display.
	 */
	@FXML // fx:id="tcDateibehandlung"
	private TableColumn<Config, Integer> tcDateibehandlung; // Value injected by FXMLLoader

	@FXML // fx:id="tcPdfBehandlung"
	private TableColumn<Config, Integer> tcPdfBehandlung; // Value injected by FXMLLoader

	@FXML // fx:id="tcExportpfad"
	private TableColumn<Config, String> tcExportpfad; // Value injected by FXMLLoader

	@FXML // fx:id="tcLabor"
	private TableColumn<Config, String> tcLabor; // Value injected by FXMLLoader

	@FXML // fx:id="tcCertificate"
	private TableColumn<Config, String> tcCertificate; // Value injected by FXMLLoader

	@FXML // This method is called by the FXMLLoader when initialization is
			// complete
	void initialize() {
		// Each column gets three parts: a value factory that reads the shown value from the
		// Config, a cell factory that picks the editor type and a maximum text length (-1 means no
		// limit), and a commit handler that writes back into the row at zeileBearbeitet.
		tcBenutzer.setCellValueFactory(new PropertyValueFactory<>("benutzer"));

		tcBenutzer.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, 30));
		// The user name is stored exactly as committed, so an empty string stays empty and is not
		// turned into null, unlike the display name.
		tcBenutzer.setOnEditCommit(new EventHandler<CellEditEvent<Config, String>>() {
			@Override
			public void handle(CellEditEvent<Config, String> e) {
				tvKonfiguration.getItems().get(zeileBearbeitet).setBenutzer(e.getNewValue());
			}
		});

		// The shown name carries a leading "-" only when getNichtImportieren is Boolean.TRUE; for
		// example, "abc" with the flag set shows as "-abc". The editor starts from this shown
		// text, so the prefix survives a round trip through the commit handler below.
		tcConfigname.setCellValueFactory((param) -> {
			// Voranstellen: Kennzeichnung, dass die Konfiguration nicht importiert werden soll.
			boolean nichtImportieren = !CommonHelpers.istNullOderFalse(param.getValue().getEinstellungen().getAblage().getNichtImportieren());
			return new SimpleStringProperty((nichtImportieren ? "-" : "") + CommonHelpers.defaultwertWennNullOderLeer(param.getValue().getConfigname(), ""));
		});
		tcConfigname.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, 30));
		tcConfigname.setOnEditCommit((e) -> {
			// Config ist nicht Import-relevant, wenn zu Beginn ein Minus (Trennstrich) steht.
			// auf Basis des neuen Wertes ermitteln: nicht Import-relevant?
			String neuerWert = CommonHelpers.defaultwertWennNullOderLeer(e.getNewValue(), "");
			// Worked cases: "-abc" gives the name "abc" with the flag true; "!-abc" gives "!abc"
			// with the flag true; "abc" gives the flag null, so an earlier flag is cleared instead
			// of being stored as false.
			Boolean nichtImportieren = neuerWert.startsWith("-") || neuerWert.startsWith("!-");
			if (nichtImportieren) {
				// Trennstrich entfernen
				if (neuerWert.startsWith("-")) {
					neuerWert = neuerWert.substring(1);
				} else if (neuerWert.startsWith("!-")) {
					neuerWert = "!" + neuerWert.substring(2);
				}
			} else {
				nichtImportieren = null; // ohne Trennstrich: Kennzeichnung nicht setzen
			}

			// set Import-relevant, Wert ohne Trennstrich
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setNichtImportieren(nichtImportieren);

			// ggf. Verwendungen in other configs anpassen
			String vorherigerWert = tvKonfiguration.getItems().get(zeileBearbeitet).getConfigname();
			benenneGruppeneintraegeUm(vorherigerWert, neuerWert);

			tvKonfiguration.getItems().get(zeileBearbeitet).setConfigname(neuerWert);

			if (!CommonHelpers.istNullOderLeer(vorherigerWert) && !neuerWert.equals(vorherigerWert)) {
				// Anpassung an anderer Config wird erst nach Beendigung des aktuellen
				// Lese-/Schreibzugriffs wirksam --> reine Ausführung nicht sofort, sondern um
				// einen runLater-Block kapseln
				Platform.runLater(() -> {
					tvKonfiguration.refresh();
				});
			}
		});

		tcAnzeigename.setCellValueFactory(new PropertyValueFactory<Config,String>("anzeigename"));
		tcAnzeigename.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, 200));
		tcAnzeigename.setOnEditCommit((e)-> {
			// An empty display name is stored as null. Gruppe, Dateiname and Batch below follow
			// the same rule.
			tvKonfiguration.getItems().get(zeileBearbeitet).setAnzeigename(e.getNewValue().isEmpty() ? null : e.getNewValue());
		});

		tcGruppe.setCellValueFactory(new PropertyValueFactory<Config,String>("gruppe"));
		// Group values are comma-separated config names. They are edited in a MenuButton of check
		// items built in EditingCell.createControl.
		tcGruppe.setCellFactory(createCellFactory(EditingCell.TYPE_CHECKCOMBOBOX, 200));
		tcGruppe.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).setGruppe(e.getNewValue().isEmpty() ? null : e.getNewValue());
		});

		// The value factories reach into getEinstellungen().getAnmeldung() and getAblage() without
		// null checks, so every row must carry these nested objects.
		tcLoginname.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAnmeldung().getBenutzername()));
		tcLoginname.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, 60));
		tcLoginname.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAnmeldung().setBenutzername(e.getNewValue());
		});

		tcPasswort.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAnmeldung().getKennwort()));
		// While not editing, the cell shows a fixed mask for any non-empty password, so the
		// password's length is not shown.
		tcPasswort.setCellFactory(createCellFactory(EditingCell.TYPE_PASSWORDFIELD, 60));
		tcPasswort.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAnmeldung().setKennwort(e.getNewValue());
		});

		tcZielpfad.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAblage().getZielpfad()));
		// The directory editor is a text field plus a "..." button that opens a DirectoryChooser;
		// a length of -1 means no truncation.
		tcZielpfad.setCellFactory(createCellFactory(EditingCell.TYPE_DIRECTORYCHOOSER, -1));
		tcZielpfad.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setZielpfad(e.getNewValue());
		});

		tcDateiname.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAblage().getDateiname()));
		tcDateiname.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, -1));
		tcDateiname.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setDateiname(e.getNewValue().isEmpty() ? null : e.getNewValue());
		});

		tcBatch.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAblage().getBatch()));
		// The batch column uses the same text-plus-button editor, but the button opens a
		// FileChooser instead.
		tcBatch.setCellFactory(createCellFactory(EditingCell.TYPE_FILECHOOSER, -1));
		tcBatch.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setBatch(e.getNewValue().isEmpty() ? null : e.getNewValue());
		});

		// A null Dateibehandlung is shown as key 0, and the commit handler stores 0 back as null,
		// so 0 and unset are the same state.
		tcDateibehandlung.setCellValueFactory((param) -> new SimpleIntegerProperty(defaultWennNull(param.getValue().getEinstellungen().getAblage().getDateibehandlung())).asObject());
		ObservableList<Map.Entry<Integer, String>> olItems = FXCollections.observableArrayList(dateibehandlung.holeAuswahlelemente());
		tcDateibehandlung.setCellFactory(createCellFactory(EditingCell.TYPE_CHOICEBOX, olItems, null, Dateibehandlung.class, -1));
		tcDateibehandlung.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setDateibehandlung(e.getNewValue() == 0 ? null : e.getNewValue());
		});

		tcPdfBehandlung.setCellValueFactory((param) -> new SimpleIntegerProperty(defaultWennNull(param.getValue().getEinstellungen().getAblage().getPdfbehandlung())).asObject());
		ObservableList<Map.Entry<Integer, String>> olPdfBehandlungMitLaborPdf = FXCollections.observableArrayList(pdfBehandlungMitLaborPdf.holeAuswahlelemente());
		ObservableList<Map.Entry<Integer, String>> olPdfBehandlungOhneLaborPdf = FXCollections.observableArrayList(pdfBehandlungOhneLaborPdf.holeAuswahlelemente());
		// Both lists are passed in. EditingCell.ermittleObservableList decides per row which list
		// the editor offers, while display always uses the full list.
		tcPdfBehandlung.setCellFactory(createCellFactory(EditingCell.TYPE_CHOICEBOX, olPdfBehandlungMitLaborPdf, olPdfBehandlungOhneLaborPdf, PdfBehandlung.class, -1));
		tcPdfBehandlung.setOnEditCommit((e)-> {
			// As in the Dateibehandlung column, key 0 is stored as null.
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setPdfbehandlung(e.getNewValue() == 0 ? null : e.getNewValue());

			// anzeige der Spalte exportPfad ist abhängig von pdfbehandlung, daher neu rendern
			tvKonfiguration.refresh();
		});

		tcExportpfad.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAblage().getExportpfad()));
		// Whether the export path can be edited depends on the row's PDF handling. Each render
		// rechecks this in EditingCell.setzeEditierbarDirectoryChooserExport, which is why the PDF
		// commit handler refreshes the table.
		tcExportpfad.setCellFactory(createCellFactory(EditingCell.TYPE_DIRECTORYCHOOSEREXPORT, -1));
		tcExportpfad.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAblage().setExportpfad(e.getNewValue());
		});

		tcLabor.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAnmeldung().getLabor()));
		tcLabor.setCellFactory(createCellFactory(EditingCell.TYPE_TEXTFIELD, 30));
		tcLabor.setOnEditCommit((e)-> {
			tvKonfiguration.getItems().get(zeileBearbeitet).getEinstellungen().getAnmeldung().setLabor(e.getNewValue());
		});

		// This column has no commit handler. The certificate dialog edits the row's certificate
		// object in place, and the column then shows that object's file name, which requires
		// getZertifikat to be non-null here.
		tcCertificate.setCellValueFactory((param) -> new SimpleStringProperty(param.getValue().getEinstellungen().getAnmeldung().getZertifikat().getDateiname()));
		tcCertificate.setCellFactory(createCellFactory(EditingCell.TYPE_CERTIFICATE, -1));

		// "Duplizieren" nur aktivieren bei Auswahl einer Zeile
		tvKonfiguration.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Duplizieren needs both edit mode and a selected row; btnBearbeitenGeklickt applies
			// the same rule when edit mode starts.
			btnDuplizieren.setDisable(!tvKonfiguration.isEditable() || newValue == null);
		});
	}

	/**
	 * Turns an unset choice value into key 0 so the choice cells always get a key that exists in
	 * their list.
	 */
	private int defaultWennNull(Integer i) {
		if (i == null) {
			return 0;
		}
		return i;
	}

	/**
	 * Replaces confignameAlt with confignameNeu in the group list of every row. This happens only
	 * when the old name occurs in exactly one row; if another row still has that name, the
	 * references are left alone. Example: rows "a", "b" and a group "a,b"; renaming "a" to "c"
	 * turns the group into "c,b".
	 */
	private void benenneGruppeneintraegeUm(String confignameAlt, String confignameNeu) {
		if (CommonHelpers.istNullOderLeer(confignameAlt)) {
			return;
		}

		// Config-Namen ermitteln, die in der Tabelle nur einmal vorkommen
		List<String> confignamenMitEinzelnemEintrag = ermittleConfignamenMitEinzelnemEintrag();
		if (!confignamenMitEinzelnemEintrag.contains(confignameAlt)) {
			return;
		}

		tvKonfiguration.getItems().stream()
			.filter(c -> !CommonHelpers.istNullOderLeer(c.getGruppe()))
			.forEach(c -> {
				benenneGruppeneintragUm(c, confignameAlt, confignameNeu);
			});
	}

	/**
	 * Counts the non-empty config names in a first pass, then in a second pass collects the names
	 * counted exactly once. Example: names a, a, b give [b]. Null and empty names never enter the
	 * map and are skipped.
	 */
	private List<String> ermittleConfignamenMitEinzelnemEintrag() {
		Map<String, Integer> confignamenAnzahl = new HashMap<>();
		for (Config config : tvKonfiguration.getItems()) {
			String configname = config.getConfigname();
			if (CommonHelpers.istNullOderLeer(configname)) {
				continue;
			}

			Integer anzahl = confignamenAnzahl.get(configname);
			if (null == anzahl) {
				anzahl = 0;
			}
			anzahl++;
			confignamenAnzahl.put(configname, anzahl);
		}

		List<String> confignamenMitEinzelnemEintrag = new ArrayList<>();
		for (Config config : tvKonfiguration.getItems()) {
			String configname = config.getConfigname();

			Integer anzahl = confignamenAnzahl.get(configname);
			if (null == anzahl) {
				continue;
			}
			if (1 == anzahl) {
				confignamenMitEinzelnemEintrag.add(configname);
			}
		}

		return confignamenMitEinzelnemEintrag;
	}

	/**
	 * Rebuilds one group list token by token and keeps the order. The old name becomes the new
	 * name, or is dropped when the new name is empty. Examples: "a,b" renamed a→c gives "c,b";
	 * renamed a→"" gives "b".
	 */
	private void benenneGruppeneintragUm(Config c, String confignameAlt, String confignameNeu) {
		if ((null == c.getGruppe()) || CommonHelpers.istNullOderLeer(confignameAlt)) {
			return;
		}

		List<String> confignamenVerwenden = new ArrayList<>();
		for (String configname : c.getGruppe().split(",")) {
			if (confignameAlt.equals(configname)) {
				if (!CommonHelpers.istNullOderLeer(confignameNeu) && !confignamenVerwenden.contains(confignameNeu)) {
					confignamenVerwenden.add(confignameNeu);
				}
			} else {
				confignamenVerwenden.add(configname);
			}
		}

		// An emptied list is stored as "", not null.
		c.setGruppe(String.join(",", confignamenVerwenden));
	}

	@FXML
	void btnAbbrechenGeklickt(ActionEvent event) {
		tvKonfiguration.requestFocus();
		screensController.setScreen(IlabClientScreen.MAIN_SCREEN);
		tvKonfiguration.setEditable(false);
		refresh();
	}

	@FXML
	void btnBearbeitenGeklickt(ActionEvent event) {
		btnBearbeiten.setDisable(true);
		btnLaden.setDisable(false);
		btnSpeichern.setDisable(false);
		tvKonfiguration.setEditable(true);
		btnNeu.setDisable(false);
		if (tvKonfiguration.getSelectionModel().getSelectedItem() != null) {
			btnDuplizieren.setDisable(false);
		}
		btnLoeschen.setDisable(false);
		if (tvKonfiguration.getContextMenu() != null) {
			for (MenuItem mi : tvKonfiguration.getContextMenu().getItems()) {
				mi.setDisable(false);
			}
		}
		refresh();
	}

	@FXML
	void btnLadenGeklickt(ActionEvent event) {
		FileChooser fc = new FileChooser();
		// The filter matches the default file name that btnSpeichernGeklickt suggests.
		fc.getExtensionFilters().add(new ExtensionFilter("Abrufkonfigurationen", "ilabclient-configs-*.json"));
		fc.setTitle("Abrufkonfiguration laden");
		File datei = fc.showOpenDialog(owner);
		if (datei == null) {
			return;
		}

		// Dateiname bekannt, Abfrage nach Kennwort
		KennwortEingabeDialog kennwortEingabeDialog = new KennwortEingabeDialog("Konfigurationen laden", "Bitte geben Sie ein Kennwort ein, mit dem die\ngespeicherte Datei entschlüsselt werden soll.", owner);
		Optional<String> result = kennwortEingabeDialog.showAndWait();
		if (!result.isPresent()) {
			return; // Abbrechen gedrückt
		}
		String kennwort = result.get();

		String json;
		// The file is decrypted with the given password and the result is decoded as UTF-8. Any
		// IOException from reading or decrypting, as with a wrong password, shows a message and
		// leaves the table unchanged.
		try (InputStream is = Files.newInputStream(datei.toPath()); ByteArrayOutputStream baos = VerschluesselungHelper.entschluesseleBytes(is, kennwort);) {
			json = baos.toString(StandardCharsets.UTF_8.name());
		} catch (IOException ioe) {
			Dialog.zeigeMeldung(2, "Die Datei kann nicht importiert werden. Evtl. falsches Kennwort?", null, owner);
			return;
		}

		// The JSON goes through the same import path as the raw JSON dialog.
		importiereConfigs(json);
	}

	/**
	 * Replaces the table rows with the configurations of the ExportEinstellungen JSON, as written
	 * by exportiereConfigs.
	 */
	private void importiereConfigs(String json) {
		try {
			ExportEinstellungen exportEinstellungen = ExportEinstellungen.vonJson(json);
			// Only a non-empty list replaces the rows. Every current row moves to configsGeloescht
			// first, so at OK its original is reported as removed. The imported rows have no
			// originals and are handled as new. A null or empty list only shows a message.
			if ((exportEinstellungen.getEinstellungenConfigs() != null) && !exportEinstellungen.getEinstellungenConfigs().isEmpty()) {
				configsGeloescht.addAll(tvKonfiguration.getItems());
				tvKonfiguration.getItems().clear(); // entferne alle Abrufkonfigurationen in der Liste
				for (Config config : exportEinstellungen.getEinstellungenConfigs()) {
					tvKonfiguration.getItems().add(config);
				}
				aktualisiereAnzahl();
			} else {
				Dialog.zeigeMeldung(2, "Die angegebene Datei enthält keine Abrufkonfigurationen.", null, owner);
			}
		} catch (Exception e) {
			// Parse failures, including ones from the raw JSON dialog, show the same message as a
			// failed decryption.
			Dialog.zeigeMeldung(2, "Die Datei kann nicht importiert werden. Evtl. falsches Kennwort?", null, owner);
		}
	}

	@FXML
	void btnSpeichernGeklickt(ActionEvent event) {
		// Kennwort abfragen
		KennwortEingabeDialog kennwortEingabeDialog = new KennwortEingabeDialog("Konfigurationen speichern", "Bitte geben Sie ein Kennwort ein, mit dem die\ngespeicherte Datei verschlüsselt werden soll.", owner);
		// On save, the password must be confirmed, which loading does not ask for.
		kennwortEingabeDialog.erfordereBestaetigung();
		Optional<String> result = kennwortEingabeDialog.showAndWait();
		if (!result.isPresent()) {
			return; // Abbrechen gedrückt
		}
		String kennwort = result.get();

		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().add(new ExtensionFilter("Abrufkonfigurationen", "ilabclient-configs-*.json"));
		fc.setTitle("Abrufkonfiguration speichern");
		SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// The suggested name is "ilabclient-configs-" plus the current date formatted as
		// year-month-day, so it matches the filter used when loading.
		fc.setInitialFileName(String.format("ilabclient-configs-%s.json", sdfYMD.format(new Date())));
		boolean fertig = false;
		while (!fertig) {
			File datei = fc.showSaveDialog(owner);
			// Cancelling the save dialog ends the method without writing anything.
			if (datei == null) {
				fertig = true;
				break;
			}

			// The file holds the current table rows, including edits not yet saved with OK,
			// serialized by exportiereConfigs and encrypted with the entered password.
			Helpers.fileWriteAllBytes(datei.getAbsolutePath(), VerschluesselungHelper.verschluesseleString(exportiereConfigs(), kennwort));

			fertig = true;
		}
	}

	/**
	 * Puts the current rows, as they are, into an ExportEinstellungen and serializes it.
	 * importiereConfigs reads this format back.
	 */
	private String exportiereConfigs() {
		ExportEinstellungen exportEinstellungen = new ExportEinstellungen();
		exportEinstellungen.setEinstellungenConfigs(new ArrayList<>());
		exportEinstellungen.getEinstellungenConfigs().addAll(tvKonfiguration.getItems());
		return exportEinstellungen.zuJson();
	}

	private void refresh() {
		tvKonfiguration.refresh();
	}

	@FXML
	void btnLoeschenGeklickt(ActionEvent event) {
		tvKonfiguration.requestFocus();
		int selectedIndex = tvKonfiguration.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0) {
			configsGeloescht.add(tvKonfiguration.getItems().remove(selectedIndex));
		}

		// ggf. Gruppen-Eintraege bereinigen
		List<String> confignamenVerblieben = tvKonfiguration.getItems().stream().map(c -> c.getConfigname()).collect(Collectors.toList());
		tvKonfiguration.getItems().stream()
			.filter(c -> !CommonHelpers.istNullOderLeer(c.getGruppe()))
			.forEach(c -> bereinigeGruppeneintraege(c, confignamenVerblieben));

		aktualisiereAnzahl();
		tvKonfiguration.requestFocus();
	}

	/**
	 * Keeps the tokens found in confignamenVerblieben, in their old order; an emptied group
	 * becomes "".
	 */
	private void bereinigeGruppeneintraege(Config c, List<String> confignamenVerblieben) {
		if (null == c.getGruppe()) {
			return;
		}

		List<String> confignamenBehalten = new ArrayList<>();
		for (String configname : c.getGruppe().split(",")) {
			if (confignamenVerblieben.contains(configname)) {
				// Eintrag behalten
				confignamenBehalten.add(configname);
			}
		}
		c.setGruppe(String.join(",", confignamenBehalten));
	}

	@FXML
	void btnNeuGeklickt(ActionEvent event) {
		Config c = new Config();
		setzeLabIdAutomatisch(c);
		tvKonfiguration.getItems().add(c);
		aktualisiereAnzahl();

		tvKonfiguration.requestFocus();
		tvKonfiguration.getSelectionModel().selectLast();
		tvKonfiguration.scrollTo(c);
	}

	@FXML
	void btnDuplizierenGeklickt(ActionEvent event) {
		tvKonfiguration.requestFocus();
		// Klon erzeugen und nach dem Original einfuegen.
		Config cOriginal = tvKonfiguration.getSelectionModel().getSelectedItem();
		if (null != cOriginal) {
			Config cKopie = CommonHelpers.kopiereObjekt(cOriginal);
			tvKonfiguration.getItems().add(tvKonfiguration.getSelectionModel().getSelectedIndex() + 1, cKopie);
			aktualisiereAnzahl();

			tvKonfiguration.requestFocus();
			tvKonfiguration.getSelectionModel().select(cKopie);
			tvKonfiguration.scrollTo(cOriginal);
		}
	}

	/**
	 * Trims the string and returns null unchanged.
	 */
	private String trimString(String s) {
		if (null == s) {
			return null;
		}

		return s.trim();
	}

	/**
	 * Direkt nach dem Klick auf "OK" werden alle Texteinträge in der tv_Konfiguration auf whitespaces geprüft.<br>
	 * Sind führende bzw. abschließende Leerzeichen vorhanden, so wird dieser Eintrag um diese führenden bzw. abschließenden
	 * Leerzeichen bereinigt.
	 */
	private void entferneWhitespaceAusKonfigurationen() {
		// Works in place on the row objects and skips nested settings that are null.
		for (Config config : tvKonfiguration.getItems()) {
			config.setAnzeigename(trimString(config.getAnzeigename()));
			config.setBenutzer(trimString(config.getBenutzer()));
			config.setConfigname(trimString(config.getConfigname()));
			config.setGruppe(trimString(config.getGruppe()));

			ConfigEinstellungen configEinstellungen = config.getEinstellungen();
			if (null != configEinstellungen) {
				ConfigEinstellungenAblage ablage = configEinstellungen.getAblage();
				if (null != ablage) {
					ablage.setBatch(trimString(ablage.getBatch()));
					ablage.setDateiname(trimString(ablage.getDateiname()));
					ablage.setZielpfad(trimString(ablage.getZielpfad()));
					ablage.setExportpfad(trimString(ablage.getExportpfad()));
				}

				ConfigEinstellungenAnmeldung anmeldung = configEinstellungen.getAnmeldung();
				if (null != anmeldung) {
					anmeldung.setBenutzername(trimString(anmeldung.getBenutzername()));
					// Passwords and the certificate password are trimmed like every other field.
					anmeldung.setKennwort(trimString(anmeldung.getKennwort()));
					anmeldung.setLabor(trimString(anmeldung.getLabor()));

					ConfigEinstellungenAnmeldungZertifikat zertifikat = anmeldung.getZertifikat();
					if (null != zertifikat) {
						zertifikat.setDateiname(trimString(zertifikat.getDateiname()));
						zertifikat.setKennwort(trimString(zertifikat.getKennwort()));
					}
				}
			}
		}
	}

	/**
	 * Checks the rows in table order and stops at the first row that has errors. It shows all
	 * errors of that row in one dialog and returns false; later rows are checked only once that
	 * row passes. It calls isEmpty on user, config name, lab and login name, so these must be
	 * non-null.
	 */
	private boolean ueberpruefeEintraege() {
		I18nKey fehlerNichtLeer = I18nKey.KONFIGURATION_FEHLER_NICHT_LEER;
		I18nKey fehlerBereitsVorhanden = I18nKey.KONFIGURATION_FEHLER_BEREITS_VORHANDEN;

		// Maps each user to the config names already seen for that user. Example: (u1,a), (u1,a)
		// flags the second row; (u1,a), (u2,a) passes.
		Map<String, List<String>> benutzerConfignameMap = new HashMap<>();
		for (Config config : tvKonfiguration.getItems()) {
			List<Fehler> fehlerListe = new ArrayList<>();

			if (config.getBenutzer().isEmpty()) {
				fehlerListe.add(new Fehler(new I18nMeldung(fehlerNichtLeer, new Object[] { I18nKey.KONFIGURATION_BENUTZER })));
			}
			if (config.getConfigname().isEmpty()) {
				fehlerListe.add(new Fehler(new I18nMeldung(fehlerNichtLeer, new Object[] { I18nKey.KONFIGURATION_CONFIGNAME })));
			}

			// Prüfe, ob Konfigname bereits vorhanden
			if (!config.getBenutzer().isEmpty() && !config.getConfigname().isEmpty()) {
				if (!benutzerConfignameMap.containsKey(config.getBenutzer())) {
					List<String> confignamenListe = new ArrayList<>();
					confignamenListe.add(config.getConfigname());
					benutzerConfignameMap.put(config.getBenutzer(), confignamenListe);
				} else {
					if (!benutzerConfignameMap.get(config.getBenutzer()).contains(config.getConfigname())) {
						benutzerConfignameMap.get(config.getBenutzer()).add(config.getConfigname());
					} else {
						fehlerListe.add(new Fehler(new I18nMeldung(fehlerBereitsVorhanden, config.getConfigname(), config.getBenutzer())));
					}
				}
			}

			// A group row gets an error if it carries any login or storage value, a stored
			// certificate included. Only the first three checks apply to such a row.
			if (!CommonHelpers.istNullOderLeer(config.getGruppe())) {
				// bei einer Gruppe dürfen keine weiteren Anmelde- und Ablagewerte gesetzt sein
				if (!CommonHelpers.istNullOderLeer(config.getEinstellungen().getAnmeldung().getBenutzername()) || !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAnmeldung().getKennwort()) || !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAnmeldung().getLabor())
						|| (null != config.getEinstellungen().getAnmeldung().getZertifikat()) && config.getEinstellungen().getAnmeldung().getZertifikat().pruefeObHinterlegt()
						|| !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAblage().getZielpfad()) || !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAblage().getDateiname())
						|| !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAblage().getBatch()) || !CommonHelpers.istNullOderLeer(config.getEinstellungen().getAblage().getExportpfad())) {
					fehlerListe.add(new Fehler(new I18nMeldung(I18nKey.KONFIGURATION_FEHLER_GRUPPE_ANDERE_GESETZT)));
				}
			} else {
				// A non-group row needs a lab. btnOKGeklickt has already tried to fill it before
				// this check runs.
				if (config.getEinstellungen().getAnmeldung().getLabor().isEmpty()) {
					fehlerListe.add(new Fehler(new I18nMeldung(fehlerNichtLeer, new Object[] { I18nKey.KONFIGURATION_LABOR })));
				}

				// The default definition used here decides whether a certificate is required and
				// which authentication applies.
				Labordefinition lab = Datastore.getInstance().getLabordefinitionOderDefault(config.getEinstellungen().getAnmeldung().getLabor());
				if (lab.isZertifikatErforderlich() && !config.getEinstellungen().getAnmeldung().getZertifikat().pruefeObHinterlegt()) {
					// Pflichtzertifikat ist nicht hinterlegt
					fehlerListe.add(new Fehler(new I18nMeldung(fehlerNichtLeer, new Object[] { I18nKey.KONFIGURATION_CERTIFICATE })));
				}

				// A login name is needed only when the lab's authentication is not
				// KENNWORT_MIT_ZERTIFIKAT and no certificate is stored.
				if ((IlabClientLabordefinitionAuthentifizierung.KENNWORT_MIT_ZERTIFIKAT != lab.getAuthentifizierung()) && !config.getEinstellungen().getAnmeldung().getZertifikat().pruefeObHinterlegt() && config.getEinstellungen().getAnmeldung().getBenutzername().isEmpty()) {
					fehlerListe.add(new Fehler(new I18nMeldung(fehlerNichtLeer, new Object[] { I18nKey.KONFIGURATION_LOGINNAME })));
				}
			}

			if (!fehlerListe.isEmpty()) {
				String titel = resources.getString("konfiguration.fehler.titel");
				String kopf = resources.getString("konfiguration.fehler.kopf");
				FehlermeldungDialog.zeigeDialog(titel, kopf, fehlerListe, null, true, owner);
				return false;
			}
		}

		return true;
	}

	@FXML
	void btnOKGeklickt(ActionEvent event) {
		tvKonfiguration.requestFocus();

		entferneWhitespaceAusKonfigurationen();

		// bei Gruppenmitgliedschaft / Lab ID: ggf. einen einzelnen eingeschränkten Eintrag setzen
		for (Config config : tvKonfiguration.getItems()) {
			if (config != null) {
				if (!CommonHelpers.istNullOderLeer(config.getGruppe())) {
					config.getEinstellungen().getAnmeldung().setLabor("");
				} else {
					setzeLabIdAutomatisch(config);
				}
			}
		}

		// Validieren: kein Username/Configname, evtl. ein Labor, ...
		if (!ueberpruefeEintraege()) {
			return;
		}

		List<Entry<Config, Config>> configGeaendertOriginalListe = new ArrayList<>();

		// A removed row produces a (null, original) pair only if it came from the Datastore. Rows
		// that were added and then removed before saving are dropped without trace.
		for (Config cGeloescht : configsGeloescht) {
			Config cOriginal = configGeaendertOriginalMap.get(cGeloescht);
			if (cOriginal != null) {
				configGeaendertOriginalListe.add(new SimpleEntry<>(null, cOriginal));
			}
		}

		// Datenupdate vorbereiten
		List<Config> configsFuerDatenupdates = new ArrayList<>();

		// Every remaining row produces a (copy, original) pair. For new rows the original is null,
		// and the list passed to speichereConfigs carries removals first, then the rows in table
		// order.
		for (Config cGeaendert : tvKonfiguration.getItems()) {
			Config cOriginal = configGeaendertOriginalMap.get(cGeaendert);
			configGeaendertOriginalListe.add(new SimpleEntry<>(cGeaendert, cOriginal));

			// neu hinzugefuegter Eintrag?
			if (null == cOriginal) {
				configsFuerDatenupdates.add(cGeaendert);
				continue;
			}

			// geaenderter Eintrag, relevante Daten geaendert?
			boolean datenupdateDurchfuehren = false;

			ConfigEinstellungenAnmeldung anmeldungGeaendert = cGeaendert.getEinstellungen().getAnmeldung();
			ConfigEinstellungenAnmeldung anmeldungOriginal = cOriginal.getEinstellungen().getAnmeldung();

			// A data update runs only when the lab or the login name differs from the original.
			// Example: a row where only the password changed is stored, but not queued. A null new
			// value never triggers an update.
			if ((null != anmeldungGeaendert.getLabor()) && !anmeldungGeaendert.getLabor().equals(anmeldungOriginal.getLabor())) {
				datenupdateDurchfuehren = true;
			}
			if ((null != anmeldungGeaendert.getBenutzername()) && !anmeldungGeaendert.getBenutzername().equals(anmeldungOriginal.getBenutzername())) {
				datenupdateDurchfuehren = true;
			}

			if (datenupdateDurchfuehren) {
				configsFuerDatenupdates.add(cGeaendert);
			}
		}

		Datastore.getInstance().speichereConfigs(configGeaendertOriginalListe);

		// als EinstellungenGeaendertNachricht an den Datastore melden
		EinstellungenGeaendertNachricht n = new EinstellungenGeaendertNachricht();
		n.setAbrufkonfigurationenGeaendert(true);
		n.setEmpfaenger(new Kommunikationspartner(Kommunikationspartner.Typ.DATASTORE, null));
		GuiNachrichtenEmpfaenger.sendeNachricht(n);

		// Triggers data updates for new rows and for rows whose lab or login name changed, as
		// collected above.
		Main.getInstance().getStartController().getNachrichtenschnittstelle().triggereDatenupdates(configsFuerDatenupdates, true);

		screensController.setScreen(IlabClientScreen.MAIN_SCREEN);
		tvKonfiguration.setEditable(false);

		refresh();
	}

	/**
	 * Fills the lab only when the customization allows exactly one lab ID and the row is not a
	 * group. An existing lab is never overwritten.
	 */
	private void setzeLabIdAutomatisch(Config config) {
		// beim Hinzufuegen oder Speichern (OK) Automatisches Setzen der Labid wenn nicht bereits gesetzt
		if ((CustomizationHelper.getCustomization().getLabIDsEingeschraenkt().size() == 1) && CommonHelpers.istNullOderLeer(config.getGruppe())) {
			ConfigEinstellungenAnmeldung anmeldung = config.getEinstellungen().getAnmeldung();
			if (CommonHelpers.istNullOderLeer(anmeldung.getLabor())) {
				anmeldung.setLabor(CustomizationHelper.getCustomization().getLabIDsEingeschraenkt().get(0));
			}
		}
	}

	/**
	 * Shows the current rows as JSON in an editable text area and takes the text in on Apply.
	 */
	private void miImportExportGeklickt() {
		javafx.scene.control.Dialog<String> jsonDialog = new javafx.scene.control.Dialog<>();
		jsonDialog.initStyle(StageStyle.UTILITY);
		jsonDialog.setTitle("Konfigurationen importieren/exportieren");
		DialogPane dp = new DialogPane();
		jsonDialog.setDialogPane(dp);

		BorderPane bp = new BorderPane();
		dp.setContent(bp);
		TextArea taJson = new TextArea();
		bp.setCenter(taJson);
		// Only Apply returns the text. Cancel yields null, so showAndWait returns empty and
		// nothing is imported.
		jsonDialog.setResultConverter(buttonType -> {
			if (buttonType == ButtonType.APPLY) {
				return taJson.getText();
			}
			return null;
		});
		jsonDialog.setResizable(true);

		// JSON-Daten einspeisen
		taJson.setText(exportiereConfigs());

		ButtonType btLeeren = new ButtonType("Leeren", ButtonBar.ButtonData.LEFT);
		jsonDialog.getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL, btLeeren);

		// ActionEvent "btLeeren" abfangen, Inhalt des TextArea loeschen
		jsonDialog.getDialogPane().lookupButton(btLeeren).addEventFilter(ActionEvent.ACTION, evt -> {
			taJson.clear();
			taJson.requestFocus();
			evt.consume();
		});

		// Applied text goes through importiereConfigs. Empty or invalid JSON leaves the table
		// unchanged and shows a message.
		jsonDialog.showAndWait().ifPresent(this::importiereConfigs);
	}

	@Override
	public void setScreensController(ScreensController screenParent) {
		this.screensController = screenParent;
		// The scene must already be attached to a window when this runs, because every dialog uses
		// this window as owner.
		this.owner = screensController.getScene().getWindow();
	}

	@Override
	public void setStage(Stage stage) {
		// nicht benötigt.
	}

	@Override
	public void onScreenLeft() {
		// do nothing
	}

	@Override
	public void onScreenSet() {
		User user = Datastore.getInstance().getUser();

		// With exactly one allowed lab the lab column is hidden. If that lab uses
		// KENNWORT_MIT_ZERTIFIKAT authentication, the login column is hidden as well.
		if (CustomizationHelper.getCustomization().getLabIDsEingeschraenkt().size() == 1) {
			tcLabor.setVisible(false);

			// Verstecken der Loginname Spalte wenn nötig
			if (IlabClientLabordefinitionAuthentifizierung.KENNWORT_MIT_ZERTIFIKAT == Datastore.getInstance().getLabordefinitionOderDefault(CustomizationHelper.getCustomization().getLabIDsEingeschraenkt().get(0)).getAuthentifizierung()) {
				tcLoginname.setVisible(false);
			}
		}

		btnLoeschen.setDisable(true);
		btnNeu.setDisable(true);
		btnDuplizieren.setDisable(true);
		btnLaden.setDisable(true);
		btnSpeichern.setDisable(true);
		tvKonfiguration.setEditable(false);
		// Bearbeiten is enabled only for users with the LABORANMELDUNGEN_BEARBEITEN right.
		btnBearbeiten.setDisable(!BenutzerverwaltungController.istErlaubt(user, BenutzerverwaltungController.Recht.LABORANMELDUNGEN_BEARBEITEN));

		StartController.zeigeControl(btnLaden, Features.isSupport());
		StartController.zeigeControl(btnSpeichern, Features.isSupport());
		// contextmenu auf TableView nur im Supportmodus
		if (Features.isSupport()) {
			// The context menu item starts disabled, and btnBearbeitenGeklickt enables it together
			// with the other edit controls.
			MenuItem miImportExport = new MenuItem(resources.getString("konfiguration.menue.import.export"));
			miImportExport.setOnAction(event -> {
				miImportExportGeklickt();
			});
			miImportExport.setDisable(true);
			tvKonfiguration.setContextMenu(new ContextMenu(miImportExport));
		} else {
			tvKonfiguration.setContextMenu(null);
		}

		// The copies become the table rows, so edits never touch the Datastore objects until OK
		// hands over the pairs.
		configGeaendertOriginalMap.clear();
		for (Config cOriginal : Datastore.getInstance().getAllConfigs()) {
			// Klone erzeugen, sonst gelangen Aenderungen bereits in die Original-Config.
			Config cKopie = CommonHelpers.kopiereObjekt(cOriginal);

			configGeaendertOriginalMap.put(cKopie, cOriginal);
		}
		final ObservableList<Config> configs = FXCollections.observableArrayList(configGeaendertOriginalMap.keySet());
		tvKonfiguration.setItems(configs);
		refresh();

		aktualisiereAnzahl();
	}

	/**
	 * Uses the singular text only for exactly one row; zero and more use the plural key. The count
	 * is filled in with MessageFormat.
	 */
	private void aktualisiereAnzahl() {
		int anzahl = tvKonfiguration.getItems().size();
		String label;
		if (anzahl == 1) {
			label = MessageFormat.format(resources.getString("konfiguration.label.anzahl.singular"), anzahl);
		} else {
			label = MessageFormat.format(resources.getString("konfiguration.label.anzahl"), anzahl);
		}
		lblAnzahl.setText(label);
	}

	/**
	 * Factory for cells without choice lists; the lists and the Auswahlliste class are left null.
	 */
	public <T> Callback<TableColumn<Config, T>, TableCell<Config, T>> createCellFactory(int editingCellType, int laenge) {
		return new Callback<TableColumn<Config, T>, TableCell<Config, T>>() {
			@Override
			public TableCell<Config, T> call(TableColumn<Config, T> p) {
				return new EditingCell<T>(editingCellType, null, null, null, laenge);
			}
		};
	}

	/**
	 * itemsAlle is the full selection list. itemsOhneLaborPdf is used only for PDF handling cells while editing.
	 */
	public <T> Callback<TableColumn<Config, T>, TableCell<Config, T>> createCellFactory(int editingCellType, ObservableList<Entry<Integer, String>> itemsAlle, ObservableList<Entry<Integer, String>> itemsOhneLaborPdf,
			Class<? extends Auswahlliste> clazz, int laenge) {
		return new Callback<TableColumn<Config, T>, TableCell<Config, T>>() {
			@Override
			public TableCell<Config, T> call(TableColumn<Config, T> p) {
				return new EditingCell<T>(editingCellType, itemsAlle, itemsOhneLaborPdf, clazz, laenge);
			}
		};
	}

	/**
	 * Inner cell class that shares the controller's table, resources, owner and zeileBearbeitet.
	 * The type constant decides which editor createControl builds. The editor stays in parent
	 * while editing and is replaced by plain text afterwards.
	 */
	class EditingCell<T> extends TableCell<Config, T> {
		public static final int TYPE_TEXTFIELD = 1;
		public static final int TYPE_PASSWORDFIELD = 2;
		public static final int TYPE_FILECHOOSER = 3;
		public static final int TYPE_DIRECTORYCHOOSER = 4;
		public static final int TYPE_CHOICEBOX = 5;
		public static final int TYPE_CHECKCOMBOBOX = 6;
		public static final int TYPE_DIRECTORYCHOOSEREXPORT = 7;
		public static final int TYPE_CERTIFICATE = 8;

		/**
		 * Shown for any non-empty password, whatever its length.
		 */
		private static final String PASSWORT_AUSGEBLENDET = "••••••••";

		/**
		 * The editor built by createControl; a new one is created on every startEdit, and it is
		 * null before the first edit.
		 */
		private Parent parent;
		private final int type;
		private final int laenge;
		private final ObservableList<Entry<Integer, String>> olItemsAlle;
		private final ObservableList<Entry<Integer, String>> olItemsOhneLaborPdf;
		private final Class<? extends Auswahlliste> clazz;
		/**
		 * Moving focus back to the table when the selected row changes makes an open editor lose
		 * focus, and its focus listener then commits the value.
		 */
		private final ChangeListener<Config> auswahlGeaendertListener = (observable, oldValue, newValue) -> {
			tvKonfiguration.requestFocus();
		};

		public EditingCell(int type, ObservableList<Entry<Integer, String>> olItemsAlle, ObservableList<Entry<Integer, String>> olItemsOhneLaborPdf, Class<? extends Auswahlliste> clazz, int laenge) {
			this.type = type;
			this.olItemsAlle = olItemsAlle;
			this.olItemsOhneLaborPdf = olItemsOhneLaborPdf;
			this.clazz = clazz;
			this.laenge = laenge;
		}

		@Override
		public void startEdit() {
			if (!isEmpty()) {
				super.startEdit();
				zeileBearbeitet = getTableRow().getIndex();

				// falls die Zelle nicht editierbar ist, kein Eingabe-Control anzeigen
				if (!isEditable()) {
					return; // sofort Rueckkehr, wenn nicht editierbar ist
				}

				createControl();
				setText(null);
				setGraphic(parent);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				tvKonfiguration.getFocusModel().focus(zeileBearbeitet, getTableColumn());
				// Deferred until the editor is in the scene: text is preselected, choice and menu
				// popups open, and the editor is stretched to the cell width and focused.
				Platform.runLater(() -> {
					if (parent instanceof TextInputControl) {
						((TextInputControl)parent).selectAll();
					} else if (parent instanceof EditingCell.FileChooserControl) {
						((FileChooserControl)parent).selectAll();
					} else if (parent instanceof ChoiceBox<?>) {
						((ChoiceBox<?>)parent).show();
					} else if (parent instanceof MenuButton) {
						((MenuButton)parent).show();
					}
					if (parent instanceof Region) {
						// Control auf die volle verfügbare Breite ausdehnen
						((Region)parent).setMaxWidth(Double.MAX_VALUE);
					}
					parent.requestFocus();
				});
			}
		}

		/**
		 * Shows plain text and removes the editor graphic. Password cells show the mask instead of
		 * the real text.
		 */
		private void setzeText(String text) {
			setGraphic(null);
			if (type == TYPE_PASSWORDFIELD) {
				if ((text != null) && (text.length() > 0)) {
					// Text (Passwort) ausgeblendet darstellen (mit Punkten)
					setText(PASSWORT_AUSGEBLENDET);
				} else {
					setText("");
				}
			} else {
				setText(text);
			}
			setContentDisplay(ContentDisplay.TEXT_ONLY);
		}

		@Override
		public void commitEdit(T newValue) {
			// This block is necessary to support commit on losing focus, because the baked-in
			// mechanism sets our editing state to false before we can intercept the loss of focus. The default
			// commitEdit(...) method simply bails if we are not editing...
			if (!isEditing() && !newValue.equals(getItem())) {
				TableView<Config> table = getTableView();
				if (table != null) {
					TableColumn<Config, T> column = getTableColumn();
					CellEditEvent<Config, T> event = new CellEditEvent<>(table, new TablePosition<Config, T>(table, getIndex(), column), TableColumn.editCommitEvent(), newValue);
					Event.fireEvent(column, event);
				}
			}

			// After the commit, the cell goes back to text display.
			super.commitEdit(newValue);
			setContentDisplay(ContentDisplay.TEXT_ONLY);
		}

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			} else {
				if (isEditing()) {
					setText(null);
					setGraphic(parent);
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				} else {
					String text = getString();
					// Choice cells hold the integer key, and the text is the localized value of
					// the matching entry. Every stored key, including 0 for unset, must exist in
					// olItemsAlle.
					if ((type == TYPE_CHOICEBOX) && (getItem() != null)) {
						// Schlüssel (Code) in den Wert (Text) umwandeln
						text = resources.getString(holeAuswahlelementVonId(getItem().toString()).getValue());
					}
					setzeText(text);
					setTooltip(null);
					// Tooltip mit Informationen zum Labor ergänzen
					if (tcLabor.equals(getTableColumn())) {
						String labId = (String) getItem();
						// ToolTip wird ausschließlich eingeblendet, wenn er nicht leer ist
						String labInfos = holeLabInfos(labId);
						if (!labInfos.isEmpty()) {
							setTooltip(new Tooltip(labInfos));
						}
					}

					// Exportpfad ist abhängig von der PDF-Behandlung editierbar
					if (tvKonfiguration.isEditable()) {
						setTextFill(Color.BLACK);
						if (type == TYPE_DIRECTORYCHOOSEREXPORT) {
							setzeEditierbarDirectoryChooserExport();
						}
					} else {
						setTextFill(Color.GRAY); // The text to apply in "greyed out" text
					}

				}
			}
		}

		/**
		 * Das Feld exportpfad ist nur editierbar, wenn pdfbehandlung 4, 6 oder 7 ist. In allen anderen Fällen ist das Feld nicht editierbar.
		 * Wird im updateItem aufgerufen, damit Änderungen der PDF-Behandlung beim Neu-Rendern berücksichtigt werden.
		 */
		private void setzeEditierbarDirectoryChooserExport() {
			// A missing row or a missing PDF handling counts as 0, which keeps the export path
			// locked.
			int pdfbehandlung = 0;
			// gehe direkt über die Tablezeile
			if (null != getTableRow()) {
				Config config = getTableRow().getItem();
				if ((null != config) && (null != config.getEinstellungen()) && (null != config.getEinstellungen().getAblage()) && (null != config.getEinstellungen().getAblage().getPdfbehandlung())) {
					pdfbehandlung = config.getEinstellungen().getAblage().getPdfbehandlung();
				}
			}

			if ((pdfbehandlung != 4) && (pdfbehandlung != 6) && (pdfbehandlung != 7)) {
				setEditable(false);
				setTextFill(Color.GRAY); // The text to apply in "greyed out" text
			} else {
				setEditable(true);
				setTextFill(Color.BLACK);
			}
		}

		/**
		 * Builds lines such as "IP: …" and "URL: … (…)". The IP line appears only when the URL
		 * host is not overridden, and the marker only when the URL is overridden. An unknown lab
		 * ID yields "", so no tooltip is shown.
		 */
		private String holeLabInfos(String labId) {
			String labInfos = "";
			Labordefinition lab = Datastore.getInstance().getLabordefinition(labId);
			if (null != lab) {
				StringBuilder tooltipBuilder = new StringBuilder();

				// IP-Adresse, wenn hinterlegt
				String labIp = lab.getLabIp();
				if (!labIp.isEmpty() && !lab.isLabUrlHostUeberschrieben()) {
					// IP-Adresse ist nur relevant, wenn der Host der Lab-URL nicht überschrieben ist
					tooltipBuilder.append(String.format("IP: %s\n", labIp));
				}
				// URL, wenn nicht leer
				String labUrl = lab.getLabUrl();
				if (!labUrl.isEmpty()) {
					tooltipBuilder.append(String.format("URL: %s", labUrl));
					if (lab.isLabUrlUeberschrieben()) {
						tooltipBuilder.append(String.format(" (%s)", I18nKey.KONFIGURATION_TOOLTIP_URL_UEBERSCHRIEBEN.getMeldung()));
					}
				}

				labInfos = tooltipBuilder.toString();
			}

			return labInfos;
		}

		/**
		 * Linear search of the full list by entry value; returns null when nothing matches.
		 */
		private Entry<Integer, String> holeAuswahlelementVonLokalisiertemText(String string) {
			for (Entry<Integer, String> entry : ermittleObservableList(false)) {
				if (entry.getValue().equals(string)) {
					return entry; // Treffer im Meldungstext
				}
			}

			return null;
		}

		/**
		 * The ID is parsed with Integer.valueOf, so it must be an integer string. The choice
		 * columns always supply one, because their value factories turn null into 0. Returns null
		 * when no key matches.
		 */
		private Entry<Integer, String> holeAuswahlelementVonId(String dateibehandlungsartId) {
			for (Entry<Integer, String> entry : ermittleObservableList(false)) {
				if (entry.getKey().equals(Integer.valueOf(dateibehandlungsartId))) {
					return entry; // Treffer im Schlüssel
				}
			}

			return null;
		}

		/**
		 * For PDF handling choice cells opened for editing, the list without lab PDF is offered
		 * unless the row has a lab whose definition has lab PDF active. Display lookups always use
		 * the full list, so a stored value missing from the restricted list still renders. All
		 * other cells always use olItemsAlle.
		 */
		private ObservableList<Entry<Integer, String>> ermittleObservableList(boolean fuerAuswahlmoeglichkeiten) {
			ObservableList<Entry<Integer, String>> olItems = olItemsAlle;
			// Liste der auswählbaren Elemente (hier: PDF-Behandlungen), abhängig von aktiviertem LaborPdf
			if ((TYPE_CHOICEBOX == type) && PdfBehandlung.class.equals(clazz)) {
				if (fuerAuswahlmoeglichkeiten) {
					// Zelle wird zur Auswahl/Bearbeitung geöffnet
					olItems = olItemsOhneLaborPdf;
					// ermittle Labor, ob LaborPdf aktiviert ist
					TableRow<?> tr = getTableRow();
					if ((null != tr) && (tr.getItem() instanceof Config)) {
						Config config = (Config) tr.getItem();
						if (null != config) {
							ConfigEinstellungen einstellungen = config.getEinstellungen();
							if (null != einstellungen) {
								ConfigEinstellungenAnmeldung anmeldung = einstellungen.getAnmeldung();
								if (null != anmeldung) {
									String labId = anmeldung.getLabor();
									if (!CommonHelpers.istNullOderLeer(labId)) {
										// falls für dieses Lab keine Definition existiert, wird die Default-Definition geliefert
										Labordefinition lab = Datastore.getInstance().getLabordefinitionOderDefault(labId);
										if (lab.isLaborPdfAktiv()) {
											olItems = olItemsAlle;
										}
									}
								}
							}
						}
					}
				} else {
					olItems = olItemsAlle;
				}
			}
			return olItems;
		}

		/**
		 * Reads the value from the current editor. TextField also covers PasswordField, which is a
		 * subclass. A ChoiceBox gives its integer key plus the localized text, and a MenuButton
		 * gives the comma-separated group list. The value is committed first, then shown as text.
		 */
		private void uebernehmeEingaben() {
			T wert = null;
			String text = null;

			if (parent instanceof TextField) {
				wert = (T)((TextField) parent).getText();
			} else if (parent instanceof EditingCell.FileChooserControl) {
				wert = (T)((FileChooserControl) parent).getDateiname();
			} else if (parent instanceof EditingCell.CertificateControl) {
				wert = (T) ((CertificateControl) parent).getDateiname();
			} else if (parent instanceof ChoiceBox<?>) {
				Entry<Integer, String> entry = ((ChoiceBox<Entry<Integer, String>>) parent).getValue();
				wert = (T) entry.getKey();
				// For choice cells the shown text is the localized entry, not the number being
				// committed.
				text = resources.getString(entry.getValue());
			} else if (parent instanceof MenuButton) {
				wert = (T)((MenuButton)parent).getText();
			}
			commitEdit(wert);

			// falls noch kein Text gesetzt wurde: Wert als Text übernehmen
			if ((null == text) && (wert instanceof String)) {
				text = (String)wert;
			}

			setzeText(text);
		}

		/**
		 * Builds the editor for this cell's type, then wires the same commit paths for all types:
		 * Enter, Tab and focus loss. It also makes sure the selection listener is registered once.
		 */
		private void createControl() {
			if (type == TYPE_TEXTFIELD) {
				final TextField tf = new TextField(getString());
				tf.lengthProperty().addListener((observable, oldValue, newValue) -> {
					// Only growth triggers truncation. Example: with laenge 30, pasting 40
					// characters cuts the text to 30, while deleting characters never runs the
					// check.
					if ((newValue.intValue() > oldValue.intValue()) && (tf.getText().length() >= laenge) && (laenge > 0)) {
						// Text hat mindestens die vorgegebene Länge und wurde durch die Eingabe verändert? Dann wird der Text auf länge gekuerzt.
						tf.setText(tf.getText().substring(0, laenge));
					}
				});
				parent = tf;
			} else if (type == TYPE_PASSWORDFIELD) {
				this.parent = new PasswordField();
				((PasswordField) this.parent).setText(getString());
			} else if ((type == TYPE_FILECHOOSER) || (type == TYPE_DIRECTORYCHOOSER) || (type == TYPE_DIRECTORYCHOOSEREXPORT)) {
				// The export path type opens directories as well. A locked export path cell gets a
				// disabled editor.
				parent = new FileChooserControl(null, getString(), (type == TYPE_DIRECTORYCHOOSER) || (type == TYPE_DIRECTORYCHOOSEREXPORT), owner);
				if (!isEditable()) {
					parent.setDisable(true);
				}
			} else if (type == TYPE_CHOICEBOX) {
				// Auswahllisten:
				// Dateibehandlung
				// PdfBehandlung
				ChoiceBox<Entry<Integer, String>> cb = new ChoiceBox<>();
				this.parent = cb;
				// The restricted PDF list may apply here because the cell is opening for editing.
				cb.setItems(ermittleObservableList(true));
				cb.setConverter(new StringConverter<Entry<Integer, String>>() {
					@Override
					public String toString(Entry<Integer, String> object) {
						if (null == object) {
							return "";
						}
						// gebe lokalisierten Text zurueck
						return resources.getString(object.getValue());
					}

					@Override
					public Entry<Integer, String> fromString(String string) {
						return holeAuswahlelementVonLokalisiertemText(string);
					}
				});

				// The current key is preselected before the listener is added, so opening the
				// editor does not commit. After that, every selection change commits at once,
				// without Enter.
				cb.getSelectionModel().select(holeAuswahlelementVonId(getString()));
				cb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					commitEdit((T) newValue.getKey());
				});
			} else if (type == TYPE_CHECKCOMBOBOX) {
				// bisher ausgewählte Config-Namen
				ArrayList<String> configsAusgewaehlt = new ArrayList<>();
				// The stored group string is split into the names that start out ticked.
				if ((getString() != null) && (getString().length() > 0)) {
					for (String configname : getString().split(",")) {
						configsAusgewaehlt.add(configname);
					}
				}

				MenuButton mb = new MenuButton();
				mb.setMnemonicParsing(false);
				// Replaces all default style classes with "rahmenlos".
				mb.getStyleClass().clear();
				mb.getStyleClass().add("rahmenlos");
				// Menu layout: Keine, Alle, a separator, then one check item per candidate name.
				// aktualisiereListe relies on the separator to know where the names start.
				CheckMenuItem cmiKeine = new CheckMenuItem(resources.getString("konfiguration.gruppe.auswahl.keine"));
				CheckMenuItem cmiAlle = new CheckMenuItem(resources.getString("konfiguration.gruppe.auswahl.alle"));
				cmiAlle.setOnAction(event -> {
					cmiAlle.setSelected(true);
					cmiKeine.setSelected(false);
					for (MenuItem mi : mb.getItems()) {
						if ((mi instanceof CheckMenuItem) && (!mi.equals(cmiAlle)) && !mi.equals(cmiKeine)) {
							((CheckMenuItem) mi).setSelected(true);
						}
					}
					aktualisiereListe(mb);
				});
				cmiKeine.setOnAction(event -> {
					cmiKeine.setSelected(true);
					cmiAlle.setSelected(false);
					for (MenuItem mi : mb.getItems()) {
						if ((mi instanceof CheckMenuItem) && (!mi.equals(cmiAlle)) && !mi.equals(cmiKeine)) {
							((CheckMenuItem) mi).setSelected(false);
						}
					}
					aktualisiereListe(mb);
				});
				mb.getItems().add(cmiKeine);
				mb.getItems().add(cmiAlle);
				mb.getItems().add(new SeparatorMenuItem());

				// The candidates are the configs of the same user as this row. The row itself,
				// names already listed, and rows that are groups themselves are left out, so
				// groups cannot be nested.
				String confignameInZeile = "";
				String benutzernameInZeile = "";
				if (getTableRow().getItem() != null) {
					Config configInZeile = getTableRow().getItem();
					confignameInZeile = configInZeile.getConfigname();
					benutzernameInZeile = configInZeile.getBenutzer();
				}

				// alle Configs aus der tv_konfiguration durchgehen
				for (Config config : tvKonfiguration.getItems()) {
					if ((config.getBenutzer() != null) && config.getBenutzer().equals(benutzernameInZeile)) {
						// - nur Configs des Benutzers berücksichtigen
						// - nicht die Config der aktuellen Zeile
						// - nur Configs, die noch nicht bereits in der Liste sind
						// - keine Configs, die selbst eine Gruppe sind

						ArrayList<String> configsInListe = new ArrayList<>();
						for (MenuItem mi : mb.getItems()) {
							if (!mi.equals(cmiAlle) && !mi.equals(cmiKeine)) {
								configsInListe.add(mi.getText());
							}
						}

						if (!config.getConfigname().equals(confignameInZeile) && !configsInListe.contains(config.getConfigname())
								&& ((config.getGruppe() == null) || (config.getGruppe().isEmpty()))) {
							CheckMenuItem cmi = new CheckMenuItem(config.getConfigname());
							cmi.setMnemonicParsing(false);
							cmi.setSelected(configsAusgewaehlt.contains(config.getConfigname()));
							// After a single item is toggled, the Alle and Keine ticks and the
							// button text are recomputed. The menu is then shown again, so more
							// names can be ticked in one go.
							cmi.setOnAction(event -> {
								Platform.runLater(() -> {
									aktualisiereAuswahl(mb, cmiAlle, cmiKeine, null);
									aktualisiereListe(mb);
									mb.show();
								});
							});
							mb.getItems().add(cmi);
						}
					}
				}

				// Only candidates can be ticked, and the text is rebuilt from the ticked items. A
				// stored group "a,x", where x is not a candidate, therefore shows and commits as
				// "a".
				aktualisiereAuswahl(mb, cmiAlle, cmiKeine, configsAusgewaehlt);
				aktualisiereListe(mb);
				parent = mb;
			} else if (type == TYPE_CERTIFICATE) {
				parent = new CertificateControl(getString(), owner);
			}

			// Composite editors route key handling to their inner text field or button. For focus
			// they use a property that is true while any of their parts has focus.
			Control keyPressListenerControl;
			ReadOnlyBooleanProperty focusedProperty;
			if (parent instanceof EditingCell.FileChooserControl) {
				FileChooserControl fc = (FileChooserControl) parent;
				// Choosing a path in the dialog commits at once and refreshes the table. The
				// property only fires when the path differs from the one picked before.
				fc.dateinameAusgewaehltProperty.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
					uebernehmeEingaben();
					tvKonfiguration.refresh();
				});
				keyPressListenerControl = fc.getTextField();
				focusedProperty = fc.customFocusedProperty();
			} else if (parent instanceof EditingCell.CertificateControl) {
				// Tastenereignisse und Fokus über den Button des Zertifikat-Controls
				CertificateControl cc = (CertificateControl) parent;
				keyPressListenerControl = cc.getButton();
				focusedProperty = cc.customFocusedProperty();
			} else {
				keyPressListenerControl = (Control) this.parent;
				focusedProperty = this.parent.focusedProperty();
			}

			if (parent instanceof Control) {
				// Mindestbreite an die Zellbreite anpassen
				Control ctl = (Control) parent;
				// The editor is at least as wide as the cell, minus the graphic gap on both sides.
				ctl.setMinWidth(getWidth() - this.getGraphicTextGap() * 2);
			}

			// Enter commits. Tab commits, then moves focus one cell to the right (Shift+Tab: to
			// the left) and starts editing there, so a row can be filled in by tabbing.
			keyPressListenerControl.setOnKeyPressed(event -> {
				if (event.getCode() == KeyCode.ENTER) {
					uebernehmeEingaben();
					event.consume();
				} else if (event.getCode() == KeyCode.TAB) {
					uebernehmeEingaben();

					TableView<Config> tv = this.getTableView();
					TableViewFocusModel<Config> focusModel = tv.getFocusModel();
					if (event.isShiftDown()) {
						focusModel.focusLeftCell();
					} else {
						focusModel.focusRightCell();
					}
					TablePosition<Config, ?> focusedCell = focusModel.getFocusedCell();
					tv.edit(focusedCell.getRow(), focusedCell.getTableColumn());
					event.consume();
				}
			});

			// Wenn ein Control seinen Eingabefokus verliert, so sollen vorgenommene Aenderungen
			// gespeichert werden
			focusedProperty.addListener((observable, wasFocused, isNowFocused) -> {
				if (!isNowFocused) {
					uebernehmeEingaben();
				}
			});

			// Beim Scrollen den Fokus an die Tabelle zurückgeben.
			Parent tableRowParent = this.getTableRow().getParent();
			// The row may not have a parent yet, so the scroll handler is set only when one
			// exists.
			if (null != tableRowParent) {
				tableRowParent.setOnScroll(e -> tvKonfiguration.requestFocus());
			}

			// bei Wechsel der ausgewählten Zeile den Fokus an die Tabelle zurückgeben; vorher abmelden, damit
			// jede Zelle den Listener nur einmal angemeldet hat, wie oft sie auch bearbeitet wird
			tvKonfiguration.getSelectionModel().selectedItemProperty().removeListener(auswahlGeaendertListener);
			tvKonfiguration.getSelectionModel().selectedItemProperty().addListener(auswahlGeaendertListener);
		}

		/**
		 * Joins the ticked names after the separator, in menu order. Example: b and c ticked gives
		 * "b,c"; none ticked gives "".
		 */
		private void aktualisiereListe(MenuButton mb) {
			StringBuilder listeBuilder = new StringBuilder();
			boolean ignorieren = true; // bis beim Durchlauf der Liste ein "Separator"-Element gefunden wurde
			for (MenuItem mi : mb.getItems()) {
				if (!ignorieren) {
					CheckMenuItem cmi = (CheckMenuItem) mi;
					if (cmi.isSelected()) {
						if (listeBuilder.length() > 0) {
							listeBuilder.append(',');
						}
						listeBuilder.append(cmi.getText());
					}
				} else {
					if (mi instanceof SeparatorMenuItem) {
						ignorieren = false; // ab hier folgen die Config-Einträge
					}
				}
			}
			mb.setText(listeBuilder.toString());
		}

		/**
		 * Ticks the items named in auswahlliste, but never unticks any. It then sets Alle and
		 * Keine to match: Keine when nothing is ticked, Alle when every name is, neither for a
		 * mix. With no candidates, Keine is ticked and Alle is disabled.
		 */
		private void aktualisiereAuswahl(MenuButton mb, CheckMenuItem cmiAlle, CheckMenuItem cmiKeine, List<String> auswahlliste) {
			if (auswahlliste == null) {
				auswahlliste = new ArrayList<String>();
			}
			// prüfe, ob "alle" oder "keine" aktiviert sind und setze Auswahl entsprechend
			boolean allesGewaehlt = true;
			boolean nichtsGewaehlt = true;
			boolean eintraegeVorhanden = false;
			for (MenuItem mi : mb.getItems()) {
				if ((mi instanceof CheckMenuItem) && (!mi.equals(cmiAlle)) && !mi.equals(cmiKeine)) {
					eintraegeVorhanden = true;
					CheckMenuItem cmi = (CheckMenuItem) mi;
					if (auswahlliste.contains(cmi.getText())) {
						cmi.setSelected(true);
					}

					if (cmi.isSelected()) {
						// min. ein Eintrag ist gewaehlt
						nichtsGewaehlt = false;
					} else {
						// min. ein Eintrag ist nicht gewaehlt
						allesGewaehlt = false;
					}
				}
			}

			// Checkbox "Alle" ist nur auswaehlbar, wenn min. ein Eintrag vorhanden ist
			cmiAlle.setDisable(!eintraegeVorhanden);

			// nichts gewaehlt: "Keine" auswaehlen
			if (nichtsGewaehlt) {
				cmiKeine.setSelected(true);
				cmiAlle.setSelected(false);
			} else if (allesGewaehlt) {
				// alles gewaehlt: "Alle" auswaehlen
				cmiAlle.setSelected(true);
				cmiKeine.setSelected(false);
			} else {
				// einzelne Eintraege gewaehlt: "Alle" und "Keine" abwaehlen
				cmiAlle.setSelected(false);
				cmiKeine.setSelected(false);
			}
		}

		/**
		 * Text form of the cell item; "" for null.
		 */
		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}

		/**
		 * Editor made of a text field that holds the path and a "..." button. The button opens a
		 * file or directory chooser starting at the current path, writes the chosen path into the
		 * field and sets dateinameAusgewaehltProperty, which createControl listens to.
		 */
		private class FileChooserControl extends Labeled {
			private final FileChooserControlSkin fccSkin;

			/**
			 * Changes only when a path is picked in the dialog. Typing in the field does not
			 * change it.
			 */
			public StringProperty dateinameAusgewaehltProperty = new SimpleStringProperty();

			public FileChooserControl(String titel, String dateiname, boolean fuerVerzeichnis, Window owner) {
				this.fccSkin = new FileChooserControlSkin(this, dateiname);
				this.setSkin(fccSkin);

				// Button "..." öffnet den Datei- bzw. Verzeichnisauswahldialog
				fccSkin.getBtnDateiauswahl().setOnAction(event -> {
					FileChooser fc = null;
					DirectoryChooser dc = null;
					if (!fuerVerzeichnis) {
						fc = new FileChooser();
					} else {
						dc = new DirectoryChooser();
					}
					if (titel != null) {
						if (fc != null) {
							fc.setTitle(titel);
						} else {
							dc.setTitle(titel);
						}
					}

					// Bisherigen Pfad (absolut oder relativ zum Arbeitsverzeichnis) ermitteln
					// und als Startpunkt des Auswahldialogs verwenden.
					String dateinameVorhanden = fccSkin.getDateiname();
					if (!CommonHelpers.istNullOderLeer(dateinameVorhanden)) {
						File datei = Datastore.ermittleArbeitsverzeichnis(dateinameVorhanden).toFile();
						if (datei.exists()) {
							if (dc != null) {
								if (datei.isDirectory()) {
									dc.setInitialDirectory(datei);
								}
							} else {
								// For files, the chooser starts in the folder of the existing
								// file. Paths that do not exist leave the start folder unset.
								File verzeichnis = datei.getAbsoluteFile().getParentFile();
								if ((null != verzeichnis) && (verzeichnis.isDirectory())) {
									fc.setInitialDirectory(verzeichnis);
								}
							}
						}
					}

					File dateiAusgewaehlt;
					if (fc != null) {
						dateiAusgewaehlt = fc.showOpenDialog(owner);
					} else {
						dateiAusgewaehlt = dc.showDialog(owner);
					}
					if (dateiAusgewaehlt != null) {
						setDateiname(dateiAusgewaehlt.getAbsolutePath());
						dateinameAusgewaehltProperty.setValue(getDateiname());
					}
				});
			}

			/**
			 * Overrides Node.requestFocus, so the focus call in startEdit lands in the text field.
			 */
			public void requestFocus() {
				fccSkin.requestFocus();
			}

			public ReadOnlyBooleanProperty customFocusedProperty() {
				return fccSkin.customFocusedProperty();
			}

			public void setDateiname(String sDateiname) {
				fccSkin.setDateiname(sDateiname);
			}

			public String getDateiname() {
				return fccSkin.getDateiname();
			}

			public void selectAll() {
				fccSkin.selectAll();
			}

			/**
			 * The text field receives the Enter and Tab handling from createControl.
			 */
			public Control getTextField() {
				return fccSkin.getTfDateiname();
			}
		}

		/**
		 * Skin that lays out the text field in the center and the button on the right of a
		 * BorderPane.
		 */
		private class FileChooserControlSkin implements Skin<FileChooserControl> {
			private final BorderPane bpRoot = new BorderPane();
			private final FileChooserControl fileChooserControl;
			private final ReadOnlyBooleanWrapper customFocusedWrapper = new ReadOnlyBooleanWrapper(false);
			private final TextField tfDateiname;
			private final Button btnDateiauswahl;

			public FileChooserControlSkin(FileChooserControl fileChooserControl, String sDateiname) {
				this.fileChooserControl = fileChooserControl;
				tfDateiname = new TextField(sDateiname);
				btnDateiauswahl = new Button("...");
				bpRoot.setCenter(tfDateiname);
				bpRoot.setRight(btnDateiauswahl);

				// True while either the text field or the button has focus.
				customFocusedWrapper.bind(tfDateiname.focusedProperty().or(btnDateiauswahl.focusedProperty()));
			}

			@Override
			public FileChooserControl getSkinnable() {
				return fileChooserControl;
			}

			@Override
			public Node getNode() {
				return bpRoot;
			}

			@Override
			public void dispose() {
				// nichts freizugeben
			}

			public Button getBtnDateiauswahl() {
				return btnDateiauswahl;
			}

			public TextField getTfDateiname() {
				return tfDateiname;
			}

			public String getDateiname() {
				return tfDateiname.getText();
			}

			public void requestFocus() {
				tfDateiname.requestFocus();
			}

			public void selectAll() {
				tfDateiname.selectAll();
			}

			public void setDateiname(String sDateiname) {
				tfDateiname.setText(sDateiname);
			}

			public ReadOnlyBooleanProperty customFocusedProperty() {
				return customFocusedWrapper.getReadOnlyProperty();
			}
		}

		/**
		 * Editor for the certificate column: a label with the file name and a "..." button that
		 * opens the certificate dialog. The row's Config is captured when the control is built.
		 */
		private class CertificateControl extends Labeled {
			private final CertificateControlSkin ccSkin;

			public CertificateControl(String dateiname, Window owner) {
				Config config = getTableRow().getItem();

				this.ccSkin = new CertificateControlSkin(this, dateiname);
				this.setSkin(ccSkin);

				ccSkin.getBtnDialog().setOnAction(event -> {
					if (null == config) {
						return; // "kann nicht passieren"
					}

					// Anmeldeeinstellungen ermitteln
					ConfigEinstellungenAnmeldung einstellungenAnmeldung = config.getEinstellungen().getAnmeldung();

					// Zertifikat-Einstellungen ermitteln
					ConfigEinstellungenAnmeldungZertifikat zertifikat = einstellungenAnmeldung.getZertifikat();
					// A missing certificate object is created and attached to the row before the
					// dialog opens, so the dialog always has an object to edit.
					if (null == zertifikat) {
						// bisher noch nirgends hinterlegt
						zertifikat = new ConfigEinstellungenAnmeldungZertifikat();
						einstellungenAnmeldung.setZertifikat(zertifikat);
					}

					// Zertifikat-Dialog arbeitet dann direkt mit dem Original
					ZertifikatDialogController.zeigeDialogUndWarte(owner, zertifikat, config.getConfigname());

					// Detailanzeige ggf. aktualisieren
					tvKonfiguration.refresh();
				});
			}

			public void requestFocus() {
				ccSkin.requestFocus();
			}

			public ReadOnlyBooleanProperty customFocusedProperty() {
				return ccSkin.customFocusedProperty();
			}

			/**
			 * The label text is set once, when the control is built.
			 */
			public String getDateiname() {
				return ccSkin.getDateiname();
			}

			public Control getButton() {
				return ccSkin.getBtnDialog();
			}
		}

		/**
		 * Skin that puts the label center-left and the button on the right. Focus is tracked on
		 * the button only.
		 */
		private class CertificateControlSkin implements Skin<CertificateControl> {
			private final BorderPane bpRoot = new BorderPane();
			private final CertificateControl certificateControl;
			private final Label lblDateiname;
			private final Button btnDialog;

			public CertificateControlSkin(CertificateControl certificateControl, String dateiname) {
				this.certificateControl = certificateControl;
				this.lblDateiname = new Label(dateiname);
				this.btnDialog = new Button("...");
				this.bpRoot.setCenter(lblDateiname);
				BorderPane.setAlignment(lblDateiname, Pos.CENTER_LEFT);
				this.bpRoot.setRight(btnDialog);
			}

			@Override
			public CertificateControl getSkinnable() {
				return certificateControl;
			}

			@Override
			public Node getNode() {
				return bpRoot;
			}

			@Override
			public void dispose() {
				// nichts freizugeben
			}

			public Button getBtnDialog() {
				return btnDialog;
			}

			public String getDateiname() {
				return lblDateiname.getText();
			}

			public void requestFocus() {
				btnDialog.requestFocus();
			}

			public ReadOnlyBooleanProperty customFocusedProperty() {
				return btnDialog.focusedProperty();
			}
		}
	}
}
