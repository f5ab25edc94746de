/*
 * Edits one sort key: a text field for the field name, a read-only ascending/descending drop-down
 * and a remove icon, laid out in one row. Name edits and direction changes both report
 * sortChanged. Removal disposes the row and then reports removeSortField, and text dragged onto
 * the name field replaces it. getJson renders the key as the quoted field name followed by 1 for
 * ascending or -1 for descending.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class SortPanel extends Composite
{
    public interface ActionHandler
    {
        void removeSortField(SortPanel sortPanel);
        void sortChanged(SortPanel sortPanel);
    }

    protected final Text sortField;
    protected final Combo sortOps;

    /**
     * Index 0 is ascending and index 1 is descending; getJson tests only for index 0.
     */
    protected static final String OP_ASC = "ascending";
    protected static final String OP_DESC = "descending";

    public SortPanel(Composite parent, final ActionHandler actionHandler, String fieldName, boolean isAscending)
    {
        super(parent, SWT.NONE);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout glSearchOps = new GridLayout(3, false);
        glSearchOps.marginRight = 0;
        glSearchOps.marginLeft = 0;
        glSearchOps.marginWidth = 5;
        glSearchOps.marginBottom = 0;
        glSearchOps.marginTop = 0;
        glSearchOps.marginHeight = 0;
        setLayout(glSearchOps);

        sortField = new Text(this, SWT.BORDER);
        sortField.setText(fieldName);
        sortField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Attached after the initial setText, so building the row with fieldName raises no
        // sortChanged; later typing and drops do.
        sortField.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                actionHandler.sortChanged(SortPanel.this);
            }
        });

        sortOps = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        sortOps.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        sortOps.add(OP_ASC);
        sortOps.add(OP_DESC);
        if (isAscending)
        {
            sortOps.select(0);
            sortOps.setText(OP_ASC);
        }
        else
        {
            sortOps.select(1);
            sortOps.setText(OP_DESC);
        }
        // Direction changes share sortChanged with name edits, so the handler is not told which
        // part of the row changed.
        sortOps.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                actionHandler.sortChanged(SortPanel.this);
            }
        });

        final Label btnRemove = Components.createIconButton(this);
        btnRemove.setImage(ImageSource.getImage("/t3/utils/fc/16x16/bullet_delete.png"));
        btnRemove.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        btnRemove.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
                // Check if mouse is still inside search field icon
                if ("exited".equals(btnRemove.getData()))
                {
                    return;
                }

                // Disposed before the handler is told, so removeSortField receives a panel whose
                // widgets can no longer be read.
                dispose();
                actionHandler.removeSortField(SortPanel.this);
            }
        });

        prepareDropTarget();
    }

    protected void prepareDropTarget()
    {
        // Saved before any highlight so that dragLeave can put back the field's own colour.
        final Color txtBackground = sortField.getBackground();

        // Initialize DropTarget
        int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        // Move, copy and default drops are all accepted; only the text transfer type is
        // registered, so other payloads are not delivered.
        DropTarget dropTarget = new DropTarget(sortField, operations);
        final TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] types = new Transfer[]{textTransfer};
        dropTarget.setTransfer(types);

        dropTarget.addDropListener(new DropTargetAdapter()
        {
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                if (textTransfer.isSupportedType(event.currentDataType))
                {
                    sortField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
            }

            @Override
            public void dragLeave(DropTargetEvent event)
            {
                sortField.setBackground(txtBackground);
            }

            @Override
            public void drop(DropTargetEvent event)
            {
                if (textTransfer.isSupportedType(event.currentDataType))
                {
                    // The whole field is replaced by the dropped text, and the modify listener
                    // then reports sortChanged.
                    String text = (String) event.data;
                    sortField.setText(text);
                }
            }
        });
    }

    public void focus()
    {
        sortField.setFocus();
    }

    public String getJson()
    {
        StringBuilder json = new StringBuilder();

        json.append('"');
        json.append(sortField.getText());
        json.append("\": ");

        // For example, a field "name" set to descending gives "name": -1; the field text is copied
        // exactly as typed, with no trimming.
        if (sortOps.getSelectionIndex() == 0)
        {
            json.append('1');
        }
        else
        {
            json.append("-1");
        }

        return json.toString();
    }
}
