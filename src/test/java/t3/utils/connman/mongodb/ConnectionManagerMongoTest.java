package t3.utils.connman.mongodb;

import static org.junit.Assert.*;

import com.mongodb.MongoClient;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.*;
import org.junit.*;

import stubs.MongoServerStub;
import t3.dataman.gui.AppWindow;
import t3.dataman.mongodb.app.AppController;
import t3.utils.App;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.RecentConnection;
import t3.utils.properties.AppProperties;

/** The connection jobs, reached through AppController. */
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
        }
        AppProperties.INSTANCE.load(ConnectionManagerMongoTest.class);
    }

    /** As the program starts behind the licence check. */
    @Before
    public void setUp() throws Exception {
        Files.deleteIfExists(App.getPathCommonSettings("connections.properties"));
        window = new AppWindow(display);
        controller = new AppController();
        controller.setAppWindow(window);
    }

    @After
    public void tearDown() {
        controller.dispose();
        window.getShell().dispose();
    }

    @SuppressWarnings("unchecked")
    private List<ConnectionNode> open() {
        return (List<ConnectionNode>) window.getOpenConnectionsTree().getConnTreeViewer().getInput();
    }

    /** Runs the action once the shell titled title is open. */
    private static void onShell(String title, Consumer<Shell> action) {
        display.timerExec(100, () -> {
            for (Shell shell : display.getShells()) {
                if (title.equals(shell.getText()) && shell.isVisible()) {
                    action.accept(shell);
                    return;
                }
            }
            onShell(title, action);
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

    @Test
    public void connectsThroughDialogAndEditsSaved() {
        onShell("Connection Manager", dialog -> {
            onShell("New Connection", edit -> {
                find(edit, Spinner.class).get(0).setSelection(port);
                press(edit, "OK");
            });
            press(dialog, "New...");
            onShell("Edit Connection", edit -> {
                find(edit, Text.class).get(0).setText("renamed");
                press(edit, "OK");
            });
            press(dialog, "Edit...");
            press(dialog, "Connect");
        });
        controller.connect();
        assertEquals("renamed", open().get(0).toString());
        assertNotNull(open().get(0).getDatabase("shop").getCollection("orders").getIndex("item_1"));

        onShell("Connection Manager", dialog -> {
            Table table = find(dialog, Table.class).get(0);
            table.setSelection(0);
            press(dialog, "Delete");
            assertEquals(0, table.getItemCount());
            press(dialog, "Cancel");
        });
        controller.connect();
    }

    private void quickConnect(String text) {
        onShell("Quick Connect", dialog -> {
            find(dialog, Text.class).get(0).setText(text);
            press(dialog, "OK");
        });
        controller.quickConnect();
    }

    @Test
    public void quickConnectsShowsErrorsRefreshesAndCloses() {
        String[] error = { "" };
        onShell("Connect", dialog -> {
            find(dialog, Label.class).forEach(label -> error[0] += label.getText());
            press(dialog, "OK");
        });
        quickConnect("127.0.0.1:1");
        assertTrue(error[0], error[0].contains("127.0.0.1:1"));
        assertTrue(open().isEmpty());

        quickConnect("127.0.0.1:" + port);
        Connection connection = open().get(0).getConnection();
        Object oldClient = connection.getClient();
        // Refresh shows a collection added on the server and keeps the expanded database and the selection.
        TreeViewer tree = window.getOpenConnectionsTree().getConnTreeViewer();
        tree.setExpandedState(open().get(0).getDatabase("shop"), true);
        CollectionNode orders = open().get(0).getDatabase("shop").getCollection("orders");
        tree.setSelection(new StructuredSelection(orders));
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            client.getDatabase("shop").createCollection("added");
        }
        controller.refreshConnection(connection, orders);
        while (display.readAndDispatch()) {
        }
        assertNotSame(oldClient, connection.getClient());
        DatabaseNode shop = open().get(0).getDatabase("shop");
        assertTrue(shop.contains("added") && tree.getExpandedState(shop));
        assertSame(shop.getCollection("orders"), tree.getStructuredSelection().getFirstElement());
        // Disconnect removes the connection and closes its tabs.
        window.openCollectionView(connection, "shop", "orders", null);
        controller.closeConnection(open().get(0).getConnection());
        assertTrue(open().isEmpty());
        assertEquals(1, find(window.getShell(), CTabFolder.class).get(0).getItemCount());
    }

    @Test
    public void recentConnectionsPersistDirectConnectAndClear() {
        String uri = "mongodb://127.0.0.1:" + port;
        quickConnect(uri);
        quickConnect("127.0.0.1:" + port);
        // the welcome page lists them at once
        assertArrayEquals(new String[] { "127.0.0.1:" + port, uri },
                find(window.getShell(), org.eclipse.swt.widgets.List.class).get(0).getItems());
        // a new manager reads them back, newest first
        List<RecentConnection> recent = new ArrayList<>(new ConnectionManagerMongo().getRecentConnections());
        assertEquals("127.0.0.1:" + port, recent.get(0).getName());
        assertEquals(uri, recent.get(1).getName());
        controller.directConnect(recent.get(1).getId());
        assertEquals(uri, open().get(2).toString());
        assertEquals(uri, controller.getRecentConnections().iterator().next().getName());

        controller.clearRecentConnections();
        assertTrue(controller.getRecentConnections().isEmpty());
    }
}
