/*
 * Shows one collection in a tab: a query text with Run and Explain, projection and sort rows that
 * start hidden, a status label, and a table of the documents found. The controller's search pane
 * sits beside them in a sash. Running parses the three texts as MongoDB JSON and hands them to the
 * docs-view controller with this view as the callback target. Results come back through
 * queryFinished or explainFinished. After every query, queryFinished rebuilds one table column per
 * top-level field name seen in any result document. Dragging from a cell carries that column's
 * field name as text, and double-clicking a DBRef cell opens the referenced document in a new
 * view.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import com.mongodb.BasicDBObject;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The tab of one collection: query, projection and sort texts, the documents found in a table (a
 * column per top-level field) and the query builder beside them.
 */
public class CollectionView extends Composite implements SearchPane.Owner, DocsViewControllerCallbacks {

    /**
     * Passed as the limit to every find and explain this view starts.
     */
    private static final int DEFAULT_LIMIT = 50;

    private final AppWindow window;
    private final DatabaseController controller;
    private final Connection connection;
    private final String database;
    private final String collection;
    /**
     * Created once per view and used both to render cell values and to serialize a DBRef id into a
     * query.
     */
    private final DBValueConverter converter;

    private final SashForm sash;
    private final Composite queryArea;
    private final Text txtQuery, txtProjection, txtSort;
    private final List<Control> projectionAndSortRow = new ArrayList<>();
    private final Label lblStatus;
    private final TableViewer viewer;
    /**
     * Created on the first header click and dropped on every new result, so each result starts
     * unsorted.
     */
    private DocsTableViewComparator comparator = null;
    /** The field name of the column last pressed, which a drag carries. */
    private String pressedColumn = null;

    public CollectionView(Composite parent, AppWindow window, Connection connection, String database,
            String collection, String query) {
        super(parent, SWT.NONE);
        this.window = window;
        // The window's controller must already be set, because the constructor uses it immediately
        // below.
        this.controller = window.getController();
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.converter = controller.createDBValueConverter();
        setLayout(new GridLayout(1, false));

        sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        queryArea = new Composite(sash, SWT.NONE);
        // Four columns: label, query text, Run and Explain; the projection and sort texts span the
        // last three.
        queryArea.setLayout(new GridLayout(4, false));

        txtQuery = createTextRow("Query:", 1, null);
        // A null query falls back to "{}", which matches every document.
        txtQuery.setText(query != null ? query : "{}");
        Button btnRun = new Button(queryArea, SWT.PUSH);
        btnRun.setText("Run");
        btnRun.addListener(SWT.Selection, e -> runQuery());
        Button btnExplain = new Button(queryArea, SWT.PUSH);
        btnExplain.setText("Explain");
        // Explain calls run(true) directly, so the status label is not set to "Running...".
        btnExplain.addListener(SWT.Selection, e -> run(true));
        txtProjection = createTextRow("Projection:", 3, projectionAndSortRow);
        txtSort = createTextRow("Sort:", 3, projectionAndSortRow);
        // Hidden until the search pane calls showProjectionAndSort(true).
        showProjectionAndSort(false);
        lblStatus = new Label(queryArea, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        viewer = new TableViewer(queryArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        Table table = viewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Remembers the column under the mouse at press time, before any drag starts; outside a
        // cell it is null, which cancels the drag below.
        table.addListener(SWT.MouseDown, e -> pressedColumn = getColumnAt(e.x, e.y));
        table.addListener(SWT.MouseDoubleClick, e -> openDbRef(e.x, e.y));

        DragSource dragSource = new DragSource(table, DND.DROP_COPY | DND.DROP_MOVE);
        dragSource.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        dragSource.addListener(DND.DragStart, e -> e.doit = pressedColumn != null);
        // The dragged payload is the plain field name of the pressed column, sent as text.
        dragSource.addListener(DND.DragSetData, e -> e.data = pressedColumn);

        SearchPane searchPane = controller.createSearchPane(sash, this);
        searchPane.enableDrag(true);
        // Weights 65:35 give the query area and table most of the width and the search pane the
        // rest.
        sash.setWeights(new int[] {65, 35});

        addListener(SWT.Activate, e -> controller.collectionViewGotFocus());
        // Disposing the view asks the controller to cancel whatever task it runs for this view.
        addDisposeListener(e -> controller.cancelTask(this));
        // Runs last, once every text, label and the table exist.
        runQuery();
    }

    /**
     * A label and a text (Enter runs the query) filling the given number of columns; row, if not null,
     * collects both.
     */
    private Text createTextRow(String label, int span, List<Control> row) {
        Label lbl = new Label(queryArea, SWT.NONE);
        lbl.setText(label);
        lbl.setLayoutData(new GridData());
        Text text = new Text(queryArea, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
        text.addListener(SWT.DefaultSelection, e -> runQuery());
        // Collecting both the label and the text lets showProjectionAndSort hide or show the whole
        // row.
        if (row != null) {
            row.add(lbl);
            row.add(text);
        }
        return text;
    }

    public void showSearchPane() {
        // A null maximized control shows both sash panes again; hideSearchPane maximizes the query
        // area instead.
        sash.setMaximizedControl(null);
    }

    @Override
    public void hideSearchPane() {
        sash.setMaximizedControl(queryArea);
    }

    /**
     * @return the field at the path in the selected (else the first) document, else a string field named
     *         text; null for an empty text
     */
    @Override
    public Field getDragField(String text) {
        // Walks the dotted path from the selected document, or from the first row when nothing is
        // selected. For example, "address.city" looks up address and then city, each step
        // requiring an ObjectField. A missing step, or an empty table, yields a new empty STRING
        // field named by the whole path.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Object doc = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        if (doc == null) {
            doc = viewer.getElementAt(0);
        }
        Field field = (Field) doc;
        // The dot is escaped because split takes a regular expression.
        for (String name : text.split("\\.")) {
            field = field instanceof ObjectField ? ((ObjectField) field).getField(name) : null;
        }
        return field != null ? field : new Field(text, FieldType.STRING, "");
    }

    @Override
    public DBValueConverter getDBValueConverter() {
        return converter;
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return controller.getCellEditorProvider();
    }

    @Override
    public void setQueryBase(String json) {
        txtQuery.setText(json);
    }

    @Override
    public void setQueryFields(String json) {
        txtProjection.setText(json);
    }

    @Override
    public void setQuerySort(String json) {
        txtSort.setText(json);
    }

    @Override
    public void showProjectionAndSort(boolean show) {
        for (Control control : projectionAndSortRow) {
            ((GridData) control.getLayoutData()).exclude = !show;
            control.setVisible(show);
        }
        // The layout must be redone so the rows above and below move into or out of the freed
        // space.
        queryArea.layout(true);
    }

    @Override
    public void runQuery() {
        run(false);
    }

    /**
     * Finds or explains; a text that is no valid JSON shows the parser's message instead.
     */
    private void run(boolean explain) {
        JsonParserMongoDB parser = new JsonParserMongoDB();
        BasicDBObject query, projection, sort;
        try {
            // The three texts are parsed in order; the first one that fails stops the run with a
            // dialog, and no query is sent.
            query = parser.parse(txtQuery.getText());
            projection = parser.parse(txtProjection.getText());
            sort = parser.parse(txtSort.getText());
        } catch (JsonParseException e) {
            MessageDialog.openError(getShell(), "Invalid query", e.getMessage());
            return;
        }
        if (!explain) {
            lblStatus.setText("Running...");
        }
        controller.getDocsViewController().find(connection, database, collection, query, projection, sort,
                DEFAULT_LIMIT, explain, this);
    }

    @Override
    public void queryFinished(QueryResult result) {
        // On an error the status is cleared and the previous table content stays as it was.
        if (!result.errMsg.isEmpty()) {
            lblStatus.setText("");
            MessageDialog.openError(getShell(), "Query failed", result.errMsg);
            return;
        }
        lblStatus.setText(result.documents.size() + " documents");
        Table table = viewer.getTable();
        // Redraw is off while the comparator is removed and the columns are disposed and
        // recreated, then switched back on once the new input is set.
        table.setRedraw(false);
        viewer.setComparator(null);
        comparator = null;
        table.setSortColumn(null);
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        // LinkedHashSet keeps first-seen order without duplicates: documents {_id,a} and {_id,b,a}
        // give columns _id, a, b.
        Set<String> names = new LinkedHashSet<>();
        for (Document doc : result.documents) {
            for (Field field : doc.getFields()) {
                names.add(field.getName());
            }
        }
        for (String name : names) {
            createColumn(name);
        }
        viewer.setInput(result.documents);
        table.setRedraw(true);
    }

    private void createColumn(final String name) {
        TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(name);
        column.setWidth(150);
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Field field = ((Document) element).getField(name);
                // A document lacking this field shows an empty cell; otherwise the value is shown
                // as JSON text from the view's converter.
                return field == null ? "" : converter.getJsonSerializer().serialize(field.getValue()).text;
            }
        });
        column.addListener(SWT.Selection, e -> sortBy(column));
    }

    private void sortBy(TableColumn column) {
        if (comparator == null) {
            // A new comparator is requested only after queryFinished dropped the previous one.
            comparator = controller.createColComparator();
        }
        comparator.setColumn(column.getText());
        Table table = viewer.getTable();
        table.setSortColumn(column);
        table.setSortDirection(comparator.getDirection());
        // On the first click the comparator is installed, which sorts the rows; on later clicks it
        // is already installed, so a refresh re-sorts with the new column and direction.
        if (viewer.getComparator() == comparator) {
            viewer.refresh();
        } else {
            viewer.setComparator(comparator);
        }
    }

    @Override
    public void explainFinished(QueryResult result) {
        // The explain plan is passed on to the controller rather than shown in this view.
        controller.showExplainResult(result);
    }

    private String getColumnAt(int x, int y) {
        // getCell returns null outside any cell; otherwise the cell's column index gives the
        // header text, which is the field name.
        ViewerCell cell = viewer.getCell(new Point(x, y));
        return cell == null ? null : viewer.getTable().getColumn(cell.getColumnIndex()).getText();
    }

    /**
     * Opens the document a double-clicked DBRef refers to in a new view; a reference without a database
     * is to this one.
     */
    private void openDbRef(int x, int y) {
        ViewerCell cell = viewer.getCell(new Point(x, y));
        // Cells are looked up by their column's field name, so a cell whose document lacks that
        // field yields null and nothing opens.
        Field field = cell == null ? null : ((Document) cell.getElement()).getField(getColumnAt(x, y));
        if (field == null || field.getType() != FieldType.DBREF) {
            return;
        }
        Triple<Object, String, String> ref = controller.getDbRef(field);
        // ref.first is the id, ref.second the database and ref.third the collection; a null or
        // empty database means the current one.
        String db = ref.second == null || ref.second.isEmpty() ? database : ref.second;
        // The new view opens with a query of the form { "_id": <id as JSON> }, so it finds just
        // the referenced document.
        window.openCollectionView(connection, db, ref.third,
                "{ \"_id\": " + converter.getJsonSerializer().serialize(ref.first).text + " }");
    }
}
