/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * Drives the tracks that share it. The game only creates controllers, so each stays as M3G
 * creates it: always active, weight 1, reference point (0, 0) and speed 1, which makes the
 * sequence time equal to the world time.
 */
public class AnimationController extends Object3D {

    public AnimationController() {
    }

    int sequenceTime(int worldTime) {
        return worldTime;
    }
}
