/*
 * Provides field-key completions for a MegaShell by handing the lookup to a ShellSchemaScanner
 * built on the same shell passed to the superclass. Instances come only from create, because the
 * constructor is private.
 */
package t3.dataman.mongodb.gui.autocomplete;

import com.google.common.collect.ImmutableList;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.EnvironmentElement;
import t3.utils.mongodb.megashell.MongoDbAutoCompleter;

public class MongoDbShellAutoCompleter extends MongoDbAutoCompleter {

    private final ShellSchemaScanner shellSchemaScanner;

    public static MongoDbShellAutoCompleter create(MegaShell shell) {

        return new MongoDbShellAutoCompleter(shell);
    }

    private MongoDbShellAutoCompleter(MegaShell shell) {

        super(shell);

        shellSchemaScanner = new ShellSchemaScanner(shell);
    }

    /**
     * Returns the scanner's cached keys, or an empty list while the collection's query is pending
     * or not yet answered.
     */
    @Override
    protected ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection) {

        return shellSchemaScanner.getFieldKeys(collection);
    }
}
