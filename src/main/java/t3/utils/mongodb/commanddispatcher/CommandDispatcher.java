package t3.utils.mongodb.commanddispatcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Runs a command off the UI thread, then its UI updater on the UI thread.
 */
public class CommandDispatcher {

    /**
     * @param busyControl shows a busy cursor while the command runs; may be null
     */
    public static void runCommand(final UpdateCommand command, final Control busyControl, final UiUpdater uiUpdater) {
        // Uses the calling thread's display on the UI thread, and the default display otherwise.
        final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        if (busyControl != null) {
            busyControl.setCursor(display.getSystemCursor(SWT.CURSOR_WAIT));
        }
        // Each call starts its own thread, so commands may overlap and finish in any order.
        new Thread(() -> {
            try {
                command.run();
            } catch (Throwable t) {
                Logger.debug(t, "Command failed");
                // Uses toString when the exception has no message, so errMsg is never empty after
                // a failure.
                uiUpdater.errMsg = t.getMessage() != null ? t.getMessage() : t.toString();
            }
            display.asyncExec(() -> {
                // The control may have been disposed while the command ran.
                if (busyControl != null && !busyControl.isDisposed()) {
                    busyControl.setCursor(null);
                }
                uiUpdater.run();
            });
        }, "CommandDispatcher").start();
    }
}
