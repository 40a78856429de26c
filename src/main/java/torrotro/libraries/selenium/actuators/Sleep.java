/*
 * Pauses the current thread for the number of milliseconds in the step's "duration" entry, and
 * returns an error summary instead of throwing if the pause is interrupted.
 */
package torrotro.libraries.selenium.actuators;

import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeObject;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;

public class Sleep extends SeleniumEventActuator {
  private final int milliseconds;

  public Sleep(NativeObject data) {

    this.session = extractSession(data);

    final Object duration = data.get("duration");
    if (!(duration instanceof Number)) {
      throw new IllegalArgumentException("Sleep duration must be a number");
    }
    // Fractional values are truncated, so 1500.9 becomes 1500, and zero or negative values make
    // the sleep return at once.
    milliseconds = ((Number) duration).intValue();
  }


  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    try {
      TimeUnit.MILLISECONDS.sleep(milliseconds);
    } catch (InterruptedException e) {
      return ActuationSummary.error(e);
    }
    return ActuationSummary.ok();
  }
}
