package torrotro.libraries.selenium.actuators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.debug.DebuggableScript;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.app.ExitCode;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.JsUtils;
import torrotro.util.ResourceUtils;

/** Actuates any user-defined code in the current web page. */
public class RunCode extends SeleniumEventActuator {

  private String code;

  private final String userCode;

  private final String data;

  /** Extracts code and data parameters. */
  public RunCode(final NativeObject data) {
    this.session = extractSession(data);
    // A missing data field becomes "{}", so the template always receives an object literal in the
    // data placeholder.
    this.data = Optional.ofNullable(data.get("data")).map(String::valueOf).orElse("{}");
    this.userCode =
        Optional.ofNullable(data.get("code"))
            .map(
                c -> {
                  // This flag is checked before the function type. Only the string "true", in any
                  // case, enables it; an absent flag reads as "null" and stays off.
                  if (Boolean.parseBoolean(String.valueOf(data.get("codeIsFunction")))) {
                    final String userC = functionSourceToBody(String.valueOf(c));
                    this.code = composeCode(userC);
                    return userC;
                  }
                  if (c instanceof BaseFunction) {
                    final BaseFunction func = (BaseFunction) c;
                    final String userC = getUserCode(func);
                    this.code = composeCode(userC);
                    return userC;
                  } else {
                    // A plain string is injected as-is, without the template, so it must itself
                    // return the object that actuate reads (rtv_values, log, status, message).
                    final String userC = String.valueOf(c);
                    this.code = userC;
                    return userC;
                  }
                })
          .orElse("");
  }

  /**
   * Given the source of an arrow function or a function expression, extract its body so it can be
   * inlined into the generated runCode template.
   */
  private String functionSourceToBody(final String functionSource) {
    // A null source is treated as empty and then fails the brace search below with
    // IllegalArgumentException.
    final String src = functionSource == null ? "" : functionSource.trim();

    // arrow functions: find `=>` and possibly unwrap into expression or braces.
    final int arrowIdx = src.indexOf("=>");
    // The first "=>" is taken unless the source is a function expression, whose body may hold
    // arrows. For example, "x => x + 1" yields "x + 1;", and "() => ({a: 1})" yields "({a: 1});"
    // because the inner part starts with a brace and is left wrapped.
    if (arrowIdx >= 0 && !src.matches("(?s)(async\\s+)?function\\b.*")) {
      String afterArrow = src.substring(arrowIdx + 2).trim();
      if (!afterArrow.startsWith("{")) {
        // expression body (not already a brace body)
        // strip outer parens-wrapping like `(x) => (expr)`, but not the ends of two groups as in
        // `() => (a) || (b)`
        if (afterArrow.startsWith("(") && afterArrow.endsWith(")")) {
          // only unwrap if the inner expression is not a brace body
          String inner = afterArrow.substring(1, afterArrow.length() - 1).trim();
          if (!inner.startsWith("{") && closesNoEarlierParen(inner)) {
            afterArrow = inner;
          }
        }
        // ensure code ends with a semicolon for the templates safety
        return afterArrow.endsWith(";") ? afterArrow : afterArrow + ";";
      }
      // else: arrow with brace body will be handled by the generic brace-extraction below.
    }

    // function(...) { ... } or async function(...) { ... } or method shorthand
    final int openingBrace = src.indexOf('{');
    if (openingBrace < 0) {
      throw new IllegalArgumentException("Could not parse the function passed to runCode");
    }
    // Indices found in the blanked copy are used to slice src, so the copy must keep src's length.
    final char[] preproc = JsUtils.blankNonCode(src.substring(openingBrace).toCharArray());
    int depth = 0;
    for (int i = 0; i < preproc.length; i += 1) {
      final char cur = preproc[i];
      if (cur == '{') {
        depth += 1;
      } else if (cur == '}') {
        depth -= 1;
        // Depth returns to zero at the brace matching the first one. For "function(){ return 1; }"
        // this returns "return 1;".
        if (depth == 0) {
          // return the raw body slice (not the blanked preprocessed chars)
          return src.substring(openingBrace + 1, openingBrace + i).trim();
        }
      }
    }
    // Reached only when the braces never balance.
    throw new IllegalArgumentException("Could not parse the function passed to runCode");
  }

  /** True when no ')' in code, outside strings and comments, closes a '(' that came before code. */
  private static boolean closesNoEarlierParen(final String code) {
    int depth = 0;
    for (final char cur : JsUtils.blankNonCode(code.toCharArray())) {
      depth += cur == '(' ? 1 : cur == ')' ? -1 : 0;
      if (depth < 0) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public ActuationSummary actuate(final RunOptions runOptions) {
    final WebDriver driver = SessionManager.getDriver(this.session);
    if (!(driver instanceof JavascriptExecutor)) {
      return ActuationSummary.error(
          new IllegalStateException(),
          String.format("Selenium session %s does not support JavaScript execution", this.session));
    }

    Main.log.fine("Injecting the following code:");
    Main.log.fine(this.userCode);
    // The template's return value is cast to a map; its rtv_values and log entries are read
    // without null checks.
    final Map<?, ?> returnValue = (Map<?, ?>) ((JavascriptExecutor) driver).executeScript(this.code);

    final Map<String,Object> rtvValues = (Map<String, Object>) returnValue.get("rtv_values");
    // Runtime values are stored before the status is examined, so values set by a failing script
    // are still kept.
    rtvValues.forEach((key, value) -> RuntimeValuesManager.getCurrent().setRuntimeValue(key, value));

    final List<Object> logMessages = (List<Object>) returnValue.get("log");
    if (!logMessages.isEmpty()) {
      logMessages.forEach(m -> Main.log.info(" (session: " + this.session + ") " + m.toString()));
    }

    final Object status = returnValue.get("status");

    final String message =
        returnValue.get("message") != null ? returnValue.get("message").toString() : "";

    // A status other than success, fail or error, including none, maps to ok rather than success.
    if ("success".equals(status)) {
      final ActuationSummary success = ActuationSummary.success();
      // The message defaults to "" and is never null here, so remarks are always set, possibly to
      // an empty string.
      if (message != null) {
        success.setRemarks(message);
      }
      return success;
    } else if ("fail".equals(status)) {
      return ActuationSummary.fail(message);
    } else if ("error".equals(status)) {
      return ActuationSummary.error(
          new TorrotroException("Error during code execution in the browser"), message);
    } else {
      return ActuationSummary.ok();
    }
  }

  private String getUserCode(final BaseFunction fn) {
    // Entering counts on the caller's context, if any, so closing leaves that context active.
    try (Context cx = Context.enter()) {
      return functionSourceToBody(cx.decompileFunction(fn, 2));
    }
  }

  private String composeCode(final String userCode) {
    // User code is inserted first, so any data placeholder text inside it is also replaced by the
    // data.
    final String sourceCode = ResourceUtils.readString("libs/seleniumRunCode.js");
    return sourceCode
            .replace("__PVG__FUNCTION_BODY_FROM_USER__", userCode)
            .replace("__PVG__DATA_OBJECT__", this.data);
  }

  private List<Integer> getLineNumbers(final DebuggableScript view) {
    final List<Integer> retVal = new ArrayList<>();
    this.accumulateLineNumbers(retVal, view);
    return retVal;
  }

  /**
   * Line numbers are collected depth-first from the script and all nested functions.
   */
  private void accumulateLineNumbers(final List<Integer> numbers, final DebuggableScript view) {
    numbers.addAll(Arrays.stream(view.getLineNumbers()).boxed().collect(Collectors.toList()));
    final int subFuncCount = view.getFunctionCount();
    for (int funcIdx = 0; funcIdx < subFuncCount; ++funcIdx) {
      this.accumulateLineNumbers(numbers, view.getFunction(funcIdx));
    }
  }

  private String getCleanFunctionBody(final String file, final List<Integer> lineNumbers) {
    // extract function body lines from file
    String source = this.readFunctionSourceLines(file, lineNumbers);

    // remove function declaration like "function ()"
    final Pattern functionStartPt = Pattern.compile("function\\s*\\(\\s*\\)\\s*\\{");
    final Matcher matcher = functionStartPt.matcher(source);
    if (matcher.find()) {
      source = source.substring(matcher.end()).trim();
    }

    // get only the function body, removing the phantom parts
    char[] preprocSource = JsUtils.blankNonCode(source.toCharArray());
    int idx;
    // Starts at one because the opening brace of the body was already consumed with the header.
    int blockDepth = 1;
    for (idx = 0; idx < preprocSource.length; idx += 1) {
      final char cur = preprocSource[idx];
      if (cur == '{') {
        blockDepth += 1;
      } else if (cur == '}') {
        blockDepth -= 1;
        if (blockDepth == 0) {
          source = source.substring(0, idx);
          break;
        }
      }
    }

    // close truncated parts like open parentheses, square brackets, and curly brackets
    preprocSource = source.toCharArray();
    // Closers are appended innermost first. For example, "foo(a, [1" becomes "foo(a, [1])". An
    // unmatched closer makes pop throw NoSuchElementException.
    final Deque<Character> stack = new LinkedList<>();
    for (idx = 0; idx < preprocSource.length; idx += 1) {
      final char cur = preprocSource[idx];
      switch (cur) {
        case '(': stack.push(')'); break;
        case ')': stack.pop(); break;
        case '[': stack.push(']'); break;
        case ']': stack.pop(); break;
        case '{': stack.push('}'); break;
        case '}': stack.pop(); break;
        default: break;
      }
    }
    if (!stack.isEmpty()) {
      final StringBuilder sb = new StringBuilder(source.length() + stack.size());
      sb.append(source);
      while (!stack.isEmpty()){
        sb.append(stack.pop());
      }
      return sb.toString();
    }
    return source;
  }

  private String readFunctionSourceLines(final String file, final List<Integer> lineNumbers) {
    // This sorts the caller's list in place. The list must be non-empty, or get(0) throws.
    Collections.sort(lineNumbers);
    // Line numbers are 1-based and skip is 0-based. For lines [3, 7], this skips 2 and takes 5,
    // giving lines 3 to 7.
    final int min = lineNumbers.get(0) - 1, max = lineNumbers.get(lineNumbers.size() - 1);
    String functionString = "";
    try (Stream<String> lines = Files.lines(Paths.get(file)).skip(min).limit(max - min)) {
      functionString = lines.collect(Collectors.joining("\n"));

      // remove function declaration
      final Pattern functionStartPt = Pattern.compile("function \\s*\\w*\\([\\w\\s]*\\)\\s*\\{");
      final Matcher matcher = functionStartPt.matcher(functionString);
      if (matcher.find()) {
        functionString = functionString.substring(matcher.end()).trim();
      }

    } catch (IOException e) {
      Main.log.error("fail to read \"" + file + "\" because " + e.getMessage());
      // A read failure halts the program with the IO error exit code instead of returning.
      Main.halt(ExitCode.IOError);
    }
    return functionString;
  }
}
