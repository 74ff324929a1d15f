package de.braroria.ilabclient.javafx;

import de.braroria.ilabclient.javafx.customization.CustomizationHelper;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenInstallation;
import de.braroria.ilabclient.javafx.datenstrukturen.einstellungen.EinstellungenLokal;
import de.braroria.ilabclient.javafx.tools.helpers.Helpers;
import de.braroria.ilabclient.javafx.tools.helpers.VerschluesselungHelper;
import de.braroria.ilabcommon.tools.CommonHelpers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Datastore {

	private static final Logger LOG = LogManager.getLogger();

	private static final String EINSTELLUNGEN_INSTALLATION_DATEINAME = CustomizationHelper.getCustomization().getAnwendungsnameFuerDateisystem() + "-installation.json";

	private static EinstellungenLokal einstellungenLokal;
	private static EinstellungenInstallation einstellungenInstallation;

	// placeholder key material
	public static final byte[] CREDENTIAL_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


	public void bereinigeJavaVerzeichnisVerwendet(int dbEintraegeLoeschenNachTagen, List<String> verzeichnisseVorhanden) throws SQLException {

		String verzeichnislisteSql = "";
		if (!verzeichnisseVorhanden.isEmpty()) {
			// The placeholder list is only built for a non-empty list, since "NOT IN ()" is
			// invalid SQL. With no directories given, every entry older than the cutoff is
			// deleted.
			verzeichnislisteSql = String.format(" AND %s NOT IN (%s)", "VERZEICHNIS",
					String.join(",", Collections.nCopies(verzeichnisseVorhanden.size(), "?")));
		}

		try (Connection con = getNewILabDBConnection();
		     PreparedStatement pstmt = con.prepareStatement(String.format("DELETE FROM %s WHERE %s<?%s", "JAVAVERZEICHNIS", "VERWENDET", verzeichnislisteSql))) {

			// Parameter 1 is always the cutoff. Directory values follow from 2 onward, in the same
			// order as the placeholders.
			int index = 0;
			index++;
			// With 30 days, rows whose VERWENDET lies more than 30 days before now are deleted.
			pstmt.setTimestamp(index, Timestamp.from(Instant.now().minus(dbEintraegeLoeschenNachTagen, ChronoUnit.DAYS)));
			if (!verzeichnislisteSql.isEmpty()) {
				for (String verzeichnisVorhanden : verzeichnisseVorhanden) {
					index++;
					pstmt.setString(index, verzeichnisVorhanden);
				}
			}
			pstmt.executeUpdate();
		}
	}

	public static byte[] verschluesseleCredential(final String inhalt, final int configId, final String typ) {
		// The password combines the encoded key, configId and typ. Decryption only works with the
		// same configId and typ.
		return VerschluesselungHelper.verschluesseleString(inhalt, Base64.getEncoder().encodeToString(CREDENTIAL_KEY) + configId + typ);
	}

	public static byte[] entschluesseleCredential(final byte[] inhalt, final int configId, final String typ) {
		return VerschluesselungHelper.entschluesseleBytes(inhalt, Base64.getEncoder().encodeToString(CREDENTIAL_KEY) + configId + typ);
	}


	private Path ermittleIlabDbInitPfad() {
		// A "db/ilabdb_init.dat" beside the process's current directory takes precedence over the
		// configured database directory.
		Path pfadDefault = Paths.get("db").resolve("ilabdb_init.dat");
		if (Files.exists(pfadDefault))
			return pfadDefault;
		return ermittleDatenbankverzeichnis().resolve("ilabdb_init.dat");
	}

	public static Path ermittleDatenbankverzeichnis() {
		if (null == einstellungenLokal) {
			ladeEinstellungenLokal();
		}
		// A null or blank setting falls back to "db", resolved against the working directory.
		String databasePath = CommonHelpers.defaultwertWennNullOderWhitespace(einstellungenLokal.getDatabasePath(), "db").trim(); // default = ./db
		return ermittleArbeitsverzeichnis(databasePath);
	}


	public static Path ermittleTempverzeichnis() {
		return ermittleArbeitsverzeichnis("temp");
	}

	/**
	 * @return Das Arbeitsverzeichnis der Anwendung
	 */
	public static Path ermittleArbeitsverzeichnis() {
		return ermittleArbeitsverzeichnis((Path) null);
	}

	/**
	 * @param relativerOderAbsoluterPfad Relativer oder absoluter Pfad zu ermittelnden Pfad
	 * @return Pfad kombiniert aus Arbeitsverzeichnis und relativem oder absolutem Pfad
	 */
	public static Path ermittleArbeitsverzeichnis(@Nullable String relativerOderAbsoluterPfad) {
		return ermittleArbeitsverzeichnis(CommonHelpers.istNullOderLeer(relativerOderAbsoluterPfad) ? null : Paths.get(relativerOderAbsoluterPfad));
	}

	/**
	 * @param relativerOderAbsoluterPfad Relativer oder absoluter Pfad zu ermittelnden Pfad
	 * @return Pfad kombiniert aus Arbeitsverzeichnis und relativem oder absolutem Pfad
	 */
	public static Path ermittleArbeitsverzeichnis(@Nullable Path relativerOderAbsoluterPfad) {

		if (null == einstellungenInstallation) {
			ladeEinstellungenInstallation();
		}

		Path arbeitsverzeichnis = Paths.get("."); // default
		String workingDirectory = einstellungenInstallation.getWorkingDirectory();
		if (!CommonHelpers.istNullOderWhitespace(workingDirectory)) {
			arbeitsverzeichnis = Paths.get(workingDirectory.trim());
		}

		if (null != relativerOderAbsoluterPfad) {
			if (relativerOderAbsoluterPfad.isAbsolute()) {
				// An absolute path replaces the working directory entirely.
				arbeitsverzeichnis = relativerOderAbsoluterPfad;
			} else {
				arbeitsverzeichnis = arbeitsverzeichnis.resolve(relativerOderAbsoluterPfad);
			}
		}

		arbeitsverzeichnis = arbeitsverzeichnis.normalize(); // den Pfad normalisieren, um nacheinander folgende . und ../ zu entfernen
		// Normalizing "." yields an empty path, so it is mapped back to "." for callers.
		if (Paths.get("").equals(arbeitsverzeichnis)) {
			arbeitsverzeichnis = Paths.get(".");
		}

		return arbeitsverzeichnis;
	}


	private static void ladeEinstellungenInstallation() {

		// Looked up relative to the process's current directory, because this file defines the
		// working directory itself.
		Path einstellungenInstallationDatei = Paths.get(EINSTELLUNGEN_INSTALLATION_DATEINAME);
		if (Files.exists(einstellungenInstallationDatei)) {
			// Installationseinstellungen laden
			try {
				einstellungenInstallation = EinstellungenInstallation.vonJson(Helpers.fileReadAllText(einstellungenInstallationDatei.toString()));
			} catch (Exception e) {
				// A malformed file is only logged; defaults apply, so the working directory
				// becomes ".".
				einstellungenInstallation = new EinstellungenInstallation();
				LOG.error(e);
			}
		} else {
			einstellungenInstallation = new EinstellungenInstallation();
		}
	}
}
