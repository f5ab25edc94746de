package t3.dataman.gui;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.properties.AppProperties;

/**
 * A tab showing the files of a GridFS bucket: a search bar, a table sorted by a clicked column (on the server)
 * and the file operations as buttons and as the table's context menu.
 */
public class GridFsView extends Composite implements GridFsViewControllerCallbacks {

    private static final String[] SEARCH_KINDS = { "Name", "Id", "Date before", "Date after", "Size larger",
            "Size smaller", "Type", "MD5" };
    private static final String[] SEARCH_HINTS = { "part of the name", "ObjectId", "yyyy-MM-dd [HH:mm:ss]",
            "yyyy-MM-dd [HH:mm:ss]", "bytes", "bytes", "part of the content type", "MD5 hex" };
    private static final String[] COLUMNS = { "Name", "Size", "Upload Date", "Type", "MD5", "Id" };
    private static final GridFsField[] COLUMN_FIELDS = { GridFsField.NAME, GridFsField.SIZE, GridFsField.DATE,
            GridFsField.TYPE, GridFsField.MD5, GridFsField.ID };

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
    private final List<Button> actionButtons = new ArrayList<>();

    private GridFsField sortField = null;
    private int sortOrder = 1;
    /** Whether the running operation changes the bucket, so the list is searched again after it. */
    private boolean refreshAfter = false;
    /** The message of the finished operation, shown with the search that follows it. */
    private String doneMsg = null;

    public GridFsView(Composite parent, DatabaseController controller, Connection connection, String database,
            String bucket) {
        super(parent, SWT.NONE);
        this.controller = controller;
        this.connection = connection;
        this.database = database;
        this.bucket = bucket;
        setLayout(new GridLayout(1, false));

        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayout(new GridLayout(8, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchKind = new Combo(bar, SWT.READ_ONLY);
        searchKind.setItems(SEARCH_KINDS);
        searchKind.select(0);
        searchText = new Text(bar, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.setMessage(SEARCH_HINTS[0]);
        searchKind.addListener(SWT.Selection, e -> searchText.setMessage(SEARCH_HINTS[searchKind.getSelectionIndex()]));
        searchText.addListener(SWT.DefaultSelection, e -> search());
        new Label(bar, SWT.NONE).setText("Skip:");
        skipSpinner = spinner(bar, 0);
        new Label(bar, SWT.NONE).setText("Limit:");
        limitSpinner = spinner(bar, 100);
        searchButton = new Button(bar, SWT.PUSH);
        searchButton.setText("Search");
        searchButton.addListener(SWT.Selection, e -> search());
        cancelButton = new Button(bar, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setEnabled(false);
        cancelButton.addListener(SWT.Selection, e -> {
            controller.cancelGridFSOperation(this);
            setBusy(false, "Cancelled");
        });

        Composite actions = new Composite(this, SWT.NONE);
        actions.setLayout(new RowLayout());
        table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        int[] widths = { 260, 90, 150, 140, 240, 200 };
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn col = new TableColumn(table, i == 1 ? SWT.RIGHT : SWT.LEFT);
            col.setText(COLUMNS[i]);
            col.setWidth(widths[i]);
            GridFsField field = COLUMN_FIELDS[i];
            col.addListener(SWT.Selection, e -> {
                sortOrder = field == sortField ? -sortOrder : 1;
                sortField = field;
                table.setSortColumn(col);
                table.setSortDirection(sortOrder > 0 ? SWT.UP : SWT.DOWN);
                search();
            });
        }
        table.addListener(SWT.Selection, e -> updateButtons());
        table.addListener(SWT.DefaultSelection, e -> open());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Map<String, Runnable> ops = new LinkedHashMap<>();
        ops.put("Add Files...", this::addFiles);
        ops.put("Add Folder...", this::addFolder);
        ops.put("Write Out...", this::writeOut);
        ops.put("Remove", this::remove);
        ops.put("Open", this::open);
        ops.put("Rename...", this::rename);
        ops.put("Content Type...", this::changeContentType);
        ops.put("Metadata...", this::editMetaData);
        Menu menu = new Menu(table);
        table.setMenu(menu);
        for (Map.Entry<String, Runnable> op : ops.entrySet()) {
            Button b = new Button(actions, SWT.PUSH);
            b.setText(op.getKey());
            b.addListener(SWT.Selection, e -> op.getValue().run());
            actionButtons.add(b);
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(op.getKey());
            item.addListener(SWT.Selection, e -> op.getValue().run());
        }
        menu.addListener(SWT.Show, e -> {
            for (int i = 0; i < menu.getItemCount(); i++) {
                menu.getItem(i).setEnabled(actionButtons.get(i).isEnabled());
            }
        });
        addDisposeListener(e -> controller.cancelGridFSOperation(this));
        updateButtons();
        search();
    }

    private static Spinner spinner(Composite parent, int value) {
        Spinner s = new Spinner(parent, SWT.BORDER);
        s.setValues(value, 0, 1000000, 0, 1, 100);
        return s;
    }


    private void search() {
        String text = searchText.getText();
        int skip = skipSpinner.getSelection();
        int limit = limitSpinner.getSelection();
        boolean ok;
        switch (searchKind.getSelectionIndex()) {
        case 1:
            ok = controller.retrieveFilesById(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        case 2:
        case 3:
            ok = controller.retrieveFilesByDate(connection, database, bucket, this, text,
                    searchKind.getSelectionIndex() == 3, skip, limit, sortField, sortOrder);
            break;
        case 4:
        case 5:
            ok = controller.retrieveFilesBySize(connection, database, bucket, this, text,
                    searchKind.getSelectionIndex() == 4, skip, limit, sortField, sortOrder);
            break;
        case 6:
            ok = controller.retrieveFilesByType(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        case 7:
            ok = controller.retrieveFilesByMD5(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
            break;
        default:
            ok = controller.retrieveFilesByName(connection, database, bucket, this, text, skip, limit, sortField, sortOrder);
        }
        if (ok) {
            setBusy(true, "Searching...");
        }
    }

    private void addFiles() {
        FileDialog dlg = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        dlg.setText("Add Files");
        if (dlg.open() == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        for (String name : dlg.getFileNames()) {
            files.add(new File(dlg.getFilterPath(), name));
        }
        boolean overwrite = askOverwrite();
        run(true, "Adding files...", () -> controller.addFiles(connection, database, bucket, this, files, false,
                overwrite));
    }

    private void addFolder() {
        DirectoryDialog dlg = new DirectoryDialog(getShell());
        dlg.setText("Add Folder");
        String dir = dlg.open();
        if (dir == null) {
            return;
        }
        boolean keep = MessageDialog.openQuestion(getShell(), "Add Folder",
                "Keep the folder structure in the file names (e.g. 'folder/sub/file.txt')?\n"
                        + "No stores each file under its own name.");
        boolean overwrite = askOverwrite();
        run(true, "Adding folder...", () -> controller.addFiles(connection, database, bucket, this,
                List.of(new File(dir)), keep, overwrite));
    }

    private boolean askOverwrite() {
        return MessageDialog.openQuestion(getShell(), "Add Files",
                "Overwrite files whose name already exists in the bucket?\nNo skips them.");
    }

    private void writeOut() {
        DirectoryDialog dlg = new DirectoryDialog(getShell());
        dlg.setText("Write Out");
        dlg.setMessage("Folder to write the selected files to");
        String dir = dlg.open();
        List<GridFsFile> files = selected();
        if (dir != null) {
            run(false, "Writing files...", () -> controller.writeOutFiles(connection, database, bucket, this, files, dir));
        }
    }

    private void remove() {
        List<GridFsFile> files = selected();
        if (MessageDialog.openConfirm(getShell(), "Remove Files", "Remove " + files.size() + " file(s) from bucket '"
                + bucket + "'?")) {
            run(true, "Removing files...", () -> controller.removeFiles(connection, database, bucket, this, files));
        }
    }

    private void open() {
        GridFsFile file = single();
        if (file != null) {
            run(false, "Opening...", () -> controller.openFile(connection, database, bucket, this, file));
        }
    }

    private void rename() {
        GridFsFile file = single();
        if (file == null) {
            return;
        }
        String name = ask("Rename", "New file name:", file.filename);
        if (name != null) {
            run(true, "Renaming...", () -> controller.renameFile(connection, database, bucket, this, file, name));
        }
    }

    private void changeContentType() {
        GridFsFile file = single();
        if (file == null) {
            return;
        }
        String type = ask("Content Type", "Content type (e.g. text/plain):", file.contentType);
        if (type != null) {
            run(true, "Changing content type...",
                    () -> controller.changeContentType(connection, database, bucket, this, file, type));
        }
    }

    private void editMetaData() {
        GridFsFile file = single();
        if (file == null) {
            return;
        }
        InputDialog dlg = new InputDialog(getShell(), "Metadata", "Metadata as a JSON document (empty removes it):",
                file.metadata == null ? "" : file.metadata.toString(), null);
        if (dlg.open() == Window.OK) {
            refreshAfter = true;
            if (controller.updateMetaData(connection, database, bucket, this, file, dlg.getValue())) {
                setBusy(true, "Updating metadata...");
            }
        }
    }


    @Override
    public void filesRetrieved(List<GridFsFile> files) {
        if (isDisposed()) {
            return;
        }
        table.removeAll();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(AppProperties.INSTANCE.getDateDisplayTimeZone());
        NumberFormat sizeFormat = NumberFormat.getIntegerInstance();
        for (GridFsFile f : files) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(f);
            item.setText(new String[] { str(f.filename), sizeFormat.format(f.length),
                    f.uploadDate == null ? "" : dateFormat.format(f.uploadDate), str(f.contentType), str(f.md5),
                    str(f.id) });
        }
        setBusy(false, (doneMsg == null ? "" : doneMsg + " -- ") + files.size() + " file(s)");
        doneMsg = null;
    }

    @Override
    public void operationFinished(String message) {
        if (isDisposed()) {
            return;
        }
        setBusy(false, message);
        if (refreshAfter) {
            doneMsg = message;
            search();
        }
    }

    @Override
    public void operationFailed(String errMsg) {
        if (isDisposed()) {
            return;
        }
        doneMsg = null;
        setBusy(false, errMsg);
        MessageDialog.openError(getShell(), "GridFS", errMsg);
    }


    private void run(boolean changes, String msg, Runnable call) {
        refreshAfter = changes;
        setBusy(true, msg);
        call.run();
    }

    private void setBusy(boolean busy, String msg) {
        status.setText(msg == null ? "" : msg);
        searchButton.setEnabled(!busy);
        cancelButton.setEnabled(busy);
        for (Button b : actionButtons) {
            b.setEnabled(!busy);
        }
        if (!busy) {
            updateButtons();
        }
    }

    /** Add Files/Folder always; Write Out and Remove with a selection; the others with one file selected. */
    private void updateButtons() {
        int n = table.getSelectionCount();
        boolean idle = !cancelButton.getEnabled();
        for (int i = 0; i < actionButtons.size(); i++) {
            actionButtons.get(i).setEnabled(idle && (i < 2 || (i < 4 ? n > 0 : n == 1)));
        }
    }

    private List<GridFsFile> selected() {
        List<GridFsFile> files = new ArrayList<>();
        for (TableItem item : table.getSelection()) {
            files.add((GridFsFile) item.getData());
        }
        return files;
    }

    private GridFsFile single() {
        return table.getSelectionCount() == 1 ? (GridFsFile) table.getSelection()[0].getData() : null;
    }

    private String ask(String title, String msg, String value) {
        InputDialog dlg = new InputDialog(getShell(), title, msg, value == null ? "" : value,
                s -> s.trim().isEmpty() ? "Enter a value" : null);
        return dlg.open() == Window.OK ? dlg.getValue().trim() : null;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
