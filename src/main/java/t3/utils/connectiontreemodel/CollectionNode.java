/*
 * Holds one collection of a database node in the connection tree and reads its index names from
 * the server lazily, on the first call that needs them. Every index lookup, add and remove goes
 * through that cached list. Creating an IndexNode is what fills the list, because its constructor
 * registers itself through addIndex.
 */
package t3.utils.connectiontreemodel;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

/**
 * Tree node of a collection; its indexes are read from the server when first asked for.
 */
public class CollectionNode {

    private final DatabaseNode parent;
    private String name;
    private List<IndexNode> indexes;

    public CollectionNode(DatabaseNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseName() {
        return parent.getName();
    }

    public DatabaseNode getParent() {
        return parent;
    }

    public List<IndexNode> getIndexes() {
        if (indexes == null) {
            // Assigned before the loop because each new IndexNode calls addIndex, which calls back
            // into getIndexes; with the field still null, that call would start another load.
            indexes = new ArrayList<>();
            try {
                MongoClient client = (MongoClient) parent.getConnection().getClient();
                for (DBObject index : client.getDB(getDatabaseName()).getCollection(name).getIndexInfo()) {
                    new IndexNode((String) index.get("name"), this);
                }
            } catch (RuntimeException e) {
                // Any runtime failure, such as a closed connection whose client is null, is only
                // logged. The list stays empty or partial and is not read again.
                Logger.warn(e, "Couldn't list the indexes of " + name);
            }
        }
        return indexes;
    }

    /**
     * @return the index node with the given name, or null
     */
    public IndexNode getIndex(String indexName) {
        for (IndexNode indexNode : getIndexes()) {
            if (indexNode.getName().equals(indexName)) {
                return indexNode;
            }
        }
        return null;
    }

    public boolean hasIndex(String indexName) {
        return getIndex(indexName) != null;
    }

    void addIndex(IndexNode indexNode) {
        getIndexes().add(indexNode);
    }

    public void removeIndex(IndexNode indexNode) {
        getIndexes().remove(indexNode);
    }

    @Override
    public String toString() {
        return name;
    }
}
