/*
 * Holds one database under a connection node and reads its collection names from the server once,
 * when getCollections, contains, getCollection or a change first needs them. Later calls work only
 * on the cached list of CollectionNode children. Its connection comes from the parent node, so
 * every node below shares one Connection.
 */
package t3.utils.connectiontreemodel;

import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * Tree node of a database; its collections are read from the server when first asked for.
 */
public class DatabaseNode {

    private final ConnectionNode parent;
    private final String name;
    private List<CollectionNode> collections;

    public DatabaseNode(ConnectionNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ConnectionNode getParent() {
        return parent;
    }

    public Connection getConnection() {
        return parent.getConnection();
    }

    public List<CollectionNode> getCollections() {
        if (collections == null) {
            // Assigned before reading so a failed read is not retried: the error is logged and an
            // empty or partial list stays cached.
            collections = new ArrayList<>();
            try {
                for (String collName : ((MongoClient) getConnection().getClient()).getDB(name).getCollectionNames()) {
                    collections.add(new CollectionNode(this, collName));
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Couldn't list the collections of " + name);
            }
        }
        return collections;
    }

    public boolean contains(String collectionName) {
        return getCollection(collectionName) != null;
    }

    /**
     * @return the collection node with the given name, or null
     */
    public CollectionNode getCollection(String collectionName) {
        for (CollectionNode collectionNode : getCollections()) {
            if (collectionNode.getName().equals(collectionName)) {
                return collectionNode;
            }
        }
        return null;
    }

    public CollectionNode addCollection(String collectionName) {
        // Adds without checking the name; with a duplicate, getCollection keeps returning the
        // earlier node.
        CollectionNode collectionNode = new CollectionNode(this, collectionName);
        getCollections().add(collectionNode);
        return collectionNode;
    }

    public void removeCollection(CollectionNode collectionNode) {
        // Removes by identity, since CollectionNode doesn't override equals.
        getCollections().remove(collectionNode);
    }

    @Override
    public String toString() {
        return name;
    }
}
