package t3.dataman.gui.indexmanager;

import static org.junit.Assert.*;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import stubs.MongoServerStub;
import t3.dataman.gui.AppWindow;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

/** The index dialog against the MongoDB stand-in. */
public class IndexDialogTest {

    private final Display display = new Display();
    private final AppController controller = new AppController();
    private DBCollection items;
    private CollectionNode node;
    private String message;

    @Test
    public void addEditTextIndexAndInvalidJson() {
        MongoServer server = MongoServerStub.start("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        MongoClient client = new MongoClient("127.0.0.1", port);
        items = client.getDB("shop").getCollection("items");
        items.insert(new BasicDBObject("a", 1));
        controller.setAppWindow(new AppWindow(display));
        display.addFilter(SWT.Show, e -> { // read and close error messages
            if (e.widget.getData() instanceof MessageDialog) {
                message = labels((Shell) e.widget);
                display.asyncExec(((MessageDialog) e.widget.getData())::close);
            }
        });
        node = new ConnectionNode(new Connection(new ConnectionInfo(UUID.randomUUID(), "t", "127.0.0.1", port, null),
                client)).getDatabase("shop").getCollection("items");

        assertNull(run(open(null), "{a:1,b:-1}", null));
        assertEquals(BasicDBObject.parse("{a:1,b:-1}"), index("a_1_b_-1").get("key"));
        assertTrue(node.hasIndex("a_1_b_-1"));
        assertNull(run(open(null), "{c: 1}", "{unique: true, name: \"u\"}"));

        IndexDialog edit = open("u");
        assertTrue(waitFor(() -> edit.textKeys.getText().equals("{\n    \"c\" : 1\n}")));
        assertTrue(edit.textOptions.getText().matches("(?s).*\"name\" : \"u\".*\"unique\" : true.*"));
        assertNull(run(edit, "{ d: -1 }", null));
        assertEquals(new BasicDBObject("d", -1), index("u").get("key"));
        assertEquals(true, index("u").get("unique"));

        assertTrue(run(open(null), "{a:", null).startsWith("The keys are not valid JSON:"));
        items.insert(new BasicDBObject("a", 1).append("d", 2)); // the server refuses a unique index
        assertTrue(run(open(null), "{a: 1}", "{unique: true}").startsWith("The index could not be built:"));
        items.createIndex(new BasicDBObject("title", "text").append("body", "text"));
        IndexDialog text = open("title_text_body_text");
        assertTrue(waitFor(() -> text.textKeys.getText().equals("{\n    \"title\" : \"text\",\n    \"body\" : \"text\"\n}")));
        display.dispose();
        client.close();
        server.shutdownNow();
    }

    private DBObject index(String name) {
        return items.getIndexInfo().stream().filter(i -> name.equals(i.get("name"))).findFirst().orElse(null);
    }

    private IndexDialog open(String indexName) {
        IndexDialog dialog = new IndexDialog(null, controller, node, indexName);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Types the texts and presses OK; @return null when the dialog closed, else the error shown. */
    private String run(IndexDialog dialog, String keys, String options) {
        dialog.textKeys.setText(keys);
        if (options != null) {
            dialog.textOptions.setText(options);
        }
        message = null;
        dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
        assertTrue(waitFor(() -> dialog.getShell() == null || message != null));
        if (message != null) {
            assertNotNull(dialog.getShell()); // stays open
            dialog.close();
        }
        return message;
    }

    private static String labels(Composite parent) {
        String text = "";
        for (Control c : parent.getChildren()) {
            text += c instanceof Label ? ((Label) c).getText() : c instanceof Composite ? labels((Composite) c) : "";
        }
        return text;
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
