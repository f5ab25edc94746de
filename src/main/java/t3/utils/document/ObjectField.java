package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * A field holding an embedded document or an array; array elements are named by their index.
 */
public class ObjectField extends Field {

    /**
     * Kept in insertion order, which is the order getFields returns.
     */
    protected final ArrayList<Field> fields = new ArrayList<>();

    public ObjectField(Field parent, String name, FieldType type, Object value) {
        super(parent, name, type, value);
    }

    /**
     * @return the live list of child fields
     */
    public List<Field> getFields() {
        return fields;
    }

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * @return the child field with the given name, or null
     */
    public Field getField(String name) {
        for (Field field : fields) {
            // The first match wins when names repeat; an array element is found by its index as
            // text, e.g. "0".
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public void removeField(Field field) {
        // Field does not override equals, so only the same object is removed.
        fields.remove(field);
    }
}
