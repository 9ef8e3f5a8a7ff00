/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * A texture image: format, size and the pixels given to set are kept.
 */
public class Image2D extends Object3D {
    public static final int RGBA = 100;

    final int format;
    final int width;
    final int height;
    private byte[] pixels;

    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException();
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        // The image's pixels are not copied, unlike M3G.
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    /** Copies a w x h block of pixels (4 bytes each for RGBA, 3 otherwise) to x, y. */
    public void set(int x, int y, int w, int h, byte[] image) {
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height)
            throw new IllegalArgumentException();
        int bytesPerPixel = format == RGBA ? 4 : 3;
        if (pixels == null)
            pixels = new byte[width * height * bytesPerPixel];
        for (int row = 0; row < h; row++)
            System.arraycopy(image, row * w * bytesPerPixel, pixels, ((y + row) * width + x) * bytesPerPixel, w * bytesPerPixel);
    }
}
