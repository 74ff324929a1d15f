/*
 * Produces a PDF for a lab report, either by taking a PDF already embedded in the report data or
 * by rendering XSL-FO through Apache FOP. fuehreKonvertierungDurch first fills the placeholders in
 * the fop.xconf template. When embedded PDFs are preferred or required, it parses the LDT text as
 * LDT3 or as the older line format and runs one of the two ermittleEingebettetePdf overloads. Only
 * when nothing is found, and embedded-only mode is off, does it render the bytes from
 * transformiereXml, loading FOP's resources through the inherited URI resolver. The public static
 * ermittleEingebettetePdf lets callers run the same search without an instance. In file-system
 * mode the result is written to disk and a one-byte array is returned.
 */
package de.braroria.ilabcommon.befunddarstellung;

import de.braroria.ilabcommon.befunddarstellung.ausnahme.BefunddarstellungAusnahme;
import de.braroria.ilabcommon.tools.CommonHelpers;
import de.braroria.ilabcommon.tools.RessourceHelper;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014Datenpaket;
import de.braroria.ilabcommon.tools.ldt1014.Ldt1014Satz;
import de.braroria.ilabcommon.tools.ldt30.LdtAbschnitt;
import de.braroria.ilabcommon.tools.ldt30.LdtDatenpaket;
import de.braroria.ilabcommon.tools.ldt30.LdtObjekt;
import de.braroria.ilabcommon.tools.ldt30.LdtSatz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.configuration.DefaultConfigurationBuilder;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.model.EventSeverity;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Klasse zur Befunddarstellung im Ausgabeformat PDF
 */
public class PdfDarstellung extends Befunddarstellung {
    private static final Logger LOG = LoggerFactory.getLogger(PdfDarstellung.class);

    /**
     * Evaluates to "ILABINFOPDF=", the prefix that marks a Base64 PDF inside a 9901 field of the
     * older LDT format.
     */
    private static final String ILABINFO_LDT2_PDF_PREFIX = String.format("ILABINFO%s=", "PDF");
    
    /**
     * Placeholders in the fop.xconf text, replaced by plain string substitution; if the template
     * lacks one, the matching replace call changes nothing.
     */
    private static final String MUSTER_FONTS_PFAD = "%FONTS_PFAD%";
    private static final String MUSTER_PDF_A_MODE = "%PDF_A_MODE%";
    private static final String MUSTER_PDF_VERSION = "%PDF_VERSION%";
    private static final String MUSTER_ACCESSIBILITY = "%ACCESSIBILITY%";

    /**
     * Führt die Konvertierung durch
     *
     * @return Befunddarstellung in Ausgabeformat als byte-Array
     * @throws BefunddarstellungAusnahme Ausnahmesituation bei Ausführung
     */
    @Override
    public byte[] fuehreKonvertierungDurch() throws BefunddarstellungAusnahme {
        // A configured font path becomes a recursive directory element in the FOP configuration.
        // It is trimmed and XML-escaped because it is pasted into XML text.
        String tmpFontsPfad = getTmpFontsPfad();
        String eintragFontsPfad = "";
        if (!CommonHelpers.istNullOderLeer(tmpFontsPfad)) {
            eintragFontsPfad = "<directory recursive=\"true\">" + CommonHelpers.escapeXml(tmpFontsPfad.trim()) + "</directory>";
            // Verzeichnis prüfen bzw. erzeugen
            Path tmpFontsPfadPath = Paths.get(tmpFontsPfad.trim());
            // A missing font directory is created, and a failure is only logged, so rendering
            // continues without that directory.
            if (!Files.isDirectory(tmpFontsPfadPath)) {
                try {
                    Files.createDirectories(tmpFontsPfadPath);
                } catch (IOException e) {
                    LOG.warn("Fehler beim Erstellen des temporären Verzeichnis für Schriftarten: " + tmpFontsPfad, e);
                }
            }
        }

        String eintragPdfAMode = "";
        String eintragPdfVersion = "";
        String eintragAccessibility = "";
        // The three PDF/A entries are set together (PDF/A-2a, version 1.7, accessibility).
        // Otherwise the placeholders become empty strings and FOP keeps its own defaults.
        if (isPdfA()) {
            eintragPdfAMode = "<pdf-a-mode>PDF/A-2a</pdf-a-mode>";
            eintragPdfVersion = "<version>1.7</version>";
            eintragAccessibility = "<accessibility>true</accessibility>";
        }
        
        String config;
        try {
            // A template that cannot be read aborts the whole conversion, before any search or
            // rendering.
            byte[] ressourceBytes = RessourceHelper.ladeRessource(PdfDarstellung.class, "resources/fop.xconf");
            config = new String(ressourceBytes, StandardCharsets.UTF_8)
                    .replace(MUSTER_FONTS_PFAD, eintragFontsPfad)
                    .replace(MUSTER_PDF_A_MODE, eintragPdfAMode)
                    .replace(MUSTER_PDF_VERSION, eintragPdfVersion)
                    .replace(MUSTER_ACCESSIBILITY, eintragAccessibility);
        } catch (URISyntaxException | IOException exception) {
            throw new BefunddarstellungAusnahme("Fehler beim Einlesen der Konfigurationsdatei", exception);
        }

        // Stays null until a PDF is found or rendered, and the branches below test exactly that.
        byte[] ausgabeBytes = null;
        // Either flag starts the embedded-PDF search; the difference between the two flags only
        // matters when nothing is found.
        if (isEingebettetePdfBevorzugen() || isNurEingebettetePdfVerwenden()) {
            // eingebettetes PDF in den Befunddaten suchen
            String ldt = getLdt();
            if (!CommonHelpers.istNullOderLeer(ldt)) {
                // Any version string not starting with "LDT3" is treated as the older line-based
                // format.
                if (CommonHelpers.ermittleLDTVersion(ldt).startsWith("LDT3")) {
                    // The parsed packet is kept in an inherited field as a side effect, so it
                    // stays available on the instance after the search.
                    ldt3DatenpaketAusPdfSuche = erstelleLdt3Datenpaket(ldt);
                    byte[] eingebettetePdfBytes = ermittleEingebettetePdf(ldt3DatenpaketAusPdfSuche).orElse(null);
                    // An empty decoded array counts as not found, so rendering still takes place.
                    if (!CommonHelpers.istNullOderLeer(eingebettetePdfBytes)) {
                        ausgabeBytes = eingebettetePdfBytes;
                    }
                } else {
                    // Unlike the static entry point, which passes null, this call passes the
                    // instance's field overrides into the parse.
                    ldt2DatenpaketAusPdfSuche = erstelleLdt2Datenpaket(trenneLdtZeilen(ldt), getFelderUeberschreiben());
                    byte[] eingebettetePdfBytes = ermittleEingebettetePdf(ldt2DatenpaketAusPdfSuche).orElse(null);
                    if (!CommonHelpers.istNullOderLeer(eingebettetePdfBytes)) {
                        ausgabeBytes = eingebettetePdfBytes;
                    }
                }
            }
        }

        if (null == ausgabeBytes) {
            // In embedded-only mode a missing PDF yields an empty array rather than an exception,
            // and the file-system step below is skipped.
            if (isNurEingebettetePdfVerwenden()) {
                // sonst waere hier schon ein Ergebnis entstanden
                return new byte[0];
            }

            // Produces the XSL-FO document that FOP renders into PDF.
            byte[] xmlfoBytes = transformiereXml(true);

            // The configuration text is turned back into UTF-8 bytes because the configuration
            // builder reads from a stream.
            try (InputStream konfigurationStream = new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
                 ByteArrayOutputStream ausgabeStream = new ByteArrayOutputStream()) {

                // um einen Resolver zu haben, der erkennt, dass die
                // Ressourcen im Bytearrayformat gebraucht werden
                ResourceResolver resourceResolver = new ResourceResolver() {
                    @Override
                    public Resource getResource(URI uri) throws IOException {
                        // Every resource FOP requests is fetched through the inherited URI
                        // resolver, so images and similar files come from the same source as the
                        // stylesheet data.
                        URIResolver uriResolver = getUriResolver();
                        try {
                            // Ausgabeformat fuer spezielle Entpack-Verarbeitung
                            // setzen
                            String href = uri.toString();
                            // Inserts ";ausgabeformat=binaer" before the query, else before the
                            // fragment, else at the end. Example: "bild.png?x=1" becomes
                            // "bild.png;ausgabeformat=binaer?x=1", "a#f" becomes
                            // "a;ausgabeformat=binaer#f", and "logo" becomes
                            // "logo;ausgabeformat=binaer". If both '?' and '#' occur, the position
                            // of '?' is used. A URI that already carries the parameter is left
                            // alone.
                            if (!href.contains(";ausgabeformat=")) {
                                // Parameter vor Query bzw. Fragment einfügen
                                int indexQuery = href.indexOf('?');
                                int indexFragment = href.indexOf('#');
                                int pos = href.length();
                                if (indexQuery > -1) {
                                    pos = indexQuery;
                                } else if (indexFragment > -1) {
                                    pos = indexFragment;
                                }
                                StringBuilder buffer = new StringBuilder(href);
                                buffer.insert(pos, ";ausgabeformat=binaer");
                                href = buffer.toString();
                            }
                            // The href is already absolute for FOP, so an empty base is passed.
                            Source source = uriResolver.resolve(href, "");
                            // A byte stream is handed to FOP directly. A character reader is
                            // copied into bytes as UTF-8 first, because a Resource needs an
                            // InputStream.
                            if (source instanceof StreamSource) {
                                StreamSource streamSource = (StreamSource) source;
                                InputStream is = streamSource.getInputStream();
                                if (null != is) {
                                    return new Resource(is);
                                }
                                try (Reader reader = streamSource.getReader()) {
                                    if (null != reader) {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        IOUtils.copy(reader, baos, StandardCharsets.UTF_8);
                                        return new Resource(new ByteArrayInputStream(baos.toByteArray()));
                                    }
                                }
                            }
                        } catch (TransformerException transformerException) {
                            // Wrapped because getResource may only throw IOException.
                            throw new IOException(transformerException);
                        }
                        // A source that is not a StreamSource, or one with neither stream nor
                        // reader, yields an empty resource instead of an error.
                        return new Resource(new ByteArrayInputStream(new byte[0]));
                    }

                    @Override
                    public OutputStream getOutputStream(URI uri) throws IOException {
                        return null;
                    }
                };

                // Relative URIs in the FO document are resolved against the current working
                // directory before they reach the resolver above.
                FopFactoryBuilder builder = new FopFactoryBuilder(new File(".").toURI(), resourceResolver);
                DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
                Configuration cfg = cfgBuilder.build(konfigurationStream);

                builder.setConfiguration(cfg);

                FopFactory fopFactory = builder.build();

                FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
                // Logging of FOP events only applies to iLab clients. INFO is logged only in
                // develop mode; WARN, ERROR and FATAL are logged in develop or debug mode. Each
                // distinct warning text is logged once per conversion, tracked by the set, which
                // lives only for this call.
                if (isFuerIlabClient()) {
                    boolean develop = isDevelop();
                    boolean debug = isDebug();
                    boolean keinLogging = !develop && !debug;
                    Set<String> warnungenGezeigt = new HashSet<>();
                    // Ausgabe im Develop- bzw. Debugmodus ins Log schreiben
                    foUserAgent.getEventBroadcaster().addEventListener(event -> {
                        // The listener is registered even when both modes are off, but then it
                        // returns at once, and this also silences the unknown-severity branch.
                        if (keinLogging) {
                            return;
                        }
                        EventSeverity severity = event.getSeverity();
                        String msg = EventFormatter.format(event);
                        if (EventSeverity.INFO.equals(severity)) {
                            if (develop) {
                                LOG.info(msg);
                            }
                        } else if (EventSeverity.WARN.equals(severity)) {
                            // jede Warnung nur einmal ausgeben
                            if ((develop || debug) && !warnungenGezeigt.contains(msg)) {
                                warnungenGezeigt.add(msg);
                                LOG.warn(msg);
                            }
                        } else if (EventSeverity.ERROR.equals(severity)) {
                            if (develop || debug) {
                                LOG.error(msg);
                            }
                        } else if (EventSeverity.FATAL.equals(severity)) {
                            // im Debug- und im Developmodus in die Logdatei schreiben
                            if (develop || debug) {
                                LOG.error(msg);
                            }
                        } else {
                            LOG.error("unbekannter Schweregrad (" + severity + "): " + msg);
                        }
                    });
                }
                // The Fop object writes its PDF output into ausgabeStream as it receives SAX
                // events.
                Fop fop = fopFactory.newFop("application/pdf", foUserAgent, ausgabeStream);

                // newTransformer without a stylesheet gives an identity transform. It only feeds
                // the FO bytes as SAX events into FOP's handler, which performs the rendering.
                TransformerFactory factory = new TransformerFactoryImpl();
                Transformer transformer = factory.newTransformer();
                Source quelle = new StreamSource(new ByteArrayInputStream(xmlfoBytes));
                Result ziel = new SAXResult(fop.getDefaultHandler());
                transformer.transform(quelle, ziel);

                // The stream is read only after transform has returned, once FOP has finished the
                // document.
                ausgabeBytes = ausgabeStream.toByteArray();

            } catch (ConfigurationException | SAXException | TransformerException | IOException exception) {
                // Configuration, parse, transform and I/O failures all surface as the same
                // exception type, with the cause kept.
                throw new BefunddarstellungAusnahme(exception);
            }
        }

        // In file-system mode the list of written files is stored on both the success and the
        // failure path. On failure it is empty, and it is stored before the exception is thrown.
        // The caller then gets a one-byte array instead of the PDF.
        if (BefunddarstellungFactory.Ausgabeart.DATEISYSTEM == getAusgabeart()) {
            File ausgabedatei = new File(getPfadDateiname());
            List<File> geschriebeneDateien = new ArrayList<>();
            try {
                Files.write(ausgabedatei.toPath(), ausgabeBytes);
                // es wurde erfolgreich geschrieben
                geschriebeneDateien.add(ausgabedatei);
            } catch (IOException ioException) {
                // erfolgreich geschriebene Dateien in jedem Fall speichern
                setGeschriebeneDateien(geschriebeneDateien);
                // Fehler erst jetzt auswerfen
                throw new BefunddarstellungAusnahme(ioException);
            }
            // erfolgreich geschriebene Dateien in jedem Fall speichern
            setGeschriebeneDateien(geschriebeneDateien);
            // Ergebnis fuer Dateibetrieb: 1 Byte
            ausgabeBytes = new byte[1];
        }

        return ausgabeBytes;
    }

    /**
     * Ermittelt das im Befundbericht eingebettete PDF-Dokument des iLab-Skripts und wenn es dieses nicht enthält, ein
     * PDF-Dokument aus den Anhangsinformationen des Befundberichts.
     *
     * @param ldt Befunddaten (LDT oder GDT)
     * @return Optional mit PDF-Dokument als byte[] oder Optional.empty(), falls kein einbettetes PDF-Dokument existiert
     */
    public static Optional<byte[]> ermittleEingebettetePdf(String ldt) {
        // Works without an instance: nothing is stored in fields, and the older format is parsed
        // without field overrides.
        if (CommonHelpers.istNullOderLeer(ldt)) {
            return Optional.empty();
        }
        if (CommonHelpers.ermittleLDTVersion(ldt).startsWith("LDT3")) {
            LdtDatenpaket ldtDatenpaket = erstelleLdt3Datenpaket(ldt);
            return ermittleEingebettetePdf(ldtDatenpaket);
        }
        Ldt1014Datenpaket ldtDatenpaket = erstelleLdt2Datenpaket(trenneLdtZeilen(ldt), null);
        return ermittleEingebettetePdf(ldtDatenpaket);
    }

    /**
     * Ermittelt das im Befundbericht eingebettete PDF-Dokument des iLab-Skripts und wenn es dieses nicht enthält, ein
     * PDF-Dokument aus den Anhangsinformationen des Befundberichts.
     *
     * @param ldtDatenpaket Befunddaten (LDT)
     * @return Optional mit PDF-Dokument als byte[] oder Optional.empty(), falls kein einbettetes PDF-Dokument existiert
     */
    private static Optional<byte[]> ermittleEingebettetePdf(LdtDatenpaket ldtDatenpaket) {
        // Only the first record of type 8205 is searched, because of the break after it. The order
        // is: the ILABINFO PDF, then attachments of document type 100, then attachments of any
        // type. Each type is searched in the record itself, then in its first 8135 object, then in
        // that object's 8160–8163 and 8248 result objects. Example: if the only attachment is a
        // PDF of type 200, the "100" pass finds nothing and the "" pass returns it.
        if (null == ldtDatenpaket) {
            return Optional.empty();
        }

        Optional<byte[]> pdfBytes;

        for (LdtSatz satz : ldtDatenpaket.getLdtSaetze()) {
            if (!"8205".equals(satz.getSatzart())) {
                // nur 8205-Satz benutzen
                continue;
            }
            // iLab-Script-PDF
            pdfBytes = ermittleIlabinfoPdf(satz);
            if (pdfBytes.isPresent()) {
                return pdfBytes;
            }
            // zuerst Dokumententyp 100, danach beliebiger Dokumententyp;
            // gesucht wird direkt im Satz, im 8135-Block und in dessen
            // Untersuchungsergebnissen
            for (String dokumententyp : Arrays.asList("100", "")) {
                pdfBytes = ermittleEingebettetePdfAusAnhang(satz, dokumententyp);
                if (pdfBytes.isPresent()) {
                    return pdfBytes;
                }
                LdtObjekt oLaborergebnisbericht = satz.holeErstesObjekt("8135");
                if (null != oLaborergebnisbericht) {
                    pdfBytes = ermittleEingebettetePdfAusAnhang(oLaborergebnisbericht, dokumententyp);
                    if (pdfBytes.isPresent()) {
                        return pdfBytes;
                    }
                    for (LdtObjekt oUntersuchungsergebnis : oLaborergebnisbericht
                            .holeObjekteInGemischterReihenfolge("8160",
                                    "8161",
                                    "8162",
                                    "8163",
                                    "8248")) {
                        pdfBytes = ermittleEingebettetePdfAusAnhang(oUntersuchungsergebnis, dokumententyp);
                        if (pdfBytes.isPresent()) {
                            return pdfBytes;
                        }
                    }
                }
            }
            // Ends the search after the first 8205 record, even when it held no PDF.
            break;
        }

        return Optional.empty();
    }

    /**
     * Each 8167 object counts only if the first line of its 3564 content equals the ILABINFO
     * marker; otherwise that object is skipped. The first later line that starts with "pdf=" and
     * has text after it is Base64-decoded and returned. An invalid Base64 string makes the decoder
     * throw IllegalArgumentException, which propagates to the caller.
     */
    private static Optional<byte[]> ermittleIlabinfoPdf(LdtSatz satz) {
        final String anfang = "pdf=";
        // ILABINFO-Block suchen
        for (LdtObjekt oZusaetzlicheInformationen : satz.holeObjekte("8167")) {
            List<String> zeilen = oZusaetzlicheInformationen.holeFeldinhalt("3564");
            boolean ersteZeile = true;
            for (String zeile : zeilen) {
                if (ersteZeile) {
                    if (!"~*~ILABINFO~*~".equals(zeile)) {
                        break;
                    }
                    ersteZeile = false;
                    continue;
                }
                if (zeile.startsWith(anfang) && zeile.length() > anfang.length()) {
                    String pdfBase64 = zeile.substring(anfang.length());
                    return Optional.of(Base64.getDecoder().decode(pdfBase64));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Checks 8110 attachments whose 6303 value is "PDF", ignoring case. An empty document type
     * accepts any attachment; otherwise the type must equal the 9970 value. The 6329 lines of the
     * 8242 object are joined before decoding because the Base64 text is spread over several
     * fields. An empty join moves on to the next attachment.
     */
    private static Optional<byte[]> ermittleEingebettetePdfAusAnhang(LdtAbschnitt ldtAbschnitt, String dokumententyp) {
        // LDT- bzw. GDT-Anhang suchen
        for (LdtObjekt oAnhang : ldtAbschnitt.holeObjekte("8110")) {
            if ("PDF".equalsIgnoreCase(oAnhang.holeErstenFeldinhalt("6303"))
                    && (CommonHelpers.istNullOderLeer(dokumententyp) || dokumententyp.equals(oAnhang.holeErstenFeldinhalt("9970")))) {
                LdtObjekt oBase64KodierteAnlage = oAnhang.holeErstesObjekt("8242");
                if (null != oBase64KodierteAnlage) {
                    StringBuilder base64Builder = new StringBuilder();
                    for (String base64Zeile : oBase64KodierteAnlage.holeFeldinhalt("6329")) {
                        base64Builder.append(base64Zeile);
                    }
                    if (base64Builder.length() > 0) {
                        return Optional.of(Base64.getDecoder().decode(base64Builder.toString()));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Only the first record with record type 8201 to 8204 is examined, because of the break. In
     * it, the first 9901 value with the ILABINFOPDF= prefix and a non-empty remainder is decoded.
     * Example: "ILABINFOPDF=" alone is skipped, and the next 9901 value is tried.
     */
    private static Optional<byte[]> ermittleEingebettetePdf(Ldt1014Datenpaket ldtDatenpaket) {
        if (null == ldtDatenpaket) {
            return Optional.empty();
        }

        for (Ldt1014Satz satz : ldtDatenpaket.getLdtSaetze()) {
            String satzart = satz.getSatzart();
            if ("8201".equals(satzart)
                    || "8202".equals(satzart)
                    || "8203".equals(satzart)
                    || "8204".equals(satzart)) {
                for(String inhalt: satz.getChildInhalte("9901")) {
                    if (inhalt.startsWith(ILABINFO_LDT2_PDF_PREFIX)) {
                        String pdfBase64 = inhalt.substring(ILABINFO_LDT2_PDF_PREFIX.length());
                        if (pdfBase64.length() > 0) {
                            return Optional.of(Base64.getDecoder().decode(pdfBase64));
                        }
                    }
                }
                break;
            }
        }

        return Optional.empty();
    }
}
