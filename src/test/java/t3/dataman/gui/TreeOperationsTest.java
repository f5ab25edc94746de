/*
 * Drives the controller's connection-tree operations as a user would: each step queues the dialog
 * answers with answer(...) before calling the controller method that opens the dialogs, then pumps
 * the display with waitFor until the tree model and the server both show the result. setUp fills a
 * database shop with an orders collection carrying three extra indexes and an items collection,
 * then starts the app. Every test checks the node model and, through the direct client, the server
 * itself.
 */
package t3.dataman.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import t3.GuiTestSupport;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;

/**
 * Database, collection and index operations of the connection tree, against the MongoDB stand-in.
 */
public class TreeOperationsTest extends GuiTestSupport {

    /**
     * Root of the tree model over the test connection, built anew for each test after the data
     * below is stored.
     */
    private ConnectionNode connectionNode;

    @Before
    public void setUp() {
        startServer();
        DB shop = client.getDB("shop");
        shop.getCollection("orders").insert(new BasicDBObject("qty", 1));
        // Indexes get MongoDB's default names from their keys, here qty_1, day_1 and gone_1, which
        // is how the last test looks them up.
        shop.getCollection("orders").createIndex(new BasicDBObject("qty", 1));
        shop.getCollection("orders").createIndex(new BasicDBObject("day", 1));
        shop.getCollection("orders").createIndex(new BasicDBObject("gone", 1));
        shop.getCollection("items").insert(new BasicDBObject("name", "a"));
        startApp();
        connectionNode = new ConnectionNode(connection());
    }

    @Test
    public void addDatabaseAndCollection() {
        // The answer has to be queued before the call, because the call is what opens the name
        // dialog; the timer then types into the new shell and presses OK.
        answer(dialog -> type(dialog, "newdb", "OK"));
        controller.addDatabase(connectionNode);
        // waitFor returns the condition itself, so newDb is null only when the timeout ran out,
        // and assertNotNull then fails.
        DatabaseNode newDb = waitFor(() -> connectionNode.getDatabase("newdb") != null) ? connectionNode.getDatabase("newdb") : null;
        assertNotNull(newDb);

        // A database already in the tree is selected there, not shown twice.
        window.setConnectionTreeContent(Arrays.asList(connectionNode));
        // Adding a name that is already there is expected to select the existing node instead of
        // adding another.
        answer(dialog -> type(dialog, "shop", "OK"));
        controller.addDatabase(connectionNode);
        // Compares by identity, so the selection must be the very node the tree already held.
        assertTrue(waitFor(() -> window.getOpenConnectionsTree().getConnTreeViewer().getStructuredSelection()
                .getFirstElement() == connectionNode.getDatabase("shop")));
        // Exactly one node named shop must remain.
        assertEquals(1, connectionNode.getDatabases().stream().filter(db -> db.getName().equals("shop")).count());

        answer(dialog -> type(dialog, "coll", "OK"));
        controller.addCollection(newDb);
        assertTrue(waitFor(() -> newDb.contains("coll")));
        assertTrue(client.getDB("newdb").collectionExists("coll"));

        // A name that exists is refused with its message.
        answer(dialog -> type(dialog, "coll", "OK"), this::readAndClose);
        // Two actions in turn: the first types the duplicate name, the second takes the error
        // dialog opened after it and stores its text in message. No waitFor follows, so the
        // assertion relies on addCollection returning only after both dialogs were answered.
        controller.addCollection(newDb);
        assertEquals("Collection 'coll' already exists!", message);

        answer(dialog -> type(dialog, "fs", "OK"));
        controller.addGridFSBucket(newDb);
        // A GridFS bucket named fs shows up as the two collections fs.files and fs.chunks.
        assertTrue(waitFor(() -> newDb.contains("fs.files") && newDb.contains("fs.chunks")));
        assertTrue(client.getDB("newdb").collectionExists("fs.files"));
    }

    @Test
    public void renameClearAndDrop() {
        DatabaseNode shop = connectionNode.getDatabase("shop");
        CollectionNode items = shop.getCollection("items");
        answer(dialog -> type(dialog, "goods", "OK"));
        controller.renameCollection(items);
        // The same node object is renamed in place, which is why items is still used below for the
        // collection now named goods.
        assertTrue(waitFor(() -> "goods".equals(items.getName())));
        assertTrue(client.getDB("shop").collectionExists("goods"));
        assertFalse(client.getDB("shop").collectionExists("items"));

        answer(dialog -> press(dialog, "Clear Collections"));
        // Both collections, including items, now on the server as goods, are emptied.
        controller.clearCollections(Arrays.asList(items, shop.getCollection("orders")));
        assertTrue(waitFor(() -> client.getDB("shop").getCollection("orders").count() == 0
                && client.getDB("shop").getCollection("goods").count() == 0));
        // Clearing removes the documents but keeps the collection.
        assertTrue(client.getDB("shop").collectionExists("orders"));

        // Cancel in the confirmation does nothing.
        answer(dialog -> press(dialog, "Cancel"));
        controller.dropCollections(Arrays.asList(items));
        answer(dialog -> press(dialog, "Cancel"));
        controller.dropDatabases(Arrays.asList(shop));
        // Checked at once, without waiting, since a cancelled confirmation must drop nothing.
        assertTrue(client.getDB("shop").collectionExists("goods"));

        answer(dialog -> press(dialog, "Drop Collection"));
        controller.dropCollections(Arrays.asList(items));
        assertTrue(waitFor(() -> !shop.contains("goods")));
        assertFalse(client.getDB("shop").collectionExists("goods"));

        answer(dialog -> press(dialog, "Drop Database"));
        controller.dropDatabases(Arrays.asList(shop));
        // Dropping the database removes its node from the connection, so the lookup gives null.
        assertTrue(waitFor(() -> connectionNode.getDatabase("shop") == null));
        assertFalse(client.getDatabaseNames().contains("shop"));
    }

    @Test
    public void dropIndicesStopsAtTheFirstFailure() {
        CollectionNode orders = connectionNode.getDatabase("shop").getCollection("orders");
        IndexNode qty = orders.getIndex("qty_1");
        IndexNode gone = orders.getIndex("gone_1");
        // All three nodes are taken while the tree still lists gone_1.
        IndexNode day = orders.getIndex("day_1");
        // Dropped behind the tree's back, so dropping it from the tree fails.
        client.getDB("shop").getCollection("orders").dropIndex("gone_1");
        answer(dialog -> press(dialog, "Drop Indices"), this::readAndClose);
        // Order matters: qty_1 is dropped, gone_1 fails, and day_1 after it is never tried.
        controller.dropIndices(Arrays.asList(qty, gone, day));
        // A message appears only once the failure dialog was read by readAndClose.
        assertTrue(waitFor(() -> message != null));
        assertNull(orders.getIndex("qty_1"));
        assertNotNull(orders.getIndex("day_1"));
        // The server keeps just _id_ and day_1, in that order, proving the drop stopped at gone_1.
        assertEquals(Arrays.asList("_id_", "day_1"), Arrays.asList(
                client.getDB("shop").getCollection("orders").getIndexInfo().stream().map(index -> index.get("name"))
                        .toArray()));
    }
}
