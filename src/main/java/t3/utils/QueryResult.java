package t3.utils;

import java.util.List;

import t3.utils.document.Document;

/**
 * The outcome of a query: the documents found (for an explain, the server's plan), or the error.
 */
public class QueryResult {

    public final List<Document> documents;

    /**
     * "" when the query succeeded.
     */
    public final String errMsg;

    /**
     * Both values are stored as given, without copying or checks.
     */
    public QueryResult(List<Document> documents, String errMsg) {
        this.documents = documents;
        this.errMsg = errMsg;
    }
}
