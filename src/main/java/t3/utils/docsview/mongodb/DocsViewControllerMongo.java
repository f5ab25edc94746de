package t3.utils.docsview.mongodb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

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

    /** The running request of each client. */
    private final Map<DocsViewControllerCallbacks, Future<?>> tasks = new ConcurrentHashMap<>();

    /**
     * @param cellEditorProvider the editors of the documents' values (the views here edit no cells)
     */
    public DocsViewControllerMongo(CellEditorProvider cellEditorProvider) {
    }

    @Override
    public void find(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int skip, int limit, DocsViewControllerCallbacks client) {
        run(connection, database, collection, query, projection, sort, skip, limit, client, false);
    }

    @Override
    public void explain(Connection connection, String database, String collection, Object query,
            Object projection, Object sort, int skip, int limit, DocsViewControllerCallbacks client) {
        run(connection, database, collection, query, projection, sort, skip, limit, client, true);
    }

    private void run(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int skip, int limit, DocsViewControllerCallbacks client, boolean explain) {
        cancelTask(client);
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        List<Document> docs = new ArrayList<>();
        Future<?>[] self = new Future<?>[1];
        FutureTask<Void> task = new FutureTask<>(() -> {
            long start = System.currentTimeMillis();
            String errMsg = "";
            try (DBCursor cursor = ((MongoClient) connection.getClient()).getDB(database).getCollection(collection)
                    .find((DBObject) query, (DBObject) projection).sort((DBObject) sort).skip(skip).limit(limit)) {
                if (explain) {
                    docs.add(MongoConverter.convertToDocument(cursor.explain(), "explain"));
                } else {
                    while (cursor.hasNext() && !Thread.currentThread().isInterrupted()) {
                        docs.add(MongoConverter.convertToDocument(cursor.next(), ""));
                    }
                }
            } catch (RuntimeException e) {
                Logger.debug(e, "Query failed");
                errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            QueryResult result = new QueryResult(docs, errMsg, System.currentTimeMillis() - start);
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(() -> {
                if (tasks.remove(client, self[0])) {
                    if (explain) {
                        client.explainFinished(result);
                    } else {
                        client.queryFinished(result);
                    }
                }
            });
        }, null);
        self[0] = task;
        tasks.put(client, task);
        executor.execute(task);
    }

    @Override
    public void cancelTask(DocsViewControllerCallbacks client) {
        Future<?> task = tasks.remove(client);
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    public void shutDown() {
        tasks.clear();
        executor.shutdownNow();
    }
}
