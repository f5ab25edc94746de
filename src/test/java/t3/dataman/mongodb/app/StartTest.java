package t3.dataman.mongodb.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import t3.dataman.gui.AppWindow;
import t3.utils.App;
import t3.utils.PathScanner;
import t3.utils.properties.AppProperties;

/** The start of the program behind the licence check: what {@code AppRunner.main} does after it. */
public class StartTest {

    @Test
    public void startsAndCloses() throws Exception {
        App.setCurrentTool(App.T3Tools.DM);
        Display display = new Display();
        assertNotNull(App.getPathCommonSettings());
        Files.deleteIfExists(App.getPathCommonSettings("eula.accepted"));

        PathScanner.setShell("sh");
        assertTrue(PathScanner.findShell().endsWith(File.separator + "sh"));
        PathScanner.setShell("no-such-shell-here");
        assertNull(PathScanner.findShell());
        PathScanner.setShell("mongo");
        AppProperties.INSTANCE.load(AppRunner.class);

        AppWindow window = new AppWindow(display);
        boolean[] pressed = {false};
        display.timerExec(300, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    Button accept = find(shell, "Accept");
                    if (accept != null) {
                        pressed[0] = true;
                        accept.notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
        App.displayEula(AppRunner.class, window.getShell());
        assertTrue(pressed[0]);
        assertTrue(Files.exists(App.getPathCommonSettings("eula.accepted")));

        AppController controller = new AppController();
        controller.setAppWindow(window);
        controller.resetTimezone();
        window.open();
        assertTrue(window.getShell().isVisible());
        assertNotNull(window.getNotificationBar());

        display.timerExec(500, () -> window.getShell().close());
        long end = System.currentTimeMillis() + 10000;
        while (!window.getShell().isDisposed() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        assertTrue(window.getShell().isDisposed());
        controller.dispose();
        display.dispose();
    }

    private static Button find(Control control, String text) {
        if (control instanceof Button && text.equals(((Button) control).getText())) {
            return (Button) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
