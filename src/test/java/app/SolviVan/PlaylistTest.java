/*
 * Tests the playlist screen, the stored lists on the card and the flipping of screens through
 * Robolectric. setUp writes three 30-second songs in two folders and makes them both the current
 * list and its original order. start() then launches the app and keeps the current-list ListView.
 * Helpers act as a user would: long presses open context menus whose items are picked by title,
 * dialogs get names and OK presses, and swipes go through the layout's touch listener. Rows are
 * read as their TextViews joined by "|". Each helper idles the main looper afterwards, so posted
 * work shows before the asserts.
 */
package app.SolviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** Jobs 15-18: the playlist screen, its menus, the stored lists and the flipping of screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * A1 and A2 share folder A and B1 sits in B, so the rows show a folder name where the folder
	 * changes.
	 */
	static final String A1 = Card.MUSIC + "/A/a1.wav", A2 = Card.MUSIC + "/A/a2.wav", B1 = Card.MUSIC + "/B/b1.wav";
	/**
	 * Folder of the stored playlists; the menus write and delete .m3u files here.
	 */
	static final String PL = "/sdcard/MDPlayList/";
	SolviVan main;
	ListView pl;

	@Before
	public void setUp() throws Exception {
		Card.clean();
		Card.song(A1, "Art A", "Alb A", "One", 30);
		Card.song(A2, "Art A", "Alb A", "Two", 30);
		Card.song(B1, "Art B", "Alb B", "Three", 30);
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", A1, A2, B1);
		Card.write("/sdcard/SolviVan/PlListOriginal", A1, A2, B1);
	}

	private void start() {
		main = Phone.start();
		pl = main.findViewById(R.id.mylist_pl);
	}

	@Test
	public void currentListShowsFoldersAndTagsTapPlaysPanelToggles() {
		start();
		assertEquals(3, pl.getAdapter().getCount());
		// A row reads folder (only where it changes), number, title, artist and length, so row 1
		// has no "A".
		assertEquals("A|1|One|Art A|00:30", row(pl, 0));
		assertEquals("2|Two|Art A|00:30", row(pl, 1));
		assertEquals("B|3|Three|Art B|00:30", row(pl, 2));
		// Tapping row 2 plays Three and shows 3 / 3 on the playlist screen.
		tap(pl, 2);
		assertTrue(Phone.service().isPlaying());
		assertEquals("Three", Phone.service().getTrackName());
		assertEquals("3 / 3", text(R.id.num_curr_max_song_pl));
		View panel = main.findViewById(R.id.LinearLayout_playlist4);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.Btn_playlist_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.Btn_playlist_panel);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void longPressMenuActsOnTheRow() throws Exception {
		Card.write(PL + "x.m3u", A1);
		Card.write(PL + "y.m3u", A1);
		start();
		// Save as writes the current list in its order to mix.m3u, and that name becomes the
		// current list's name.
		menu(pl, 0, R.string.Menu_saveas);
		name("mix");
		assertEquals(Arrays.asList(A1, A2, B1), Card.read(PL + "mix.m3u"));
		assertEquals("mix.m3u", text(R.id.curr_pl));

		// The default ringtone becomes the media store URI of A2's row, and that row's is_ringtone
		// is set to 1.
		menu(pl, 1, R.string.Menu_set_songas, R.string.Menu_ringtone);
		assertEquals(uri(A2), tone(RingtoneManager.TYPE_RINGTONE));
		assertEquals(1, flag(A2, "is_ringtone"));

		// In the send-to dialog x.m3u is row 1; adding B1 there leaves y.m3u as it was.
		menu(pl, 2, R.string.Send_to_pl_title);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lists = d.findViewById(R.id.preview_list);
		assertEquals("x.m3u", row(lists, 1));
		tap(lists, 1);
		d.findViewById(R.id.preview_add).performClick();
		Phone.idleFor(200);
		assertEquals(Arrays.asList(A1, B1), Card.read(PL + "x.m3u"));
		assertEquals(Arrays.asList(A1), Card.read(PL + "y.m3u"));

		menu(pl, 1, R.string.Menu_del_from_pl);
		// Removing row 1 drops A2 from the list but keeps its file; B1 moves up to number 2 and
		// keeps its folder name B.
		Phone.idleFor(500); // the tags are read again, after the 500 ms wait of the refill
		assertEquals(2, pl.getAdapter().getCount());
		assertEquals("B|2|Three|Art B|00:30", row(pl, 1));
		assertTrue(new File(A2).exists());

		// Deleting from the card needs OK, then removes both B1's file and its row.
		menu(pl, 1, R.string.Menu_del_from_sd);
		ok();
		assertFalse(new File(B1).exists());
		assertEquals(1, pl.getAdapter().getCount());

		// Clearing leaves no rows and 0 / 0, and play then starts nothing.
		menu(pl, 0, R.string.Menu_clear_pl);
		ok();
		assertEquals(0, pl.getAdapter().getCount());
		assertEquals("0 / 0", text(R.id.num_curr_max_song_pl));
		click(R.id.Btn_playpause2);
		assertFalse(Phone.service().isPlaying());
	}

	@Test
	public void storedListsOpenDeleteAndCreate() throws Exception {
		Card.write(PL + "old.m3u", A1);
		Card.write(PL + "Road.m3u", B1, A2);
		start();
		// The stored-lists view becomes visible, with old.m3u on row 0 and Road.m3u on row 1.
		click(R.id.Btn_stored);
		ListView st = main.findViewById(R.id.mylist_st);
		assertEquals(View.VISIBLE, st.getVisibility());
		assertEquals("old.m3u", row(st, 0));
		assertEquals("Road.m3u", row(st, 1));
		// Opening Road makes it the current list and plays its first song, B1; the rows show tags
		// only after the 500 ms wait.
		tap(st, 1);
		assertEquals("Road.m3u", text(R.id.curr_pl));
		Phone.idleFor(500);
		assertEquals("B|1|Three|Art B|00:30", row(pl, 0));
		assertTrue(Phone.service().isPlaying());
		assertEquals("Three", Phone.service().getTrackName());

		click(R.id.Btn_stored);
		menu(st, 0, R.string.Menu_del);
		ok();
		assertFalse(new File(PL + "old.m3u").exists());
		assertEquals(1, st.getAdapter().getCount());

		// Driven through the app's own options menu; a new list is written as an empty file.
		option(main, R.string.Menu_createpl);
		name("Night");
		assertEquals(Arrays.asList(), Card.read(PL + "Night.m3u"));
	}

	@Test
	public void sideButtonsAndSwipesFlipScreens() {
		start();
		ViewFlipper vf = main.findViewById(R.id.solvivan);
		assertEquals(0, vf.getDisplayedChild());
		int[] buttons = { R.id.Btn_player_right, R.id.Btn_playlist_right, R.id.Btn_fm_right, R.id.Btn_player_left,
				R.id.Btn_fm_left, R.id.Btn_playlist_left };
		// Traced from screen 0: player-right 1, playlist-right 2, fm-right 0, player-left 2,
		// fm-left 1, playlist-left 0, so the order wraps both ways.
		int[] screens = { 1, 2, 0, 2, 1, 0 };
		for (int k = 0; k < buttons.length; k++) {
			click(buttons[k]);
			assertEquals(screens[k], vf.getDisplayedChild());
		}
		// A leftward swipe just over a third of the width moves forward one screen.
		swipe(-(width() / 3 + 1));
		assertEquals(1, vf.getDisplayedChild());
	}

	// ------------------------------------------------------------------ rules

	/** delFromPl: the song playing stays; a row removed above it keeps that song current. */
	@Test
	public void playingSongCannotBeRemovedOthersShiftItsNumber() {
		start();
		// Row 2 becomes the playing song; neither removing it from the list nor deleting it from
		// the card takes effect.
		tap(pl, 2);
		menu(pl, 2, R.string.Menu_del_from_pl);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.Alert_cant_del_song)));
		menu(pl, 2, R.string.Menu_del_from_sd);
		ok();
		assertTrue(new File(B1).exists());
		assertEquals(3, pl.getAdapter().getCount());

		// Removing row 0, above the playing song, moves Three from 3 / 3 to 2 / 2 on screen and in
		// the service.
		menu(pl, 0, R.string.Menu_del_from_pl);
		assertEquals(2, pl.getAdapter().getCount());
		assertEquals("2 / 2", text(R.id.num_curr_max_song_pl));
		assertEquals("2 / 2", Phone.service().getNumCurrMax());
		assertEquals("Three", Phone.service().getTrackName());
	}

	/** delFromPl under shuffle: the same song leaves the play order the service gets. */
	@Test
	public void removeUnderShuffleDropsTheSameSongFromPlayOrder() throws Exception {
		start();
		// Shuffle on from the playlist screen; removing A2 must also drop it from the saved play
		// order, whose order is shuffled.
		click(R.id.Btn_shuffle2);
		menu(pl, 1, R.string.Menu_del_from_pl);
		List<String> order = Card.read("/sdcard/SolviVan/SolviVanList.m3u");
		assertEquals(2, order.size());
		assertEquals(new HashSet<String>(Arrays.asList(A1, B1)), new HashSet<String>(order));
		assertEquals("1(1) / 2", text(R.id.num_curr_max_song_pl));
	}

	/** Each "set as" item sets the default of its own kind; "all" sets the three. */
	@Test
	public void setAsEachKindAndAll() {
		start();
		// The notification and alarm picks each set only their own kind, so the ringtone stays
		// null.
		menu(pl, 0, R.string.Menu_set_songas, R.string.Menu_notification);
		menu(pl, 1, R.string.Menu_set_songas, R.string.Menu_alarm);
		assertEquals(uri(A1), tone(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(uri(A2), tone(RingtoneManager.TYPE_ALARM));
		assertEquals(null, tone(RingtoneManager.TYPE_RINGTONE));
		menu(pl, 2, R.string.Menu_set_songas, R.string.Menu_all);
		assertEquals(uri(B1), tone(RingtoneManager.TYPE_RINGTONE));
		assertEquals(uri(B1), tone(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(uri(B1), tone(RingtoneManager.TYPE_ALARM));
		new File(A1).delete(); // gone from the card, so not in the store: nothing is set
		menu(pl, 0, R.string.Menu_set_songas, R.string.Menu_ringtone);
		assertEquals(uri(B1), tone(RingtoneManager.TYPE_RINGTONE));
	}

	/** A stored list opened again while its tags are read: they are read all the same. */
	@Test
	public void tagsReadAfterAQuickSecondOpening() throws Exception {
		Card.write(PL + "Road.m3u", B1, A2);
		start();
		click(R.id.Btn_stored);
		ListView st = main.findViewById(R.id.mylist_st);
		tap(st, 0);
		// The local media provider object itself serves as the lock that the tag reading waits on.
		Object store = main.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
		synchronized (store) { // the tags' reading, 500 ms on, waits for the media store
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			// The second opening comes 400 ms after the first, inside its 500 ms wait.
			st.performItemClick(st.getAdapter().getView(0, null, st), 0, 0);
		}
		// Once the lock is let go, 1 s is enough for the tags to be read and shown.
		Phone.idleFor(1000);
		assertEquals("B|1|Three|Art B|00:30", row(pl, 0));
	}

	/** Save as reads the name typed in its own dialog, also after another dialog was shown. */
	@Test
	public void saveAsAgainAfterAnotherDialog() throws Exception {
		start();
		menu(pl, 0, R.string.Menu_saveas);
		name("one");
		menu(pl, 1, R.string.Menu_del_from_sd);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The name dialog of the first save and the delete dialog have both been shown before this
		// one.
		menu(pl, 0, R.string.Menu_saveas);
		name("two");
		assertEquals(Arrays.asList(A1, A2, B1), Card.read(PL + "two.m3u"));
		assertEquals("two.m3u", text(R.id.curr_pl));
	}

	/** An empty stored list leaves the current list as it is; deleting the current one drops its name. */
	@Test
	public void emptyStoredListKeepsCurrentDeletedCurrentLosesName() throws Exception {
		Card.write(PL + "empty.m3u");
		Card.write(PL + "mine.m3u", B1);
		start();
		click(R.id.Btn_stored);
		ListView st = main.findViewById(R.id.mylist_st);
		// empty.m3u is row 0; opening it changes neither the three rows nor the name.
		tap(st, 0);
		assertEquals(3, pl.getAdapter().getCount());
		assertEquals("unknown playlist", text(R.id.curr_pl));
		tap(st, 1);
		assertEquals("mine.m3u", text(R.id.curr_pl));
		click(R.id.Btn_stored);
		// mine.m3u is row 1 and the current list; after OK its name on screen goes back to
		// "unknown playlist".
		menu(st, 1, R.string.Menu_del);
		ok();
		assertEquals("unknown playlist", text(R.id.curr_pl));
		Phone.home();
		// The file is checked only after the app goes to the home screen.
		assertFalse(new File(PL + "mine.m3u").exists());
	}

	/** A swipe flips only beyond a third of the width; to the right it goes back, wrapping around. */
	@Test
	public void swipeThresholdAndDirection() {
		start();
		ViewFlipper vf = main.findViewById(R.id.solvivan);
		// Exactly a third of the width does not flip; one pixel more to the right goes back from
		// screen 0 and wraps to 2.
		swipe(-(width() / 3));
		assertEquals(0, vf.getDisplayedChild());
		swipe(width() / 3 + 1);
		assertEquals(2, vf.getDisplayedChild());
	}

	// ------------------------------------------------------------------ helpers

	private Uri tone(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(main, type);
	}

	private Uri uri(String path) {
		// The content URI of the song's media store row, in the form the ringtone defaults are
		// compared against.
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, flag(path, "_id"));
	}

	/** A column of the song's row in the media store. */
	private int flag(String path, String column) {
		// The row is found by its _data path; moveToFirst is not checked, so a path missing from
		// the store fails at getInt.
		try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, "_data=?", new String[] { path }, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		Phone.idleFor(100);
	}

	private int width() {
		return main.getWindowManager().getDefaultDisplay().getWidth();
	}

	/** A press on the main layout and a release dx further along. */
	private void swipe(float dx) {
		View v = main.findViewById(R.id.LinearLayout00);
		// The press starts at mid-width, 50 px down, and the release comes 10 ms later at the same
		// height.
		float x = width() / 2f;
		shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
		shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x + dx, 50, 0));
		Phone.idleFor(100);
	}

	static void tap(ListView lv, int pos) {
		// Position and id are both pos, and the row view comes from the adapter as the list would
		// show it.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Phone.idleFor(100);
	}

	/** The texts a row shows, joined by "|". */
	static String row(ListView lv, int pos) {
		StringBuilder sb = new StringBuilder();
		texts(lv.getAdapter().getView(pos, null, lv), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// Walks the views depth-first; "|" goes in only once sb holds text, so an empty first text
		// leaves no mark, while a later empty text adds an empty field.
		if (v instanceof TextView)
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText().toString().trim());
		else if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				texts(((ViewGroup) v).getChildAt(k), sb);
	}

	/** A long press on a row (touch down, the list's long-click), then the menu items of these titles. */
	private void menu(ListView lv, int pos, int... titles) {
		// The list's touch listener sees a press first, as on a device, and the long-click
		// listener is then called directly.
		shadowOf(lv).getOnTouchListener().onTouch(lv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
		main.openContextMenu(lv);
		// Each title is looked up in the latest dialog, so a second title picks from the submenu
		// the first one opened; a title not found runs getItem past the end.
		for (int t : titles) {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			Adapter a = shadowOf(d).getAdapter();
			int k = 0;
			while (!((MenuItem) a.getItem(k)).getTitle().toString().equals(main.getString(t)))
				k++;
			shadowOf(d).clickOnItem(k);
		}
		Phone.idleFor(100);
	}

	/** The options menu item of this title, as the app builds and handles it. */
	static void option(Activity a, int title) {
		// A PopupMenu only supplies an empty Menu; onCreateOptionsMenu fills it, and every item
		// whose title matches is passed to onOptionsItemSelected.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		for (int k = 0; k < m.size(); k++)
			if (m.getItem(k).getTitle().toString().equals(a.getString(title)))
				a.onOptionsItemSelected(m.getItem(k));
		Phone.idleFor(100);
	}

	/** Types a name in the dialog in front and presses OK. */
	private static void name(String name) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_et_filename)).setText(name);
		// OK is pressed on the same latest dialog the name was typed into.
		ok();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The idle lets the work posted by OK, such as file writes and list refreshes, run before
		// the caller checks.
		Phone.idleFor(100);
	}
}
