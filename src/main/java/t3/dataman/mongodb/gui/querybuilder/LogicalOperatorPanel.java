/*
 * Shows one $and/$or row of the query builder: a read-only drop-down holding the two operator
 * names, a stretching spacer and a remove icon, all placed in the indentation container that the
 * base panel supplies. Picking an operator tells the handler the criteria changed, and clicking
 * the icon asks the handler to remove this row. getJson turns the current choice into the opening
 * text of an operator expression.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class LogicalOperatorPanel extends SearchItemPanel
{
    /**
     * Read-only, so its text is always one of the two entries added below; getJson copies that
     * text straight into the output.
     */
    protected Combo logicalOps;

    public LogicalOperatorPanel(Composite parent, final ActionHandler actionHandler, boolean isAnd, int indentLevel)
    {
        super(parent, actionHandler, indentLevel);

        Composite opContainer = new Composite(indentationContainer, SWT.NONE);
        opContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Three columns: the operator drop-down, a spacer label that takes the spare width, and
        // the remove icon pushed to the right edge.
        GridLayout glFieldContainer = new GridLayout(3, false);
        glFieldContainer.marginWidth = 0;
        glFieldContainer.marginRight = 0;
        glFieldContainer.marginLeft = 0;
        glFieldContainer.marginHeight = 0;
        glFieldContainer.marginBottom = 0;
        glFieldContainer.marginTop = 0;
        glFieldContainer.horizontalSpacing = 10;
        opContainer.setLayout(glFieldContainer);

        logicalOps = new Combo(opContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        logicalOps.add("$and");
        logicalOps.add("$or");
        logicalOps.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                actionHandler.searchCriteriaChanged();
            }
        });
        // Setting the text from code raises no selection event, so choosing the initial operator
        // here does not call searchCriteriaChanged.
        if (isAnd)
        {
            logicalOps.setText("$and");
        }
        else
        {
            logicalOps.setText("$or");
        }

        Label lblPadding = new Label(opContainer, SWT.NONE);
        lblPadding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        final Label btnRemove = Components.createIconButton(opContainer);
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

                // The handler receives this panel itself so it can find and remove it; unlike
                // ProjectionPanel and SortPanel, this row does not dispose itself before calling
                // the handler.
                actionHandler.removeSearchItem(LogicalOperatorPanel.this);
            }
        });
    }

    @Override
    public String getJson()
    {
        StringBuilder json = new StringBuilder();

        // Only nested operators (indent above zero) get an opening brace. For example, indent 1
        // with $or gives "{ $or: [ ", and indent 0 with $and gives "$and: [ ". The returned text
        // leaves the array and any brace open.
        if (indentLevel > 0)
        {
            json.append("{ ");
        }

        json.append(logicalOps.getText());
        json.append(": [ ");

        return json.toString();
    }
}
