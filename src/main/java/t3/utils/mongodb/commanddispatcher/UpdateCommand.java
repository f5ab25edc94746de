package t3.utils.mongodb.commanddispatcher;

/**
 * Work on the database, run off the UI thread by {@link CommandDispatcher}.
 */
public abstract class UpdateCommand {

    /**
     * Runs on a new thread; must not touch widgets.
     */
    public abstract void run();
}
