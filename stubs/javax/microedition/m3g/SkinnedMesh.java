/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * A mesh deformed by a skeleton group; the skeleton's parent is the mesh, so find and animate
 * reach the bones through it.
 */
public class SkinnedMesh extends Mesh {
    private Group skeleton;

    SkinnedMesh(int submeshCount) {
        super(submeshCount);
    }

    /** Used by Loader; the skeleton must not have a parent yet. */
    void setSkeleton(Group skeleton) {
        if (skeleton.parent != null)
            throw new IllegalArgumentException("skeleton has a parent");
        skeleton.parent = this;
        this.skeleton = skeleton;
    }

    public Group getSkeleton() {
        return skeleton;
    }

    int referenceCount() {
        return skeleton == null ? 0 : 1;
    }

    Object3D reference(int index) {
        if (index != 0 || skeleton == null)
            throw new IndexOutOfBoundsException();
        return skeleton;
    }
}
