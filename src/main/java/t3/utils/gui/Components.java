package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Small widgets built from plain SWT controls.
 */
public class Components {

    public static Label createIconButton(Composite parent) {
        return createIconButton(parent, null);
    }

    /**
     * A label acting as an icon button: callers act on mouse up unless its data is "exited", which it is
     * while the pointer is outside the label after a press (a press released outside means no click).
     *
     * @param background the label's background, or null for the default
     */
    public static Label createIconButton(Composite parent, Color background) {
        final Label label = new Label(parent, SWT.NONE);
        if (background != null) {
            label.setBackground(background);
        }
        final boolean[] pressed = {false};
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                pressed[0] = true;
                label.setData(null);
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // the callers' listeners run after this one and still see the data; reset it afterwards
                pressed[0] = false;
                Point size = label.getSize();
                if (e.x < 0 || e.y < 0 || e.x >= size.x || e.y >= size.y) {
                    label.setData("exited");
                }
                label.getDisplay().asyncExec(() -> {
                    if (!label.isDisposed()) {
                        label.setData(null);
                    }
                });
            }
        });
        label.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseExit(MouseEvent e) {
                if (pressed[0]) {
                    label.setData("exited");
                }
            }

            @Override
            public void mouseEnter(MouseEvent e) {
                label.setData(null);
            }
        });
        return label;
    }
}
