/*
 * Runs music playback as an Android service that drives two MediaPlayer instances in turn, so one
 * track can fade out while the next fades in. Commands arrive through the ServiceStub binder,
 * through onStart intents from widgets, and from headset, battery and call-state events. One
 * Handler serialises all timed work: fades, crossfade steps, the 500 ms progress tick that also
 * detects cue-track ends and the crossfade start, and delayed wake-lock release. The playlist,
 * position_in_playlist, position_in_song, currentPlayer and the cue fields are shared by these
 * paths. Part of this state is written to a key=value file on pause and on wake-lock release, and
 * read back in onCreate.
 */
package app.SolviVan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Background player with two MediaPlayers used alternately for crossfade. It keeps the playlist
 * and persists its state in /sdcard/SolviVan.
 */
public class SolviVanService extends Service {

	/**
	 * Playback event codes; COMPLETE also serves as handler message 3, which waits for a non-zero
	 * position before resuming.
	 */
	public static final int RESUME = 1;
	public static final int PAUSE = 2;
	public static final int START = 0;
	public static final int COMPLETE = 3;

	/**
	 * Keys of the key=value lines in the program's ini files. This class reads and writes only
	 * INI_CURRENT_SONG, INI_CURRENT_POS, INI_SHUFFLE_STATE and INI_REPEAT_STATE in its own file,
	 * and rewrites the INI_CURRENT_PL_FILENAME line of the SolviVanUI file in playStoredPl.
	 */
	public static final int INI_CURRENT_SCREEN = 3;

	public static final int INI_CURRENT_POS = 6;
	public static final int INI_CURRENT_SONG = 5;

	public static final int INI_CURRENT_PATH_MUSIC = 1;
	public static final int INI_CURRENT_PATH_ABOOK = 12;
	public static final int INI_CURRENT_PATH_VIDEO = 13;
	public static final int INI_CURRENT_PATH_PHOTO = 14;
	public static final int INI_CURRENT_PATH_OTHER = 15;

	public static final int INI_CURRENT_FM_TAB = 11;
	public static final int INI_FM_POS_FP = 16;
	public static final int INI_FM_POS_FPF = 17;

	public static final int INI_SHUFFLE_STATE = 8;
	public static final int INI_REPEAT_STATE = 10;

	public static final int INI_CURRENT_PLLIST_TAB = 18;
	public static final int INI_CURRENT_PLLIST_PANEL = 19;
	public static final int INI_CURRENT_PL_FILENAME = 20;

	public static final int INI_CURRENT_THEME = 21;

	/**
	 * UI attachment levels passed to isUI; any value above UI_CLOSE makes the service push state,
	 * position and duration through appService.
	 */
	public static final int UI_CLOSE = 1;
	public static final int UI_BACK = 2;
	public static final int UI_TOP = 3;

	public static final int FM_TAB_MUSIC = 1;
	public static final int FM_TAB_ABOOK = 2;
	public static final int FM_TAB_VIDEO = 3;
	public static final int FM_TAB_PHOTO = 4;
	public static final int FM_TAB_OTHER = 5;

	/**
	 * Repeat and shuffle flags use 1 for off and 2 for on, the same values stored under
	 * INI_REPEAT_STATE and INI_SHUFFLE_STATE.
	 */
	public static final int REPEAT_ON = 2;
	public static final int REPEAT_OFF = 1;
	public static final int SHUFFLE_ON = 2;
	public static final int SHUFFLE_OFF = 1;

	public static final int PLLIST_PANEL_OFF = 1;
	public static final int PLLIST_PANEL_ON = 2;
	public static final int PLLIST_TAB_CURRENT = 1;
	public static final int PLLIST_TAB_STORED = 2;

	public static final int SCREEN_PLAYER = 1;
	public static final int SCREEN_PLAYLIST = 2;
	public static final int SCREEN_MANAGER = 3;

	/**
	 * Player states sent to the UI through appService.setPlayerState.
	 */
	public static final int PLAYER_STATE_PAUSED = 1;
	public static final int PLAYER_STATE_PLAYED = 2;

	/**
	 * SERVICECMD intents carry their command in the CMDNAME extra. CMDNEXT, CMDSTOP, CMDPLAYPAUSE,
	 * CMDPREVIOUS, CMDOPENPL and CMDPICKPL are also accepted as intent actions by themselves (see
	 * onStart).
	 */
	public static final String SERVICECMD = "app.solvivan.servicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDNEXT = "app.solvivan.next";
	public static final String CMDSTOP = "app.solvivan.stop";
	public static final String CMDPAUSE = "app.solvivan.pause";
	public static final String CMDPLAYPAUSE = "app.solvivan.playpause";
	public static final String CMDOPENPL = "app.solvivan.openpl";
	public static final String CMDPREVIOUS = "app.solvivan.previous";
	public static final String CMDPICKPL = "app.solvivan.pickpl";

	/**
	 * Change names passed to the widget providers by notifyChange; PLAYBACK_PROCESS goes only to
	 * the second provider, through notifyChangePos, once per progress tick.
	 */
	public static final String PLAYBACK_COMPLETE = "app.solvivan.playbackcomplete";
	public static final String PLAYSTATE_CHANGED = "app.solvivan.playstatechanged";
	public static final String META_CHANGED = "app.solvivan.metachanged";
	public static final String PLAYBACK_PROCESS = "app.solvivan.playbackprocess";
	public static final String BACKGROUND_CHANGED = "app.solvivan.backgroundchanged";
	public static final String BUTTONS_CHANGED = "app.solvivan.buttonschanged";
	public static final String HEADSETHOOK = "app.solvivan.headsethook";
	/**
	 * Static and public; onCreate loads it from preferences and setCaptureBtnState changes it.
	 */
	public static boolean isCapture = true;

	/**
	 * Cover of the current track, decoded by GetCover. It is set to null when a rescan or lookup
	 * finds no picture or decoding fails. It is left unchanged when the next track is in the same
	 * folder and no database cover applies.
	 */
	public static Bitmap currCover = null;

	private SharedPreferences settings;

	/**
	 * Last value given to isUI; appService is called only while this is above UI_CLOSE, that is,
	 * after the UI has reported itself and set its callback.
	 */
	private int uiInterface = UI_CLOSE;

	/**
	 * The two players are used in turn. selectorplaySong loads the next track into whichever one
	 * currentPlayer does not name, so during a crossfade the old one keeps sounding.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private MediaPlayer mp2 = new MediaPlayer();

	/**
	 * Entries are file paths, or cue entries starting with "CUE" whose second ':'-separated field
	 * is the cue file path.
	 */
	private ArrayList<String> playlist = new ArrayList<String>();
	private int position_in_playlist = 0;
	/**
	 * Position in ms; after a progress tick on a cue track it is relative to cueStartPos, not to
	 * the start of the file.
	 */
	private int position_in_song = 0;
	/**
	 * With shuffle on, getNumCurrMax reads entry i as the original index, as a decimal string, of
	 * playlist entry i.
	 */
	private ArrayList<String> Shuff_orig = new ArrayList<String>();

	/**
	 * At most one is held at a time: wakeLock acquires only when this is null, and message 6
	 * releases it and clears it.
	 */
	protected PowerManager.WakeLock msWakeLock = null;
	private NotificationManager nm = null;
	private Vibrator vbr = null;
	private IMyCallBackService appService = null;

	/**
	 * Set only when a call actually paused playback, so returning to idle resumes only in that
	 * case.
	 */
	private boolean callStateChanged = false;
	private Boolean isFirstSong = true;
	/**
	 * Volume of the player named by currentPlayer, from 0 to 1, raised by message 1 or message 5.
	 */
	private float mCurrentVolume = 1.0f;
	private Boolean isFadein = false;
	private Boolean isStBarIcon = false;
	private Boolean isStartWhenPlug = false;
	private Boolean isPauseWhenUnPlug = false;
	private Boolean isScrobbleSLS = false;

	private int shuffleState = SHUFFLE_OFF;
	private int repeatState = REPEAT_OFF;
	/**
	 * Cue-track bounds in ms within cueFileName, filled by getAudioFileNameFromCue. cueEndPos is
	 * compared with the raw player position, and cueDuration is reported as the track length.
	 */
	private String cueFileName = "";
	private int cueStartPos = 0;
	private int cueEndPos = 0;
	private int cueDuration = 0;
	private Boolean isCue = false;

	private boolean isBatteryCtrl = false;
	private int batteryLevel = 0;
	/**
	 * batteryCurrent is the last percentage seen, so the low-battery action fires once per percent
	 * change at or below batteryLevel, not on every broadcast.
	 */
	private int batteryCurrent = 100;
	private int batteryAction = 0;
	
	private boolean isCrossfade = false;
	private boolean isCrossCueDisable = true;
	private Boolean isCrossProcess = false;
	/**
	 * crossTiming is the crossfade length in ms. The value 500, set when timing 0 is chosen, turns
	 * off the volume ramps while the players still overlap. crossTimingReal is the time left in
	 * the old track when the crossfade began, and it sets the step size.
	 */
	private float crossTiming = 7000f;
	private float crossTimingReal = 0f;
	private float mCrossVolume = 1.0f;
	private boolean isFadeInCurr = true;
	private boolean isFadeOutPrev = true;

	/**
	 * currentPlayer names the player the mp* helpers act on (1 = mp, 2 = mp2); crossPlayer is the
	 * one fading out. Starting at 2 means the restored track is prepared in mp2, and the first
	 * selectorplaySong call plays through playSong on mp.
	 */
	private int currentPlayer = 2;
	private int crossPlayer = 1;

	private SolviVanWidgetProvider mWidgetProvider = SolviVanWidgetProvider
			.getInstance();
	private SolviVanWidgetProvider2 mWidgetProvider2 = SolviVanWidgetProvider2.getInstance();
	private boolean isVibration = true;

	/**
	 * Filled by MDUtils.getSongInfo. Index 0 is reported as artist, 1 as album and 2 as track;
	 * index 3 is the key passed to MDUtils.getDBSongCover.
	 */
	private String[] currentSongInfo = { "", "", "", "", "" };

	private String VersionSDK = "3";
    /**
     * Replaced in onCreate by the widths of the widget and large album border drawables.
     */
    private int widgetCoverSize = 120;
    private int appCoverSize = 480;
    
    /**
     * True after the phone listener sees ringing or off-hook with no call pause pending, and false
     * again on idle; while true, a headset plug does not start playback.
     */
    private boolean isRazgovor = false;
    /**
     * Cleared by message 11, 1000 ms after onCreate. Until then a headset-plug event does not
     * start playback, which covers the sticky headset state that registerReceiver delivers at
     * once.
     */
    public  boolean isNowCreate = true;
    public  int widgetBackground = 0;
    private boolean isWdgBtnOpen = true;
    private boolean isWdgBtnStop = true;

	MyPhoneStateListener phoneListener = new MyPhoneStateListener();

	/**
	 * Receives the battery and headset broadcasts registered in onCreate; apart from the unplug
	 * pause, playback and alert work is posted to mMediaplayerHandler.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
				if (isBatteryCtrl) {
					// A plugged value of 0 means the device runs on battery, so nothing fires
					// while charging. For example, level 30 with scale 200 gives 100*30/200 = 15
					// percent. With batteryLevel 15 the action runs, and it runs again at 14, 13
					// and so on, since each new value differs from batteryCurrent.
					if (intent.getIntExtra("plugged", 0) == 0) {
						int lev = 100 * intent.getIntExtra("level", 0)
								/ intent.getIntExtra("scale", 100);
						if (lev != batteryCurrent) {
							batteryCurrent = lev;

							if (batteryCurrent <= batteryLevel) {
								// batteryAction 0 vibrates, 1 beeps, 2 does both and 3 pauses,
								// through handler messages 7, 8 and 4 after 10 ms; any other value
								// does nothing.
								switch (batteryAction) {
								case 0:
									mMediaplayerHandler.sendEmptyMessageDelayed(
											7, 10);// vibro
									break;
								case 1:
									mMediaplayerHandler.sendEmptyMessageDelayed(
											8, 10);// beep
									break;
								case 2:
									mMediaplayerHandler.sendEmptyMessageDelayed(
											7, 10);// vibro
									mMediaplayerHandler.sendEmptyMessageDelayed(
											8, 10);// beep
									break;
								case 3:
									mMediaplayerHandler.sendEmptyMessageDelayed(
											4, 10);// pause
									break;
								}
								abortBroadcast();
							}
						}
					}
				}

			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// State 0 means unplugged. The pause needs the isPauseWhenUnPlug setting, and
				// pauseMP does nothing if playback is already paused.
				if (intent.getExtras().getInt("state") == 0) {// OFF_PLUG
					if (MDUtils.SdCard()) {
						if (isPauseWhenUnPlug) {
							pauseMP();
							abortBroadcast();
						}
					}
				} else {// ON_PLUG
					if (MDUtils.SdCard()) {
						// Auto-start on plug is skipped while a call is ringing or off hook
						// (isRazgovor). Otherwise it takes a wake lock and starts playback after
						// 1000 ms (message 2, which restarts the progress ticks).
						if (isStartWhenPlug) {
							if (!isRazgovor) {
								if (!isNowCreate){
								wakeLock();
								mMediaplayerHandler.sendEmptyMessageDelayed(
										2, 1000);// play
								
								mMediaplayerHandler.removeMessages(9);
								mMediaplayerHandler.sendEmptyMessageDelayed(
										9, 500);
								abortBroadcast();
								
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Single handler for all timed work, bound to the main looper that constructs the service.
	 * Messages: 1 fade-in step, 2 play with fade-in, 3 wait then play, 4 pause, 5 crossfade step,
	 * 6 wake-lock release, 7 vibrate, 8 beep, 9 progress tick, 10 end process, 11 end of startup
	 * window.
	 */
	private Handler mMediaplayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// fade in
				mCurrentVolume += 0.01f;
				if (mCurrentVolume < 1.0f) {
					mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
				} else
					mCurrentVolume = 1.0f;
				mpSetVolume(currentPlayer,mCurrentVolume,mCurrentVolume);
				break;
			case 2:
				// Always fades in, whatever isFadein says.
				playMP(true);
				// Resumes after a call or on a plug: the progress loop ended while paused.
				mMediaplayerHandler.removeMessages(9);
				mMediaplayerHandler.sendEmptyMessageDelayed(9, 500);
				break;
			case 7:
				// pattern for alert
				long[] pattern = { 100, 300, 100, 600 }; // OFF/ON/OFF/ON...
				vbr.vibrate(pattern, -1);
				break;
			case 8:
				// Each beep uses its own player, which is released in its completion callback.
				MediaPlayer mNotify = MediaPlayer.create(
						getApplicationContext(), R.raw.beep);
				mNotify.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer beep) {
						beep.release();
					}
				});
				mNotify.start();
				break;
			case 4:
				pauseMP();
				break;
			case 5:// crossfade step
				// The step, applied every 100 ms, is 1/(crossTimingReal/100). With 7000 ms left it
				// is 1/70, so the old volume drops below 0 after about 71 steps, a little over 7
				// seconds. The old player is then stopped and the new one is set to full volume.
				isCrossProcess = true;
				mCrossVolume -= (1 / (crossTimingReal/100));
				mCurrentVolume += (1 / (crossTimingReal/100));
				
				if (mCrossVolume >= 0.0f) {
					mMediaplayerHandler.sendEmptyMessageDelayed(5, 100);
				} else {
					isCrossProcess = false;
					mCrossVolume = -0.0f;
					mCurrentVolume = 1.0f;
					if(crossPlayer==1)
						mp.stop();
					else
						mp2.stop();
				}
				// With crossTiming 500 no volume changes: the new track already started at full
				// volume, and the old one plays on until the steps end and it is stopped.
				// Otherwise isFadeOutPrev and isFadeInCurr choose which side ramps.
				if (crossTiming!=500){
					if (isFadeOutPrev)
						mpSetVolume(crossPlayer,mCrossVolume,mCrossVolume);
					if (isFadeInCurr)		
						mpSetVolume(currentPlayer,mCurrentVolume,mCurrentVolume);
				}
				break;
			case COMPLETE:
				// Polls every 100 ms until a tick has recorded a non-zero position, then resumes
				// with the isFadein setting.
				if (position_in_song > 0) {
					playMP(isFadein);
				} else
					mMediaplayerHandler.sendEmptyMessageDelayed(COMPLETE, 100);
				break;
			case 10:
				// Ends the whole process, not only the service.
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case 6:// release wake lock
				if (msWakeLock != null) {
					msWakeLock.release();
					msWakeLock = null;
				}
				break;

			case 9:// progress update
				// Holds the raw player position here; for cue tracks it is made relative to the
				// cue track further down.
				position_in_song = mpGetCurrentPosition();
			
				if (isCrossfade && !isCrossProcess) {
				
					// The crossfade starts once the remaining ms are at most crossTiming + 200;
					// with crossTiming 7000 that is 7200 ms or less. For a cue track with
					// cueStartPos 60000, cueDuration 180000 and position 235000, the remainder is
					// 180000 - 175000 = 5000 ms.
					int currpos = 0;
					boolean isCrossStart = false;
					if (isCue){
						currpos = cueDuration - (position_in_song - cueStartPos);
						isCrossStart = currpos <= (crossTiming + 200);
					} else {
						currpos = mpGetDuration() - position_in_song;
						isCrossStart = currpos <= (crossTiming + 200);	
					}
					
					boolean bStart = true;
					// With isCrossCueDisable set, cue tracks played without shuffle are not
					// crossfaded; the cue-end check below advances them instead.
					if (isCue && shuffleState == SHUFFLE_OFF && isCrossCueDisable){
						bStart = false;
					}
					if (isCrossStart && bStart) {
						// crossPlayer is captured before nextSong, because playing the next track
						// switches currentPlayer to the other player. Message 5 is scheduled only
						// if nextSong requested a play, so at the end of the list without repeat
						// nothing fades.
						crossPlayer = currentPlayer;
						crossTimingReal = currpos;
						mCrossVolume = 1.0f;
						if (nextSong(true)) {
							mMediaplayerHandler.sendEmptyMessageDelayed(5, 100);
						}
					}
				}
				
				if (isCue){
					// The cue end is checked only where the crossfade above leaves cue tracks
					// alone: crossfade off, or crossfade on with shuffle off and
					// isCrossCueDisable. Afterwards cueStartPos 60000 and a player position of
					// 61500 leave position_in_song at 1500.
					boolean bStart = true;
					if (isCrossfade) {
					     bStart = false;
					     if (shuffleState == SHUFFLE_OFF && isCrossCueDisable){
							bStart = true;
						}}
					if (position_in_song >= cueEndPos && bStart) {
						nextSong(false);
					}
					position_in_song = position_in_song - cueStartPos;

				}
				
				// The UI gets the cue-relative position; widgets hear PLAYBACK_PROCESS on every
				// tick.
				if (uiInterface > UI_CLOSE) {
					try {
						appService.setCurrentPos(position_in_song);
					} catch (RemoteException e) {
					}
				}
				notifyChangePos(PLAYBACK_PROCESS);

				// The progress loop re-arms itself only while the position keeps changing. One
				// unchanged tick (for example, while paused) ends it, and callers restart it with
				// message 9 when playback resumes or a new track starts.
				if (tmp_old_pos != position_in_song) {
					tmp_old_pos = position_in_song;
					mMediaplayerHandler.removeMessages(9);
					mMediaplayerHandler.sendEmptyMessageDelayed(
							9, 500);
				} else {
					tmp_old_pos = -1;
				}
				break;
			case 11:
				isNowCreate = false;
				break;
			}
		}
	};
	/**
	 * Position seen on the previous tick. A value of -1 makes the next tick count as changed, so
	 * that tick re-arms the loop.
	 */
	private int tmp_old_pos = -1;
	/** Tracks that failed to open in the current run of skips (see nextSong). */
	private int skippedInRow = 0;

	/**
	 * Binder handed out by onBind.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	/**
	 * currCoverPath is the folder of the last cover scan, with a trailing '/', and GetCover
	 * rescans only when it changes. cover_path is the chosen picture file, or empty.
	 */
	private String currCoverPath = "";
	private String cover_path="";
	
	/**
	 * Fills the cue fields for a cue playlist entry; the cue file path is its second ':'-separated
	 * field. If FillPlayList.ht_cue lacks the entry, FillPlayList.getAudioFileNameFromCue is run
	 * on that path first. FillPlayList.ht_cue2's value is then split on ';' into duration, start,
	 * end and an audio file name relative to the cue file's folder. On any failure the numbers
	 * stay 0 and cueFileName stays empty, while isCue remains true.
	 */
	private void getAudioFileNameFromCue(String cue_song) {
		isCue = true;
		cueFileName = "";
		cueDuration = 0;
		cueStartPos = 0;
		cueEndPos = 0;
		
		File ff = new File(cue_song.split(":")[1]);
		String ppath = ff.getParent()+"/";
		
			if (!FillPlayList.ht_cue.containsKey(cue_song)) {
				String cue_name = cue_song.split(":")[1];
				FillPlayList.getAudioFileNameFromCue(cue_name,true);
			}
			
			try {
					String[] tmp =FillPlayList.ht_cue2.get(cue_song).split(";");
					cueDuration = Integer.parseInt(tmp[0]);
					cueStartPos = Integer.parseInt(tmp[1]);
					cueEndPos = Integer.parseInt(tmp[2]);
					cueFileName = ppath + tmp[3];
					
			} catch (Exception ex) {
			}
			
	}

	/**
	 * Loads playlist entry song into mp, seeks to pos ms (counted from cueStartPos for cue
	 * entries), starts it and makes mp current. With fadein, the volume is ramped by message 1;
	 * with cross, the ramp is left to message 5. On success it updates position_in_playlist,
	 * metadata and cover, restarts the tick and notifies UI and widgets. res stays false when
	 * MDUtils.SdCard() is false or opening throws.
	 */
	private boolean playSong(int song, int pos, boolean fadein, boolean cross) {
		boolean res = false;

		if (MDUtils.SdCard()) {
			// currentPlayer switches here so the mp* helpers and the tick act on the new track;
			// the other player is not touched, which lets a crossfade keep it playing.
			mCurrentVolume = 1.0f;
			mp.setVolume(mCurrentVolume, mCurrentVolume);
			currentPlayer = 1;
			// The old track's last reading must not end the progress loop of the new one.
			tmp_old_pos = -1;
			// Cue entries are recognised by a case-insensitive "CUE" prefix.
			if (playlist.get(song).toUpperCase().startsWith("CUE")) {
				getAudioFileNameFromCue(playlist.get(song));
			
				try {
					// The track starts silent only when a ramp will raise it: a fade-in or
					// crossfade with crossTiming other than 500 and isFadeInCurr set.
					if ((fadein || cross) && (crossTiming!=500) && isFadeInCurr) {
						mCurrentVolume = 0f;
						mp.setVolume(mCurrentVolume, mCurrentVolume);
					}
					mp.reset();
					mp.setDataSource(cueFileName);
					mp.prepare();
					// pos is relative to the cue track, so it is added to cueStartPos; pos 0
					// starts at cueStartPos itself.
					if (pos == 0) {
						mp.seekTo(cueStartPos);
					} else
						mp.seekTo(cueStartPos + pos);
					mp.start();
					if ((!cross) && fadein)
						mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
					res = true;
					position_in_playlist = song;
					isFirstSong = false;
					currentSongInfo = MDUtils.getSongInfo(playlist
							.get(position_in_playlist));
					GetCover();
					notifyChange(PLAYSTATE_CHANGED);
					mMediaplayerHandler.removeMessages(9);
					mMediaplayerHandler.sendEmptyMessageDelayed(
							9, 500);
					// With crossfade on, the tick starts the next track before this player
					// finishes, so its completion is ignored.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer sPlayer) {
							if (!isCrossfade)
								nextSong(false);
						}
					});
				} catch (IOException ex) {
					// A track that cannot be opened is skipped. Several bad files in a row are
					// skipped one after another until one plays or the list ends; with repeat,
					// until as many have failed as the list holds.
					skippedInRow++;
					if (!isCrossfade)
						nextSong(false);
					skippedInRow--;
				}
			} else {
				isCue = false;
				try {
					
					if ((fadein || cross) && (crossTiming!=500) && isFadeInCurr) {
						mCurrentVolume = 0f;
						mp.setVolume(mCurrentVolume, mCurrentVolume);
					}
					mp.reset();
					mp.setDataSource(playlist.get(song));
					mp.prepare();
					mp.seekTo(pos);
					mp.start();
					if ((!cross) && fadein)
						mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
					res = true;
					position_in_playlist = song;
					isFirstSong = false;
					currentSongInfo = MDUtils.getSongInfo(playlist
							.get(position_in_playlist));
					GetCover();
					notifyChange(PLAYSTATE_CHANGED);
					mMediaplayerHandler.removeMessages(9);
					mMediaplayerHandler.sendEmptyMessageDelayed(
							9, 500);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer sPlayer) {
							if (!isCrossfade)
								nextSong(false);
						}
					});

				} catch (IOException ex) {
					skippedInRow++;
					if (!isCrossfade)
						nextSong(false);
					skippedInRow--;
				}

			}
			// showNotifPlay runs whether or not this track opened.
			showNotifPlay();
			if (res) {
				setUICurrentDuration();
				callBackUI(true, true, PLAYER_STATE_PLAYED);
			}
		}
		return res;
	}
	
/**
 * Same steps as playSong, with mp2 and currentPlayer 2; the two bodies are kept identical apart
 * from the player.
 */
private boolean playSong2(int song, int pos, boolean fadein, boolean cross) {
	boolean res = false;

	if (MDUtils.SdCard()) {
		mCurrentVolume = 1.0f;
		mp2.setVolume(mCurrentVolume, mCurrentVolume);
		currentPlayer = 2;
		tmp_old_pos = -1;
		if (playlist.get(song).toUpperCase().startsWith("CUE")) {
			getAudioFileNameFromCue(playlist.get(song));
		
			try {
				if ((fadein || cross) && (crossTiming!=500) && isFadeInCurr) {
					mCurrentVolume = 0f;
					mp2.setVolume(mCurrentVolume, mCurrentVolume);
				}
				mp2.reset();
				mp2.setDataSource(cueFileName);
				mp2.prepare();
				if (pos == 0) {
					mp2.seekTo(cueStartPos);
				} else
					mp2.seekTo(cueStartPos + pos);
				mp2.start();
				if ((!cross) && fadein)
					mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
				res = true;
				position_in_playlist = song;
				isFirstSong = false;
				currentSongInfo = MDUtils.getSongInfo(playlist
						.get(position_in_playlist));
				GetCover();
				notifyChange(PLAYSTATE_CHANGED);
				mMediaplayerHandler.removeMessages(9);
				mMediaplayerHandler.sendEmptyMessageDelayed(
						9, 500);
				mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer sPlayer) {
						if (!isCrossfade)
							nextSong(false);
					}
				});
			} catch (IOException ex) {
				skippedInRow++;
				if (!isCrossfade)
					nextSong(false);
				skippedInRow--;
			}
		} else {
			isCue = false;
			try {
				
				if ((fadein || cross) && (crossTiming!=500) && isFadeInCurr) {
					mCurrentVolume = 0f;
					mp2.setVolume(mCurrentVolume, mCurrentVolume);
				}
				mp2.reset();
				mp2.setDataSource(playlist.get(song));
				mp2.prepare();
				mp2.seekTo(pos);
				mp2.start();
				if ((!cross) && fadein)
					mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
				res = true;
				position_in_playlist = song;
				isFirstSong = false;
				currentSongInfo = MDUtils.getSongInfo(playlist
						.get(position_in_playlist));
				GetCover();
				notifyChange(PLAYSTATE_CHANGED);
				mMediaplayerHandler.removeMessages(9);
				mMediaplayerHandler.sendEmptyMessageDelayed(
						9, 500);
				mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer sPlayer) {
						if (!isCrossfade)
							nextSong(false);
					}
				});

			} catch (IOException ex) {
				skippedInRow++;
				if (!isCrossfade)
					nextSong(false);
				skippedInRow--;
			}

		}
		showNotifPlay();
		if (res) {
			setUICurrentDuration();
			callBackUI(true, true, PLAYER_STATE_PLAYED);
		}
	}
	return res;
}

	/**
	 * Plays the next entry through selectorplaySong and passes cross, so a crossfade keeps the old
	 * player running. It returns true when a play was requested, not whether the track opened. For
	 * example, with 5 entries and index 4 the index becomes 5 and is put back to 4; with repeat
	 * and fewer than 5 skips in a row, play restarts at 0. When MDUtils.SdCard() is false, both
	 * players are replaced and isFirstSong is set, so the next playMP loads the track again.
	 */
	private boolean nextSong(boolean cross) {
		boolean res = false;
		if (MDUtils.SdCard()) {
			wakeLock();
			// At the end of the list the index stays on the last track unless repeat wraps it to
			// 0 (not once as many tracks have failed to open in a row as the list holds). If
			// nothing is playing then, the UI and notification switch to paused and the wake
			// lock is released.
			position_in_playlist++;
			if (position_in_playlist >= playlist.size()) {
				position_in_playlist--;
				if (repeatState == REPEAT_ON && skippedInRow < playlist.size()) {
					position_in_playlist = 0;
					selectorplaySong(position_in_playlist, 0, isFadein, cross);
					res = true;
				} else {
					if (!mpIsPlaying()) {
						callBackUI(false, true, PLAYER_STATE_PAUSED);
						showNotifPause();
						unWakeLock();
					}
				}
			} else {
				selectorplaySong(position_in_playlist, 0, isFadein, cross);
				res = true;
			}
		} else {
			mp.release();
			mp2.release();
			mp = new MediaPlayer();
			mp2 = new MediaPlayer();
			isFirstSong = true;
		}
		return res;
	}

	/**
	 * Does nothing at index 0 and returns false; otherwise it plays the previous entry from its
	 * start with the isFadein setting.
	 */
	private boolean prevSong() {
		boolean res = false;
		if (position_in_playlist >= 1) {
			wakeLock();
			position_in_playlist--;
			
			selectorplaySong(position_in_playlist, 0, isFadein, false);
			res = true;
		}
		return res;
	}

	/**
	 * Resumes the prepared current player when a track has been loaded in this run. Otherwise,
	 * while isFirstSong is set, it loads position_in_playlist at position_in_song through
	 * selectorplaySong and returns false even if that plays. Does nothing while already playing.
	 */
	private boolean playMP(boolean fadein) {
		boolean res = false;
		if (MDUtils.SdCard()) {
			if (!mpIsPlaying()) {
				if (!isFirstSong) {
					if (fadein) {
						mCurrentVolume = 0f;
						mpSetVolume(currentPlayer,mCurrentVolume, mCurrentVolume);
					}
					mpStart();
					if (fadein)
						mMediaplayerHandler.sendEmptyMessageDelayed(1, 10);
					showNotifPlay();
					callBackUI(false, true, PLAYER_STATE_PLAYED);
					res = true;
					send_Resume_SLS();
				} else {
					selectorplaySong(position_in_playlist, position_in_song, isFadein, false);
				}
			}
		}
		return res;
	}

	
	/**
	 * Has no effect unless the current player is playing. A pause also saves the ini state and
	 * schedules wake-lock release.
	 */
	private void pauseMP() {
		if (mpIsPlaying()) {
			mpPause();
			unWakeLock();
			callBackUI(false, true, PLAYER_STATE_PAUSED);
			send_Pause_SLS();
			writeIniService();
		}
	}

	/**
	 * info sends the song index, only for a non-empty playlist; state sends st with the index.
	 * Remote failures are ignored.
	 */
	private void callBackUI(boolean info, boolean state, int st) {
		if (uiInterface > UI_CLOSE) {
			if (state) {
				try {
					appService.setPlayerState(st, position_in_playlist);
				} catch (RemoteException e) {
				}
			}
			if (info) {
				if (playlist.size() > 0) {
					try {
						appService.setSongInfo(position_in_playlist);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}

	/**
	 * A partial wake lock keeps the CPU running with the screen off; a second call while one is
	 * held does nothing.
	 */
	private void wakeLock() {
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (msWakeLock == null) {
			msWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					this.getClass().getName());
			msWakeLock.acquire();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Common objects
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		VersionSDK = Build.VERSION.SDK;

		// Read preferences
		settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		isCrossfade = settings.getBoolean(
				getString(R.string.pref_crossfade_enable), false);
		if (isCrossfade) {
			// seconds to milliseconds
			crossTiming = Float.parseFloat(settings
					.getString(getString(R.string.pref_crossfade_timing), "7")) * 1000;
			isCrossCueDisable = settings.getBoolean(getString(R.string.pref_cross_disable_cue),
					true);
		}
		isFadein = settings.getBoolean(getString(R.string.pref_fadein), false);
		isStBarIcon = settings.getBoolean(
				getString(R.string.pref_status_bar_icon), false);
		isStartWhenPlug = settings.getBoolean(
				getString(R.string.pref_start_when_plug), false);
		isPauseWhenUnPlug = settings.getBoolean(
				getString(R.string.pref_pause_when_unplug), false);
		isCapture = settings.getBoolean(
				getString(R.string.pref_capture_media_btn), true);
		isScrobbleSLS = settings.getBoolean(
				getString(R.string.pref_scrobbler_sls), false);
		isFadeInCurr = settings.getBoolean(
				getString(R.string.pref_cross_fadein_curr), true);
		isFadeOutPrev = settings.getBoolean(
				getString(R.string.pref_cross_fadeout_prev), true);
		widgetBackground = Integer.parseInt(settings.getString(getString(R.string.pref_wdg_background), "0"));
		notifyChange(BACKGROUND_CHANGED);
		isWdgBtnOpen = settings.getBoolean(getString(R.string.pref_wdg_btn_open), true);
		isWdgBtnStop = settings.getBoolean(getString(R.string.pref_wdg_btn_stop), true);
		notifyChange(BUTTONS_CHANGED);
		isVibration = settings.getBoolean(getString(R.string.pref_vibration), true);
		setBatteryControl(settings.getBoolean(getString(R.string.pref_battery_level), false),
				Integer.parseInt(settings.getString(getString(R.string.pref_min_level), "15")),
				Integer.parseInt(settings.getString(getString(R.string.pref_min_action), "2")));

		MDUtils.mContext = getApplicationContext();
		MDUtils.VersionSDK = VersionSDK;

		// First init
		MDUtils.createProgramDir();
		MDUtils.createProgramFile(getApplicationContext(), "SolviVan", "SolviVanService");
		MDUtils.createProgramFile(getApplicationContext(), "SolviVan", "SolviVanList.m3u");
		readProgramIni("SolviVanService");

		// Register for receiving intents.
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		commandFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mIntentReceiver, commandFilter);
		
		TelephonyManager telephonyManager = ((TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE));
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// PlListOriginal is the list last saved by playStoredPl; MDUtils.buildShuffOrig combines
		// it with the current list into Shuff_orig.
		ArrayList<String> arr_tmp = MDUtils.readLastList(this,"SolviVan","PlListOriginal");
		playlist = MDUtils.readLastList(this,"SolviVan","SolviVanList.m3u");
		Shuff_orig = MDUtils.buildShuffOrig(arr_tmp,playlist,"1",new int[] {-1});
		arr_tmp.clear();
		if (playlist.size() > 0) {
			try {
				// A saved index past the end, for example 7 in a 5-entry list, restarts at entry
				// 0, position 0.
				if (position_in_playlist > playlist.size() -1) {
					position_in_playlist = 0;
					position_in_song = 0;
				}
				// mp2 is the current player at startup (currentPlayer = 2), so position and
				// duration queries read the restored track before anything plays.
				// A cue entry is a slice of its audio file, from cueStartPos.
				String song = playlist.get(position_in_playlist);
				if (song.toUpperCase().startsWith("CUE")) {
					getAudioFileNameFromCue(song);
					song = cueFileName;
				}
				mp2.setDataSource(song);
				mp2.prepare();
				mp2.seekTo(cueStartPos + position_in_song);

				currentSongInfo = MDUtils.getSongInfo(playlist
						.get(position_in_playlist));
				GetCover();                
			} catch (IOException ex) {

			}
		}
		// The cover sizes follow the border drawables, so getWdgCover output matches the widget
		// frame.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.album_border_widget);
		widgetCoverSize = bm.getWidth();
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.album_border_large);
		appCoverSize = bm.getWidth();
		
		// Ends the startup window that blocks auto-start on headset plug.
		mMediaplayerHandler.sendEmptyMessageDelayed(11, 1000);
		// The pause notification appears only when isStBarIcon is set.
		showNotifPause();
		// The widgets show the restored track.
		notifyChange(META_CHANGED);
	}//on create service

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (MDUtils.SdCard()) {
		if (playlist.size() > 0) {
			if (SERVICECMD.equals(intent.getAction())) {
				String cmd = intent.getStringExtra(CMDNAME);
				if (CMDNEXT.equals(cmd)) {
					nextSong(false);
				} else if (CMDPREVIOUS.equals(cmd)) {
					prevSong();
				} else if (CMDSTOP.equals(cmd)) {
					stop();
				} else if (CMDPLAYPAUSE.equals(cmd) || HEADSETHOOK.equals(cmd)) {
					playPause();
				}
			}else if (CMDOPENPL.equals(intent.getAction())) {
				String pl_name = intent.getStringExtra(CMDNAME);
				playStoredPl(pl_name);
			}else if (CMDNEXT.equals(intent.getAction())) {
				Vibration();
				nextSong(false);
			} else if (CMDPLAYPAUSE.equals(intent.getAction())) {
				Vibration();
				playPause();
			} else if (CMDSTOP.equals(intent.getAction())) {
				Vibration();
				stop();
			} else if (CMDPREVIOUS.equals(intent.getAction())) {
				Vibration();
				prevSong();
			}else if (CMDPICKPL.equals(intent.getAction())) {
				Vibration();
				startPickPl();
			} else if (intent.getAction() == null) {
				// a start without a command (a widget placed, the app binding) redraws the widgets
				notifyChange(META_CHANGED);
			}
		}
		}
		else{
			notifyChange(META_CHANGED);
		}
	}//onstart

	@Override
	public void onDestroy() {
		// Queued ticks, fades and plays would reach the released players.
		mMediaplayerHandler.removeCallbacksAndMessages(null);
		hideNotification();
		mp.release();
		mp = null;
		mp2.release();
		mp2 = null;

		TelephonyManager telephonyManager = ((TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Stops call-state callbacks, which would otherwise call pauseMP and post messages on the
		// destroyed service.
		telephonyManager
				.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		unregisterReceiver(mIntentReceiver);
		if (msWakeLock != null) {
			msWakeLock.release();
			msWakeLock = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Replaces the service's single notification (id R.string.service_started) with one that shows
	 * artist as title and track as text and that the user cannot clear; tapping it opens the
	 * SolviVan activity.
	 */
	private void showNotifPlay() {
		if (MDUtils.SdCard()) {
			nm.cancel(R.string.service_started);
			
			CharSequence text = currentSongInfo[2];

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, SolviVan.class), 0);
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.notif_play).setTicker(text)
					.setContentTitle(currentSongInfo[0]).setContentText(text)
					.setContentIntent(contentIntent).build();
			notification.flags = Notification.FLAG_NO_CLEAR;
			nm.notify(R.string.service_started, notification);
			
		}

	}

	/**
	 * Cancels the play notification and, only if isStBarIcon is set, posts a pause notification
	 * under the same id.
	 */
	private void showNotifPause() {
		if (MDUtils.SdCard()) {
			nm.cancel(R.string.service_started);

			if (isStBarIcon) {
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, SolviVan.class), 0);
				Notification notification = new Notification.Builder(this)
						.setSmallIcon(R.drawable.notif_pause).setTicker("")
						.setContentTitle("MD Music").setContentText("")
						.setContentIntent(contentIntent).build();
				notification.flags = Notification.FLAG_NO_CLEAR;
				nm.notify(R.string.service_started, notification);
			}
		}
	}

	private void hideNotification() {
		nm.cancel(R.string.service_started);
	}

	/**
	 * A 3 ms pulse as feedback for widget buttons, when enabled.
	 */
	private void Vibration() {
		if (isVibration)
			vbr.vibrate(3);
	}

	/**
	 * Asks only the current player; any exception counts as not playing.
	 */
	private boolean mpIsPlaying() {
		boolean res = false;
		 try{
        if (currentPlayer == 1){
		if (mp.isPlaying())
			res = true;
        }
        if (currentPlayer == 2){
			if (mp2.isPlaying())
				res = true;
	        }
		 } catch (Exception ex) {
		 }
		return res;
	}

	/**
	 * Returns 0 for an empty playlist without touching the players. The value is the raw file
	 * position, which for cue tracks includes cueStartPos.
	 */
	private int mpGetCurrentPosition() {
		int res = 0;
		if (playlist.size() > 0) {
			if (currentPlayer == 1){
				res = mp.getCurrentPosition();
			}
			else
				res = mp2.getCurrentPosition();
		}
		
		return res;
	}

	/**
	 * pl picks the player directly, not through currentPlayer, so crossfade steps can set both
	 * players; other values are ignored.
	 */
	private void mpSetVolume(int pl,float lv,float rv) {
		switch (pl) {
		case 1:
			mp.setVolume(lv,rv);
			break;
		case 2:
			mp2.setVolume(lv,rv);
			break;
		}
		
	}

	private void mpSeekTo(int pos) {
		if (playlist.size() > 0) {
			if (currentPlayer == 1)
				mp.seekTo(pos);
			else
				mp2.seekTo(pos);
		}
	}

	/**
	 * Returns 0 for an empty playlist; for cue entries this is the whole file length, so the cue
	 * code uses cueDuration instead.
	 */
	private int mpGetDuration() {
		int res = 0;
		if (playlist.size() > 0) {
			if (currentPlayer == 1)
				res = mp.getDuration();
			else
				res = mp2.getDuration();
		}
		return res;
	}

	/**
	 * Exceptions from start are swallowed; PLAYSTATE_CHANGED is sent only when start did not
	 * throw.
	 */
	private void mpStart() {
		try{
		if (currentPlayer == 1)
			mp.start();
		else
			mp2.start();
		notifyChange(PLAYSTATE_CHANGED);
		} catch (Exception ex) {}
	}

	/**
	 * Stopping the current player also cancels pending crossfade steps.
	 */
	private void mpStop() {
		try {
			if (currentPlayer == 1)
				mp.stop();
			else
				mp2.stop();
			 if (isCrossfade){
				 isCrossProcess = false;
				 mMediaplayerHandler.removeMessages(5);
			 }
			notifyChange(PLAYSTATE_CHANGED);
		} catch (Exception ex) {
		}
	}

	private void mpPause() {
		try {
			if (currentPlayer == 1)
				mp.pause();
			else
				mp2.pause();
			notifyChange(PLAYSTATE_CHANGED);
		} catch (Exception ex) {
		}
		showNotifPause();
	}

	/**
	 * Central play path. Except during a crossfade the current player is stopped first, then the
	 * track goes to the other player: currentPlayer 2 uses playSong on mp, 1 uses playSong2 on
	 * mp2. After a successful start the scrobble broadcast reports a start for pos 0 and a resume
	 * otherwise.
	 */
	private boolean selectorplaySong(int song, int pos, boolean fade, boolean cross ) {
		boolean res = false;

		if (!cross)
			mpStop();
		if (currentPlayer == 2)
			res = playSong(song, pos, fade, cross);
		else
			res = playSong2(song, pos, fade, cross);

		if (res) {
			if (pos == 0)
				send_Start_SLS();
			else
				send_Resume_SLS();

		}
		return res;
	}

	/**
	 * Makes a stored list named name the active playlist. It pauses, saves the stored list as
	 * PlListOriginal and passes it with the current playlist to MDUtils.getShuffleList for
	 * Shuff_orig. It then records the name in the SolviVanUI file, saves playlist as
	 * SolviVanList.m3u, tells the UI and plays from entry 0. A stored list with no entries changes
	 * nothing.
	 */
	private void playStoredPl(String name){
		ArrayList<String> tmp_list = MDUtils.readLastList(this,"MDPlayList",name);
			if (tmp_list.size()>0){
				pauseMP();
				MDUtils.writeLastList(this,"SolviVan","PlListOriginal",tmp_list);
				Shuff_orig = MDUtils.getShuffleList(-1,shuffleState,tmp_list,playlist,new int[2]);
				tmp_list = MDUtils.readLastList(this,"SolviVan","SolviVanUI");
				for (int i = tmp_list.size()-1; i >= 0; i--) {
					// Only the last INI_CURRENT_PL_FILENAME line of the UI file is replaced.
					if (tmp_list.get(i).startsWith(INI_CURRENT_PL_FILENAME+"=")){
						tmp_list.set(i, INI_CURRENT_PL_FILENAME+"="+name);
						break;
					}
				}
				MDUtils.writeLastList(this,"SolviVan","SolviVanUI",tmp_list);
				MDUtils.writeLastList(this,"SolviVan","SolviVanList.m3u",playlist);
				if (uiInterface > UI_CLOSE) {
					try {
						appService.reInitPl(name);
					} catch (RemoteException e){
					}
				}
				position_in_playlist = 0;
				position_in_song = 0;
				playFile(position_in_playlist, position_in_song);
				tmp_list.clear();
			}
	}

	 /**
	  * Each line is key=value with a numeric key, applied by setSettings; "5=3", for example, sets
	  * position_in_playlist to 3. A line without a value or with a non-numeric key throws, which
	  * ends the read at that line and shows a toast; earlier lines stay applied.
	  */
	 private void readProgramIni(String iniFile) {
		if (MDUtils.SdCard()) {
			try (FileInputStream fstream = new FileInputStream("/sdcard/SolviVan/"+iniFile)) {
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String tmpStr;
				while ((tmpStr = br.readLine()) != null) {
					String[] line = tmpStr.split("=");
					setSettings(line[0],line[1]);
				}
						in.close();
				} catch (Exception e) {
				Toast.makeText(this,"read SolviVanUI error", Toast.LENGTH_SHORT).show();
			}
		} else notifyChange(META_CHANGED);
	}

	 /**
	  * Keys other than the four handled ones are parsed and ignored.
	  */
	 private void setSettings(String key,String val) {
		int k = Integer.parseInt(key);
				switch (k) {
				case INI_CURRENT_SONG:
					position_in_playlist = Integer.parseInt(val);
					break;
				case INI_CURRENT_POS:
					position_in_song = Integer.parseInt(val);
					break;
				case INI_SHUFFLE_STATE:
					shuffleState = Integer.parseInt(val);
					break;
				case INI_REPEAT_STATE:
					repeatState = Integer.parseInt(val);
					break;
				}
	}
	/**
	 * Rewrites the whole file with four lines, keys 5, 6, 8 and 10. position_in_song is the tick's
	 * value, relative to cueStartPos for cue tracks, which matches the cueStartPos +
	 * position_in_song seek in onCreate.
	 */
	private void writeIniService() {
		if (MDUtils.SdCard()) {
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new FileWriter("/sdcard/SolviVan/SolviVanService"));
				
				out.write(INI_CURRENT_SONG+"=" + position_in_playlist);
				out.newLine();
				out.write(INI_CURRENT_POS+"=" + position_in_song);
				out.newLine();
				
				out.write(INI_SHUFFLE_STATE+"=" + shuffleState);
				out.newLine();
				out.write(INI_REPEAT_STATE+"=" + repeatState);
			} catch (FileNotFoundException fnfe) {
				Toast.makeText(this, "write: FileNotFoundException",Toast.LENGTH_SHORT).show();
			} catch (IOException ioe) {
				Toast.makeText(this, "write: IOException", Toast.LENGTH_SHORT).show();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		} else notifyChange(META_CHANGED);
	}

	/**
	 * Sends to both widget providers: BACKGROUND_CHANGED carries widgetBackground, BUTTONS_CHANGED
	 * carries the open and stop button flags, and any other name carries -1 and null.
	 */
	private void notifyChange(String what) {
		 if (what.equals(BACKGROUND_CHANGED))
		 {
			 mWidgetProvider.notifyChange(SolviVanService.this,
						what, widgetBackground,null);
			 mWidgetProvider2.notifyChange(SolviVanService.this,
						what, widgetBackground,null);
		 }	 
		 else if (what.equals(BUTTONS_CHANGED))
		 {
			 mWidgetProvider.notifyChange(SolviVanService.this,
						what, -1,new boolean[]{isWdgBtnOpen,isWdgBtnStop});
			 mWidgetProvider2.notifyChange(SolviVanService.this,
						what, -1,new boolean[]{isWdgBtnOpen,isWdgBtnStop});
		 }
		 else
		 {	 
			 mWidgetProvider.notifyChange(SolviVanService.this,
					what, -1,null);
		 
			 mWidgetProvider2.notifyChange(SolviVanService.this,
						what, -1,null);
		 }
	}
	
	/**
	 * Only the second widget provider gets per-tick position updates.
	 */
	private void notifyChangePos(String what) {		
		        mWidgetProvider2.notifyChange(SolviVanService.this,
					what, -1,null);
	}

	/**
	 * Copies both lists into the existing ones, so the caller's list objects are not kept; only
	 * the playlist is saved to disk, and position_in_playlist is left as it was.
	 */
	public void addPlaylist(List<String> list,List<String> shuff_orig){
		    	playlist.clear();
		    	Shuff_orig.clear();
		    	playlist.addAll(list);
		    	Shuff_orig.addAll(shuff_orig);
		    	MDUtils.writeLastList(this,"SolviVan","SolviVanList.m3u",playlist);
    }
	
	
	/**
	 * Plays entry song from pos ms with the isFadein setting, stopping the current player first.
	 */
	public void playFile(int song, int pos) {
			selectorplaySong(song, pos,isFadein,false);
	}

	/**
	 * A paused player with a position above 0 resumes. At position 0 (nothing prepared, or stopped
	 * at the file start) the track is reloaded from position_in_song. The wake lock is taken
	 * before either path.
	 */
	public void playPause() {
			if (mpIsPlaying()) {
				pauseMP();
				
			} else {
				wakeLock();
				if (mpGetCurrentPosition() > 0) {
					mMediaplayerHandler.removeMessages(9);
					mMediaplayerHandler.sendEmptyMessageDelayed(9,
							500);
					playMP(isFadein);
				} else
					selectorplaySong(position_in_playlist, position_in_song,isFadein,false);
			}
	}

	/**
	 * Pauses and rewinds to the track start without unloading, so a later playPause plays from the
	 * beginning; for cue tracks the start is cueStartPos. Zeroing position_in_song before pauseMP
	 * makes the ini saved there record position 0.
	 */
	public void stop() {
			position_in_song = 0;
			pauseMP();
			if (!isCue)
				mpSeekTo(0);
			else
				mpSeekTo(cueStartPos);
	}

	/**
	 * Sets the index only, with nothing loaded or played; for cue entries the cue fields are
	 * refreshed.
	 */
	public void setCurrSong(int song) {
		position_in_playlist = song;
		if (playlist.size() > 0)
		if (playlist.get(song).startsWith("CUE"))
			getAudioFileNameFromCue(playlist.get(song));
	}
	
	/**
	 * pos is relative to the track; for example, cueStartPos 60000 and pos 1500 seek the file to
	 * 61500.
	 */
	public void seekTo(int pos) {
		if (!isCue)
			mpSeekTo(pos);
		else
			mpSeekTo(cueStartPos + pos);
	}

	/**
	 * Called when the UI attaches or detaches. On attach it pushes state, song, duration and
	 * position, and restarts the tick if playing, because the tick may have stopped while no UI
	 * listened.
	 */
	public void isUI(int state) {
		uiInterface = state;
		if (uiInterface > UI_CLOSE) {
			try {
				if (mpIsPlaying()) {
					callBackUI(true, true, PLAYER_STATE_PLAYED);
					mMediaplayerHandler.removeMessages(9);
					mMediaplayerHandler.sendEmptyMessageDelayed(9,
							500);
				} else
					callBackUI(true, true, PLAYER_STATE_PAUSED);
			} catch (Exception ex) {
			}
			setUICurrentDuration();
			setUICurrentPosition();
		}
	}

	/**
	 * For cue tracks the cue length is reported rather than the whole file's.
	 */
	private void setUICurrentDuration() {
		if (uiInterface > UI_CLOSE) {
			try {
				if (!isCue)
					appService.setCurrentDuration(mpGetDuration());
				else
					appService.setCurrentDuration(cueDuration);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * The cue position is made relative to cueStartPos, as the tick does.
	 */
	private void setUICurrentPosition() {
		if (uiInterface > UI_CLOSE) {
			try {
				if (!isCue)
					appService.setCurrentPos(mpGetCurrentPosition());
				else
					appService.setCurrentPos(mpGetCurrentPosition() - cueStartPos);
			} catch (RemoteException e) {
			}
		}
	}

	public void setCallback(IBinder binder) {
		appService = IMyCallBackService.Stub.asInterface(binder);
	}

	public void setPauseWhenUnPlugState(boolean state) {
		isPauseWhenUnPlug = state;
	}

	public void setCaptureBtnState(boolean state) {
		isCapture = state;
	}

	public void setStartWhenPlugState(boolean state) {
		isStartWhenPlug = state;
	}

	public void setStatusBarIconState(boolean state) {
		isStBarIcon = state;
	}

	public void setVibrateState(boolean state) {
		isVibration = state;
		writeIniService();
	}

	public void setScrobSLSState(boolean state) {
		isScrobbleSLS = state;
	}

	public void setFadeinState(boolean state) {
		isFadein = state;
	}

	public void setRepeatState(int state) {
		repeatState = state;
	}

	public void setShuffleState(int state) {
		shuffleState = state;
	}

	/**
	 * interval in ms pauses once after that delay; -1 only cancels. Removing message 4 also drops
	 * a pause queued by the battery receiver.
	 */
	public void sleepTimer(int interval) {
		mMediaplayerHandler.removeMessages(4);
		if (interval != -1)
			mMediaplayerHandler.sendEmptyMessageDelayed(4, interval);
	}

	/**
	 * minAction uses the receiver's codes 0 to 3.
	 */
	public void setBatteryControl(boolean isBattery, int minLevel, int minAction) {
		isBatteryCtrl = isBattery;
		batteryLevel = minLevel;
		batteryAction = minAction;
	}

	/**
	 * args is [enabled, isCrossCueDisable, isFadeInCurr, isFadeOutPrev]; the last three and timing
	 * are taken only when enabling, and disabling leaves the old values. timing is in seconds: 5
	 * gives 5000 ms, and 0 gives 500 ms, the value at which tracks overlap without volume ramps.
	 */
	public void setCrossfadeControl(boolean[] args, float timing) {
		isCrossfade = args[0];
		if (isCrossfade){
			isCrossCueDisable = args[1];
			isFadeInCurr = args[2];
			isFadeOutPrev = args[3];
			if (timing != 0)
			crossTiming = timing*1000;
			else
				crossTiming = 500;
		}
	}

	/**
	 * Saves state, then releases the wake lock 100 ms later through message 6.
	 */
	public void unWakeLock() {
		writeIniService();
		mMediaplayerHandler.sendEmptyMessageDelayed(6, 100);
	}

	public int getRepeatState() {
		return repeatState;
	}

	public int getShuffleState() {
		return shuffleState;
	}
	
	public String getTrackName() {
		return currentSongInfo[2];
	}

	public String getArtistName() {
		return currentSongInfo[0];
	}

	public String getAlbumName() {
		return currentSongInfo[1];
	}

	public Bitmap getCover() {
		return currCover;
	}
	
	/**
	 * Scaled copy at the widget border size; null when there is no cover.
	 */
	public Bitmap getWdgCover() {
		return reSizeBM(currCover,widgetCoverSize,widgetCoverSize);
	}

	/**
	 * Formats the last tick's position, so it can lag the player by up to one tick interval.
	 */
	public String getCurrPos()
	{
		return MDUtils.getSongTime(position_in_song);
	}
	
	public String getCurrDur()
	{
		if (isCue)
			return MDUtils.getSongTime(cueDuration);
		else
			return MDUtils.getSongTime(mpGetDuration());
	}
	
	/**
	 * With shuffle off, index 2 of 10 gives "3 / 10". With shuffle on and Shuff_orig[2] = "6" it
	 * gives "7(3) / 10", and with an empty Shuff_orig "(3) / 10".
	 */
	public String getNumCurrMax(){
		String res = "";
		if (shuffleState == SHUFFLE_OFF)
		res = (position_in_playlist+1)+" / "+playlist.size();
	    else
	    	if (Shuff_orig.size()>0)
		res = (Integer.parseInt(Shuff_orig.get(position_in_playlist))+1) + "(" + (position_in_playlist + 1) + ") / " + playlist.size();
		else
	    res = "(" + (position_in_playlist + 1) + ") / " + playlist.size();
		return res;
	}

	public boolean isPlaying() {
		return mpIsPlaying();
	}

/**
 * FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start into.
 */
public void startPickPl(){				
		Intent i = new Intent(this, Act_pick_pl.class);				
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		startActivity(i);		
		}

public void setWdgBackground(int color) {
	widgetBackground = color;
	notifyChange(BACKGROUND_CHANGED);
}

public void setWdgButtons(boolean[] btns) {
	isWdgBtnOpen = btns[0];
	isWdgBtnStop = btns[1];
	notifyChange(BUTTONS_CHANGED);
}

	
/**
 * Picks a cover for the current track. It rescans the track's folder only when that folder differs
 * from the last one, and falls back to MDUtils.getDBSongCover when no picture was chosen. If that
 * returns true, it decodes /sdcard/SolviVan/currcover.png.
 */
private void GetCover() {
	Boolean getBM = false;
	String tmp_path = playlist.get(position_in_playlist);
	if (playlist.get(position_in_playlist).toUpperCase().startsWith("CUE")) {
		tmp_path = cueFileName;
	}
	File f = new File(tmp_path);
	// If the track file does not exist, neither the folder nor the database is consulted, and
	// currCover stays as it was.
	if (f.exists()){
	tmp_path = f.getParent()+"/";
	if (!currCoverPath.equals(tmp_path)) {
		currCoverPath = tmp_path;
		cover_path = "";
		File dir = new File(currCoverPath);
		File[] files = dir.listFiles();
		int count = files.length - 1;
		Hashtable<String, String> tmpCovers = new Hashtable<String, String>();
		// Runs from the last entry to the first, so among pictures without a preferred name the
		// lowest-index one in listFiles is kept; names are stored uppercased so the lookups below
		// ignore case.
		for (int i = count; i >= 0; i--) {
			if (files[i].isFile()) {
				if (FillPlayList.isPictureFile(files[i].getPath())) {
					cover_path = files[i].getPath();
					tmpCovers.put(files[i].getName().toUpperCase(),files[i].getPath());
				}
			}
		}
		// preferred names override any other picture in the folder
		if (tmpCovers.size()>0){
		// Each later check overwrites the earlier one, giving the order of preference COVER.JPG,
		// COVER.PNG, COVER.BMP, FOLDER.JPG, FOLDER.PNG, FOLDER.BMP.
		if (tmpCovers.containsKey("FOLDER.BMP")) {
			cover_path = tmpCovers.get("FOLDER.BMP");
			tmpCovers.remove("FOLDER.BMP");
		}
		if (tmpCovers.containsKey("FOLDER.PNG")) {
			cover_path = tmpCovers.get("FOLDER.PNG");
			tmpCovers.remove("FOLDER.PNG");
		}
		if (tmpCovers.containsKey("FOLDER.JPG")) {
			cover_path = tmpCovers.get("FOLDER.JPG");
			tmpCovers.remove("FOLDER.JPG");
		}
		if (tmpCovers.containsKey("COVER.BMP")) {
			cover_path = tmpCovers.get("COVER.BMP");
			tmpCovers.remove("COVER.BMP");
		}
		if (tmpCovers.containsKey("COVER.PNG")) {
			cover_path = tmpCovers.get("COVER.PNG");
			tmpCovers.remove("COVER.PNG");
		}
		if (tmpCovers.containsKey("COVER.JPG")) {
			cover_path = tmpCovers.get("COVER.JPG");
			tmpCovers.remove("COVER.JPG");
		}
		}
		tmpCovers.clear();
		getBM = true;
			}
		// A cover_path still set to the shared database cover file from the previous track is
		// cleared. Otherwise a track in the same folder would keep showing it; clearing it makes
		// the lookup below run for this track.
		if (cover_path.equals("/sdcard/SolviVan/currcover.png"))
			cover_path = "";
		if (cover_path.equals("") && !currentSongInfo[3].equals(""))
			if (MDUtils.getDBSongCover(currentSongInfo[3])){
				cover_path = "/sdcard/SolviVan/currcover.png";
				getBM = true;
			}
	if (getBM){
		if (!cover_path.equals("")){
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode at 1/4 size measures the picture, and ss = width*4/480 picks a
			// sample size aimed at about 480 px. A 1920 px image decodes to 480, so ss = 4 and
			// that result is kept. A 960 px image decodes to 240, so ss = 2 and it is decoded
			// again at 1/2.
			options.inSampleSize = 4;
			currCover = BitmapFactory.decodeFile(cover_path,
					options);
			int ss = currCover.getWidth()*4/480;
			if (ss!=4){
			options.inSampleSize = ss;
			currCover = BitmapFactory.decodeFile(
					cover_path,options);
			}
		} catch (Exception e) {
			currCover = null;
		}
        } else
        	currCover = null;
		}
		}
}

/**
 * Scales to exactly newWidth by newHeight, ignoring aspect ratio: a 480×360 cover becomes 120×120
 * with factors 0.25 and about 0.333. Any failure, such as a null bm, returns null.
 */
private Bitmap reSizeBM(Bitmap bm, int newWidth, int newHeight)
{
Bitmap res = null;

try
{
int width = bm.getWidth();
int height = bm.getHeight();
float scaleWidth = ((float) newWidth) / width;
float scaleHeight = ((float) newHeight) / height;
Matrix matrix = new Matrix();
matrix.postScale(scaleWidth, scaleHeight);
res = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
}
catch (Exception ex)
{
}
return res;
}

	// -----------------------------------------send Last.fm
	// scrobbler--------------------------
	private void send_Start_SLS() {
		// The duration is read back from the formatted getCurrDur string through
		// MDUtils.getDuration and divided by 1000 before it goes into the broadcast with the
		// current track's metadata.
		if (isScrobbleSLS) {
			int dur = MDUtils.getDuration(getCurrDur()+":0");
			dur = dur / 1000;
			Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
			bCast.putExtra("state", 0);// start
			bCast.putExtra("app-name", "MD Music");
			bCast.putExtra("app-package", "app.SolviVan");
			bCast.putExtra("artist", currentSongInfo[0]);
			bCast.putExtra("album", currentSongInfo[1]);
			bCast.putExtra("track", currentSongInfo[2]);
			bCast.putExtra("duration", dur);
			sendBroadcast(bCast);
		}
	}

	private void send_Resume_SLS() {
		if (isScrobbleSLS) {
			int dur = MDUtils.getDuration(getCurrDur()+":0");
			dur = dur / 1000;
			Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
			bCast.putExtra("state", 1);// resume
			bCast.putExtra("app-name", "MD Music");
			bCast.putExtra("app-package", "app.SolviVan");
			bCast.putExtra("artist", currentSongInfo[0]);
			bCast.putExtra("album", currentSongInfo[1]);
			bCast.putExtra("track", currentSongInfo[2]);
			bCast.putExtra("duration", dur);
			sendBroadcast(bCast);
		}
	}

	private void send_Pause_SLS()
	{
		if (isScrobbleSLS) {
			int dur = MDUtils.getDuration(getCurrDur()+":0");
			dur = dur / 1000;
			Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
			bCast.putExtra("state", 2);// pause
			bCast.putExtra("app-name", "MD Music");
			bCast.putExtra("app-package", "app.SolviVan");
			bCast.putExtra("artist", currentSongInfo[0]);
			bCast.putExtra("album", currentSongInfo[1]);
			bCast.putExtra("track", currentSongInfo[2]);
			bCast.putExtra("duration", dur);
			sendBroadcast(bCast);
		}
	}

	/**
	 * Binder returned by onBind. Each call forwards to the service, which the stub holds only
	 * through a WeakReference, so the stub alone does not keep the service reachable.
	 */
	static class ServiceStub extends IMyRemoteService.Stub {
		WeakReference<SolviVanService> mService;

		ServiceStub(SolviVanService service) {
			mService = new WeakReference<SolviVanService>(service);
		}
		
		public void addPlaylist(List<String> list,List<String> shuff_orig){
		
			mService.get().addPlaylist(list,shuff_orig);

		}
		
		public void playFile(int song, int pos) {
				mService.get().playFile(song, pos);
		}

		public void playPause() {
				mService.get().playPause();
		}
		
		public void pause() {
				mService.get().pauseMP();
		}

		public void stop() {
				mService.get().stop();
		}

		public void skipForward() {
				mService.get().nextSong(false);
		}

		public void skipBack() {
				mService.get().prevSong();
		}

		public void setCurrSong(int song) {
				mService.get().setCurrSong(song);
		}

		public void seekTo(int pos) {
				mService.get().seekTo(pos);
		}

		public void isUI(int state) {
				mService.get().isUI(state);
		}

		public void setCallback(IBinder binder) {
				mService.get().setCallback(binder);
		}

		public void setRepeatState(int state) {
				mService.get().setRepeatState(state);
		}

		public void setFadeinState(boolean state) {
				mService.get().setFadeinState(state);
		}

		public void setStatusBarIconState(boolean state) {
				mService.get().setStatusBarIconState(state);
		}

		public void setStartWhenPlugState(boolean state) {
				mService.get().setStartWhenPlugState(state);
		}

		public void setPauseWhenUnPlugState(boolean state) {
				mService.get().setPauseWhenUnPlugState(state);
		}

		public void setCaptureBtnState(boolean state) {
				mService.get().setCaptureBtnState(state);
		}

		public void setVibrateState(boolean state) {
				mService.get().setVibrateState(state);
		}

		public void setScrobSLSState(boolean state) {
				mService.get().setScrobSLSState(state);
		}

		public void setShuffleState(int state) {
				mService.get().setShuffleState(state);
		}

		public void sleepTimer(int interval) {
				mService.get().sleepTimer(interval);
		}

		public void setBatteryControl(boolean isBattery, int minLevel,
				int minAction) {
				mService.get().setBatteryControl(isBattery, minLevel, minAction);
		}

		public void setCrossfadeControl(boolean[] args, float timing) {
				mService.get().setCrossfadeControl(args, timing);
		}
		
		public int getRepeatState() {
				return mService.get().getRepeatState();
		}

		public int getShuffleState() {
				return mService.get().getShuffleState();
		}

		public String getTrackName() {
				return mService.get().getTrackName();
		}

		public String getArtistName() {
				return mService.get().getArtistName();
		}

		public String getAlbumName() {
				return mService.get().getAlbumName();
		}

		public Bitmap getCover() {
				return mService.get().getCover();
		}

		public boolean isPlaying() {
				return mService.get().isPlaying();
		}

		public void setWdgBackground(int color) {
			mService.get().setWdgBackground(color);
		}
		
		public void setWdgButtons(boolean[] btns) {
			mService.get().setWdgButtons(btns);
		}
		
	}

	/**
	 * A call pauses playback only if it was playing. Once callStateChanged is set, later ringing
	 * or off-hook events are ignored until idle, which then resumes 500 ms later through message 2
	 * if nothing restarted playback already.
	 */
	class MyPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNo) {

			super.onCallStateChanged(state, incomingNo);
			switch(state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// resume playback paused by a call
				isRazgovor = false;
				if (callStateChanged) {
						if (!mpIsPlaying()) {
							mMediaplayerHandler.sendEmptyMessageDelayed(2,
									500);
						}
						callStateChanged = false;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (!callStateChanged) {
					isRazgovor = true;
						if (mpIsPlaying()) {
							pauseMP();
							callStateChanged = true;
						}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (!callStateChanged) {
					isRazgovor = true;
						if (mpIsPlaying()) {
							pauseMP();
							callStateChanged = true;
						}
				}
				break;
			}
		}
	}

	
}
