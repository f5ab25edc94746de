/*
 * Opens IndexDialog without blocking over the items collection, fills its keys and options fields,
 * presses the default button and checks either that the dialog closed and the server holds the
 * index, or that an error was shown while the dialog stayed open. A display-wide Show filter reads
 * every MessageDialog's labels into message and closes it, so error dialogs never hold the test
 * up. One test covers creating, editing by name, invalid JSON, a server refusal and showing a text
 * index.
 */
package t3.dataman.gui.indexmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import t3.GuiTestSupport;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;

/** The index dialog against the MongoDB stand-in. */
public class IndexDialogTest extends GuiTestSupport {

    /**
     * The collection as the server sees it, for checking the indexes the dialog built.
     */
    private DBCollection items;
    private CollectionNode node;

    @Test
    public void addEditTextIndexAndInvalidJson() {
        startServer();
        items = client.getDB("shop").getCollection("items");
        items.insert(new BasicDBObject("a", 1));
        startApp();
        // The close is posted with asyncExec so it runs after the Show event has been handled.
        display.addFilter(SWT.Show, event -> { // read and close error messages
            if (event.widget.getData() instanceof MessageDialog) {
                message = labels((Shell) event.widget);
                display.asyncExec(((MessageDialog) event.widget.getData())::close);
            }
        });
        node = new ConnectionNode(connection()).getDatabase("shop").getCollection("items");

        // No options: the name is derived from the keys, so {a:1.0,b:-1} gives a_1_b_-1.
        assertNull(run(open(null), "{a:1.0,b:-1}", null));
        assertEquals(BasicDBObject.parse("{a:1.0,b:-1}"), index("a_1_b_-1").get("key"));
        assertTrue(node.hasIndex("a_1_b_-1"));
        assertNull(run(open(null), "{c: 1}", "{unique: true, name: \"u\"}"));

        // Opening by name loads the existing index into the fields, which happens later, hence the
        // wait; keys come back pretty-printed with four-space indent.
        IndexDialog edit = open("u");
        assertTrue(waitFor(() -> keys(edit).getText().equals("{\n    \"c\" : 1\n}")));
        assertTrue(options(edit).getText().matches("(?s).*\"name\" : \"u\".*\"unique\" : true.*"));
        // Options are left as loaded, so the edited index keeps the name u and unique true.
        assertNull(run(edit, "{ d: -1 }", null));
        assertEquals(new BasicDBObject("d", -1), index("u").get("key"));
        assertEquals(true, index("u").get("unique"));

        assertTrue(run(open(null), "{a:", null).startsWith("The keys are not valid JSON:"));
        // Both documents now have a: 1, so a unique index on a cannot be built.
        items.insert(new BasicDBObject("a", 1).append("d", 2)); // the server refuses a unique index
        assertTrue(run(open(null), "{a: 1}", "{unique: true}").startsWith("The index could not be built:"));
        items.createIndex(new BasicDBObject("title", "text").append("body", "text"));
        IndexDialog text = open("title_text_body_text");
        // Text index keys are shown with the value "text", in their declared order.
        assertTrue(waitFor(() -> keys(text).getText().equals("{\n    \"title\" : \"text\",\n    \"body\" : \"text\"\n}")));
    }

    private DBObject index(String name) {
        // The first index entry with that name, or null if none.
        return items.getIndexInfo().stream().filter(index -> name.equals(index.get("name"))).findFirst().orElse(null);
    }

    private IndexDialog open(String indexName) {
        IndexDialog dialog = new IndexDialog(null, controller, node, indexName);
        // Without blocking, open returns at once and the test drives the dialog itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    private static Text keys(IndexDialog dialog) {
        // Keys is the first Text under the shell in depth-first order, options the second.
        return find(dialog.getShell(), Text.class).get(0);
    }

    private static Text options(IndexDialog dialog) {
        return find(dialog.getShell(), Text.class).get(1);
    }

    /** Types the texts and presses OK; @return null when the dialog closed, else the error shown. */
    private String run(IndexDialog dialog, String keys, String options) {
        keys(dialog).setText(keys);
        if (options != null) {
            options(dialog).setText(options);
        }
        // Cleared so an error from an earlier run is not taken for this one.
        message = null;
        click(dialog.getShell().getDefaultButton());
        // A closed dialog has no shell, so getShell() is null on success.
        assertTrue(waitFor(() -> dialog.getShell() == null || message != null));
        if (message != null) {
            assertNotNull(dialog.getShell()); // stays open
            // Closed by hand so the next open starts from a fresh dialog.
            dialog.close();
        }
        return message;
    }
}
