package t3.utils.connectiontreemodel;

import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * Tree node of an open connection; its databases are read from the server when first asked for.
 */
public class ConnectionNode {

    private final Connection connection;
    private List<DatabaseNode> databases;

    public ConnectionNode(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public List<DatabaseNode> getDatabases() {
        // Read once. On failure an empty list stays cached and is not retried for this node.
        if (databases == null) {
            databases = new ArrayList<>();
            try {
                // A closed connection gives a null client here. The resulting exception is caught
                // and leaves the list empty.
                for (String name : ((MongoClient) connection.getClient()).listDatabaseNames()) {
                    databases.add(new DatabaseNode(this, name));
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "Couldn't list the databases");
            }
        }
        return databases;
    }

    /**
     * @return the database node with the given name, or null
     */
    public DatabaseNode getDatabase(String name) {
        // Linear scan; the first node with the name is returned.
        for (DatabaseNode databaseNode : getDatabases()) {
            if (databaseNode.getName().equals(name)) {
                return databaseNode;
            }
        }
        return null;
    }

    /**
     * @return the new database node, or the one already there with that name
     */
    public DatabaseNode addDatabase(String name) {
        DatabaseNode databaseNode = getDatabase(name);
        if (databaseNode == null) {
            // Added only when no node has the name, so this method never creates duplicates.
            databaseNode = new DatabaseNode(this, name);
            getDatabases().add(databaseNode);
        }
        return databaseNode;
    }

    public void removeDatabase(DatabaseNode databaseNode) {
        getDatabases().remove(databaseNode);
    }

    @Override
    public String toString() {
        // The tree shows the name from the settings, so renaming the connection changes this text.
        return connection.getConnectionInfo().getName();
    }
}
