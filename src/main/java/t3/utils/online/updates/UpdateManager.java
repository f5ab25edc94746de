package t3.utils.online.updates;

import t3.dataman.gui.AppWindow;

/**
 * Update checks. No update server can be reached from this build, so nothing is checked.
 */
public class UpdateManager {

    /**
     * Both arguments are ignored, and constructing it does nothing.
     */
    public UpdateManager(AppWindow appWindow, Class<?> cls) {
    }
}
