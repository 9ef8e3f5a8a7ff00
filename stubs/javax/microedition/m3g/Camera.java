/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * A camera node; its projection is kept, nothing is projected.
 */
public class Camera extends Node {
    private final float[] perspective = new float[4];

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // No argument check, unlike M3G.
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
