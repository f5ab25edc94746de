/*
 * Parses MongoDB shell syntax into BasicDBObject values: ObjectId, ISODate with and without an
 * offset, $regex with $options, and DBRef. It then checks how trailing text, blank input and bad
 * ISODate content are handled, both with and without the strict flag.
 */
package t3.utils.mongodb.json.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.json.JsonParseException;

public class JsonParserMongoDBTest {

    @Test
    public void parsesShellSyntax() throws Exception {
        JsonParserMongoDB parser = new JsonParserMongoDB();
        // An ISODate without an offset is read in this zone, so 03:04:05 becomes 02:04:05Z; the
        // zone is reset right after parsing.
        JsonParserMongoDB.resetTimezone(TimeZone.getTimeZone("Europe/Berlin"));
        BasicDBObject parsed = parser.parse(
                "{ _id: ObjectId(\"5f0c6c3e9d1b2a3c4d5e6f70\"), d: ISODate(\"2024-01-02T03:04:05\"),"
                + " z: new ISODate('2024-07-02T03:04:05.000-02:00'),"
                + " q: { $regex: '.*" + Pattern.quote("a.b") + ".*', $options: 'i' }, ref: DBRef(\"c\", 5, \"db\") }", true);
        JsonParserMongoDB.resetTimezone(TimeZone.getDefault());
        assertEquals(new ObjectId("5f0c6c3e9d1b2a3c4d5e6f70"), parsed.get("_id"));
        assertEquals(new Date(1704161045000L), parsed.get("d")); // 02:04:05Z
        assertEquals(new Date(1719896645000L), parsed.get("z")); // 05:04:05Z
        assertEquals(".*\\Qa.b\\E.*", ((Pattern) parsed.get("q")).pattern());
        assertEquals(new DBRef("db", "c", 5), parsed.get("ref"));

        // Without the flag, text after the closing brace is ignored.
        assertEquals(new BasicDBObject("a", 1), parser.parse("{a:1} more"));
        // Blank input yields an empty object, not an error.
        assertTrue(parser.parse(" ").isEmpty());
        for (String bad : new String[] { "{a:1} more", "{a: ISODate('x')}" }) {
            try {
                // With true, both the trailing text and an unparseable ISODate raise
                // JsonParseException.
                parser.parse(bad, true);
                fail(bad);
            } catch (JsonParseException expected) {
                // refused
            }
        }
    }
}
