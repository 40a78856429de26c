/*
 * Text helpers: blank checks, word-wrapping to a width, rendering maps and collections as text,
 * HTML escaping and stripping, reducing text to word characters, and splitting a shell-style
 * command line into arguments. Wrapping goes from hyphenate to hyphenateLine for each input line.
 * hyphenateLine breaks at whitespace or punctuation in the back half of each width-sized window,
 * and otherwise cuts the word with a hyphen. splitCommandToTokens stops the program through
 * Main.halt when an opening quote has no later partner.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import torrotro.Main;
import torrotro.app.ExitCode;

public class StringUtils {
  /**
   * The fraction of the width below which no break point is searched. With width 20, only
   * positions from 10 onward are tried.
   */
  private static final float HYPHENATION_THRESHOLD = .5F;

  /**
   * Marks "outside any quote" in splitCommandToTokens.
   */
  private static final char NO_QUOTE = 'x';
  private static final char BACKSLASH = '\\';
  private static final char DOUBLE_QUOTES = '"';
  private static final char SINGLE_QUOTES = '\'';
  private static final char SPACE = ' ';

  public static boolean nonBlank(CharSequence s) {
    if (s == null) {
      return false;
    }
    if (s.length() == 0) {
      return false;
    }
    return !s.chars().allMatch(Character::isWhitespace);
  }

  public static boolean isBlank(CharSequence s) {
    return s == null || s.length() == 0 || s.chars().allMatch(Character::isWhitespace);
  }

  public static String hyphenate(CharSequence src, int width, String newLine) {
    return String.join(newLine, hyphenate(src.toString(), width));
  }

  /**
   * This function moves words at the end of line to the next line,
   * so that words aren't cut.
   *
   * @param src String to be formated
   * @param width Max width of line
   * @return The resulting lines, each fitting the width where possible
   */
  public static List<String> hyphenate(CharSequence src, int width) {

    // This whole-text check comes first, so a short text containing newlines comes back as one
    // element with its newlines included.
    if (src.length() <= width) { // Shorten than width
      return List.of(src.toString());
    }

    // Lines are split on '\n' only, so a '\r' stays in the line. split drops trailing empty lines.
    List<String> initialList = List.of(src.toString().split("\n"));

    // Hyphenate each line separately
    return initialList.stream()
        .flatMap(line -> hyphenateLine(line, width))
        .collect(Collectors.toList());
  }

  /**
   * Characters after which a line may break. Such a character stays at the end of the earlier line
   * when it fits.
   */
  private static final Set<Character> HYPHENATABLES = Set.of('-','=','!',',','/',')',']','>','*');
  private static Stream<String> hyphenateLine(CharSequence inCharSequence, int width) {
    String in = inCharSequence.toString();
    in = in.trim();
    if (in.length() <= width) {
      return Stream.of(in);
    }
    List<String> lines = new ArrayList<>();
    char[] chars = in.toCharArray();
    int curLineStart = 0;
    int hyphenThreshold = (int)(width * HYPHENATION_THRESHOLD);
    while (curLineStart < chars.length) {
      // With width 12, "hello brave world" tries index 12 ('w'), steps back to the space at 11 and
      // emits "hello brave". The rest, "world", then fits and ends the loop.
      int breakPoint = curLineStart + width; // Grow back from here
      if (breakPoint >= chars.length) {
        lines.add(new String(chars, curLineStart, chars.length - curLineStart).trim());
        // Sentinel that ends the while loop.
        curLineStart = Integer.MAX_VALUE;
      } else {
        int hyphenPoint = curLineStart + hyphenThreshold;
        // Grow back until connotation with current syllable is severed.
        while (!(Character.isWhitespace(chars[breakPoint])
            || HYPHENATABLES.contains(chars[breakPoint]))
            && breakPoint > hyphenPoint) {
          breakPoint--;
        }
        // Reaching hyphenPoint means no break was accepted above it, and whitespace exactly at
        // hyphenPoint also lands here. The word is cut at width - 1 and a hyphen fills the width.
        // For example, width 10 turns "abcdefghijklmnop" into "abcdefghi-" and "jklmnop".
        if (breakPoint == hyphenPoint) {
          breakPoint = (curLineStart + width) - 1;
          StringBuilder sb = new StringBuilder();
          sb.append(chars, curLineStart, breakPoint - curLineStart);
          sb.append('-');
          lines.add(sb.toString().trim());
        } else {
          // A punctuation break point ends this line when it fits; whitespace is dropped by trim.
          if (HYPHENATABLES.contains(chars[breakPoint]) && breakPoint < curLineStart + width) breakPoint++;
          lines.add(new String(chars, curLineStart, breakPoint - curLineStart).trim());
        }
        // The next line starts at the break character. A leading space there is removed by trim.
        curLineStart = breakPoint;
      }
    }
    return lines.stream();
  }

  /**
   * Transform a map into a comma separated string.
   *
   * @param map Map.
   * @return Map as String.
   */
  public static String mapToString(Map<?, ?> map) {
    // Values are wrapped in single quotes but keys are not, so {a=1} gives "{a: '1'}". Order
    // follows the map's key iteration.
    return map.keySet().stream().map(key -> key + ": '" + map.get(key) + "'")
        .collect(Collectors.joining(", ", "{", "}"));
  }

  public static String listToString(Collection<?> collection) {
    // Works like List.toString but for any collection. Null elements print as "null".
    return collection.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
  }

  /**
   * Escape string following the OWASP recommendation.
   *
   * @param string Unescaped string which includes special control chars.
   * @return Escaped HTML tag, e.g. &lt;tag&gt;
   */
  public static String htmlSanitize(CharSequence string, boolean translateNewlines) {
    StringBuilder escapedTxt = new StringBuilder(string.length());
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      switch (ch) {
        case '&':
          escapedTxt.append("&amp;");
          break;
        case '<':
          escapedTxt.append("&lt;");
          break;
        case '>':
          escapedTxt.append("&gt;");
          break;
        case '"':
          escapedTxt.append("&quot;");
          break;
        case '\'':
          escapedTxt.append("&#x27;");
          break;
        case '/':
          escapedTxt.append("&#x2F;");
          break;
        case '\t':
          escapedTxt.append("&emsp;");
          break;
        case '\b':
          escapedTxt.append("&#9224;");
          break;
        case '\n':
          escapedTxt.append(translateNewlines ? "<br/>" : "\n");
          break;
        case '\r':
          // In "\r\n" the '\n' alone gives the break tag.
          if (!translateNewlines || i + 1 == string.length() || string.charAt(i + 1) != '\n') {
            escapedTxt.append(translateNewlines ? "<br />" : "\r");
          }
          break;
        default:
          // Other whitespace, such as a form feed or vertical tab, becomes a lozenge entity so it
          // stays visible. Plain spaces pass through unchanged.
          if (ch != ' ' && Character.isWhitespace(ch)) {
            escapedTxt.append("&loz;");
          } else {
            escapedTxt.append(ch);
          }
          break;
      }
    }
    return escapedTxt.toString();
  }

  public static String cleanString(CharSequence string) {
    StringBuilder escapedTxt = new StringBuilder();
    for (int i = 0; i < string.length(); i++) {
      String ch = "" + string.charAt(i);
      // \w means ASCII letters, digits and underscore by default, so "a-b é" becomes "a_b__".
      if (!ch.matches("\\w")) {
        escapedTxt.append("_");
      } else {
        escapedTxt.append(ch);
      }
    }
    return escapedTxt.toString();
  }


  public static String removeHtml(CharSequence str) {
    if (str == null) {
      return null;
    }

    // &nbsp; entities are deleted rather than turned into spaces before rendering.
    Source htmlSource = new Source(str.toString().replace("&nbsp;",""));
    Segment segment = new Segment(htmlSource, 0, htmlSource.length());
    // Jericho's Renderer turns the markup into plain text, using "\n" as the line separator.
    Renderer htmlRender = new Renderer(segment).setNewLine("\n");
    return htmlRender.toString();
  }

  /**
   * Split a shell command line into tokens, similar to the way a shell does.
   *
   * @param commandCharSequence A shell command line.
   * @return An array of shell command line tokens.
   */
  public static String[] splitCommandToTokens(CharSequence commandCharSequence) {
    String command = commandCharSequence.toString();
    List<String> result = new ArrayList<>();
    StringBuilder currentArgument = new StringBuilder();
    boolean skip = false;
    char currentQuote = NO_QUOTE;

    char[] commandChars = command.toCharArray();
    for (int i = 0; i < commandChars.length; i++) {
      char c = commandChars[i];
      // The text after position i, used to check that an opening quote has a partner somewhere
      // later.
      String commandEnding = command.substring(i + 1);
      if (skip) {
        // Inside quotes, the character after a backslash is taken literally, even a closing quote,
        // and the backslash stays in the argument, so 'a\'b' gives a\'b.
        currentArgument.append(c);
        skip = false;
      } else if (c == BACKSLASH && currentQuote != NO_QUOTE) {
        // Some shells treat backslash as escape character.
        skip = true;
        currentArgument.append(c);
      } else if (c == DOUBLE_QUOTES && currentQuote != SINGLE_QUOTES) {
        // Only a quote with no matching quote anywhere later halts the program. The check scans
        // the raw remaining text, so an escaped quote also counts as a partner.
        if (!commandEnding.contains(String.valueOf(DOUBLE_QUOTES)) && currentQuote == NO_QUOTE) {
          Main.log.error(String.format("In cli command: \"%s\", missing closing %s (opening %s at %d).",
              command, DOUBLE_QUOTES, DOUBLE_QUOTES, i));
          Main.halt(ExitCode.ModelIntegrity);
        }
        if (currentQuote == NO_QUOTE) {
          currentQuote = DOUBLE_QUOTES;
        } else {
          currentQuote = NO_QUOTE;
          // A closing quote ends the argument at once, so "ab"cd gives two tokens, ab and cd. An
          // empty pair "" adds nothing.
          addArgumentToList(result, currentArgument);
        }
      } else if (c == SINGLE_QUOTES && currentQuote != DOUBLE_QUOTES) {
        if (!commandEnding.contains(String.valueOf(SINGLE_QUOTES)) && currentQuote == NO_QUOTE) {
          Main.log.error(String.format("In cli command: \"%s\", missing closing %s (opening %s at %d).",
              command, SINGLE_QUOTES, SINGLE_QUOTES, i));
          Main.halt(ExitCode.ModelIntegrity);
        }
        if (currentQuote == NO_QUOTE) {
          currentQuote = SINGLE_QUOTES;
        } else {
          currentQuote = NO_QUOTE;
          addArgumentToList(result, currentArgument);
        }
      } else if (c == SPACE && currentQuote == NO_QUOTE) {
        // Only ' ' separates arguments, not tabs. A run of spaces adds nothing because empty
        // arguments are skipped.
        addArgumentToList(result, currentArgument);
      } else {
        currentArgument.append(c);
      }
    }
    // Flushes the last argument, which has no trailing space to end it.
    addArgumentToList(result, currentArgument);

    return result.toArray(String[]::new);
  }

  private static void addArgumentToList(List<String> result, StringBuilder currentArgument) {
    // Empty builders are skipped, so neither "" nor repeated spaces ever produce an empty
    // argument.
    if (currentArgument.length() > 0) {
      result.add(currentArgument.toString());
      currentArgument.setLength(0);
    }
  }
}
