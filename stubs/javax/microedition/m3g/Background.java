/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * The colour the world is cleared to (0xAARRGGBB).
 */
public class Background extends Object3D {
    int color;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }
}
