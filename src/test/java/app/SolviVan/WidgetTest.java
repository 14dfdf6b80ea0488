/*
 * Tests the 4x1 and 4x2 home-screen widgets against the running service. Each test prepares songs
 * and list files on the card, starts the app and places both widgets through Phone. It then reads
 * the widget views' texts and drawables, or clicks their buttons, which reach the service as
 * commands. Assertions follow either a click plus a short idle or a state the service restored
 * from its file, and they check that both widgets mirror the same track.
 */
package app.SolviVan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** Jobs 25-26: the 4x1 and 4x2 widgets, their buttons and the stored-list picker. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	static final String A = Card.MUSIC + "/a.wav", B = Card.MUSIC + "/b.wav", C = Card.MUSIC + "/c.wav";
	static final String LIST = "/sdcard/SolviVan/SolviVanList.m3u";

	@Before
	public void setUp() throws Exception {
		Card.clean();
		Card.song(A, "Ann", "First", "Alpha", 2);
		// Beta's 3 s show up as the restored widget's total time.
		Card.song(B, "Bob", "Second", "Beta", 3);
		Card.write(LIST, A, B);
		Card.write("/sdcard/SolviVan/PlListOriginal", A, B);
	}

	static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	/** The name of the drawable resource an image shows, or null for a bitmap. */
	static String drawable(View w, int id) {
		// An id of 0 or below means the drawable was not built from a resource, as with a decoded
		// bitmap.
		int res = shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
		return res > 0 ? w.getResources().getResourceEntryName(res) : null;
	}

	static void click(View w, int id) {
		w.findViewById(id).performClick();
		// The idle lets the command reach the service and the widgets update before the caller
		// reads them.
		Phone.idleFor(100);
	}

	static long vibrated() {
		// Total milliseconds of vibration that the shadow Vibrator recorded.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
	}

	@Test
	public void job25_widgetsShowTheTrackAndSendCommands() throws Exception {
		// Background "2" shows as the red background resource; the open and stop buttons, turned
		// off, are hidden.
		Card.prefs(R.string.pref_wdg_background, "2", R.string.pref_wdg_btn_open, false, R.string.pref_wdg_btn_stop, false);
		// A picture in the songs' folder makes the cover a bitmap, so drawable returns null for
		// it.
		try (FileOutputStream out = new FileOutputStream(Card.MUSIC + "/cover.png")) {
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Phone.start();
		Phone.placeWidgets();
		for (View w : new View[] { Phone.widget41(), Phone.widget42() }) {
			assertEquals("widget_background_red", drawable(w, R.id.wdg_iv));
			assertEquals(View.GONE, w.findViewById(R.id.Btn_wdg_open).getVisibility());
			assertEquals(View.GONE, w.findViewById(R.id.Btn_wdg_stop).getVisibility());
		}
		click(Phone.widget42(), R.id.Btn_wdg_playpause);
		Phone.idleFor(1000);
		View w = Phone.widget42();
		// After 1 s of play: 00:01 of Alpha's 00:02, track 1 of 2.
		assertEquals(Arrays.asList("Alpha", "Ann", "First", "1 / 2", "00:01", "00:02"),
				Arrays.asList(text(w, R.id.wdg_titlename), text(w, R.id.wdg_artistname), text(w, R.id.wdg_albumname),
						text(w, R.id.wdg_num_curr_max), text(w, R.id.wdg_time_curr), text(w, R.id.wdg_time_max)));
		assertNull(drawable(w, R.id.wdg_cover)); // the folder's picture
		assertEquals("btn_wdg_pause", drawable(w, R.id.Btn_wdg_playpause));

		click(Phone.widget41(), R.id.Btn_wdg_next);
		// The next press added 3 ms of vibration.
		assertEquals(3, vibrated());
		assertEquals("Beta", text(Phone.widget41(), R.id.wdg_titlename));
		assertEquals("Bob", text(Phone.widget41(), R.id.wdg_artistname));
		click(Phone.widget41(), R.id.Btn_wdg_prev);
		// A press on the 4x1 widget shows on the 4x2 one, so both follow the service.
		assertEquals("Alpha", text(Phone.widget42(), R.id.wdg_titlename));
		click(Phone.widget41(), R.id.Btn_wdg_playpause);
		assertFalse(Phone.service().isPlaying());
		assertEquals("btn_wdg_play", drawable(Phone.widget41(), R.id.Btn_wdg_playpause));
	}

	@Test
	public void job26_openButtonBringsThePickerAndThePickedListPlays() throws Exception {
		Card.song(C, "Cid", "Third", "Gamma", 2);
		Card.write("/sdcard/MDPlayList/Morning.m3u", B);
		Card.write("/sdcard/MDPlayList/Road.m3u", C, A);
		SolviVan main = Phone.start();
		Phone.placeWidgets();
		main.findViewById(R.id.Btn_playpause).performClick();
		Phone.idleFor(100);
		Phone.home();
		click(Phone.widget41(), R.id.Btn_wdg_open);
		Act_pick_pl pick = Phone.activity(Act_pick_pl.class);
		assertSame(pick, Phone.top());
		ListView list = pick.findViewById(R.id.pick_list);
		// Both stored lists are offered; the row at position 1 is the one whose pick plays
		// Road.m3u.
		assertEquals(2, list.getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Phone.idleFor(100);
		assertNull(Phone.activity(Act_pick_pl.class));
		assertEquals("Gamma", text(Phone.widget41(), R.id.wdg_titlename));
		assertTrue(Phone.service().isPlaying());
		// The picked list replaces the working list file with C, A and starts Gamma; the picker
		// has closed.
		assertEquals(Arrays.asList(C, A), Card.read(LIST));
		main = Phone.launch();
		assertEquals("Road.m3u", text(main.getWindow().getDecorView(), R.id.curr_pl));
	}

	/** A widget placed while a song plays shows it at once, with no tick or event after. */
	@Test
	public void widgetsPlacedWhilePlayingShowTheTrack() {
		Phone.start().findViewById(R.id.Btn_playpause).performClick();
		Phone.idleFor(100);
		Phone.placeWidgets();
		View w = Phone.widget42();
		// Only the total time is checked, since the current time may not have ticked yet.
		assertEquals(Arrays.asList("Alpha", "Ann", "First", "1 / 2", "00:02"),
				Arrays.asList(text(w, R.id.wdg_titlename), text(w, R.id.wdg_artistname), text(w, R.id.wdg_albumname),
						text(w, R.id.wdg_num_curr_max), text(w, R.id.wdg_time_max)));
		assertEquals("Alpha", text(Phone.widget41(), R.id.wdg_titlename));
		assertEquals("btn_wdg_pause", drawable(Phone.widget41(), R.id.Btn_wdg_playpause));
	}

	/** In a new process the widgets show the track the service restored. */
	@Test
	public void widgetsShowTheRestoredTrackAfterANewProcess() throws Exception {
		// Saved index 1 is Beta at 1000 ms, shown as 00:01 of 00:03 and 2 / 2.
		Card.write("/sdcard/SolviVan/SolviVanService", "5=1", "6=1000");
		Phone.start();
		Phone.placeWidgets();
		// A second start stands for a new process; the widgets must show the restored track
		// without a tap.
		Phone.start();
		View w = Phone.widget42();
		assertEquals(Arrays.asList("Beta", "Bob", "2 / 2", "00:01", "00:03"),
				Arrays.asList(text(w, R.id.wdg_titlename), text(w, R.id.wdg_artistname),
						text(w, R.id.wdg_num_curr_max), text(w, R.id.wdg_time_curr), text(w, R.id.wdg_time_max)));
		assertEquals("Beta", text(Phone.widget41(), R.id.wdg_titlename));
	}

	/** Rule: with vibration off (pref_vibration, set before the start) the buttons do not vibrate. */
	@Test
	public void buttonsDoNotVibrateWhenVibrationIsOff() {
		Card.prefs(R.string.pref_vibration, false);
		Phone.start();
		Phone.placeWidgets();
		click(Phone.widget41(), R.id.Btn_wdg_next);
		assertEquals("Beta", text(Phone.widget41(), R.id.wdg_titlename));
		assertEquals(0, vibrated());
	}

	/** Rule: the service ignores the commands while its list is empty. */
	@Test
	public void buttonsDoNothingWithAnEmptyList() throws Exception {
		// Both lists are written with no lines at all.
		Card.write(LIST);
		Card.write("/sdcard/SolviVan/PlListOriginal");
		Phone.start();
		Phone.placeWidgets();
		for (int id : new int[] { R.id.Btn_wdg_playpause, R.id.Btn_wdg_next, R.id.Btn_wdg_prev, R.id.Btn_wdg_stop })
			click(Phone.widget41(), id);
		assertFalse(Phone.service().isPlaying());
		// The title text stays empty.
		assertEquals("", text(Phone.widget42(), R.id.wdg_titlename));
	}

	/** Rule: with shuffle on, the number shows the original place and the place in the shuffled list. */
	@Test
	public void numberWithShuffleShowsOriginalAndShuffledPlace() throws Exception {
		String[] orig = new String[10], shuffled = new String[10];
		// Each entry gives the original index placed in that shuffled slot.
		int[] order = { 9, 3, 6, 0, 1, 2, 4, 5, 7, 8 };
		for (int k = 0; k < 10; k++)
			orig[k] = Card.MUSIC + "/s" + k + ".wav";
		for (int k = 0; k < 10; k++) // slot 2 (the 3rd) holds the 7th song
			shuffled[k] = orig[order[k]];
		// Only the seventh song gets a tagged file; the other paths just fill the lists.
		Card.song(orig[6], "Six", "Album", "Sixth", 2);
		Card.write(LIST, shuffled);
		Card.write("/sdcard/SolviVan/PlListOriginal", orig);
		// Saved index 2 points at shuffled slot 2, which holds orig[6].
		Card.write("/sdcard/SolviVan/SolviVanService", "5=2", "8=" + SolviVanService.SHUFFLE_ON);
		Phone.start();
		Phone.placeWidgets();
		click(Phone.widget42(), R.id.Btn_wdg_playpause);
		assertEquals("Sixth", text(Phone.widget42(), R.id.wdg_titlename));
		// 7 is its original place (index 6 + 1), 3 its shuffled place (slot 2 + 1) and 10 the list
		// size.
		assertEquals("7(3) / 10", text(Phone.widget42(), R.id.wdg_num_curr_max));
	}
}
