package t3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import stubs.MongoServerStub;
import t3.dataman.gui.AppWindow;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/** Base of the GUI tests: a Display per test, the MongoDB stand-in, and driving widgets as a user does. */
public abstract class GuiTestSupport {

    protected Display display;
    protected MongoServer server;
    protected MongoClient client;
    protected int port;
    protected AppWindow window;
    protected AppController controller;
    /** The last message read by {@link #readAndClose}. */
    protected String message;
    /** How long {@link #waitFor} pumps. */
    protected long waitMillis = 10_000;

    @Before
    public void createDisplay() {
        display = new Display();
    }

    @After
    public void disposeAll() {
        // startServer sets client and server together, so a client means there is a server to shut
        // down.
        display.dispose();
        if (client != null) {
            client.close();
            server.shutdownNow();
        }
    }

    /** Starts the MongoDB stand-in on a free port and a client of it. */
    protected void startServer() {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = MongoServerStub.start("127.0.0.1", 0);
        port = server.getLocalAddress().getPort();
        client = new MongoClient("127.0.0.1", port);
    }

    /** What AppRunner.main does after the licence check. */
    protected void startApp() {
        window = new AppWindow(display);
        controller = new AppController();
        controller.setAppWindow(window);
    }

    /** A connection named test to the stand-in. */
    protected Connection connection() {
        // A fresh UUID each call, so no two connections share an id.
        return new Connection(new ConnectionInfo(UUID.randomUUID(), "test", "127.0.0.1", port, null), client);
    }

    /** Pumps the display until the condition holds or waitMillis pass; @return the condition. */
    protected boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + waitMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When no event is pending, the 50 ms timer wakes sleep so the condition and deadline
            // are checked again.
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
        // Checked once more, so a condition that turns true at the deadline still counts.
        return condition.getAsBoolean();
    }

    /** Answers the next dialogs in turn from a timer, each action taking the dialog opened after the one before. */
    @SafeVarargs
    protected final void answer(Consumer<Shell>... actions) {
        // Shells already open are left alone, and only a dialog opened after this call is
        // answered.
        List<Shell> before = Arrays.asList(display.getShells());
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog.isVisible() && !before.contains(dialog)) {
                        // The rest is scheduled before acting. The action may open the next dialog
                        // modally and block, and the new snapshot includes this dialog so it is
                        // not answered twice.
                        if (actions.length > 1) {
                            answer(Arrays.copyOfRange(actions, 1, actions.length));
                        }
                        actions[0].accept(dialog);
                        return;
                    }
                }
                // No new dialog yet, so look again in 50 ms.
                display.timerExec(50, this);
            }
        });
    }

    /** Keeps the dialog's text in message and presses OK. */
    protected void readAndClose(Shell dialog) {
        message = labels(dialog);
        press(dialog, "OK");
    }

    /** The texts of the labels under parent, joined. */
    public static String labels(Composite parent) {
        return find(parent, Label.class).stream().map(Label::getText).collect(Collectors.joining());
    }

    /** Types the text in the first text field and presses the button. */
    public static void type(Composite dialog, String text, String button) {
        find(dialog, Text.class).get(0).setText(text);
        press(dialog, button);
    }

    /** Presses the button whose text (without the mnemonic's &) is label. */
    public static void press(Composite parent, String label) {
        // No matching button throws AssertionError and fails the test.
        click(find(parent, Button.class).stream().filter(button -> button.getText().replace("&", "").equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + label)));
    }

    public static void click(Widget widget) {
        // Runs the Selection listeners directly with an empty event, with no real mouse click.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** The controls of the type under parent, depth first. */
    public static <T> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                // Also searches nested composites, and a matching composite is listed before its
                // children.
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }
}
