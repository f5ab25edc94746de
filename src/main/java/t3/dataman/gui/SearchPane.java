package t3.dataman.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;

/**
 * The query builder beside a collection view; it writes query, projection and sort into its owner.
 */
public abstract class SearchPane extends Composite {

    /**
     * The view the search pane builds queries for.
     */
    public interface Owner {

        void hideSearchPane();

        /**
         * @return the field whose path name was dragged as text, or null when the text is none
         */
        Field getDragField(String text);

        DBValueConverter getDBValueConverter();

        CellEditorProvider getCellEditorProvider();

        /**
         * The three setters take query, projection and sort as JSON text.
         */
        void setQueryBase(String json);

        void setQueryFields(String json);

        void setQuerySort(String json);

        void showProjectionAndSort(boolean show);

        void runQuery();
    }

    protected final Owner owner;
    /**
     * False until enableDrag(true). Subclasses read it to decide whether to take dragged field
     * names.
     */
    protected boolean isDragEnabled = false;

    public SearchPane(Composite parent, Owner owner) {
        super(parent, SWT.NONE);
        this.owner = owner;
    }

    public void enableDrag(boolean isEnabled) {
        this.isDragEnabled = isEnabled;
    }
}
