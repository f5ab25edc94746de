package t3.utils.gridfs;

import java.util.List;

/**
 * What a GridFS view hears from the controller; each call comes on the UI thread.
 */
public interface GridFsViewControllerCallbacks {

    /** A search found these files. */
    void filesRetrieved(List<GridFsFile> files);

    /** An operation other than a search succeeded; the message says what it did. */
    void operationFinished(String message);

    /** An operation failed or its input could not be used. */
    void operationFailed(String errMsg);
}
