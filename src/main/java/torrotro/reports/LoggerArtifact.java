/*
 * Evidence an actuator attaches to a summary: a title and MIME type plus either bytes held in
 * memory or a path to a file.
 */
package torrotro.reports;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A piece of evidence an actuator logs: either in-memory content or a file.
 */
public class LoggerArtifact {
    private final String artifactsTitle;
    private final String mimeType;
    private final byte[] content;
    /**
     * Not final, because setPath can attach a path later, even to a content artifact.
     */
    private Path path;

    public LoggerArtifact(String title, byte[] content, String mimeType) {
        this.artifactsTitle = title;
        this.content = content;
        this.mimeType = mimeType;
    }

    public LoggerArtifact(String title, Path file, String mimeType) {
        this.artifactsTitle = title;
        this.content = null;
        this.path = file;
        this.mimeType = mimeType;
    }

    public String getArtifactsTitle() {
        return artifactsTitle;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isFileArtifact() {
        // Decided only by whether content is missing. An artifact with bytes and a path is still
        // not a file artifact, and null bytes given to the first constructor count as a file.
        return content == null;
    }

    public Optional<Path> getPath() {
        return Optional.ofNullable(path);
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public byte[] getContent() {
        return content;
    }
}
