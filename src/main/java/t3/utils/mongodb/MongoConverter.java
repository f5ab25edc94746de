/*
 * Converts between driver objects and Documents in both directions. Outbound, toDBValue walks the
 * Field tree: an array becomes a BasicDBList, any other ObjectField becomes a BasicDBObject, and a
 * leaf gives its stored value. Inbound, addChildren and createField classify each value with
 * typeOf and recurse into lists and maps. ShellSerializer first turns Fields into driver values,
 * then writes containers and scalars separately. Dates are formatted in the shared displayTimeZone
 * set by resetTimezone.
 */
package t3.utils.mongodb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import t3.utils.DBValueConverter;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.export.Serializer;
import t3.utils.export.SerializerResult;

/**
 * Converts between driver objects and {@link Document}s, and writes values in MongoDB shell syntax.
 */
public class MongoConverter implements DBValueConverter {

    /**
     * Volatile, so a zone set on one thread is seen by serializers on other threads; it is read
     * each time a Date is written.
     */
    private static volatile TimeZone displayTimeZone = TimeZone.getDefault();

    /** Sets the zone dates are written in. */
    public static void resetTimezone(TimeZone timeZone) {
        displayTimeZone = timeZone;
    }

    public static DBObject convertToDBObject(Document document) {
        // A Document is an ObjectField, so toDBValue returns a BasicDBObject, or a BasicDBList for
        // an ARRAY type; both are DBObjects.
        return (DBObject) toDBValue(document);
    }

    private static Object toDBValue(Field field) {
        if (!(field instanceof ObjectField)) {
            // Only containers are rebuilt from their children; a leaf's value goes out as it is
            // stored.
            return field.getValue();
        }
        List<Field> fields = ((ObjectField) field).getFields();
        // Array children become list elements in child order, and their names are dropped.
        if (field.getType() == FieldType.ARRAY) {
            BasicDBList list = new BasicDBList();
            for (Field f : fields) {
                list.add(toDBValue(f));
            }
            return list;
        }
        BasicDBObject obj = new BasicDBObject();
        // A later child with the same name replaces the earlier value under that key.
        for (Field f : fields) {
            obj.put(f.getName(), toDBValue(f));
        }
        return obj;
    }

    /** Array elements become fields named "0", "1", ... */
    public static Document convertToDocument(DBObject dbObject, String name) {
        // The Document holds the driver object as its value, and its child fields are built
        // separately from it.
        Document doc = new Document(name, dbObject);
        addChildren(doc, dbObject);
        return doc;
    }

    private static void addChildren(ObjectField parent, Object value) {
        // List is tested before the map case because a BasicDBList is both a List and a
        // BSONObject, and only the list path gives index names.
        if (value instanceof List) {
            int i = 0;
            for (Object v : (List<?>) value) {
                // For example, ["a", {"b": 1}] gives field "0" of type STRING and field "1" of
                // type OBJECT, whose child "b" is NUMBER_INT.
                parent.addField(createField(parent, String.valueOf(i++), v));
            }
        } else {
            // Reached only for values typeOf classed as OBJECT, or for the top DBObject, so
            // toMap's cast holds.
            for (Map.Entry<?, ?> e : toMap(value).entrySet()) {
                parent.addField(createField(parent, String.valueOf(e.getKey()), e.getValue()));
            }
        }
    }

    private static Field createField(Field parent, String name, Object value) {
        FieldType type = typeOf(value);
        // Only OBJECT and ARRAY recurse; the ObjectField also keeps the raw container as its
        // value.
        if (type == FieldType.OBJECT || type == FieldType.ARRAY) {
            ObjectField field = new ObjectField(parent, name, type, value);
            addChildren(field, value);
            return field;
        }
        return new Field(parent, name, type, value);
    }

    private static FieldType typeOf(Object v) {
        if (v == null) return FieldType.NULL;
        // Order matters: Integer and Long come before Number, so 5 is NUMBER_INT, 5L is
        // NUMBER_LONG and 5.0 is NUMBER.
        if (v instanceof Integer) return FieldType.NUMBER_INT;
        if (v instanceof Long) return FieldType.NUMBER_LONG;
        if (v instanceof Number) return FieldType.NUMBER;
        if (v instanceof String) return FieldType.STRING;
        if (v instanceof ObjectId) return FieldType.OBJECT_ID;
        if (v instanceof Date) return FieldType.DATE;
        if (v instanceof Boolean) return FieldType.BOOLEAN;
        if (v instanceof Pattern) return FieldType.REGEX;
        if (v instanceof byte[] || v instanceof Binary || v instanceof UUID) return FieldType.BINARY;
        if (v instanceof BSONTimestamp) return FieldType.TIMESTAMP;
        // CodeWScope is a subclass of Code, so it must be tested first or it would be classed as
        // CODE.
        if (v instanceof CodeWScope) return FieldType.CODE_WITH_SCOPE;
        if (v instanceof Code) return FieldType.CODE;
        if (v instanceof Symbol) return FieldType.SYMBOL;
        if (v instanceof MinKey) return FieldType.MIN_KEY;
        if (v instanceof MaxKey) return FieldType.MAX_KEY;
        if (v instanceof DBRef) return FieldType.DBREF;
        if (v instanceof List) return FieldType.ARRAY;
        if (v instanceof BSONObject || v instanceof Map) return FieldType.OBJECT;
        // Values of any type not listed, such as Decimal128, fall through to UNDEFINED.
        return FieldType.UNDEFINED;
    }

    @Override
    public Serializer getSerializer(ExportFormat format) {
        // Only JSON_SIMPLE_MULTILINE gives indented output; every other format writes one line
        // with single spaces.
        return new ShellSerializer(format == ExportFormat.JSON_SIMPLE_MULTILINE);
    }

    @Override
    public Serializer getJsonSerializer() {
        return new ShellSerializer(false);
    }

    private static Map<?, ?> toMap(Object value) {
        return value instanceof BSONObject ? ((BSONObject) value).toMap() : (Map<?, ?>) value;
    }

    /** Writes a Field, Document, driver object or plain value in shell syntax. */
    private static class ShellSerializer implements Serializer {

        private final boolean multiline;

        ShellSerializer(boolean multiline) {
            this.multiline = multiline;
        }

        @Override
        public SerializerResult serialize(Object value) {
            StringBuilder sb = new StringBuilder();
            // Starting at level 0 puts the outermost closing bracket at column 0 in multiline
            // mode.
            write(sb, value, 0);
            return new SerializerResult(sb.toString());
        }

        private void write(StringBuilder sb, Object v, int level) {
            if (v instanceof Field) {
                // Fields are first turned into driver values, so a Document and the raw object it
                // came from print the same way.
                write(sb, toDBValue((Field) v), level);
            } else if (v instanceof List || v instanceof BSONObject || v instanceof Map) {
                writeContainer(sb, v, level);
            } else {
                writeValue(sb, v, level);
            }
        }

        private void writeContainer(StringBuilder sb, Object v, int level) {
            boolean array = v instanceof List;
            sb.append(array ? '[' : '{');
            String separator = "";
            // The separator is empty before the first item, so commas fall only between items.
            // Traced on one line, {"a":1,"b":[2]} gives { "a" : 1, "b" : [ 2 ] }, and an empty map
            // gives { }.
            for (Object item : array ? (List<?>) v : toMap(v).entrySet()) {
                sb.append(separator);
                separator = ",";
                newLine(sb, level + 1);
                if (!array) {
                    quote(sb, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    sb.append(" : ");
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(sb, item, level + 1);
            }
            newLine(sb, level);
            sb.append(array ? ']' : '}');
        }

        private void newLine(StringBuilder sb, int level) {
            // In multiline mode this writes a newline plus four spaces per level; otherwise it
            // writes one space.
            sb.append(multiline ? "\n" + "    ".repeat(level) : " ");
        }

        private void writeValue(StringBuilder sb, Object v, int level) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Long) {
                // Long is tested before Number so it gets the NumberLong wrapper; other numbers
                // and booleans are written with their toString.
                sb.append("NumberLong(").append(v).append(')');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof ObjectId) {
                sb.append("ObjectId(\"").append(((ObjectId) v).toHexString()).append("\")");
            } else if (v instanceof Date) {
                // A new format is made on each call because SimpleDateFormat is not thread-safe.
                // XXX writes the offset as, for example, +02:00, or Z for UTC.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                format.setTimeZone(displayTimeZone);
                sb.append("ISODate(\"").append(format.format((Date) v)).append("\")");
            } else if (v instanceof Pattern) {
                writeRegex(sb, (Pattern) v);
            } else if (v instanceof byte[]) {
                writeBinary(sb, 0, (byte[]) v);
            } else if (v instanceof Binary) {
                writeBinary(sb, ((Binary) v).getType(), ((Binary) v).getData());
            } else if (v instanceof UUID) {
                // Written as subtype 3 with each 64-bit half in little-endian order, so
                // most-significant bits 0x0102030405060708 become the bytes 08 07 06 05 04 03 02
                // 01.
                UUID uuid = (UUID) v; // the driver's legacy Java encoding
                writeBinary(sb, 3, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
            } else if (v instanceof BSONTimestamp) {
                BSONTimestamp ts = (BSONTimestamp) v;
                sb.append("Timestamp(").append(ts.getTime()).append(", ").append(ts.getInc()).append(')');
            } else if (v instanceof DBRef) {
                DBRef ref = (DBRef) v;
                sb.append("DBRef(");
                quote(sb, ref.getCollectionName());
                sb.append(", ");
                // The id goes through write so it takes its own shell form, for example
                // ObjectId("...").
                write(sb, ref.getId(), level);
                if (ref.getDatabaseName() != null) {
                    sb.append(", ");
                    quote(sb, ref.getDatabaseName());
                }
                sb.append(')');
            } else {
                // Any other type, such as Code, Symbol, MinKey or MaxKey, is written as its quoted
                // toString.
                quote(sb, v.toString());
            }
        }

        private static void writeRegex(StringBuilder sb, Pattern p) {
            String src = p.pattern();
            sb.append('/');
            for (int i = 0; i < src.length(); i++) {
                char c = src.charAt(i);
                // A backslash and the character after it are copied as a pair, so an escaped slash
                // is not escaped again, while a bare '/' becomes "\/". For example, the source
                // a/b\/c is written as /a\/b\/c/.
                if (c == '\\' && i + 1 < src.length()) {
                    sb.append(c).append(src.charAt(++i));
                } else {
                    sb.append(c == '/' ? "\\/" : String.valueOf(c));
                }
            }
            sb.append('/');
            // Only these four Java flags map to shell letters (i, m, s, x); any other flag is left
            // out.
            int flags = p.flags();
            sb.append((flags & Pattern.CASE_INSENSITIVE) != 0 ? "i" : "").append((flags & Pattern.MULTILINE) != 0 ? "m" : "")
                    .append((flags & Pattern.DOTALL) != 0 ? "s" : "").append((flags & Pattern.COMMENTS) != 0 ? "x" : "");
        }

        private static void writeBinary(StringBuilder sb, int subType, byte[] data) {
            // The bytes are written as standard Base64 with padding; a plain byte[] arrives here
            // with subtype 0.
            sb.append("BinData(").append(subType).append(", \"").append(Base64.getEncoder().encodeToString(data))
                    .append("\")");
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
