/*
 * Uploads files by typing their paths into a located file input. The constructor turns the files
 * array from the script data into strings and throws when the list is empty. actuate evaluates
 * runtime values in each path, resolves it against the project through the run options, and makes
 * it absolute. It then sends all paths to the element as one newline-joined string.
 */
package torrotro.libraries.selenium.actuators;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class FileUpload extends SeleniumEventActuator {

    private final String[] files;

    public FileUpload(NativeObject data) {
        this.session = extractSession(data);
        this.selectors = extractSelectors(data);
        this.files = Optional.ofNullable(data.get("files"))
                .map(f -> {
                    // Only a script array is accepted; any other value, such as a single string,
                    // counts as no files and makes the constructor throw.
                    if (f instanceof NativeArray) {
                        return ((List<?>) f).stream()
                                .map(String::valueOf)
                                .toArray(String[]::new);
                    } else {
                        return new String[0];
                    }
                })
                .orElse(new String[0]);
        if (files.length == 0) {
            throw new IllegalArgumentException("No files to upload");
        }
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        WebDriver driver = SessionManager.getDriver(session);
        // For example, ["a.txt", "b.txt"] becomes two absolute project paths joined by a newline;
        // because the constructor rejects an empty list, reduce always yields a value here.
        Arrays.stream(files)
                // Evaluate runtime values in the file paths
                .map(path -> RuntimeValuesManager.getCurrent().evaluateRtvToString(path))
                // Adjust paths to this project
                .map(path -> runOptions.adjustPathToProject(Paths.get(path)).toAbsolutePath().toString())
                // New line separated is the way to give selenium file paths.
                .reduce((a, b) -> a + "\n" + b)
                .ifPresent(fileString -> getElement(driver, selectors).sendKeys(fileString));

        return ActuationSummary.ok();
    }

}
