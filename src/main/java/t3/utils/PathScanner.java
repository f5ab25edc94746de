package t3.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Looks up the shell executable in the folders of {@code PATH}.
 */
public class PathScanner {

    /**
     * volatile, so a name set on one thread is seen by findShell on another.
     */
    private static volatile String shell;

    /** Sets the executable name that {@link #findShell()} looks for. */
    public static void setShell(String name) {
        shell = name;
    }

    /**
     * @return the absolute path of the shell executable in the first {@code PATH} folder holding
     *         it, or {@code null}
     */
    public static String findShell() {
        String path = System.getenv("PATH");
        if (shell == null || path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            // Empty entries, as in "a::b" or after a trailing separator, would resolve against the
            // working directory.
            if (dir.isEmpty()) {
                continue;
            }
            // The name is used exactly as given; no extension such as .exe is added.
            Path file = Paths.get(dir, shell);
            if (Files.isRegularFile(file) && Files.isExecutable(file)) {
                return file.toAbsolutePath().toString();
            }
        }
        return null;
    }
}
