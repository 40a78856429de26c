/*
 * Formats durations and date-times as text, and parses date strings by trying patterns from most
 * to least precise.
 */
package torrotro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateTimeUtils {
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
      .ofPattern(DATE_TIME_FORMAT);
  public static final String TIMESTAMP_FORMAT = "HH:mm:ss.SSS";
  public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
      .ofPattern(TIMESTAMP_FORMAT);

  public static String format(Duration duration) {
    // Hours are not wrapped at 24, so 26 hours, 5 minutes and 7 seconds gives "26:05:07". Minutes
    // and seconds are zero-padded.
    return String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutesPart(),
        duration.toSecondsPart());
  }

  public static String format(LocalDateTime ldt) {
    return ldt.format(DATE_TIME_FORMATTER);
  }

  public static Date parseDate(String dateString) throws ParseException {
    // The longest pattern comes first because SimpleDateFormat.parse may stop after a matching
    // prefix, so the date-only pattern would accept a full timestamp and drop its time.
    String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
    for (String format : formats) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.parse(dateString);
      } catch (ParseException e) {
        // Continue to the next format.
      }
    }
    // Reached only when all three patterns fail. The reported error offset is 0.
    throw new ParseException("Unable to parse the date: " + dateString, 0);
  }
}
