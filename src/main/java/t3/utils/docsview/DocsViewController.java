package t3.utils.docsview;

import t3.utils.connman.Connection;

/**
 * Runs queries for document views off the UI thread. A new request of a client replaces its
 * running one, whose result is then dropped.
 */
public interface DocsViewController {

    /**
     * Hands the documents found to {@link DocsViewControllerCallbacks#queryFinished}, or with explain the
     * query plan to {@link DocsViewControllerCallbacks#explainFinished}.
     *
     * @param query, projection, sort parsed documents of the database's kind
     */
    void find(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int limit, boolean explain, DocsViewControllerCallbacks client);

    /** Drops the client's running request: its result is not delivered. */
    void cancelTask(DocsViewControllerCallbacks client);

    /**
     * Drops every client's running request; in the MongoDB controller a find after this is refused
     * by its stopped thread pool.
     */
    void shutDown();
}
