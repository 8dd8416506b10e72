package app.scanner;

import static app.scanner.ScanHelper.*;
import static org.junit.Assert.*;

import errors.ScanException;
import grid.BitGrid;
import grid.WarpTransform;
import org.junit.Test;

public class ScanHelperTest {
	static BitGrid grid(String... rows) {
		BitGrid g = new BitGrid(rows[0].length(), rows.length);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < g.width; x++) if (rows[y].charAt(x) == '#') g.set(x, y);
		return g;
	}

	static String rows(BitGrid g) {
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < g.height; y++) {
			for (int x = 0; x < g.width; x++) s.append(g.get(x, y) ? '#' : '.');
			s.append('/');
		}
		return s.toString();
	}

	static WarpTransform scale(float f, float dx) {
		return new WarpTransform(f, 0, 0, 0, f, 0, dx, 0, 1);
	}

	@Test public void sampleGridMapsCellCentres() throws ScanException {
		BitGrid img = grid("#.#", ".##");
		assertEquals("#.#/.##/", rows(sampleGrid(img, 3, 2, scale(1, 0))));
		// Scale 2: cell (x, y) reads pixel (2x + 1, 2y + 1).
		assertEquals("#./.#/", rows(sampleGrid(grid("....", ".#..", "....", "...#"), 2, 2, scale(2, 0))));
		// Shift -1.6: x = -1.1 is one pixel out and clamped to 0, so both cells read pixel 0.
		assertEquals("##/", rows(sampleGrid(grid("#."), 2, 1, scale(1, -1.6F))));
	}

	@Test public void sampleGridThrowsOutsideTheImage() {
		BitGrid img = grid("###", "###");
		WarpTransform[] t = { scale(2, 0), scale(1, -2.6F),
				// Row ends map to x 0.5 and 1.4, the middle cell to 5.5.
				new WarpTransform(1, 0, 1, 0, 0, 0, -0.95F, 0, -1.4F) };
		for (WarpTransform w : t) assertThrows(ScanException.class, () -> sampleGrid(img, 3, 1, w));
		assertThrows(ScanException.class, () -> sampleGrid(img, 0, 1, t[0]));
	}

	@Test public void binomialIsSymmetric() {
		assertEquals(10, binomial(5, 2));
		assertEquals(10, binomial(5, 3));
	}

	@Test public void countCombinationsRanksWidths() {
		// Rank of (3, 2, 1) among the 3-part sums to 6 in lexicographic order: 8 of all 10,
		// 6 when widths are capped at 3, 7 when (2, 2, 2) without a width 1 is excluded.
		int[] w = {3, 2, 1};
		assertEquals(8, countCombinations(w, 9, false));
		assertEquals(6, countCombinations(w, 3, false));
		assertEquals(7, countCombinations(w, 9, true));
	}

	@Test public void roundsHalfAwayFromZero() {
		assertEquals(3, roundToInt(2.5F));
		assertEquals(-3, roundToInt(-2.5F));
	}

	@Test public void distances() {
		assertEquals(5F, floatDistance(1.5F, 1, 4.5F, 5), 0F);
		assertEquals(5F, intDistance(1, 1, 4, 5), 0F);
	}

	@Test public void checkNotNullTraceStartsAtCaller() {
		checkNotNull("x", "s");
		NullPointerException e = assertThrows(NullPointerException.class, () -> checkNotNull(null, "s"));
		assertEquals("s must not be null", e.getMessage());
		assertEquals(getClass().getName(), e.getStackTrace()[0].getClassName());
	}
}
