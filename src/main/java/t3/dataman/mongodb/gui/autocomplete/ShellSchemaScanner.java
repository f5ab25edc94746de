package t3.dataman.mongodb.gui.autocomplete;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.EnvironmentElement;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Utility class to discover the document schemas of the data in the Shell.
 * by sending "find" queries.
 * 
 * <p>
 * Things that are intentionally not supported (yet), due to the nature of Shell output:
 * 
 * <li>key names containing '.', because the shell output '.'-separated keys the same way as
 * path-separated nested keys
 * 
 * <li>key names containing '\n', because shells seem to truncate newlines within JSON strings,
 * leading to invalid JSON output beyond recovery.
 * 
 * <li>keys deeper than depth 2 (nested sub docs (key_0). within sub docs (key_1))
 */
public class ShellSchemaScanner {

    /**
     * JSON parser.
     */
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    /**
     * The shell to use.
     */
    private final MegaShell shell;

    /**
     * Number of newest documents, by descending _id, sampled per collection to collect keys.
     */
    private final int sampleSize = 50;

    /**
     * Collections for which there is currently a running query.
     */
    private final Set<String> pendingCollections = new HashSet<>();

    /**
     * Potential value to compare, in order to determine whether to flush the cache.
     */
    private ShellStatus previousStatus;

    /**
     * Discovered collection keys.
     */
    private final Map<String, ImmutableList<EnvironmentElement>> fieldKeys = new HashMap<>();

    /**
     * Lock protecting concurrent access to {@link #fieldKeys} and {@link #pendingCollections}.
     */
    private final Lock fieldKeyLock = new ReentrantLock();

    public ShellSchemaScanner(MegaShell shell) {

        this.shell = shell;
    }

    /**
     * @param collection
     *            collection name
     * @return immutable list of key elements, or an empty immutable list, if the collection name
     *         is empty/blank or the keys are not known yet
     */
    public ImmutableList<EnvironmentElement> getFieldKeys(String collection) {

        // A null or blank collection name never triggers a query.
        if (Strings.nullToEmpty(collection).trim().isEmpty()) {
            return ImmutableList.of();
        }

        final ShellStatus currentStatus = shell.getShellStatus();

        // The cache is cleared when the shell status changes, since the keys found may belong to
        // another server or database. This check and previousStatus are outside the lock; the
        // cache and the pending marks of the previous status are cleared under it.
        if (previousStatus != null && !previousStatus.equals(currentStatus)) {
            // flush cache, because current status is different
            fieldKeyLock.lock();
            try {
                fieldKeys.clear();
                pendingCollections.clear();
            } finally {
                fieldKeyLock.unlock();
            }

            Logger.debug("Shell status changed from previous status '" + previousStatus + "' "
                    + "to current status '" + currentStatus + "', so flushed field key cache.");
        }

        fieldKeyLock.lock();
        ImmutableList<EnvironmentElement> result;
        try {

            // While a query for the collection is running, further requests return empty instead
            // of sending a second query.
            if (pendingCollections.contains(collection)) {
                // dup request ignored
                result = ImmutableList.of();
            } else if (fieldKeys.containsKey(collection)) {
                result = fieldKeys.get(collection);
            } else {
                // The collection stays pending until the callback has run; the callback clears the
                // mark on every outcome, so a collection whose query gave no keys is queried again
                // at the next request.
                pendingCollections.add(collection);

                shell.execute(
                        "db." + collection
                                // descending order to get more "recent" data
                                + ".find().sort({_id: -1}).limit(" + sampleSize + ")"

                                // using forEach() to avoid having to worry about different print formats,
                                // given that print() always outputs in relaxed JSON format, while console
                                // prints in MongoDB Shell format when paged
                                + ".forEach(function(f) { print(tojson(f, '', true)); })",

                        createUpdateFieldKeysFunction(collection, currentStatus));

                result = ImmutableList.of();
            }
        } finally {
            fieldKeyLock.unlock();
        }

        previousStatus = currentStatus;
        return result;
    }

    private Function<ShellOutput, Void> createUpdateFieldKeysFunction(String collection, ShellStatus queryStatus) {

        return shellOutput -> {

            // A failed command leaves the cache unchanged.
            if (!shellOutput.getShellStatus().isStatusOk()) {

                clearPending(collection);
                return null;
            }

            final List<BasicDBObject> documents = new ArrayList<>(sampleSize);

            for (String line : Strings.nullToEmpty(shellOutput.getText()).split("\\n")) {

                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                try {
                    // Each printed document is expected on one line, because tojson is called with
                    // its third argument true.
                    documents.add(jsonParser.parse(line));
                } catch (Exception e) {

                    Logger.debug(e, "Couldn't parse line '" + line + "'.");

                    // Parsing stops at the first bad line; documents parsed before it are still
                    // used.
                    break;
                }
            }

            if (documents.isEmpty()) {
                Logger.debug("Couldn't parse any lines, ignoring. Text was:\n"
                        + shellOutput.getText());

                clearPending(collection);
                return null;
            }

            fieldKeyLock.lock();
            try {
                // Keys are stored and the pending mark cleared under one lock, so readers never
                // see both states for a collection. Keys of a status the shell has left are not
                // stored.
                if (queryStatus.equals(shell.getShellStatus())) {
                    fieldKeys.put(collection, extractFieldKeys(documents));
                }
                pendingCollections.remove(collection);
            } finally {
                fieldKeyLock.unlock();
            }

            return null;
        };
    }

    /**
     * Clears the pending mark of a collection whose query gave no keys.
     */
    private void clearPending(String collection) {
        fieldKeyLock.lock();
        try {
            pendingCollections.remove(collection);
        } finally {
            fieldKeyLock.unlock();
        }
    }

    private ImmutableList<EnvironmentElement> extractFieldKeys(List<BasicDBObject> documents) {

        final Set<String> keys = new HashSet<>();

        for (BSONObject doc : documents) {

            class KeyNode {

                public final BSONObject document;
                public final String prefix;

                public KeyNode(BSONObject document, String prefix) {

                    this.document = document;
                    this.prefix = prefix;
                }
            }

            Deque<KeyNode> stack = new ArrayDeque<>();
            // Walking uses an explicit stack, with a prefix of "" for top-level fields.
            stack.push(new KeyNode(doc, ""));

            while (!stack.isEmpty()) {

                KeyNode node = stack.pop();

                for (String fieldName : node.document.keySet()) {

                    keys.add(node.prefix + fieldName);

                    Object value = node.document.get(fieldName);
                    Logger.debug(fieldName + ": " + (value == null ? null : value.getClass()));

                    // Arrays are not walked into, so keys inside array elements are never
                    // collected.
                    if (value instanceof BSONObject && !(value instanceof BasicBSONList)) {
                        // The new prefix is the parent prefix plus fieldName and "."; for
                        // {a: {b: {c: 1}}} the keys are "a", "a.b" and "a.b.c".
                        stack.push(new KeyNode((BSONObject) value, node.prefix + fieldName + "."));
                    }
                }
            }
        }

        final ImmutableList.Builder<EnvironmentElement> builder = ImmutableList.builder();
        // Keys come from a HashSet, so duplicates across documents appear once and the list has no
        // fixed order.
        for (String key: keys) {
            builder.add(new EnvironmentElement(key, "fieldKey", ""));
        }

        Logger.debug("Extracted keys:  " + builder.build());

        return builder.build();
    }
}
