/*
 * Base for the rows of the query builder's search area: it stores the row's ActionHandler and
 * nesting depth, indents itself by that depth, and gives subclasses a bordered inner container to
 * hold their controls. Subclasses add their widgets to indentationContainer and supply getJson for
 * their part of the query.
 */
package t3.dataman.mongodb.gui.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import t3.dataman.gui.SearchPane;

public abstract class SearchItemPanel extends Composite
{
    /**
     * Callbacks from a search row to the surrounding search pane; LogicalOperatorPanel uses
     * searchCriteriaChanged and removeSearchItem.
     */
    public interface ActionHandler
    {
        public void searchCriteriaChanged();
        public void removeSearchItem(SearchItemPanel searchItem);
        public void searchItemHeightChanged();
        public void startSearch();
        public SearchPane.Owner getOwner();
    }

    protected final ActionHandler actionHandler;
    protected int indentLevel = 0;
    protected final Composite indentationContainer;

    public SearchItemPanel(Composite parent, ActionHandler actionHandler, int indentLevel)
    {
        super(parent, SWT.NONE);

        this.actionHandler = actionHandler;
        this.indentLevel = indentLevel;

        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout glIndent = new GridLayout(1, false);
        // The indent is the only left offset: depth 2 gives twice INDENT_SPACE pixels, and depth 0
        // gives none.
        glIndent.marginLeft = indentLevel * SearchPaneMongo.INDENT_SPACE;
        glIndent.marginWidth = 0;
        glIndent.marginRight = 0;
        glIndent.marginHeight = 0;
        glIndent.marginBottom = 0;
        glIndent.marginTop = 0;
        setLayout(glIndent);

        // This shaded background shows mainly in the left indent margin, because the inner
        // container fills the rest of the row's width.
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        // Controls of a search item are added to this indentation container
        // rather than directly to the search item panel.
        indentationContainer = new Composite(this, SWT.BORDER);
        indentationContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Two columns; a subclass that adds a single child, as LogicalOperatorPanel does, leaves
        // the second column empty.
        GridLayout glSearchCriteria = new GridLayout(2, false);
        glSearchCriteria.marginRight = 0;
        glSearchCriteria.marginLeft = 0;
        glSearchCriteria.marginWidth = 5;
        glSearchCriteria.marginBottom = 0;
        glSearchCriteria.marginTop = 0;
        glSearchCriteria.marginHeight = 3;
        glSearchCriteria.verticalSpacing = 3;
        indentationContainer.setLayout(glSearchCriteria);
    }

    public int getIndentLevel()
    {
        return indentLevel;
    }

    public abstract String getJson();
}
