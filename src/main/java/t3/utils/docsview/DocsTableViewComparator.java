package t3.utils.docsview;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.document.Document;
import t3.utils.document.Field;

/**
 * Sorts the documents of a table by the top-level field of one column.
 */
public abstract class DocsTableViewComparator extends ViewerComparator {

    protected String column = null;
    protected boolean ascending = true;

    /**
     * Sorts by the given column; the same column again reverses the direction.
     */
    public void setColumn(String column) {
        // A column other than the current one (so also the first) starts ascending; the same
        // column again flips the direction. The column must not be null.
        ascending = !column.equals(this.column) || !ascending;
        this.column = column;
    }

    /**
     * @return {@link SWT#UP} or {@link SWT#DOWN}
     */
    public int getDirection() {
        return ascending ? SWT.UP : SWT.DOWN;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Every element must be a Document; a document without the column's top-level field passes
        // null.
        int res = compareFields(((Document) e1).getField(column), ((Document) e2).getField(column));
        return ascending ? res : -res;
    }

    /**
     * @param f1, f2 the fields, null where a document lacks the field
     */
    protected abstract int compareFields(Field f1, Field f2);
}
