/*
 * Puts a small logo in the bottom-left corner, behind the content, on every page of an input PDF
 * and writes the result to a separate output file. The logo is the first page of a PDF loaded from
 * the classpath. It is scaled from the size of the input's first page and drawn as a form onto a
 * single one-page overlay document. That overlay is then applied as a background to all input
 * pages before saving. Document info fields on the input are updated before the save.
 */
package torrotro.watermark;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Utility class that places a logo PDF as background on every page of another PDF.
 */
public class Overlayer {

    /**
     * Fraction of the page width and height used as the corner offset; on a 612 by 792 page this
     * gives x = 6.12 and y = 7.92 before the matrix is applied.
     */
    static final float BL_OFFSET = 0.01f;

    private final Path in;
    private final Path out;

    public Overlayer(Path in, Path out) {
        this.in = in;
        this.out = out;
    }

    /**
     * The source document is closed by try-with-resources, while the logo and overlay documents
     * start as null and are closed in the finally block. They must stay open until the save,
     * because the form imported from the logo and the overlay page are still needed when the
     * result is written.
     */
    public void overlay() throws IOException {
        PDDocument logoDoc = null;
        PDDocument overlayDoc = null;
        try (PDDocument sourceDoc = Loader.loadPDF(in.toFile())) {
            // Only the first page sets the size and boxes of the overlay, so the input needs at
            // least one page. Pages of other sizes get the same logo size and position.
            PDPage sourcePage = sourceDoc.getPage(0);

            // Load logo PDF
            try (InputStream logoStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("Watermark.pdf")) {
                logoDoc = Loader.loadPDF(IOUtils.toByteArray(logoStream));
            }
            PDPage logoPage = logoDoc.getPage(0);
            overlayDoc = new PDDocument();

            // Calculate the appropriate ratio to apply
            float hRatio = sourcePage.getMediaBox().getHeight() / logoPage.getMediaBox().getHeight();
            float wRatio = sourcePage.getMediaBox().getWidth() / logoPage.getMediaBox().getWidth();
            // The smaller ratio fits the logo inside the page on both axes, and the 0.1 factor
            // then reduces it to a tenth of that fit. A 612 by 792 page with a 612 by 792 logo
            // gives min(1, 1) × 0.1 = 0.1.
            float ratio = Math.min(hRatio, wRatio);
            ratio *= .1f;

            PDPage overlayPage = new PDPage();

            // The overlay page copies every box from the source's first page, so the overlay lines
            // up with that page's coordinate space.
            overlayPage.setArtBox(sourcePage.getArtBox());
            overlayPage.setBleedBox(sourcePage.getBleedBox());
            overlayPage.setCropBox(sourcePage.getCropBox());
            overlayPage.setMediaBox(sourcePage.getMediaBox());
            overlayPage.setTrimBox(sourcePage.getTrimBox());

            overlayDoc.addPage(overlayPage);

            try (PDPageContentStream contents = new PDPageContentStream(overlayDoc, overlayPage)) {
                LayerUtility layerUtility = new LayerUtility(overlayDoc);

                // Wraps the logo page as a form XObject inside the overlay document, so it can be
                // drawn with one transform instead of copying its content operators.
                PDFormXObject form = layerUtility.importPageAsForm(logoDoc, logoPage);

                // Save the current graphics state
                contents.saveGraphicsState();

                PDRectangle pageBox = overlayPage.getMediaBox();
                float x = pageBox.getWidth() * BL_OFFSET; // Small offset from edge
                float y = pageBox.getHeight() * BL_OFFSET; // Small offset from edge

                // The translation is concatenated onto the scale matrix, and the combined matrix
                // is applied with a single transform call before the form is drawn.
                Matrix matrix = Matrix.getScaleInstance(ratio, ratio);
                matrix.concatenate(Matrix.getTranslateInstance(x, y));
                contents.transform(matrix);
                contents.drawForm(form);

                contents.restoreGraphicsState();
            }

            // The metadata is written to the source document before it is handed to the overlay
            // step, so it is part of what gets saved.
            addDocumentData(sourceDoc);

            try (Overlay overlayUtil = new Overlay()) {
                overlayUtil.setInputPDF(sourceDoc);
                // BACKGROUND places the logo under the existing page content rather than over it.
                overlayUtil.setOverlayPosition(Overlay.Position.BACKGROUND);
                overlayUtil.setAllPagesOverlayPDF(overlayDoc);

                // An empty per-page map leaves only the all-pages overlay, so every input page
                // receives the same logo page.
                overlayUtil.overlay(Collections.emptyMap()).save(out.toFile());
            }
        } finally {
            // Each document is null-checked because an exception thrown before it was created
            // leaves it unassigned.
            if (logoDoc != null) {
                logoDoc.close();
            }
            if (overlayDoc != null) {
                overlayDoc.close();
            }
        }
    }

    private void addDocumentData(PDDocument doc) {
        PDDocumentInformation pdd = doc.getDocumentInformation();
        pdd.setCreationDate(Calendar.getInstance());
        pdd.setCreator("Examplesoft");
        pdd.setProducer("Examplesoft Toolset");
        // The author is taken from the JVM user.name property, meaning the account running the
        // process.
        pdd.setAuthor(System.getProperty("user.name"));
    }

}
