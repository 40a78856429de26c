/*
 * Quits the named browser session through SessionManager, with pictures turned off for this step,
 * and then clears the session field.
 */
package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class QuitSession extends SeleniumEventActuator {

    public QuitSession(NativeObject data) {
        this.session = extractSession(data);
        this.setTakePicture(false);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        SessionManager.quitSession(session);
        // The field is cleared so this actuator keeps no name for the quit session.
        session = null;
        return ActuationSummary.ok();
    }

}
