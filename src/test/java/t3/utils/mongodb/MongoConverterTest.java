/*
 * Converts a BasicDBObject that holds one value of each FieldType into a Document and back,
 * checking the field types by position, array access by index key and equality after the round
 * trip. It then serialises the document in shell syntax under a fixed time zone and compares the
 * full text.
 */
package t3.utils.mongodb;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class MongoConverterTest {

    @Test
    public void roundTripAndShellSyntax() {
        // The fields are appended in the same order as the types array, because the loop below
        // compares them by index.
        BasicDBObject obj = new BasicDBObject("_id", new ObjectId("5f0c6c3e9d1b2a3c4d5e6f70")).append("i", 1)
                .append("l", 2L).append("s", "a\"b").append("t", new Date(1704161045000L))
                .append("bin", new byte[] { 1, 2 }).append("ts", new BSONTimestamp(5, 6))
                .append("ref", new DBRef("db", "c", 1)).append("nil", null).append("arr", Arrays.asList("x"))
                .append("o", new BasicDBObject("k", true)).append("r", Pattern.compile("a/b", Pattern.CASE_INSENSITIVE));
        Document doc = MongoConverter.convertToDocument(obj, "");
        FieldType[] types = { FieldType.OBJECT_ID, FieldType.NUMBER_INT, FieldType.NUMBER_LONG,
                FieldType.STRING, FieldType.DATE, FieldType.BINARY, FieldType.TIMESTAMP, FieldType.DBREF,
                FieldType.NULL, FieldType.ARRAY, FieldType.OBJECT, FieldType.REGEX };
        for (int index = 0; index < types.length; index++) {
            assertEquals(types[index], doc.getFields().get(index).getType());
        }
        // An array becomes an ObjectField whose elements are keyed "0", "1", and so on.
        assertEquals("x", ((ObjectField) doc.getField("arr")).getField("0").getValue());
        assertEquals(obj, MongoConverter.convertToDBObject(doc));

        // A fixed zone makes the ISODate text carry a +01:00 offset; the default is restored right
        // after serialising.
        MongoConverter.resetTimezone(TimeZone.getTimeZone("Europe/Berlin"));
        String json = new MongoConverter().getJsonSerializer().serialize(doc).text;
        MongoConverter.resetTimezone(TimeZone.getDefault());
        // Quotes in strings are escaped, a slash in the regex is escaped with its flag kept as i,
        // NumberLong marks the long, and DBRef lists collection, id, database.
        assertEquals("{ \"_id\" : ObjectId(\"5f0c6c3e9d1b2a3c4d5e6f70\"), \"i\" : 1, \"l\" : NumberLong(2),"
                + " \"s\" : \"a\\\"b\", \"t\" : ISODate(\"2024-01-02T03:04:05.000+01:00\"), \"bin\" : BinData(0, \"AQI=\"),"
                + " \"ts\" : Timestamp(5, 6), \"ref\" : DBRef(\"c\", 1, \"db\"), \"nil\" : null, \"arr\" : [ \"x\" ],"
                + " \"o\" : { \"k\" : true }, \"r\" : /a\\/b/i }", json);
    }
}
