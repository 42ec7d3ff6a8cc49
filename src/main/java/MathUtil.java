/*
 * Integer maths: square root, and scaling a vector to length 1024 (10-bit fixed point).
 */
public final class MathUtil {
	public static int sqrt(int n) {
		return (int) sqrt((long) n);
	}

	/**
	 * Digit-by-digit integer square root, rounded down; zero or negative input gives 0.
	 */
	private static long sqrt(long n) {
		if (n <= 0) {
			return 0;
		}
		long root = 0;
		long bit = 1L << 62;
		// Starts from the largest power of four not above n.
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	public static void normalize(int[] in, int[] out) {
		long x = in[0];
		long y = in[1];
		// Squares are taken in long, so large int components do not overflow.
		long len = sqrt(x * x + y * y);
		if (len == 0) {
			out[0] = 0;
			out[1] = 0;
			return;
		}
		// Example: (3,4) has length 5, giving (614, 819).
		out[0] = (int) ((x << 10) / len);
		out[1] = (int) ((y << 10) / len);
	}
}
