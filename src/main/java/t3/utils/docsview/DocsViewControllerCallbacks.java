package t3.utils.docsview;

import t3.utils.QueryResult;

/**
 * A view that asked a {@link DocsViewController} for documents; called on the UI thread.
 */
public interface DocsViewControllerCallbacks {

    /** The documents found, or the error. */
    void queryFinished(QueryResult result);

    /** The query plan as the only document, or the error. */
    void explainFinished(QueryResult result);
}
