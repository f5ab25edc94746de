/*
 * Lets a Boolean be picked from a read-only "true"/"false" combo, while a hidden text control,
 * excluded from layout, mirrors the selected item, so code that reads the editor's text control
 * sees the same value.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a Boolean chosen in a read-only combo; a hidden text holds the chosen value's text.
 */
public class StandaloneDialogCellEditor extends StandaloneEditor {

    private final Combo combo;
    private final Text text;

    public StandaloneDialogCellEditor(Composite parent) {
        combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setItems("true", "false");
        text = new Text(parent, SWT.READ_ONLY);
        GridData hidden = new GridData();
        hidden.exclude = true;
        text.setLayoutData(hidden);
        text.setVisible(false);
        // Keeps the hidden text in step whenever the combo's selection changes.
        combo.addModifyListener(e -> text.setText(combo.getText()));
        // Starts on "true", since a null value selects index 0.
        setValue(null);
    }

    /**
     * The listener hears of every change of the value.
     */
    public void addValueModifiedListener(ModifyListener listener) {
        combo.addModifyListener(listener);
    }

    @Override
    public void setValue(Object value) {
        // Only a value whose text is "false" selects "false"; null, Boolean.TRUE or any other
        // value selects "true".
        combo.select("false".equals(String.valueOf(value)) ? 1 : 0);
        text.setText(combo.getText());
    }

    @Override
    public Object getValue() {
        // The combo only holds "true" or "false", so this yields the matching Boolean.
        return Boolean.valueOf(combo.getText());
    }

    @Override
    public Text getText() {
        return text;
    }

    @Override
    protected Control getControl() {
        return combo;
    }

    @Override
    public void dispose() {
        combo.dispose();
        text.dispose();
    }
}
