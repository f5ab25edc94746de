package t3.common.lic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.MongoChef;
import t3.utils.gui.NotificationBar;
import t3.utils.properties.AppProperties;

/**
 * The licence check. The key is stored in the settings folder and checked by the licence server
 * at {@link AppProperties#getLicenseServerAddress()} with a one-line exchange over a socket:
 * the client sends {@code CHECK <key>}, the server answers {@code ACCEPT <yyyy-mm-dd>} (the
 * expiry date) or anything else for a refusal. Any answer but an acceptance, or none, throws
 * {@link SecurityException}.
 */
public class LicenseManager {

    private static final String KEY_FILE = "license.key";
    private static final int TIMEOUT_MS = 5000;

    private static final LicenseManager INSTANCE = new LicenseManager();

    private boolean interactive;

    /** Expiry date of the accepted licence; {@code null} while none was accepted. */
    private LocalDate expiry;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** @param interactive whether a missing key may be asked for in a dialog */
    public void initialize(Class<?> cls, boolean interactive) {
        this.interactive = interactive;
        this.expiry = null;
    }

    /**
     * Checks the stored key (asking for one when none is stored and the manager is interactive)
     * with the licence server.
     *
     * @throws SecurityException unless the server accepts the key
     */
    public void verifyLicense(Display display) {
        expiry = null;
        String key = readKey();
        if (key == null) {
            if (!interactive) {
                throw new SecurityException("No licence key is stored.");
            }
            key = askKey();
            storeKey(key);
        }
        expiry = checkKey(key);
    }

    /**
     * Refuses an expired licence with a dialog.
     *
     * @throws SecurityException when no licence was accepted, or when it expired and
     *         {@code exitOnExpiry} is set
     */
    public void handleExpiredLicense(Display display, boolean exitOnExpiry) {
        if (expiry == null) {
            throw new SecurityException("The licence was not verified.");
        }
        if (expiry.isBefore(LocalDate.now())) {
            MessageDialog.openError(null, title(), "Your licence expired on " + expiry + ".");
            if (exitOnExpiry) {
                throw new SecurityException("The licence expired on " + expiry + ".");
            }
        }
    }

    /** Shows the licence state in the bar. */
    public void setNotificationArea(NotificationBar bar) {
        if (expiry == null) {
            bar.setText("Unlicensed: the licence was not verified.");
        } else if (expiry.isBefore(LocalDate.now())) {
            bar.setText("The licence expired on " + expiry + ".");
        } else {
            bar.setText("Licensed until " + expiry + ".");
        }
    }

    private static String title() {
        return "3T " + MongoChef.getAppName() + " - License";
    }

    private static String readKey() {
        Path file = App.getPathCommonSettings(KEY_FILE);
        try {
            if (file != null && Files.exists(file)) {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
                    return lines.get(0).trim();
                }
            }
        } catch (IOException e) {
            Logger.warn(e, "Could not read the licence key.");
        }
        return null;
    }

    private static void storeKey(String key) {
        Path file = App.getPathCommonSettings(KEY_FILE);
        try {
            if (file != null) {
                Files.writeString(file, key + "\n", StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Logger.warn(e, "Could not store the licence key.");
        }
    }

    private static String askKey() {
        InputDialog dialog = new InputDialog(null, title(), "Please enter your licence key:", "",
                text -> text.trim().isEmpty() ? ""
                        : text.trim().matches(".*\\s.*") ? "A licence key is one word." : null);
        if (dialog.open() != Window.OK) {
            throw new SecurityException("No licence key was entered.");
        }
        return dialog.getValue().trim();
    }

    /** @return the expiry date the licence server accepts the key with */
    private static LocalDate checkKey(String key) {
        String address = AppProperties.INSTANCE.getLicenseServerAddress();
        String answer;
        try (Socket socket = new Socket()) {
            int colon = address.lastIndexOf(':');
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("CHECK " + key + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            answer = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (answer == null) {
                throw new IOException("connection closed");
            }
        } catch (IOException | RuntimeException e) {
            throw new SecurityException("The licence server at " + address + " did not answer.", e);
        }
        if (answer != null && answer.startsWith("ACCEPT ")) {
            try {
                return LocalDate.parse(answer.substring(7).trim());
            } catch (DateTimeParseException e) {
                throw new SecurityException("The licence server's answer has no valid date.", e);
            }
        }
        Logger.info("Licence refused: {}", answer);
        throw new SecurityException("The licence server refused the key.");
    }
}
