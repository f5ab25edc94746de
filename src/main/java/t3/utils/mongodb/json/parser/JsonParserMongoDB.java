package t3.utils.mongodb.json.parser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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
 * Parses JSON in MongoDB shell syntax with the driver's JSON reader, after reading ISODate("..") without
 * an offset in the display time zone, turning DBRef(..) into {$ref, $id, $db} and keeping a backslash that
 * starts no JSON escape (the \Q of Pattern.quote).
 */
public class JsonParserMongoDB {

    /**
     * Volatile so a zone set on one thread is seen by parsers on other threads.
     */
    private static volatile ZoneId displayZone = ZoneId.systemDefault();

    /** Sets the zone dates without an offset are read in. */
    public static void resetTimezone(TimeZone timeZone) {
        // Applies only to text parsed after the call.
        displayZone = timeZone.toZoneId();
    }

    /** An empty text gives an empty document; text after the document is ignored. */
    public BasicDBObject parse(String text) throws JsonParseException {
        return parse(text, false);
    }

    /** @param wholeDocument true if the text must be exactly one document, as when validating input */
    public BasicDBObject parse(String text, boolean wholeDocument) throws JsonParseException {
        // Only when not validating; a blank text for a whole-document check goes to the reader,
        // which fails.
        if (!wholeDocument && text.trim().isEmpty()) {
            return new BasicDBObject();
        }
        try {
            JsonReader reader = new JsonReader(prepare(text));
            BasicDBObject res = MongoClientSettings.getDefaultCodecRegistry().get(BasicDBObject.class)
                    .decode(reader, DecoderContext.builder().build());
            // Any token after the first document is rejected here.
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
        StringBuilder out = new StringBuilder();
        // one entry per open bracket: -1, or the index of the current argument of a DBRef( call
        Deque<Integer> nesting = new ArrayDeque<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                // Strings are copied whole, so brackets, commas and words inside them are never
                // rewritten.
                i = copyString(s, i, out);
            } else if (c == '/') {
                int j = i + 1;
                while (j < n && s.charAt(j) != '/') {
                    // A backslash skips the next character, so \/ does not end the regex.
                    j += s.charAt(j) == '\\' ? 2 : 1;
                }
                // An unterminated regex runs to the end of the text.
                j = Math.min(j + 1, n);
                out.append(s, i, j);
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                // Words follow Java identifier rules, so $ and _ belong to a word.
                while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
                    j++;
                }
                String word = s.substring(i, j);
                int open = skipSpace(s, j);
                boolean call = open < n && s.charAt(open) == '(';
                // Any other "new", as in new Date(..), is copied.
                if (word.equals("new") && s.startsWith("ISODate", open)) {
                    i = open; // ISODate is read without "new"
                } else if (word.equals("DBRef") && call) {
                    // The '(' is consumed and stands for the pushed 0, so DBRef("c", 1) becomes {
                    // "$ref" : "c", "$id" : 1}.
                    out.append("{ \"$ref\" : ");
                    nesting.push(0);
                    i = open + 1;
                } else if (word.equals("ISODate") && call) {
                    String date = isoDate(s, open);
                    out.append(date != null ? date : word);
                    // On success skips past the first ')' after the '('. Otherwise only the word
                    // is written, and the call goes on to the reader unchanged.
                    i = date != null ? s.indexOf(')', open) + 1 : j;
                } else {
                    out.append(word);
                    i = j;
                }
            } else {
                // Bracket kinds are not matched; any closer pops the innermost entry, and a closer
                // with nothing open is copied.
                if (c == '(' || c == '[' || c == '{') {
                    nesting.push(-1);
                } else if ((c == ')' || c == ']' || c == '}') && !nesting.isEmpty()) {
                    if (nesting.pop() >= 0) {
                        // The ')' that ends a DBRef call closes the object opened for it.
                        c = '}';
                    }
                } else if (c == ',' && !nesting.isEmpty() && nesting.peek() >= 0) {
                    int arg = nesting.pop() + 1;
                    nesting.push(arg);
                    // The second argument is the $id and every later one is $db.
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
            // A backslash at the very end is copied as a plain character.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(c);
                // Doubling passes the backslash through literally, e.g. "\d" reaches the reader as
                // "\\d".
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
        // An unterminated string copies the rest of the text and returns its length.
        return i;
    }

    /** @return "new Date(millis)" for ISODate("date") with open at its '(', or null if the date is not read */
    private static String isoDate(String s, int open) {
        int start = skipSpace(s, open + 1);
        // Only a quoted argument is converted; ISODate() or a number is left to the reader.
        if (start >= s.length() || (s.charAt(start) != '"' && s.charAt(start) != '\'')) {
            return null;
        }
        // Escapes are not read here; the first matching quote ends the date.
        int end = s.indexOf(s.charAt(start), start + 1);
        // The ')' must follow the closing quote with only whitespace between them.
        if (end < 0 || skipSpace(s, end + 1) != s.indexOf(')', end)) {
            return null;
        }
        try {
            // ISO_DATE_TIME needs a time part, so a date alone fails here and gives null.
            TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(s.substring(start + 1, end).trim());
            // An offset or Z in the text wins over the display zone. Text with +01:00 gives
            // 3600000 ms less than the same text with Z.
            ZoneId zone = t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(t) : displayZone;
            return "new Date(" + LocalDateTime.from(t).atZone(zone).toInstant().toEpochMilli() + ")";
        } catch (RuntimeException e) {
            return null;
        }
    }
}
