package t3.utils.mongodb.megashell;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.EnvironmentElement;

/**
 * Proposes field keys inside the query document of {@code db.<collection>.<method>({ ... })}.
 */
public abstract class MongoDbAutoCompleter {

    /**
     * Zero-length array, so toArray(NONE) at the end allocates one of the right size and an empty
     * result needs no new array.
     */
    private static final ICompletionProposal[] NONE = new ICompletionProposal[0];

    /** A call on a collection whose first argument is a document: collection in group 1. */
    private static final Pattern QUERY_START = Pattern.compile("db\\.([\\w$.]+?)\\.\\w+\\(\\s*\\{");

    /** The key being typed right after '{' or ',': the prefix in group 1. */
    private static final Pattern KEY_PREFIX = Pattern.compile("[{,]\\s*([\\w$.]*)$");

    protected final MegaShell shell;

    public MongoDbAutoCompleter(MegaShell shell) {
        this.shell = shell;
    }

    /**
     * @param code
     *            the text before the cursor
     * @param offset
     *            the cursor's offset in the document
     * @return the field keys of the collection starting with the typed prefix, when the cursor is at
     *         a key of the query document; otherwise none
     */
    public ICompletionProposal[] computeCompletionProposals(String code, int offset) {
        String collection = null;
        int start = -1;
        // Only the last call found counts; start ends up just after its opening '{'.
        Matcher m = QUERY_START.matcher(code);
        while (m.find()) {
            collection = m.group(1);
            start = m.end();
        }
        if (collection == null) {
            return NONE;
        }
        // the cursor must be directly inside the document just opened, not in a nested one
        int depth = 0;
        for (int i = start; i < code.length(); i++) {
            char c = code.charAt(i);
            // Any opener puts the cursor in a nested value. A closer at depth 0 ends the query
            // document itself, so the cursor is outside it.
            if (c == '{' || c == '[' || c == '(') {
                depth++;
            } else if ((c == '}' || c == ']' || c == ')') && depth-- == 0) {
                return NONE;
            }
        }
        // Starting one character earlier keeps the '{' itself, so the first key can match.
        // Example: "db.orders.find({ i" gives "{ i" and the prefix "i".
        Matcher p = KEY_PREFIX.matcher(code.substring(start - 1));
        if (depth != 0 || !p.find()) {
            return NONE;
        }
        String prefix = p.group(1);
        // Copied because the ImmutableList cannot be sorted in place.
        List<EnvironmentElement> keys = new ArrayList<>(doCreateFieldKeyElements(collection));
        keys.sort(Comparator.comparing(EnvironmentElement::getName));
        List<ICompletionProposal> proposals = new ArrayList<>();
        for (EnvironmentElement key : keys) {
            String name = key.getName();
            if (name.startsWith(prefix)) {
                // a nested key is a valid key in the shell only when quoted
                String text = name.contains(".") ? "\"" + name + "\"" : name;
                // Replaces the typed prefix and puts the cursor after the inserted text. Example:
                // prefix "it" ending at offset 27 replaces 25..27 with "item".
                proposals.add(new CompletionProposal(text, offset - prefix.length(), prefix.length(),
                        text.length(), null, name, null, key.getDescription()));
            }
        }
        return proposals.toArray(NONE);
    }

    /**
     * @param collection
     *            collection name
     * @return the known field keys of the collection, possibly none yet
     */
    protected abstract ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection);
}
