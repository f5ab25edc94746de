package t3.utils.docsview;

import t3.utils.connman.Connection;

/**
 * Runs queries for document views off the UI thread. A new request of a client replaces its
 * running one, whose result is then dropped.
 */
public interface DocsViewController {

    /**
     * Finds the documents of a collection and hands them to {@link DocsViewControllerCallbacks#queryFinished}.
     *
     * @param query, projection, sort parsed documents of the database's kind
     * @param limit 0 for no limit
     */
    void find(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int skip, int limit, DocsViewControllerCallbacks client);

    /**
     * Explains the same query and hands the plan to {@link DocsViewControllerCallbacks#explainFinished}.
     */
    void explain(Connection connection, String database, String collection, Object query, Object projection,
            Object sort, int skip, int limit, DocsViewControllerCallbacks client);

    /** Drops the client's running request: its result is not delivered. */
    void cancelTask(DocsViewControllerCallbacks client);

    void shutDown();
}
