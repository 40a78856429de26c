/*
 * Locates external command-line programs, notably Graphviz dot, by scanning PATH entries and, on
 * Windows, the standard program-files folders. Runs commands either through the platform shell or
 * as an argument array. A run's standard output is read whole, and an I/O failure is logged at
 * fine level and yields an empty string. openFile prefers a configured browser command, split into
 * tokens by StringUtils.splitCommandToTokens, and otherwise hands the file to the desktop.
 */
package torrotro.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.exec.OS;

import torrotro.Main;

public class EnvironmentUtils {
  private EnvironmentUtils() {}

  /**
   * Search the system environment PATH for a CLI program.
   *
   * @param commandName Name of the CLI program to search for.
   * @return the path to the command.
   */
  public static Optional<Path> searchCliCommand(String commandName) {
    // Returns the first PATH entry that contains a file of that name, resolved to that file.
    // Existence is checked, not executability.
    return getEnvironmentPath().map(pathText -> Paths.get(pathText))
        .filter(path -> Files.exists(path.resolve(commandName))).findFirst()
        .map(p -> p.resolve(commandName));
  }

  /**
   * Search the system environment PATH for a Windows CLI program, falling back to the default
   * program installation directories.
   *
   * @param program Name of the program's directory.
   * @param commandName Name of the CLI program to search for.
   * @return the path to the command.
   */
  public static Optional<Path> searchCliCommandWindows(String program, String commandName) {
    // On Windows the match is on PATH entry text that contains the program name, such as a folder
    // whose name includes "Graphviz". The file itself is not checked, so the returned path may not
    // exist.
    Optional<String> environmentPath = getEnvironmentPath().filter(x -> x.contains(program))
        .findFirst();
    Optional<Path> cliPath = environmentPath.isPresent()
        ? environmentPath.map(pathText -> Paths.get(pathText))
        : getDefaultWindowsProgramPath(program);
    // The .exe suffix is added here, so callers pass the bare name, such as "dot".
    return cliPath.map(p -> p.resolve(commandName + ".exe"));
  }

  private static Optional<Path> getDefaultWindowsProgramPath(String program) {
    Optional<Path> programDefaultPath64bit = getProgramBinPath(program, "ProgramFiles");
    Optional<Path> programDefaultPath32bit = getProgramBinPath(program, "ProgramFiles(x86)");
    // The 64-bit folder wins when both exist.
    return programDefaultPath64bit.isPresent() ? programDefaultPath64bit : programDefaultPath32bit;
  }

  private static Optional<Path> getProgramBinPath(String program, String programFiles) {
    String programFile = System.getenv().get(programFiles);
    if (programFile == null) {
      return Optional.empty();
    }
    Path programPath = Path.of(programFile).resolve(program).resolve("bin");
    // Only a bin directory that exists is returned. An unset variable also gives empty.
    return Optional.ofNullable(Files.exists(programPath.toAbsolutePath()) ? programPath : null);
  }

  private static Stream<String> getEnvironmentPath() {
    // The platform separator (':' or ';') is quoted so that split treats it as a literal rather
    // than a regex.
    return Stream.of(System.getenv("PATH").split(Pattern.quote(File.pathSeparator)));
  }

  public static Optional<Path> getGraphvizPath() {
    return OS.isFamilyWindows() ? searchCliCommandWindows("Graphviz", "dot")
        : searchCliCommand("dot");
  }

  public static String execCommand(String command) {
    String result = "";
    // The string is run through the shell built by getShellCommand, so pipes and quoting follow
    // that shell's rules. The "\A" delimiter makes Scanner return all of stdout as one token, read
    // until the stream closes. stderr is not read.
    try (InputStream inputStream = Runtime.getRuntime().exec(getShellCommand(command))
          .getInputStream();
        Scanner s = new Scanner(inputStream)
            .useDelimiter("\\A")) {
      result = s.hasNext() ? s.next() : "";
    } catch (IOException e) {
      Main.log.fine("Failed when tried to run: " + command + ", because: " + e.getMessage());
    }
    return result;
  }

  public static void openFile(Path path, String browser) {
    try {
      // A configured browser command needs no desktop support.
      if (browser != null || Desktop.isDesktopSupported()) {
        if (browser == null) {
          Desktop.getDesktop().open(path.toFile());
        } else {
          // The browser setting can carry its own arguments. For example, "browser --new-window"
          // becomes ["browser", "--new-window", <absolute path>].
          String[] browserTokens = StringUtils.splitCommandToTokens(browser);
          String[] args = Arrays.copyOf(browserTokens, browserTokens.length + 1);
          args[browserTokens.length] = path.toAbsolutePath().toString();
          // The arguments are run directly without a shell, so a path containing spaces needs no
          // quoting.
          execArgs(args);
        }
      }
    } catch (IOException e) {
      Main.log.error("Error occurred while trying to open file '" + path + "'");
      Main.log.logError(e);
    }
  }

  private static String execArgs(String[] args) {
    String result = "";
    try (InputStream inputStream = Runtime.getRuntime().exec(args).getInputStream();
        Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
      result = s.hasNext() ? s.next() : "";
    } catch (IOException e) {
      Main.log.fine("Failed when tried to run: " + String.join(" ", args) + ", because: "
          + e.getMessage());
    }
    return result;
  }

  public static String[] getShellCommand(String command) {
    if (OS.isFamilyWindows()) {
      // COMSPEC names the Windows command interpreter. A blank or unset value falls back to
      // cmd.exe.
      String shell = Optional.ofNullable(System.getenv("COMSPEC"))
          .filter(StringUtils::nonBlank)
          .orElse("cmd.exe");
      return new String[] {shell, "/c", command};
    } else {
      Path shellPath = Path.of("/bin/sh");
      String shell = Files.isExecutable(shellPath) ? shellPath.toString() : "sh";
      // -l makes a login shell, so profile settings such as PATH are loaded. Plain sh, looked up
      // on PATH, is used when /bin/sh is not executable.
      return new String[] {shell, "-lc", command};
    }
  }
}
