package t3.utils.document;

/**
 * A named, typed value of a document; nested fields know their parent.
 */
public class Field {

    protected final Field parent;
    protected String name;
    protected FieldType type;
    protected Object value;

    public Field(String name, FieldType type, Object value) {
        this(null, name, type, value);
    }

    /**
     * The field is not added to the parent's fields here.
     */
    public Field(Field parent, String name, FieldType type, Object value) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the dotted path from the document, e.g. "address.city"
     */
    public String getPathName() {
        // A field directly in a document has its bare name as its path, and the document's name
        // never appears in a path; a field "city" in "address" gives "address.city".
        if (parent == null || parent instanceof Document) {
            return name;
        }
        return parent.getPathName() + "." + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
