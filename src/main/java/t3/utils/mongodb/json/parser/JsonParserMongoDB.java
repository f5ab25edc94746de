package t3.utils.mongodb.json.parser;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TimeZone;

import org.bson.BsonType;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonReader;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClientSettings;

import t3.utils.json.JsonParseException;

/**
 * Parses JSON in MongoDB shell syntax with the driver's JSON reader. Before that the text is prepared:
 * ISODate("..") is read in the display time zone when it has no offset, DBRef(coll, id[, db]) becomes
 * {$ref, $id, $db}, and in quoted strings a backslash before a character that is not a JSON escape
 * (e.g. the \Q of Pattern.quote) is kept as a backslash.
 */
public class JsonParserMongoDB {

    private static volatile ZoneId displayZone = ZoneId.systemDefault();

    private static final DateTimeFormatter ISO_DATE = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd")
            .optionalStart().appendLiteral('T').appendPattern("HH:mm")
            .optionalStart().appendPattern(":ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd().optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    /** Sets the zone dates without an offset are read in. */
    public static void resetTimezone(TimeZone timeZone) {
        displayZone = timeZone.toZoneId();
    }

    /**
     * Parses a document; an empty text gives an empty document and text after the document is ignored.
     */
    public BasicDBObject parse(String text) throws JsonParseException {
        return parse(text, false);
    }

    /**
     * @param wholeDocument true if the whole text must be exactly one document (no empty text, nothing
     *            after the closing brace), as when validating what the user typed
     */
    public BasicDBObject parse(String text, boolean wholeDocument) throws JsonParseException {
        if (!wholeDocument && text.trim().isEmpty()) {
            return new BasicDBObject();
        }
        try {
            JsonReader reader = new JsonReader(prepare(text));
            BasicDBObject res = MongoClientSettings.getDefaultCodecRegistry().get(BasicDBObject.class)
                    .decode(reader, DecoderContext.builder().build());
            if (wholeDocument && reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
                throw new JsonParseException("Unexpected text after the end of the document.", null);
            }
            return res;
        } catch (RuntimeException e) {
            throw new JsonParseException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /** Rewrites the shell syntax the driver's reader does not know; everything else is copied. */
    static String prepare(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        // one entry per open bracket: -1, or the index of the current argument of a DBRef( call
        Deque<Integer> nesting = new ArrayDeque<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                i = copyString(s, i, out);
            } else if (c == '/') {
                int j = i + 1;
                while (j < n && s.charAt(j) != '/') {
                    j += s.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                out.append(s, i, j);
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
                    j++;
                }
                String word = s.substring(i, j);
                int open = skipSpace(s, j);
                if (word.equals("new") && s.startsWith("ISODate", open)) {
                    i = open; // ISODate is read without "new"
                } else if (word.equals("DBRef") && open < n && s.charAt(open) == '(') {
                    out.append("{ \"$ref\" : ");
                    nesting.push(0);
                    i = open + 1;
                } else if (word.equals("ISODate") && open < n && s.charAt(open) == '(') {
                    String date = isoDate(s, open);
                    out.append(date != null ? date : word);
                    i = date != null ? s.indexOf(')', open) + 1 : j;
                } else {
                    out.append(word);
                    i = j;
                }
            } else {
                if (c == '(' || c == '[' || c == '{') {
                    nesting.push(-1);
                } else if ((c == ')' || c == ']' || c == '}') && !nesting.isEmpty()) {
                    if (nesting.pop() >= 0) {
                        c = '}';
                    }
                } else if (c == ',' && !nesting.isEmpty() && nesting.peek() >= 0) {
                    int arg = nesting.pop() + 1;
                    nesting.push(arg);
                    out.append(arg == 1 ? ", \"$id\" :" : ", \"$db\" :");
                    i++;
                    continue;
                }
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** Copies the quoted string starting at i, doubling a backslash that starts no JSON escape. */
    private static int copyString(String s, int i, StringBuilder out) {
        char quote = s.charAt(i);
        out.append(quote);
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(c);
                if ("\"'\\/bfnrtu".indexOf(next) < 0) {
                    out.append('\\');
                }
                out.append(next);
            } else {
                out.append(c);
                if (c == quote) {
                    return i + 1;
                }
            }
        }
        return i;
    }

    /**
     * @param open index of the '(' after ISODate
     * @return "new Date(millis)" for ISODate("date") with a date this parser reads, else null
     */
    private static String isoDate(String s, int open) {
        int start = skipSpace(s, open + 1);
        if (start >= s.length() || (s.charAt(start) != '"' && s.charAt(start) != '\'')) {
            return null;
        }
        int end = s.indexOf(s.charAt(start), start + 1);
        if (end < 0 || skipSpace(s, end + 1) != s.indexOf(')', end)) {
            return null;
        }
        try {
            TemporalAccessor t = ISO_DATE.parse(s.substring(start + 1, end).trim());
            LocalTime time = t.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(t) : LocalTime.MIDNIGHT;
            ZoneId zone = t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(t) : displayZone;
            return "new Date(" + ZonedDateTime.of(LocalDate.from(t), time, zone).toInstant().toEpochMilli() + ")";
        } catch (RuntimeException e) {
            return null;
        }
    }
}
