package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs with buttons of one's own.
 */
public class MessageDialogs {

    /**
     * @param kind one of the {@link MessageDialog} kinds, e.g. {@link MessageDialog#QUESTION}
     * @param defaultToSecond true to make the second button the default one
     * @return the index of the pressed button; closing the dialog gives the second (cancel) index
     */
    public static int openDialog(Shell shell, String title, String message, int kind, String button0,
            String button1, boolean defaultToSecond) {
        // Index 1 makes the second button the default, so Enter chooses it.
        MessageDialog dialog = new MessageDialog(shell, title, null, message, kind, defaultToSecond ? 1 : 0,
                button0, button1);
        int res = dialog.open();
        // Every result but the first button, including closing the dialog, maps to 1.
        return res == 0 ? 0 : 1;
    }
}
