/*
 * Reads class path resources and builds FreeMarker configurations that load templates from a
 * folder under the template root. Both go through the same class loader lookup.
 */
package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

/**
 * Access to the resources shipped on the class path.
 */
public class ResourceUtils {

    /** Class path folder holding the FreeMarker templates and their images. */
    public static final String FREEMARKER_ROOT = "freeMarkerTemplates/";

    /**
     * @param subPath folder under {@code freeMarkerTemplates/} that template names are relative to ("" for the root).
     * @return a UTF-8 FreeMarker configuration loading templates from the class path.
     */
    public static Configuration createFreeMarkerConfiguration(String subPath) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
        String base = FREEMARKER_ROOT + subPath;
        // The slash is added only when missing, so "" gives the root folder itself and "a" gives
        // freeMarkerTemplates/a/.
        cfg.setClassLoaderForTemplateLoading(classLoader(), base.endsWith("/") ? base : base + "/");
        cfg.setDefaultEncoding(StandardCharsets.UTF_8.name());
        cfg.setOutputEncoding(StandardCharsets.UTF_8.name());
        // Template errors are thrown to the caller, and with logging off FreeMarker does not also
        // log them.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }

    /**
     * @param resourceName name relative to the class path root, without a leading slash.
     * @return the resource's text (UTF-8), or {@code null} when there is no such resource.
     */
    public static String readString(String resourceName) {
        try (InputStream in = classLoader().getResourceAsStream(resourceName)) {
            // A missing resource leaves in as null, which try-with-resources skips on close. The
            // whole resource is read into memory at once.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Error reading resource " + resourceName, e);
        }
    }

    private static ClassLoader classLoader() {
        // The thread's context class loader is preferred; this class's own loader is used when the
        // thread has none.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ResourceUtils.class.getClassLoader();
    }
}
