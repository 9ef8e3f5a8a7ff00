/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * Blending and write-mask settings: kept, never drawn.
 */
public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private float alphaThreshold;
    private boolean alphaWriteEnabled = true;
    private boolean colorWriteEnabled = true;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        // M3G refuses thresholds outside 0..1; no check here.
        alphaThreshold = threshold;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnabled = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnabled = enable;
    }
}
