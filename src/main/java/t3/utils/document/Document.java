package t3.utils.document;

/**
 * A top level document; its fields' path names start below it.
 */
public class Document extends ObjectField {

    public Document(String name, Object value) {
        // No parent, so the paths of its child fields start with their own names.
        super(null, name, FieldType.OBJECT, value);
    }

    /**
     * A document holding the fields of the given object field.
     */
    public Document(ObjectField objectField) {
        this(objectField.getName(), objectField.getValue());
        // The child fields are shared, not copied, and keep the object field as their parent.
        fields.addAll(objectField.getFields());
    }

    public Field getIdField() {
        return getField("_id");
    }
}
