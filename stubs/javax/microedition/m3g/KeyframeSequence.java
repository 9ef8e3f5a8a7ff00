/* Stand-in for the JSR-184 API (javax.microedition.m3g): the members the game calls, scene graph kept, no drawing. */
package javax.microedition.m3g;

/**
 * Keyframes (time, vector) with duration, valid range, repeat mode and interpolation. STEP holds
 * each key; SQUAD is evaluated as spherical linear interpolation of quaternions; LINEAR and
 * SPLINE as linear interpolation. Outside the valid keys the first or last one holds (CONSTANT);
 * any other repeat mode wraps the time into 0..duration.
 */
public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176;
    public static final int SPLINE = 178;
    public static final int SQUAD = 179;
    public static final int STEP = 180;
    public static final int CONSTANT = 192;

    private final int interpolation;
    private final int[] times;
    private final float[][] values;
    private int duration;
    private int firstValid;
    private int lastValid;
    private int repeatMode = CONSTANT;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        if (numKeyframes < 1 || numComponents < 1)
            throw new IllegalArgumentException();
        // Unlike M3G, an unknown interpolation is not refused.
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
        lastValid = numKeyframes - 1;
    }

    public void setKeyframe(int index, int time, float[] value) {
        if (time < 0)
            throw new IllegalArgumentException();
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, values[index].length);
    }

    public void setDuration(int duration) {
        if (duration <= 0)
            throw new IllegalArgumentException();
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setValidRange(int first, int last) {
        if (first < 0 || last >= times.length || first > last)
            throw new IndexOutOfBoundsException();
        firstValid = first;
        lastValid = last;
    }

    public void setRepeatMode(int mode) {
        // Any mode is kept; M3G accepts only CONSTANT and LOOP.
        repeatMode = mode;
    }

    /** Writes the value at the given sequence time into out. */
    void sample(int time, float[] out) {
        if (repeatMode != CONSTANT && duration > 0)
            time = (time % duration + duration) % duration;
        int k = firstValid;
        while (k < lastValid && times[k + 1] <= time)
            k++;
        float[] a = values[k];
        if (k == lastValid || time <= times[k] || interpolation == STEP) {
            System.arraycopy(a, 0, out, 0, a.length);
            return;
        }
        float[] b = values[k + 1];
        float s = (float) (time - times[k]) / (times[k + 1] - times[k]);
        if (interpolation == SQUAD && a.length == 4)
            slerp(a, b, s, out);
        else
            for (int i = 0; i < a.length; i++)
                out[i] = a[i] + (b[i] - a[i]) * s;
    }

    private static void slerp(float[] a, float[] b, float s, float[] out) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        double sign = dot < 0.0 ? -1.0 : 1.0;
        dot *= sign;
        double wa = 1.0 - s;
        double wb = s;
        if (dot < 0.9995) {
            double angle = Math.acos(dot);
            wa = Math.sin(wa * angle) / Math.sin(angle);
            wb = Math.sin(wb * angle) / Math.sin(angle);
        }
        for (int i = 0; i < 4; i++)
            out[i] = (float) (wa * a[i] + wb * sign * b[i]);
    }
}
