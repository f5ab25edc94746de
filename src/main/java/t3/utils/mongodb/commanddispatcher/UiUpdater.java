package t3.utils.mongodb.commanddispatcher;

/**
 * Work on the UI after an {@link UpdateCommand}, run on the UI thread.
 */
public abstract class UiUpdater {

    /**
     * The message of the exception the command threw, "" when it did not throw.
     */
    public String errMsg = "";

    /**
     * Runs whether or not the command threw; check errMsg first.
     */
    public abstract void run();
}
