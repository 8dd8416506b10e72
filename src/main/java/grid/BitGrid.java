package grid;

/** A width by height matrix of bits, packed 32 to an int, all clear at first. */
public final class BitGrid {
	public final int width, height;
	private final int[] bits;

	public BitGrid(int width, int height) {
		this.width = width;
		this.height = height;
		bits = new int[(width * height + 31) / 32];
	}

	/** Throws ArrayIndexOutOfBoundsException for a point outside the grid. */
	public boolean get(int x, int y) {
		int n = index(x, y);
		return (bits[n >> 5] >>> (n & 31) & 1) != 0;
	}

	public void set(int x, int y) {
		int n = index(x, y);
		bits[n >> 5] |= 1 << (n & 31);
	}

	private int index(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) throw new ArrayIndexOutOfBoundsException(x + "," + y);
		return y * width + x;
	}
}
