package t3.utils.connectiontreemodel;

/**
 * Tree node of an index; it adds itself to its collection node.
 */
public class IndexNode {

    private final String name;
    private final CollectionNode parent;

    public IndexNode(String name, CollectionNode parent) {
        this.name = name;
        this.parent = parent;
        // Registers itself, so creating the node is enough to list it. The parent must not be
        // null.
        parent.addIndex(this);
    }

    public String getName() {
        return name;
    }

    public CollectionNode getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
