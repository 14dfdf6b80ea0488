/*
 * Tests the pure helpers of MDUtils with fixed inputs: formatting of millisecond times, parsing of
 * cue timestamps, lengths of cue tracks, and building of play orders with and without shuffle. The
 * shuffle tests pass fresh copies of the song list. They check the returned index strings and also
 * the order list and current-position array, which the helper changes in place. Storage is mounted
 * before every test, because the test expects getShuffleList to return null once external storage
 * is removed.
 */
package app.SolviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules of times, cue lengths and play orders the player rests on. */
@RunWith(RobolectricTestRunner.class)
public class MDUtilsTest {
	/**
	 * Six distinct names, so a repeated or lost entry in a shuffled result shows up as a set
	 * smaller than six.
	 */
	static final List<String> SONGS = Arrays.asList("a", "b", "c", "d", "e", "f");

	@Before
	public void mount() {
		// shuffleOff switches this to removed for its last call only; every other call runs with a
		// mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void songTime() {
		// 3723000 ms is 1 h 2 min 3 s, and the hour is shown unpadded; below an hour the minutes
		// keep two digits, and under a second, zero or a negative time all show 00:00.
		assertEquals("1:02:03", MDUtils.getSongTime(3723000));
		assertEquals("1:00:00", MDUtils.getSongTime(3600000));
		assertEquals("59:59", MDUtils.getSongTime(3599999));
		assertEquals("01:05", MDUtils.getSongTime(65000));
		assertEquals("00:00", MDUtils.getSongTime(999));
		assertEquals("00:00", MDUtils.getSongTime(0));
		assertEquals("00:00", MDUtils.getSongTime(-5000));
	}

	@Test
	public void duration() {
		// Three fields are traced as 01 min = 60000 + 02 s = 2000 + 03 → 30 ms = 62030; a fourth,
		// leading field adds hours (3600000 + 62030); spaces around are trimmed, and two, five or
		// no fields give 0.
		assertEquals(62030, MDUtils.getDuration("01:02:03"));
		assertEquals(62030, MDUtils.getDuration(" 01:02:03 "));
		assertEquals(3662030, MDUtils.getDuration("1:01:02:03"));
		assertEquals(0, MDUtils.getDuration("01:02"));
		assertEquals(0, MDUtils.getDuration("1:2:3:4:5"));
		assertEquals(0, MDUtils.getDuration(""));
	}

	/** A cue track lasts up to the next track's INDEX 00, or its INDEX 01 when it has none. */
	@Test
	public void cueTrackLength() {
		// The middle argument is the next track's INDEX 00 and wins when present: 03:00:00 −
		// 01:00:00 = 120000; blank or a single space falls back to 03:02:00 for 122000; an end
		// before the start gives −60000, which getSongTime2 shows as 00:00.
		assertEquals(120000, MDUtils.getSongDuration("01:00:00", "03:00:00", "03:02:00"));
		assertEquals("02:00", MDUtils.getSongTime2("01:00:00", "03:00:00", "03:02:00"));
		assertEquals(122000, MDUtils.getSongDuration("01:00:00", " ", "03:02:00"));
		assertEquals("02:02", MDUtils.getSongTime2("01:00:00", "", "03:02:00"));
		assertEquals(-60000, MDUtils.getSongDuration("02:00:00", "", "01:00:00"));
		assertEquals("00:00", MDUtils.getSongTime2("02:00:00", "", "01:00:00"));
	}

	@Test
	public void shuffleOn() {
		// Position 3 must bring "d" to the front of the play order, and −1 must still give a full
		// order with no fixed first song.
		for (int pos : new int[] { 3, -1 }) {
			ArrayList<String> order = new ArrayList<>(SONGS);
			int[] current = { 3, 2 };
			ArrayList<String> res = MDUtils.getShuffleList(pos, 2, new ArrayList<>(SONGS), order, current);
			assertEquals(SONGS.size(), res.size());
			assertEquals(SONGS.size(), new HashSet<>(res).size());
			for (int i = 0; i < res.size(); i++)
				assertEquals(SONGS.get(Integer.parseInt(res.get(i))), order.get(i));
			assertEquals(0, current[0]);
			assertEquals(0, current[1]);
			if (pos == 3)
				assertEquals("d", order.get(0));
		}
	}

	@Test
	public void shuffleOff() {
		// current {4, 4} points at "f" in this shuffled order; switching shuffle off restores the
		// original order and moves both entries to 5, where "f" sits in the original list.
		ArrayList<String> order = new ArrayList<>(Arrays.asList("e", "a", "c", "b", "f", "d"));
		int[] current = { 4, 4 };
		assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"),
				MDUtils.getShuffleList(-1, 1, new ArrayList<>(SONGS), order, current));
		assertEquals(SONGS, order);
		assertEquals(5, current[0]);
		assertEquals(5, current[1]);
		order.clear();
		// With an empty order there is nothing to find, and current[0] is set to 0.
		MDUtils.getShuffleList(-1, 1, new ArrayList<>(SONGS), order, current);
		assertEquals(0, current[0]);
		// A mode of 0 builds nothing and returns an empty list rather than null.
		assertTrue(MDUtils.getShuffleList(0, 0, new ArrayList<>(SONGS), order, current).isEmpty());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(MDUtils.getShuffleList(0, 2, new ArrayList<>(SONGS), order, current));
	}

	@Test
	public void shuffledOriginalIndices() {
		// Each name of order is mapped to its index in original; both "b" entries map to 1, the
		// first match, and current[0] becomes the place of "a" in order, 2.
		ArrayList<String> original = new ArrayList<>(Arrays.asList("a", "b", "c", "b"));
		ArrayList<String> order = new ArrayList<>(Arrays.asList("c", "b", "a", "b"));
		int[] current = { 0 };
		assertEquals(Arrays.asList("2", "1", "0", "1"), MDUtils.buildShuffOrig(original, order, "a", current));
		assertEquals(2, current[0]);
		// A negative current is left as it is, not searched for.
		current[0] = -1;
		MDUtils.buildShuffOrig(original, order, "a", current);
		assertEquals(-1, current[0]);
		// Lists of unequal size, and two empty lists, both give an empty result.
		order.remove(3);
		assertTrue(MDUtils.buildShuffOrig(original, order, "a", current).isEmpty());
		assertTrue(MDUtils.buildShuffOrig(new ArrayList<>(), new ArrayList<>(), "a", current).isEmpty());
	}
}
