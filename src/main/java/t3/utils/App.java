package t3.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.writers.FileWriter;

/**
 * Program-wide settings: the current tool, the settings folder, logging and the licence
 * agreement.
 */
public class App {

    /** The tools of the suite. */
    public enum T3Tools {
        DM
    }

    /** File in the settings folder whose presence records the accepted licence agreement. */
    private static final String EULA_ACCEPTED_FILE = "eula.accepted";

    /**
     * Decides the log file name, so set it before configureLogging.
     */
    private static T3Tools currentTool = T3Tools.DM;

    public static void setCurrentTool(T3Tools tool) {
        currentTool = tool;
    }

    /**
     * Sends the log to a file in the settings folder named after the current tool (e.g.
     * {@code dm.log}). Without a settings folder tinylog's default (the console) stays.
     */
    public static void configureLogging(Class<?> cls) {
        // E.g. DM gives dm.log in the settings folder.
        Path log = getPathCommonSettings(currentTool.name().toLowerCase() + ".log");
        if (log != null) {
            // The FileWriter is unbuffered and appends to an existing log. Only INFO and above are
            // written.
            Configurator.defaultConfig().writer(new FileWriter(log.toString(), false, true))
                    .level(Level.INFO).activate();
        }
    }

    /**
     * @return the settings folder {@code <user.home>/.3T}, created if missing, or {@code null}
     *         when it can't be created or written
     */
    public static Path getPathCommonSettings() {
        String home = System.getProperty("user.home");
        if (home == null) {
            return null;
        }
        try {
            Path dir = Paths.get(home, ".3T");
            // Does nothing when the folder exists. The check runs again on every call, so the
            // result can change between calls.
            Files.createDirectories(dir);
            return Files.isDirectory(dir) && Files.isWritable(dir) ? dir : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** @return the file {@code name} in the settings folder, or {@code null} without one */
    public static Path getPathCommonSettings(String name) {
        Path dir = getPathCommonSettings();
        return dir == null ? null : dir.resolve(name);
    }

    /**
     * Shows the licence agreement with Accept / Decline unless it was accepted before with this
     * settings folder. Acceptance is stored there; Decline (or closing the dialog) ends the
     * program.
     */
    public static void displayEula(Class<?> cls, Shell shell) {
        Path accepted = getPathCommonSettings(EULA_ACCEPTED_FILE);
        // Without a settings folder nothing is remembered, so the dialog shows on every start.
        if (accepted != null && Files.exists(accepted)) {
            return;
        }
        String text;
        try (InputStream in = cls.getResourceAsStream("/t3/utils/eula.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            text = "The licence agreement text could not be read.";
        }
        MessageDialog dialog = new MessageDialog(shell, "3T " + MongoChef.getAppName()
                + " - License Agreement", null, text, MessageDialog.NONE, 1, "Accept", "Decline");
        // Any result but Accept, including closing the dialog, exits before acceptance is stored.
        if (dialog.open() != 0) {
            System.exit(0);
        }
        if (accepted != null) {
            try {
                // Only the file's existence is checked later. Its text is never read back here.
                Files.writeString(accepted, "accepted " + new Date() + "\n");
            } catch (IOException e) {
                // A failed write is only logged, so the dialog shows again on the next start.
                Logger.warn(e, "Could not store the licence agreement's acceptance.");
            }
        }
    }
}
