package t3.utils.connman;

import java.util.UUID;

/**
 * A connection used lately, as listed on the welcome page.
 */
public class RecentConnection {

    private final UUID id;
    private final String name;

    /**
     * Keeps only the name at creation, so a later rename does not change it.
     */
    public RecentConnection(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
