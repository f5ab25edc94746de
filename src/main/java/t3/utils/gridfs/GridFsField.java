package t3.utils.gridfs;

/**
 * The sortable columns of a GridFS view, with their field in {@code <bucket>.files}.
 */
public enum GridFsField {
    /**
     * Each name is a field of the bucket's files collection and is used as the sort key.
     */
    NAME("filename"), SIZE("length"), DATE("uploadDate"), TYPE("contentType"), MD5("md5"), ID("_id");

    private final String fieldName;

    GridFsField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
