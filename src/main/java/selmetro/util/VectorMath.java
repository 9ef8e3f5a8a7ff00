package selmetro.util;

/**
 * Vector helpers for CLDC 1.1, which has no Math.acos.
 */
public final class VectorMath {

	/** Scales the whole array (a vector or a quaternion) to length 1; a zero vector is left as is. */
	public static void normalize(float[] v) {
		normalizeAt(v, 0, v.length);
	}

	/** Scales count components from offset to length 1; a zero vector is left as is. */
	public static void normalizeAt(float[] v, int offset, int count) {
		float sum = 0.0F;
		for (int i = offset; i < offset + count; i++)
			sum += v[i] * v[i];
		if (sum > 0.0F) {
			float length = (float) Math.sqrt(sum);
			for (int i = offset; i < offset + count; i++)
				v[i] /= length;
		}
	}

	/**
	 * Arc cosine in radians (Abramowitz and Stegun 4.4.46, error below 2e-8). Values just outside
	 * -1..1 from rounding are clamped; NaN gives 0.
	 */
	public static float acos(float x) {
		if (x != x)
			return 0.0F;
		float a = Math.min(Math.abs(x), 1.0F);
		double r = Math.sqrt(1.0 - a) * (1.5707963050 + a * (-0.2145988016 + a * (0.0889789874
				+ a * (-0.0501743046 + a * (0.0308918810 + a * (-0.0170881256 + a * (0.0066700901
				+ a * -0.0012624911)))))));
		return (float) (x < 0.0F ? Math.PI - r : r);
	}
}
