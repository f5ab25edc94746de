/*
 * Shows a JFace dialog with two JSON text boxes, for an index's keys and its options. When adding
 * an index both boxes start as empty objects. When editing, the controller's getIndexInfo callback
 * fills them through getIndexJson. On OK each box is parsed with validateJson, and the two
 * documents are packed into an IndexInfo and passed to createIndex. The call says whether the
 * named index is being replaced. The dialog closes only in createIndex's success callback, so a
 * failed build leaves the typed text open for another try.
 */
package t3.dataman.gui.indexmanager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.DatabaseController;
import t3.utils.Tuple;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;

/**
 * Adds an index to a collection, or edits one (dropped and built again), from keys and options typed as JSON.
 */
public class IndexDialog extends Dialog {

    private final DatabaseController controller;
    private final CollectionNode collectionNode;
    private final String indexName;
    private final String title;
    private Text textKeys;
    private Text textOptions;

    /** @param indexName the index to edit, or null to add one */
    public IndexDialog(Shell shell, DatabaseController controller, CollectionNode collectionNode, String indexName) {
        super(shell);
        this.controller = controller;
        this.collectionNode = collectionNode;
        this.indexName = indexName;
        // The title is used for the shell and for every error box.
        this.title = indexName == null ? "Add Index" : "Edit Index";
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        textKeys = createJsonText(area, "Keys (JSON)");
        textOptions = createJsonText(area, "Options (JSON)");
        if (indexName == null) {
            // A new index starts with empty JSON objects in both boxes.
            textKeys.setText("{\n}");
            textOptions.setText("{\n}");
        } else {
            controller.getIndexInfo(getConnection(), collectionNode.getDatabaseName(), collectionNode.getName(),
                    indexName, info -> {
                        // Skips the update when the dialog's widgets have already been disposed.
                        if (!textKeys.isDisposed()) {
                            Tuple<String, String> json = controller.getIndexJson(info);
                            // The tuple's first entry is the keys and its second the options.
                            textKeys.setText(json.first);
                            textOptions.setText(json.second);
                        }
                        return null;
                    });
        }
        return area;
    }

    private static Text createJsonText(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        text.setFont(JFaceResources.getTextFont());
        // The box fills and grows both ways, with a preferred size of 480 by 140 pixels.
        GridDataFactory.fillDefaults().grab(true, true).hint(480, 140).applyTo(text);
        return text;
    }

    private Connection getConnection() {
        // The connection is reached through the collection's parent database node.
        return collectionNode.getParent().getConnection();
    }

    /** @return the document, or null after telling the user why the text is not valid */
    private Document validate(Text text, String what) {
        try {
            return controller.validateJson(text.getText());
        } catch (JsonParseException e) {
            // The parser's message is appended to the error text.
            MessageDialog.openError(getShell(), title, "The " + what + " are not valid JSON:\n" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void okPressed() {
        Document keys = validate(textKeys, "keys");
        // Options are checked only when the keys parsed, so at most one error box appears. A null
        // here means either box failed, and the dialog stays open.
        Document options = keys == null ? null : validate(textOptions, "options");
        if (options == null) {
            return;
        }
        IndexInfo info = new IndexInfo();
        info.setDocFields(keys);
        info.setDocOptions(options);
        // The flag is true when editing an existing index. Success closes the dialog, and failure
        // shows an error but keeps the dialog open.
        controller.createIndex(getConnection(), collectionNode.getDatabaseName(), collectionNode.getName(), info,
                indexName != null, indexName, name -> close(), errMsg -> {
                    // JFace returns a null shell once the dialog has closed, and then no error box
                    // is shown.
                    if (getShell() != null) {
                        MessageDialog.openError(getShell(), title, "The index could not be built:\n" + errMsg);
                    }
                    return null;
                });
    }
}
