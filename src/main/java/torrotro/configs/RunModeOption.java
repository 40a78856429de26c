/*
 * Lists the run modes as plain constants with no attached data.
 */
package torrotro.configs;

public enum RunModeOption {
    Execute,
    Analyze,
    Verify,
    GenScripts,
    GenJs,
    Ensembler,
    ExecuteEnsemble,
    Sample,
    Report,
    GenTestBook,
    Create,
}
