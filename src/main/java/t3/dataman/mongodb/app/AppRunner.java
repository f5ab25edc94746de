/*
 * Starts the desktop application. It picks the tool, logging and SWT application name, creates the
 * Display, runs the license steps and checks the common settings directory. It then loads
 * properties, starts a background search for the shell executable, builds the main window and
 * controller, and runs the SWT event loop until the main shell is disposed. The static window and
 * display fields are set only inside main and exposed through getters. A Throwable escaping the
 * event loop is appended to a global exception log and logged before the controller and display
 * are disposed.
 */
package t3.dataman.mongodb.app;

import com.google.common.base.Strings;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.dataman.gui.AppWindow;
import t3.utils.App;
import t3.utils.Edition;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.properties.AppProperties;

/**
 * Main class capable of running the application
 */
public class AppRunner {

    /**
     * application controller
     */
    private static AppController controller;

    /**
     * main window
     */
    private static AppWindow mainWindow;

    /**
     * display
     */
    private static Display display;

    /**
     * Returns null until main has constructed the window, so callers must run after that step.
     */
    public static AppWindow getMainWindow() {
        return mainWindow;
    }

    /**
     * Returns null until main has created the Display.
     */
    public static Display getDisplay() {
        return display;
    }

    /**
     * Entry point into DataMan
     * 
     * @param args
     *            command line arguments
     */
    public static void main(String[] args) {

        App.setCurrentTool(App.T3Tools.DM);

        // configure logging
        App.configureLogging(AppRunner.class);

        // The SWT application name is set through a static call before the Display is constructed
        // below. On Windows the name depends on the edition; elsewhere it is built from the
        // application name.
        if (OperatingSystem.isWindows()) {
            if (Edition.isEnterprise()) {
                Display.setAppName("3TSoftwareLabs.MongoChef.Enterprise");
            } else {
                Display.setAppName("3TSoftwareLabs.MongoChef");
            }
        } else {
            Display.setAppName("3T " + MongoChef.getAppName());
        }

        display = new Display();

        LicenseManager licenseManager = LicenseManager.getInstance();
        // A SecurityException from any of the three license steps shows an error dialog with no
        // parent shell and ends the process with status 1 before any window exists.
        try {
            licenseManager.initialize(AppRunner.class, true);
            licenseManager.verifyLicense(display);
            licenseManager.handleExpiredLicense(display, true);
        } catch (SecurityException e) {
            MessageDialog.openError(null, "3T " + MongoChef.getAppName()
                    + " - Failure", "The application must be closed (error code 2).");
            System.exit(1);
        }

        // A null common settings path is fatal. The message depends on whether user.home is set
        // and, if it is, names the .3T directory under it.
        if (null == App.getPathCommonSettings()) {

            String errMsg;
            if (System.getProperty("user.home") == null) {
                errMsg = "MongoChef cannot determine the user's home directory.\n\n";
            } else {
                Path path = Paths.get(System.getProperty("user.home"), ".3T");
                if (path != null) {
                    errMsg = MongoChef.getAppName()
                            + " cannot access directory '"
                            + path.toAbsolutePath() + "'\n\n";
                } else {
                    errMsg = MongoChef.getAppName()
                            + " cannot access your home directory.\n\n";
                }
            }

            errMsg += MongoChef.getAppName()
                    + " needs read/write access to this directory to "
                    + "store its user settings.";

            MessageDialog.openError(null, "3T MongoChef - Failure", errMsg);
            System.exit(1);
        }

        // The executable name is chosen by operating system and set before
        // initMegaShellExecutablePath, whose thread calls PathScanner.findShell.
        PathScanner.setShell(OperatingSystem.isWindows() ? "mongo.exe" : "mongo");
        // Properties are loaded before the background thread reads the configured shell path from
        // them.
        AppProperties.INSTANCE.load(AppRunner.class);
        initMegaShellExecutablePath();

        // The window exists before the EULA call so its shell can be passed in. The controller
        // then receives the window and resets the timezone before the window opens.
        mainWindow = new AppWindow(display);
        App.displayEula(AppRunner.class, mainWindow.getShell());

        controller = new AppController();
        controller.setAppWindow(mainWindow);
        controller.resetTimezone();

        mainWindow.open();

        licenseManager.setNotificationArea(mainWindow.getNotificationBar());

        try {
            // readAndDispatch returns false when no event is pending, and sleep then blocks until
            // the next one arrives.
            while (!mainWindow.getShell().isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        } catch (Throwable t) {
            // exception handling
            Path globalExLog = App.getPathCommonSettings( "global_exception.log");
            // Without a log path the process exits with status 0 and skips the disposal steps
            // below.
            if(globalExLog == null) {
                System.err.println("Couldn't create shared path");
                System.exit(0);
            }

            // The FileWriter appends, so each failure adds a date line, the message and one line
            // per stack frame. Writing and logging are guarded separately, so one failing does not
            // stop the other.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
                    globalExLog.toFile(), true)))) {
                out.println(new Date().toString());
                out.println(t.getMessage());
                for (StackTraceElement el : t.getStackTrace()) {
                    out.println(el.toString());
                }
            } catch (Throwable ignore) {
                System.err.println("Failed to write to global exception log");
            }

            try {
                Logger.debug(t, "Global exception occurred.");
            } catch (Throwable ignore) {
                System.err.println("Unable to log (debug) global exception.");
            }
        }

        // Reached after a normal close or after the exception handling; the controller is disposed
        // before the display.
        controller.dispose();

        display.dispose();
    }

    /**
     * The search runs on a new thread so startup does not wait for it. It stores a result only
     * when the configured path is null, empty or blank, so a path that is already set is kept.
     */
    private static void initMegaShellExecutablePath() {
        new Thread(() -> {
            // Call setter only if the method is not configured.
            if (Strings.nullToEmpty(
                    AppProperties.INSTANCE.getMegaShellExecutablePath()).trim().isEmpty()) {
                AppProperties.INSTANCE.setMegaShellExecutablePath(PathScanner
                        .findShell());
            }

        }).start();
    }
}
