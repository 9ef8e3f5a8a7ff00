/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * A 4x4 matrix (row major), the identity when created.
 */
public class Transform {
    final float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public Transform() {
    }

    /** Multiplies each 4-component column vector (x, y, z, w) in the array by the matrix, in place. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0)
            throw new IllegalArgumentException();
        float[] v = new float[4];
        for (int n = 0; n < vectors.length; n += 4) {
            for (int row = 0; row < 4; row++)
                v[row] = matrix[row * 4] * vectors[n] + matrix[row * 4 + 1] * vectors[n + 1]
                        + matrix[row * 4 + 2] * vectors[n + 2] + matrix[row * 4 + 3] * vectors[n + 3];
            System.arraycopy(v, 0, vectors, n, 4);
        }
    }
}
