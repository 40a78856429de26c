package torrotro.libraries.selenium.actuators;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;

public class CloseSession extends SeleniumEventActuator {

    public CloseSession(NativeObject data) {
        super(false);
        this.session = extractSession(data);
        this.setTakePicture(false);
    }

    @Override
    public ActuationSummary actuate(RunOptions runOptions) {
        ActuationSummary ok = ActuationSummary.ok();
        // The screenshot is attached before closeSession runs, while the window still exists. The
        // flag stays off otherwise, so no picture is attempted after the window is gone.
        setTakePicture(true);
        takePicture().ifPresent(image -> ok.add(new LoggerArtifact("session before closing", image, "image/png")));
        setTakePicture(false);
        boolean lastSession = SessionManager.closeSession(session);
        // The session field is cleared only when closeSession reports this was the last one.
        if (lastSession) {
            session = null;
        }
        return ok;
    }

}
