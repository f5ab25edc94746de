package t3.utils.connman;

import com.mongodb.MongoClient;

/**
 * An open connection: its settings and the driver's client.
 */
public class Connection {

    private ConnectionInfo connectionInfo;
    /**
     * Replaced by copyFrom and cleared by close.
     */
    private MongoClient client;

    public Connection(ConnectionInfo connectionInfo, MongoClient client) {
        this.connectionInfo = connectionInfo;
        this.client = client;
    }

    /**
     * @return the {@link MongoClient}, null once closed
     */
    public Object getClient() {
        // Typed Object, so callers cast to MongoClient.
        return client;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Takes over the settings and the client of another connection.
     */
    public void copyFrom(Connection other) {
        this.connectionInfo = other.connectionInfo;
        // Both connections then hold the same client. close on one closes it for both, yet only
        // that one reports not connected.
        this.client = other.client;
    }

    /**
     * Closes the client; the connection is not connected afterwards.
     */
    public void close() {
        // Repeated calls do nothing.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public boolean isConnected() {
        return client != null;
    }
}
