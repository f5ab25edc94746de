package t3.utils.gridfs;

import java.util.Date;

/**
 * One file of a GridFS bucket: the fields of its document in {@code <bucket>.files}.
 */
public class GridFsFile {

    /**
     * Kept as Object, so an _id of any type goes back into queries as it was read.
     */
    public final Object id;
    public final String filename;
    /**
     * The size in bytes, read from whatever Number the document stores.
     */
    public final long length;
    public final Date uploadDate;
    public final String md5;
    public final String contentType;
    /** The metadata document (a DBObject), or null. */
    public final Object metadata;

    public GridFsFile(Object id, String filename, long length, Date uploadDate, String md5, String contentType,
            Object metadata) {
        this.id = id;
        this.filename = filename;
        this.length = length;
        this.uploadDate = uploadDate;
        this.md5 = md5;
        this.contentType = contentType;
        this.metadata = metadata;
    }
}
