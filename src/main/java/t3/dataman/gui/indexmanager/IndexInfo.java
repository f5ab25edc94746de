/*
 * Holds the key document and the option document of one index, each an empty Document until set.
 * IndexDialog fills both before passing the object to createIndex. Also provides a fixed table of
 * text-search languages as pairs of a shown name and a sent value.
 */
package t3.dataman.gui.indexmanager;

import t3.utils.Tuple;
import t3.utils.document.Document;

/**
 * The keys and the options of an index.
 */
public class IndexInfo {

    /** MongoDB's text-search languages: first the name shown, second the language sent. */
    public static final Tuple<String, String>[] TEXT_LANGUAGES = languages("None", "Danish", "Dutch", "English",
            "Finnish", "French", "German", "Hungarian", "Italian", "Norwegian", "Portuguese", "Romanian", "Russian",
            "Spanish", "Swedish", "Turkish");

    /**
     * Both documents start empty, not null.
     */
    private Document docFields = new Document("", null);
    private Document docOptions = new Document("", null);

    public Document getDocFields() {
        return docFields;
    }

    public void setDocFields(Document docFields) {
        this.docFields = docFields;
    }

    public Document getDocOptions() {
        return docOptions;
    }

    public void setDocOptions(Document docOptions) {
        this.docOptions = docOptions;
    }

    @SuppressWarnings("unchecked")
    private static Tuple<String, String>[] languages(String... names) {
        // Java cannot create an array of a generic type directly, hence the raw array and the
        // unchecked warning.
        Tuple<String, String>[] languages = new Tuple[names.length];
        for (int i = 0; i < names.length; i++) {
            // The sent value is the lower-cased name: "English" becomes ("English", "english") and
            // "None" becomes ("None", "none").
            languages[i] = new Tuple<>(names[i], names[i].toLowerCase());
        }
        return languages;
    }
}
