package t3.dataman.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import stubs.MongoServerStub;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/**
 * Database, collection and index operations of the connection tree, against the MongoDB stand-in.
 */
public class TreeOperationsTest {

    private MongoServer server;
    private MongoClient client;
    private Display display;
    private AppWindow window;
    private AppController controller;
    private ConnectionNode connectionNode;
    private String lastMessage;

    @Before
    public void setUp() {
        server = MongoServerStub.start("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        client = new MongoClient("127.0.0.1", port);
        DB shop = client.getDB("shop");
        shop.getCollection("orders").insert(new BasicDBObject("qty", 1));
        shop.getCollection("orders").createIndex(new BasicDBObject("qty", 1));
        shop.getCollection("orders").createIndex(new BasicDBObject("day", 1));
        shop.getCollection("orders").createIndex(new BasicDBObject("gone", 1));
        shop.getCollection("items").insert(new BasicDBObject("name", "a"));
        display = new Display();
        window = new AppWindow(display);
        controller = new AppController();
        controller.setAppWindow(window);
        connectionNode = new ConnectionNode(new Connection(
                new ConnectionInfo(UUID.randomUUID(), "test", "127.0.0.1", port, null), client));
    }

    @After
    public void tearDown() {
        display.dispose();
        client.close();
        server.shutdownNow();
    }

    @Test
    public void addDatabaseAndCollection() {
        answer(s -> type(s, "newdb", "OK"));
        controller.addDatabase(connectionNode);
        DatabaseNode newDb = waitFor(() -> connectionNode.getDatabase("newdb") != null) ? connectionNode.getDatabase("newdb") : null;
        assertNotNull(newDb);

        answer(s -> type(s, "coll", "OK"));
        controller.addCollection(newDb);
        assertTrue(waitFor(() -> newDb.contains("coll")));
        assertTrue(client.getDB("newdb").collectionExists("coll"));

        // A name that exists is refused with its message.
        answer(s -> type(s, "coll", "OK"), this::readAndClose);
        controller.addCollection(newDb);
        assertEquals("Collection 'coll' already exists!", lastMessage);

        answer(s -> type(s, "fs", "OK"));
        controller.addGridFSBucket(newDb);
        assertTrue(waitFor(() -> newDb.contains("fs.files") && newDb.contains("fs.chunks")));
        assertTrue(client.getDB("newdb").collectionExists("fs.files"));
    }

    @Test
    public void renameClearAndDrop() {
        DatabaseNode shop = connectionNode.getDatabase("shop");
        CollectionNode items = shop.getCollection("items");
        answer(s -> type(s, "goods", "OK"));
        controller.renameCollection(items);
        assertTrue(waitFor(() -> "goods".equals(items.getName())));
        assertTrue(client.getDB("shop").collectionExists("goods"));
        assertFalse(client.getDB("shop").collectionExists("items"));

        answer(s -> press(s, "Clear Collections"));
        controller.clearCollections(Arrays.asList(items, shop.getCollection("orders")));
        assertTrue(waitFor(() -> client.getDB("shop").getCollection("orders").count() == 0
                && client.getDB("shop").getCollection("goods").count() == 0));
        assertTrue(client.getDB("shop").collectionExists("orders"));

        // Cancel in the confirmation does nothing.
        answer(s -> press(s, "Cancel"));
        controller.dropCollections(Arrays.asList(items));
        answer(s -> press(s, "Cancel"));
        controller.dropDatabases(Arrays.asList(shop));
        assertTrue(client.getDB("shop").collectionExists("goods"));

        answer(s -> press(s, "Drop Collection"));
        controller.dropCollections(Arrays.asList(items));
        assertTrue(waitFor(() -> !shop.contains("goods")));
        assertFalse(client.getDB("shop").collectionExists("goods"));

        answer(s -> press(s, "Drop Database"));
        controller.dropDatabases(Arrays.asList(shop));
        assertTrue(waitFor(() -> connectionNode.getDatabase("shop") == null));
        assertFalse(client.getDatabaseNames().contains("shop"));
    }

    @Test
    public void dropIndicesStopsAtTheFirstFailure() {
        CollectionNode orders = connectionNode.getDatabase("shop").getCollection("orders");
        IndexNode qty = orders.getIndex("qty_1");
        IndexNode gone = orders.getIndex("gone_1");
        IndexNode day = orders.getIndex("day_1");
        // Dropped behind the tree's back, so dropping it from the tree fails.
        client.getDB("shop").getCollection("orders").dropIndex("gone_1");
        answer(s -> press(s, "Drop Indices"), this::readAndClose);
        controller.dropIndices(Arrays.asList(qty, gone, day));
        assertTrue(waitFor(() -> lastMessage != null));
        assertNull(orders.getIndex("qty_1"));
        assertNotNull(orders.getIndex("day_1"));
        assertEquals(Arrays.asList("_id_", "day_1"), Arrays.asList(
                client.getDB("shop").getCollection("orders").getIndexInfo().stream().map(i -> i.get("name")).toArray()));
    }

    // ---- driving the dialogs the way a user would ----

    /** Answers the next dialogs in turn, each action taking the dialog shown after the one before. */
    @SafeVarargs
    private final void answer(Consumer<Shell>... actions) {
        answer(null, actions, 0);
    }

    private void answer(Shell previous, Consumer<Shell>[] actions, int i) {
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                if (window.getShell().isDisposed()) {
                    return;
                }
                Shell[] dialogs = window.getShell().getShells();
                Shell dialog = dialogs.length == 0 ? null : dialogs[dialogs.length - 1];
                if (dialog == null || dialog == previous || !dialog.isVisible()) {
                    display.timerExec(50, this);
                    return;
                }
                actions[i].accept(dialog);
                if (i + 1 < actions.length) {
                    answer(dialog, actions, i + 1);
                }
            }
        });
    }

    private void readAndClose(Shell dialog) {
        lastMessage = "";
        for (Control c : find(dialog, Label.class)) {
            String text = ((Label) c).getText();
            lastMessage = text.length() > lastMessage.length() ? text : lastMessage;
        }
        press(dialog, "OK");
    }

    private static void type(Shell dialog, String text, String button) {
        ((Text) find(dialog, Text.class)[0]).setText(text);
        press(dialog, button);
    }

    private static void press(Shell dialog, String label) {
        for (Control c : find(dialog, Button.class)) {
            if (((Button) c).getText().replace("&", "").equals(label)) {
                c.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    private static Control[] find(org.eclipse.swt.widgets.Composite parent, Class<?> type) {
        java.util.List<Control> found = new java.util.ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof org.eclipse.swt.widgets.Composite) {
                found.addAll(Arrays.asList(find((org.eclipse.swt.widgets.Composite) c, type)));
            }
        }
        return found.toArray(new Control[0]);
    }

    private boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return condition.getAsBoolean();
    }
}
