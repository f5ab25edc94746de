/*
 * Declares everything the main window, the collection views and the other GUI parts ask of the
 * database side. This covers connecting and closing, tree operations on databases, collections and
 * indexes, and the objects a view needs to render, edit and sort documents. It also covers GridFS
 * file operations and the list of recent connections. The window reaches it through
 * AppWindow.getController, and each CollectionView keeps the same instance. Several operations
 * return nothing and deliver their results through callback functions or client objects passed in.
 */
package t3.dataman.gui;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.indexmanager.IndexInfo;
import t3.dataman.gui.megashell.MegaShell;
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
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.schemascanner.SchemaScanner;
import t3.utils.userrolemanagement.UserManagementController;

/**
 * The operations the main window and its views ask of the database part of the application.
 */
public interface DatabaseController {

    /**
     * Receives the main window this controller works with.
     */
    void setAppWindow(AppWindow appWindow);

    ConnectionManager getConnectionManager();

    UserManagementController getUserManagementController_2_6();

    UserManagementController getUserManagementController_2_4();

    SchemaScanner getSchemaScanner();

    /**
     * CollectionView calls this with itself as owner and places the pane in the second half of its
     * sash.
     */
    SearchPane createSearchPane(Composite parent, SearchPane.Owner owner);

    void connect();

    void quickConnect();

    /**
     * The welcome page passes the id of the chosen RecentConnection.
     */
    void directConnect(UUID connectionUUID);

    void closeConnection(Connection connection);

    /**
     * selItem is the node the context menu was opened on, which may be a connection, database,
     * collection or index node.
     */
    void refreshConnection(Connection connection, Object selItem);

    MegaShellContentAssistProcessor createShellContentAssistProcessor(MegaShell shell);

    /**
     * A CollectionView calls this with itself when it is disposed.
     */
    void cancelTask(DocsViewControllerCallbacks client);

    /**
     * Called each time a CollectionView is activated.
     */
    void collectionViewGotFocus();

    /**
     * Called once per CollectionView; the result is kept for that view's lifetime.
     */
    DBValueConverter createDBValueConverter();

    void resetTimezone();

    CellEditorProvider getCellEditorProvider();

    DocsViewController getDocsViewController();

    BackgroundOperationController getBackgroundOperationController();

    /**
     * Called again after each new query result, since the view discards its previous comparator.
     */
    DocsTableViewComparator createColComparator();

    /**
     * The lists come from the whole tree selection filtered by type, so they may hold several
     * nodes and span several databases.
     */
    void clearCollections(List<CollectionNode> collectionNodes);

    void dropCollections(List<CollectionNode> collectionNodes);

    void dropIndices(List<IndexNode> indexNodes);

    /**
     * When isModify is true, originalIndexName names the index being replaced; the outcome is
     * reported through one of the two callbacks, each taking a string.
     */
    void createIndex(Connection connection, String databaseName, String collectionName, IndexInfo indexInfo,
            boolean isModify, String originalIndexName, Function<String, ?> successCallback,
            Function<String, ?> failureCallback);

    Tuple<String, String> getIndexJson(IndexInfo indexInfo);

    /**
     * Returns nothing; the index details are handed to the callback.
     */
    void getIndexInfo(Connection connection, String databaseName, String collectionName, String indexName,
            Function<IndexInfo, ?> callback);

    /**
     * Throws JsonParseException when the text is not valid JSON.
     */
    Document validateJson(String json) throws JsonParseException;

    void renameCollection(CollectionNode collectionNode);

    void addCollection(DatabaseNode databaseNode);

    void addGridFSBucket(DatabaseNode databaseNode);

    void addDatabase(ConnectionNode connectionNode);

    void dropDatabases(List<DatabaseNode> databaseNodes);

    /**
     * The retrieveFiles methods share paging (skip, limit) and sorting (sortField, sortOrder) and
     * differ only in the criterion; found files go to the client.
     */
    boolean retrieveFilesByName(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String name, int skip, int limit, GridFsField sortField, int sortOrder);

    boolean retrieveFilesById(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String id, int skip, int limit, GridFsField sortField, int sortOrder);

    /**
     * after selects files dated after the given date rather than before it.
     */
    boolean retrieveFilesByDate(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String date, boolean after, int skip, int limit, GridFsField sortField, int sortOrder);

    /**
     * larger selects files larger than the given size rather than smaller.
     */
    boolean retrieveFilesBySize(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String size, boolean larger, int skip, int limit, GridFsField sortField, int sortOrder);

    boolean retrieveFilesByType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String type, int skip, int limit, GridFsField sortField, int sortOrder);

    boolean retrieveFilesByMD5(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String md5, int skip, int limit, GridFsField sortField, int sortOrder);

    void cancelGridFSOperation(GridFsViewControllerCallbacks client);

    void writeOutFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files, String targetDir);

    void removeFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files);

    /**
     * keepFileStructure and overwrite are passed through as given when adding the files.
     */
    void addFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, List<File> files,
            boolean keepFileStructure, boolean overwrite);

    void openFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file);

    void renameFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client, GridFsFile file,
            String newName);

    boolean updateMetaData(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMetaData);

    void changeContentType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMimeType);

    void clearRecentConnections();

    /**
     * AppWindow copies this in iteration order and maps list rows back by index, so the order must
     * stay the same between two calls.
     */
    Collection<RecentConnection> getRecentConnections();

    void dispose();

    /**
     * CollectionView forwards its explain results here.
     */
    void showExplainResult(QueryResult result);

    /**
     * CollectionView reads first as the referenced id, second as the database (null or empty for
     * the current one) and third as the collection.
     */
    Triple<Object, String, String> getDbRef(Field dbRef);
}
