/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * Binds a keyframe sequence to one animatable property of the object it is added to.
 */
public class AnimationTrack extends Object3D {
    public static final int ORIENTATION = 268;
    public static final int TRANSLATION = 275;

    private final KeyframeSequence sequence;
    private final int property;
    private AnimationController controller;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        if (sequence == null)
            throw new NullPointerException();
        this.sequence = sequence;
        // Unlike M3G, property and sequence width go unchecked.
        this.property = property;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public int getTargetProperty() {
        return property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    public AnimationController getController() {
        return controller;
    }
}
