/*
 * Robolectric tests of SolviVan's file browser. Each test lays out files on the card with Card,
 * starts the activity with Phone.start and drives it through taps, context-menu picks and dialog
 * buttons. It then checks the rows shown, the files left on the card and the intents sent. rows
 * turns the list into a short text that many checks compare against, and pos, tap and mark are
 * built on it. setUp gives every test a clean card and MUSIC as the music root.
 */
package app.SolviVan;

import static app.SolviVan.Card.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * Reassigned at each start; click, path and menu act on whichever activity was started last.
	 */
	private SolviVan main;

	@Before
	public void setUp() {
		// This runs before every test, so files and preferences from an earlier test do not carry
		// over.
		Card.clean();
		Card.prefs(R.string.pref_music_folder, MUSIC);
	}

	/** The rows as shown: name, then + marked, - not marked, nothing when it can't be marked. */
	static String rows(SolviVan main) {
		ListView lv = main.findViewById(R.id.mylist_fm);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) lv.getAdapter().getView(i, null, lv);
			// The check column is identified by the resource its drawable came from. A row with
			// neither check resource gets no suffix, for example g.flac and h.txt in
			// browsesEachTabFromItsRoot.
			int chk = shadowOf(((ImageView) row.getChildAt(2)).getDrawable()).getCreatedFromResId();
			// The name is the first child of the row's second child. Rows are joined by single
			// spaces, giving text such as "Album+ s.wav+ t.txt".
			sb.append(i > 0 ? " " : "").append(((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText())
					.append(chk == R.drawable.btn_check_on ? "+" : chk == R.drawable.btn_check_off ? "-" : "");
		}
		return sb.toString();
	}

	static int pos(SolviVan main, String name) {
		// The mark suffixes are stripped and the text is split on spaces, so a name must hold no
		// space, + or -.
		return Arrays.asList(rows(main).replaceAll("[+-]", "").split(" ")).indexOf(name);
	}

	/** Taps the row named name, pressed at x (from the list's left edge). */
	static void tap(SolviVan main, String name, int x) {
		ListView lv = main.findViewById(R.id.mylist_fm);
		int pos = pos(main, name);
		// onTouch is called directly with the down event at x, y 5, before the item click. The
		// tests show that a press near the right edge marks a row and a press at x 10 opens it.
		main.onTouch(lv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Phone.idleFor(100);
	}

	/** A tap near the right edge: marks. */
	static void mark(SolviVan main, String name) {
		// Four pixels inside the display's width, whatever the screen size.
		tap(main, name, main.getWindowManager().getDefaultDisplay().getWidth() - 4);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		Phone.idleFor(100);
	}

	private String path() {
		return ((TextView) main.findViewById(R.id.path)).getText().toString();
	}

	/** Long-presses the row and picks the context-menu item titled title. */
	private void menu(String name, int title) {
		ListView lv = main.findViewById(R.id.mylist_fm);
		// The long click sets which row the menu is for, then the menu opens on the list and is
		// read from the latest dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos(main, name), 0);
		main.openContextMenu(lv);
		Phone.idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(main.getString(title)))
				items.performItemClick(null, i, i);
		Phone.idleFor(100);
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idleFor(100);
	}

	// Job 2
	@Test
	public void browsesEachTabFromItsRoot() throws Exception {
		// Each of the other tabs gets its own folder under MUSIC, named by its button id so the
		// folders differ.
		int[][] tabs = { { R.id.Btn_abook, R.string.pref_abook_folder }, { R.id.Btn_video, R.string.pref_video_folder },
				{ R.id.Btn_photo, R.string.pref_photo_folder }, { R.id.Btn_other, R.string.pref_other_folder } };
		for (int[] t : tabs) {
			new File(MUSIC + "/T" + t[0]).mkdirs();
			Card.prefs(t[1], MUSIC + "/T" + t[0]);
		}
		// One file for each of the six extensions of FillPlayList.isAudioFile, in mixed case, plus
		// flac and txt.
		for (String f : "c.mp3 b.M4A f.wma d.ogg e.wav a.amr g.flac h.txt".split(" "))
			Card.write(MUSIC + "/Album/" + f);
		new File(MUSIC + "/Album/Disc").mkdirs();
		main = Phone.start();
		for (int[] t : tabs) {
			click(t[0]);
			assertEquals(MUSIC + "/T" + t[0], path());
		}
		click(R.id.Btn_music);
		assertEquals(MUSIC, path());
		tap(main, "Album", 10);
		assertEquals(MUSIC + "/Album", path());
		// The folder comes first, then files by name with case ignored, so b.M4A sits between
		// a.amr and c.mp3. Only the folder and the six audio types carry a mark.
		assertEquals("Disc- a.amr- b.M4A- c.mp3- d.ogg- e.wav- f.wma- g.flac h.txt", rows(main));
		click(R.id.Btn_up);
		assertEquals(MUSIC, path());
		click(R.id.Btn_up);
		// Going up at the music root stays at the root.
		assertEquals(MUSIC, path());
		tap(main, "Album", 10);
		tap(main, "Disc", 10);
		// From two levels down, home returns straight to the root.
		click(R.id.Btn_home);
		assertEquals(MUSIC, path());
	}

	// Rule: getDir's three sort modes; folders first for 0 and 1
	@Test
	public void sortsByNameCaseOrDate() throws Exception {
		// Files and folders are written in this order, each one second newer than the last, so
		// old.txt is the oldest and b.txt the newest.
		String[] names = { "old.txt", "zdir", "C.txt", "a.txt", "Adir", "b.txt" };
		for (int k = 0; k < names.length; k++) {
			File f = new File(MUSIC, names[k]);
			if (names[k].endsWith("dir"))
				f.mkdir();
			else
				Card.write(f.getPath());
			f.setLastModified(1_600_000_000_000L + k * 1000);
		}
		// Mode 0 compares case-sensitively, so C.txt comes before a.txt. Mode 1 ignores case. Mode
		// 2 lists oldest first by modification time, with folders mixed in.
		String[] expected = { "Adir- zdir- C.txt a.txt b.txt old.txt", "Adir- zdir- a.txt b.txt C.txt old.txt",
				"old.txt zdir- C.txt a.txt Adir- b.txt" };
		for (int mode = 0; mode < 3; mode++) {
			Card.prefs(R.string.pref_files_sort, "" + mode);
			// The activity is restarted after each change of the sort preference.
			main = Phone.start();
			assertEquals("mode " + mode, expected[mode], rows(main));
		}
	}

	// Job 3
	@Test
	public void marksByRightEdgeOrCheckTapAndClears() throws Exception {
		// With song-tap action 1, a plain tap on s.wav at x 10 marks it instead of opening a
		// preview.
		Card.prefs(R.string.pref_songtap_action, "1");
		Card.song(MUSIC + "/s.wav", "A", "B", "S", 2);
		Card.write(MUSIC + "/t.txt");
		new File(MUSIC + "/Album").mkdirs();
		main = Phone.start();
		mark(main, "Album");
		tap(main, "s.wav", 10);
		mark(main, "t.txt");
		// t.txt was pressed at the edge but has no suffix, because it cannot be marked.
		assertEquals("Album+ s.wav+ t.txt", rows(main));
		assertNull(ShadowDialog.getLatestDialog());
		click(R.id.Btn_clear);
		assertEquals("Album- s.wav- t.txt", rows(main));
	}

	// Rule: a second mark unmarks; marks outlive leaving the folder; a plain tap opens a folder
	@Test
	public void marksToggleAndOutliveRelisting() throws Exception {
		Card.song(MUSIC + "/Album/s.wav", "A", "B", "S", 2);
		Card.song(MUSIC + "/Album/u.wav", "A", "B", "U", 2);
		main = Phone.start();
		tap(main, "Album", 10);
		mark(main, "s.wav");
		mark(main, "u.wav");
		mark(main, "u.wav");
		assertEquals("s.wav+ u.wav-", rows(main));
		click(R.id.Btn_up);
		mark(main, "Album");
		// Marking the folder and then unmarking it leaves the marks on its files as they were, as
		// the last check shows.
		mark(main, "Album");
		assertEquals("Album-", rows(main));
		tap(main, "Album", 10);
		assertEquals("s.wav+ u.wav-", rows(main));
	}

	// Job 6
	@Test
	public void opensPictureVideoAndApkInTheViewer() throws Exception {
		// Each pair is a file name and the MIME type its view intent must carry.
		String[][] files = { { "p.jpg", "image/*" }, { "v.mp4", "video/*" },
				{ "app.apk", "application/vnd.android.package-archive" } };
		for (String[] f : files)
			Card.write(MUSIC + "/" + f[0]);
		main = Phone.start();
		for (String[] f : files) {
			tap(main, f[0], 10);
			// The activity intent is read back from Robolectric's record; no viewer actually
			// opens.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("file://" + MUSIC + "/" + f[0], i.getDataString());
			assertEquals(f[1], i.getType());
		}
	}

	// Job 7
	@Test
	public void previewPlaysShowsTagsSkipsAndAddsToCheckedLists() throws Exception {
		// Thirty seconds is long enough for the forward button's jump of at least 10 s to stay
		// inside the song.
		String song = Card.song(MUSIC + "/s.wav", "Art", "Alb", "Song", 30);
		Card.write("/sdcard/MDPlayList/One.m3u");
		Card.write("/sdcard/MDPlayList/Two.m3u");
		main = Phone.start();
		tap(main, "s.wav", 10);
		Dialog d = ShadowDialog.getLatestDialog();
		String shown = "";
		for (int id : new int[] { R.id.preview_path, R.id.preview_artist, R.id.preview_album, R.id.preview_title })
			shown += ((TextView) d.findViewById(id)).getText() + "|";
		assertEquals("File: s.wav|Artist: Art|Album: Alb|Title: Song|", shown);
		// The preview player is a private field, so it is read by reflection.
		MediaPlayer mp = ReflectionHelpers.getField(main, "mp_preview");
		assertTrue(mp.isPlaying());
		d.findViewById(R.id.preview_forward).performClick();
		Phone.idleFor(100);
		assertTrue(mp.getCurrentPosition() >= 10000);
		((ListView) d.findViewById(R.id.preview_list)).setItemChecked(0, true);
		d.findViewById(R.id.preview_add).performClick();
		Phone.idleFor(200);
		assertFalse(d.isShowing());
		assertFalse(mp.isPlaying());
		// Adding writes the song's path as one line to the checked list only.
		assertEquals(Arrays.asList(song), Card.read("/sdcard/MDPlayList/One.m3u"));
		assertEquals(Arrays.asList(), Card.read("/sdcard/MDPlayList/Two.m3u"));
	}

	// Rule: the preview from the long-press menu pauses the player; send with no list checked
	// stays open; check; delete
	@Test
	public void previewFromMenuChecksAndDeletes() throws Exception {
		String song = Card.song(MUSIC + "/s.wav", "Art", "Alb", "Song", 30);
		Card.write("/sdcard/MDPlayList/One.m3u");
		// A current list holding the song gives play/pause something to start before the preview.
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", song);
		Card.write("/sdcard/SolviVan/PlListOriginal", song);
		main = Phone.start();
		click(R.id.Btn_playpause);
		menu("s.wav", R.string.Songtap_preview);
		assertFalse(Phone.service().isPlaying());
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lists = d.findViewById(R.id.preview_list);
		lists.setItemChecked(0, true);
		lists.setItemChecked(0, false);
		d.findViewById(R.id.preview_add).performClick();
		Phone.idleFor(200);
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.Toast_preview_send), ShadowToast.getTextOfLatestToast());
		// preview_check marks the song in the browser and closes the dialog.
		d.findViewById(R.id.preview_check).performClick();
		Phone.idleFor(200);
		assertFalse(d.isShowing());
		assertEquals("s.wav+", rows(main));
		menu("s.wav", R.string.Songtap_preview);
		ShadowDialog.getLatestDialog().findViewById(R.id.preview_del).performClick();
		Phone.idleFor(600);
		ok();
		assertFalse(new File(song).exists());
		// The deleted song's row is gone, so the list is now empty.
		assertEquals("", rows(main));
	}

	// Job 8
	@Test
	public void deletesAFolderThenAllMarked() throws Exception {
		Card.song(MUSIC + "/Old/x.wav", "A", "B", "X", 1);
		for (String n : new String[] { "a", "b", "c" })
			Card.song(MUSIC + "/" + n + ".wav", "A", "B", n, 1);
		main = Phone.start();
		// The folder is deleted only after ok, and its contents go with it.
		menu("Old", R.string.Menu_del);
		ok();
		assertFalse(new File(MUSIC + "/Old").exists());
		mark(main, "a.wav");
		mark(main, "b.wav");
		// Opened from c.wav's menu, delete-group removes the marked a.wav and b.wav but not c.wav
		// itself, which stays unmarked.
		menu("c.wav", R.string.Menu_del_group);
		ok();
		assertEquals("c.wav-", rows(main));
		// Only c.wav is left in MUSIC, so Old and both marked songs are gone from the card.
		assertEquals(Arrays.asList("c.wav"), Arrays.asList(new File(MUSIC).list()));
	}

	// Rule: getStoredList, files only, sorted ignoring case; empty without the folder
	@Test
	public void storedListsSortedIgnoringCase() throws Exception {
		Card.delete(new File("/sdcard/MDPlayList"));
		assertTrue(FileManager.getStoredList().isEmpty());
		for (String n : new String[] { "b.m3u", "C.m3u", "a.m3u" })
			Card.write("/sdcard/MDPlayList/" + n);
		new File("/sdcard/MDPlayList/Dir").mkdir();
		assertEquals(Arrays.asList("a.m3u", "b.m3u", "C.m3u"), FileManager.getStoredList());
	}
}
