/*
 * Helpers around the BPjs Rhino engine. They detect script-engine exceptions in a cause chain,
 * evaluate code in a fresh BPjs scope, and quote strings for embedding in JS. They also blank out
 * string literals and comments in JS source so that later scanning sees only code. The blanking
 * passes overwrite characters with spaces in place, keeping the array length so offsets still line
 * up. blankNonCode runs them in the order strings, end-of-line comments, block comments.
 */
package torrotro.util;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsUtils {
  public static boolean isJSException(Throwable ex) {
    // Walks the whole cause chain, so a Rhino or BPjs error wrapped in another exception is still
    // found.
    for (; ex != null; ex = ex.getCause()) {
      if (ex instanceof RhinoException || ex instanceof BPjsException) {
        return true;
      }
    }
    return false;
  }

  public static Object evalJsCode(Map<String, Object> objects, String code) {
    try (Context context = BPjs.enterRhinoContext()) {
      // Each call gets a new sub-scope, so variables set by one evaluation are not seen by the
      // next. The map entries become variables of that scope.
      Scriptable scope = BPjs.makeBPjsSubScope();
      objects.forEach((key, val) -> scope.put(key, scope, val));
      return context.evaluateString(scope, code, "", 0, null);
    }
  }

  /**
   * Gets a string and fits so it can be used as a JS string.<br>
   * It defaults undefined to "undefined", quotes it, escapes backslashes and replaces \n and \r
   * with space.
   *
   * @param string string to be JS-ified
   * @return string that can be placed in JS expression
   */
  public static String quotedJsString(String string) {
    if (string == null) {
      return "undefined";
    }
    // Backslashes are doubled before quotes are escaped. In the other order, the backslash added
    // before a quote would itself be doubled. For example, a"b becomes "a\"b".
    String cleanString = string
        .replaceAll("\\\\", "\\\\\\\\") // Escape \\
        .replaceAll("\"", "\\\\\"") // Quote "
        .replaceAll("[\n\r]", " "); // Replace \n
    return "\"" + cleanString + "\"";
  }

  public static char[] blankStrings(char[] source) {
    boolean inStr = false;
    boolean escaped = false;
    // 'x' is a placeholder that is read only while inStr is true, and by then it has been set.
    char curStringDelim = 'x';
    for (int idx = 0; idx < source.length; idx++) {
      char curChar = source[idx];
      if (inStr) {
        // Both delimiters of a string stay visible, so "ab" becomes a quote, two spaces and a
        // quote. An escaped delimiter is also left as is, and it keeps the string open.
        if (curChar == curStringDelim) {
          if (!escaped) {
            inStr = false;
          }
        } else {
          source[idx] = ' ';
        }
        // The backslash itself is blanked, so escaping is tracked separately
        escaped = !escaped && curChar == '\\';
      } else {
        switch (curChar) {
          case '"':
            curStringDelim = '"';
            inStr = true;
            break;
          case '\'':
            curStringDelim = '\'';
            inStr = true;
            break;
          case '`':
            curStringDelim = '`';
            inStr = true;
            break;
          case '/':
            // A quote inside a comment starts no string, so the comment is stepped over.
            if (idx + 1 < source.length && (source[idx + 1] == '/' || source[idx + 1] == '*')) {
              // idx lands on the last character of the terminator, so the loop increment steps
              // past it. An unterminated comment ends the scan.
              String end = source[idx + 1] == '/' ? "\n" : "*/";
              int close = new String(source).indexOf(end, idx + 2);
              idx = close < 0 ? source.length : close + end.length() - 1;
            }
            break;
          default:
            break;
        }
      }
    }
    return source;
  }

  public static char[] blankEolComments(char[] source) {
    boolean inComment = false;
    // A "//" inside a block comment (e.g. a web address) starts no end-of-line comment.
    boolean inBlock = false;
    for (int idx = 0; idx < source.length; idx++) {
      char curChar = source[idx];
      if (inComment) {
        if (curChar == '\n') {
          inComment = false;
        } else {
          source[idx] = ' ';
        }
      } else if (inBlock || (curChar == '*' && idx > 0 && source[idx - 1] == '/')) {
        inBlock = !(inBlock && curChar == '/' && source[idx - 1] == '*');
      } else {
        // check for comment
        if (curChar == '/' && idx > 0 && source[idx - 1] == '/') {
          inComment = true;
        }
      }
    }
    return source;
  }

  public static char[] blankBlockComments(char[] source) {
    boolean inComment = false;
    for (int idx = 0; idx < source.length; idx++) {
      char curChar = source[idx];
      if (inComment) {
        if (curChar == '/' && idx > 0 && source[idx - 1] == '*') {
          inComment = false;
        } else if (source[idx] != '\n' // new lines are ignored
            && !(source[idx] == '*' && idx != source.length - 1 && source[idx + 1] == '/')) {
          source[idx] = ' ';
        }
      } else {
        // check for comment
        if (curChar == '*' && idx > 0 && source[idx - 1] == '/') {
          inComment = true;
        }
      }
    }
    return source;
  }

  public static char[] blankNonCode(char[] source) {
    // Strings go first, so comment markers inside them are already blanked. The string pass itself
    // steps over comments, so quotes inside comments open nothing.
    return blankBlockComments(blankEolComments(blankStrings(source)));
  }

  public static boolean isEmptyDataObject(Object object) {
    // Only a Rhino NativeObject with no properties counts. Null and every other type give false.
    if (object instanceof NativeObject nativeObject) {
      return nativeObject.isEmpty();
    } else {
      return false;
    }
  }
}
