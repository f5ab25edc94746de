package t3.utils.connman.mongodb;

import static org.junit.Assert.*;

import com.mongodb.MongoClient;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.*;

import stubs.MongoServerStub;
import t3.dataman.gui.AppWindow;
import t3.dataman.mongodb.app.AppController;
import t3.utils.App;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.RecentConnection;
import t3.utils.properties.AppProperties;

/** Connect, quick connect, recent connections as the window's actions reach them through AppController. */
public class ConnectionManagerMongoTest {

    private static Display display;
    private static int port;
    private AppWindow window;
    private AppController controller;

    @BeforeClass
    public static void startServer() {
        display = Display.getDefault();
        port = MongoServerStub.start("127.0.0.1", 0).getLocalAddress().getPort();
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            client.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
            client.getDatabase("crm").getCollection("people").createIndex(new Document("name", 1));
        }
        AppProperties.INSTANCE.load(ConnectionManagerMongoTest.class);
    }

    @Before
    public void setUp() throws Exception {
        Files.deleteIfExists(App.getPathCommonSettings("connections.properties"));
        newController();
    }

    @After
    public void tearDown() {
        controller.dispose();
        window.getShell().dispose();
    }

    /** A new window and controller, as the program starts them behind the licence check. */
    private void newController() {
        window = new AppWindow(display);
        controller = new AppController();
        controller.setAppWindow(window);
    }

    @SuppressWarnings("unchecked")
    private List<ConnectionNode> open() {
        return (List<ConnectionNode>) window.getOpenConnectionsTree().getConnTreeViewer().getInput();
    }

    /** Runs the action on the shell titled title once it is open. */
    private static void onShell(String title, Consumer<Shell> action) {
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell shell = List.of(display.getShells()).stream().filter(s -> title.equals(s.getText())).findFirst().orElse(null);
                if (shell != null && shell.isVisible()) {
                    action.accept(shell);
                } else {
                    display.timerExec(100, this);
                }
            }
        });
    }

    private static <T> List<T> find(Composite parent, Class<T> type) {
        List<T> res = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                res.add(type.cast(child));
            }
            if (child instanceof Composite) {
                res.addAll(find((Composite) child, type));
            }
        }
        return res;
    }

    private static void press(Shell shell, String text) {
        find(shell, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get()
                .notifyListeners(SWT.Selection, new Event());
    }

    /** Adds a saved connection in the dialog and connects it; returns the error shown, if any. */
    private String connectNew(String name, int toPort) {
        String[] error = { null };
        onShell("Connection Manager", dialog -> {
            onShell("New Connection", edit -> {
                List<Text> texts = find(edit, Text.class);
                texts.get(0).setText(name);
                texts.get(1).setText("127.0.0.1");
                texts.get(2).setText("" + toPort);
                press(edit, "OK");
            });
            press(dialog, "New...");
            if (toPort != port) {
                onShell("Connect", err -> {
                    find(err, Label.class).forEach(l -> error[0] = l.getText().isEmpty() ? error[0] : l.getText());
                    press(err, "OK");
                });
            }
            press(dialog, "Connect");
        });
        controller.connect();
        return error[0];
    }

    @Test
    public void connectsThroughDialogAndEditsSaved() {
        assertNull(connectNew("local", port));
        ConnectionNode node = open().get(0);
        assertTrue(node.getConnection().isConnected());
        assertEquals("local", node.toString());
        assertNotNull(node.getDatabase("shop").getCollection("orders").getIndex("item_1"));

        onShell("Connection Manager", dialog -> {
            Table table = find(dialog, Table.class).get(0);
            table.setSelection(0);
            onShell("Edit Connection", edit -> {
                find(edit, Text.class).get(0).setText("renamed");
                press(edit, "OK");
            });
            press(dialog, "Edit...");
            assertEquals("renamed", table.getItem(0).getText(0));
            press(dialog, "Delete");
            assertEquals(0, table.getItemCount());
            press(dialog, "Cancel");
        });
        controller.connect();
        assertEquals(1, open().size());
    }

    @Test
    public void wrongPortShowsErrorAndConnectsNothing() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int freePort = socket.getLocalPort();
        socket.close();
        String error = connectNew("wrong", freePort);
        assertTrue(error, error.contains("127.0.0.1:" + freePort));
        assertTrue(open().isEmpty());
    }

    private void quickConnect(String text) {
        onShell("Quick Connect", dialog -> {
            find(dialog, Text.class).get(0).setText(text);
            press(dialog, "OK");
        });
        controller.quickConnect();
    }

    @Test
    public void quickConnectsAndRefreshes() {
        quickConnect("127.0.0.1:" + port);
        Connection connection = open().get(0).getConnection();
        assertEquals("127.0.0.1:" + port, connection.getConnectionInfo().getName());
        assertNotNull(open().get(0).getDatabase("shop"));

        Object oldClient = connection.getClient();
        controller.refreshConnection(connection, open().get(0));
        for (long end = System.currentTimeMillis() + 10000; open().get(0).getConnection() == connection
                && System.currentTimeMillis() < end;) {
            display.readAndDispatch();
        }
        assertNotSame(oldClient, connection.getClient());
        assertTrue(connection.isConnected());
    }

    @Test
    public void recentConnectionsPersistDirectConnectAndClear() {
        connectNew("local", port);
        quickConnect("127.0.0.1:" + port);
        List<RecentConnection> recent = new ArrayList<>(controller.getRecentConnections());
        assertEquals(2, recent.size());
        assertEquals("127.0.0.1:" + port, recent.get(0).getName());
        assertEquals("local", recent.get(1).getName());

        // a new manager reads them back; a direct connect makes one the newest again
        tearDown();
        newController();
        List<RecentConnection> read = new ArrayList<>(controller.getRecentConnections());
        assertEquals(recent.get(0).getId(), read.get(0).getId());
        assertEquals(recent.get(1).getId(), read.get(1).getId());
        controller.directConnect(recent.get(1).getId());
        assertEquals("local", open().get(0).toString());
        assertTrue(open().get(0).getConnection().isConnected());
        assertEquals("local", controller.getRecentConnections().iterator().next().getName());

        // clearing forgets the recent ones, also for a new manager; the saved one stays
        controller.clearRecentConnections();
        assertTrue(controller.getRecentConnections().isEmpty());
        tearDown();
        newController();
        assertTrue(controller.getRecentConnections().isEmpty());
        controller.directConnect(recent.get(1).getId());
        assertEquals(1, open().size());
    }
}
