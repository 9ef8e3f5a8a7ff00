/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * An object with a translation and an orientation (kept as a unit quaternion x, y, z, w). The
 * composite transform is T R: no scale or extra matrix is set by the game.
 */
public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] orientation = {0.0F, 0.0F, 0.0F, 1.0F};

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /** angle in degrees about the axis; a zero angle or axis gives no rotation. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        quaternion(angle, ax, ay, az, orientation);
    }

    /** Multiplies the orientation from the left by the given rotation. */
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] q = new float[4];
        quaternion(angle, ax, ay, az, q);
        multiply(q, orientation, orientation);
    }

    /** Multiplies the orientation from the right by the given rotation. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] q = new float[4];
        quaternion(angle, ax, ay, az, q);
        multiply(orientation, q, orientation);
    }

    /** Writes angle (degrees), ax, ay, az; the axis is zero when the angle is zero. */
    public void getOrientation(float[] angleAxis) {
        float x = orientation[0], y = orientation[1], z = orientation[2], w = orientation[3];
        double sinHalf = Math.sqrt(x * x + y * y + z * z);
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.atan2(sinHalf, w));
        for (int i = 0; i < 3; i++)
            angleAxis[i + 1] = sinHalf == 0.0 ? 0.0F : (float) (orientation[i] / sinHalf);
    }

    public void getCompositeTransform(Transform transform) {
        float x = orientation[0], y = orientation[1], z = orientation[2], w = orientation[3];
        float[] m = transform.matrix;
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y - z * w);
        m[2] = 2 * (x * z + y * w);
        m[3] = translation[0];
        m[4] = 2 * (x * y + z * w);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z - x * w);
        m[7] = translation[1];
        m[8] = 2 * (x * z - y * w);
        m[9] = 2 * (y * z + x * w);
        m[10] = 1 - 2 * (x * x + y * y);
        m[11] = translation[2];
        m[12] = m[13] = m[14] = 0.0F;
        m[15] = 1.0F;
    }

    void applyAnimation(int property, float[] value) {
        if (property == AnimationTrack.TRANSLATION) {
            setTranslation(value[0], value[1], value[2]);
        } else if (property == AnimationTrack.ORIENTATION) {
            double length = Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2] + value[3] * value[3]);
            if (length > 0.0)
                for (int i = 0; i < 4; i++)
                    orientation[i] = (float) (value[i] / length);
        }
    }

    private static void quaternion(float angle, float ax, float ay, float az, float[] q) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        // M3G throws on a zero axis with a nonzero angle; here it gives no rotation.
        if (angle == 0.0F || length == 0.0) {
            q[0] = q[1] = q[2] = 0.0F;
            q[3] = 1.0F;
            return;
        }
        double half = Math.toRadians(angle) / 2.0;
        double s = Math.sin(half) / length;
        q[0] = (float) (ax * s);
        q[1] = (float) (ay * s);
        q[2] = (float) (az * s);
        q[3] = (float) Math.cos(half);
    }

    /** out = a b (out may be a or b). */
    private static void multiply(float[] a, float[] b, float[] out) {
        float x = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
        float y = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
        float z = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
        float w = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
        out[0] = x;
        out[1] = y;
        out[2] = z;
        out[3] = w;
    }
}
