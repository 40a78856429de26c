/*
 * Stamps image signatures onto every page of a PDF and saves the changes back into the same file.
 * On each page, a PNG loaded from the classpath is drawn first, followed by each image file path
 * given to the constructor, all at the same point and scaled to a fifth of the page's art box
 * height. Any IOException stops the whole run and is only logged, so in that case nothing is
 * saved.
 */
package torrotro.watermark;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import torrotro.Main;

public class Watermark {

    private static final String defaultSignature = "freeMarkerTemplates/img/logo.png";
    /**
     * The negative y makes sense only in the y-flipped space set up in addImageToPage, where it
     * puts the image's lower edge 10 units above the page bottom.
     */
    private static final Point defaultSignatureLocation = new Point(10, -10);
    private final List<String> signatures = new ArrayList<>();

    /**
     * Each argument is opened as a file path with FileInputStream for every page.
     */
    public Watermark(String... signatures) {
        this.signatures.addAll(Arrays.asList(signatures));
    }

    public void watermarkPDF(File pdf) {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            //update pdf details
            updatePdfDetails(document);
            for (PDPage page : document.getPages()) {
                // The resource is opened again for each page because ImageIO.read consumes the
                // stream. A missing resource is logged and skipped, and the loop carries on with
                // the file signatures.
                try (InputStream defaultProvengoSignature = getDefaultProvengoSignature()) {
                    if (defaultProvengoSignature != null) {
                        addImageToPage(document, page, (int) defaultSignatureLocation.getX(), (int) defaultSignatureLocation.getY(), defaultProvengoSignature);
                    } else {
                        Main.log.error("Fail to load Examplesoft signature");
                    }
                }
                for (String signature : signatures) {
                    // An unreadable signature file throws out of the page loop into the catch
                    // below, so the document is not saved.
                    try (FileInputStream signatureStream = new FileInputStream(signature)) {
                        addImageToPage(document, page, (int) defaultSignatureLocation.getX(), (int) defaultSignatureLocation.getY(), signatureStream);
                    }
                }
            }
            // Overwrites the input file in place.
            document.save(pdf);
        } catch (IOException e) {
            Main.log.error("Fail to add signature file because "+ e.getMessage());
        }
    }

    private static InputStream getDefaultProvengoSignature() {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultSignature);
    }

    /**
     * Each call decodes the image again and builds a new lossless image XObject, so the same image
     * is embedded once per page.
     */
    private void addImageToPage(PDDocument document, PDPage page, int x, int y, InputStream inputStreamImage) throws IOException {
        BufferedImage image = ImageIO.read(inputStreamImage);
        PDImageXObject pdImageXObject = LosslessFactory.createFromImage(document, image);
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();

        float scale = getScaleImage(page, image);
        // APPEND with compression places the new drawing after the existing content, so it is
        // painted on top of it.
        PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true);
        contentStream.saveGraphicsState();
        contentStream.setGraphicsStateParameters(state);
        // After flipping y, drawing at y = -10 - h covers page heights 10 to 10 + h. With a 792
        // art box and a 200 px image, scale is 0.792, h is 158.4, and the image spans page y 10 to
        // 168.4.
        contentStream.transform(Matrix.getScaleInstance(1, -1));
        contentStream.drawImage(pdImageXObject, x, y - (image.getHeight() * scale), pdImageXObject.getWidth() * scale, pdImageXObject
                .getHeight() * scale);
        contentStream.restoreGraphicsState();
        contentStream.close();
    }

    //Get image's size base on page's size
    private Float getScaleImage(PDPage page, BufferedImage image) {
        // The scale makes the drawn height 20% of the art box height, whatever the image's pixel
        // size.
        float heightFraction = 0.2f;
        return heightFraction * page.getArtBox().getHeight() / image.getHeight();
    }

    private static void updatePdfDetails(PDDocument document) {
        PDDocumentInformation pdd = document.getDocumentInformation();
        pdd.setCreationDate(Calendar.getInstance());
        pdd.setCreator("Examplesoft");
    }

}
