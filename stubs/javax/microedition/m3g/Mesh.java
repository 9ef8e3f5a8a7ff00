/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * A mesh node with one Appearance per submesh (no geometry in the stand-in). Meshes come from
 * Loader.
 */
public class Mesh extends Node {
    private final Appearance[] appearances;

    Mesh(int submeshCount) {
        appearances = new Appearance[submeshCount];
        for (int i = 0; i < submeshCount; i++)
            appearances[i] = new Appearance();
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
