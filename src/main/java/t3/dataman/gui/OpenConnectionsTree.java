/*
 * Shows open connections in a JFace TreeViewer, nested as connection, database, collection and
 * index. The viewer's input is a list of ConnectionNodes, set on the viewer returned by
 * getConnTreeViewer. Before the tree is rebuilt, setPreviousSelection records a database and
 * collection name and the connection of the selected collection or index. When new input arrives,
 * the content provider schedules selectPrevious to find that collection among the new nodes and
 * select it. The names are cleared after each attempt, so one recording restores the selection at
 * most once.
 */
package t3.dataman.gui;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connman.Connection;

/**
 * The tree of open connections with their databases, collections and indexes.
 */
public class OpenConnectionsTree extends Composite {

    private final TreeViewer connTreeViewer;
    /**
     * These three fields hold the collection to select again. selectPrevious clears the two names,
     * while previousConnection is kept until the next recording.
     */
    private String previousDatabase;
    private String previousCollection;
    private Connection previousConnection;

    public OpenConnectionsTree(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        connTreeViewer = new TreeViewer(this, SWT.MULTI | SWT.BORDER);
        connTreeViewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input must be a List; its elements are taken as the top-level connection
                // nodes.
                return ((List<?>) input).toArray();
            }

            @Override
            public Object[] getChildren(Object node) {
                if (node instanceof ConnectionNode) {
                    return ((ConnectionNode) node).getDatabases().toArray();
                } else if (node instanceof DatabaseNode) {
                    return ((DatabaseNode) node).getCollections().toArray();
                } else if (node instanceof CollectionNode) {
                    return ((CollectionNode) node).getIndexes().toArray();
                }
                // Any other node, including an index, has no children.
                return new Object[0];
            }

            @Override
            public Object getParent(Object node) {
                if (node instanceof DatabaseNode) {
                    return ((DatabaseNode) node).getParent();
                } else if (node instanceof CollectionNode) {
                    return ((CollectionNode) node).getParent();
                } else if (node instanceof IndexNode) {
                    return ((IndexNode) node).getParent();
                }
                // Connection nodes are the roots and have no parent.
                return null;
            }

            @Override
            public boolean hasChildren(Object node) {
                // Answers without building the child arrays. Every node that is not an index
                // counts as expandable, even one whose list turns out to be empty.
                return !(node instanceof IndexNode);
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                // Acts only when a collection was recorded. asyncExec runs the lookup later on the
                // UI thread, after setInput has finished refreshing the tree with the new nodes.
                if (newInput != null && previousCollection != null) {
                    getDisplay().asyncExec(() -> selectPrevious((List<?>) newInput));
                }
            }
        });
    }

    public TreeViewer getConnTreeViewer() {
        return connTreeViewer;
    }

    /**
     * The collection to select again once the tree has been rebuilt, in the connection of the node
     * selected now (the one being refreshed).
     */
    public void setPreviousSelection(String database, String collection) {
        this.previousDatabase = database;
        this.previousCollection = collection;
        Object selected = connTreeViewer.getStructuredSelection().getFirstElement();
        // A selected index counts as its collection.
        if (selected instanceof IndexNode) {
            selected = ((IndexNode) selected).getParent();
        }
        // A connection, a database or an empty selection leaves previousConnection null.
        previousConnection = selected instanceof CollectionNode ? ((CollectionNode) selected).getParent().getConnection() : null;
    }

    private void selectPrevious(List<?> connections) {
        // The widget may have been disposed between scheduling and running.
        if (connTreeViewer.getTree().isDisposed()) {
            return;
        }
        for (Object connection : connections) {
            // Compares by identity, so only the same Connection object counts.
            if (((ConnectionNode) connection).getConnection() != previousConnection) {
                continue;
            }
            DatabaseNode databaseNode = ((ConnectionNode) connection).getDatabase(previousDatabase);
            // Either name may be missing from the rebuilt tree; a null at either step simply skips
            // this connection.
            CollectionNode collectionNode = databaseNode == null ? null : databaseNode.getCollection(previousCollection);
            if (collectionNode != null) {
                // The true argument scrolls the restored selection into view; the loop stops at
                // the first match.
                connTreeViewer.setSelection(new StructuredSelection(collectionNode), true);
                break;
            }
        }
        // Cleared whether or not a match was found, so a later input change does not select the
        // collection again.
        previousDatabase = null;
        previousCollection = null;
    }
}
