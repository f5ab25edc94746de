package t3.utils.connman;

import java.util.UUID;

/**
 * The settings of one connection: its id, the name shown, and the server's host and port, or a
 * connection string ({@code mongodb://...}) when one was given.
 */
public class ConnectionInfo {

    /**
     * Only the id is final; it keys the stored settings. The other fields change in place through
     * the setters.
     */
    private final UUID id;
    private String name;
    private String host;
    private int port;
    /**
     * When set, it is used to connect instead of host and port.
     */
    private String uri;

    public ConnectionInfo(UUID id, String name, String host, int port, String uri) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.uri = uri;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // No range check here. The edit dialog's spinner limits it to 1-65535.
        this.port = port;
    }

    /**
     * @return the connection string, or null when host and port are used
     */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
