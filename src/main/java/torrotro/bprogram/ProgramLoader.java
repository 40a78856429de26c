/*
 * Build-stage visitor that fills the content caches of resource and path stages from the classpath
 * and file system, appending a message to the shared error list instead of throwing. String stages
 * need no loading. Stages whose cache is already set are skipped, so visiting twice does not
 * re-read them.
 */
package torrotro.bprogram;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import torrotro.util.ResourceUtils;

/**
 * Loads the resources and paths
 */
class ProgramLoader implements TorrotroBProgramBuilder.BuildStageVisitor {

    private final List<String> errorList;

    public ProgramLoader(List<String> errorList) {
        this.errorList = errorList;
    }

    @Override
    public void visit(TorrotroBProgramBuilder.StringStage sts) {
    }

    @Override
    public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
        if (rss.getContentCache() == null) {
            try {
                String content = ResourceUtils.readString(rss.getName());
                // A null resource content is reported but still stored, so the cache stays null.
                if (content == null) {
                    errorList.add("Error while reading resource " + rss.getName() + ": resource content is null.");
                }
                rss.setContentCache(content);
            } catch (RuntimeException ex) {
                errorList.add("Error while reading resource " + rss.getName() + ": " + ex.getMessage());
            }
        }
    }

    @Override
    public void visit(TorrotroBProgramBuilder.PathStage ps) {
        if (ps.getContentCache() == null) {
            try {
                String src = Files.readString(ps.path, StandardCharsets.UTF_8);
                ps.setContentCache(src);
            } catch (IOException ex) {
                // On a read failure the cache stays null and only the error list records it.
                errorList.add("Error while reading path " + ps.path.toAbsolutePath() + ": " + ex.getMessage());
            }
        }
    }

}
