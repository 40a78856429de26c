/*
 * getEnum parses a value by exact constant name and throws IllegalArgumentException for anything
 * else.
 */
package torrotro.configs;

/**
 * The kinds of report the {@code report} command can make; the constant names are the accepted values.
 */
public enum ReportTypeOption {
    TestLog,
    GoNoGo;

    public static ReportTypeOption getEnum(String value) {
        return valueOf(value);
    }
}
