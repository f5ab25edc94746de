package t3.utils.properties;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TimeZone;

import org.pmw.tinylog.Logger;

import t3.utils.App;

/**
 * The program's settings, kept in {@code dataman.properties} in the settings folder.
 */
public enum AppProperties {
    INSTANCE;

    private static final String FILE_NAME = "dataman.properties";
    private static final String KEY_MEGASHELL_PATH = "megaShellExecutablePath";
    private static final String KEY_TIMEZONE = "dateDisplayTimeZone";

    private final Properties props = new Properties();
    private boolean loaded = false;

    /** (Re)reads the settings file; a missing file gives the defaults. */
    public synchronized void load(Class<?> cls) {
        props.clear();
        // Set before reading, so a missing or unreadable file does not trigger a reload on every
        // get.
        loaded = true;
        Path file = App.getPathCommonSettings(FILE_NAME);
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        } catch (IOException e) {
            Logger.warn(e, "Could not read {}", file);
        }
    }

    private String get(String key) {
        if (!loaded) {
            // The callers already hold the monitor, and the reentrant lock lets load run here.
            load(AppProperties.class);
        }
        return props.getProperty(key);
    }

    public synchronized String getMegaShellExecutablePath() {
        return get(KEY_MEGASHELL_PATH);
    }

    /** Sets the shell executable's path ({@code null} clears it) and saves at once. */
    public synchronized void setMegaShellExecutablePath(String path) {
        get(KEY_MEGASHELL_PATH);
        // The get above loads the file first, so the save keeps the other settings already stored.
        if (path == null) {
            props.remove(KEY_MEGASHELL_PATH);
        } else {
            props.setProperty(KEY_MEGASHELL_PATH, path);
        }
        save();
    }

    /** @return the time zone dates are shown in; without a setting the machine's */
    public synchronized TimeZone getDateDisplayTimeZone() {
        String id = get(KEY_TIMEZONE);
        // A blank setting means the machine's zone. An id TimeZone does not know gives GMT.
        return id == null || id.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id.trim());
    }

    private void save() {
        Path file = App.getPathCommonSettings(FILE_NAME);
        // Without a settings folder the change stays in memory only.
        if (file == null) {
            return;
        }
        try (Writer out = Files.newBufferedWriter(file)) {
            props.store(out, "DataMan settings");
        } catch (IOException e) {
            Logger.warn(e, "Could not write {}", file);
        }
    }
}
