/*
 * Connects the main window to MongoDB through the legacy driver API (`MongoClient`, `DB`,
 * `DBCollection`) by implementing `DatabaseController`. It holds the list of open
 * `ConnectionNode`s that the window's connection tree shows, and it opens, refreshes and closes
 * connections through `ConnectionManagerMongo`. Schema changes (clearing, dropping, renaming and
 * adding collections, databases, indexes and GridFS buckets) follow one pattern: checks and
 * dialogs run first, then an `UpdateCommand` talks to the server and a `UiUpdater` reports back to
 * the window, both passed to `CommandDispatcher.runCommand`. GridFS file work, document views and
 * recent connections are handed to helper controllers held in fields. `setAppWindow` must run
 * before any action that uses `appWindow`, since that field starts out null.
 */
package t3.dataman.mongodb.app;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;
import com.mongodb.gridfs.GridFS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.AppWindow;
import t3.dataman.gui.DatabaseController;
import t3.dataman.gui.SearchPane;
import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.mongodb.gui.autocomplete.MongoDbJavaScriptContentAssistProcessor;
import t3.dataman.mongodb.gui.autocomplete.MongoDbShellAutoCompleter;
import t3.dataman.mongodb.gui.querybuilder.SearchPaneMongo;
import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.RecentConnection;
import t3.utils.connman.mongodb.ConnectionManagerMongo;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsTableViewComparatorMongo;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.mongodb.DocsViewControllerMongo;
import t3.utils.docsview.mongodb.editors.CellEditorProviderMongo;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.gridfsview.mongodb.GridFsViewController;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.mongodb.schemascanner.SchemaScannerMongoDB;
import t3.utils.online.updates.UpdateManager;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_4;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_6;

public class AppController implements DatabaseController {

    // ================================================================================ //
    //                                      Members
    // ================================================================================ //

    /**
     * This list may not be replaced by another container instance.
     * {@link AppWindow} holds a reference which must always be valid.
     */
    private final List<ConnectionNode>        openConnections        = new ArrayList<>();

    /** The application's main window. */
    private AppWindow                         appWindow              = null;

    /** Connections manager for top level connections. */
    private ConnectionManagerMongo            connManager            = new ConnectionManagerMongo();

    /**
     * A single editor provider shared by two users: it is passed into `docsViewControllerMongo`'s
     * constructor and is also what `getCellEditorProvider` returns, so the document view and other
     * callers edit cells with the same instance.
     */
    private CellEditorProviderMongo           cellEditorProvider      = new CellEditorProviderMongo();
    /**
     * The parser behind `validateJson`. Its timezone is not set per instance; `resetTimezone`
     * changes it through a static call on the class.
     */
    private JsonParserMongoDB                 jsonParser              = new JsonParserMongoDB();
    /**
     * Built once with the shared `cellEditorProvider`. Every document-view request reaches it,
     * through `getDocsViewController` and `cancelTask`, and `dispose` shuts it down.
     */
    private DocsViewControllerMongo           docsViewControllerMongo = new DocsViewControllerMongo(cellEditorProvider);
    /**
     * Every GridFS file method below passes straight through to this single instance, so its state
     * is shared by all GridFS views.
     */
    private GridFsViewController              gridFsViewController    = new GridFsViewController();
    /**
     * Created eagerly and returned unchanged by `getUserManagementController_2_6`. The `_2_4`
     * field below works the same way through its own getter.
     */
    private UserManagementControllerMongoDB_2_6 userManagementController_2_6 = new UserManagementControllerMongoDB_2_6();
    private UserManagementControllerMongoDB_2_4 userManagementController_2_4 = new UserManagementControllerMongoDB_2_4();

    /**
     * Null until `setAppWindow` copies it from the window, so `getBackgroundOperationController`
     * returns null if it is called first.
     */
    private BackgroundOperationController     backgroundOperationController;

    /**
     * Built in `setAppWindow` from the window and this class, so it exists only once a window has
     * been attached.
     */
    private UpdateManager                     updateManager = null;

    // ================================================================================ //
    //                                       Actions
    // ================================================================================ //

    @Override
    public void setAppWindow(AppWindow appWindow) {
        // The order matters here: the window is stored first because later actions read it, and
        // then the window is told about this controller. Next the window gets the very
        // `openConnections` list, so later add and remove calls on that list appear in the tree
        // once `updateConnectionTree` is called. Last, the background controller is copied from
        // the window's public field.
        this.appWindow = appWindow;
        appWindow.setController(this);
        appWindow.setConnectionTreeContent(openConnections);
        this.backgroundOperationController = appWindow.backgroundOperationController;
        this.updateManager = new UpdateManager(appWindow, AppController.class);
    }

    /**
     * Compares by reference (`==`), not `equals`, so only the exact `Connection` object that was
     * added is found. A refreshed connection is still found because the refresh copies new state
     * into the old object rather than replacing it. The method returns -1 when nothing matches,
     * and callers treat a negative index as "not open".
     */
    private int findConnection(Connection connection) {
        int size = this.openConnections.size();
        for (int i = 0; i < size; i++) {
            ConnectionNode curr = this.openConnections.get(i);
            if (curr.getConnection() == connection) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return this.connManager;
    }

    @Override
    public UserManagementController getUserManagementController_2_6() {
        return this.userManagementController_2_6;
    }


    @Override
    public UserManagementController getUserManagementController_2_4() {
        return this.userManagementController_2_4;
    }

    @Override
    public SchemaScanner getSchemaScanner() {
        // A new scanner is created on every call, so no scan state carries over between callers.
        return new SchemaScannerMongoDB();
    }

    @Override
    public SearchPane createSearchPane(Composite parent, SearchPane.Owner owner) {
        return new SearchPaneMongo(parent, owner);
    }

    /**
     * The welcome page is refreshed even after a cancelled dialog, presumably so that recent
     * connections edited in the dialog show up.
     */
    @Override
    public void connect() {
        // `show` returns null when the dialog is cancelled or no connection is made, and in that
        // case nothing is added to the tree.
        Connection connection = connManager.show(appWindow.getShell());
        if(null != connection) {
            addToConnectionsTree(connection);
        }
        refreshWelcomePage();
    }

    @Override
    public void quickConnect() {
        // Same flow as `connect`, but through the quick-connect dialog: null means nothing is
        // added, and the welcome page is refreshed either way.
        Connection connection = connManager.showQuickConnect(appWindow.getShell());
        if(null != connection) {
            addToConnectionsTree(connection);
        }
        refreshWelcomePage();
    }

    private void refreshWelcomePage() {
        appWindow.refreshWelcomePage();
    }

    @Override
    public void directConnect(UUID connectionUUID) {
        // Connects to the saved connection with the given UUID through the manager's dialog. A
        // null result adds nothing, and the welcome page is refreshed in every case.
        Connection connection = connManager.showDirectConnectToUUID(connectionUUID, appWindow.getShell());
        if(null != connection) {
            addToConnectionsTree(connection);
        }
        refreshWelcomePage();
    }

    private void addToConnectionsTree(Connection connection) {
        // The node is appended before the tree is updated, so the viewer, which reads this same
        // list, already contains the node when `showAndSelectConnection` tries to reveal it.
        ConnectionNode connectionNode = new ConnectionNode(connection);
        this.openConnections.add(connectionNode);
        appWindow.updateConnectionTree();
        appWindow.showAndSelectConnection(connectionNode);
    }

    @Override
    public void closeConnection(Connection connection) {
        // If the connection is not in the list, nothing is closed at all, neither tabs nor the
        // driver connection. The dependent tabs are closed while the node is still listed and the
        // connection is still open; only after that is the node removed and the connection closed.
        int removeIndex = this.findConnection(connection);
        if(removeIndex < 0) { return; }

        // close all dependent editor tabs
        appWindow.closeTabs(connection);

        this.openConnections.remove(removeIndex);
        this.connManager.closeConnection(connection);
        appWindow.updateConnectionTree();
    }



    @Override
    public void refreshConnection(Connection connection, Object selItem) {

        // An index node is replaced by its collection, so the collection branch handling below
        // keeps the user's place, since index nodes get no special handling after a refresh.
        if(selItem instanceof IndexNode) {
            selItem = ((IndexNode)selItem).getParent();
        }
        final Object selectedItem = selItem;

        // The expanded paths must be captured before the refresh, because the callback resets the
        // viewer input and all expansion state is lost at that point.
        TreePath[] paths = appWindow.getOpenConnectionsTree().getConnTreeViewer().getExpandedTreePaths();
        final HashSet<String> expandedPaths = new HashSet<>();
        for(TreePath path : paths) {
            if(path.getFirstSegment() instanceof ConnectionNode) {
                Connection root = ((ConnectionNode)path.getFirstSegment()).getConnection();
                if(root == connection) {
                    StringBuilder pathNameBuilder = new StringBuilder();
                    // Segment 0 is the connection node and is skipped. The remaining segment names
                    // are joined with dots, so an expanded database "shop" is stored as "shop" and
                    // its expanded collection "orders" as "shop.orders". A path holding only the
                    // connection gives an empty name and is not stored.
                    for(int i = 1;i < path.getSegmentCount();i++) {
                        if(i > 1) {
                            pathNameBuilder.append('.');
                        }
                        pathNameBuilder.append(path.getSegment(i).toString());
                    }
                    String pathName = pathNameBuilder.toString();
                    if(!pathName.isEmpty()) {
                        expandedPaths.add(pathName);
                    }
                }
            }
        }

        // A selected collection is remembered by database and collection name, because its node
        // object is replaced by the refresh and an identity-based selection would no longer match.
        if(selectedItem instanceof CollectionNode) {
            CollectionNode selCollNode = (CollectionNode)selectedItem;
            // keep editor view selection
            appWindow.getOpenConnectionsTree().setPreviousSelection(selCollNode.getDatabaseName(), selCollNode.getName());
        }

        connManager.refreshConnection(connection, appWindow.getShell(), new ConnectionManager.RefreshCallback() {
            @Override
            public void connectionRefreshed(Connection old, Connection refreshed) {
                // A null refreshed connection leaves the tree and the list exactly as they were.
                if(null == refreshed) { return; }

                // The lookup uses identity, so it only succeeds if `old` is the same object that
                // `addToConnectionsTree` registered.
                int oldIndex = findConnection(old);
                if(oldIndex < 0) {
                    // something's wrong
                    return;
                }

                // replace old connection in open connections list
                if(old.getClient() != refreshed.getClient()) {
                    // The old client is closed only when the refresh produced a different client
                    // object; closing a shared client would break the refreshed connection. After
                    // that, `copyFrom` moves the new state into `old`, so the same `Connection`
                    // instance stays in use, and `findConnection` and any holder of `old` keep
                    // matching it.
                    connManager.closeConnection(old);
                }
                old.copyFrom(refreshed);

                // A new node is built so that its database children are read again from the
                // refreshed connection instead of reusing the stale tree.
                ConnectionNode refreshedConnectionNode = new ConnectionNode(old);

                // Inserting first and then removing at the next index keeps the connection's
                // position. Example: list [A, B, C] with B at index 1; after add(1, B') it is [A,
                // B', B, C], and remove(2) gives [A, B', C].
                AppController.this.openConnections.add(oldIndex, refreshedConnectionNode);
                AppController.this.openConnections.remove(oldIndex + 1);

                // Update connection tree
                TreeViewer tv = AppController.this.appWindow.getOpenConnectionsTree().getConnTreeViewer();
                // The input is set to null first because the list instance is unchanged. Setting
                // the same list again would not force the viewer to rebuild all its items.
                tv.setInput(null);
                tv.setInput(openConnections);
                tv.setExpandedState(refreshedConnectionNode, true);

                // Restore expansion and selection of the refreshed database nodes
                for(DatabaseNode databaseNode : refreshedConnectionNode.getDatabases()) {
                    // Only names of the first level below the connection are checked, so expanded
                    // databases are restored, while stored deeper paths such as "shop.orders"
                    // never match here and stay collapsed.
                    if(expandedPaths.contains(databaseNode.getName())) {
                        tv.setExpandedState(databaseNode, true);
                    }
                    // A selected database is matched by name, because `selectedItem` is the old
                    // node, which is no longer in the viewer. A selected collection was handled
                    // earlier through `setPreviousSelection`.
                    if(selectedItem instanceof DatabaseNode && ((DatabaseNode)selectedItem).getName().equals(databaseNode.getName())) {
                        tv.setSelection(new StructuredSelection(databaseNode));
                    }
                }
            }
        });

    }

    @Override
    public MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell) {
        // Each shell gets its own processor, built on an auto-completer created for that shell.
        return new MongoDbJavaScriptContentAssistProcessor(MongoDbShellAutoCompleter.create(shell));
    }

    @Override
    public void cancelTask(DocsViewControllerCallbacks client) {
        // Cancels whatever document-view task belongs to the given client; the lookup is done by
        // `docsViewControllerMongo`.
        this.docsViewControllerMongo.cancelTask(client);
    }

    @Override
    public void collectionViewGotFocus() {
        appWindow.enableToolbarCollectionView();
    }

    @Override
    public DBValueConverter createDBValueConverter() {
        // A new converter is returned per call, so its state is not shared between callers.
        return new MongoConverter();
    }

    @Override
    public void resetTimezone() {
        // The converter and the JSON parser are both reset to the same display timezone from the
        // application properties, so dates are shown and parsed in one zone.
        MongoConverter.resetTimezone(AppProperties.INSTANCE.getDateDisplayTimeZone());
        JsonParserMongoDB.resetTimezone(AppProperties.INSTANCE.getDateDisplayTimeZone());
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return this.cellEditorProvider;
    }

    @Override
    public DocsViewController getDocsViewController() {
        return this.docsViewControllerMongo;
    }

    @Override
    public BackgroundOperationController getBackgroundOperationController() {
        return this.backgroundOperationController;
    }

    @Override
    public DocsTableViewComparator createColComparator() {
        return new DocsTableViewComparatorMongo();
    }

    @Override
    public void clearCollections(final List<CollectionNode> collectionNodes) {
        // Null and empty lists return before any dialog is shown, so no confirmation appears and
        // nothing is dispatched.
        if(null == collectionNodes || collectionNodes.size() == 0) { return; }

        final int res;
        // One collection is named in the prompt; several are shown only as a count.
        if(collectionNodes.size() == 1) {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Clear Collection",
                    "Clear collection '" + collectionNodes.get(0).getName() + "' ?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Clear Collection", "&Cancel",
                            false);
        }
        else {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Clear Collections",
                    "Clear " + collectionNodes.size() + " collections?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Clear Collections", "&Cancel",
                            false);
        }

        if(res != 0) { return; } // 0 means "Clear*" button clicked, 1 = "Cancel" button clicked

        // Filled by the command and read by the UI updater, so it holds exactly the collections
        // whose removal returned before the loop ended. If the loop throws part way, the earlier
        // collections are still reported as cleared.
        final List<CollectionNode> clearedCollections = new ArrayList<>();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                for(CollectionNode collectionNode : collectionNodes) {
                    DatabaseNode databaseNode = collectionNode.getParent();
                    // Checked per collection inside the command. A node without a database or
                    // connection throws, which ends the loop there, so later collections in the
                    // list are not touched.
                    if(databaseNode == null) {
                        throw new IllegalStateException("Couldn't determine database of collection '" + collectionNode.getName() + "'");
                    }

                    Connection connection = databaseNode.getConnection();
                    if (connection == null) {
                        throw new IllegalStateException("No connection available for collection '" + collectionNode.getName() + "'");
                    }

                    // The cast requires the connection's client to be a `MongoClient`; any other
                    // client type fails here with a `ClassCastException`.
                    MongoClient client = (MongoClient) connection.getClient();
                    DB db = client.getDB(databaseNode.getName());
                    DBCollection collection = db.getCollection(collectionNode.getName());

                    // The empty query matches every document, so all documents are removed, with
                    // an acknowledged write that waits for the server. The collection itself stays
                    // in place.
                    collection.remove(new BasicDBObject(), WriteConcern.ACKNOWLEDGED);

                    clearedCollections.add(collectionNode);
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // Each cleared collection is reported separately. Any error message is reported
                // afterwards, so a partial run shows both the collections that were cleared and
                // the failure.
                for(CollectionNode cleared : clearedCollections) {
                    appWindow.collectionCleared(cleared);
                }
                if(!errMsg.isEmpty()) {
                    appWindow.collectionOperationFailed(errMsg);
                }
            }
        };
        // This hands the server work and the window update to the dispatcher as a pair, with null
        // as the second argument.
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }

    @Override
    public void dropCollections(final List<CollectionNode> collectionNodes) {
        // Null and empty lists return before the confirmation dialog, so nothing is dropped and
        // nothing is reported.
        if(null == collectionNodes || collectionNodes.size() == 0) { return; }

        int res;
        if(collectionNodes.size() == 1) {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Collection",
                    "Drop collection '" + collectionNodes.get(0).getName() + "' ?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Collection", "&Cancel",
                            false);
        }
        else {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Collections",
                    "Drop " + collectionNodes.size() + " collections?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Collections", "&Cancel",
                            false);
        }

        if(res != 0) { return; } // 0 means "Drop..." button clicked, 1 = "Cancel" button clicked

        final List<CollectionNode> droppedCollections = new ArrayList<>();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                // The connection is found through two parent links (collection, then database,
                // then connection node), and each missing link stops the loop with an exception
                // naming the collection.
                for(CollectionNode collectionNode : collectionNodes) {
                    DatabaseNode databaseNode = collectionNode.getParent();
                    if(databaseNode == null) {
                        throw new IllegalStateException("Couldn't determine database of collection '" + collectionNode.getName() + "'");
                    }

                    ConnectionNode connectionNode = databaseNode.getParent();
                    if(connectionNode == null) {
                        throw new IllegalStateException("No connection found for collection '" + collectionNode.getName() + "'");
                    }

                    Connection connection = connectionNode.getConnection();
                    if (connection == null) {
                        throw new IllegalStateException("No connection available for collection '" + collectionNode.getName() + "'");
                    }

                    MongoClient client = (MongoClient) connection.getClient();
                    DB db = client.getDB(databaseNode.getName());
                    DBCollection collection = db.getCollection(collectionNode.getName());

                    // Dropping removes the whole collection with its documents and indexes, unlike
                    // the clear operation above, which only removes documents.
                    collection.drop();

                    droppedCollections.add(collectionNode);
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // The whole list is passed in one call, even when it is empty because the first
                // drop failed. The error, if any, is reported after it.
                appWindow.collectionsDropped(droppedCollections);
                if(!errMsg.isEmpty()) {
                    appWindow.collectionOperationFailed(errMsg);
                }

            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }

    @Override
    public void dropIndices(final List<IndexNode> indexNodes) {
        // Null and empty lists return without asking anything.
        if(null == indexNodes || indexNodes.size() == 0) { return; }

        int res;
        if(indexNodes.size() == 1) {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Index",
                    "Drop index " + indexNodes.get(0).getName() + " ?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Index", "&Cancel",
                            false);
        }
        else {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Indices",
                    "Drop " + indexNodes.size() + " indices?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Indices", "&Cancel",
                            false);
        }

        if(res != 0) { return; } // 0 means "Drop..." button clicked, 1 = "Cancel" button clicked

        final List<IndexNode> droppedIndices = new ArrayList<>();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                // Each index is resolved through its collection and database nodes. The messages
                // do not name the index, so with several indexes it is not clear which one failed.
                for(IndexNode indexNode : indexNodes) {
                    CollectionNode collectionNode = indexNode.getParent();
                    if(collectionNode == null) {
                        throw new IllegalStateException("Couldn't determine collection of this index");
                    }

                    DatabaseNode databaseNode = collectionNode.getParent();
                    if(databaseNode == null) {
                        throw new IllegalStateException("Couldn't determine database of this collection");
                    }

                    Connection connection = databaseNode.getConnection();
                    if(connection == null) {
                        throw new IllegalStateException("Currently not connected");
                    }

                    MongoClient client = (MongoClient) connection.getClient();
                    DB db = client.getDB(databaseNode.getName());
                    DBCollection collection = db.getCollection(collectionNode.getName());

                    // cannot drop _id index
                    collection.dropIndex(indexNode.getName());

                    // An index is recorded only after `dropIndex` returned, so a refused drop,
                    // such as the `_id` case, keeps it off the dropped list and ends the loop.
                    droppedIndices.add(indexNode);
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // Indexes dropped before a failure are still removed from the tree, and any error
                // message is shown afterwards.
                appWindow.indicesDropped(droppedIndices);
                if(!errMsg.isEmpty()) {
                    appWindow.collectionOperationFailed(errMsg);
                }

            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);

    }

    /**
     * Connections are matched by their connection info id using `equals`, unlike `findConnection`,
     * which matches by identity. The search stops at the first matching connection even when the
     * database or collection is missing there, and returns null in every other case.
     */
    private CollectionNode getCollectionNode(Connection connection, String databaseName, String collectionName) {
        for(ConnectionNode connectionNode : this.openConnections) {
            if(!connectionNode.getConnection().getConnectionInfo().getId().equals(connection.getConnectionInfo().getId())) {
                continue;
            }

            DatabaseNode databaseNode = connectionNode.getDatabase(databaseName);
            if(null != databaseNode) {
                CollectionNode collectionNode = databaseNode.getCollection(collectionName);
                if(null != collectionNode) {
                    return collectionNode;
                }
            }
            break;
        }
        return null;
    }

    /**
     * The index fields and options are converted from the UI's document form into driver objects,
     * and all the work is done by the private overload.
     */
    @Override
    public void createIndex(
            final Connection connection,
            final String databaseName,
            final String collectionName,
            final IndexInfo indexInfo,
            final boolean isModify,
            final String originalIndexName,
            final Function<String, ?> successCallback,
            final Function<String, ?> failureCallback
    ) {
        DBObject fieldsBson = MongoConverter.convertToDBObject(indexInfo.getDocFields());
        DBObject optionsBson = MongoConverter.convertToDBObject(indexInfo.getDocOptions());

        this.createIndex(connection, databaseName, collectionName, fieldsBson, optionsBson, isModify, originalIndexName, successCallback, failureCallback);
    }

    private void createIndex(
            final Connection connection,
            final String databaseName,
            final String collectionName,
            final DBObject fieldsBson,
            final DBObject optionsBson,
            final boolean isModify,
            final String originalIndexName,
            final Function<String, ?> successCallback,
            final Function<String, ?> failureCallback
    ) {
        // MongoDb always uses well-defined index names. If you don't specify an index name, the java driver will create one
        // automatically. We want this behavior as well.
        if(!optionsBson.containsField("name")) {
            // When no name is given, one is generated in the driver's naming style, so the name
            // checked after the build and reported to callers is known in advance. Example: keys
            // {a: 1, b: -1} with no "name" option get "a_1_b_-1".
            optionsBson.put("name", genIndexName(fieldsBson));
        }
        // The option value must be a String. A non-string "name" supplied by the caller fails this
        // cast before anything is sent to the server.
        final String indexName = (String)optionsBson.get("name");

        // A one-element array lets the anonymous command set a flag that the UI updater reads
        // later, since captured locals must be effectively final.
        final boolean[] originalDropped = new boolean[1];
        originalDropped[0] = false;

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(databaseName);
                DBCollection collection = db.getCollection(collectionName);

                // modify: drop existing index
                if(isModify) {
                    // In modify mode `originalIndexName` must be non-null. The old index is
                    // dropped only when it is listed on the server, so modifying an index that is
                    // already gone simply creates the new one.
                    List<DBObject> indices = collection.getIndexInfo();
                    for(DBObject index : indices) {
                        if(originalIndexName.equals(index.get("name"))) {
                            collection.dropIndex(originalIndexName);
                            // The flag is set as soon as the drop succeeds, so the UI updater
                            // removes the old node even when the following build fails.
                            originalDropped[0] = true;
                        }
                    }
                }

                // The options object is the one that may have received the generated name, so the
                // server uses exactly `indexName`.
                collection.createIndex(fieldsBson, optionsBson);

                // The index list is read again after the build, and the new name is looked for by
                // exact match to confirm the index exists.
                boolean isNewIndexCreated = false;
                List<DBObject> indices = collection.getIndexInfo();
                for(DBObject index : indices) {
                    if(indexName.equals(index.get("name"))) {
                        isNewIndexCreated = true;
                        break;
                    }
                }
                if(!isNewIndexCreated) {
                    // This is the rare case of a "regular" index with exactly the same keys, just another name.
                    // The MongoDB driver doesn't throw here.
                    throw new IllegalArgumentException("The build returned no error, but the new index was not created.\nProbably, another index with the exact same key set already exists.");
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // The node is looked up on the UI side, by connection id and names, so a tree
                // rebuilt during the command is still found. When nothing is found, the tree is
                // not touched but the callbacks still run.
                CollectionNode collectionNode = getCollectionNode(connection, databaseName, collectionName);

                // The old node is removed only when the server drop happened and the tree still
                // holds an index of that name.
                if(originalDropped[0] && collectionNode != null) {
                    List<IndexNode> droppedIndices = new ArrayList<>();
                    IndexNode droppedIndex = collectionNode.getIndex(originalIndexName);
                    if(droppedIndex != null) {
                        droppedIndices.add(droppedIndex);
                        appWindow.indicesDropped(droppedIndices);
                    }
                }

                if(errMsg.isEmpty()) {
                    // A node is added only when the collection has none with this name, so
                    // modifying an index without renaming it does not create a duplicate. The
                    // viewer is then refreshed from that collection down, and its label is
                    // updated.
                    if(collectionNode != null && !collectionNode.hasIndex(indexName)) {
                        new IndexNode(indexName, collectionNode);
                        appWindow.getOpenConnectionsTree().getConnTreeViewer().refresh(collectionNode, true);
                        appWindow.getOpenConnectionsTree().getConnTreeViewer().update(collectionNode, null);
                    }
                    // The success callback gets the final index name, which may have been
                    // generated. The failure callback gets the dispatcher's error message.
                    successCallback.apply(indexName);
                } else {
                    failureCallback.apply(errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }


    /**
     * The driver's usual index name: key and value pairs joined by '_', a number written as an
     * integer and the spaces of a string as '_', e.g. a_1_b_-1.
     */
    private static String genIndexName(DBObject keys) {
        // Keys are read in the object's own order, which gives the order of the name parts.
        StringBuilder name = new StringBuilder();
        for (String key : keys.keySet()) {
            if (name.length() > 0) {
                name.append('_');
            }
            Object value = keys.get(key);
            // Numbers are truncated with `intValue`, so 1.0 gives "1", while a string value such
            // as "text" gives "content_text" for key "content". Keys with no entries give an empty
            // name.
            name.append(key).append('_').append(value instanceof Number ? ((Number) value).intValue()
                    : String.valueOf(value).replace(' ', '_'));
        }
        return name.toString();
    }

    @Override
    public Tuple<String, String> getIndexJson(IndexInfo indexInfo) {
        // Both parts are serialized with their own new converter, in the simple multi-line JSON
        // format. The result pairs the fields JSON first and the options JSON second.
        String fieldsJson = new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(indexInfo.getDocFields()).text;
        String optionsJson = new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE).serialize(indexInfo.getDocOptions()).text;

        return new Tuple<String, String>(fieldsJson, optionsJson);
    }

    @Override
    public void getIndexInfo(final Connection connection, final String databaseName, final String collectionName, final String indexName, final Function<IndexInfo, ?> callback) {
        // Filled on the command side and handed to the callback on the UI side. If no index has
        // the requested name, it stays empty and is still passed to the callback.
        final IndexInfo indexInfo = new IndexInfo();

        UpdateCommand command = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient)connection.getClient();
                DB db = client.getDB(databaseName);
                DBCollection collection = db.getCollection(collectionName);

                List<DBObject> indexInfos = collection.getIndexInfo();
                for (DBObject index : indexInfos) {
                    Object rawName = index.get("name");
                    // Only an entry whose "name" is a String equal to `indexName` is used; the
                    // first such entry is used and the loop then ends.
                    if(rawName instanceof String && indexName.equals(rawName)) {
                        Document indexInfoDoc = MongoConverter.convertToDocument(index, "");
                        Field keys = indexInfoDoc.getField("key");
                        if(keys instanceof ObjectField) {
                            // The cast assumes `getFields` returns the live `ArrayList` of the key
                            // object, because the text-index rewrite below edits that list in
                            // place.
                            ArrayList<Field> indexKeys = (ArrayList<Field>) ((ObjectField)keys).getFields();
                            boolean isPrevTextKey = false;
                            for(int i = 0; i < indexKeys.size(); ++i) {
                                Field indexKey = indexKeys.get(i);
                                // Three field (self-referencing) pattern: _fts, _ftsx and actual fields
                                if(indexKey.getName().equals("_fts") && indexKey.getValue().equals("text")) {
                                    // `isPrevTextKey` is never reset, so `_ftsx` is handled
                                    // whenever it appears anywhere after an `_fts` key whose value
                                    // is "text".
                                    isPrevTextKey = true;
                                } else if(isPrevTextKey && indexKey.getName().equals("_ftsx")) {
                                    Field weights = indexInfoDoc.getField("weights");
                                    if(weights instanceof ObjectField) {
                                        int offset = 0;
                                        Collection<Field> weightFields = ((ObjectField)weights).getFields();
                                        for(Field weightField : weightFields) {
                                            // Transform three field pattern (_fts, _ftsx and actual fields) to a one field pattern
                                            Field textIndexKey = new Field(keys, weightField.getName(), FieldType.STRING, "text");
                                            // Each weight becomes a key with value "text",
                                            // inserted right after `_ftsx` in weight order.
                                            // Example: keys [a:1, _fts:"text", _ftsx:1] and
                                            // weights {title, body}, with i = 2; title goes to 3
                                            // and body to 4.
                                            ++offset;
                                            indexKeys.add(offset + i, textIndexKey);
                                        }
                                    }
                                    // Remove _fts and _ftsx field
                                    indexKeys.remove(i);
                                    // The `_ftsx` key at i and the `_fts` key at i - 1 are then
                                    // removed, in that order so the second index is still valid.
                                    // Continuing the example: removing 2 and then 1 leaves [a,
                                    // title, body]. The loop then breaks because the list has
                                    // changed under it.
                                    indexKeys.remove(i - 1);
                                    break;
                                }
                            }
                            // The fields document wraps the same key object that was rewritten in
                            // place, so it carries the single-key form.
                            indexInfo.setDocFields(new Document((ObjectField)keys));
                        }
                        // The key object is removed from the full index document, so the options
                        // document holds every other entry, including `weights` and the name.
                        if(keys != null) {
                            indexInfoDoc.removeField(keys);
                        }
                        indexInfo.setDocOptions(indexInfoDoc);
                        break;
                    }
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if(errMsg.isEmpty()) {
                    callback.apply(indexInfo);
                } else {
                    // On failure no callback is called; the error is shown in a dialog instead.
                    MessageDialog.openError(appWindow.getShell(), "Obtain Index Information", "Could not obtain index information:\n" + errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(command, null, uiUpdater);
    }

    @Override
    public Document validateJson(String json) throws JsonParseException {
        // Input that does not parse ends here with `JsonParseException`. Parsed input is converted
        // into the UI's `Document` form.
        BasicDBObject dbObj = jsonParser.parse(json, true);
        return MongoConverter.convertToDocument(dbObj, "");
    }

    @Override
    public void renameCollection(final CollectionNode collectionNode)
    {
        // The database and connection are resolved on the UI thread before any dialog. Each
        // missing link is reported through `collectionOperationFailed` and returns without asking
        // for a name.
        if(collectionNode == null) { return; }

        final DatabaseNode databaseNode = collectionNode.getParent();
        if(databaseNode == null) {
            appWindow.collectionOperationFailed("Couldn't determine database of this collection");
            return;
        }

        ConnectionNode connectionNode = databaseNode.getParent();
        if(connectionNode == null) {
            appWindow.collectionOperationFailed("No connection found");
            return;
        }

        final Connection connection = connectionNode.getConnection();
        if(connection == null) {
            appWindow.collectionOperationFailed("Currently not connected");
            return;
        }

        final String msg = "Rename collection?\n\nWarning:\nYou cannot use renaming with sharded collections.\n\nWarning:\nThis operation obtains a global write lock and\nwill block other operations until it has completed.\n";

        InputDialog dlg = new InputDialog(appWindow.getShell(), "Rename Collection", msg, collectionNode.getName(), null);
        int res = dlg.open();
        // A cancelled dialog ends the operation without dispatching anything.
        if(res != Window.OK) { return; }

        final String newName = dlg.getValue();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient) connection.getClient();
                DB db = client.getDB(databaseNode.getName());
                DBCollection collection = db.getCollection(collectionNode.getName());

                // Rename the collection without dropping an existing target collection.
                collection.rename(newName, false);

            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if(errMsg.isEmpty()) {
                    // The tree is told the new name only after the server rename returned without
                    // error. The `collectionNode` passed in is the node that is renamed.
                    appWindow.collectionRenamed(collectionNode, newName);
                } else {
                    appWindow.collectionOperationFailed(errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }

    @Override
    public void addCollection(final DatabaseNode databaseNode) {
        if(databaseNode == null) { return; }

        // Like rename, the connection is resolved before the name dialog, so a disconnected tree
        // reports the problem without prompting.
        ConnectionNode connectionNode = databaseNode.getParent();
        if(connectionNode == null) {
            appWindow.collectionOperationFailed("No connection found");
            return;
        }

        final Connection connection = connectionNode.getConnection();
        if(connection == null) {
            appWindow.collectionOperationFailed("Currently not connected");
            return;
        }

        InputDialog dlg = new InputDialog(appWindow.getShell(), "Add Collection", "Collection Name", "", null);
        int res = dlg.open();
        if(res != Window.OK) { return; }

        final String collName = dlg.getValue();

        // Duplicates are checked against the names in the tree, not on the server, so a collection
        // created elsewhere since the last refresh is not caught here.
        if(databaseNode.contains(collName)) {
            appWindow.collectionOperationFailed("Collection '" + collName + "' already exists!");
            return;
        }

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient) connection.getClient();
                DB db = client.getDB(databaseNode.getName());
                DBCollection collection = db.getCollection(collName);

                // If we only create a collection, it will only be created when the first document is inserted.
                // To create the collection immediately, we insert and immediately remove a dummy document.
                ObjectId _id = new ObjectId();
                // A fresh `ObjectId` makes the dummy document unique, so the remove that uses the
                // same object as its query deletes only that document. Both writes are
                // acknowledged, so the collection exists before `remove` runs.
                DBObject dummyObject = new BasicDBObject("_id", _id);
                collection.insert(dummyObject, WriteConcern.ACKNOWLEDGED);
                collection.remove(dummyObject, WriteConcern.ACKNOWLEDGED);

            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if(errMsg.isEmpty()) {
                    // The tree gets the name typed by the user only when both writes succeeded; a
                    // failed insert or remove is reported instead.
                    appWindow.collectionAdded(databaseNode, collName);
                } else {
                    appWindow.collectionOperationFailed(errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }

    @Override
    public void addGridFSBucket(final DatabaseNode databaseNode) {
        if(databaseNode == null) { return; }

        // Unlike the collection actions, all failures here are shown in error dialogs titled "Add
        // GridFS Bucket".
        ConnectionNode connectionNode = databaseNode.getParent();
        if(connectionNode == null) {
            MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "No connection found");
            return;
        }

        final Connection connection = connectionNode.getConnection();
        if(connection == null) {
            MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "Currently not connected");
            return;
        }

        InputDialog dlg = new InputDialog(appWindow.getShell(), "Add GridFS Bucket", "Bucket Name", "", null);
        int res = dlg.open();
        if(res != Window.OK) { return; }

        final String bucketName = dlg.getValue();

        // A bucket counts as existing if either of its two collections is in the tree. For bucket
        // "fs", the names "fs.chunks" and "fs.files" are checked.
        if(databaseNode.contains(bucketName + ".chunks") || databaseNode.contains(bucketName + ".files")) {
            MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", "A bucket '" + bucketName + "' already exists!");
            return;
        }

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient) connection.getClient();
                DB db = client.getDB(databaseNode.getName());

                // The GridFS object is created against the database and bucket name, and then
                // dropped at once; only the effect of its construction is used.
                new GridFS(db, bucketName);
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if(errMsg.isEmpty()) {
                    // On success the tree is told about the bucket by name under the same database
                    // node.
                    appWindow.gridFSBucketAdded(databaseNode, bucketName);
                } else {
                    MessageDialog.openError(appWindow.getShell(), "Add GridFS Bucket", errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }

    @Override
    public void addDatabase(final ConnectionNode connectionNode) {
        if(connectionNode == null) { return; }

        final Connection connection = connectionNode.getConnection();
        if(connection == null) {
            appWindow.databaseAddFailed("Currently not connected");
            return;
        }

        final InputDialog dlg = new InputDialog(appWindow.getShell(), "Add Database", "Database Name", "", null);

        final int res = dlg.open();
        if(res != Window.OK) { return; }

        // No duplicate check is made against the tree, unlike the collection and bucket actions.
        final String dbName = dlg.getValue();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                MongoClient client = (MongoClient) connection.getClient();
                // No document or collection is written here; the command only obtains a database
                // handle by name. On success the window adds the name under `connectionNode`.
                client.getDB(dbName);
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                if(errMsg.isEmpty()) {
                    appWindow.databaseAdded(connectionNode, dbName);
                } else {
                    appWindow.databaseAddFailed(errMsg);
                }
            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);

    }

    @Override
    public void dropDatabases(final List<DatabaseNode> databaseNodes) {
        // Null and empty lists return without a dialog.
        if(null == databaseNodes || databaseNodes.size() == 0) { return; }

        int res;
        if(databaseNodes.size() == 1) {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Database",
                    "Drop database '" + databaseNodes.get(0).getName() + "' ?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Database", "&Cancel",
                            false);
        }
        else {
            res = MessageDialogs.openDialog(
                    appWindow.getShell(),
                    "Drop Databases",
                    "Drop " + databaseNodes.size() + " databases?\n\n" +
                            "This operation cannot be undone.",
                            MessageDialog.QUESTION, "&Drop Databases", "&Cancel",
                            false);
        }

        if(res != 0) { return; } // 0 means "Drop..." button clicked, 1 = "Cancel" button clicked

        final List<DatabaseNode> droppedDatabases = new ArrayList<>();

        UpdateCommand updateCommand = new UpdateCommand() {
            @Override
            public void run() {
                for(DatabaseNode databaseNode : databaseNodes) {
                    // The connection is read directly from each database node, and a missing
                    // connection throws, which stops the loop at that database.
                    Connection connection = databaseNode.getConnection();
                    if (connection == null) {
                        throw new IllegalStateException("No connection available for database '" + databaseNode.getName() + "'");
                    }

                    MongoClient client = (MongoClient) connection.getClient();
                    DB db = client.getDB(databaseNode.getName());

                    // Dropping removes the whole database with all its collections on the server.
                    db.dropDatabase();

                    droppedDatabases.add(databaseNode);
                }
            }
        };
        UiUpdater uiUpdater = new UiUpdater() {
            @Override
            public void run() {
                // Databases dropped before a failure are still removed from the tree, and
                // `databaseDropFailed` reports the error after that.
                appWindow.databasesDropped(droppedDatabases);
                if(!errMsg.isEmpty()) {
                    appWindow.databaseDropFailed(errMsg);
                }

            }
        };
        CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
    }


    // ================================================================================ //
    //                                 GridFS related actions
    // ================================================================================ //

    @Override
    public boolean retrieveFilesByName(
            Connection                conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    name,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        // All GridFS queries delegate unchanged to `gridFsViewController`, passing skip, limit,
        // sort field and sort order through, and return its boolean result as is.
        return this.gridFsViewController.retrieveFilesByName(conn, db, bucket, client, name, skip, limit, sortField, sortOrder);
    }

    @Override
    public boolean retrieveFilesById(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    id,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        return this.gridFsViewController.retrieveFilesById(conn, db, bucket, client, id, skip, limit, sortField, sortOrder);
    }

    @Override
    public boolean retrieveFilesByDate(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    date,
            boolean                   after,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        // The date arrives as a String and is passed on unparsed, together with the `after` flag
        // that picks the direction of the comparison.
        return this.gridFsViewController.retrieveFilesByDate(conn, db, bucket, client, date, after, skip, limit, sortField, sortOrder);
    }

    @Override
    public boolean retrieveFilesBySize(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    size,
            boolean                   larger,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        // Like the date query, the size value is passed on as a String, with `larger` choosing the
        // direction.
        return this.gridFsViewController.retrieveFilesBySize(conn, db, bucket, client, size, larger, skip, limit, sortField, sortOrder);
    }

    @Override
    public boolean retrieveFilesByType(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    type,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        return this.gridFsViewController.retrieveFilesByType(conn, db, bucket, client, type, skip, limit, sortField, sortOrder);
    }

    @Override
    public boolean retrieveFilesByMD5(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            String                    md5,
            int                       skip,
            int                       limit,
            GridFsField               sortField,
            int                       sortOrder)
    {
        return this.gridFsViewController.retrieveFilesByMD5(conn, db, bucket, client, md5, skip, limit, sortField, sortOrder);
    }

    @Override
    public void cancelGridFSOperation(GridFsViewControllerCallbacks client) {
        // Cancels the running GridFS operation of the given client only.
        this.gridFsViewController.cancelOperation(client);
    }

    @Override
    public void writeOutFiles(
            Connection conn,
            String                 db,
            String                 bucket,
            GridFsViewControllerCallbacks client,
            List<GridFsFile>       files,
            String                 targetDir)
    {
        // Files are written to `targetDir` by the GridFS controller, which reports through the
        // client callbacks.
        this.gridFsViewController.writeOutFiles(conn, db, bucket, client, files, targetDir);
    }

    @Override
    public void removeFiles(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            List<GridFsFile>          files)
    {
        this.gridFsViewController.removeFiles(conn, db, bucket, client, files);
    }

    @Override
    public void addFiles(
            Connection conn,
            String                    db,
            String                    bucket,
            GridFsViewControllerCallbacks client,
            List<File>                files,
            boolean                   keepFileStructure,
            boolean                   overwrite)
    {
        // The `keepFileStructure` and `overwrite` choices are forwarded unchanged.
        this.gridFsViewController.addFiles(conn, db, bucket, client, files, keepFileStructure, overwrite);
    }

    @Override
    public void openFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file) {
        this.gridFsViewController.openFile(conn, db, bucket, client, file);
    }

    @Override
    public void renameFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newName)
    {
        this.gridFsViewController.renameFile(conn, db, bucket, client, file, newName);
    }

    @Override
    public boolean updateMetaData(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newMetaData) {
        // The new metadata is passed as text and the controller's boolean is returned directly.
        return this.gridFsViewController.updateMetaData(conn, db, bucket, client, file, newMetaData);
    }

    @Override
    public void changeContentType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file, String newMimeType)
    {
        this.gridFsViewController.changeContentType(conn, db, bucket, client, file, newMimeType);
    }

    // ================================================================================ //
    //                                      Recent Connections
    // ================================================================================ //

    @Override
    public void clearRecentConnections() {
        // The recent-connection list is owned by the connection manager. Clearing it does not
        // close open connections.
        this.connManager.clearRecentConnections();
    }

    @Override
    public Collection<RecentConnection> getRecentConnections() {
        return this.connManager.getRecentConnections();
    }

    // ================================================================================ //
    //                                      Dispose
    // ================================================================================ //

    @Override
    public void dispose() {
        // Only connections that are still connected are closed, and the list itself is not
        // cleared. The document-view controller is shut down after all the connections.
        for(ConnectionNode connectionNode : openConnections) {
            Connection connection = connectionNode.getConnection();
            if(null != connection && connection.isConnected()) {
                connManager.closeConnection(connection);
            }
        }

        this.docsViewControllerMongo.shutDown();
    }

    @Override
    public void showExplainResult(QueryResult result) {
        // The explain result is passed to the main window for display.
        this.appWindow.showExplainResult(result);
    }

    /**
     * The default triple (null, "", "") is returned when the field is not of type DBREF or when
     * its value is not a driver `DBRef`. Otherwise the id, database name and collection name are
     * copied from the reference, in that order.
     */
    @Override
    public Triple<Object, String, String> getDbRef(Field dbRef) {
        // id, db, collection
        Triple<Object, String, String> res = new Triple<>(null, "", "");

        if(dbRef.getType() != FieldType.DBREF) { return res; }
        if(!(dbRef.getValue() instanceof DBRef)) { return res; }

        DBRef refVal = (DBRef)dbRef.getValue();

        res.first  = refVal.getId();
        res.second = refVal.getDatabaseName();
        res.third  = refVal.getCollectionName();

        return res;
    }
}
