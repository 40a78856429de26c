/*
 * Picks one of two console writers and routes log lines, exceptions and b-program events through
 * it. The static get methods choose colored or plain output from the console, the environment and
 * the run options, and cache the choice in a shared instance. Each writer filters messages against
 * a minimum Level, prefixes them with a timestamp and the current stage path, and prints to
 * System.out. The stage path is kept on a lock-guarded stack. Exceptions are unwrapped into one
 * logged line per message or stack frame, and asStream lets any PrintStream writer feed the same
 * logging, one log call per line.
 */
package torrotro.app;

import com.diogonunes.jcolor.Ansi;
import com.diogonunes.jcolor.AnsiFormat;
import com.diogonunes.jcolor.Attribute;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.exec.OS;
import org.mozilla.javascript.RhinoException;

import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.JsUtils;

/**
 * Handles terminal output, including logging by level, normal prints, and intercepting loggers with custom streams.
 */

public abstract class AdaptiveOut {

    /**
     * Order matters: a message prints only when its level is at or after the current threshold in
     * this declaration order, so Error passes at any threshold and Fine shows only when the
     * threshold is Fine.
     */
    public enum Level {
        Fine(new AnsiFormat(Attribute.CYAN_TEXT()), "FINE"),
        Info(new AnsiFormat(Attribute.NONE()), "INFO"),
        Warn(new AnsiFormat(Attribute.YELLOW_TEXT()), "WARN"),
        Mark(new AnsiFormat(Attribute.BRIGHT_MAGENTA_TEXT(), Attribute.BOLD()), "MARKED"),
        Placeholder(new AnsiFormat(Attribute.BRIGHT_BLUE_TEXT(), Attribute.BOLD()), "PLACEHOLDER"),
        Error(new AnsiFormat(Attribute.YELLOW_TEXT(), Attribute.RED_BACK(), Attribute.BOLD()), "ERR ");

        /**
         * ANSI style the colored writer applies to the level name, or to the whole text of Mark
         * messages.
         */
        final AnsiFormat format;
        /**
         * Tag printed before the message; both writers leave it out for Mark.
         */
        final String logName;

        Level(AnsiFormat aFormat, String aLogName) {
            this.format = aFormat;
            this.logName = aLogName;
        }
    }

    /**
     * Shared writer set by get(RunOptions); it stays unchanged when that call takes none of its
     * branches.
     */
    private static AdaptiveOut instance;

    public static AdaptiveOut get(RunOptions conf) {
        // With no attached console, color is still used when XPC_SERVICE_NAME contains the checked
        // substring, otherwise plain text.
        if (System.console() == null) {
            if (System.getenv("XPC_SERVICE_NAME") != null && System.getenv("XPC_SERVICE_NAME").contains("intellij")) {
                instance = new AnsiColorOut();
            } else {
                instance = new PlainOut();
            }
        } else if (conf != null && !conf.getBoolean(Config.Keys.NO_COLOR).orElse(false)
                && ((OS.isFamilyWindows() && colorWindowsConsole()) ||
                System.getenv().get("TERM") != null)) {
            // Reached only with a console, options given, NO_COLOR not set to true, and either a
            // capable Windows console or a TERM variable; if any check fails, the previous
            // instance, if any, is kept.
            instance = new AnsiColorOut();
        }
        // Example: a console is present and conf is null, so instance stays unset and a new
        // PlainOut is returned without being stored; a later get() repeats this.
        return (instance != null) ? instance : new PlainOut();
    }

    public static AdaptiveOut get() {
        // Reuses the cached writer, otherwise applies the null-options rules, which never choose
        // color when a console is attached.
        return (instance != null) ? instance : get(null);
    }

    /**
     * Stage names in push order; joined head to tail they form the path shown in each log line.
     */
    protected final Deque<String> stageStack = new ArrayDeque<>();
    /**
     * Guards stageStack across threads; the write lock is reentrant, which swapStage relies on.
     */
    protected final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    protected final PrintStream out = System.out;
    /**
     * Minimum level printed; messages earlier in Level order are dropped.
     */
    protected Level level = Level.Info;


    public String getStageStackString() {
        this.readWriteLock.readLock().lock();
        try {
            // Example: pushing run, load and parse gives run>load>parse; an empty stack gives an
            // empty string.
            return String.join(">", this.stageStack);
        } finally {
            this.readWriteLock.readLock().unlock();
        }
    }

    public void pushStage(String newStage) {
        this.readWriteLock.writeLock().lock();
        try {
            this.stageStack.add(newStage);
        } finally {
            this.readWriteLock.writeLock().unlock();
        }
    }

    public void popStage() {
        this.readWriteLock.writeLock().lock();
        try {
            // Popping an empty stack does nothing, so an extra pop does not throw.
            if (!this.stageStack.isEmpty()) {
                this.stageStack.removeLast();
            }
        } finally {
            this.readWriteLock.writeLock().unlock();
        }
    }

    public void swapStage(String newStage) {
        // Holding the write lock across both calls keeps readers from seeing the old stage removed
        // before the new one is added; the nested lock calls succeed because the write lock is
        // reentrant. On an empty stack this is just a push.
        this.readWriteLock.writeLock().lock();
        try {
            this.popStage();
            this.pushStage(newStage);
        } finally {
            this.readWriteLock.writeLock().unlock();
        }
    }

    public AdaptiveOut fine(String msg) {
        return log(Level.Fine, msg);
    }

    public AdaptiveOut info(String msg) {
        return log(Level.Info, msg);
    }

    public AdaptiveOut mark(String msg) {
        return log(Level.Mark, msg);
    }

    public AdaptiveOut placeholder(String msg) {
        return log(Level.Placeholder, msg);
    }

    public AdaptiveOut warn(String msg) {
        return log(Level.Warn, msg);
    }

    public AdaptiveOut error(String msg) {
        return log(Level.Error, msg);
    }

    /**
     * Logs at Error with an empty prefix and returns this for chaining, unlike fine(Throwable),
     * which returns nothing.
     */
    public AdaptiveOut logError(Throwable exception) {
        return logError(Level.Error, "", exception);
    }

    public void fine(Throwable exception) {
        logError(Level.Fine, "", exception);
    }

    public AdaptiveOut log(Level l, Exception e) {
        return logError(l, "", e);
    }


    /**
     * Prints only the object's runtime class name, not its value, between markers at Placeholder
     * level.
     */
    public void dbg(String title, Object o) {
        placeholder("<<dbg " + title + " >>");
        placeholder(o == null ? "(null)" : o.getClass().getName());
        placeholder("<</dbg>>");
    }

    /**
     * Returns a stream that buffers written characters and logs each completed line at level l;
     * text after the last newline waits for the next newline, flush or close.
     */
    public PrintStream asStream(Level l) {
        return new PrintStream(new OutputStream() {
            final StringBuilder buffer = new StringBuilder();


            @Override
            public void write(int b) throws IOException {
                // Each byte becomes one char, so only single-byte characters come through
                // unchanged.
                char c = (char) b;
                if (c == '\n') {
                    flush();
                } else {
                    buffer.append(c);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Bytes are decoded with the platform default charset.
                String res = new String(b, off, len);
                if (res.contains("\n")) {
                    // Limit -1 keeps trailing empty pieces. Example: "a\nb\n" gives [a, b, ""], so
                    // a and b are logged and the empty piece logs nothing; "a\nb" gives [a, b], so
                    // a is logged and b stays buffered.
                    String[] comps = res.split("\n", -1);
                    // The first piece completes whatever line is already buffered.
                    buffer.append(comps[0]);
                    flush();
                    if (res.endsWith("\n")) {
                        for (int i = 1; i < comps.length; i++) {
                            buffer.append(comps[i]);
                            flush();
                        }
                    } else {
                        for (int i = 1; i < comps.length - 1; i++) {
                            buffer.append(comps[i]);
                            flush();
                        }
                        buffer.append(comps[comps.length - 1]);
                    }
                } else {
                    buffer.append(res);
                }
            }

            @Override
            public void close() throws IOException {
                flush();
                super.close();
            }

            @Override
            public void flush() throws IOException {
                // Empty buffers are skipped, so blank lines written to the stream are not logged.
                if (buffer.length() > 0) {
                    log(l, buffer.toString());
                    buffer.setLength(0);
                }
                super.flush();
            }
        });
    }

    public abstract String event(BEvent evt);

    public abstract void printLogo();

    public abstract void flush();

    public AdaptiveOut logError(Level l, String msgPrfx, Throwable ex) {
        // Checking the threshold here means suppressed exceptions are never unwrapped.
        if (level.compareTo(l) <= 0) {
            StringBuilder msgPrfxBuilder = new StringBuilder(msgPrfx);
            // Script exceptions are reported through their script stack; others through their
            // message and, at Fine, the Java stack.
            if (JsUtils.isJSException(ex)) {
                handleJSException(l, ex, msgPrfxBuilder);
            } else {
                handleJavaException(l, ex, msgPrfxBuilder);
            }
        }

        return this;
    }

    /**
     * Falls back to the simple class name when there is no message, e.g. new
     * IllegalStateException() yields IllegalStateException.
     */
    public static String getExceptionMessage(Throwable throwable) {
        return (throwable.getMessage() != null) ? throwable.getMessage() : throwable.getClass().getSimpleName();
    }

    private void handleJSException(Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
        RhinoException rhinoException;
        // Walks the cause chain to the first RhinoException. A BPjsException with no cause ends
        // the walk with nothing logged. If its cause is not a RhinoException, that cause goes to
        // the Java handler. If its cause is one, the walk continues to it. Other wrappers are
        // passed over, and a chain with no RhinoException logs nothing.
        for (; curThr != null; curThr = curThr.getCause()) {
            if (curThr instanceof RhinoException) {
                rhinoException = (RhinoException) curThr;
                log(l, getExceptionMessage(curThr));
                jsStackTracelog(l, msgPrfxBuilder, rhinoException);
                break;
            } else if (curThr instanceof BPjsException) {
                if (curThr.getCause() == null) {
                    return;
                } else if (!(curThr.getCause() instanceof RhinoException)) {
                    handleJavaException(l, curThr.getCause(), msgPrfxBuilder);
                    return;
                }
            }
        }
    }

    private void handleJavaException(Level l, Throwable curThr, StringBuilder msgPrfxBuilder) {
        // With an empty prefix the line starts with a single space.
        log(l, msgPrfxBuilder + " " + getExceptionMessage(curThr));

        // Frames are listed only when the threshold itself is Fine, whatever level l is.
        if (level == Level.Fine) {
            while (curThr != null) {
                for (StackTraceElement ste : curThr.getStackTrace()) {
                    log(l, msgPrfxBuilder + " " + ste.getClassName() + "::" + ste.getMethodName()
                            + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
                }
                curThr = curThr.getCause();
                if (curThr != null) {
                    // The cause is shown through its toString, which includes its class name.
                    log(l, msgPrfxBuilder + " Caused by: " + curThr);
                    // Each cause lengthens the prefix by one space, indenting nested causes.
                    msgPrfxBuilder.append(" ");
                }
            }
        }
    }

    /**
     * Builds a string instead of logging: a header line with the level name and message. Each
     * frame follows as class:::method (file:line), appended straight after the previous one, with
     * causes introduced inline.
     */
    public static String getStackTrace(Level l, Throwable curThr) {
        StringBuilder msgStrBuilder = new StringBuilder(l.logName + ": " + getExceptionMessage(curThr)).append("\n");
        while (curThr != null) {
            for (StackTraceElement ste : curThr.getStackTrace()) {
                msgStrBuilder.append(ste.getClassName()).append(":::").append(ste.getMethodName()).append(" (")
                        .append(ste.getFileName()).append(":").append(ste.getLineNumber()).append(")");
            }
            curThr = curThr.getCause();
            if (curThr != null) {
                msgStrBuilder.append(" Caused by: ").append(curThr);
                msgStrBuilder.append(" ");
            }
        }
        return msgStrBuilder.toString();
    }

    private void jsStackTracelog(Level l, StringBuilder msgPrfxBuilder, RhinoException rh) {
        String scriptStackTrace = rh.getScriptStackTrace();
        // The header is logged without the prefix; each script frame line gets it.
        log(l, "Stack trace:");
        for (String str : scriptStackTrace.split("\n")) {
            log(l, msgPrfxBuilder + " " + str);
        }
    }

    /**
     * Implementations print only when l passes the threshold, and return this.
     */
    public abstract AdaptiveOut log(Level l, String text);

    public abstract AdaptiveOut boldLog(Level l, String text);

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }


    // In Windows OS versions below 10 the ANSI escape codes are not supported.
    // In order to enable usage in Windows 10 the local registry should set the DWORD value
    // 'VirtualTerminalLevel' to 1 on path HKCU\CONSOLE.
    private static boolean colorWindowsConsole() {
        // Throws NumberFormatException when os.version is not a plain decimal number.
        double osVersion = Double.parseDouble(System.getProperty("os.version"));

        // Runs a registry query as a shell command; color is allowed only when the output contains
        // 0x1.
        String virtualTerminalLevel = EnvironmentUtils.execCommand("reg query HKCU\\CONSOLE\\ /v VirtualTerminalLevel");

        return (osVersion >= 10 && virtualTerminalLevel.contains("0x1"));
    }

    public static class PlainOut extends AdaptiveOut {
        @Override
        public AdaptiveOut log(Level l, String text) {
            if (level.compareTo(l) <= 0) {
                String stage = getStageStackString();
                // Line layout: timestamp, level name, [stage path], text.
                out.println(getLogByLevel(l, text, stage));
            }
            return this;
        }

        @Override
        public AdaptiveOut boldLog(Level l, String text) {
            if (level.compareTo(l) <= 0) {
                String stage = getStageStackString();
                // Plain output has no bold, so the text is framed with ### instead.
                out.println(getLogByLevel(l, "### " + text + " ###", stage));
            }
            return this;
        }

        private String getLogByLevel(Level l, String text, String stage) {
            String prefix = DateTimeUtils.TIMESTAMP_FORMATTER.format(LocalDateTime.now());

            // Mark lines leave out the level name and frame the text with asterisks.
            if (l.equals(Level.Mark)) {
                return prefix + " [" + stage + "] **** " + text + " ****";
            }
            return String.format("%s %s [%s] %s", prefix, l.logName, stage, text);
        }

        @Override
        public String event(BEvent evt) {
            // A missing name shows as -x-. Data is appended only when present and not stringified
            // as undefined; e.g. event go with no data gives [go].
            String evtName = evt.getName();
            evtName = (evtName != null) ? evtName : "-x-";
            StringBuilder eventStr = new StringBuilder().append("[").append(evtName);

            if (evt.getData() != null) {
                String dataStr = ScriptableUtils.stringify(evt.getData());
                if (!dataStr.equals("undefined")) {
                    eventStr.append(" ").append(dataStr);
                }
            }
            return eventStr.append("]").toString();
        }

        @Override
        public void printLogo() {
            out.println("        / /\n" +
                    "     /\\/ /   ____\n" +
                    "  /\\/ /\\/ / |  _ \\ _ __  _____   __ ___  _ __   __ _  ___\n" +
                    " /  \\/\\/\\/  | |_) | '__|/ _ \\ \\ / // _ \\| '_ \\ / _` |/ _ \\\n" +
                    " \\  /\\/\\/\\  |  __/| |  | (_) \\ V /|  __/| | | | (_| | (_) |\n" +
                    "  \\/\\ \\/\\ \\ |_|   |_|   \\___/ \\_/  \\___||_| |_|\\__, |\\___/\n" +
                    "     \\/\\ \\                                     |___/\n" +
                    "        \\ \\\n");
        }

        @Override
        public void flush() {
            out.flush();
        }
    }

    /**
     * Same line layout as PlainOut, with the level name colored by its Level format and the stage
     * path in yellow; the timestamp stays uncolored.
     */
    static class AnsiColorOut extends AdaptiveOut {

        private final AnsiFormat stageFormat = new AnsiFormat(Attribute.YELLOW_TEXT());
        private final AnsiFormat boldFormat = new AnsiFormat(Attribute.BOLD());

        @Override
        public AdaptiveOut log(Level l, String text) {
            if (level.compareTo(l) <= 0) {
                String stage = getStageStackString();
                String prefix = DateTimeUtils.TIMESTAMP_FORMATTER.format(LocalDateTime.now());
                out.println(prefix + " " + getLogByLevel(l, text, stage));
            }
            return this;
        }

        @Override
        public AdaptiveOut boldLog(Level l, String text) {
            if (level.compareTo(l) <= 0) {
                String stage = getStageStackString();
                String prefix = DateTimeUtils.TIMESTAMP_FORMATTER.format(LocalDateTime.now());
                // Bold is applied before the level layout, so Mark lines carry both bold and the
                // Mark format.
                out.println(prefix + " " + getLogByLevel(l, boldFormat.format(text), stage));
            }
            return this;
        }

        private String getLogByLevel(Level l, String text, String stage) {
            // Marked messages get the level's format applied to the whole text, without the level name.
            if (l.equals(Level.Mark)) {
                return "[" + stageFormat.format(stage) + "] " + l.format.format(text);
            }
            return l.format.format(l.logName) + " [" + stageFormat.format(stage) + "] " + text;
        }

        @Override
        public String event(BEvent evt) {
            String evtName = evt.getName();
            evtName = (evtName != null) ? evtName : "-x-";
            // Name in yellow and data in cyan, with the same -x- and undefined rules as PlainOut.
            StringBuilder eventAnsiStr = new StringBuilder("[").append(Ansi.colorize(evtName, Attribute.YELLOW_TEXT()));

            if (evt.getData() != null) {
                String dataStr = ScriptableUtils.stringify(evt.getData());
                if (!dataStr.equals("undefined")) {
                    eventAnsiStr.append(" ").append(Ansi.colorize(dataStr, Attribute.CYAN_TEXT()));
                }
            }
            return eventAnsiStr.append("]").toString();
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void printLogo() {
            // Each line pairs emblem characters in the logo style with lettering in the text
            // style.
            Attribute[] logo = new Attribute[]{Attribute.BLUE_TEXT(), Attribute.BOLD()};
            Attribute[] text = new Attribute[]{Attribute.BRIGHT_WHITE_TEXT(), Attribute.BOLD()};
            out.println(
                    Ansi.colorize("        / / \n", logo) +
                            Ansi.colorize("     /\\/ /  ", logo) + Ansi.colorize(" ____\n", text) +
                            Ansi.colorize("  /\\/ /\\/ / ", logo) + Ansi.colorize("|  _ \\ _ __  _____   __ ___  _ __   __ _  ___\n", text) +
                            Ansi.colorize(" /  \\/\\/\\/  ", logo) + Ansi.colorize("| |_) | '__|/ _ \\ \\ / // _ \\| '_ \\ / _` |/ _ \\\n", text) +
                            Ansi.colorize(" \\  /\\/\\/\\  ", logo) + Ansi.colorize("|  __/| |  | (_) \\ V /|  __/| | | | (_| | (_) |\n", text) +
                            Ansi.colorize("  \\/\\ \\/\\ \\ ", logo) + Ansi.colorize("|_|   |_|   \\___/ \\_/  \\___||_| |_|\\__, |\\___/\n", text) +
                            Ansi.colorize("     \\/\\ \\  ", logo) + Ansi.colorize("                                   |___/\n", text) +
                            Ansi.colorize("        \\ \\ \n", logo));
        }
    }
}
