/*
 * Static helpers for barcode scanning, plus abstract callbacks for subclasses that receive result
 * points, candidate results and pairs to accept or reject. The helpers cover null and main-thread
 * checks, rounding and distance math, binomial-based ranking of bar width patterns, choosing a
 * camera id, and sampling a bit grid from an image through a perspective transform. The sampler
 * clamps points that land just one pixel off the image and throws ScanException for any point
 * farther out.
 */
package app.scanner;

import android.hardware.Camera;
import android.os.Looper;
import android.util.Log;

import scan.ResultPoint;
import scan.ScanContext;
import scan.ScanResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

import errors.ScanException;

import grid.BitGrid;
import grid.WarpTransform;

public abstract class ScanHelper {
	public static Method cachedMethod;
	public static long timestamp;
	
	/**
	 * Null-tolerant equality: two nulls are equal, and otherwise a non-null a decides through its
	 * own equals.
	 */
	public static boolean objectsEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	
	public static void checkNotNull(Serializable material, String s) {
		if (material == null) {
			// The stack trace is cut just after the last frame belonging to ScanHelper, so it
			// starts at the caller that passed null; if no such frame exists, j stays -1 and the
			// full trace is kept.
			NullPointerException npe = new NullPointerException(s.concat(" must not be null"));
			String st = ScanHelper.class.getName();
			StackTraceElement[] ste = npe.getStackTrace();
			int len = ste.length, i, j = -1;
			for (i = 0; i < len; i++) if (st.equals(ste[i].getClassName())) j = i;
			npe.setStackTrace(Arrays.copyOfRange(ste, j + 1, len));
			throw npe;
		}
	}
	
	/**
	 * Returns C(m, n) using q = min(n, m - n): it multiplies m down to the larger part plus one
	 * and divides by 1..q along the way, so p stays small and each division is exact. For
	 * binomial(5, 2): q = 2, n = 3, p = 5/1 = 5, then 5*4/2 = 10.
	 */
	public static int binomial(int m, int n) {
		int p = 1, i, q = m - n;
		if (q > n) {
			q = n;
			n = m - q;
		}
		for (i = 1; m > n; ) {
			p *= m--;
			if (i <= q) p /= i++;
		}
		while (i <= q) p /= i++;
		return p;
	}
	
	public static float floatDistance(float x, float y, float a, float b) {
		return (float) Math.sqrt((double) (x - a) * (x - a) + (double) (y - b) * (y - b));
	}
	
	public static float intDistance(int x, int y, int a, int b) {
		return (float) Math.sqrt((double) (x - a) * (x - a) + (double) (y - b) * (y - b));
	}
	
	public static int findCameraId(int d) {
		int u = Camera.getNumberOfCameras();
		if (u == 0) {
			Log.w("M.a", "No cameras!");
			return -1;
		}
		else {
			// e records whether a specific id was requested. A requested id is returned if it
			// exists and -1 otherwise; with a negative d the first back-facing camera is chosen,
			// and if none faces back the loop ends at u and camera 0 is returned. With 2 cameras,
			// d = 5 gives -1, and d = -1 with no back camera gives 0.
			boolean e = d >= 0;
			if (!e) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (d = 0; d < u; d++) {
					Camera.getCameraInfo(d, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
				}
			}
			return (d < u) ? d : (e) ? -1 : 0;
		}
	}
	
	public static int countCombinations(int[] a, int step, boolean en) {
		int k = 0;
		for (int i : a) k += i;
		// k is the total width and j the element count. For each element but the last, every
		// smaller width w it could have taken adds the number of ways the remaining width r splits
		// over the remaining elements, less splits where an element would exceed step; v sums
		// these as the pattern's rank.
		int i, j = a.length, v = 0, e = 0;
		for (i = 0; i < j - 1; i++) {
			// Bit i stays set while element i is tried at width 1 and is cleared after that first
			// trial, so e is 0 only when no earlier element had width 1 and the trial width is
			// above 1; only then, with en, are the splits counted by the second binomial removed.
			e |= 1 << i;
			int w;
			for (w = 1; w < a[i]; w++) {
				// width still to be spread over the remaining elements
				int r = k - w;
				int n = binomial(r - 1, j - i - 2);
				if (en && e == 0 && r - (j - i - 1) >= j - i - 1) n -= binomial(r - (j - i), j - i - 2);
				if (j - i - 1 > 1) {
					int s = 0;
					for (int q = r - (j - i - 2); q > step; q--) s += binomial(r - q - 1, j - i - 3);
					n -= (j - 1 - i) * s;
				}
				else if (r > step) n--;
				v += n;
				e &= -1 - (1 << i);
			}
			k -= w;
		}
		return v;
	}
	
	public static int roundToInt(float g) {
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, since the cast truncates
		// toward zero after the shift.
		return (int) (g + (g < 0.0F ? -0.5F : 0.5F));
	}
	
	public static int sumOf(int[] a) {
		int k = 0;
		for (int i : a) k += i;
		return k;
	}
	
	public static void checkMainThread() {
		// Threads without a looper also fail, since myLooper then differs from the main looper.
		if (Looper.getMainLooper() != Looper.myLooper()) throw
		new IllegalStateException("Must be called from the main thread.");
	}
	
	public static BitGrid sampleGrid(BitGrid l, int o, int k, WarpTransform a) throws ScanException {
		if (o > 0 && k > 0) {
			// The output is o columns by k rows; each row is sampled by mapping the centres of its
			// cells, for o = 3 c starts as 0.5, 1.5, 2.5 on x with j + 0.5 on y, so o and k must
			// both be positive or ScanException is thrown.
			BitGrid t = new BitGrid(o, k);
			int g = o * 2;
			float[] c = new float[g];
			for (int j = 0; j < k; j += 1) {
				float f = (float) (j + 0.5);
				for (int i = 0; i < g; i += 2) {
					c[i] = (float) (i / 2 + 0.5);
					c[i + 1] = f;
				}
				final int s2 = g - 1, s1 = 2;
				for (int q = 0; q < s2; q += s1) {
					float a3 = c[q];
					float a4 = c[q+1];
					// Projective mapping: new x and y are the two linear forms divided by the
					// shared denominator gg. The bound g - 1 with step 2 still reaches the last
					// pair at g - 2.
					float gg = a3 * a.a13 + a4 * a.a23 + a.a33;
					c[q] = (a3 * a.a11 + a4 * a.a21 + a.a31) / gg;
					c[q+1] = (a3 * a.a12 + a4 * a.a22 + a.a32) / gg;
				}
				int u = l.width, h = l.height, m = 1, v = 0, p, z;
				// Walks from the first point, clamping coordinates exactly one pixel outside onto
				// the edge and throwing for anything farther out; it stops at the first point
				// whose x is inside and whose y is not on an edge. Because the cast truncates, any
				// x in (-2, -1] counts as -1.
				for (; v < s2 && m != 0; v += s1) {
					p = (int) c[v];
					z = (int) c[v+1];
					if (p < -1 || p > u || z < -1 || z > h) throw ScanException.INSTANCE;
					if (p == -1) {
						c[v] = 0.0F;
						m = 1;
					}
					else if (p == u) {
						c[v] = u - 1;
						m = 1;
					}
					else {
						m = 0;
					}
					if (z == -1) {
						c[v + 1] = 0.0F;
						m = 1;
					}
					else if (z == h) {
						c[v + 1] = h - 1;
						m = 1;
					}
				}
				// Same check walking back from the last point, so points near both ends of the row
				// get clamped.
				for (v = g - 2, m = 1; v >= 0 && m != 0; v -= s1) {
					p = (int) c[v];
					z = (int) c[v+1];
					if (p < -1 || p > u || z < -1 || z > h) throw ScanException.INSTANCE;
					if (p == -1) {
						c[v] = 0.0F;
						m = 1;
					}
					else if (p == u) {
						c[v] = u - 1;
						m = 1;
					}
					else {
						m = 0;
					}
					if (z == -1) {
						c[v+1] = 0.0F;
						m = 1;
					}
					else if (z == h) {
						c[v+1] = h - 1;
						m = 1;
					}
				}
				for (v = 0; v < g; v += 2) {
					try {
						if (l.get((int) c[v], (int) c[v+1])) t.set(v / 2, j);
					}
					catch (ArrayIndexOutOfBoundsException ex) {
						throw ScanException.INSTANCE;
					}
				}
			}
			return t;
		}
		else {
			throw ScanException.INSTANCE;
		}
	}

	public abstract void onPointsPaired(ResultPoint rp0, ResultPoint rp1);

	public abstract void onThreadPoints(ResultPoint rp, Thread t);

	public abstract boolean acceptMatch(ScanContext ctx, Object a, Object b);

	public abstract boolean acceptPair(ScanContext ctx, ResultPoint r0, ResultPoint r1);

	public abstract boolean acceptCandidate(ScanContext ctx, ScanResult r);
	
}
