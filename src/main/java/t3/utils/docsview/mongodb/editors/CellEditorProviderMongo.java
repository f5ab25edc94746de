/*
 * Chooses, per field type, the editor for a value: a Boolean gets the combo editor, and every
 * other type gets a text editor with a pair of conversions between the driver's value and its
 * text. A parse function may simply throw on bad input, because the text editor's getValue turns
 * the exception into null.
 */
package t3.utils.docsview.mongodb.editors;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.document.FieldType;
import t3.utils.properties.AppProperties;

/**
 * Editors of MongoDB values: a combo for a Boolean, otherwise a text converted to the driver's value of
 * the type (e.g. a 24-digit hex text to an ObjectId, "yyyy-MM-dd HH:mm:ss.SSS" in the display time zone
 * to a Date, "time, inc" to a Timestamp, base 64 to binary data, "/source/flags" or the source to a regular
 * expression).
 */
public class CellEditorProviderMongo implements CellEditorProvider {

    /**
     * Tried longest first: SimpleDateFormat.parse(String) ignores text after a match, so a shorter
     * pattern tried first would accept a full timestamp and drop its time.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    @Override
    public StandaloneEditor createStandaloneEditor(FieldType type, Composite parent) {
        switch (type) {
        case BOOLEAN:
            return new StandaloneDialogCellEditor(parent);
        case SYMBOL:
            return text(parent, v -> v instanceof Symbol ? ((Symbol) v).getSymbol() : v.toString(), Symbol::new);
        case NUMBER:
            // Trimmed text becomes a Double, so " 12 " gives 12.0; text that is not a number
            // throws, and the editor yields null.
            return text(parent, String::valueOf, t -> Double.valueOf(t.trim()));
        case NUMBER_INT:
            // Values beyond the int range, such as 3000000000, throw and so yield null.
            return text(parent, String::valueOf, t -> Integer.valueOf(t.trim()));
        case NUMBER_LONG:
            return text(parent, String::valueOf, t -> Long.valueOf(t.trim()));
        case OBJECT_ID:
            return text(parent, String::valueOf, t -> new ObjectId(t.trim()));
        case REGEX:
            return text(parent, CellEditorProviderMongo::regexText, CellEditorProviderMongo::parseRegex);
        case DATE:
            return text(parent, v -> dateFormat(DATE_FORMATS[0]).format((Date) v),
                    CellEditorProviderMongo::parseDate);
        case TIMESTAMP:
            return text(parent, v -> ((BSONTimestamp) v).getTime() + ", " + ((BSONTimestamp) v).getInc(), t -> {
                // Every run of non-digits becomes one separator, so "1700, 3" and "time 1700 inc
                // 3" both give time 1700 and inc 3. A single number gives inc 0, and empty text
                // fails to parse.
                String[] parts = t.replaceAll("[^0-9]+", " ").trim().split(" ");
                return new BSONTimestamp(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            });
        case BINARY:
            // Shows either a Binary's bytes or a raw byte array as base 64; invalid base 64 throws
            // when read back.
            return text(parent,
                    v -> Base64.getEncoder().encodeToString(v instanceof Binary ? ((Binary) v).getData() : (byte[]) v),
                    t -> new Binary(Base64.getDecoder().decode(t.trim())));
        default: // STRING, UNDEFINED and the types edited as their text
            return text(parent, String::valueOf, t -> t);
        }
    }

    private static StandaloneEditor text(Composite parent, Function<Object, String> toText,
            Function<String, Object> fromText) {
        return new StandaloneTextCellEditor(parent, toText, fromText);
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // A new format is made on each call with the display time zone read at that moment, so a
        // changed setting applies to the next conversion.
        format.setTimeZone(AppProperties.INSTANCE.getDateDisplayTimeZone());
        format.setLenient(false);
        return format;
    }

    private static Object parseDate(String text) {
        for (String pattern : DATE_FORMATS) {
            try {
                return dateFormat(pattern).parse(text.trim());
            } catch (ParseException e) {
                // try the next, shorter format
            }
        }
        // When no pattern matches, the editor reports no value instead of failing.
        return null;
    }

    /** @return the source, or "/source/flags" when the expression has flags */
    private static String regexText(Object value) {
        // A value without flags, or one that is not a Pattern, is shown as its plain source.
        if (!(value instanceof Pattern) || ((Pattern) value).flags() == 0) {
            return value instanceof Pattern ? ((Pattern) value).pattern() : value.toString();
        }
        int flags = ((Pattern) value).flags();
        // Only the four flags i, m, s and x are written; for example, CASE_INSENSITIVE | MULTILINE
        // on "ab" gives "/ab/im".
        return "/" + ((Pattern) value).pattern() + "/" + ((flags & Pattern.CASE_INSENSITIVE) != 0 ? "i" : "")
                + ((flags & Pattern.MULTILINE) != 0 ? "m" : "") + ((flags & Pattern.DOTALL) != 0 ? "s" : "")
                + ((flags & Pattern.COMMENTS) != 0 ? "x" : "");
    }

    private static Object parseRegex(String text) {
        int end = text.lastIndexOf('/');
        // Text that does not start with '/', or that has no second '/', is compiled whole as the
        // source; "/" alone is one such text.
        if (!text.startsWith("/") || end < 1) {
            return Pattern.compile(text);
        }
        // Letters after the last '/' are flags, so "/a/b/i" has source "a/b" and flag i; unknown
        // letters are ignored.
        String flags = text.substring(end + 1);
        return Pattern.compile(text.substring(1, end), (flags.contains("i") ? Pattern.CASE_INSENSITIVE : 0)
                | (flags.contains("m") ? Pattern.MULTILINE : 0) | (flags.contains("s") ? Pattern.DOTALL : 0)
                | (flags.contains("x") ? Pattern.COMMENTS : 0));
    }
}
