package t3.dataman.gui.indexmanager;

import t3.utils.Tuple;
import t3.utils.document.Document;

/**
 * The keys and the options of an index.
 */
public class IndexInfo {

    /** MongoDB's text-search languages: first the name shown, second the language sent. */
    @SuppressWarnings("unchecked")
    public static final Tuple<String, String>[] TEXT_LANGUAGES = new Tuple[] {
            new Tuple<>("None", "none"),
            new Tuple<>("Danish", "danish"),
            new Tuple<>("Dutch", "dutch"),
            new Tuple<>("English", "english"),
            new Tuple<>("Finnish", "finnish"),
            new Tuple<>("French", "french"),
            new Tuple<>("German", "german"),
            new Tuple<>("Hungarian", "hungarian"),
            new Tuple<>("Italian", "italian"),
            new Tuple<>("Norwegian", "norwegian"),
            new Tuple<>("Portuguese", "portuguese"),
            new Tuple<>("Romanian", "romanian"),
            new Tuple<>("Russian", "russian"),
            new Tuple<>("Spanish", "spanish"),
            new Tuple<>("Swedish", "swedish"),
            new Tuple<>("Turkish", "turkish") };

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
}
