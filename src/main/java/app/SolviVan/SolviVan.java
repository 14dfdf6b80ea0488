/*
 * Runs the player's user interface: a ViewFlipper with file-manager, player and playlist screens,
 * switched by swipes or side buttons. Playback lives in a remote service; invokeServ_ wrappers
 * push playlists, commands and settings to it, and setCallBackService receives its reports and
 * reposts them onto uiHandler. The playlist is kept as pl_original in display order, pl_list in
 * play order, and Shuff_orig mapping each play position to a pl_original row. restoreStateTask
 * loads saved lists before the service is bound; onServiceConnected then fills the playlist
 * screen. UI state goes to the SolviVanUI file on stop when nothing plays.
 */
package app.SolviVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class SolviVan extends Activity implements OnTouchListener,
		OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Bridges binding to the UI. It is created in restoreStateTask.onPostExecute, so by the time
	 * onServiceConnected runs the saved lists are already loaded into pl_list, pl_original and
	 * Shuff_orig.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		/**
		 * Order matters here: the callback is registered first so later state reports reach this
		 * activity, and repeat and shuffle states are pulled before fillPlTab, whose first-run
		 * branch lights the toggle buttons from shuffleState and repeatState. Any exception shows
		 * a toast and skips the remaining steps.
		 */
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			try {
				remoteService = IMyRemoteService.Stub.asInterface(boundService);
				invokeServ_CallBack();
				invokeServ_getRepeatState();
				invokeServ_getShuffleState();
				invokeServ_isUI(SolviVanService.UI_TOP);
				fillPlTab();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Only remoteService is cleared; conn keeps its object. Wrappers that test only conn still
		 * see it as non-null after this, while invokeServ_isUI and invokeServ_CallBack also test
		 * remoteService.
		 */
		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
		}
	};

	/**
	 * Marks set in the file manager, keyed and valued by the same absolute path. ht_check_dir
	 * holds marked folders and ht_check_file marked audio files; getDir reads them to draw check
	 * marks, and they are cleared after a playlist is built from them or after files are deleted.
	 */
	public static Hashtable<String, String> ht_check_dir = new Hashtable<String, String>();
	public static Hashtable<String, String> ht_check_file = new Hashtable<String, String>();
	/**
	 * Root of the music tab; onCreate replaces it from preferences with "/sdcard" as default.
	 * MSG_SHOW_HOME, MSG_OPEN_UP_DIR and getDir compare the current path against it to decide
	 * whether the user can go up.
	 */
	public static String root_music = "/";

	/**
	 * playerState holds one of these two; setPlayerState from the service callback overwrites it,
	 * and onStop and onKeyDown use it to decide between shutting down and staying in the
	 * background.
	 */
	private static final int PLAYER_STATE_STOP = 1;
	private static final int PLAYER_STATE_PLAY = 2;

	private ViewFlipper vf; // для перелистывания
	private TextView myPath, myCurrPl, time_song_curr, time_song_max,
			time_song_curr2, time_song_max2, num_curr_max_song,
			num_curr_max_song2, tv_artist, tv_title;
	private SeekBar mSeekBar, mSeekBar2;
	private ListView listview_fm, listview_pl, listview_st;
	/**
	 * fs_name, fs_path and fs_type are parallel lists indexed by file-manager row; getDir rebuilds
	 * all three together, so a row number taken from a click is valid in each.
	 */
	private ArrayList<String> fs_name = new ArrayList<String>(); // хранит имена
																	// файлов
	private ArrayList<String> fs_path = new ArrayList<String>();
	/**
	 * Scratch list used by getDir to keep files apart from folders while sorting; it is empty
	 * again when getDir finishes.
	 */
	private ArrayList<String> fs_path_tmp = new ArrayList<String>();
	private ArrayList<String> fs_type = new ArrayList<String>(); // хранит тип
																	// файла
	private ArrayList<String> fs_pl_name = new ArrayList<String>();
	/**
	 * Play position i refers to row Shuff_orig.get(i) of pl_original. For example pl_original [A,
	 * B, C] with Shuff_orig ["2", "0", "1"] plays C, A, B; with shuffle off the mapping is the
	 * identity, as delFromPl relies on.
	 */
	private ArrayList<String> pl_list = new ArrayList<String>(); // текущий
																	// плейлист
																	// перемешанный
	private ArrayList<String> pl_original = new ArrayList<String>(); // текущий
																		// плейлист
																		// оригинальный
	private ArrayList<String> Shuff_orig = new ArrayList<String>(); // номера
																	// элементов
																	// с учетом
																	// перемешивания
	private Hashtable<String, String> ht_list_fp = new Hashtable<String, String>();
	private Hashtable<String, String> ht_list_fpf = new Hashtable<String, String>();

	/**
	 * Holds the last cover cross-fade built by ShowCoverTask; the next transition starts from
	 * whatever drawable the ImageView shows.
	 */
	private TransitionDrawable td;
	private ImageView albumCover;
	private String root_abook = "/";
	private String root_video = "/";
	private String root_photo = "/";
	private String root_other = "/";
	/**
	 * Target of the "up" button. getDir sets it to the parent of the listed folder, or to the tab
	 * root when the listed folder is the root, so going up never leaves the tab's root.
	 */
	private String _up_ = "/";

	private MyViewAdapter_fm mva_fm;
	private MyViewAdapter_pl mva_pl;

	private IMyRemoteService remoteService;
	/**
	 * Stays null until restoreStateTask.onPostExecute creates it, so wrappers that test conn do
	 * nothing during the first start-up.
	 */
	private RemoteServiceConnection conn = null;

	private Handler uiHandler = new Handler();
	private int playerState = PLAYER_STATE_STOP;
	private int shuffleState = SolviVanService.SHUFFLE_OFF;
	private int repeatState = SolviVanService.REPEAT_OFF;
	/**
	 * currentSong is a play-order index into pl_list and Shuff_orig; currentSongOld is the play
	 * index whose row is currently highlighted, with -1 meaning no highlight yet.
	 */
	private int currentSong = 0;
	private int currentSongOld = -1;
	private int currentPos = 0;
	/**
	 * Song length as last reported by setCurrentDuration; both seek bars use it as their maximum.
	 */
	private int currentDuration = 10;
	/**
	 * Tracks which flipper child is shown; showPrevScreen and showNextScreen step it with the
	 * flipper and wrap it at 0 and 4, and it is saved as INI_CURRENT_SCREEN.
	 */
	private int currentScreen = SolviVanService.SCREEN_PLAYER;
	private int currentFMTab = SolviVanService.FM_TAB_MUSIC;
	private int currentPlListTab = SolviVanService.PLLIST_TAB_CURRENT;
	/**
	 * -1 means no tab has been shown yet, so the change methods skip switching a previous button
	 * off and, for the file manager, skip saving the previous tab's path.
	 */
	private int prevFMTab = -1;
	private int prevPlListTab = -1;
	private int currentPanelPlState = SolviVanService.PLLIST_PANEL_OFF; // 1 - скрыта панель, 2 - видна
	/**
	 * "--null--" marks an unnamed playlist, one not tied to a file in MDPlayList. While a real
	 * name is held, the current pl_original is written back to that file before it is replaced and
	 * in save_state.
	 */
	private String currentPlFileName = "--null--";
	/**
	 * currentTheme is what the ini and preferences say and is written back by writeIniUI; tmpTheme
	 * is the copy taken in onCreate that markPlPos uses to pick the highlight drawable, so a theme
	 * changed in settings leaves the highlight as it was until the activity is created again.
	 */
	private int currentTheme = ThemeUtils.THEME_BLACKRED;
	private int tmpTheme = ThemeUtils.THEME_BLACKRED;
	/**
	 * Set just before the settings screen opens. onStop then keeps the process alive, and the next
	 * onResume pushes every preference to the service and clears it.
	 */
	private boolean isSettings = false;
	/**
	 * True only until the first onPause or onStop; onResume uses it to choose a full restore on
	 * first show and a settings refresh afterwards.
	 */
	private boolean iCreate = true;
	/**
	 * currInfoPath is the pl_original path whose title, artist and cover are on screen;
	 * setSongInfo_ skips the service calls when the same path is reported again.
	 */
	private String currCoverPath = "";
	private String currInfoPath = "";
	/**
	 * Gesture flags written by onTouch. isFlip is the value onTouch returns, isList marks a
	 * vertical drag, and isClick and isLongClick turn false after a drag of more than 20 pixels so
	 * item listeners ignore the release.
	 */
	private boolean isFlip = false;
	private boolean isList = false;
	private boolean isClick = true;
	private boolean isLongClick = true;
	/**
	 * Screen width in pixels, refreshed in onCreate, onResume and onConfigurationChanged. A swipe
	 * must cover more than a third of it, and taps in its rightmost eighth mark entries in the
	 * file manager.
	 */
	private int scrwidth = 320;
	private float downXValue;
	private float downYValue;
	private boolean isVibration = true;
	private boolean isSwapScrBtn = true;
	private boolean isGotoPl = true;
	/**
	 * Chooses the branch in getDir: 0 sorts by path with case, 1 sorts ignoring case, 2 sorts by
	 * modification time. Other values leave the list empty.
	 */
	private int metodSort = 0;
	/**
	 * Passed unchanged to every file-manager and playlist cell view.
	 */
	private int fontSize = 0;
	private boolean isID3 = true;
	private boolean isSplitList = true;
	/**
	 * What a plain tap on an audio file does: 0 opens the preview dialog, 1 toggles its mark like
	 * the right-edge tap.
	 */
	private int songTapAction = 0;
	/**
	 * Last folder opened in each file-manager tab. "/" means none yet, and changeCurrFMTab then
	 * substitutes the tab's root.
	 */
	private String currPathMusic = "/";
	private String currPathAbook = "/";
	private String currPathVideo = "/";
	private String currPathPhoto = "/";
	private String currPathOther = "/";
	/**
	 * Shared scratch string: readProgramIni reads lines into it, getDir holds file names in it,
	 * the file click holds a path and MSG_SHOW_HOME a target folder. Each user overwrites it
	 * first.
	 */
	private String tmpStr = "";
	/**
	 * Scroll position read from the ini; restoreCurrState copies it into ht_list_fp and
	 * ht_list_fpf under the restored path.
	 */
	private int currFmPosFP = -1;
	private int currFmPosFPF = -1;
	/**
	 * Row the context menu or a dialog acts on. Depending on the list it indexes fs_path,
	 * pl_original or fs_pl_name, so it is only meaningful for the list that set it last.
	 */
	private int clickedPos = -1;
	/**
	 * Scratch list for paths from FillPlayList.Fill, loaded stored playlists and lists written
	 * back; several handlers clear or replace it before use.
	 */
	private ArrayList<String> tmp_list = new ArrayList<String>();
	/**
	 * Build.VERSION.SDK as a string; getSongInfo compares it with "8" to decide on the "/mnt"
	 * prefix.
	 */
	private String VersionSDK = "3";

	/**
	 * One MediaPlayer reused by the preview dialog; onPrepareDialog resets it before each new
	 * file, and closing, checking or deleting from the preview stops it.
	 */
	private MediaPlayer mp_preview = new MediaPlayer();
	/**
	 * Lets fillPlTab light the shuffle and repeat buttons only on its first call, right after the
	 * states come from the service.
	 */
	private boolean isFirstRun = true;

	/**
	 * Column order matters: getSongInfo reads artist at index 0, title at 1 and duration at 2.
	 */
	private final String[] mCursorCols_songInfo = { "artist", "title", "duration" };

	// режимы плеера; в автомобильном включается wake lock
	private final int PLAYER_MODE_NORMAL = 0;
	/**
	 * The index of the player-mode dialog item equals these values, so changePlayerMode can take
	 * the clicked index directly.
	 */
	private final int PLAYER_MODE_AVTO = 1;
	private int playerMode = PLAYER_MODE_NORMAL;

	protected Vibrator vbr;

	/**
	 * Set-up order: the ini is read before the theme is applied and before setContentView,
	 * preferences are read next, then views are bound. finish() when the card is missing only
	 * schedules closing, so the rest of onCreate still runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!MDUtils.SdCard())
			finish();

		// Makes sure the program folder and the UI-state, play-order and original-order files
		// exist, since readProgramIni, restoreStateTask and save_state open them by these names.
		MDUtils.createProgramDir();
		MDUtils.createProgramFile(this, "SolviVan", "SolviVanUI");
		MDUtils.createProgramFile(this, "SolviVan", "SolviVanList.m3u");
		MDUtils.createProgramFile(this, "SolviVan", "PlListOriginal");

		// Must run before the theme is applied, since INI_CURRENT_THEME in the ini sets currentTheme.
		readProgramIni();

		// Snapshot of the theme for highlight colours; later changes to currentTheme do not touch
		// it.
		tmpTheme = currentTheme;

		// The theme goes to ThemeUtils before setContentView, so the layout below is inflated
		// after the theme step.
		ThemeUtils.sTheme = currentTheme;
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.main);

		// версия SDK определяет вид пути в getSongInfo
		VersionSDK = Build.VERSION.SDK;

		vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vf = (ViewFlipper) findViewById(R.id.solvivan);
		LinearLayout layMain = (LinearLayout) findViewById(R.id.LinearLayout00);

		// The root layout gets the same touch listener as the lists and cover, so a swipe over
		// empty space also flips screens.
		layMain.setOnTouchListener(this);
		FillPlayList.mContext = this;
		FileManager.mContext = this;
		// List preferences are stored as strings and parsed here; a value that is not a number
		// throws NumberFormatException out of onCreate.
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isVibration = settings.getBoolean(this.getString(R.string.pref_vibration), true);
		isSwapScrBtn = settings.getBoolean(this.getString(R.string.pref_swapscrbtn), true);
		isGotoPl = settings.getBoolean(this.getString(R.string.pref_gotopl), true);
		metodSort = Integer.parseInt(settings.getString(this.getString(R.string.pref_files_sort), "1"));
		fontSize = Integer.parseInt(settings.getString(this.getString(R.string.pref_fontsize), "0"));
		isID3 = settings.getBoolean(this.getString(R.string.pref_tagsinfo), true);
		isSplitList = settings.getBoolean(this.getString(R.string.pref_splitlist), true);
		songTapAction = Integer.parseInt(settings.getString(this.getString(R.string.pref_songtap_action), "0"));
		// Tab roots come from preferences: "/sdcard" by default for music, audiobooks, video and
		// photos, and "/" for the other tab.
		root_music = settings.getString(this.getString(R.string.pref_music_folder), "/sdcard");
		root_abook = settings.getString(this.getString(R.string.pref_abook_folder), "/sdcard");
		root_video = settings.getString(this.getString(R.string.pref_video_folder), "/sdcard");
		root_photo = settings.getString(this.getString(R.string.pref_photo_folder), "/sdcard");
		root_other = settings.getString(this.getString(R.string.pref_other_folder), "/");

		// With screen-swap buttons turned off, their frames are removed on all three screens;
		// changePlayerMode shows the player ones again only when the preference is on.
		if (!isSwapScrBtn) {
			findViewById(R.id.Frm_player_left).setVisibility(View.GONE);
			findViewById(R.id.Frm_player_right).setVisibility(View.GONE);
			findViewById(R.id.Frm_fm_left).setVisibility(View.GONE);
			findViewById(R.id.Frm_fm_right).setVisibility(View.GONE);
			findViewById(R.id.Frm_playlist_left).setVisibility(View.GONE);
			findViewById(R.id.Frm_playlist_right).setVisibility(View.GONE);
		}

		myPath = (TextView) findViewById(R.id.path);
		myCurrPl = (TextView) findViewById(R.id.curr_pl);
		myCurrPl.setText("unknown playlist");
		time_song_curr = (TextView) findViewById(R.id.time_song_curr);
		time_song_max = (TextView) findViewById(R.id.time_song_max);
		time_song_curr2 = (TextView) findViewById(R.id.time_song_curr_pl);
		time_song_max2 = (TextView) findViewById(R.id.time_song_max_pl);
		num_curr_max_song = (TextView) findViewById(R.id.num_curr_max_song);
		num_curr_max_song2 = (TextView) findViewById(R.id.num_curr_max_song_pl);
		tv_artist = (TextView) findViewById(R.id.artistname);
		tv_title = (TextView) findViewById(R.id.trackname);
		listview_fm = (ListView) findViewById(R.id.mylist_fm);
		// Each list gets the activity as touch listener so drag distance is measured before the
		// item listeners run; those listeners act only while isClick or isLongClick is still true.
		listview_fm.setOnTouchListener(this);
		listview_fm.setOnItemClickListener(fmOnItemClickListener);
		listview_fm.setOnItemLongClickListener(allOnItemLongClickListener);
		// Context menus for all three lists come from onCreateContextMenu, which tells them apart
		// by view id.
		listview_fm.setOnCreateContextMenuListener(this);
		listview_pl = (ListView) findViewById(R.id.mylist_pl);
		listview_pl.setOnTouchListener(this);
		listview_pl.setOnItemClickListener(plOnItemClickListener);
		listview_pl.setOnItemLongClickListener(allOnItemLongClickListener);
		listview_pl.setOnCreateContextMenuListener(this);
		listview_st = (ListView) findViewById(R.id.mylist_st);
		listview_st.setOnTouchListener(this);
		listview_st.setOnItemClickListener(stOnItemClickListener);
		listview_st.setOnItemLongClickListener(allOnItemLongClickListener);
		listview_st.setOnCreateContextMenuListener(this);
		listview_st.setVisibility(View.GONE); // изначально скрываем
		albumCover = (ImageView) findViewById(R.id.albumCover);
		albumCover.setOnTouchListener(this);

		// Width is read from the default display; getWidth is in pixels and changes with
		// orientation, hence the refreshes elsewhere.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		scrwidth = d.getWidth();

		findViewById(R.id.Btn_left).setOnClickListener(this);
		findViewById(R.id.Btn_home).setOnClickListener(this);
		findViewById(R.id.Btn_up).setOnClickListener(this);
		findViewById(R.id.Btn_clear).setOnClickListener(this);
		findViewById(R.id.Btn_goplay).setOnClickListener(this);
		findViewById(R.id.Btn_shuffle).setOnClickListener(this);
		findViewById(R.id.Btn_prev).setOnClickListener(this);
		findViewById(R.id.Btn_playpause).setOnClickListener(this);
		findViewById(R.id.Btn_stop).setOnClickListener(this);
		findViewById(R.id.Btn_next).setOnClickListener(this);
		findViewById(R.id.Btn_repeat).setOnClickListener(this);
		findViewById(R.id.Btn_shuffle2).setOnClickListener(this);
		findViewById(R.id.Btn_prev2).setOnClickListener(this);
		findViewById(R.id.Btn_playpause2).setOnClickListener(this);
		findViewById(R.id.Btn_stop2).setOnClickListener(this);
		findViewById(R.id.Btn_next2).setOnClickListener(this);
		findViewById(R.id.Btn_repeat2).setOnClickListener(this);
		findViewById(R.id.Btn_fm_left).setOnClickListener(this);
		findViewById(R.id.Btn_fm_right).setOnClickListener(this);
		findViewById(R.id.Btn_player_left).setOnClickListener(this);
		findViewById(R.id.Btn_player_right).setOnClickListener(this);
		findViewById(R.id.Btn_playlist_left).setOnClickListener(this);
		findViewById(R.id.Btn_playlist_right).setOnClickListener(this);
		findViewById(R.id.Btn_playlist_panel).setOnClickListener(this);
		findViewById(R.id.Btn_music).setOnClickListener(this);
		findViewById(R.id.Btn_abook).setOnClickListener(this);
		findViewById(R.id.Btn_video).setOnClickListener(this);
		findViewById(R.id.Btn_photo).setOnClickListener(this);
		findViewById(R.id.Btn_other).setOnClickListener(this);
		findViewById(R.id.Btn_current).setOnClickListener(this);
		findViewById(R.id.Btn_stored).setOnClickListener(this);

		// Both seek bars share one listener; onProgressChanged seeks only for changes made by the
		// user's finger.
		mSeekBar = (SeekBar) findViewById(R.id.SeekBar01);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar2 = (SeekBar) findViewById(R.id.SeekBar01pl);
		mSeekBar2.setOnSeekBarChangeListener(this);

		// клавиши громкости управляют музыкой
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * First resume restores the saved screens and starts loading lists and binding the service;
	 * later resumes tell the service the UI is in front and, when returning from settings, push
	 * every preference to it. The wake lock comes back here in car mode because onPause released
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (playerMode == PLAYER_MODE_AVTO)
			wakeLock();

		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		scrwidth = d.getWidth();

		if (iCreate)
			restoreCurrState();
		else {
			// Stored only so writeIniUI saves the new choice; the running layout keeps the theme
			// it was created with.
			currentTheme = Integer.parseInt(settings.getString(this.getString(R.string.pref_theme), "0"));
			invokeServ_isUI(SolviVanService.UI_TOP);
			if (isSettings) {
				// With crossfade off the service still gets a full call, with the flags and timing
				// set to fixed values.
				if (settings.getBoolean(this.getString(R.string.pref_crossfade_enable), false)) {
					invokeServ_setCrossfadeControl(true, settings.getBoolean(this.getString(R.string.pref_cross_disable_cue), true), 
							settings.getBoolean(this.getString(R.string.pref_cross_fadein_curr), true), 
							settings.getBoolean(this.getString(R.string.pref_cross_fadeout_prev), true), 
							Float.parseFloat(settings.getString(this.getString(R.string.pref_crossfade_timing), "7")));
				} else
					invokeServ_setCrossfadeControl(false, true, true, true, 7f);	
				invokeServ_setFadeInState(settings.getBoolean(this.getString(R.string.pref_fadein), false));
				// When battery control is off the level and action still go out as fixed values,
				// 15 and 2.
				if (settings.getBoolean(this.getString(R.string.pref_battery_level), false)) {
					invokeServ_setBatteryControl(true, 
							Integer.parseInt(settings.getString(this.getString(R.string.pref_min_level), "15")),
							Integer.parseInt(settings.getString(this.getString(R.string.pref_min_action), "2")));
				} else
					invokeServ_setBatteryControl(false, 15, 2);					
				invokeServ_setStatusBarIconState(settings.getBoolean(this.getString(R.string.pref_status_bar_icon), false));
				invokeServ_setStartWhenPlugState(settings.getBoolean(this.getString(R.string.pref_start_when_plug), false));
				invokeServ_setPauseWhenUnPlugState(settings.getBoolean(this.getString(R.string.pref_pause_when_unplug), false));
				invokeServ_setCaptureBtnState(settings.getBoolean(this.getString(R.string.pref_capture_media_btn), true));
				invokeServ_setScrobSLSState(settings.getBoolean(this.getString(R.string.pref_scrobbler_sls), false));
				invokeServ_setWdgBackground(Integer.parseInt(settings.getString(this.getString(R.string.pref_wdg_background), "0")));
				// Widget button flags go in the order open, then stop.
				invokeServ_setWdgButtons(new boolean[]{settings.getBoolean(this.getString(R.string.pref_wdg_btn_open), true), 
						settings.getBoolean(this.getString(R.string.pref_wdg_btn_stop), true)});
				isVibration = settings.getBoolean(this.getString(R.string.pref_vibration), true);
				invokeServ_setVibrateState(isVibration);
			}
		}
		// Cleared on every resume so only the first resume after the settings screen pushes
		// preferences.
		isSettings = false;
	}

	/**
	 * Replays the saved UI onto freshly inflated views: flips to the saved screen, hides the
	 * playlist panel if it was off, checks the saved playlist file still exists, opens the saved
	 * file-manager tab and scroll position, then loads lists in the background.
	 */
	private void restoreCurrState() {
		// синхронизируем экраны с данными, сохраненными во время перехода
		// в режим фона

		if (currentScreen == SolviVanService.SCREEN_PLAYLIST) {
			// The flip moves the counter away from the saved value; resetting it keeps the counter
			// naming the shown screen and stops the next test from matching the moved value.
			showNextScreen();
			currentScreen = SolviVanService.SCREEN_PLAYLIST; // вернули номер экрана в нужное состояние
		}
		if (currentScreen == SolviVanService.SCREEN_MANAGER) {
			showPrevScreen();
			currentScreen = SolviVanService.SCREEN_MANAGER; // вернули номер экрана в нужное состояние
		}

		// синхронизировали панель с плейлистом
		if (currentPanelPlState == SolviVanService.PLLIST_PANEL_OFF)
			findViewById(R.id.LinearLayout_playlist4).setVisibility(View.GONE);

		// восстановили название текущего плейлиста

		if (currentPlFileName != "--null--") {
			// Names read from the ini are new String objects, so the reference test above holds
			// for them even when the text is "--null--"; the existence check then falls back to
			// "unknown playlist" whenever no such file exists in MDPlayList.
			myCurrPl.setText(currentPlFileName);
			File f = new File("/sdcard/MDPlayList/" + currentPlFileName);
			if (!f.exists()) {
				myCurrPl.setText("unknown playlist");
				currentPlFileName = "--null--";
			}
		}

		// открыли текущую закладку файлового менеджера
		changeCurrFMTab();

		// Seeds the scroll memory for the path just listed so save_state writes the same position
		// back even if the user never scrolls.
		ht_list_fp.put((String) myPath.getText(), currFmPosFP + "");
		ht_list_fpf.put((String) myPath.getText(), currFmPosFPF + "");

		// Lists are read off the UI thread; the service is bound only in its onPostExecute, so
		// callbacks never see half-loaded lists.
		new restoreStateTask().execute();
	}

	/**
	 * Shows the play position over the list size; with shuffle on it also shows the display row.
	 * For example with shuffle on, currentSong 0, Shuff_orig.get(0) "4" and ten songs it shows
	 * "5(1) / 10". An empty mapping shows "0 / 0".
	 */
	private void setNumCurrMax() { // отображаем номер воспроизводимой композиции
									// в плейлисте
		if (Shuff_orig.size() > 0) {
			if (shuffleState == SolviVanService.SHUFFLE_OFF) {
				num_curr_max_song.setText((currentSong + 1) + " / "
						+ pl_list.size());
				num_curr_max_song2.setText((currentSong + 1) + " / "
						+ pl_list.size());
			} else {
				num_curr_max_song.setText((Integer.parseInt(Shuff_orig
						.get(currentSong)) + 1)
						+ "("
						+ (currentSong + 1)
						+ ") / "
						+ pl_list.size());
				num_curr_max_song2.setText((Integer.parseInt(Shuff_orig
						.get(currentSong)) + 1)
						+ "("
						+ (currentSong + 1)
						+ ") / "
						+ pl_list.size());
			}
		} else {
			num_curr_max_song.setText("0 / 0");
			num_curr_max_song2.setText("0 / 0");
		}
	}

	/**
	 * Rebuilds the playlist adapter from pl_original in display order, numbering rows from 1 and
	 * using file name and parent folder as placeholders until tags arrive. With isSplitList on, a
	 * row gets a header when its parent folder differs from the previous row's. For example
	 * /a/x/1.mp3, /a/x/2.mp3, /a/y/3.mp3 put headers on rows 1 and 3.
	 */
	private void fillPlTab() {
		// используем только при запуске приложения
		if (isFirstRun) {
			// подсвечиваем состояния repeat/shuffle
			if (shuffleState == SolviVanService.SHUFFLE_ON) {
				// Only the on states are drawn here; the buttons keep their layout images for off.
				ImageButton ib = (ImageButton) findViewById(R.id.Btn_shuffle);
				ib.setImageResource(R.drawable.toggle_shuffle80_on);
				ib = (ImageButton) findViewById(R.id.Btn_shuffle2);
				ib.setImageResource(R.drawable.toggle_shuffle80_on);
			}
			if (repeatState == SolviVanService.REPEAT_ON) {
				ImageButton ib = (ImageButton) findViewById(R.id.Btn_repeat);
				ib.setImageResource(R.drawable.toggle_repeat80_on);
				ib = (ImageButton) findViewById(R.id.Btn_repeat2);
				ib.setImageResource(R.drawable.toggle_repeat80_on);
			}
			isFirstRun = false;
		}

		// Forces the current-list tab so listview_pl is visible and the stored list is hidden.
		currentPlListTab = SolviVanService.PLLIST_TAB_CURRENT;
		changeCurrPlListTab();

		if (pl_original.size() > 0) {
			int count = pl_original.size() - 1;
			String tmp_path = "";
			String tmp_path_orig = "";
			String[] path;
			mva_pl = new MyViewAdapter_pl(this);
			for (int i = 0; i <= count; i++) {
				path = pl_original.get(i).split("/");
				// With splitting off, tmp_path_orig stays "" and equals tmp_path, so the else
				// branch builds every row without a header.
				if (isSplitList)
					tmp_path_orig = path[path.length - 2];
				if (tmp_path.equals(tmp_path_orig) == false) {
					tmp_path = tmp_path_orig;
					mva_pl.add(new MyCellView_pl(this, tmp_path,
							(i + 1) + " ", path[path.length - 1],
							path[path.length - 2], "", fontSize));
				} else {
					mva_pl.add(new MyCellView_pl(this, "", (i + 1) + " ",
							path[path.length - 1], path[path.length - 2], "",
							fontSize));
				}
			}
			listview_pl.setAdapter(mva_pl);

			// A running tag task is cancelled and a new fill is retried through MSG_FILL_PL_TAB
			// every 500 ms until inFillProcess drops. fillPlTask is not set back to null anywhere,
			// so after the first fill later calls take the cancel-and-retry path.
			if (isID3) {
				if (fillPlTask != null) {
					fillPlTask.cancel(true);
					this.mPlayerHandler.sendEmptyMessageDelayed(MSG_FILL_PL_TAB, 500);
				} else {
					fillPlTask = new fillPlTabExtTask();
					fillPlTask.execute();
				}
			}
		} else
			listview_pl.setAdapter(mva_pl);
	}

	/**
	 * Moves the highlight from posold to pos, both play indices, after mapping each through
	 * Shuff_orig to a display row. Rows with a folder header have two children and only the
	 * second, the song part, is coloured. For example pos 3 with Shuff_orig.get(3) "7" colours row
	 * 7. currentSongOld then takes currentSong, and the list scrolls to the row.
	 */
	private void markPlPos(int pos, int posold) {
		if (Shuff_orig.size() > 0) {
			int pos2 = pos;
			int posold2 = posold;
			if (Shuff_orig.size() > 0) {
				pos2 = Integer.parseInt(Shuff_orig.get(pos));
				if (posold != -1)
					posold2 = Integer.parseInt(Shuff_orig.get(posold));
			}
			if (pl_list.size() > 0) {
				LinearLayout ll;
				LinearLayout ll2;
				if (posold2 != -1) {
					ll = (LinearLayout) mva_pl.getItem(posold2);
					if (ll.getChildCount() == 2) {
						ll2 = (LinearLayout) ll.getChildAt(1);
						ll2.setBackgroundResource(0);
					} else
						ll.setBackgroundResource(0);
				}
				ll = (LinearLayout) mva_pl.getItem(pos2);
				// Only the three listed themes have a highlight drawable; any other tmpTheme
				// leaves the new row uncoloured while the old one is still cleared.
				switch (tmpTheme) {
				case ThemeUtils.THEME_BLACKRED:
					if (ll.getChildCount() == 2) {
						ll2 = (LinearLayout) ll.getChildAt(1);
						ll2.setBackgroundResource(R.drawable.list_item_selected_blackred);
					} else
						ll.setBackgroundResource(R.drawable.list_item_selected_blackred);
					break;
				case ThemeUtils.THEME_BLACKGREEN:
					if (ll.getChildCount() == 2) {
						ll2 = (LinearLayout) ll.getChildAt(1);
						ll2.setBackgroundResource(R.drawable.list_item_selected_blackgreen);
					} else
						ll.setBackgroundResource(R.drawable.list_item_selected_blackgreen);
					break;
				case ThemeUtils.THEME_BLACKBLUE:
					if (ll.getChildCount() == 2) {
						ll2 = (LinearLayout) ll.getChildAt(1);
						ll2.setBackgroundResource(R.drawable.list_item_selected_blackblue);
					} else
						ll.setBackgroundResource(R.drawable.list_item_selected_blackblue);
					break;
				}
				mva_pl.notifyDataSetChanged();
				currentSongOld = currentSong;
			}
			gotoPlPos(pos);
		}
	}

	/**
	 * Scrolls only when the song's row is outside the visible range, selecting the row before it
	 * so one earlier entry stays in view. For example row 20 with rows 0 to 9 visible selects 19;
	 * row 0 selects 0.
	 */
	private void gotoPlPos(int song) {
		if (Shuff_orig.size() > 0) {
			if ((listview_pl.getLastVisiblePosition() < Integer
					.parseInt(Shuff_orig.get(song)))
					|| (listview_pl.getFirstVisiblePosition() > Integer
							.parseInt(Shuff_orig.get(song)))) {
				if (Integer.parseInt(Shuff_orig.get(song)) != 0)
					listview_pl.setSelection(Integer
							.parseInt(Shuff_orig.get(song)) - 1);
				else
					listview_pl
							.setSelection(Integer.parseInt(Shuff_orig.get(song)));
			}
		}
	}

	/**
	 * mva 0 is the file-manager adapter, the only one handled; other values do nothing. Child 2 of
	 * a file-manager row is its check image; operation 0 clears it and 1 sets it.
	 */
	private void markFmPos(int mva, int pos, int operation) {
		LinearLayout ll = null;
		switch (mva) {
		case 0:
			ll = (LinearLayout) mva_fm.getItem(pos);
			break;
		}
		if (ll != null) {
			ImageView imagechkbtn = (ImageView) ll.getChildAt(2);
			switch (operation) {
			case 0:
				imagechkbtn.setImageResource(R.drawable.btn_check_off);
				break;
			case 1:
				imagechkbtn.setImageResource(R.drawable.btn_check_on);
				break;
			}
			switch (mva) {
			case 0:
				mva_fm.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Keys are the numeric INI_ constants written by writeIniUI; unknown keys are ignored. A
	 * non-numeric key or value throws to readProgramIni's catch, which stops reading the rest of
	 * the file.
	 */
	private void setSettings(String key, String val) {
		int k = Integer.parseInt(key);
		switch (k) {
		case SolviVanService.INI_CURRENT_PATH_MUSIC:
			currPathMusic = val;
			break;
		case SolviVanService.INI_CURRENT_SCREEN:
			currentScreen = Integer.parseInt(val);
			break;
		case SolviVanService.INI_CURRENT_FM_TAB:
			currentFMTab = Integer.parseInt(val);
			break;
		case SolviVanService.INI_CURRENT_PATH_ABOOK:
			currPathAbook = val;
			break;
		case SolviVanService.INI_CURRENT_PATH_VIDEO:
			currPathVideo = val;
			break;
		case SolviVanService.INI_CURRENT_PATH_PHOTO:
			currPathPhoto = val;
			break;
		case SolviVanService.INI_CURRENT_PATH_OTHER:
			currPathOther = val;
			break;
		case SolviVanService.INI_FM_POS_FP:
			currFmPosFP = Integer.parseInt(val);
			break;
		case SolviVanService.INI_FM_POS_FPF:
			currFmPosFPF = Integer.parseInt(val);
			break;
		case SolviVanService.INI_CURRENT_PLLIST_PANEL:
			currentPanelPlState = Integer.parseInt(val);
			break;
		case SolviVanService.INI_CURRENT_PL_FILENAME:
			currentPlFileName = val;
			break;
		case SolviVanService.INI_CURRENT_THEME:
			currentTheme = Integer.parseInt(val);
			break;

		}
	}

	/**
	 * Reads "key=value" lines into fields through setSettings. A line without "=", or with nothing
	 * after it, makes line[1] throw, so a toast appears and later lines are skipped; a value
	 * containing "=" keeps only the part before the second "=".
	 */
	private void readProgramIni() {
		try { // Catch exceptions occurring while trying to load Configurations
			// file
			if (MDUtils.SdCard()) {

				FileInputStream fstream = new FileInputStream("/sdcard/SolviVan/SolviVanUI");
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String[] line;
				tmpStr = "";
				// Read line by line....
				while ((tmpStr = br.readLine()) != null) {
					line = tmpStr.split("=");
					setSettings(line[0], line[1]);
				}
				in.close(); // Close stream
			}
		} catch (Exception e) {// Catch exception if any
			Toast.makeText(this, "read SolviVanUI error", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Writes one "key=value" line per saved field, the same keys setSettings reads back. The last
	 * line has no newline, which readLine handles.
	 */
	private void writeIniUI() {
		if (MDUtils.SdCard()) {
			BufferedWriter bufferedWriter = null;
			try {
				bufferedWriter = new BufferedWriter(new FileWriter(
						"/sdcard/SolviVan/SolviVanUI"));
				bufferedWriter.write(SolviVanService.INI_CURRENT_PATH_MUSIC + "=" + currPathMusic);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PATH_ABOOK + "=" + currPathAbook);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PATH_VIDEO + "=" + currPathVideo);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PATH_PHOTO + "=" + currPathPhoto);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PATH_OTHER + "=" + currPathOther);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_THEME + "=" + currentTheme);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_SCREEN + "=" + currentScreen);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_FM_TAB + "=" + currentFMTab);
				bufferedWriter.newLine();
				// The scroll pair is looked up under the folder on screen; if no pair exists the
				// text "null" is written. save_state calls saveListPos first so a pair exists.
				bufferedWriter.write(SolviVanService.INI_FM_POS_FP + "="+ ht_list_fp.get((String) myPath.getText()));
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_FM_POS_FPF + "="+ ht_list_fpf.get((String) myPath.getText()));
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PLLIST_PANEL + "=" + currentPanelPlState);
				bufferedWriter.newLine();
				bufferedWriter.write(SolviVanService.INI_CURRENT_PL_FILENAME + "=" + currentPlFileName);
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "write: FileNotFoundException",
						Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(this, "write: IOException", Toast.LENGTH_SHORT)
						.show();
			} finally {
				// Close the bufferedWriter
				try {
					if (bufferedWriter != null) {
						bufferedWriter.flush();
						bufferedWriter.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Toggles the mark on a playable file only; folders and other files are left alone. The
	 * hashtable, the row type and the check icon change together so getDir redraws the same state
	 * later.
	 */
	private void check_uncheck_audio(int pos) {
		if (fs_type.get(pos).equals("play")) {
			// тип файла - был играбельный файл неотмеченный
			ht_check_file.put(fs_path.get(pos), fs_path.get(pos));
			fs_type.set(pos, "play_check");
			markFmPos(0, pos, 1);
		} else if (fs_type.get(pos).equals("play_check")) {
			// тип файла - был играбельный файл отмеченный
			ht_check_file.remove(fs_path.get(pos));
			fs_type.set(pos, "play");
			markFmPos(0, pos, 0);
		}
	}

	/**
	 * Navigation and player buttons vibrate and post a message to mPlayerHandler with a short
	 * delay instead of acting inside the click; tab buttons act directly and only when a different
	 * tab is chosen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Btn_fm_left:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PREV_SCREEN, 10);
			break;
		case R.id.Btn_music:
			if (currentFMTab != SolviVanService.FM_TAB_MUSIC) {
				Vibration();
				currentFMTab = SolviVanService.FM_TAB_MUSIC;
				changeCurrFMTab();
			}
			break;
		case R.id.Btn_abook:
			if (currentFMTab != SolviVanService.FM_TAB_ABOOK) {
				Vibration();
				currentFMTab = SolviVanService.FM_TAB_ABOOK;
				changeCurrFMTab();
			}
			break;
		case R.id.Btn_video:
			if (currentFMTab != SolviVanService.FM_TAB_VIDEO) {
				Vibration();
				currentFMTab = SolviVanService.FM_TAB_VIDEO;
				changeCurrFMTab();
			}
			break;
		case R.id.Btn_photo:
			if (currentFMTab != SolviVanService.FM_TAB_PHOTO) {
				Vibration();
				currentFMTab = SolviVanService.FM_TAB_PHOTO;
				changeCurrFMTab();
			}
			break;
		case R.id.Btn_other:
			if (currentFMTab != SolviVanService.FM_TAB_OTHER) {
				Vibration();
				currentFMTab = SolviVanService.FM_TAB_OTHER;
				changeCurrFMTab();
			}
			break;
		case R.id.Btn_fm_right:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_NEXT_SCREEN, 10);
			break;
		// Appends the marked entries to the current playlist. The play order is rebuilt around
		// currentSong, the service gets the new list, and playback starts from the current song
		// only when stopped. Marks are cleared and the folder relisted so check icons disappear.
		case R.id.Btn_left:
			Vibration();
			if (MDUtils.SdCard() && (ht_check_dir.size() > 0 || ht_check_file.size() > 0)) {
				tmp_list.clear();
				try {
					tmp_list.addAll(FillPlayList.Fill());
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
						e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
				if (tmp_list.size() > 0) {
					pl_original.addAll(tmp_list);
					// Passing currentSong keeps the playing song's place while new entries join
					// the play order.
					getShuffleList(currentSong);

					fillPlTab();
					if (pl_list.size() > 0) {
						if (isGotoPl == true)
							showPrevScreen();
						invokeServ_addPlaylist();
						MDUtils.writeLastList(this, "SolviVan", "PlListOriginal",
								pl_original);
						if (playerState == PLAYER_STATE_STOP) {
							playerState = PLAYER_STATE_PLAY;
							invokeServ_playFile(currentSong, 0);
						}
						ht_check_dir.clear();
						ht_check_file.clear();
						getDir((String) myPath.getText());
						setNumCurrMax();
					}
				}
			}
			break;
		case R.id.Btn_home:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_SHOW_HOME, 10);
			break;
		case R.id.Btn_up:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_OPEN_UP_DIR, 10);
			break;
		case R.id.Btn_clear:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_CLEAR_FM_MARKS, 10);
			break;
		// Replaces the playlist with the marked entries. A named current list is saved to its file
		// first, the new list becomes unnamed, the view flips to the next screen, any playback
		// stops, and the service plays the new list from its first play position.
		case R.id.Btn_goplay:
			Vibration();
			if (MDUtils.SdCard() && (ht_check_dir.size() > 0 || ht_check_file.size() > 0)) {
				tmp_list.clear();
				try {
					tmp_list.addAll(FillPlayList.Fill());
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
				if (tmp_list.size() > 0) {
					if (currentPlFileName.trim().equals("--null--") == false)
						//сохранить текущий
						MDUtils.writeLastList(this, "MDPlayList", currentPlFileName, pl_original);
					currentSong = 0;
					currentSongOld = -1;
					pl_list.clear();
					pl_original.clear();
					pl_list.addAll(tmp_list);
					pl_original.addAll(pl_list);
					// -1 builds the play order with no song held in place, matching currentSong
					// reset to 0.
					getShuffleList(-1);
					if (pl_list.size() > 0) {
						myCurrPl.setText("unknown playlist"); // у нового списка нет
																// имени
						currentPlFileName = "--null--";
						showNextScreen();
						fillPlTab();
						if (playerState == PLAYER_STATE_PLAY)
							invokeServ_stop();
						invokeServ_addPlaylist();
						MDUtils.writeLastList(this, "SolviVan", "PlListOriginal",
								pl_original);
						invokeServ_playFile(currentSong, 0);
						ht_check_dir.clear();
						ht_check_file.clear();
						getDir((String) myPath.getText());
					}
				}
			}
			break;

			//------------------PLAYER-----------------------
		case R.id.Btn_player_left:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PREV_SCREEN, 10);
			break;
		case R.id.Btn_player_right:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_NEXT_SCREEN, 10);
			break;
		case R.id.Btn_shuffle:
		case R.id.Btn_shuffle2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_CHANGE_SHUFFLE, 10);
			break;
		case R.id.Btn_prev:
		case R.id.Btn_prev2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PREV, 10);
			break;
		case R.id.Btn_playpause:
		case R.id.Btn_playpause2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PLAY_PAUSE, 10);
			break;
		case R.id.Btn_stop:
		case R.id.Btn_stop2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_STOP, 10);
			break;
		case R.id.Btn_next:
		case R.id.Btn_next2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_NEXT, 10);
			break;
		case R.id.Btn_repeat:
		case R.id.Btn_repeat2:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_CHANGE_REPEAT, 10);
			break;
			//-------------------------------------------

		case R.id.Btn_playlist_left:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PREV_SCREEN, 10);
			break;
		case R.id.Btn_current:
			if (currentPlListTab != SolviVanService.PLLIST_TAB_CURRENT) {
				Vibration();
				currentPlListTab = SolviVanService.PLLIST_TAB_CURRENT;
				changeCurrPlListTab();
			}
			break;
		case R.id.Btn_stored:
			if (currentPlListTab != SolviVanService.PLLIST_TAB_STORED) {
				Vibration();
				currentPlListTab = SolviVanService.PLLIST_TAB_STORED;
				changeCurrPlListTab();
			}
			break;
		case R.id.Btn_playlist_right:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_NEXT_SCREEN, 10);
			break;
		case R.id.Btn_playlist_panel:
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_SHOW_PANEL_PL, 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Switches the playlist screen between the current list and the stored-list files. The stored
	 * tab reloads file names each time it is shown, so files added or deleted elsewhere appear.
	 * Nothing changes without the card.
	 */
	private void changeCurrPlListTab() {
		if (MDUtils.SdCard()) {
			if (prevPlListTab != -1) {
				switch (prevPlListTab) {
				case SolviVanService.PLLIST_TAB_CURRENT:
					((ImageButton) findViewById(R.id.Btn_current)).setImageResource(R.drawable.btn_current_off68);
					break;
				case SolviVanService.PLLIST_TAB_STORED:
					((ImageButton) findViewById(R.id.Btn_stored)).setImageResource(R.drawable.btn_stored_off68);
					break;
				}
			}

			switch (currentPlListTab) {
			case SolviVanService.PLLIST_TAB_CURRENT:
				((ImageButton) findViewById(R.id.Btn_current)).setImageResource(R.drawable.btn_current68);
				listview_pl.setVisibility(View.VISIBLE);
				listview_st.setVisibility(View.GONE);
				break;
			case SolviVanService.PLLIST_TAB_STORED:
				((ImageButton) findViewById(R.id.Btn_stored)).setImageResource(R.drawable.btn_stored68);
				listview_st.setVisibility(View.VISIBLE);
				listview_pl.setVisibility(View.GONE);

				getStoredPl();
				break;
			}

			prevPlListTab = currentPlListTab;
		}
	}

	/**
	 * Saves the path shown for the tab being left, then shows the new tab's saved path, or its
	 * root while the saved path is still "/", and lists it. getDir also writes the path back into
	 * that tab's field.
	 */
	private void changeCurrFMTab() {
		if (MDUtils.SdCard()) {
			if (prevFMTab != -1) {
				switch (prevFMTab) {
				case SolviVanService.FM_TAB_MUSIC:
					((ImageButton) findViewById(R.id.Btn_music)).setImageResource(R.drawable.btn_music_off68);
					currPathMusic = (String) myPath.getText();
					break;
				case SolviVanService.FM_TAB_ABOOK:
					((ImageButton) findViewById(R.id.Btn_abook)).setImageResource(R.drawable.btn_abook_off68);
					currPathAbook = (String) myPath.getText();
					break;
				case SolviVanService.FM_TAB_VIDEO:
					((ImageButton) findViewById(R.id.Btn_video)).setImageResource(R.drawable.btn_video_off68);
					currPathVideo = (String) myPath.getText();
					break;
				case SolviVanService.FM_TAB_PHOTO:
					((ImageButton) findViewById(R.id.Btn_photo)).setImageResource(R.drawable.btn_photo_off68);
					currPathPhoto = (String) myPath.getText();
					break;
				case SolviVanService.FM_TAB_OTHER:
					((ImageButton) findViewById(R.id.Btn_other)).setImageResource(R.drawable.btn_other_off68);
					currPathOther = (String) myPath.getText();
					break;
				}
			}

			switch (currentFMTab) {
			case SolviVanService.FM_TAB_MUSIC:
				((ImageButton) findViewById(R.id.Btn_music)).setImageResource(R.drawable.btn_music68);
				if (currPathMusic.equals("/"))
					currPathMusic = root_music;
				myPath.setText(currPathMusic);
				break;
			case SolviVanService.FM_TAB_ABOOK:
				((ImageButton) findViewById(R.id.Btn_abook)).setImageResource(R.drawable.btn_abook68);
				if (currPathAbook.equals("/"))
					currPathAbook = root_abook;
				myPath.setText(currPathAbook);
				break;
			case SolviVanService.FM_TAB_VIDEO:
				((ImageButton) findViewById(R.id.Btn_video)).setImageResource(R.drawable.btn_video68);
				if (currPathVideo.equals("/"))
					currPathVideo = root_video;
				myPath.setText(currPathVideo);
				break;
			case SolviVanService.FM_TAB_PHOTO:
				((ImageButton) findViewById(R.id.Btn_photo)).setImageResource(R.drawable.btn_photo68);
				if (currPathPhoto.equals("/"))
					currPathPhoto = root_photo;
				myPath.setText(currPathPhoto);
				break;
			case SolviVanService.FM_TAB_OTHER:
				((ImageButton) findViewById(R.id.Btn_other)).setImageResource(R.drawable.btn_other68);
				if (currPathOther.equals("/"))
					currPathOther = root_other;
				myPath.setText(currPathOther);
				break;
			}

			prevFMTab = currentFMTab;

			getDir((String) myPath.getText());
		}
	}

	/**
	 * The only wrapper that reports a missing connection; an empty list is not sent at all, so the
	 * service keeps its previous list.
	 */
	private void invokeServ_addPlaylist() {
		if (conn == null) {
			Toast.makeText(this, "Cannot invoke - service not bound", Toast.LENGTH_SHORT).show();
		} else {
			try {
				if (pl_list.size() > 0)
					remoteService.addPlaylist(pl_list, Shuff_orig);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Wrappers shaped like this one do nothing while conn is null and drop RemoteException, so a
	 * failed call leaves the UI unchanged with no message.
	 */
	private void invokeServ_playFile(int song, int playerPos) {
		try {
			if (conn != null)
				remoteService.playFile(song, playerPos);
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_playPause() {
		try {
			if (conn != null)
				remoteService.playPause();
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_pause() {
		try {
			if (conn != null)
				remoteService.pause();
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_stop() {
		try {
			if (conn != null)
				remoteService.stop();
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_prev() {
		try {
			if (conn != null)
				remoteService.skipBack();
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_next() {
		try {
			if (conn != null)
				remoteService.skipForward();
		} catch (RemoteException e) {
		}
	}

	/**
	 * Tells the service the play index after the play order was rebuilt; skipped for an empty
	 * list.
	 */
	private void invokeServ_setCurrSong() {
		try {
			if (conn != null) {
				if (pl_list.size() > 0)
					remoteService.setCurrSong(currentSong);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_seekTo(int pos) {
		try {
			if (conn != null) {
				remoteService.seekTo(pos);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Registers setCallBackService so the service can push state; this is what keeps playerState,
	 * the seek bars and song info in sync.
	 */
	private void invokeServ_CallBack() {
		if (remoteService != null) {
			try {
				remoteService.setCallback(setCallBackService.asBinder());
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * UI_CLOSE, UI_BACK and UI_TOP are passed on close, on going to the background and on
	 * showing the UI respectively.
	 */
	private void invokeServ_isUI(int state) {
		// Called from onResume, onKeyDown, onStop and onDestroy, which may run before binding or
		// after onServiceDisconnected; both references are tested.
		if (conn != null && remoteService != null) {
			try {
				remoteService.isUI(state);
			} catch (RemoteException e) {
			}
		}
	}

	private void invokeServ_setRepeatState() {
		try {
			if (conn != null) {
				remoteService.setRepeatState(repeatState);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setFadeInState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setFadeinState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setCaptureBtnState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setCaptureBtnState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setStartWhenPlugState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setStartWhenPlugState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setPauseWhenUnPlugState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setPauseWhenUnPlugState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setStatusBarIconState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setStatusBarIconState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setVibrateState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setVibrateState(st);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setScrobSLSState(boolean st) {
		try {
			if (conn != null) {
				remoteService.setScrobSLSState(st);
			}
		} catch (RemoteException e) {
		}
	}
	
	private void invokeServ_setShuffleState() {
		try {
			if (conn != null) {
				remoteService.setShuffleState(shuffleState);
			}
		} catch (RemoteException e) {
		}
	}
	
	private void invokeServ_sleepTimer(int interval) {
		try {
			if (conn != null) {
				remoteService.sleepTimer(interval);
			}
		} catch (RemoteException e) {
		}
	}
	
	private void invokeServ_setBatteryControl(boolean isBatteryCtrl, int batteryLevel, int batteryAction) {
		try {
			if (conn != null) {
				remoteService.setBatteryControl(isBatteryCtrl, batteryLevel, batteryAction);
			}
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * The four flags travel as one array in the order on, cue disable, fade in current, fade out
	 * previous.
	 */
	private void invokeServ_setCrossfadeControl(boolean isCross, boolean isCrossCueDisable, boolean isFadeInCurr, 
			boolean isFadeOutPrev, float crossTiming) {
		try {
			if (conn != null) {
				remoteService.setCrossfadeControl(new boolean[]{isCross, isCrossCueDisable, isFadeInCurr, isFadeOutPrev}, crossTiming);
			}
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Overwrites the local state with the service's; onServiceConnected calls this before
	 * fillPlTab draws the toggles.
	 */
	private void invokeServ_getRepeatState() {
		try {
			if (conn != null) {
				repeatState = remoteService.getRepeatState();
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_getShuffleState() {
		try {
			if (conn != null) {
				shuffleState = remoteService.getShuffleState();
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Set by invokeServ_getCover and read by ShowCoverTask.onPostExecute; null means no cover, so
	 * the placeholder is faded in.
	 */
	private Bitmap currCover = null;

	private void invokeServ_getCover() {
		try {
			if (conn != null) {
				currCover = remoteService.getCover();
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * These getters return "" when unbound or on a remote error, so song info shows blanks rather
	 * than failing.
	 */
	private String invokeServ_getTrackName() {
		String res = "";
		try {
			if (conn != null) {
				res = remoteService.getTrackName();
			}
		} catch (RemoteException e) {
		}
		return res;
	}

	private String invokeServ_getArtistName() {
		String res = "";
		try {
			if (conn != null) {
				res = remoteService.getArtistName();
			}
		} catch (RemoteException e) {
		}
		return res;
	}

	private String invokeServ_getAlbumName() {
		String res = "";
		try {
			if (conn != null) {
				res = remoteService.getAlbumName();
			}
		} catch (RemoteException e) {
		}
		return res;
	}

	private void invokeServ_setWdgBackground(int color) {
		try {
			if (conn != null) {
				remoteService.setWdgBackground(color);
			}
		} catch (RemoteException e) {
		}
	}

	private void invokeServ_setWdgButtons(boolean[] btns) {
		try {
			if (conn != null) {
				remoteService.setWdgButtons(btns);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * In car mode the player screen's play button uses the large images; the playlist screen's
	 * button keeps the normal size in both modes.
	 */
	private void setPlayBtnState() {
		ImageButton ib;
		if (playerState == PLAYER_STATE_PLAY) {
			ib = (ImageButton) findViewById(R.id.Btn_playpause);
			if (playerMode == PLAYER_MODE_NORMAL)
				ib.setImageResource(R.drawable.btn_pause80);
			else
				ib.setImageResource(R.drawable.btn_pause160);
			ib = (ImageButton) findViewById(R.id.Btn_playpause2);
			ib.setImageResource(R.drawable.btn_pause80);
		} else {
			ib = (ImageButton) findViewById(R.id.Btn_playpause);
			if (playerMode == PLAYER_MODE_NORMAL)
				ib.setImageResource(R.drawable.btn_play80);
			else
				ib.setImageResource(R.drawable.btn_play160);
			ib = (ImageButton) findViewById(R.id.Btn_playpause2);
			ib.setImageResource(R.drawable.btn_play80);
		}
	}

	/**
	 * Runs when the service asks for a reload: both lists are read back from the program folder
	 * and the mapping rebuilt the same way restoreStateTask does, then the playlist screen is
	 * redrawn under the given name.
	 */
	private void reInitPl_(String storedPlName) {
		currentPlFileName = storedPlName;
		pl_list = MDUtils.readLastList(this, "SolviVan", "SolviVanList.m3u");
		pl_original = MDUtils.readLastList(this, "SolviVan", "PlListOriginal");

		int[] tmp_val = {-1};

		Shuff_orig = MDUtils.buildShuffOrig(pl_original, pl_list, "1", tmp_val);
		fillPlTab();
		myCurrPl.setText(storedPlName);
	}

	/**
	 * song is a play index; it is mapped through Shuff_orig to the pl_original path. Title, artist
	 * and album come from the service, and the cover is fetched and faded in only when that path
	 * differs from the last one shown. An empty list clears the texts.
	 */
	private void setSongInfo_(int song) {
		if (pl_original.size() > 0) {
			String path_song = pl_original.get(Integer.parseInt(Shuff_orig.get(song)));
			if (currInfoPath.equals(path_song) == false) {
				currInfoPath = path_song;
				tv_title.setText(invokeServ_getTrackName());
				tv_artist.setText(invokeServ_getArtistName()+ "-" + invokeServ_getAlbumName());
				
				invokeServ_getCover();
				ShowCover();
			}
		} else {
			currInfoPath = "";
			tv_artist.setText("");
			tv_title.setText("");
			ShowCover();
		}
	}

	/**
	 * Returns five strings: artist at 0, title at 2 and formatted duration at 4; 1 and 3 stay ""
	 * in both branches. Entries containing "CUE:" are looked up in the FillPlayList.ht_cue cache,
	 * filled from the cue file named in the entry's second ":" field, and the cached value is
	 * split on ";".
	 */
	private String[] getSongInfo(String song_path, boolean isID3) {
		String[] res = { "", "", "", "", "" };
		Cursor mCursor = null;
		// On SDK "8" the media store is queried with "/mnt" in front, so "/sdcard/a.mp3" becomes
		// "/mnt/sdcard/a.mp3"; the cue branch keeps using song_path as its cache key.
		String path_song = song_path;
		// на SDK 8 путь вида /mnt/sdcard
		if (VersionSDK.equals("8"))
			path_song = "/mnt" + song_path;

		if (path_song.toUpperCase().indexOf("CUE:") >= 0) {
			if (FillPlayList.ht_cue.containsKey(song_path) == false) {
				String[] tmp = song_path.split(":");
				String cue_name = tmp[1];
				FillPlayList.getAudioFileNameFromCue(cue_name, true);
			}
			try {
				// A missing cache entry makes get return null and split throw; the catch keeps the
				// empty result.
				res = FillPlayList.ht_cue.get(song_path).split(";");
			} catch (Exception e) {
			}
		} else {
			try {
				if (path_song.equals("") == false) {
					String[] selectionArgs = new String[] { path_song };
					// Looks up the exact file path in the media store's DATA column. With no
					// matching row, getString throws and the catch falls back to the file name as
					// title; an artist read before the failure is kept.
					mCursor = getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							mCursorCols_songInfo,
							MediaStore.Audio.Media.DATA + "=?",
							selectionArgs, null);
					if (mCursor != null) {
						mCursor.moveToFirst();
						res[0] = MDUtils.CyrilictoUTF8(mCursor.getString(0));
						res[2] = MDUtils.CyrilictoUTF8(mCursor.getString(1));
						res[4] = MDUtils.getSongTime(Integer.parseInt(mCursor
								.getString(2)));
						mCursor.close();
					}
				}
			} catch (Exception e) {
				if (mCursor != null)
					mCursor.close();
				File f = new File(path_song);
				res[2] = f.getName();
			}
		}
		return res;
	}

	/**
	 * Cancelling the previous task sets its running flag false, so only the newest cover fade
	 * runs.
	 */
	private void ShowCover() {
		if (this.showCoverTask != null)
			showCoverTask.cancel(true);

		showCoverTask = new ShowCoverTask();
		showCoverTask.execute();
	}

	/**
	 * Item ids 1 to 4 are the ones onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 3, 0, getString(R.string.Menu_createpl)).setIcon(
				R.drawable.menu_add);
		menu.add(0, 4, 0, getString(R.string.Player_mode_title)).setIcon(
				R.drawable.menu_mode);
		menu.add(0, 1, 0, getString(R.string.Settings_title)).setIcon(
				R.drawable.menu_settings);
		menu.add(0, 2, 0, getString(R.string.Sleeptimer_title)).setIcon(
				R.drawable.menu_recent);
		return true;
	}

	/**
	 * isSettings must be set before starting the settings screen, because onStop runs as this
	 * activity leaves and would otherwise shut the process down when nothing plays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: // Настроечное меню
			// Открываем настроечный экран
			isSettings = true;
			Intent intent = new Intent();
			intent.setClass(this, SettingsScreen.class);
			startActivity(intent);
			break;
		case 2: // Таймер сна плеера
			showDialog(ID_SLEEP_TIMER);
			break;
		case 3: // создать плейлист
			showDialog(ID_CREATE_PL_MENU);
			break;
		case 4: // режим плеера
			showDialog(ID_PLAYER_MODE);
			break;
		}
		return true;
	}

	/**
	 * Returns true, consuming the event, only for non-list views during a horizontal gesture.
	 * Lists always get false so they keep scrolling and clicking. A horizontal move over 20 px
	 * disables clicks; a vertical one also marks a list drag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((v.getId() == R.id.mylist_fm) || (v.getId() == R.id.mylist_pl)
				|| (v.getId() == R.id.mylist_st))
			isFlip = false;
		else
			isFlip = true;
		// isList is reset on every event, so each release reaches the swipe test below.
		isList = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isClick = true;
			isLongClick = true;
			downXValue = event.getX(); // сохраняем где произошел click
			downYValue = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (isList == false) {
				float currentX = event.getX();
				// Swipe threshold uses integer division: on a 320-pixel screen the finger must
				// move more than 106 pixels. A left-to-right drag shows the previous screen,
				// right-to-left the next.
				if (Math.abs(currentX - downXValue) > scrwidth / 3) { // отпустили
																	// со
																	// сдвигом
					if (downXValue < currentX)
						showPrevScreen();
					if (downXValue > currentX)
						showNextScreen();
				} else
					isFlip = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float currentY = event.getY();
			float currentX = event.getX();
			if (Math.abs(currentX - downXValue) > 20) {
				isClick = false;
				isLongClick = false;
			}
			if (Math.abs(currentY - downYValue) > 20) {
				// прокрутка списка
				isFlip = false;
				isList = true;
				isClick = false;
				isLongClick = false;
			}
			break;
		}
		return isFlip;
	}

	/**
	 * The counter steps down with the flipper; reaching 0 wraps it to SCREEN_MANAGER, matching the
	 * flipper's own wrap from its first child to its last.
	 */
	private void showPrevScreen() {
		// Включить эффект анимации
		vf.setInAnimation(AnimationUtils.loadAnimation(SolviVan.this,R.anim.in_from_left));
		vf.setOutAnimation(AnimationUtils.loadAnimation(SolviVan.this,R.anim.out_to_right));
		vf.showPrevious(); // Предыдущее окно
		currentScreen--;
		if (currentScreen == 0)
			currentScreen = SolviVanService.SCREEN_MANAGER;
	}

	/**
	 * Mirrors showPrevScreen: reaching 4 wraps the counter to SCREEN_PLAYER.
	 */
	private void showNextScreen() {
		// Включить эффект анимации
		vf.setInAnimation(AnimationUtils.loadAnimation(SolviVan.this,R.anim.in_from_right));
		vf.setOutAnimation(AnimationUtils.loadAnimation(SolviVan.this,R.anim.out_to_left));
		vf.showNext(); // Следующее окно
		currentScreen++;
		if (currentScreen == 4)
			currentScreen = SolviVanService.SCREEN_PLAYER;
	}

	/**
	 * fs_pl_name is replaced by the list from FileManager, so row numbers used later index this
	 * newest list.
	 */
	private void getStoredPl() {
		fs_pl_name = FileManager.getStoredList();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SolviVan.this,R.layout.list_item_stored, fs_pl_name);
		listview_st.setAdapter(adapter);
	}

	/**
	 * Lists a folder into fs_name, fs_path and fs_type and rebuilds the file-manager adapter. When
	 * listFiles fails or returns null the method changes nothing, path label included. Folders
	 * that list fine become the tab's current path, and the tab root decides where "up" leads.
	 */
	private void getDir(String dirPath) {
		int count = -1;
		File f = new File(dirPath);
		File[] files = null;
		try {
			files = f.listFiles();
			count = files.length - 1;
		} catch (Exception e) {
		}
		if (files != null) {
			String root = "/";

			myPath.setText(dirPath);
			// определим root для текущей закладки
			switch (currentFMTab) {
			case SolviVanService.FM_TAB_MUSIC:
				currPathMusic = dirPath;
				root = root_music;
				break;
			case SolviVanService.FM_TAB_ABOOK:
				currPathAbook = dirPath;
				root = root_abook;
				break;
			case SolviVanService.FM_TAB_VIDEO:
				currPathVideo = dirPath;
				root = root_video;
				break;
			case SolviVanService.FM_TAB_PHOTO:
				currPathPhoto = dirPath;
				root = root_photo;
				break;
			case SolviVanService.FM_TAB_OTHER:
				currPathOther = dirPath;
				root = root_other;
				break;
			}

			fs_name.clear();
			fs_path.clear();
			fs_path_tmp.clear();
			fs_type.clear();

			switch (metodSort) {
			case 0: // сортировка с учетом регистра
				// Case-sensitive order uses String.compareTo on whole paths, so uppercase names
				// sort before lowercase ones; folders come first, then files.
				for (int i = 0; i <= count; i++) {
					if (files[i].isDirectory())
						fs_path.add(files[i].getPath());
					else
						fs_path_tmp.add(files[i].getPath());
				}
				Collections.sort(fs_path);
				Collections.sort(fs_path_tmp);
				fs_path.addAll(fs_path_tmp);
				fs_path_tmp.clear();
				break;
			case 1: // сортировка без учета регистра
				int i, k;
				ArrayList<String> tmpdirs = new ArrayList<String>();
				ArrayList<String> tmpfiles = new ArrayList<String>();
				// Case-insensitive order sorts uppercase copies, then for each copy moves the
				// first original path with the same uppercase form into the result. For example
				// folders "/m/b" and "/m/A" sort as "/M/A", "/M/B" and give "/m/A", "/m/b".
				for (i = 0; i <= count; i++) {
					if (files[i].isDirectory()) {
						tmpdirs.add(files[i].getPath().toUpperCase());
						fs_path.add(files[i].getPath());
					} else {
						tmpfiles.add(files[i].getPath().toUpperCase());
						fs_path_tmp.add(files[i].getPath());
					}
				}
				Collections.sort(tmpdirs);
				Collections.sort(tmpfiles);
				tmpdirs.addAll(tmpfiles);
				tmpfiles.clear();

				count = tmpdirs.size() - 1;
				for (i = 0; i <= count; i++) {
					int count2 = fs_path.size() - 1;
					for (k = 0; k <= count2; k++) {
						if (tmpdirs.get(i).equals(fs_path.get(k).toUpperCase())) {
							tmpfiles.add(fs_path.get(k));
							fs_path.remove(k);
							break;
						}
					}
					int count21 = fs_path_tmp.size() - 1;
					for (k = 0; k <= count21; k++) {
						if (tmpdirs.get(i).equals(fs_path_tmp.get(k).toUpperCase())) {
							tmpfiles.add(fs_path_tmp.get(k));
							fs_path_tmp.remove(k);
							break;
						}
					}
				}
				fs_path.clear();
				fs_path.addAll(tmpfiles);
				tmpfiles.clear();
				break;
			// Date order prefixes each path with lastModified and ":", sorts those strings, and
			// keeps the second ":" field. Folders and files are mixed, and timestamps with equal
			// digit counts sort oldest first.
			case 2: // сортировка по дате
				for (i = 0; i <= count; i++)
					fs_path_tmp.add(files[i].lastModified() + ":"
							+ files[i].getPath());
				Collections.sort(fs_path_tmp);
				for (i = 0; i <= count; i++)
					fs_path.add(fs_path_tmp.get(i).split(":")[1]);
				fs_path_tmp.clear();
				break;
			}

			// At the root "up" stays on the root. For example with root "/sdcard", listing
			// "/sdcard/a" sets it to "/sdcard", and listing "/sdcard" keeps "/sdcard". The
			// comparison is exact text, so a trailing slash counts.
			if (dirPath.equals(root) == false)
				_up_ = f.getParent();
			else
				_up_ = root;

			// Entry types: folders get "dir" or "dir_check", audio files by extension get "play"
			// or "play_check", anything else "file"; check marks come from the static hashtables.
			count = fs_path.size() - 1;
			for (int i = 0; i <= count; i++) {
				File file = new File(fs_path.get(i));
				if (file.isDirectory()) {
					fs_name.add(file.getName());
					if (ht_check_dir.containsKey(fs_path.get(i)))
						fs_type.add("dir_check");
					else
						fs_type.add("dir");
				} else {
					fs_name.add(file.getName());
					tmpStr = file.getName();
					// The chain of tests stops at the first matching extension; MP3, M4A, WMA,
					// OGG, WAV and AMR count as playable, compared in upper case.
					Boolean isDone = false;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".MP3"))
							isDone = true;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".M4A"))
							isDone = true;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".WMA"))
							isDone = true;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".OGG"))
							isDone = true;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".WAV"))
							isDone = true;
					if (isDone == false)
						if (tmpStr.toUpperCase().endsWith(".AMR"))
							isDone = true;
					if (isDone) {
						if (ht_check_file.containsKey(fs_path.get(i)))
							fs_type.add("play_check");
						else
							fs_type.add("play");
					} else
						fs_type.add("file");
				}
			}

			// A new adapter every time, so the list returns to its top; restoreListPos reapplies a
			// saved position afterwards where wanted.
			mva_fm = new MyViewAdapter_fm(this);

			for (int i = 0; i <= count; i++) {
				mva_fm.add(new MyCellView_fm(this, fs_name.get(i), fs_type
						.get(i), fontSize));
			}
			listview_fm.setAdapter(mva_fm);
		}
	}

	/**
	 * Saves which row is at the top and its pixel offset so a later setSelectionFromTop lands on
	 * the same spot; an empty list stores -1 as offset.
	 */
	private void saveListPos(String parent) {
		int fp = listview_fm.getFirstVisiblePosition();
		View cv = listview_fm.getChildAt(0);
		int fpf = -1;
		if (cv != null)
			fpf = cv.getTop();
		ht_list_fp.put(parent, fp + "");
		ht_list_fpf.put(parent, fpf + "");
	}

	/**
	 * Positions are always stored in pairs by saveListPos and restoreCurrState, so a key in
	 * ht_list_fp also exists in ht_list_fpf.
	 */
	private void restoreListPos(String current) {
		if (ht_list_fp.containsKey(current)) {
			listview_fm.setSelectionFromTop(
				Integer.valueOf(ht_list_fp.get(current)),
				Integer.valueOf(ht_list_fpf.get(current)));
		}
	}

	private void save_state() {
		if (MDUtils.SdCard()) {
			// The list position must be stored before writeIniUI runs, because INI_FM_POS_FP and
			// INI_FM_POS_FPF are looked up in ht_list_fp and ht_list_fpf under the current path.
			saveListPos((String) myPath.getText());
			// запишем настройки
			writeIniUI();

			// сохраняем список
			if (currentPlFileName.trim().equals("--null--") == false)
				//сохранить текущий
				MDUtils.writeLastList(this, "MDPlayList", currentPlFileName, pl_original);
			// The original-order list is written on every save, named or not, so restoreStateTask
			// finds it on the next start.
			MDUtils.writeLastList(this, "SolviVan", "PlListOriginal", pl_original);
		}
	}

	/**
	 * Back while playing sends the home screen to the front instead of finishing, so this activity
	 * stays and playback continues; the key is then reported unhandled. In any other case normal
	 * Back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		if ((playerState == PLAYER_STATE_PLAY) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			iCreate = false;
			invokeServ_isUI(SolviVanService.UI_BACK);
			Intent i = new Intent();
			i.setAction("android.intent.action.MAIN");
			i.addCategory("android.intent.category.HOME");
			startActivity(i);
			res = false;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Only the cached width changes; the views keep their current state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		scrwidth = d.getWidth();
	}

	/**
	 * Releasing here keeps the screen from being held on while the UI is hidden; onResume takes it
	 * again in car mode.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		iCreate = false;
		unWakeLock();
	}

	/**
	 * When nothing plays and the settings screen is not opening, the service is told the UI
	 * closed, state is saved, the service unbound and the process killed. Otherwise the service
	 * only learns the UI went to the background.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		iCreate = false;
		if ((playerState == PLAYER_STATE_STOP) && !isSettings) {
			invokeServ_isUI(SolviVanService.UI_CLOSE);
			// Saving must precede killProcess, since no code of this process runs after it.
			save_state();
			MDUtils.unbindFromService(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		} else
			invokeServ_isUI(SolviVanService.UI_BACK);
	}

	@Override
	public void onDestroy() {
		invokeServ_isUI(SolviVanService.UI_CLOSE);
		MDUtils.unbindFromService(this);
		// When stopped the process is killed before super.onDestroy is reached.
		if (playerState == PLAYER_STATE_STOP) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onDestroy();
	}

	private SharedPreferences settings;

	/**
	 * Receives the service's reports. Its methods run on a binder thread, so each posts its work
	 * to uiHandler, created on the main thread with the activity, before touching views or fields.
	 */
	private IMyCallBackService.Stub setCallBackService = new IMyCallBackService.Stub() {
		// Updates play state and play index together, then redraws the play button, the counter
		// and the row highlight from them.
		public void setPlayerState(int state, final int song) {
			uiHandler.post(new Runnable() {
				public void run() {
					playerState = state;
					currentSong = song;
					setPlayBtnState();
					setNumCurrMax();
					markPlPos(currentSong, currentSongOld);
				}
			});
		}

		public void setSongInfo(final int song) {
			uiHandler.post(new Runnable() {
				public void run() {
					setSongInfo_(song);
				}
			});
		}

		public void closeApp() {
			uiHandler.post(new Runnable() {
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});

		}

		// setProgress from here reaches onProgressChanged with fromTouch false, so updating the
		// bars does not seek back to the service.
		public void setCurrentPos(final int pos) {
			uiHandler.post(new Runnable() {
				public void run() {
					mSeekBar.setProgress(pos);
					mSeekBar2.setProgress(pos);
					time_song_curr.setText(MDUtils.getSongTime(pos));
					time_song_curr2.setText(MDUtils.getSongTime(pos));
				}
			});
		}

		// The same duration becomes both seek bars' maximum and the total-time label.
		public void setCurrentDuration(final int dur) {
			uiHandler.post(new Runnable() {
				public void run() {
					currentDuration = dur;
					mSeekBar.setMax(dur);
					mSeekBar2.setMax(dur);
					time_song_max.setText(" / "
							+ MDUtils.getSongTime(currentDuration));
					time_song_max2.setText(" / "
							+ MDUtils.getSongTime(currentDuration));
				}
			});
		}

		// Hands the reload to reInitPl_ on the UI thread.
		public void reInitPl(final String storedPlName) {
			uiHandler.post(new Runnable() {
				public void run() {
					reInitPl_(storedPlName);
				}
			});
		}
	};

	/**
	 * fromTouch separates the user's drags from the programmatic updates in setCurrentPos.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		if (fromTouch == true)
			invokeServ_seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Rebuilds the play order. first is a play index to hold in place; it is turned into its
	 * pl_original row, or -1 when first is negative or the lookup fails, as on a list whose
	 * mapping is still empty. MDUtils gets currentSong and currentSongOld in an array and may
	 * change both; the service then learns the new play index. An empty pl_original leaves
	 * everything as it was.
	 */
	private void getShuffleList(int first) {
		int i_first = -1;
		if (first >= 0) {
			try {
				i_first = Integer.parseInt(Shuff_orig.get(first));
			} catch (Exception e) {
			}
		}
		if (pl_original.size() > 0) {
			int[] tmp_mas = {currentSong, currentSongOld};
			Shuff_orig = MDUtils.getShuffleList(i_first, shuffleState, pl_original, pl_list, tmp_mas);
			currentSong = tmp_mas[0];
			currentSongOld = tmp_mas[1];
			invokeServ_setCurrSong();
		}
	}

	/**
	 * A 3 ms pulse, given only when the vibration preference is on.
	 */
	private void Vibration() {
		if (isVibration)
			vbr.vibrate(3);
	}

	/**
	 * clickedPos is already set by allOnItemLongClickListener, which lets the long press through
	 * to this menu. File-manager rows get a preview item only for audio, and group delete only
	 * while marks exist. Playlist rows starting with "CUE" get no delete-from-card and no ringtone
	 * submenu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
		case R.id.mylist_fm:
			if (FillPlayList.isAudioFile(fs_path.get(clickedPos)))
				menu.add(Menu.FIRST, ID_PREVIEW_FILE, Menu.NONE, R.string.Songtap_preview);
			menu.add(Menu.FIRST, ID_DEL_FILE_MENU, Menu.NONE, R.string.Menu_del);
			if (ht_check_dir.size() > 0 || ht_check_file.size() > 0)
				menu.add(Menu.FIRST, ID_DEL_GR_FILE_MENU, Menu.NONE,
					R.string.Menu_del_group);
			break;
		case R.id.mylist_pl: // id listview плейлист
			menu.add(Menu.NONE, ID_SAVE_PL_MENU, Menu.NONE,
					R.string.Menu_saveas);
			menu.add(Menu.NONE, ID_CLEAR_PL_MENU, Menu.NONE,
					R.string.Menu_clear_pl);
			menu.add(Menu.NONE, ID_DEL_PL_MENU, Menu.NONE,
					R.string.Menu_del_from_pl);
			if (pl_original.get(clickedPos).startsWith("CUE") == false) {
				menu.add(Menu.NONE, ID_DEL_SD_PL_MENU, Menu.NONE,
						R.string.Menu_del_from_sd);
				SubMenu mnu_pl_ring = menu.addSubMenu(Menu.NONE,
						ID_PL_SET_AS_RINGTONE_MENU, Menu.NONE,
						R.string.Menu_set_songas);
				mnu_pl_ring.add(Menu.FIRST, ID_PL_SET_AS_RING_MENU, Menu.NONE,
						R.string.Menu_ringtone);
				mnu_pl_ring.add(Menu.FIRST, ID_PL_SET_AS_NOTIF_MENU, Menu.NONE,
						R.string.Menu_notification);
				mnu_pl_ring.add(Menu.FIRST, ID_PL_SET_AS_ALARM_MENU, Menu.NONE,
						R.string.Menu_alarm);
				mnu_pl_ring.add(Menu.FIRST, ID_PL_SET_AS_ALL_MENU, Menu.NONE,
						R.string.Menu_all);
			}
			menu.add(Menu.NONE, ID_SEND_TO_PL_MENU, Menu.NONE,
					R.string.Send_to_pl_title);
			break;
		case R.id.mylist_st:
			menu.add(Menu.NONE, ID_DEL_ST_PL_MENU, Menu.NONE,
					R.string.Menu_del);
			break;
		}
	}

	/**
	 * Items that need confirmation or input open a dialog with the same id; removing a song from
	 * the playlist and setting ringtones act at once on clickedPos.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		// The values 1 to 4 passed to setAsRingtone follow the submenu entries ringtone,
		// notification, alarm and all.
		case ID_PL_SET_AS_RING_MENU:
			MDUtils.setAsRingtone(pl_original.get(clickedPos), 1);
			res = true;
			break;
		case ID_PL_SET_AS_NOTIF_MENU:
			MDUtils.setAsRingtone(pl_original.get(clickedPos), 2);
			res = true;
			break;
		case ID_PL_SET_AS_ALARM_MENU:
			MDUtils.setAsRingtone(pl_original.get(clickedPos), 3);
			res = true;
			break;
		case ID_PL_SET_AS_ALL_MENU:
			MDUtils.setAsRingtone(pl_original.get(clickedPos), 4);
			res = true;
			break;
		case ID_DEL_FILE_MENU:
			showDialog(ID_DEL_FILE_MENU);
			res = true;
			break;
		case ID_DEL_GR_FILE_MENU:
			showDialog(ID_DEL_GR_FILE_MENU);
			res = true;
			break;
		case ID_DEL_ST_PL_MENU:
			showDialog(ID_DEL_ST_PL_MENU);
			res = true;
			break;
		case ID_DEL_PL_MENU:
			delFromPl(clickedPos, 0);
			res = true;
			break;
		case ID_DEL_SD_PL_MENU:
			showDialog(ID_DEL_SD_PL_MENU);
			res = true;
			break;
		case ID_SAVE_PL_MENU:
			showDialog(ID_SAVE_PL_MENU);
			res = true;
			break;
		case ID_CLEAR_PL_MENU:
			showDialog(ID_CLEAR_PL_MENU);
			res = true;
			break;
		case ID_PREVIEW_FILE:
			showDialog(ID_PREVIEW_FILE);
			res = true;
			break;
		case ID_SEND_TO_PL_MENU:
			showDialog(ID_SEND_TO_PL_MENU);
			res = true;
			break;
		default:
			res = super.onContextItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * These ids serve both as menu item ids and as dialog ids in showDialog and onCreateDialog, so
	 * each must stay unique across both roles.
	 */
	private static final int ID_SAVE_PL_MENU = 1;
	private static final int ID_CLEAR_PL_MENU = 2;
	private static final int ID_DEL_PL_MENU = 3;
	private static final int ID_DEL_SD_PL_MENU = 4;
	private static final int ID_PL_SET_AS_RINGTONE_MENU = 5;
	private static final int ID_PL_SET_AS_RING_MENU = 6;
	private static final int ID_PL_SET_AS_NOTIF_MENU = 7;
	private static final int ID_PL_SET_AS_ALARM_MENU = 8;
	private static final int ID_PL_SET_AS_ALL_MENU = 9;
	private static final int ID_DEL_ST_PL_MENU = 10;
	private static final int ID_SEND_TO_PL_MENU = 11;
	private static final int ID_DEL_FILE_MENU = 24;
	private static final int ID_DEL_GR_FILE_MENU = 29;
	private static final int ID_PREVIEW_FILE = 30;

	/**
	 * Dialog ids used only by the options menu.
	 */
	private static final int ID_SLEEP_TIMER = 100;
	private static final int ID_CREATE_PL_MENU = 101;
	private static final int ID_PLAYER_MODE = 103;

	/**
	 * Shared by the preview and send-to-playlist dialogs; whichever was created last owns them,
	 * and onPrepareDialog fills them before each show.
	 */
	private TextView tv_preview_path, tv_preview_artist, tv_preview_album,
			tv_preview_title;
	private ListView lv_preview_stored;
	private AlertDialog alert;
	/**
	 * Set in onPrepareDialog; tells the add and close handlers whether the preview (file-manager
	 * path, player to stop) or send-to-playlist (playlist path) dialog is open.
	 */
	private boolean fromFM = true;

	/**
	 * alert is reassigned on every creation. The OK handlers read their EditText through their own dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case ID_SAVE_PL_MENU:
			LayoutInflater factory = LayoutInflater.from(this);
			final View _EntryView = factory.inflate(R.layout.my_dialog_saveas, null);
			builder
				.setCancelable(false)
				.setTitle(R.string.Menu_saveas)
				.setView(_EntryView)
				.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							EditText ed = (EditText) ((AlertDialog) dialog).findViewById(R.id.dlg_et_filename);
							// The list is written and becomes current only when creating
							// "<name>.m3u" in MDPlayList succeeds.
							if (MDUtils.createProgramFile(SolviVan.this, "MDPlayList", ed.getText().toString()+".m3u")) {
								currentPlFileName = ed.getText().toString()+".m3u";
								MDUtils.writeLastList(SolviVan.this, "MDPlayList", currentPlFileName, pl_original);
								myCurrPl.setText(currentPlFileName);
							}
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert = builder.create();
			break;
		case ID_CLEAR_PL_MENU:
			builder.setMessage(R.string.Ask_clear_pl)
				.setCancelable(false)
				.setTitle(R.string.Menu_clear_pl)
				.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearCurrentList();
					}
				})
				.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert = builder.create();
			break;
		case ID_DEL_ST_PL_MENU:
			builder.setMessage(R.string.Ask_del_pl)
				.setCancelable(false)
				.setTitle(R.string.Menu_del)
				.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						delSelectedList(clickedPos);
					}
				})
				.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert = builder.create();
			break;
		case ID_DEL_SD_PL_MENU:
			builder.setMessage(R.string.Ask_del_from_sd)
				.setCancelable(false)
				.setTitle(R.string.Menu_del_from_sd)
				.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						delFromPl(clickedPos, 1);
					}
				})
				.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert = builder.create();
			break;
		case ID_DEL_FILE_MENU:
			builder.setMessage(R.string.Ask_del)
				.setCancelable(false)
				.setTitle(R.string.Menu_del)
				.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FileManager.delSelectedFile(fs_path.get(clickedPos));
						ht_check_dir.clear();
						ht_check_file.clear();
						getDir((String) myPath.getText());
					}
				})
				.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alert = builder.create();
			break;
		// Creates a stored playlist with no entries; tmp_list is cleared first so an empty list is
		// written.
		case ID_CREATE_PL_MENU:
			LayoutInflater factory2 = LayoutInflater.from(this);
			final View _EntryView2 = factory2.inflate(R.layout.my_dialog_saveas, null);
			builder
					.setCancelable(false)
					.setTitle(R.string.Menu_createpl)
					.setView(_EntryView2)
					.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								EditText ed = (EditText) ((AlertDialog) dialog).findViewById(R.id.dlg_et_filename);
								tmp_list.clear();
								MDUtils.createProgramFile(SolviVan.this, "MDPlayList", ed.getText().toString() + ".m3u");
								MDUtils.writeLastList(SolviVan.this, "MDPlayList", ed.getText().toString() + ".m3u", tmp_list);
							} catch (Exception ex) {
								Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		// The clicked index goes straight to changePlayerMode: 0 normal, 1 car.
		case ID_PLAYER_MODE:
			final CharSequence[] items3 = {getString(R.string.Player_mode_music_normal), getString(R.string.Player_mode_music_automobile)};
			builder.setTitle(R.string.Player_mode_title);
			builder.setItems(items3, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	changePlayerMode(item);
			    }
			});
			alert = builder.create();
			break;
		// Only the views and buttons are set up here; the file, tags and stored lists are filled
		// in onPrepareDialog on every show, because the dialog is cached until removeDialog.
		case ID_PREVIEW_FILE: 
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.my_dialog_preview, null);
			tv_preview_path = (TextView) layout.findViewById(R.id.preview_path);
			tv_preview_artist = (TextView) layout.findViewById(R.id.preview_artist);
			tv_preview_album = (TextView) layout.findViewById(R.id.preview_album);
			tv_preview_title = (TextView) layout.findViewById(R.id.preview_title);
			lv_preview_stored = (ListView) layout.findViewById(R.id.preview_list);
			
			Button btn_close = (Button) layout.findViewById(R.id.preview_close);
			btn_close.setOnClickListener(OnClickListenerPreviewDlgClose);
			Button btn_check = (Button) layout.findViewById(R.id.preview_check);
			btn_check.setOnClickListener(OnClickListenerPreviewDlgCheck);
			Button btn_del = (Button) layout.findViewById(R.id.preview_del);
			btn_del.setOnClickListener(OnClickListenerPreviewDlgDelete);
			Button btn_add = (Button) layout.findViewById(R.id.preview_add);
			btn_add.setOnClickListener(OnClickListenerPreviewDlgAdd);
			Button btn_forw = (Button) layout.findViewById(R.id.preview_forward);
			btn_forw.setOnClickListener(OnClickListenerPreviewDlgForward);
			
			builder.setView(layout);
			builder.setTitle(this.getString(R.string.Dialog_preview))
				.setCancelable(false);
			alert = builder.create();
			break;
		case ID_DEL_GR_FILE_MENU:
			builder.setMessage(R.string.Ask_del)
					.setCancelable(false)
					.setTitle(R.string.Menu_del_group)
					.setPositiveButton(R.string.Dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// FileManager works on the static hashtables handed over here, and
							// they are cleared and the folder relisted after deletion.
							FileManager.ht_check_dir = ht_check_dir;
							FileManager.ht_check_file = ht_check_file;
							FileManager.delGroupFiles();
							ht_check_dir.clear();
							ht_check_file.clear();

							getDir((String) myPath.getText());
						}
					})
					.setNegativeButton(R.string.Dialog_cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		// Same fields as the preview dialog, but only close and add are wired, so it sends a
		// playlist entry to stored lists without playing it.
		case ID_SEND_TO_PL_MENU:
			LayoutInflater inflater11 = getLayoutInflater();
			View layout11 = inflater11.inflate(R.layout.my_dialog_sendtopl, null);
			tv_preview_path = (TextView) layout11.findViewById(R.id.preview_path);
			tv_preview_artist = (TextView) layout11.findViewById(R.id.preview_artist);
			tv_preview_album = (TextView) layout11.findViewById(R.id.preview_album);
			tv_preview_title = (TextView) layout11.findViewById(R.id.preview_title);
			lv_preview_stored = (ListView) layout11.findViewById(R.id.preview_list);
			
			Button btn_close11 = (Button) layout11.findViewById(R.id.preview_close);
			btn_close11.setOnClickListener(OnClickListenerPreviewDlgClose);
			Button btn_add11 = (Button) layout11.findViewById(R.id.preview_add);
			btn_add11.setOnClickListener(OnClickListenerPreviewDlgAdd);
			
			builder.setView(layout11);
			builder.setTitle(this.getString(R.string.Send_to_pl_title))
				.setCancelable(false);
			alert = builder.create();
			break;
		// Nine durations plus an off entry. A chosen "HH:MM" gets ":0:0" appended before
		// MDUtils.getDuration, so "00:15" is passed as "00:15:0:0"; off sends -1.
		case ID_SLEEP_TIMER:
			final CharSequence[] items = new CharSequence[10];
			items[0] = "00:15";
			items[1] = "00:30";
			items[2] = "00:45";
			items[3] = "01:00";
			items[4] = "01:15";
			items[5] = "01:30";
			items[6] = "01:45";
			items[7] = "02:00";
			items[8] = "02:30";
			items[9] = getString(R.string.Menu_off);
			builder.setTitle(R.string.Menu_timing);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        if (!items[item].equals(getString(R.string.Menu_off))) {
			        	invokeServ_sleepTimer(
			        			MDUtils.getDuration(String.valueOf(items[item]) + ":0:0"));
			    		Toast.makeText(getApplicationContext(), 
			    				R.string.Alert_sleep_on,
			    				Toast.LENGTH_SHORT).show();
			        } else {
			        	invokeServ_sleepTimer(-1);
			    		Toast.makeText(getApplicationContext(), 
			    				R.string.Alert_sleep_off, 
			    				Toast.LENGTH_SHORT).show();
			        }
			    }
			});
			alert = builder.create();
			break;
		}
		return alert;
	}

	/**
	 * Runs before each show of a cached dialog. The preview pauses main playback, restarts
	 * mp_preview on the chosen file and shows tags. An IOException is ignored, so the dialog still
	 * opens without sound. Both dialogs reload stored playlists as a checkable list.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ID_PREVIEW_FILE:
			{
				fromFM = true;
				if (playerState == PLAYER_STATE_PLAY)
					invokeServ_pause();
				try{ 
					mp_preview.reset();
					mp_preview.setDataSource(fs_path.get(clickedPos));
					mp_preview.prepare(); 
					mp_preview.start(); 
				}
			    catch (IOException e) { 
			    }
				// Index 0, 1 and 2 of the MDUtils result are shown as artist, album and title.
				String [] info = MDUtils.getSongInfo(fs_path.get(clickedPos));
				String [] arr = fs_path.get(clickedPos).split("/");
				tv_preview_path.setText("File: " + arr[arr.length-1]);
				tv_preview_artist.setText ("Artist: " + info[0]);
				tv_preview_album.setText ("Album: " + info[1]);
				tv_preview_title.setText ("Title: " + info[2]);
				getStoredPl();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SolviVan.this, R.layout.list_item_checked, fs_pl_name);
				lv_preview_stored.setAdapter(adapter);
				lv_preview_stored.setItemsCanFocus(false);
			}
			break;
		case ID_SEND_TO_PL_MENU:
			{
				fromFM = false;
				String [] info = MDUtils.getSongInfo(pl_original.get(clickedPos));
				String [] arr = pl_original.get(clickedPos).split("/");
				tv_preview_path.setText("File: " + arr[arr.length-1]);
				tv_preview_artist.setText ("Artist: " + info[0]);
				tv_preview_album.setText ("Album: " + info[1]);
				tv_preview_title.setText ("Title: " + info[2]);
				getStoredPl();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(SolviVan.this, R.layout.list_item_checked, fs_pl_name);
				lv_preview_stored.setAdapter(adapter);
				lv_preview_stored.setItemsCanFocus(false);
			}
			break;
		}
	}
	
	/**
	 * Does nothing when the chosen mode is already active. Normal mode restores side buttons,
	 * shows them only if the swap preference is on, uses the 80 images and small text, and
	 * releases the wake lock; car mode hides secondary controls, enlarges buttons, text and
	 * seek-bar margins, and keeps the screen on.
	 */
	private void changePlayerMode(int mode) {
		// обновляем кнопки текущего активного плеера
		switch (mode) {
		case PLAYER_MODE_NORMAL:
			if (playerMode != PLAYER_MODE_NORMAL) {
				playerMode = PLAYER_MODE_NORMAL;
				if (isSwapScrBtn) {
					findViewById(R.id.Frm_player_left).setVisibility(
							View.VISIBLE);
					findViewById(R.id.Frm_player_right).setVisibility(
							View.VISIBLE);
				}
				findViewById(R.id.Btn_shuffle).setVisibility(View.VISIBLE);
				findViewById(R.id.Btn_repeat).setVisibility(View.VISIBLE);
				findViewById(R.id.Btn_stop).setVisibility(View.VISIBLE);

				ImageButton btn = (ImageButton) findViewById(R.id.Btn_playpause);
				if (playerState == PLAYER_STATE_STOP)
					btn.setImageResource(R.drawable.btn_play80);
				else
					btn.setImageResource(R.drawable.btn_pause80);

				btn = (ImageButton) findViewById(R.id.Btn_next);
				btn.setImageResource(R.drawable.btn_next80);

				btn = (ImageButton) findViewById(R.id.Btn_prev);
				btn.setImageResource(R.drawable.btn_prev80);

				SeekBar sb = (SeekBar) findViewById(R.id.SeekBar01);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 0;
				lp.bottomMargin = 0;
				sb.setLayoutParams(lp);

				TextView tv = (TextView) findViewById(R.id.num_curr_max_song);
				tv.setTextSize(12);
				tv = (TextView) findViewById(R.id.time_song_curr);
				tv.setTextSize(12);
				tv = (TextView) findViewById(R.id.time_song_max);
				tv.setTextSize(12);
				tv = (TextView) findViewById(R.id.trackname);
				tv.setTextSize(14);
				tv = (TextView) findViewById(R.id.artistname);
				tv.setTextSize(12);

				unWakeLock();
			}
			break;
		case PLAYER_MODE_AVTO:
			if (playerMode != PLAYER_MODE_AVTO) {
				playerMode = PLAYER_MODE_AVTO;
				findViewById(R.id.Frm_player_left).setVisibility(View.GONE);
				findViewById(R.id.Frm_player_right).setVisibility(View.GONE);
				findViewById(R.id.Btn_shuffle).setVisibility(View.GONE);
				findViewById(R.id.Btn_repeat).setVisibility(View.GONE);
				findViewById(R.id.Btn_stop).setVisibility(View.GONE);

				ImageButton btn = (ImageButton) findViewById(R.id.Btn_playpause);
				if (playerState == PLAYER_STATE_STOP)
					btn.setImageResource(R.drawable.btn_play160);
				else
					btn.setImageResource(R.drawable.btn_pause160);

				btn = (ImageButton) findViewById(R.id.Btn_next);
				btn.setImageResource(R.drawable.btn_next160);

				btn = (ImageButton) findViewById(R.id.Btn_prev);
				btn.setImageResource(R.drawable.btn_prev160);

				SeekBar sb = (SeekBar) findViewById(R.id.SeekBar01);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 13;
				lp.bottomMargin = 7;
				sb.setLayoutParams(lp);

				TextView tv = (TextView) findViewById(R.id.num_curr_max_song);
				tv.setTextSize(18);
				tv = (TextView) findViewById(R.id.time_song_curr);
				tv.setTextSize(18);
				tv = (TextView) findViewById(R.id.time_song_max);
				tv.setTextSize(18);
				tv = (TextView) findViewById(R.id.trackname);
				tv.setTextSize(20);
				tv = (TextView) findViewById(R.id.artistname);
				tv.setTextSize(18);

				wakeLock();
			}
			break;
		}
	}

	/**
	 * A screen-bright wake lock keeps the display on in car mode. It is created and acquired only
	 * when none is held, so repeated calls from onResume do not stack.
	 */
	private void wakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (msWakeLock == null) {
			msWakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK),getClass().getName());
			msWakeLock.acquire();
		}
	}

	/**
	 * Released and cleared so the next wakeLock creates a fresh one.
	 */
	private void unWakeLock() {
		if (msWakeLock != null) {
			msWakeLock.release();
			msWakeLock = null;
		}
	}
	
	/**
	 * Empties all three lists, clears song info and cover, and stops the service. The new empty
	 * adapter is set before fillPlTab, whose empty branch reuses mva_pl as it is.
	 */
	private void clearCurrentList()
	{
		pl_list.clear();
		pl_original.clear();
		Shuff_orig.clear();
		tv_artist.setText("");
		tv_title.setText("");
		
		currCoverPath = "";
		currInfoPath = "";
		albumCover.setImageResource(R.drawable.album_border_large);
		invokeServ_stop();
		mva_pl = new MyViewAdapter_pl(getApplicationContext());
		listview_pl.setAdapter(mva_pl);
		fillPlTab();
		setNumCurrMax();
	}
	
	/**
	 * pos is a pl_original row and sd 1 also deletes the file. The playing song cannot be removed.
	 * With shuffle on the matching play index is found through Shuff_orig; with it off both lists
	 * share indices. The mapping is rebuilt around the playing song's path so currentSong follows
	 * it, then the service gets the new list and index.
	 */
	private void delFromPl(int pos, int sd)
	{
		String tmp_curr_path = pl_list.get(currentSong);
		int tmp_curr_pos = Integer.parseInt(Shuff_orig.get(currentSong));
		int mpos = pos;
		
		if (pos != tmp_curr_pos)
		{
			if (shuffleState == SolviVanService.SHUFFLE_ON)
			{
				int count = Shuff_orig.size() - 1;
				for (int i = 0; i <= count; i++)
				{
					if (Integer.parseInt(Shuff_orig.get(i)) == pos)
					{
						mpos = i;
						break;
					}
				}
			}
			// Parts of a cue track share one file, so they are removed from the list but the file
			// stays.
			if (sd == 1) {
				if (pl_original.get(pos).indexOf("CUE:") >= 0)
					Toast.makeText(getApplicationContext(), "Can't delete part of cue-track!", Toast.LENGTH_SHORT).show();
				else {
					File f = new File(pl_original.get(pos));
					f.delete();
				}
			}
			pl_original.remove(pos);
	        pl_list.remove(mpos);
	        int[] tmp_mas = {currentSong};
	        Shuff_orig = MDUtils.buildShuffOrig(pl_original, pl_list, tmp_curr_path, tmp_mas);
	        currentSong = tmp_mas[0];
	        currentSongOld = -1;
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.Alert_cant_del_song, Toast.LENGTH_SHORT).show();
			return;
		}
		fillPlTab();
		setNumCurrMax();
		invokeServ_addPlaylist();
        invokeServ_setCurrSong();
	}
	
	/**
	 * Deletes the stored file by name from MDPlayList; if it was the current list, the list stays
	 * loaded but becomes unnamed.
	 */
	private void delSelectedList(int pos)
	{
		File f = new File("/sdcard/MDPlayList/" + fs_pl_name.get(pos));
		f.delete();
		if (currentPlFileName.trim().equals(fs_pl_name.get(pos))) {
			myCurrPl.setText("unknown playlist"); // удаленный список был текущим
			currentPlFileName = "--null--";
		}
		getStoredPl();
	}
	
	private ShowCoverTask showCoverTask = null;

	/**
	 * Fades the album cover on the UI thread. doInBackground does no work, so the fade runs as
	 * soon as the task completes, going from the current drawable to currCover or the placeholder
	 * over 1000 ms.
	 */
	private class ShowCoverTask extends AsyncTask<Integer, Integer, Bitmap> {
		private volatile boolean running = true;

		@Override
		protected void onCancelled() {
			running = false;
		}

		@Override
		protected Bitmap doInBackground(Integer... pos) {
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (running) {
				if (currCover != null)
					td = new TransitionDrawable(new Drawable[] {
							albumCover.getDrawable(),
							new BitmapDrawable(currCover) });
				else
					td = new TransitionDrawable(
							new Drawable[] {
									albumCover.getDrawable(),
									getResources()
											.getDrawable(
													R.drawable.album_border_large) });
				albumCover.setImageDrawable(td);
				td.startTransition(1000);
			}
		}
	}

	fillPlTabExtTask fillPlTask = null;

	/**
	 * Replaces placeholder row texts with tags read by getSongInfo, off the UI thread. It starts
	 * 14 rows before the playing song's row and wraps to the rows above it. For example row 20 of
	 * 50 reads 6 to 49 then 0 to 5, while row 5 starts at 0 and skips the wrap. Any error ends the
	 * fill.
	 */
	private class fillPlTabExtTask extends AsyncTask<Object, String, Object> {
		private volatile boolean running = true;

		/**
		 * Runs on the UI thread before the background work, so the highlight is placed and
		 * inFillProcess raised before rows start changing.
		 */
		@Override
		protected void onPreExecute() {
			markPlPos(currentSong, currentSongOld);
			inFillProcess = true;
		}

		@Override
		protected void onCancelled() {
			running = false;
			inFillProcess = false;
		}

		/**
		 * Each row publishes its index, title, artist and duration; onProgressUpdate writes them
		 * into the cell on the UI thread.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			int count;

			if (running) {
				count = pl_original.size() - 1;
				int curr = Integer.parseInt(Shuff_orig.get(currentSong));
				if (curr - 14 >= 0)
					curr = curr - 14;
				else
					curr = 0;
				for (int i = curr; i <= count; i++) {
					try {
						String[] info = getSongInfo(pl_original.get(i), isID3);
						publishProgress("" + i, info[2], info[0], info[4]);
					} catch (Exception e) {
						running = false;
						inFillProcess = false;
						return null;
					}
				}
				if (curr > 0) {
					for (int i = 0; i <= curr - 1; i++) {
						try {
							String[] info = getSongInfo(pl_original.get(i),
									isID3);
							publishProgress("" + i, info[2], info[0], info[4]);
						} catch (Exception e) {
							running = false;
							inFillProcess = false;
							break;
						}
					}
				}
			} else
				inFillProcess = false;
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (running) {
				int row = Integer.parseInt(progress[0]);
				try {
					MyCellView_pl cell = (MyCellView_pl) mva_pl
							.getItem(row);
					cell.textArtist.setText(progress[2]);
					cell.textTitle.setText(progress[1]);
					cell.textDuration.setText(progress[3]);
				} catch (Exception e) {
					// ошибки обновления панели
					running = false;
					inFillProcess = false;
				}
			} else
				inFillProcess = false;
		}

		@Override
		protected void onPostExecute(Object result) {
			inFillProcess = false;
		}
	}

	/**
	 * Loads both saved lists and rebuilds the mapping off the UI thread, then binds the service on
	 * the UI thread, where onServiceConnected starts drawing.
	 */
	private class restoreStateTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			pl_list = MDUtils.readLastList(SolviVan.this, "SolviVan", "SolviVanList.m3u");
			pl_original = MDUtils.readLastList(SolviVan.this, "SolviVan", "PlListOriginal");
			int[] tmp_val = {-1};
			Shuff_orig = MDUtils.buildShuffOrig(pl_original, pl_list, "1", tmp_val);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// подключаемся к сервису после загрузки списков
			conn = new RemoteServiceConnection();
			MDUtils.bindToService(SolviVan.this, conn);
		}
	}

	/**
	 * True from a fill task's onPreExecute until it finishes, is cancelled or fails;
	 * MSG_FILL_PL_TAB waits on it so two fills never write cells at once.
	 */
	private boolean inFillProcess = false;

	/**
	 * Only msg.what is used; the values just have to differ from each other.
	 */
	private static final int MSG_NEXT = 4;

	private static final int MSG_PREV = 1;

	private static final int MSG_PLAY_PAUSE = 2;

	private static final int MSG_STOP = 3;

	private static final int MSG_PREV_SCREEN = 6;

	private static final int MSG_NEXT_SCREEN = 7;

	private static final int MSG_SHOW_PANEL_PL = 9;

	private static final int MSG_CHANGE_REPEAT = 8;

	private static final int MSG_CHANGE_SHUFFLE = 5;

	private static final int MSG_SHOW_HOME = 10;

	private static final int MSG_OPEN_UP_DIR = 11;

	private static final int MSG_CLEAR_FM_MARKS = 12;

	private static final int MSG_DEL_PREVIEW = 13;

	private static final int MSG_SENDTO_PL_PREVIEW = 14;

	private static final int MSG_ADD_PL_PREVIEW = 15;

	private static final int MSG_CLOSE_PREVIEW = 16;

	private static final int MSG_CHECK_PREVIEW = 17;

	private static final int MSG_FORWARD_PREVIEW = 18;

	private static final int MSG_FILL_PL_TAB = 19;

	/**
	 * Records the row only for a real long press. After a drag it returns true, consuming the
	 * press so no context menu opens; otherwise it returns false and the menu opens for
	 * clickedPos.
	 */
	private OnItemLongClickListener allOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if (isLongClick)
				clickedPos = position;
			return isLongClick == false;
		}
	};
	/**
	 * Loads a stored playlist as the current one. An empty or unreadable file changes nothing. A
	 * named current list is saved first, the play order is rebuilt from the start, any playback is
	 * stopped, and the service plays the new list from play position 0.
	 */
	private OnItemClickListener stOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (isClick) {
				String tmpPlFileName = currentPlFileName;
				try {
					tmp_list.clear();
					tmpPlFileName = fs_pl_name.get(position);
					tmp_list = MDUtils.readLastList(SolviVan.this, "MDPlayList", tmpPlFileName);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "1 " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
				if (tmp_list.size() > 0) {
					if (currentPlFileName.trim().equals("--null--") == false)
						MDUtils.writeLastList(SolviVan.this, "MDPlayList", currentPlFileName, pl_original);
					currentPlFileName = tmpPlFileName;
					myCurrPl.setText(currentPlFileName);
					currentSong = 0;
					currentSongOld = -1;
					pl_list.clear();
					pl_original.clear();
					pl_list.addAll(tmp_list);
					pl_original.addAll(pl_list);
					getShuffleList(-1);
					fillPlTab();
					Vibration();
					if (playerState == PLAYER_STATE_PLAY)
						invokeServ_stop();

					if (pl_list.size() > 0) {
						invokeServ_addPlaylist();
						MDUtils.writeLastList(SolviVan.this, "SolviVan", "PlListOriginal", pl_original);
						invokeServ_playFile(currentSong, 0);
					} else {
						setNumCurrMax();
						setSongInfo_(-1);
					}
				}
			}
		}
	};

	/**
	 * position is a display row; the loop finds the play index whose mapping equals it, leaving 0
	 * if none does. A different song plays at once; tapping the current song while paused or
	 * stopped resumes it.
	 */
	private OnItemClickListener plOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (isClick) {
				int pos = 0;
				int count = Shuff_orig.size() - 1;
				for (int i = 0; i <= count; i++) {
					if (position == Integer.parseInt(Shuff_orig.get(i))) {
						pos = i;
						break;
					}
				}
				if (currentSong != pos) {
					invokeServ_playFile(pos, 0);
					Vibration();
					currentSong = pos;
					markPlPos(currentSong, currentSongOld);
				} else if (playerState != PLAYER_STATE_PLAY) {
					Vibration();
					if (pl_original.size() > 0)
						invokeServ_playPause();
				}
			}
		}
	};

	/**
	 * Taps left of the last eighth of the width open folders or act on files; taps in that strip
	 * toggle marks. On a 320-pixel screen the strip starts at 280. downXValue comes from the
	 * ACTION_DOWN seen by onTouch on this list.
	 */
	private OnItemClickListener fmOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (isClick) {
				File file = new File(fs_path.get(position));
				Vibration();
				if (downXValue < (scrwidth - (scrwidth / 8))) {
					// переход по каталогам или открытие файлов
					if (file.isDirectory()) {
						// The current folder's position is saved before leaving so going back up
						// can restore it.
						if (file.canRead()) {
							// запомним позицию в списке файлов
							saveListPos((String) myPath.getText());

							getDir(fs_path.get(position));
						}
					} else if (file.isFile()) {
						// APK, video and image files are handed to other apps by ACTION_VIEW with
						// a matching MIME type; the audio handling below runs for every file, so
						// only playable files open the preview or toggle a mark.
						tmpStr = file.getPath();
						if ((tmpStr.toUpperCase().endsWith(".APK"))) {
							Intent intnt = new Intent();
					        intnt.setAction(Intent.ACTION_VIEW);
					        intnt.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					        startActivity(intnt);
						}
						if ((tmpStr.toUpperCase().endsWith(".MP4")) || (tmpStr.toUpperCase().endsWith(".3GP"))
								|| (tmpStr.toUpperCase().endsWith(".AVI"))) {
							Intent intnt = new Intent();
					        intnt.setAction(Intent.ACTION_VIEW);
					        intnt.setDataAndType(Uri.fromFile(file), "video/*");
					        startActivity(intnt);
						}
						if ((tmpStr.toUpperCase().endsWith(".JPG")) || (tmpStr.toUpperCase().endsWith(".GIF"))
								|| (tmpStr.toUpperCase().endsWith(".PNG")) || (tmpStr.toUpperCase().endsWith(".BMP"))) {
							Intent intnt = new Intent();
					        intnt.setAction(Intent.ACTION_VIEW);
					        intnt.setDataAndType(Uri.fromFile(file), "image/*");
					        startActivity(intnt);
						}
						
						clickedPos = position;
						if (songTapAction == 0) {
							if (FillPlayList.isAudioFile(tmpStr))
								showDialog(ID_PREVIEW_FILE);
						}
						else if (songTapAction == 1)
							check_uncheck_audio(position);
					}
				} else {
					// нажатие у правого края - отметка каталогов и файлов
					if (fs_type.get(position) != "file")
						if (fs_type.get(position).equals("dir")) {
							// Folder marks toggle here; check_uncheck_audio after this ignores
							// folders, so one tap toggles either a folder or a playable file.
							ht_check_dir.put(fs_path.get(position), fs_path.get(position));
							fs_type.set(position, "dir_check");
							markFmPos(0, position, 1);
						} else if (fs_type.get(position).equals("dir_check")) {
							ht_check_dir.remove(fs_path.get(position));
							fs_type.set(position, "dir");
							markFmPos(0, position, 0);
						}

					// отметка аудиофайла
					check_uncheck_audio(position);
				}
			}
		}
	};
	/**
	 * Created on the main thread with the activity, so every message runs on the UI thread. Player
	 * commands require the card and a non-empty mapping and list.
	 */
	private Handler mPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREV:
				if (MDUtils.SdCard() && Shuff_orig.size() > 0 && pl_list.size() > 0)
					invokeServ_prev();
				break;
			case MSG_PLAY_PAUSE:
				if (MDUtils.SdCard() && Shuff_orig.size() > 0)
					invokeServ_playPause();
				break;
			// When already stopped the bars are zeroed here, since the service may not report a
			// new position.
			case MSG_STOP:
				if (MDUtils.SdCard() && Shuff_orig.size() > 0 && pl_list.size() > 0) {
					if (playerState == PLAYER_STATE_STOP) {
						currentPos = 0;
						mSeekBar.setProgress(currentPos);
						mSeekBar2.setProgress(currentPos);
					}
					invokeServ_stop();
				}
				break;
			case MSG_NEXT:
				if (MDUtils.SdCard() && Shuff_orig.size() > 0 && pl_list.size() > 0)
					invokeServ_next();
				break;
			// Turning shuffle on keeps the current song in place while the rest is reordered;
			// turning it off rebuilds the plain order. The service gets the new list before the
			// new state.
			case MSG_CHANGE_SHUFFLE:
				if (MDUtils.SdCard() && Shuff_orig.size() > 0) {
					if (shuffleState == SolviVanService.SHUFFLE_OFF) {
						shuffleState = SolviVanService.SHUFFLE_ON;
						((ImageButton) findViewById(R.id.Btn_shuffle)).setImageResource(R.drawable.toggle_shuffle80_on);
						((ImageButton) findViewById(R.id.Btn_shuffle2)).setImageResource(R.drawable.toggle_shuffle80_on);
						getShuffleList(currentSong);
					} else {
						shuffleState = SolviVanService.SHUFFLE_OFF;
						((ImageButton) findViewById(R.id.Btn_shuffle)).setImageResource(R.drawable.toggle_shuffle80_off);
						((ImageButton) findViewById(R.id.Btn_shuffle2)).setImageResource(R.drawable.toggle_shuffle80_off);
						getShuffleList(-1);
					}
					invokeServ_addPlaylist();
					setNumCurrMax();
					invokeServ_setShuffleState();
				}
				break;
			case MSG_PREV_SCREEN:
				showPrevScreen();			
				break;
			case MSG_NEXT_SCREEN:
				showNextScreen();			
				break;
			case MSG_CHANGE_REPEAT:
				if (MDUtils.SdCard()) {
					if (repeatState == SolviVanService.REPEAT_OFF) {
						repeatState = SolviVanService.REPEAT_ON;
						((ImageButton) findViewById(R.id.Btn_repeat))
								.setImageResource(R.drawable.toggle_repeat80_on);
						((ImageButton) findViewById(R.id.Btn_repeat2))
								.setImageResource(R.drawable.toggle_repeat80_on);
					} else {
						repeatState = SolviVanService.REPEAT_OFF;
						((ImageButton) findViewById(R.id.Btn_repeat))
								.setImageResource(R.drawable.toggle_repeat80_off);
						((ImageButton) findViewById(R.id.Btn_repeat2))
								.setImageResource(R.drawable.toggle_repeat80_off);
					}
					invokeServ_setRepeatState();
				}
				break;
			case MSG_SHOW_PANEL_PL:
				// The state is also saved as INI_CURRENT_PLLIST_PANEL.
				if (currentPanelPlState == SolviVanService.PLLIST_PANEL_ON) {
					findViewById(R.id.LinearLayout_playlist4).setVisibility(
							View.GONE);
					currentPanelPlState = SolviVanService.PLLIST_PANEL_OFF;
				} else {
					findViewById(R.id.LinearLayout_playlist4).setVisibility(
							View.VISIBLE);
					currentPanelPlState = SolviVanService.PLLIST_PANEL_ON;
				}
				break;
			// Lists the tab root only when the tab is not already there.
			case MSG_SHOW_HOME:
				if (MDUtils.SdCard()) {
					tmpStr = "";
					// определим root для текущей закладки
					switch (currentFMTab) {
					case SolviVanService.FM_TAB_MUSIC:
						if (currPathMusic.equals(root_music) == false)
							tmpStr = root_music;
						break;
					case SolviVanService.FM_TAB_ABOOK:
						if (currPathAbook.equals(root_abook) == false)
							tmpStr = root_abook;
						break;
					case SolviVanService.FM_TAB_VIDEO:
						if (currPathVideo.equals(root_video) == false)
							tmpStr = root_video;
						break;
					case SolviVanService.FM_TAB_PHOTO:
						if (currPathPhoto.equals(root_photo) == false)
							tmpStr = root_photo;
						break;
					case SolviVanService.FM_TAB_OTHER:
						if (currPathOther.equals(root_other) == false)
							tmpStr = root_other;
						break;
					}
					if (tmpStr.equals("") == false)
						getDir(tmpStr);
				}
				break;
			// Goes to the parent computed by getDir and restores the scroll position saved under
			// it when the child was opened.
			case MSG_OPEN_UP_DIR:
				if (MDUtils.SdCard()) {
					Boolean isUp = false;
					// определим root для текущей закладки
					switch (currentFMTab) {
					case SolviVanService.FM_TAB_MUSIC:
						if (currPathMusic.equals(root_music) == false)
							isUp = true;
						break;
					case SolviVanService.FM_TAB_ABOOK:
						if (currPathAbook.equals(root_abook) == false)
							isUp = true;
						break;
					case SolviVanService.FM_TAB_VIDEO:
						if (currPathVideo.equals(root_video) == false)
							isUp = true;
						break;
					case SolviVanService.FM_TAB_PHOTO:
						if (currPathPhoto.equals(root_photo) == false)
							isUp = true;
						break;
					case SolviVanService.FM_TAB_OTHER:
						if (currPathOther.equals(root_other) == false)
							isUp = true;
						break;
					}
					if (isUp) {
						getDir(_up_);
						// восстановим позицию в списке файлов
						restoreListPos((String) myPath.getText());
					}	
				}
				break;
			// Relisting after clearing removes the check icons.
			case MSG_CLEAR_FM_MARKS:
				if (MDUtils.SdCard()) {
					if (ht_check_dir.size() > 0 || ht_check_file.size() > 0) {
						ht_check_dir.clear();
						ht_check_file.clear();

						getDir((String) myPath.getText());
					}
				}
				break;
			// Needs at least one checked stored playlist. The dialog closes, the preview stops
			// when it came from the file manager, and each checked file is read, given the clicked
			// path at its end, and written back. Rows never checked read as false.
			case MSG_ADD_PL_PREVIEW:
				SparseBooleanArray sparse;
				sparse = lv_preview_stored.getCheckedItemPositions();
				if (sparse.indexOfValue(true) >= 0) {
					alert.cancel();
					int count;
					if (fromFM)
					{
						removeDialog(ID_PREVIEW_FILE);
						mp_preview.stop();
					}
					else
						removeDialog(ID_SEND_TO_PL_MENU);
					
					count = fs_pl_name.size() - 1;
					for (int i = 0; i <= count; i++) {
						if (sparse.get(i)) {
							tmp_list.clear();
							tmp_list = MDUtils.readLastList(SolviVan.this, "MDPlayList", fs_pl_name.get(i));
							if (fromFM)
							{
								tmp_list.add(fs_path.get(clickedPos));
							}
							else
								tmp_list.add(pl_original.get(clickedPos));
							MDUtils.writeLastList(SolviVan.this, "MDPlayList", fs_pl_name.get(i), tmp_list);
						}
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							R.string.Toast_preview_send,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// The preview closes and the delete confirmation opens for the same clickedPos.
			case MSG_DEL_PREVIEW:
				alert.cancel();
				removeDialog(ID_PREVIEW_FILE);
				mp_preview.stop();
				showDialog(ID_DEL_FILE_MENU);
				break;
			case MSG_SENDTO_PL_PREVIEW:
				showDialog(ID_PREVIEW_FILE);
				break;
			case MSG_CHECK_PREVIEW:
				alert.cancel();
				removeDialog(ID_PREVIEW_FILE);
				mp_preview.stop();
				check_uncheck_audio(clickedPos);
				break;
			case MSG_CLOSE_PREVIEW:
				alert.cancel();
				if (fromFM)
				{
					removeDialog(ID_PREVIEW_FILE);
					mp_preview.stop();
				}
				else
					removeDialog(ID_SEND_TO_PL_MENU);
				break;
			// Skips 10 seconds ahead; errors such as an unprepared player are ignored.
			case MSG_FORWARD_PREVIEW:
				try {
					mp_preview.seekTo(mp_preview.getCurrentPosition() + 10000);
				} catch (Exception e) {
				}
				break;
			// Retries every 500 ms until the running fill ends, then starts a new one.
			case MSG_FILL_PL_TAB:
				if (inFillProcess == false) {
					fillPlTask = new fillPlTabExtTask();
					fillPlTask.execute();
				} else
					mPlayerHandler.sendEmptyMessageDelayed(MSG_FILL_PL_TAB, 500);
				break;
			}
		}
	};

	/**
	 * Preview buttons only vibrate and post a message; the work runs in mPlayerHandler after the
	 * given delay.
	 */
	private OnClickListener OnClickListenerPreviewDlgClose = new OnClickListener() {
		public void onClick(View v) {
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_CLOSE_PREVIEW, 100);
		}
	};
	private OnClickListener OnClickListenerPreviewDlgCheck = new OnClickListener() {
		public void onClick(View v) {
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_CHECK_PREVIEW, 100);
		}
	};
	private OnClickListener OnClickListenerPreviewDlgDelete = new OnClickListener() {
		public void onClick(View v) {
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_DEL_PREVIEW, 500);
		}
	};
	private OnClickListener OnClickListenerPreviewDlgAdd = new OnClickListener() {
		public void onClick(View v) {
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_ADD_PL_PREVIEW, 100);
		}
	};
	private OnClickListener OnClickListenerPreviewDlgForward = new OnClickListener() {
		public void onClick(View v) {
			Vibration();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_FORWARD_PREVIEW, 10);
		}
	};

	/**
	 * Null whenever no wake lock is held; wakeLock and unWakeLock keep it that way.
	 */
	protected PowerManager.WakeLock msWakeLock = null;

}
