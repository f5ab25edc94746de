/*
 * Runs MegaShell tabs with the executable setting pointed at stubs/mongo, then checks the output
 * and status label, the field-key proposals of the controller's content assist processor, and the
 * message when no shell exists. setUp stores three orders documents with nested, date and array
 * fields; since AppProperties is one shared instance that saves to the settings file on every set,
 * tearDown clears the path again. waitMillis is raised to 60 seconds for the shell runs.
 */
package t3.dataman.gui.megashell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.GuiTestSupport;
import t3.dataman.mongodb.app.AppController;
import t3.dataman.mongodb.app.AppRunner;
import t3.utils.connman.Connection;
import t3.utils.properties.AppProperties;

/**
 * The shell tab and its field-key completion, with stubs/mongo against the MongoDB stand-in.
 */
public class MegaShellTest extends GuiTestSupport {

    private Shell shell;
    private Connection connection;

    @Before
    public void setUp() {
        startServer();
        DBCollection orders = client.getDB("test").getCollection("orders");
        // The nested info document yields the keys info.color, info.size and info.size.w seen in
        // the proposals.
        orders.insert(new BasicDBObject("item", "a").append("qty", 1).append("info",
                new BasicDBObject("color", "red").append("size", new BasicDBObject("w", 1))));
        orders.insert(new BasicDBObject("item", "b").append("qty", 5).append("when", new Date()));
        orders.insert(new BasicDBObject("item", "c").append("qty", 2).append("tags", List.of("x")));
        // Rereading drops any setting held in memory before the path is set and saved.
        AppProperties.INSTANCE.load(AppRunner.class);
        AppProperties.INSTANCE.setMegaShellExecutablePath(new File("stubs/mongo").getAbsolutePath());
        // A bare Shell parents the tab; no AppWindow is started here.
        shell = new Shell(display);
        controller = new AppController();
        connection = connection();
        waitMillis = 60_000;
    }

    @After
    public void tearDown() {
        // null removes the key and saves the file again.
        AppProperties.INSTANCE.setMegaShellExecutablePath(null);
    }

    @Test
    public void executeShowsOutputAndStatus() {
        MegaShell megaShell = new MegaShell(shell, controller, connection, "test");
        // The first Text under the tab is the output, the first Label the status line.
        Text output = find(megaShell, Text.class).get(0);
        Label status = find(megaShell, Label.class).get(0);
        execute(megaShell, "db.orders.find({ qty: { $gt: 1 } })");
        String text = output.getText();
        // $gt: 1 matches b (qty 5) and c (qty 2) but not a (qty 1).
        assertTrue(text, text.contains("item: 'b'") && text.contains("item: 'c'") && !text.contains("item: 'a'"));
        // Counts occurrences by splitting: two _id give three parts, minus one is 2.
        assertEquals(text, 2, text.split("_id").length - 1);

        execute(megaShell, "db.orders.find({ $foo: 1 })");
        assertTrue(output.getText(), output.getText().contains("unknown top level operator: $foo"));
        assertFalse(megaShell.getShellStatus().isStatusOk());
        // The label shows host:port/database followed by (failed) once the status is not ok.
        assertTrue(waitFor(() -> status.getText().equals("127.0.0.1:" + port + "/test (failed)")));
    }

    @Test
    public void completesFieldKeysOfSampledDocuments() {
        MegaShell megaShell = new MegaShell(shell, controller, connection, "test");
        IContentAssistProcessor processor = controller.createShellContentAssistProcessor(megaShell);
        // Only its document is used, to hand the processor text and an offset.
        SourceViewer viewer = new SourceViewer(shell, null, SWT.MULTI);
        viewer.setDocument(new Document());

        // The first request for a collection gives nothing; the keys show up on later requests, so
        // the next line pumps until they do.
        assertEquals("[]", proposals(processor, viewer, "db.orders.find({ ").toString());
        assertTrue(waitFor(() -> !proposals(processor, viewer, "db.orders.find({ ").isEmpty()));
        // Proposals are sorted by name and include every dotted path down to info.size.w.
        assertEquals("[_id, info, info.color, info.size, info.size.w, item, qty, tags, when]",
                proposals(processor, viewer, "db.orders.find({ ").toString());
        // The prefix i typed after a comma on a new line keeps only the keys starting with i.
        assertEquals("[info, info.color, info.size, info.size.w, item]",
                proposals(processor, viewer, "db.orders.find({ qty: 1,\n i").toString());
        // Inside a nested document, and after the call has closed, nothing is proposed.
        assertEquals("[]", proposals(processor, viewer, "db.orders.find({ qty: { ").toString());
        assertEquals("[]", proposals(processor, viewer, "db.orders.find({ qty: 1 }).").toString());

        viewer.getDocument().set("db.orders.find({ qty: 1, it");
        // 27 is the text's length, so the cursor follows it and the two typed characters are
        // replaced by item.
        processor.computeCompletionProposals(viewer, 27)[0].apply(viewer.getDocument());
        assertEquals("db.orders.find({ qty: 1, item", viewer.getDocument().get());
        // a nested key is inserted quoted
        viewer.getDocument().set("db.orders.find({ info.c");
        // 23 is again the text's length; the prefix info.c is replaced by the quoted dotted key.
        processor.computeCompletionProposals(viewer, 23)[0].apply(viewer.getDocument());
        assertEquals("db.orders.find({ \"info.color\"", viewer.getDocument().get());

        // a collection sampled while empty is sampled again at the next request
        ShellStatus before = megaShell.getShellStatus();
        // pets does not exist yet, so its first sample finds no keys.
        assertEquals("[]", proposals(processor, viewer, "db.pets.find({ ").toString());
        // The status object is replaced once that sampling run ended, so the insert below comes
        // after an empty sample.
        assertTrue(waitFor(() -> megaShell.getShellStatus() != before));
        client.getDB("test").getCollection("pets").insert(new BasicDBObject("kind", "cat").append("legs", 4));
        assertTrue(waitFor(() -> !proposals(processor, viewer, "db.pets.find({ ").isEmpty()));
        assertEquals("[_id, kind, legs]", proposals(processor, viewer, "db.pets.find({ ").toString());
    }

    @Test
    public void saysSoWithoutShell() {
        // Saved at once like every set; tearDown clears it after the test.
        AppProperties.INSTANCE.setMegaShellExecutablePath("/nonexistent/mongo");
        MegaShell megaShell = new MegaShell(shell, controller, connection, "test");
        AtomicReference<ShellOutput> result = new AtomicReference<>();
        // The callback gets the result; the test only keeps it.
        megaShell.execute("db.orders.find()", out -> { result.set(out); return null; });
        assertTrue(waitFor(() -> result.get() != null));
        assertTrue(result.get().getText().startsWith("No shell found") && !result.get().getShellStatus().isStatusOk());
    }

    /**
     * The first StyledText is the input and the first Button runs it; the wait ends once the
     * output no longer reads Running....
     */
    private void execute(MegaShell megaShell, String command) {
        find(megaShell, StyledText.class).get(0).setText(command);
        click(find(megaShell, Button.class).get(0));
        assertTrue(waitFor(() -> !find(megaShell, Text.class).get(0).getText().equals("Running...")));
    }

    /**
     * Sets the whole text, puts the cursor at its end and returns the display strings in the order
     * given.
     */
    private List<String> proposals(IContentAssistProcessor processor, SourceViewer viewer, String code) {
        viewer.getDocument().set(code);
        List<String> names = new ArrayList<>();
        for (ICompletionProposal proposal : processor.computeCompletionProposals(viewer, code.length())) {
            names.add(proposal.getDisplayString());
        }
        return names;
    }
}
