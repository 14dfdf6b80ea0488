/*
 * Checks that the main screen restores its layout from the SolviVanUI file on the card and saves
 * it back when the app stops. Each test writes that file or leaves it to the app, starts the
 * activity through Phone, and compares the shown screen, the current list name, the list rows and
 * each tab's folder path.
 */
package app.SolviVan;

import static app.SolviVan.Card.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static final int[] TABS = { R.id.Btn_abook, R.id.Btn_video, R.id.Btn_photo, R.id.Btn_other, R.id.Btn_music };
	private SolviVan main;
	private String a, b;

	@Before
	public void setUp() throws Exception {
		Card.clean();
		// All five tab folders start at the music folder, so tabPaths can shorten every path to
		// "~".
		for (int p : new int[] { R.string.pref_music_folder, R.string.pref_abook_folder, R.string.pref_video_folder,
				R.string.pref_photo_folder, R.string.pref_other_folder })
			Card.prefs(p, MUSIC);
		a = Card.song(MUSIC + "/A/a.wav", "Art", "Alb", "Ay", 5);
		b = Card.song(MUSIC + "/A/b.wav", "Art", "Alb", "Bee", 5);
		// Empty subfolders B to E give the tabs distinct folders to restore or open.
		for (String d : "B C D E".split(" "))
			new File(MUSIC + "/" + d).mkdirs();
		Card.write("/sdcard/MDPlayList/Mine.m3u", a, b);
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", a, b);
		Card.write("/sdcard/SolviVan/PlListOriginal", a, b);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int screen() {
		// getDisplayedChild is zero-based; adding 1 gives the screen numbers the tests assert.
		return ((ViewFlipper) main.findViewById(R.id.solvivan)).getDisplayedChild() + 1;
	}

	/** The path each tab shows, the one in front first. */
	private String tabPaths() {
		// The front tab's path comes first, then one path per tab in TABS order, so the music tab
		// ends up in front.
		String s = text(R.id.path);
		for (int id : TABS) {
			main.findViewById(id).performClick();
			s += " " + text(R.id.path);
		}
		return s.replace(MUSIC, "~");
	}

	// Job 1
	@Test
	public void startsAsSavedOnTheCard() throws Exception {
		Card.write("/sdcard/SolviVan/SolviVanUI", "1=" + MUSIC + "/A", "12=" + MUSIC + "/B", "13=" + MUSIC + "/C",
				"14=" + MUSIC + "/D", "15=" + MUSIC + "/E", "21=1", "3=3", "11=3", "20=Mine.m3u");
		main = Phone.start();
		assertEquals(3, screen());
		assertEquals("Mine.m3u", text(R.id.curr_pl));
		ListView pl = main.findViewById(R.id.mylist_pl);
		assertEquals(2, pl.getAdapter().getCount());
		// the current row is highlighted in the theme's colour (1 black-green)
		ViewGroup row = (ViewGroup) pl.getAdapter().getView(0, null, pl);
		assertEquals(R.drawable.list_item_selected_blackgreen,
				shadowOf(row.getChildAt(1).getBackground()).getCreatedFromResId());
		// Front tab ~/C, then abook ~/B, video ~/C, photo ~/D, other ~/E and music ~/A, as written
		// in the saved folder lines.
		assertEquals("~/C ~/B ~/C ~/D ~/E ~/A", tabPaths());
	}

	// Rule: what changed is saved when the app stops and comes back at the next start; a list
	// name whose stored list is gone comes back as unknown
	@Test
	public void savesOnStopAndStartsFromIt() throws Exception {
		Card.write("/sdcard/SolviVan/SolviVanUI", "20=Mine.m3u");
		main = Phone.start();
		main.findViewById(R.id.Btn_player_right).performClick();
		FileManagerTest.tap(main, "A", 10);
		main.findViewById(R.id.Btn_photo).performClick();
		FileManagerTest.tap(main, "D", 10);
		Phone.home();
		// The stored list is removed while the app is stopped, so the next start finds the saved
		// name but no file.
		new File("/sdcard/MDPlayList/Mine.m3u").delete();
		main = Phone.start();
		assertEquals(2, screen());
		assertEquals("unknown playlist", text(R.id.curr_pl));
		// The rows come from the working list file, which still holds both songs.
		assertEquals(2, ((ListView) main.findViewById(R.id.mylist_pl)).getAdapter().getCount());
		// The photo tab, clicked last, is in front at ~/D; music kept ~/A; the other tabs stay at
		// their pref folder.
		assertEquals("~/D ~ ~ ~/D ~ ~/A", tabPaths());
	}
}
