package t3.utils.docsview.editors.standalone;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a value as the text of a {@link Text}; the functions convert between the value and the text.
 */
public class StandaloneTextCellEditor extends StandaloneEditor {

    private final Text text;
    private final Function<Object, String> toText;
    private final Function<String, Object> fromText;

    /**
     * @param toText the text of a (non-null, non-text) value
     * @param fromText the value of a text; may throw for a text that is no value of the type
     */
    public StandaloneTextCellEditor(Composite parent, Function<Object, String> toText, Function<String, Object> fromText) {
        this.text = new Text(parent, SWT.BORDER);
        this.toText = toText;
        this.fromText = fromText;
    }

    @Override
    public void setValue(Object value) {
        // A String is shown as it is and null as empty, so toText only ever gets non-null values
        // that are not Strings.
        text.setText(value == null ? "" : value instanceof String ? (String) value : toText.apply(value));
    }

    @Override
    public Object getValue() {
        try {
            // A text that fromText rejects yields null instead of an exception, as the getValue
            // contract requires.
            return fromText.apply(text.getText());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Text getText() {
        return text;
    }

    @Override
    protected Control getControl() {
        return text;
    }
}
