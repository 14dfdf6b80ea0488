/*
 * Robolectric tests of how marks become a play list: the go-play and add buttons,
 * FillPlayList.Fill's order and skips, and cue parsing into ht_cue and ht_cue2. disc builds a
 * 30-second x.wav with a two-track sheet that two tests share. setUp gives each test a clean card
 * with MUSIC as the music root.
 */
package app.SolviVan;

import static app.SolviVan.Card.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FillPlayListTest {
	/**
	 * Cue keys are "CUE:" plus this path plus ":" and the track number, so the expected lists are
	 * built from it.
	 */
	static final String CUE = MUSIC + "/Live/disc.cue";
	private SolviVan main;

	@Before
	public void setUp() {
		Card.clean();
		Card.prefs(R.string.pref_music_folder, MUSIC);
	}

	/** A sheet of two tracks of x.wav. */
	static void disc() throws Exception {
		Card.song(MUSIC + "/Live/x.wav", "Band", "Disc", "x", 30);
		// Track 2 starts at 10 s, so track 1 covers 0 to 10 s and track 2 runs to the end of the
		// 30 s file.
		Card.write(CUE, "PERFORMER \"Band\"", "TITLE \"Disc\"", "FILE \"x.wav\" WAVE", "  TRACK 01 AUDIO",
				"    TITLE \"One\"", "    INDEX 01 00:00:00", "  TRACK 02 AUDIO", "    TITLE \"Two\"",
				"    INDEX 01 00:10:00");
	}

	private void click(int id, int ms) {
		main.findViewById(id).performClick();
		Phone.idleFor(ms);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int screen() {
		// The displayed child is counted from 1: after go-play the view shows child 1, while after
		// add it stays on 2.
		return ((ViewFlipper) main.findViewById(R.id.solvivan)).getDisplayedChild() + 1;
	}

	// Job 4
	@Test
	public void goPlayMakesANewListOfTheMarksAndPlaysIt() throws Exception {
		disc();
		String z = Card.song(MUSIC + "/Live/z.wav", "Band", "Extra", "Zed", 5);
		Card.write("/sdcard/MDPlayList/Mine.m3u", z);
		// A saved UI state names Mine.m3u, so go-play has to replace an existing list.
		Card.write("/sdcard/SolviVan/SolviVanUI", "20=Mine.m3u");
		main = Phone.start();
		click(R.id.Btn_player_left, 100);
		FileManagerTest.mark(main, "Live");
		click(R.id.Btn_goplay, 500);
		// Marking Live yields both cue tracks, then z.wav; x.wav is left out because the sheet
		// names it.
		assertEquals(Arrays.asList("CUE:" + CUE + ":1", "CUE:" + CUE + ":2", z), Card.read("/sdcard/SolviVan/PlListOriginal"));
		assertEquals(1, screen());
		assertTrue(Phone.service().isPlaying());
		assertEquals("One", text(R.id.trackname));
		assertEquals("1 / 3", text(R.id.num_curr_max_song));
		// The new list is not a stored one, so the player shows "unknown playlist" and the marks
		// are cleared.
		assertEquals("unknown playlist", text(R.id.curr_pl));
		assertEquals("Live-", FileManagerTest.rows(main));
	}

	// Job 5
	@Test
	public void addAppendsTheMarksToTheCurrentList() throws Exception {
		String a = Card.song(MUSIC + "/A/a.wav", "Art", "Alb", "Ay", 5);
		String b = Card.song(MUSIC + "/B/b.wav", "Art", "Alb", "Bee", 5);
		// The current list already holds a.wav, so b.wav must come after it.
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", a);
		Card.write("/sdcard/SolviVan/PlListOriginal", a);
		main = Phone.start();
		click(R.id.Btn_player_left, 100);
		FileManagerTest.mark(main, "B");
		click(R.id.Btn_left, 500);
		assertEquals(Arrays.asList(a, b), Card.read("/sdcard/SolviVan/PlListOriginal"));
		// Add keeps the view on child 2 while the player plays a.wav, now 1 of 2.
		assertEquals(2, screen());
		assertTrue(Phone.service().isPlaying());
		assertEquals("Ay", text(R.id.trackname));
		assertEquals("1 / 2", text(R.id.num_curr_max_song));
		assertEquals("A- B-", FileManagerTest.rows(main));
	}

	// Rule: Fill's order: marks in path order, a folder's own files and cue tracks before its
	// subfolders, the cue's audio file only through its tracks, a sheet of a missing file gives
	// nothing, each entry once, other files left out
	@Test
	public void fillOrdersFolderFilesBeforeSubfoldersOnce() throws Exception {
		disc();
		String a = Card.song(MUSIC + "/a.wav", "A", "B", "a", 1);
		String b1 = Card.song(MUSIC + "/Live/b1.wav", "A", "B", "b1", 1);
		String c = Card.song(MUSIC + "/Live/Sub/c.wav", "A", "B", "c", 1);
		String y = Card.song(MUSIC + "/Live/Y2.wav", "A", "B", "y", 1);
		Card.write(MUSIC + "/Live/ghost.cue", "FILE \"gone.wav\" WAVE", "TRACK 01 AUDIO", "INDEX 01 00:00:00");
		Card.write(MUSIC + "/Live/notes.txt");
		Phone.start();
		// Marks are set directly in SolviVan's tables, which Fill reads.
		for (String m : new String[] { MUSIC + "/Live", MUSIC + "/Live/Sub" })
			SolviVan.ht_check_dir.put(m, m);
		for (String m : new String[] { y, a, MUSIC + "/Live/x.wav", MUSIC + "/Live/notes.txt" })
			SolviVan.ht_check_file.put(m, m);
		// In sorted order, a.wav comes first. Live then gives b1.wav, both tracks and Y2.wav
		// before Sub's c.wav. The later marks add nothing, ghost.cue's gone.wav does not exist,
		// and notes.txt is not audio.
		assertEquals(Arrays.asList(a, b1, "CUE:" + CUE + ":1", "CUE:" + CUE + ":2", y, c), FillPlayList.Fill());
	}

	// Rule: cue parsing: sheet and track performer, title, times; a track ends at the next
	// track's INDEX 00, else its INDEX 01; the last track of a file ends with the file
	@Test
	public void cueTracksGetTagsAndSlices() throws Exception {
		Card.song(MUSIC + "/Live/x.wav", "Band", "Disc", "x", 30);
		Card.song(MUSIC + "/Live/y.wav", "Band", "Disc", "y", 5);
		// Track 2 has its own performer and an INDEX 00 at 9 s. Track 4 starts y.wav, which is
		// named without quotes.
		Card.write(CUE, "REM GENRE Rock", "PERFORMER \"Band\"", "TITLE \"Disc\"", "FILE \"x.wav\" WAVE",
				"TRACK 01 AUDIO", "TITLE \"One\"", "INDEX 01 00:00:00",
				"TRACK 02 AUDIO", "TITLE \"Two\"", "PERFORMER \"Guest\"", "INDEX 00 00:09:00", "INDEX 01 00:10:00",
				"TRACK 03 AUDIO", "TITLE \"Three\"", "INDEX 01 00:20:00",
				"FILE y.wav WAVE", "TRACK 04 AUDIO", "TITLE \"Four\"", "INDEX 01 00:00:00");
		Phone.start();
		// With fill false, only the first file name comes back and the tables stay empty.
		assertEquals("x.wav", FillPlayList.getAudioFileNameFromCue(CUE, false));
		assertFalse(FillPlayList.ht_cue.containsKey("CUE:" + CUE + ":1"));
		assertEquals("x.wav", FillPlayList.getAudioFileNameFromCue(CUE, true));
		// Track 1 ends at track 2's INDEX 00 at 9 s. Track 3 runs from 20 s to x.wav's end at 30
		// s. Track 4 is the whole 5 s of y.wav.
		String[] cue = { "Band;Disc;One;00:09", "Guest;Disc;Two;00:10", "Band;Disc;Three;00:10", "Band;Disc;Four;00:05" };
		String[] cue2 = { "9000;0;9000;x.wav", "10000;10000;20000;x.wav", "10000;20000;30000;x.wav", "5000;0;5000;y.wav" };
		for (int n = 1; n <= 4; n++) {
			String[] f = FillPlayList.ht_cue.get("CUE:" + CUE + ":" + n).split(";");
			// f[3] is the album id, and it is only checked to be non-empty.
			assertFalse(f[3].isEmpty());
			assertEquals(cue[n - 1], f[0] + ";" + f[1] + ";" + f[2] + ";" + f[4]);
			assertEquals(cue2[n - 1], FillPlayList.ht_cue2.get("CUE:" + CUE + ":" + n));
		}
		assertFalse(FillPlayList.ht_cue.containsKey("CUE:" + CUE + ":5"));
		// A sheet that does not exist gives "" rather than an exception.
		assertEquals("", FillPlayList.getAudioFileNameFromCue(MUSIC + "/none.cue", true));
	}
}
