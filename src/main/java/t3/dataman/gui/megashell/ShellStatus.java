package t3.dataman.gui.megashell;

import java.util.Objects;

/**
 * The server and database a shell works on, and whether its last command succeeded.
 */
public class ShellStatus {

    private final String server;
    private final String database;
    private final boolean statusOk;

    public ShellStatus(String server, String database, boolean statusOk) {
        this.server = server;
        this.database = database;
        this.statusOk = statusOk;
    }

    /**
     * @return true unless the last command failed or could not run
     */
    public boolean isStatusOk() {
        return statusOk;
    }

    /**
     * Statuses are equal when they are on the same server and database.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false.
        if (!(o instanceof ShellStatus)) {
            return false;
        }
        ShellStatus other = (ShellStatus) o;
        // statusOk is left out, so a failed and a succeeded status on the same server and database
        // are equal. hashCode must use the same two fields.
        return Objects.equals(server, other.server)
                && Objects.equals(database, other.database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(server, database);
    }

    @Override
    public String toString() {
        // E.g. "srv/db (failed)". A null server or database prints as "null".
        return server + "/" + database + (statusOk ? " (ok)" : " (failed)");
    }
}
