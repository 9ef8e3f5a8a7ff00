/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * The scene root: a group with a background and an active camera.
 */
public class World extends Group {
    Background background;
    private Camera activeCamera;

    public World() {
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null)
            throw new NullPointerException();
        activeCamera = camera;
    }
}
