package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A bar at the bottom of the main window showing a line of text.
 */
public class NotificationBar extends Composite {

    private final Label label;

    public NotificationBar(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public void setText(String text) {
        // SWT's Label.setText rejects null, so null is shown as empty text.
        label.setText(text == null ? "" : text);
        // Lays the bar out again so the label's size follows the new text.
        layout();
    }
}
