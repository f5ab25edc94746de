package t3.utils.connman;

import java.util.Collection;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

/**
 * Opens, refreshes and closes connections, and keeps the saved and recent ones.
 */
public interface ConnectionManager {

    /**
     * Told when a refresh has finished; refreshed is null when it failed.
     */
    interface RefreshCallback {
        void connectionRefreshed(Connection old, Connection refreshed);
    }

    /**
     * In ConnectionManagerMongo the show methods return null when cancelled or when connecting
     * fails.
     */
    Connection show(Shell shell);

    Connection showQuickConnect(Shell shell);

    Connection showDirectConnectToUUID(UUID connectionUUID, Shell shell);

    void closeConnection(Connection connection);

    /**
     * The old connection stays open, so closing it is left to whoever receives the callback.
     */
    void refreshConnection(Connection connection, Shell shell, RefreshCallback callback);

    Collection<RecentConnection> getRecentConnections();

    void clearRecentConnections();
}
