package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Small widgets built from plain SWT controls.
 */
public class Components {

    /** A push button that runs the action when pressed. */
    public static Button createButton(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        // Listeners run in the order they were added, so the action runs after any Selection
        // listener added before this call.
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    public static Label createIconButton(Composite parent) {
        // A null background leaves the label's default background.
        return createIconButton(parent, null);
    }

    /**
     * A label acting as an icon button: callers act on mouse up unless its data is "exited", which it is
     * while the pointer is outside the label after a press (a press released outside means no click).
     *
     * @param background the label's background, or null for the default
     */
    public static Label createIconButton(Composite parent, Color background) {
        Label label = new Label(parent, SWT.NONE);
        label.setBackground(background);
        // One-element array so the listeners below can change the flag they share.
        boolean[] pressed = {false};
        label.addListener(SWT.MouseDown, e -> {
            pressed[0] = true;
            label.setData(null);
        });
        // Leaving without a press clears the mark, so only a press dragged out counts as exited.
        label.addListener(SWT.MouseExit, e -> label.setData(pressed[0] ? "exited" : null));
        label.addListener(SWT.MouseEnter, e -> label.setData(null));
        // runs before the callers' listeners, which were added later
        label.addListener(SWT.MouseUp, e -> {
            pressed[0] = false;
            Point size = label.getSize();
            // Coordinates are relative to the label, so a release outside 0..size-1 on either axis
            // is no click.
            label.setData(e.x < 0 || e.y < 0 || e.x >= size.x || e.y >= size.y ? "exited" : null);
        });
        return label;
    }
}
