/*
 * Orders the documents of a table column the way MongoDB sorts mixed values: each field first gets
 * the rank of its type group, and only fields of equal rank are compared by value. Numbers of
 * different Java types share a rank and compare numerically; other values use their natural order
 * when both have the same class, and their text otherwise.
 */
package t3.utils.docsview;

import java.util.Arrays;

import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * MongoDB's sort order: by BSON type (MinKey, null, numbers, strings, objects, arrays, binary data,
 * ObjectId, Boolean, Date, Timestamp, regular expression, code, MaxKey), then by value. A missing field
 * sorts as null.
 */
public class DocsTableViewComparatorMongo extends DocsTableViewComparator {

    /**
     * Each inner array is one rank, and its index is the position in the order; types in one array
     * tie on rank and are then compared by value.
     */
    private static final FieldType[][] TYPE_ORDER = {{FieldType.MIN_KEY}, {FieldType.NULL, FieldType.UNDEFINED},
            {FieldType.NUMBER, FieldType.NUMBER_INT, FieldType.NUMBER_LONG}, {FieldType.STRING, FieldType.SYMBOL},
            {FieldType.OBJECT, FieldType.DBREF}, {FieldType.ARRAY}, {FieldType.BINARY}, {FieldType.OBJECT_ID},
            {FieldType.BOOLEAN}, {FieldType.DATE}, {FieldType.TIMESTAMP}, {FieldType.REGEX},
            {FieldType.CODE, FieldType.CODE_WITH_SCOPE}, {FieldType.MAX_KEY}};

    @Override
    protected int compareFields(Field f1, Field f2) {
        int res = Integer.compare(rank(f1), rank(f2));
        // Differing ranks decide at once. With equal ranks, a null field puts both fields in the
        // null group, and the group compares as equal, so a missing field ties with a null or
        // undefined one.
        if (res != 0 || f1 == null || f2 == null) {
            return res;
        }
        Object v1 = f1.getValue(), v2 = f2.getValue();
        if (v1 instanceof Number && v2 instanceof Number) {
            if (isIntegral(v1) && isIntegral(v2)) {
                // Two integers compare as long so that large values keep their order; as doubles,
                // 2^53+1 and 2^53 would be equal.
                return Long.compare(((Number) v1).longValue(), ((Number) v2).longValue());
            }
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        if (v1 != null && v2 != null && v1.getClass() == v2.getClass() && v1 instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c1 = (Comparable<Object>) v1;
            return c1.compareTo(v2);
        }
        // Values of different classes, or values that are not Comparable, compare by their text,
        // with null read as "null".
        return String.valueOf(v1).compareTo(String.valueOf(v2));
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long;
    }

    private static int rank(Field field) {
        FieldType type = field == null ? FieldType.NULL : field.getType();
        int i = 0;
        while (i < TYPE_ORDER.length && !Arrays.asList(TYPE_ORDER[i]).contains(type)) {
            i++;
        }
        return i;
    }
}
