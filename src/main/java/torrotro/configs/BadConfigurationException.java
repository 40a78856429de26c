/*
 * Reports an unusable configuration. The problem doubles as the exception message, and the file
 * path is mutable, so it can be filled in after the exception is created.
 */
package torrotro.configs;

import torrotro.TorrotroException;

/**
 * A configuration file that can't be used: its path (null while unknown) and what is wrong with it.
 */
public class BadConfigurationException extends TorrotroException {

    private String filePath;
    private final String problem;

    public BadConfigurationException(String filePath, String problem) {
        super(problem);
        this.filePath = filePath;
        this.problem = problem;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getProblem() {
        return problem;
    }
}
