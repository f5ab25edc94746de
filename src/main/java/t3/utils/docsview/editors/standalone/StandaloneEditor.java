package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * An editor of one value of a field type, placed directly in a composite (not in a table cell).
 */
public abstract class StandaloneEditor {

    /**
     * @param value a value of the editor's type, its text, or null for none
     */
    public abstract void setValue(Object value);

    /**
     * @return the value as the database takes it for the editor's type, or null when the input is not one
     */
    public abstract Object getValue();

    /**
     * @return the text control holding the value as text
     */
    public abstract Text getText();

    /**
     * @return the outermost control of the editor
     */
    protected abstract Control getControl();

    public boolean setFocus() {
        // Focus goes to the outermost control only.
        return getControl().setFocus();
    }

    public void dispose() {
        // Disposes only the outermost control; an editor with several top-level controls overrides
        // this.
        getControl().dispose();
    }

    public void setLayoutData(Object layoutData) {
        // Layout data goes to the outermost control only.
        getControl().setLayoutData(layoutData);
    }
}
