/*
 * Lists the files of one GridFS bucket and runs file operations on them through a
 * DatabaseController. Every request goes to the controller with this view as the callback, and the
 * answer comes back through filesRetrieved, operationFinished or operationFailed. Each of these
 * clears the busy state that search or run set before the request. A column click stores a sort
 * field and direction, and every later search passes them along. The refreshAfter flag, set by
 * run, decides whether a finished operation searches again, so the table shows what the operation
 * changed. The actions that depend on the selection read the GridFsFile stored as each row's data.
 */
package t3.dataman.gui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gui.Components;
import t3.utils.properties.AppProperties;

/**
 * A tab showing the files of a GridFS bucket: a search bar, a table sorted by a clicked column (on the server)
 * and the file operations as buttons.
 */
public class GridFsView extends Composite implements GridFsViewControllerCallbacks {

    /**
     * The position in this array is the switch key in search: 0 name, 1 id, 2 and 3 date before
     * and after, 4 and 5 size larger and smaller, 6 type, 7 MD5. Reordering the entries changes
     * which query each label runs.
     */
    private static final String[] SEARCH_KINDS = { "Name", "Id", "Date before (yyyy-MM-dd)",
            "Date after (yyyy-MM-dd)", "Size larger (bytes)", "Size smaller (bytes)", "Type", "MD5" };
    /** The columns, in the order of {@link GridFsField}. */
    private static final String[] COLUMNS = { "Name", "Size", "Upload Date", "Type", "MD5", "Id" };

    /**
     * The controller, the connection, the database and the bucket are passed unchanged into every
     * controller call made by this view.
     */
    private final DatabaseController controller;
    private final Connection connection;
    private final String database;
    private final String bucket;

    private final Combo searchKind;
    private final Text searchText;
    private final Spinner skipSpinner;
    private final Spinner limitSpinner;
    private final Button searchButton;
    private final Button cancelButton;
    private final Table table;
    private final Label status;
    /**
     * Holds only the file-operation buttons, so setBusy can switch them together; the search and
     * cancel buttons are handled on their own.
     */
    private final List<Button> actionButtons = new ArrayList<>();

    /**
     * Stays null until a column header is clicked, and is passed with sortOrder to every retrieve
     * call.
     */
    private GridFsField sortField = null;
    /**
     * 1 means ascending and -1 descending.
     */
    private int sortOrder = 1;
    /** Whether the running operation changes the bucket, so the list is searched again after it. */
    private boolean refreshAfter = false;

    public GridFsView(Composite parent, DatabaseController controller, Connection connection, String database,
            String bucket) {
        super(parent, SWT.NONE);
        this.controller = controller;
        this.connection = connection;
        this.database = database;
        this.bucket = bucket;
        setLayout(new GridLayout(1, false));

        Composite bar = new Composite(this, SWT.NONE);
        // Eight columns hold the combo, the text, two label and spinner pairs, Search and Cancel,
        // all on one row.
        bar.setLayout(new GridLayout(8, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchKind = new Combo(bar, SWT.READ_ONLY);
        searchKind.setItems(SEARCH_KINDS);
        searchKind.select(0);
        searchText = new Text(bar, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Pressing Enter in the field runs the same search as the button.
        searchText.addListener(SWT.DefaultSelection, e -> search());
        new Label(bar, SWT.NONE).setText("Skip:");
        skipSpinner = spinner(bar, 0);
        new Label(bar, SWT.NONE).setText("Limit:");
        limitSpinner = spinner(bar, 100);
        searchButton = Components.createButton(bar, "Search", this::search);
        // Re-enables the buttons at once instead of waiting for a callback from the cancelled
        // operation.
        cancelButton = Components.createButton(bar, "Cancel", () -> {
            controller.cancelGridFSOperation(this);
            setBusy(false);
        });

        // Created before the table, so in the one-column grid the buttons added further down
        // appear above the table.
        Composite actions = new Composite(this, SWT.NONE);
        actions.setLayout(new RowLayout());
        table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn col = new TableColumn(table, SWT.LEFT);
            col.setText(COLUMNS[i]);
            col.setWidth(i == 0 ? 260 : 160);
            // Column i sorts by GridFsField.values()[i], so COLUMNS must follow the enum's order.
            GridFsField field = GridFsField.values()[i];
            col.addListener(SWT.Selection, e -> {
                // A first click on Size (sortField is null or another field) sets 1, ascending. A
                // second click on Size flips it to -1, descending. Clicking Name afterwards resets
                // it to 1.
                sortOrder = field == sortField ? -sortOrder : 1;
                sortField = field;
                table.setSortColumn(col);
                table.setSortDirection(sortOrder > 0 ? SWT.UP : SWT.DOWN);
                search();
            });
        }
        // Double-click or Enter on a row calls open, which acts only when exactly one row is
        // selected.
        table.addListener(SWT.DefaultSelection, e -> open());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        actionButtons.add(Components.createButton(actions, "Add Files...", this::addFiles));
        actionButtons.add(Components.createButton(actions, "Add Folder...", this::addFolder));
        actionButtons.add(Components.createButton(actions, "Write Out...", this::writeOut));
        actionButtons.add(Components.createButton(actions, "Remove", this::remove));
        actionButtons.add(Components.createButton(actions, "Rename...", () -> edit("Rename", f -> f.filename,
                (f, name) -> controller.renameFile(connection, database, bucket, this, f, name))));
        actionButtons.add(Components.createButton(actions, "Content Type...", () -> edit("Content Type",
                f -> f.contentType,
                (f, type) -> controller.changeContentType(connection, database, bucket, this, f, type))));
        actionButtons.add(Components.createButton(actions, "Metadata...", () -> edit("Metadata (JSON)", f -> f.metadata,
                (f, json) -> controller.updateMetaData(connection, database, bucket, this, f, json))));
        // Disposing the tab cancels any operation the controller is running for this view.
        addDisposeListener(e -> controller.cancelGridFSOperation(this));
        // Lists the bucket straight away: search by name with empty text, skip 0 and limit 100.
        search();
    }

    private static Spinner spinner(Composite parent, int value) {
        Spinner s = new Spinner(parent, SWT.BORDER);
        // The arguments are selection, minimum 0, maximum 1,000,000, no decimal digits, step 1 and
        // page step 100.
        s.setValues(value, 0, 1000000, 0, 1, 100);
        return s;
    }

    /** Searches; input the controller refuses comes back through operationFailed. */
    private void search() {
        String text = searchText.getText().trim();
        int skip = skipSpinner.getSelection();
        int limit = limitSpinner.getSelection();
        int kind = searchKind.getSelectionIndex();
        // Disables the actions before the request; filesRetrieved or operationFailed enables them
        // again.
        setBusy(true);
        switch (kind) {
        case 1:
            controller.retrieveFilesById(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        case 2:
        case 3:
            // kind == 3 is true only for "Date after", so index 2 searches before the date and
            // index 3 after it.
            controller.retrieveFilesByDate(connection, database, bucket, this, text, kind == 3, skip, limit, sortField,
                    sortOrder);
            break;
        case 4:
        case 5:
            // kind == 4 is true only for "Size larger", and index 5 searches for smaller files.
            controller.retrieveFilesBySize(connection, database, bucket, this, text, kind == 4, skip, limit, sortField,
                    sortOrder);
            break;
        case 6:
            controller.retrieveFilesByType(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        case 7:
            controller.retrieveFilesByMD5(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        // Handles index 0 (Name) and also -1, which is what the combo returns when nothing is
        // selected.
        default:
            controller.retrieveFilesByName(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
        }
    }

    private void addFiles() {
        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        // open returns null when the dialog is cancelled. getFileNames returns names relative to
        // getFilterPath, so each name is joined to that path.
        if (dlg.open() != null) {
            List<File> files = new ArrayList<>();
            for (String name : dlg.getFileNames()) {
                files.add(new File(dlg.getFilterPath(), name));
            }
            add(files, false);
        }
    }

    private void addFolder() {
        String dir = new DirectoryDialog(getShell()).open();
        if (dir != null) {
            // The user's answer becomes the keep flag, so a folder can be stored with or without
            // its relative paths in the file names.
            add(List.of(new File(dir)), MessageDialog.openQuestion(getShell(), "Add Folder",
                    "Keep the folder structure in the file names (e.g. 'folder/sub/file.txt')?"));
        }
    }

    private void add(List<File> files, boolean keep) {
        // Asked for both files and folders. run(true) searches again afterwards so the added files
        // appear in the list.
        boolean overwrite = MessageDialog.openQuestion(getShell(), "Add", "Overwrite files of the same name?");
        run(true, () -> controller.addFiles(connection, database, bucket, this, files, keep, overwrite));
    }

    private void writeOut() {
        List<GridFsFile> files = selected();
        // With nothing selected, no dialog opens, dir stays null and nothing happens. Writing out
        // does not change the bucket, so run(false) skips the refresh.
        String dir = files.isEmpty() ? null : new DirectoryDialog(getShell()).open();
        if (dir != null) {
            run(false, () -> controller.writeOutFiles(connection, database, bucket, this, files, dir));
        }
    }

    private void remove() {
        List<GridFsFile> files = selected();
        // Asks for confirmation only when something is selected.
        if (!files.isEmpty() && MessageDialog.openConfirm(getShell(), "Remove", "Remove the selected files?")) {
            run(true, () -> controller.removeFiles(connection, database, bucket, this, files));
        }
    }

    private void open() {
        List<GridFsFile> files = selected();
        // With several rows selected, nothing is opened.
        if (files.size() == 1) {
            run(false, () -> controller.openFile(connection, database, bucket, this, files.get(0)));
        }
    }

    /** Asks for a new value of the one selected file's field (shown with its current value) and applies it. */
    private void edit(String title, Function<GridFsFile, Object> value, BiConsumer<GridFsFile, String> change) {
        List<GridFsFile> files = selected();
        // Editing needs exactly one selected file; any other selection does nothing.
        if (files.size() != 1) {
            return;
        }
        // The dialog starts with the current value, with null shown as empty text. The validator
        // rejects blank or whitespace-only input, and JFace keeps OK disabled while the validator
        // reports an error.
        InputDialog dlg = new InputDialog(getShell(), title, title + ":", str(value.apply(files.get(0))),
                s -> s.trim().isEmpty() ? "Enter a value" : null);
        if (dlg.open() == Window.OK) {
            // The trimmed text goes to the change callback. run(true) refreshes the list, because
            // rename, content type and metadata all change the bucket.
            run(true, () -> change.accept(files.get(0), dlg.getValue().trim()));
        }
    }

    @Override
    public void filesRetrieved(List<GridFsFile> files) {
        table.removeAll();
        // The dates shown use the time zone from AppProperties.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(AppProperties.INSTANCE.getDateDisplayTimeZone());
        for (GridFsFile f : files) {
            TableItem item = new TableItem(table, SWT.NONE);
            // selected() reads this GridFsFile back from the row.
            item.setData(f);
            // The text follows COLUMNS order. The size is the raw length in bytes, and a null
            // date, type, MD5 or id shows as an empty cell.
            item.setText(new String[] { f.filename, String.valueOf(f.length),
                    f.uploadDate == null ? "" : dateFormat.format(f.uploadDate), str(f.contentType), str(f.md5),
                    str(f.id) });
        }
        setBusy(false);
    }

    /** The message stays in the status line until the next operation finishes. */
    @Override
    public void operationFinished(String message) {
        // The message replaces whatever the status line showed before.
        setBusy(false);
        status.setText(message);
        // Repeats the search with the current search bar, skip, limit and sort, and search sets
        // the busy state again.
        if (refreshAfter) {
            search();
        }
    }

    @Override
    public void operationFailed(String errMsg) {
        // Also receives search input that the controller refuses, such as a badly formed date or
        // size.
        setBusy(false);
        MessageDialog.openError(getShell(), "GridFS", errMsg);
    }

    private void run(boolean changes, Runnable call) {
        // Set before the call, because operationFinished reads it when the controller reports
        // back.
        refreshAfter = changes;
        setBusy(true);
        call.run();
    }

    private void setBusy(boolean busy) {
        // Search and the file buttons are enabled exactly when Cancel is disabled.
        searchButton.setEnabled(!busy);
        cancelButton.setEnabled(busy);
        for (Button b : actionButtons) {
            b.setEnabled(!busy);
        }
    }

    private List<GridFsFile> selected() {
        List<GridFsFile> files = new ArrayList<>();
        // The list follows the order of table.getSelection. The cast holds because filesRetrieved
        // stores a GridFsFile on every row.
        for (TableItem item : table.getSelection()) {
            files.add((GridFsFile) item.getData());
        }
        return files;
    }

    /**
     * Turns null into an empty string for cells and dialog defaults.
     */
    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
