/*
 * Tests the connection jobs that AppController starts: connecting through the dialog, quick
 * connect, refresh, disconnect and the recent-connections list. setUp seeds an index on
 * shop.orders, loads the app properties and deletes the saved connections file before starting the
 * app, so every test begins with no saved connections. Modal dialogs are scripted with answer
 * before the controller call that opens them, and results are read from the open-connections tree
 * input, the tab folder and the welcome page list.
 */
package t3.utils.connman.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.MongoClient;

import t3.GuiTestSupport;
import t3.utils.App;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.RecentConnection;
import t3.utils.properties.AppProperties;

/** The connection jobs, reached through AppController. */
public class ConnectionManagerMongoTest extends GuiTestSupport {

    /** As the program starts behind the licence check. */
    @Before
    public void setUp() throws Exception {
        startServer();
        // Gives the tree an index to show; the first test looks it up as item_1.
        client.getDatabase("shop").getCollection("orders").createIndex(new Document("item", 1));
        AppProperties.INSTANCE.load(ConnectionManagerMongoTest.class);
        // Saved connections are deleted so the dialog and the recent list start empty whatever
        // earlier tests left behind.
        Files.deleteIfExists(App.getPathCommonSettings("connections.properties"));
        startApp();
    }

    @After
    public void tearDown() {
        controller.dispose();
    }

    @SuppressWarnings("unchecked")
    private List<ConnectionNode> open() {
        // The tree input is the list of open connections in the order they were opened.
        return (List<ConnectionNode>) window.getOpenConnectionsTree().getConnTreeViewer().getInput();
    }

    @Test
    public void connectsThroughDialogAndEditsSaved() {
        answer(dialog -> {
            // The inner handler is registered first, for the edit dialog that New... opens; it
            // points the connection at the test server's port.
            answer(edit -> {
                find(edit, Spinner.class).get(0).setSelection(port);
                press(edit, "OK");
            });
            press(dialog, "New...");
            // Registered before Edit... is pressed, it renames the saved entry to "renamed".
            answer(edit -> type(edit, "renamed", "OK"));
            press(dialog, "Edit...");
            press(dialog, "Connect");
        });
        controller.connect();
        assertEquals("renamed", open().get(0).toString());
        assertNotNull(open().get(0).getDatabase("shop").getCollection("orders").getIndex("item_1"));

        answer(dialog -> {
            Table table = find(dialog, Table.class).get(0);
            table.setSelection(0);
            press(dialog, "Delete");
            // Delete removes the only saved entry at once; Cancel then closes the dialog without
            // connecting.
            assertEquals(0, table.getItemCount());
            press(dialog, "Cancel");
        });
        controller.connect();
    }

    private void quickConnect(String text) {
        answer(dialog -> type(dialog, text, "OK"));
        controller.quickConnect();
    }

    @Test
    public void quickConnectsShowsErrorsRefreshesAndCloses() {
        // Port 1 refuses connections; the second handler reads the error dialog's text into
        // message and closes it.
        answer(dialog -> type(dialog, "127.0.0.1:1", "OK"), this::readAndClose);
        controller.quickConnect();
        assertTrue(message, message.contains("127.0.0.1:1"));
        // A failed quick connect adds nothing to the tree.
        assertTrue(open().isEmpty());

        // two connections to the same server, the second refreshed twice with a tab open on each
        quickConnect("127.0.0.1:" + port);
        quickConnect("127.0.0.1:" + port);
        // Index 1 is the second of the two quick connections.
        Connection connection = open().get(1).getConnection();
        Object oldClient = connection.getClient();
        window.openCollectionView(open().get(0).getConnection(), "shop", "orders", null);
        window.openCollectionView(connection, "shop", "orders", null);
        // Refresh shows a collection added on the server and keeps the expanded database and the selection.
        TreeViewer tree = window.getOpenConnectionsTree().getConnTreeViewer();
        tree.setExpandedState(open().get(1).getDatabase("shop"), true);
        tree.setSelection(new StructuredSelection(open().get(1).getDatabase("shop").getCollection("orders")));
        client.getDatabase("shop").createCollection("added");
        // The display is pumped until idle after each refresh, so the first refresh finishes
        // before the second starts.
        for (int round = 0; round < 2; round++) {
            controller.refreshConnection(connection, tree.getStructuredSelection().getFirstElement());
            while (display.readAndDispatch()) {
            }
        }
        // Refresh replaces the client, but the Connection object stays the same, so the tabs
        // opened on it stay bound to it.
        assertNotSame(oldClient, connection.getClient());
        // the tab's connection is the tree's, and still open
        assertSame(connection, open().get(1).getConnection());
        // The new client works: orders is empty, so the count is 0.
        assertEquals(0, ((MongoClient) connection.getClient()).getDatabase("shop").getCollection("orders").countDocuments());
        DatabaseNode shop = open().get(1).getDatabase("shop");
        assertTrue(shop.contains("added") && tree.getExpandedState(shop));
        assertSame(shop.getCollection("orders"), tree.getStructuredSelection().getFirstElement());
        // Disconnect removes the connection and closes its tabs, not those of the other connection.
        controller.closeConnection(connection);
        assertEquals(1, open().size());
        // Only the first connection's tab and the other remaining tab are left.
        assertEquals(2, find(window.getShell(), CTabFolder.class).get(0).getItemCount());
    }

    @Test
    public void recentConnectionsPersistDirectConnectAndClear() {
        String uri = "mongodb://127.0.0.1:" + port;
        quickConnect(uri);
        // The second quick connect is newest, so it is listed first.
        quickConnect("127.0.0.1:" + port);
        // the welcome page lists them at once
        assertArrayEquals(new String[] { "127.0.0.1:" + port, uri },
                find(window.getShell(), org.eclipse.swt.widgets.List.class).get(0).getItems());
        // a new manager reads them back, newest first
        List<RecentConnection> recent = new ArrayList<>(new ConnectionManagerMongo().getRecentConnections());
        assertEquals("127.0.0.1:" + port, recent.get(0).getName());
        assertEquals(uri, recent.get(1).getName());
        // Connecting to an older entry by id opens a third connection and moves that entry to the
        // front of the recent list.
        controller.directConnect(recent.get(1).getId());
        assertEquals(uri, open().get(2).toString());
        assertEquals(uri, controller.getRecentConnections().iterator().next().getName());

        controller.clearRecentConnections();
        assertTrue(controller.getRecentConnections().isEmpty());
    }
}
