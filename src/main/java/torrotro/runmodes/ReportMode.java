/*
 * Picks the report to produce from the REPORT_TYPE option and falls back to the test log when the
 * option is absent. Only TestLog is handled; any other enum value logs an error and halts with
 * BadRequest.
 */
package torrotro.runmodes;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.configs.Config;
import torrotro.configs.ReportTypeOption;
import torrotro.configs.RunOptions;
import torrotro.reports.testexecutionlog.TestLogCreator;

public class ReportMode implements RunMode{

    @Override
    public void go(RunOptions options) throws TorrotroException {
        Main.log.swapStage("REPORT");
        // The string is mapped through ReportTypeOption.getEnum; the default applies only when the
        // option is not given.
        ReportTypeOption reportType = options.getOptional(Config.Keys.REPORT_TYPE, String.class)
                .map(ReportTypeOption::getEnum)
                .orElse(ReportTypeOption.TestLog);
        switch(reportType){
            case TestLog:
                new TestLogCreator().createReport(options);
                break;
            default:
                Main.log.error("Unknown report type " + reportType + ". Options are: GoNoGo, TestLog");
                Main.halt(ExitCode.BadRequest);
        }
    }
    
}
