/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Base of every scene object: user id, user object and animation tracks.
 */
public abstract class Object3D {
    int userID;
    private Object userObject;
    private final Vector tracks = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void addAnimationTrack(AnimationTrack track) {
        if (track == null)
            throw new NullPointerException();
        if (tracks.contains(track))
            throw new IllegalArgumentException("track already added");
        tracks.addElement(track);
    }

    public void removeAnimationTrack(AnimationTrack track) {
        tracks.removeElement(track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    /**
     * Applies every track that has a controller at the given world time, then animates the
     * objects this one refers to (children, skeleton).
     */
    public void animate(int worldTime) {
        // M3G's animate returns a validity interval; this one returns nothing.
        float[] value = new float[4];
        for (int i = 0; i < tracks.size(); i++) {
            AnimationTrack track = (AnimationTrack) tracks.elementAt(i);
            if (track.getController() != null) {
                track.getKeyframeSequence().sample(track.getController().sequenceTime(worldTime), value);
                // Each track overwrites the property; M3G blends tracks on one property by
                // controller weight.
                applyAnimation(track.getTargetProperty(), value);
            }
        }
        for (int i = 0; i < referenceCount(); i++)
            reference(i).animate(worldTime);
    }

    /**
     * Returns this object if it has the user id, else the first match among the objects it refers
     * to, searched depth first; null if none.
     */
    public Object3D find(int userID) {
        if (this.userID == userID)
            return this;
        for (int i = 0; i < referenceCount(); i++) {
            Object3D found = reference(i).find(userID);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Number of objects this one refers to, for find and animate. */
    int referenceCount() {
        return 0;
    }

    Object3D reference(int index) {
        throw new IndexOutOfBoundsException();
    }

    /** Sets an animated property; objects without animatable properties ignore it. */
    void applyAnimation(int property, float[] value) {
    }
}
