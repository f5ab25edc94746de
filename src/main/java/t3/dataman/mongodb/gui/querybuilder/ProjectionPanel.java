/*
 * Edits one projection entry: a text field for the field name, a read-only include/exclude
 * drop-down and a remove icon, laid out in one row. Name edits, option changes and removal are
 * each reported to the owner's ActionHandler with this panel passed along, so the handler knows
 * which entry changed. Text dragged onto the name field replaces its contents. getJson renders the
 * entry as the quoted name followed by 1 or 0. setOption lets the owner switch the option from
 * outside, but it leaves a request to include _id unapplied.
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

public class ProjectionPanel extends Composite
{
    /**
     * Callbacks to the owner of the projection rows; each one passes the panel that raised it.
     */
    public interface ActionHandler
    {
        void removeProjectionField(ProjectionPanel projectionPanel);
        void fieldChanged(ProjectionPanel projectionPanel);
        /**
         * applyToAll is computed by the selection listener below; it is false only when a field
         * named _id is switched to exclude.
         */
        void optionChanged(ProjectionPanel projectionPanel, boolean included, boolean applyToAll);
    }

    protected final Text projectionField;
    protected final Combo projectionOps;

    /**
     * Entry order matters: index 0 is include and index 1 is exclude, and both the selection
     * listener and getJson test for index 0.
     */
    protected static final String OP_INCLUDE = "include";
    protected static final String OP_EXCLUDE = "exclude";

    public ProjectionPanel(Composite parent, final ActionHandler actionHandler, String fieldName, boolean isIncluded)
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

        projectionField = new Text(this, SWT.BORDER);
        projectionField.setText(fieldName);
        projectionField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The listener is attached after the initial setText, so filling in fieldName during
        // construction does not call fieldChanged; later typing and drops do.
        projectionField.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                actionHandler.fieldChanged(ProjectionPanel.this);
            }
        });

        projectionOps = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        projectionOps.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        projectionOps.add(OP_INCLUDE);
        projectionOps.add(OP_EXCLUDE);
        if (isIncluded)
        {
            projectionOps.select(0);
            projectionOps.setText(OP_INCLUDE);
        }
        else
        {
            projectionOps.select(1);
            projectionOps.setText(OP_EXCLUDE);
        }
        projectionOps.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                boolean isIncluded = (projectionOps.getSelectionIndex() == 0);
                // For example, choosing exclude on a field typed as " _id " gives isIncluded false
                // and, after trimming, a match on _id, so applyToAll is false. Exclude on any
                // other name, or include on any name, gives true.
                boolean applyToAll = (isIncluded) || (!projectionField.getText().trim().equals("_id")) ;
                actionHandler.optionChanged(ProjectionPanel.this, isIncluded, applyToAll);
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

                // The panel is disposed before the handler is told, so by the time
                // removeProjectionField runs, this panel's widgets can no longer be read.
                dispose();
                actionHandler.removeProjectionField(ProjectionPanel.this);
            }
        });

        prepareDropTarget();
    }

    protected void prepareDropTarget()
    {
        // The background is captured once, before any highlight, so dragLeave can restore the
        // field's own colour.
        final Color txtBackground = projectionField.getBackground();

        // Initialize DropTarget
        int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
        DropTarget dropTarget = new DropTarget(projectionField, operations);
        final TextTransfer textTransfer = TextTransfer.getInstance();
        Transfer[] types = new Transfer[]{textTransfer};
        dropTarget.setTransfer(types);

        dropTarget.addDropListener(new DropTargetAdapter()
        {
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                // Only text payloads highlight the field; other data types leave its colour
                // unchanged.
                if(textTransfer.isSupportedType(event.currentDataType))
                {
                    projectionField.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                }
            }

            @Override
            public void dragLeave(DropTargetEvent event)
            {
                projectionField.setBackground(txtBackground);
            }

            @Override
            public void drop(DropTargetEvent event)
            {
                if(textTransfer.isSupportedType(event.currentDataType))
                {
                    String text = (String) event.data;
                    // Dropped text replaces the whole field rather than being inserted at the
                    // cursor, and the resulting modify event reports fieldChanged.
                    projectionField.setText(text);
                }
            }
        });
    }

    public void focus()
    {
        projectionField.setFocus();
    }

    /**
     * Changes the option from code without user input; a programmatic select raises no selection
     * event, so optionChanged is not fired back to the handler.
     */
    public void setOption(boolean isIncluded)
    {
        // _id is always included unless explicitly excluded
        if ((isIncluded) && (projectionField.getText().trim().equals("_id")))
        {
            return;
        }

        if (isIncluded)
        {
            projectionOps.select(0);
            projectionOps.setText(OP_INCLUDE);
        }
        else
        {
            projectionOps.select(1);
            projectionOps.setText(OP_EXCLUDE);
        }
    }

    public String getJson()
    {
        StringBuilder json = new StringBuilder();

        json.append('"');
        json.append(projectionField.getText());
        json.append("\": ");

        // Any index other than 0 yields 0; for example, a field "age" set to exclude gives "age":
        // 0. The name is copied untrimmed, unlike in the _id checks above.
        if (projectionOps.getSelectionIndex() == 0)
        {
            json.append('1');
        }
        else
        {
            json.append('0');
        }

        return json.toString();
    }
}
