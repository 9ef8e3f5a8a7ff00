package selmetro.util;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

/**
 * Scene-graph helper: M3G refuses to add a node that already has a parent, so callers take it out
 * of its parent first.
 */
public final class Prepare3d {

	/** Takes the node out of its parent group; a node without one is left as it is. */
	public static void detach(Node node) {
		Node parent = node.getParent();
		if (parent instanceof Group)
			((Group) parent).removeChild(node);
	}
}
