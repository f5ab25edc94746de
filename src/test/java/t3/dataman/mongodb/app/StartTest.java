/*
 * Repeats the start sequence in order: select the tool, remove eula.accepted, answer the agreement
 * dialog with Accept, build the window and controller, open the window and close it from a timer.
 * It checks the marker file is written and the window shows and is disposed.
 */
package t3.dataman.mongodb.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import t3.GuiTestSupport;
import t3.dataman.gui.AppWindow;
import t3.utils.App;
import t3.utils.PathScanner;
import t3.utils.properties.AppProperties;

/** The start of the program behind the licence check: what {@code AppRunner.main} does after it. */
public class StartTest extends GuiTestSupport {

    @Test
    public void startsAndCloses() throws Exception {
        App.setCurrentTool(App.T3Tools.DM);
        assertNotNull(App.getPathCommonSettings());
        // Without the marker file, displayEula has to show its dialog, which pressed then proves.
        Files.deleteIfExists(App.getPathCommonSettings("eula.accepted"));

        PathScanner.setShell("mongo");
        AppProperties.INSTANCE.load(AppRunner.class);

        window = new AppWindow(display);
        // A one-element array lets the lambda record that it ran.
        boolean[] pressed = {false};
        answer(dialog -> {
            pressed[0] = true;
            press(dialog, "Accept");
        });
        App.displayEula(AppRunner.class, window.getShell());
        assertTrue(pressed[0]);
        assertTrue(Files.exists(App.getPathCommonSettings("eula.accepted")));

        controller = new AppController();
        controller.setAppWindow(window);
        controller.resetTimezone();
        window.open();
        assertTrue(window.getShell().isVisible());

        // Closed from a timer while waitFor pumps the display.
        display.timerExec(500, () -> window.getShell().close());
        assertTrue(waitFor(() -> window.getShell().isDisposed()));
        controller.dispose();
        display.dispose();
    }
}
