/*
 * Builds the main SWT window: a toolbar, a sash that splits the tree of open connections from a
 * tab folder, and a notification bar. The tab folder starts on a welcome page listing recent
 * connections. Toolbar clicks, welcome-page buttons, tree double clicks and the tree's context
 * menu all forward work to the DatabaseController. That controller must be supplied through
 * setController before any of those actions fire, because the lambdas read the field only when
 * triggered. The public methods such as databaseAdded or collectionsDropped change the tree model
 * nodes and refresh the viewer under the affected parent. Every view tab stores its Connection as
 * item data, which lets closeTabs find the tabs of one connection.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.dataman.gui.indexmanager.IndexDialog;
import t3.dataman.gui.megashell.MegaShell;
import t3.utils.MongoChef;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.RecentConnection;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.gui.Components;
import t3.utils.gui.NotificationBar;
import t3.utils.mongodb.MongoConverter;

/**
 * The main window: the tree of open connections, the tabs of the open views and a notification bar.
 */
public class AppWindow {

    public BackgroundOperationController backgroundOperationController = new BackgroundOperationController();

    private final Shell shell;
    private final OpenConnectionsTree openConnectionsTree;
    private final CTabFolder tabFolder;
    private final NotificationBar notificationBar;
    private final ToolItem tiQueryBuilder;
    private final org.eclipse.swt.widgets.List recentList;
    /**
     * Kept index-aligned with the rows of recentList, since openRecentConnection maps the selected
     * row index straight into this list.
     */
    private List<RecentConnection> recentConnections = new ArrayList<>();
    /**
     * Null until setController is called; the toolbar, button and menu lambdas read it only at
     * click time.
     */
    private DatabaseController controller;

    public AppWindow(Display display) {
        shell = new Shell(display);
        shell.setText("3T " + MongoChef.getAppName());
        shell.setLayout(new GridLayout(1, false));
        shell.setSize(1200, 800);

        ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
        // The lambda reads the controller field when clicked, so the window can be built before a
        // controller exists.
        addToolItem(toolBar, "Connect", () -> controller.connect());
        addToolItem(toolBar, "Quick Connect", () -> controller.quickConnect());
        // Enabled once a collection view got the focus; shows its hidden query builder again.
        tiQueryBuilder = addToolItem(toolBar, "Query Builder", () -> {
            // Qualified with AppWindow.this because tabFolder is a blank final not yet assigned at
            // this point of the constructor, and Java rejects a simple-name read of it inside the
            // lambda.
            CTabItem item = AppWindow.this.tabFolder.getSelection();
            if (item != null && item.getControl() instanceof CollectionView) {
                ((CollectionView) item.getControl()).showSearchPane();
            }
        });
        tiQueryBuilder.setEnabled(false);

        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        openConnectionsTree = new OpenConnectionsTree(sash);
        tabFolder = new CTabFolder(sash, SWT.BORDER);
        // Weights 1:3 give the connection tree a quarter of the width and the tabs the rest.
        sash.setWeights(new int[] { 1, 3 });

        CTabItem welcome = new CTabItem(tabFolder, SWT.NONE);
        welcome.setText("Welcome");
        Composite welcomePage = new Composite(tabFolder, SWT.NONE);
        welcomePage.setLayout(new GridLayout(2, false));
        new Label(welcomePage, SWT.NONE).setText("Recent connections");
        // An empty label fills the second grid column of the first row, so the list starts on the
        // next row.
        new Label(welcomePage, SWT.NONE);
        recentList = new org.eclipse.swt.widgets.List(welcomePage, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        // The list spans one column and three rows, so the Open and Clear buttons stack in the
        // second column beside it.
        recentList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
        // DefaultSelection fires on a double click or Enter on a row, acting like the Open button.
        recentList.addListener(SWT.DefaultSelection, e -> openRecentConnection());
        Components.createButton(welcomePage, "Open", this::openRecentConnection)
                .setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        Components.createButton(welcomePage, "Clear", () -> {
            controller.clearRecentConnections();
            // The welcome page re-reads the recent connections after the clear, so the list and
            // recentConnections stay in step.
            refreshWelcomePage();
        }).setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        welcome.setControl(welcomePage);
        // The welcome tab is created without SWT.CLOSE, so it has no close button, and its data
        // stays null so closeTabs never matches it.
        tabFolder.setSelection(welcome);

        notificationBar = new NotificationBar(shell);
        notificationBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        TreeViewer tv = openConnectionsTree.getConnTreeViewer();
        // Double-clicking a collection opens it; any other node only toggles its expansion, and an
        // empty selection does nothing.
        tv.addDoubleClickListener(e -> {
            Object node = getSelectedNode();
            if (node instanceof CollectionNode) {
                openCollection((CollectionNode) node);
            } else if (node != null) {
                tv.setExpandedState(node, !tv.getExpandedState(node));
            }
        });
        Menu menu = new Menu(tv.getTree());
        // The context menu is rebuilt from the current selection every time it is about to show.
        menu.addListener(SWT.Show, e -> fillTreeMenu(menu));
        tv.getTree().setMenu(menu);
    }

    public Shell getShell() {
        return shell;
    }

    public void open() {
        shell.open();
    }

    public NotificationBar getNotificationBar() {
        return notificationBar;
    }

    /**
     * Refreshes the welcome page at once, so the controller must already be able to return its
     * recent connections here.
     */
    public void setController(DatabaseController controller) {
        this.controller = controller;
        refreshWelcomePage();
    }

    public DatabaseController getController() {
        return controller;
    }

    public OpenConnectionsTree getOpenConnectionsTree() {
        return openConnectionsTree;
    }

    // ================================================================================ //
    //                                  Connections
    // ================================================================================ //

    public void setConnectionTreeContent(List<ConnectionNode> connections) {
        openConnectionsTree.getConnTreeViewer().setInput(connections);
    }

    public void updateConnectionTree() {
        openConnectionsTree.getConnTreeViewer().refresh();
    }

    public void showAndSelectConnection(ConnectionNode connectionNode) {
        select(connectionNode);
    }

    /**
     * Closes the tabs of views on the given connection.
     */
    public void closeTabs(Connection connection) {
        for (CTabItem item : tabFolder.getItems()) {
            // Compares by identity, so only tabs created for this exact Connection object close;
            // tabs with null data, such as Welcome and Explain, stay open.
            if (item.getData() == connection) {
                // Disposes the view before the tab item; the dispose listener added in openTab
                // then finds the content already disposed.
                item.getControl().dispose();
                item.dispose();
            }
        }
    }

    public void refreshWelcomePage() {
        // Copied into a list so a row index from recentList can be used to get the matching entry.
        recentConnections = new ArrayList<>(controller.getRecentConnections());
        recentList.removeAll();
        for (RecentConnection recent : recentConnections) {
            recentList.add(recent.getName());
        }
    }

    private void openRecentConnection() {
        int index = recentList.getSelectionIndex();
        // getSelectionIndex returns -1 when no row is selected, and then nothing happens.
        if (index >= 0) {
            controller.directConnect(recentConnections.get(index).getId());
        }
    }

    // ================================================================================ //
    //                          Databases, collections, indexes
    // ================================================================================ //

    public void databaseAdded(ConnectionNode connectionNode, String name) {
        // addDatabase returns the new child node, which is revealed and selected once its parent
        // is refreshed.
        refreshAndSelect(connectionNode, connectionNode.addDatabase(name));
    }

    public void databaseAddFailed(String errMsg) {
        MessageDialog.openError(shell, "Add Database", errMsg);
    }

    public void databasesDropped(List<DatabaseNode> databaseNodes) {
        // Each node is removed from its own parent, so one call can handle databases from several
        // connections; an empty list changes nothing.
        for (DatabaseNode databaseNode : databaseNodes) {
            databaseNode.getParent().removeDatabase(databaseNode);
            openConnectionsTree.getConnTreeViewer().refresh(databaseNode.getParent());
        }
    }

    public void databaseDropFailed(String errMsg) {
        MessageDialog.openError(shell, "Drop Database", errMsg);
    }

    public void collectionAdded(DatabaseNode databaseNode, String name) {
        refreshAndSelect(databaseNode, databaseNode.addCollection(name));
    }

    /**
     * A bucket is shown as its two collections, name.files and name.chunks.
     */
    public void gridFSBucketAdded(DatabaseNode databaseNode, String bucketName) {
        // A bucket named fs adds fs.chunks and fs.files, and only fs.files gets selected.
        databaseNode.addCollection(bucketName + ".chunks");
        refreshAndSelect(databaseNode, databaseNode.addCollection(bucketName + ".files"));
    }

    public void collectionRenamed(CollectionNode collectionNode, String newName) {
        collectionNode.setName(newName);
        openConnectionsTree.getConnTreeViewer().refresh(collectionNode.getParent());
    }

    public void collectionCleared(CollectionNode collectionNode) {
        notificationBar.setText("Collection '" + collectionNode.getName() + "' cleared");
    }

    public void collectionsDropped(List<CollectionNode> collectionNodes) {
        for (CollectionNode collectionNode : collectionNodes) {
            collectionNode.getParent().removeCollection(collectionNode);
            openConnectionsTree.getConnTreeViewer().refresh(collectionNode.getParent());
        }
    }

    public void indicesDropped(List<IndexNode> indexNodes) {
        for (IndexNode indexNode : indexNodes) {
            indexNode.getParent().removeIndex(indexNode);
            openConnectionsTree.getConnTreeViewer().refresh(indexNode.getParent());
        }
    }

    public void collectionOperationFailed(String errMsg) {
        MessageDialog.openError(shell, "Collection Operation", errMsg);
    }

    private void refreshAndSelect(Object parent, Object added) {
        // The parent is refreshed first so the new node has a tree item before select tries to
        // reveal it.
        openConnectionsTree.getConnTreeViewer().refresh(parent);
        select(added);
    }

    private void select(Object node) {
        TreeViewer tv = openConnectionsTree.getConnTreeViewer();
        // The true flag asks the viewer to reveal the node, expanding its ancestors and scrolling
        // to it.
        tv.setSelection(new StructuredSelection(node), true);
        tv.setExpandedState(node, true);
    }

    // ================================================================================ //
    //                                      Views
    // ================================================================================ //

    /**
     * Opens a view of the collection, or of the GridFS bucket when it is a bucket's collection.
     */
    private void openCollection(CollectionNode node) {
        Connection connection = node.getParent().getConnection();
        String name = node.getName();
        // Strips the suffix: "fs.files" (8 chars) minus 6 gives "fs", and "fs.chunks" (9 chars)
        // minus 7 gives "fs"; any other name gives null.
        String bucket = name.endsWith(".files") ? name.substring(0, name.length() - 6)
                : name.endsWith(".chunks") ? name.substring(0, name.length() - 7) : null;
        // A ".chunks" collection opens as a bucket only when the matching ".files" collection is
        // in the same database; otherwise it opens as a plain collection.
        if (bucket != null && node.getParent().contains(bucket + ".files")) {
            openTab(bucket + " (GridFS)", connection,
                    new GridFsView(tabFolder, controller, connection, node.getDatabaseName(), bucket));
        } else {
            // A null query makes CollectionView start with the match-all text "{}".
            openCollectionView(connection, node.getDatabaseName(), name, null);
        }
    }

    public void openCollectionView(Connection connection, String database, String collection, String query) {
        openTab(collection, connection, new CollectionView(tabFolder, this, connection, database, collection, query));
    }

    private void openShell(Object node) {
        Connection connection;
        String database;
        // Only database and connection nodes reach here from the context menu; anything else is
        // cast to ConnectionNode.
        if (node instanceof DatabaseNode) {
            connection = ((DatabaseNode) node).getConnection();
            database = ((DatabaseNode) node).getName();
        } else {
            connection = ((ConnectionNode) node).getConnection();
            // A shell opened on a connection node starts on the database named "test".
            database = "test";
        }
        openTab("IntelliShell: " + database, connection, new MegaShell(tabFolder, controller, connection, database));
    }

    private void openTab(String title, Connection connection, Control content) {
        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
        item.setText(title);
        // The connection stored as item data is what closeTabs matches on; null means the tab is
        // never closed with a connection.
        item.setData(connection);
        item.setControl(content);
        // Closing the tab disposes its view too, which for a CollectionView also triggers its own
        // dispose listener that cancels its task.
        item.addDisposeListener(e -> content.dispose());
        tabFolder.setSelection(item);
    }

    public void showExplainResult(QueryResult result) {
        // An error text that is not empty is shown as a dialog and no tab opens.
        if (!result.errMsg.isEmpty()) {
            MessageDialog.openError(shell, "Explain", result.errMsg);
            return;
        }
        Text text = new Text(tabFolder, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        StringBuilder plan = new StringBuilder();
        // Each result document is serialized as multi-line JSON and appended with no separator, so
        // two plan documents sit back to back in one text.
        for (Document document : result.documents) {
            plan.append(new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(document).text);
        }
        text.setText(plan.toString());
        // The Explain tab carries no connection, so closing a connection leaves it open.
        openTab("Explain", null, text);
    }

    public void enableToolbarCollectionView() {
        // Only enables the button; nothing in this class disables it again.
        tiQueryBuilder.setEnabled(true);
    }

    // ================================================================================ //
    //                                  Tree context menu
    // ================================================================================ //

    private Object getSelectedNode() {
        // Returns the first selected element, or null when the selection is empty.
        return ((IStructuredSelection) openConnectionsTree.getConnTreeViewer().getSelection()).getFirstElement();
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> getSelectedNodes(Class<T> type) {
        List<T> nodes = new ArrayList<>();
        for (Object node : ((IStructuredSelection) openConnectionsTree.getConnTreeViewer().getSelection()).toList()) {
            if (type.isInstance(node)) {
                nodes.add((T) node);
            }
        }
        return nodes;
    }

    private void fillTreeMenu(Menu menu) {
        // The same Menu object is reused, so the items from the previous show are disposed before
        // new ones are added.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        Object node = getSelectedNode();
        if (node == null) {
            return;
        }
        // Works out the connection from the node kind; any node that is not a connection, database
        // or collection is treated as an index, two parents below its database.
        Connection connection = node instanceof ConnectionNode ? ((ConnectionNode) node).getConnection()
                : node instanceof DatabaseNode ? ((DatabaseNode) node).getConnection()
                : node instanceof CollectionNode ? ((CollectionNode) node).getParent().getConnection()
                : ((IndexNode) node).getParent().getParent().getConnection();
        if (node instanceof ConnectionNode) {
            addMenuItem(menu, "Add Database", () -> controller.addDatabase((ConnectionNode) node));
            addMenuItem(menu, "IntelliShell", () -> openShell(node));
            addMenuItem(menu, "Disconnect", () -> controller.closeConnection(connection));
        } else if (node instanceof DatabaseNode) {
            addMenuItem(menu, "Add Collection", () -> controller.addCollection((DatabaseNode) node));
            addMenuItem(menu, "Add GridFS Bucket", () -> controller.addGridFSBucket((DatabaseNode) node));
            addMenuItem(menu, "IntelliShell", () -> openShell(node));
            // Drop, Clear and the other bulk actions act on every selected node of that type, not
            // just the one that was right-clicked.
            addMenuItem(menu, "Drop Database", () -> controller.dropDatabases(getSelectedNodes(DatabaseNode.class)));
        } else if (node instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) node;
            addMenuItem(menu, "Open", () -> openCollection(collectionNode));
            addMenuItem(menu, "Rename", () -> controller.renameCollection(collectionNode));
            addMenuItem(menu, "Clear", () -> controller.clearCollections(getSelectedNodes(CollectionNode.class)));
            addMenuItem(menu, "Drop Collection", () -> controller.dropCollections(getSelectedNodes(CollectionNode.class)));
            // A null index name opens the dialog for a new index, while Edit Index passes the
            // existing name.
            addMenuItem(menu, "Add Index", () -> new IndexDialog(shell, controller, collectionNode, null).open());
        } else {
            IndexNode indexNode = (IndexNode) node;
            addMenuItem(menu, "Edit Index", () -> new IndexDialog(shell, controller, indexNode.getParent(), indexNode.getName()).open());
            addMenuItem(menu, "Drop Index", () -> controller.dropIndices(getSelectedNodes(IndexNode.class)));
        }
        new MenuItem(menu, SWT.SEPARATOR);
        // Every node kind gets Refresh after a separator, passing the clicked node along with its
        // connection.
        addMenuItem(menu, "Refresh", () -> controller.refreshConnection(connection, node));
    }

    private static void addMenuItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private static ToolItem addToolItem(ToolBar toolBar, String text, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }
}
