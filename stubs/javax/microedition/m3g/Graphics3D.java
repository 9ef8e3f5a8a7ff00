/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The renderer singleton. Nothing 3D is drawn: render only clears the bound Graphics (its clip)
 * to the world's background colour, or to black without a background.
 */
public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /** target is a javax.microedition.lcdui.Graphics or an Image2D. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null)
            throw new NullPointerException();
        if (this.target != null)
            throw new IllegalStateException("a target is already bound");
        // Any object binds; M3G takes only Graphics or Image2D.
        this.target = target;
    }

    public void render(World world) {
        if (world == null)
            throw new NullPointerException();
        if (target == null)
            throw new IllegalStateException("no target bound");
        // M3G also needs an active camera; none is checked.
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            int color = g.getColor();
            g.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
