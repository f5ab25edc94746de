package t3.utils.document;

/**
 * The type of a document field, with its display name and its BSON type number.
 */
public enum FieldType {

    NUMBER("Double", 1),
    STRING("String", 2),
    OBJECT("Object", 3),
    ARRAY("Array", 4),
    BINARY("Binary", 5),
    UNDEFINED("Undefined", 6),
    OBJECT_ID("ObjectId", 7),
    BOOLEAN("Boolean", 8),
    DATE("Date", 9),
    NULL("Null", 10),
    REGEX("Regular Expression", 11),
    /** A DBRef is stored as an embedded document, so it is shown and queried as one. */
    DBREF("Object", 3),
    CODE("JavaScript", 13),
    SYMBOL("Symbol", 14),
    CODE_WITH_SCOPE("JavaScript with Scope", 15),
    NUMBER_INT("Int32", 16),
    TIMESTAMP("Timestamp", 17),
    NUMBER_LONG("Int64", 18),
    /**
     * -1 and 127 are the BSON numbers of MinKey and MaxKey, the two ends of the sort order.
     */
    MIN_KEY("MinKey", -1),
    MAX_KEY("MaxKey", 127);

    private final String displayName;
    private final int mongoTypeId;

    FieldType(String displayName, int mongoTypeId) {
        this.displayName = displayName;
        this.mongoTypeId = mongoTypeId;
    }

    public int getMongoTypeId() {
        return mongoTypeId;
    }

    @Override
    public String toString() {
        // The display name; code needing the constant's own name must use name(), as the icon
        // paths do.
        return displayName;
    }

    /**
     * @return the type with the given display name, or null
     */
    public static FieldType fromString(String displayName) {
        for (FieldType type : values()) {
            // OBJECT and DBREF share "Object"; the first constant in declaration order wins, so
            // "Object" always gives OBJECT.
            if (type.displayName.equals(displayName)) {
                return type;
            }
        }
        return null;
    }
}
