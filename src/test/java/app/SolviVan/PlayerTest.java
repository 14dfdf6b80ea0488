/*
 * Drives the whole app through Robolectric. Card writes songs, pictures, cue sheets and saved
 * settings to the emulated card; Phone starts the activity and advances the main looper. Each test
 * clicks controls and then reads the shown texts, the drawable resource ids, the service's state
 * and the wake locks. Time moves only through Phone.idleFor, so positions, fades and timers are
 * checked at exact points of the fake clock. Settings files are written before start(), so they
 * are in place when the app starts. Native graphics mode keeps the sizes of the covers written
 * with ImageIO, and the tests read those sizes.
 */
package app.SolviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/** Screen 1, the player: jobs 9-14. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
	/**
	 * Root folder for the songs on the emulated card; paths built with song() and picture() sit
	 * under it.
	 */
	static final String M = Card.MUSIC;
	/**
	 * Activity of the running test, set by start() and used by every view lookup.
	 */
	SolviVan main;

	@Before
	public void setUp() {
		// Runs ahead of every test, before the test writes any file.
		Card.clean();
	}

	// ------------------------------------------------------------ job 9

	@Test
	public void playPauseStopNextPreviousSeekShowTheSong() throws Exception {
		// A 12-pixel square cover in the album folder; both the service's cover and layer 1 of the
		// shown TransitionDrawable must keep that size.
		picture(M + "/A/cover.jpg", 12);
		list(song("A/1", "One", 20), song("A/2", "Two", 30), song("A/3", "Three", 10));
		start();
		// Arguments are title, artist-album joined by "-", " / " plus the length, and "number /
		// count".
		assertScreen("One", "Art-Alb", " / 00:20", "1 / 3");
		assertEquals(12, Phone.service().getCover().getWidth());
		Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) ((ImageView) main.findViewById(R.id.albumCover))
				.getDrawable()).getDrawable(1)).getBitmap();
		assertEquals(12, shown.getHeight());

		click(R.id.Btn_playpause);
		// Two seconds of fake time are shown as 00:02 on the clock.
		Phone.idleFor(2000);
		assertTrue(Phone.service().isPlaying());
		assertEquals("00:02", text(R.id.time_song_curr));
		assertEquals(R.drawable.btn_pause80, image(R.id.Btn_playpause));
		click(R.id.Btn_next);
		assertScreen("Two", "Art-Alb", " / 00:30", "2 / 3");
		// Seeks to 15000 ms as a user would; the 600 ms idle lets the half-second update reach the
		// clock.
		main.onProgressChanged((SeekBar) main.findViewById(R.id.SeekBar01), 15000, true);
		Phone.idleFor(600);
		assertEquals("00:15", text(R.id.time_song_curr));
		click(R.id.Btn_playpause);
		assertFalse(Phone.service().isPlaying());
		assertEquals(R.drawable.btn_play80, image(R.id.Btn_playpause));
		// Previous from song 2 goes back to One and plays again, even though playback was paused.
		click(R.id.Btn_prev);
		assertScreen("One", "Art-Alb", " / 00:20", "1 / 3");
		assertTrue(Phone.service().isPlaying());
		Phone.idleFor(3000);
		// Stop drops the position, so play starts again at 00:00 and not at the 3 s reached.
		click(R.id.Btn_stop);
		assertFalse(Phone.service().isPlaying());
		click(R.id.Btn_playpause);
		Phone.idleFor(600);
		assertEquals("00:00", text(R.id.time_song_curr));
	}

	/** COVER.JPG > COVER.PNG > COVER.BMP > FOLDER.JPG > FOLDER.PNG > FOLDER.BMP > any picture, case ignored. */
	@Test
	public void coverPreferenceOrder() throws Exception {
		// Folder i gets names i to the end, so its best picture is names[i], and width 10 + i
		// tells which picture was chosen; the mixed cases check that matching ignores case.
		String[] names = { "Cover.jpg", "cover.PNG", "COVER.bmp", "folder.jpg", "Folder.png", "folder.bmp", "any.png" };
		String[] songs = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			songs[i] = song("F" + i + "/s", "S" + i, 3);
			for (int k = i; k < names.length; k++)
				picture(M + "/F" + i + "/" + names[k], 10 + k);
		}
		list(songs);
		start();
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], 10 + i, Phone.service().getCover().getWidth());
			click(R.id.Btn_next);
		}
	}

	// ------------------------------------------------------------ job 10

	@Test
	public void shuffleAndRepeat() throws Exception {
		list(song("A/1", "One", 20), song("A/2", "Two", 20), song("A/3", "Three", 20));
		start();
		click(R.id.Btn_playpause);
		click(R.id.Btn_shuffle);
		assertEquals(R.drawable.toggle_shuffle80_on, image(R.id.Btn_shuffle));
		// Under shuffle the number shows the place in the original list and, in brackets, the
		// place in the play order.
		assertEquals("1(1) / 3", text(R.id.num_curr_max_song));
		Set<String> played = new HashSet<>();
		// Two presses of next play the other two songs once each, and the bracketed count goes 2,
		// then 3.
		for (int k = 2; k <= 3; k++) {
			click(R.id.Btn_next);
			played.add(text(R.id.trackname));
			assertTrue(text(R.id.num_curr_max_song).endsWith("(" + k + ") / 3"));
		}
		assertEquals(Set.of("Two", "Three"), played);
		click(R.id.Btn_repeat);
		assertEquals(R.drawable.toggle_repeat80_on, image(R.id.Btn_repeat));
		// With repeat on, next after the last place wraps to place 1, which is One, the song that
		// was current when shuffle was turned on.
		click(R.id.Btn_next);
		assertScreen("One", "Art-Alb", " / 00:20", "1(1) / 3");
		click(R.id.Btn_next);
		String title = text(R.id.trackname);
		// Turning shuffle off keeps the song and shows its original number: Two is 2, Three is 3.
		click(R.id.Btn_shuffle);
		assertEquals(title, text(R.id.trackname));
		assertEquals((title.equals("Two") ? 2 : 3) + " / 3", text(R.id.num_curr_max_song));
	}

	/** Without repeat the list ends after its last song; with repeat it starts again; no wrap backwards. */
	@Test
	public void endOfList() throws Exception {
		list(song("A/1", "One", 10), song("A/2", "Two", 10));
		// The saved service state is written before start(), so the app reads it when it starts.
		Card.write("/sdcard/SolviVan/SolviVanService", "5=1");
		start();
		click(R.id.Btn_playpause);
		click(R.id.Btn_next);
		assertEquals("Two", text(R.id.trackname));
		// Two lasts 10 s, and 11 s of idling runs past its end; without repeat playback stops on
		// the last song.
		Phone.idleFor(11000);
		assertFalse(Phone.service().isPlaying());
		assertEquals(R.drawable.btn_play80, image(R.id.Btn_playpause));
		assertEquals("2 / 2", text(R.id.num_curr_max_song));
		click(R.id.Btn_repeat);
		// With repeat on, playing from the end runs on past the last song to song 1, which is
		// still playing 11 s later.
		click(R.id.Btn_playpause);
		Phone.idleFor(11000);
		assertTrue(Phone.service().isPlaying());
		assertEquals("1 / 2", text(R.id.num_curr_max_song));
		// Previous on the first song stays on One and does not wrap to the last.
		click(R.id.Btn_prev);
		assertEquals("One", text(R.id.trackname));
		click(R.id.Btn_playpause); // paused on the first song, previous takes no wake lock
		click(R.id.Btn_prev);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		new File(M + "/A/1.wav").delete(); // repeat, and no song opens: playing ends
		new File(M + "/A/2.wav").delete();
		// With repeat on and no song file left to open, next stops playback and shows the play
		// icon.
		click(R.id.Btn_next);
		assertFalse(Phone.service().isPlaying());
		assertEquals(R.drawable.btn_play80, image(R.id.Btn_playpause));
		Phone.idleFor(100); // the lock goes 100 ms after the pause
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// ------------------------------------------------------------ job 11

	@Test
	public void cueTracksPlayAsSlices() throws Exception {
		// The first track ends at the second track's INDEX 00 (9 s), so its length shows 00:09; 12
		// s later the second slice, 10 to 20 s of the file, is playing.
		cueSheet();
		// This UI state is written before start(), so the app reads it when it starts.
		Card.write("/sdcard/SolviVan/SolviVanUI", "1=" + M, "11=1");
		start();
		ListView files = main.findViewById(R.id.mylist_fm);
		int right = main.getWindowManager().getDefaultDisplay().getWidth() - 1;
		// A press at the display's last pixel column reaches the activity's touch handler before
		// the first row is clicked.
		main.onTouch(files, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 5, 0));
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		main.findViewById(R.id.Btn_goplay).performClick();
		Phone.idleFor(100);
		assertScreen("First", "Perf-Disc", " / 00:09", "1 / 3");
		Phone.idleFor(12000);
		assertScreen("Second", "Perf-Disc", " / 00:10", "2 / 3");
		// 2.5 to 3 s into the slice, as the half-second ticks fall
		assertTrue(text(R.id.time_song_curr).matches("00:0[23]"));
	}

	/** Seek and stop count from the track's start within its file. */
	@Test
	public void cueSeekAndStopStayInTheTrack() throws Exception {
		String cue = cueSheet();
		// Each list entry names the cue file and a track number, "CUE:" + path + ":" + n.
		list("CUE:" + cue + ":1", "CUE:" + cue + ":2", "CUE:" + cue + ":3");
		start();
		click(R.id.Btn_playpause);
		click(R.id.Btn_next);
		// A seek to 8000 ms inside Second counts from Second's own start, so the clock shows
		// 00:08; 2 s later 10.6 s have passed in a 10 s slice, so Third has begun.
		main.onProgressChanged((SeekBar) main.findViewById(R.id.SeekBar01), 8000, true);
		Phone.idleFor(600);
		assertEquals("00:08", text(R.id.time_song_curr));
		assertEquals("Second", Phone.service().getTrackName());
		Phone.idleFor(2000);
		assertEquals("Third", Phone.service().getTrackName());
		Phone.idleFor(2000);
		// Stop and play start again from Third's start within the file, so after 1 s the position
		// reads 00:01.
		click(R.id.Btn_stop);
		click(R.id.Btn_playpause);
		Phone.idleFor(1000);
		assertEquals("Third", Phone.service().getTrackName());
		assertEquals("00:01", Phone.service().getCurrPos());
	}

	/** Next pressed 0.6 s after a track starts: the time moves and the slice still ends on time. */
	@Test
	public void quickSkipKeepsTheTimeAndTheSliceEnd() throws Exception {
		String cue = cueSheet();
		list("CUE:" + cue + ":1", "CUE:" + cue + ":2", "CUE:" + cue + ":3");
		start();
		click(R.id.Btn_playpause);
		// Play idles 100 ms in click() plus 500 ms here, so next comes 0.6 s into First.
		Phone.idleFor(500);
		click(R.id.Btn_next);
		// 100 ms from click() plus 2650 ms gives 2.75 s into Second, shown as 00:02; 8 s more
		// gives 10.75 s, past its 10 s slice.
		Phone.idleFor(2650);
		assertEquals("Second", text(R.id.trackname));
		assertEquals("00:02", text(R.id.time_song_curr));
		Phone.idleFor(8000);
		assertEquals("Third", text(R.id.trackname));
	}

	/** The current cue track of a list restored at start shows its title and length, and resumes in its slice. */
	@Test
	public void cueTrackRestoredAtStart() throws Exception {
		String cue = cueSheet();
		list("CUE:" + cue + ":1", "CUE:" + cue + ":2", "CUE:" + cue + ":3");
		Card.write("/sdcard/SolviVan/SolviVanService", "5=1", "6=3000");
		start();
		click(R.id.Btn_playpause);
		Phone.idleFor(1000);
		assertScreen("Second", "Perf-Disc", " / 00:10", "2 / 3");
		// The time is counted from Second's start within the file, so it stays inside the 00:10
		// slice.
		assertEquals("00:04", text(R.id.time_song_curr));
	}

	// ------------------------------------------------------------ job 12

	@Test
	public void fadeInAndCrossfade() throws Exception {
		// Card.prefs takes key and value pairs: fade-in on, crossfade on, crossfade timing "3".
		Card.prefs(R.string.pref_fadein, true, R.string.pref_crossfade_enable, true, R.string.pref_crossfade_timing, "3");
		list(song("A/1", "One", 10), song("A/2", "Two", 10));
		start();
		click(R.id.Btn_playpause);
		// Read by reflection from the service's fields; which one plays depends on the turn.
		MediaPlayer first = player("mp"), second = player("mp2");
		// Fade-in starts the first player below 0.2 volume; 1.5 s later it is at full volume.
		assertTrue(volume(first) < 0.2f);
		Phone.idleFor(1500);
		assertEquals(1f, volume(first), 0f);
		// 100 + 1500 + 6900 ms puts playback 8.5 s into a 10 s song, inside its last 3 s, so the
		// second player is already rising while the first falls.
		Phone.idleFor(6900);
		assertEquals("Two", text(R.id.trackname));
		assertTrue(first.isPlaying() && second.isPlaying());
		assertTrue(volume(first) < 1f && volume(second) > 0f && volume(second) < 1f);
		// At 11 s the first song is over: its player has stopped and the second plays at full
		// volume.
		Phone.idleFor(2500);
		assertFalse(first.isPlaying());
		assertEquals(1f, volume(second), 0f);
	}

	/** Within a cue sheet (shuffle off, "no crossfade in cue sheets" by default) a track plays to its end. */
	@Test
	public void noCrossfadeInCueSheet() throws Exception {
		Card.prefs(R.string.pref_crossfade_enable, true, R.string.pref_crossfade_timing, "3");
		String cue = cueSheet();
		list("CUE:" + cue + ":1", "CUE:" + cue + ":2", "CUE:" + cue + ":3");
		start();
		click(R.id.Btn_playpause);
		// 8.1 s into First, which lasts 9 s, First still plays; 1.6 s later, past its end, Second
		// has begun.
		Phone.idleFor(8000);
		assertEquals("First", Phone.service().getTrackName());
		Phone.idleFor(1600);
		assertEquals("Second", Phone.service().getTrackName());
	}

	// ------------------------------------------------------------ job 13

	@Test
	public void carModeAndBack() throws Exception {
		list(song("A/1", "One", 20));
		start();
		// Options item 4, choice 1 turns car mode on: the secondary buttons go, the main ones
		// switch to their 160 drawables, and a wake lock is held; choice 0 undoes all three.
		menu(4, 1);
		for (int id : new int[] { R.id.Btn_shuffle, R.id.Btn_repeat, R.id.Btn_stop })
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		assertEquals(R.drawable.btn_play160, image(R.id.Btn_playpause));
		assertEquals(R.drawable.btn_next160, image(R.id.Btn_next));
		assertEquals(R.drawable.btn_prev160, image(R.id.Btn_prev));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		menu(4, 0);
		for (int id : new int[] { R.id.Btn_shuffle, R.id.Btn_repeat, R.id.Btn_stop })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		assertEquals(R.drawable.btn_play80, image(R.id.Btn_playpause));
		assertEquals(R.drawable.btn_next80, image(R.id.Btn_next));
		assertFalse(lock.isHeld());
	}

	/** In car mode the play button stays big while playing; the screen lock is let go in the background only. */
	@Test
	public void carModeWhilePlaying() throws Exception {
		list(song("A/1", "One", 20));
		start();
		click(R.id.Btn_playpause);
		menu(4, 1);
		assertEquals(R.drawable.btn_pause160, image(R.id.Btn_playpause));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Leaving to the home screen lets go of the lock; coming back takes a new one, so the
		// check reads the latest lock again.
		Phone.home();
		assertFalse(lock.isHeld());
		Phone.launch();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// ------------------------------------------------------------ job 14

	@Test
	public void sleepTimerPauses() throws Exception {
		list(song("A/1", "One", 20));
		Card.write("/sdcard/SolviVan/SolviVanService", "10=2");
		start();
		click(R.id.Btn_playpause);
		// Options item 2, choice 0 sets the sleep timer; it must not fire 1 s before 15 minutes,
		// and must fire by 1 s after.
		menu(2, 0);
		Phone.idleFor(15 * 60000 - 1000);
		assertTrue(Phone.service().isPlaying());
		Phone.idleFor(2000);
		assertFalse(Phone.service().isPlaying());
		assertEquals(R.drawable.btn_play80, image(R.id.Btn_playpause));
	}

	/** "Off" cancels the timer set before. */
	@Test
	public void sleepTimerOff() throws Exception {
		list(song("A/1", "One", 20));
		Card.write("/sdcard/SolviVan/SolviVanService", "10=2");
		start();
		click(R.id.Btn_playpause);
		menu(2, 0);
		// Choice 9 of the same dialog cancels the timer set by choice 0, so 16 minutes later the
		// song still plays.
		menu(2, 9);
		Phone.idleFor(16 * 60000);
		assertTrue(Phone.service().isPlaying());
	}

	// ------------------------------------------------------------ helpers

	void start() {
		main = Phone.start();
	}

	static String song(String name, String title, int seconds) throws Exception {
		// Each song is written as a .wav under the music root with artist "Art" and album "Alb",
		// which the screen shows as "Art-Alb".
		return Card.song(M + "/" + name + ".wav", "Art", "Alb", title, seconds);
	}

	/** The current list and its original order, as the app keeps them. */
	static void list(String... paths) throws Exception {
		// Both files get the same paths, so the play order starts equal to the original order.
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", paths);
		Card.write("/sdcard/SolviVan/PlListOriginal", paths);
	}

	/** A 30 s file in three tracks: 0-9 s (the next has INDEX 00 at 9 s), 10-20 s, 20-30 s. */
	static String cueSheet() throws Exception {
		// The wav's own tags X, Y and Z differ from the sheet's Perf, Disc and track titles, so
		// the texts on screen show whether they came from the sheet.
		Card.song(M + "/C/disc.wav", "X", "Y", "Z", 30);
		return Card.write(M + "/C/disc.cue", "PERFORMER \"Perf\"", "TITLE \"Disc\"", "FILE \"disc.wav\" WAVE",
				"TRACK 01 AUDIO", "TITLE \"First\"", "INDEX 01 00:00:00",
				"TRACK 02 AUDIO", "TITLE \"Second\"", "INDEX 00 00:09:00", "INDEX 01 00:10:00",
				"TRACK 03 AUDIO", "TITLE \"Third\"", "INDEX 01 00:20:00");
	}

	static void picture(String path, int size) throws Exception {
		new File(path).getParentFile().mkdirs();
		// ImageIO knows JPEG as "jpeg", so ".jpg" is mapped; png and bmp use the extension as it
		// is.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), ext.equals("jpg") ? "jpeg" : ext,
				new File(path));
	}

	void click(int id) {
		main.findViewById(id).performClick();
		// The 100 ms idle lets work posted by the click run before the caller's asserts.
		Phone.idleFor(100);
	}

	/** Options menu item, then the item of the dialog it opens. */
	void menu(int item, int choice) {
		shadowOf(main).clickMenuItem(item);
		// Clicks the item in the latest alert dialog, which is the one the menu item just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Phone.idleFor(100);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	int image(int id) {
		// The resource id the shown drawable was created from, compared with R.drawable constants.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void assertScreen(String title, String artistAlbum, String length, String number) {
		assertEquals(title, text(R.id.trackname));
		assertEquals(artistAlbum, text(R.id.artistname));
		assertEquals(length, text(R.id.time_song_max));
		assertEquals(number, text(R.id.num_curr_max_song));
	}

	/** The service's players, mp and mp2, used in turn. */
	static MediaPlayer player(String field) {
		return ReflectionHelpers.getField(Phone.service(), field);
	}

	static float volume(MediaPlayer player) {
		ShadowMediaPlayer p = shadowOf(player);
		// Only the left channel is read, and the tests use it as the player's volume.
		return p.getLeftVolume();
	}
}
