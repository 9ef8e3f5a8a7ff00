/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node with child nodes.
 */
public class Group extends Node {
    private final Vector children = new Vector();

    public Group() {
    }

    /** As in M3G, a node that already has a parent (or a World, or this group) is refused. */
    public void addChild(Node child) {
        if (child == null)
            throw new NullPointerException();
        // Unlike M3G, an ancestor of this group is not refused.
        if (child.parent != null || child == this || child instanceof World)
            throw new IllegalArgumentException("node has a parent or cannot be a child");
        child.parent = this;
        children.addElement(child);
    }

    /** Removes the node if it is a child of this group; otherwise does nothing. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    int referenceCount() {
        return children.size();
    }

    Object3D reference(int index) {
        return getChild(index);
    }
}
