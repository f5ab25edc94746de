/*
 * Runs each find on a pooled daemon thread, converts the driver's documents or explain output into
 * Documents, and posts the result to the client on the calling thread's display. A fresh token per
 * request is stored under the client, and the result is delivered only if that token is still the
 * client's entry when the UI thread runs it. A later find or a cancelTask for the same client
 * therefore drops the earlier result.
 */
package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;

/**
 * Runs find and explain on a thread pool; the result goes to the client on the UI thread unless the
 * request was cancelled or replaced meanwhile.
 */
public class DocsViewControllerMongo implements DocsViewController {

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DocsViewController");
        t.setDaemon(true);
        return t;
    });

    /** The latest request of each client. */
    private final Map<DocsViewControllerCallbacks, Object> requests = new ConcurrentHashMap<>();

    /**
     * @param cellEditorProvider the editors of the documents' values (the views here edit no cells)
     */
    public DocsViewControllerMongo(CellEditorProvider cellEditorProvider) {
    }

    @Override
    public void find(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int limit, boolean explain, DocsViewControllerCallbacks client) {
        // Identity token for this request; a later find puts a new token under the same client.
        Object request = new Object();
        requests.put(client, request);
        // Taken on the calling thread, so find has to be called on a UI thread for a display to be
        // found.
        Display display = Display.getCurrent();
        executor.execute(() -> {
            List<Document> docs = new ArrayList<>();
            String errMsg = "";
            try (DBCursor cursor = ((MongoClient) connection.getClient()).getDB(database).getCollection(collection)
                    .find((DBObject) query, (DBObject) projection).sort((DBObject) sort).limit(limit)) {
                if (explain) {
                    docs.add(MongoConverter.convertToDocument(cursor.explain(), "explain"));
                } else {
                    cursor.forEach(doc -> docs.add(MongoConverter.convertToDocument(doc, "")));
                }
            } catch (RuntimeException e) {
                Logger.debug(e, "Query failed");
                // Documents converted before the failure stay in the result next to the message;
                // String.valueOf turns a missing message into "null".
                errMsg = String.valueOf(e.getMessage());
            }
            QueryResult result = new QueryResult(docs, errMsg);
            if (!display.isDisposed()) {
                display.asyncExec(() -> {
                    // Removes the entry only if it still holds this request's token; otherwise the
                    // request was replaced or cancelled, and nothing is delivered.
                    if (!requests.remove(client, request)) {
                        return;
                    }
                    if (explain) {
                        client.explainFinished(result);
                    } else {
                        client.queryFinished(result);
                    }
                });
            }
        });
    }

    @Override
    public void cancelTask(DocsViewControllerCallbacks client) {
        requests.remove(client);
    }

    @Override
    public void shutDown() {
        requests.clear();
        // Clearing first means reports already posted to the UI thread find no token and return;
        // running workers are interrupted.
        executor.shutdownNow();
    }
}
