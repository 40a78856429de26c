/*
 * Resizes the browser window of a named session to a width and height. The values come either from
 * a "size" string such as "1280x720" or from separate numeric "width" and "height" entries. The
 * data constructor fills both fields, parseWindowSize checks and splits a size string, and actuate
 * applies the stored dimensions to the session's driver.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Optional;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class SetWindowSize extends SeleniumEventActuator {
  private Integer targetWidth;
  private Integer targetHeight;

  /**
   * Leaves both dimensions and the session unset, so a caller must fill them (for example through
   * parseWindowSize and setSession) before calling actuate.
   */
  public SetWindowSize() {
  }

  public SetWindowSize(NativeObject data) {
    configure(data);

    if (data.containsKey("size")) {
      parseWindowSize(data.get("size").toString());
    } else {
      // A missing entry falls back to 1600 by 900, and a present entry that is not a Number throws
      // ClassCastException.
      targetWidth = Optional.ofNullable(data.get("width")).map(x -> ((Number) x).intValue()).orElse(1600);
      targetHeight = Optional.ofNullable(data.get("height")).map(x -> ((Number) x).intValue()).orElse(900);
    }
  }

  public final void parseWindowSize(String input) {
    // Whitespace is removed first, so "1280 x 720" passes and ends up as 1280 and 720. Only a
    // lowercase x or an asterisk may separate the numbers, and digits too large for an int make
    // Integer.valueOf throw NumberFormatException.
    if (Pattern.matches("[0-9]+(x|\\*)[0-9]+", input.replaceAll("\\s", ""))) {
      input = input.replaceAll("\\s", "").replaceAll("x", "*");
      String[] comps = input.split("\\*");
      targetWidth = Integer.valueOf(comps[0]);
      targetHeight = Integer.valueOf(comps[1]);
    } else {
      throw new IllegalArgumentException("Unknown window size '" + input + "'");
    }
  }

  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    WebDriver driver = SessionManager.getDriver(session);

    driver.manage().window().setSize(new Dimension(getTargetWidth(), getTargetHeight()));

    Main.log.fine(String.format("Setting window size to %d x %d", getTargetWidth(), getTargetHeight()));

    return ActuationSummary.ok();
  }

  public Integer getTargetWidth() {
    return targetWidth;
  }

  public void setTargetWidth(Integer targetWidth) {
    this.targetWidth = targetWidth;
  }

  public Integer getTargetHeight() {
    return targetHeight;
  }

  public void setTargetHeight(Integer targetHeight) {
    this.targetHeight = targetHeight;
  }
}
