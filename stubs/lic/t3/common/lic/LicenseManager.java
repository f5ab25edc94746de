package t3.common.lic;

import org.eclipse.swt.widgets.Display;

import t3.utils.gui.NotificationBar;

/**
 * STAND-IN for the maker's licence library (not the real one), which can't be had: it refuses
 * every key. No key, setting, server or date passes it.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Class<?> cls, boolean interactive) {
    }

    /** @throws SecurityException always: no key is accepted */
    public void verifyLicense(Display display) {
        throw new SecurityException("The licence stand-in refuses every key.");
    }

    /** @throws SecurityException always: no licence was verified */
    public void handleExpiredLicense(Display display, boolean exitOnExpiry) {
        throw new SecurityException("The licence was not verified.");
    }

    public void setNotificationArea(NotificationBar bar) {
        bar.setText("Unlicensed: the licence was not verified.");
    }
}
