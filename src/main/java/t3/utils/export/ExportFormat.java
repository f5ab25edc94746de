package t3.utils.export;

/**
 * The text formats values are serialized in.
 */
public enum ExportFormat {
    /** JSON in MongoDB shell syntax, one field a line. */
    JSON_SIMPLE_MULTILINE
}
