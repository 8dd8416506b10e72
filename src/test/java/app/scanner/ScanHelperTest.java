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
		// Row end at x 5, row start at x -2.1, and a middle cell at x 5.5 between ends at 0.5, 1.4.
		WarpTransform[] t = { scale(2, 0), scale(1, -2.6F),
				new WarpTransform(1, 0, 1, 0, 0, 0, -0.95F, 0, -1.4F) };
		for (WarpTransform w : t) assertThrows(ScanException.class, () -> sampleGrid(img, 3, 1, w));
		assertThrows(ScanException.class, () -> sampleGrid(img, 0, 1, t[0]));
	}

	@Test public void binomialMultipliesOverTheSmallerPart() {
		assertEquals(10, binomial(5, 2));
		// 30 * 29 / 2 either way; 28 factors would overflow int.
		assertEquals(435, binomial(30, 2));
		assertEquals(435, binomial(30, 28));
	}

	@Test public void countCombinationsRanksWidths() {
		// Counts the 3-part sums that come earlier in lexicographic order: 8 of the 10 summing
		// to 6 precede (3, 2, 1), 7 when (2, 2, 2), which has no width 1, is left out; with
		// widths capped at 3, only (1, 3, 3) precedes (2, 2, 3).
		int[] w = {3, 2, 1};
		assertEquals(8, countCombinations(w, 9, false));
		assertEquals(7, countCombinations(w, 9, true));
		assertEquals(1, countCombinations(new int[] {2, 2, 3}, 3, false));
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
