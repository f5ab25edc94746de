package t3.utils;

import java.util.Locale;

/**
 * The operating system the program runs on (from {@code os.name}).
 */
public class OperatingSystem {

    private static String osName() {
        // Empty when the property is unset, so neither test matches. ROOT keeps lowercasing
        // independent of the user's language.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }
}
