/*
 * Drives the music service through Robolectric the way the system would: taps on the main screen,
 * service-start intents carrying command names, ordered media-button broadcasts, headset and
 * battery broadcasts, and call-state changes on the shadow TelephonyManager. Every test starts
 * from the card written in setUp, with two songs in the working list and in its original copy.
 * Each test then asserts on the service's playing state, track name, position text, state file,
 * notification or recorded broadcasts. Most helpers follow their action with a short idle, so the
 * service has handled it before the next assertion runs.
 */
package app.SolviVan;

import static app.SolviVan.SolviVanService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import phone.Phone;

/** Jobs 20-24: the service in the background, its state file, notification, actions, commands. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * C is only made into a tagged song by the tests that need a third track.
	 */
	static final String A = Card.MUSIC + "/a.wav", B = Card.MUSIC + "/b.wav", C = Card.MUSIC + "/c.wav";
	/**
	 * The service's key=value state file; tests read it to see what was saved and write it to set
	 * up a restore.
	 */
	static final String STATE = "/sdcard/SolviVan/SolviVanService";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A wiped card per test keeps files and prefs from an earlier test from leaking in.
		Card.clean();
		// Alpha lasts 2 s and Beta 10 s; job20 relies on Alpha ending well inside its 5 s wait.
		Card.song(A, "Ann", "First", "Alpha", 2);
		Card.song(B, "Bob", "Second", "Beta", 10);
		// Both lists hold A then B, so index 0 is Alpha and index 1 is Beta.
		Card.write("/sdcard/SolviVan/SolviVanList.m3u", A, B);
		Card.write("/sdcard/SolviVan/PlListOriginal", A, B);
	}

	/**
	 * The name goes into the CMDNAME extra, which SERVICECMD reads as a command and CMDOPENPL
	 * reads as a list name; plain commands pass null.
	 */
	void send(String action, String name) {
		app.startService(new Intent(app, SolviVanService.class).setAction(action).putExtra(CMDNAME, name));
		Phone.idleFor(100);
	}

	void broadcast(Intent i) {
		app.sendBroadcast(i);
		Phone.idleFor(100);
	}

	/**
	 * The level counts against the scale, so 10 of 50 is 20 %; plugged 0 means running on battery.
	 */
	Intent battery(int level, int scale, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("plugged", plugged);
	}

	/**
	 * State 0 is unplugged and 1 is plugged.
	 */
	Intent headset(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	void mediaButton(int key) {
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// Sent ordered, so receivers run by priority and one may end delivery; the new-process
		// test counts on a lower-priority receiver still getting it.
		app.sendOrderedBroadcast(i, null);
		Phone.idleFor(100);
	}

	void call(int state) {
		// Setting the state on the shadow notifies the service's registered call listener.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
		Phone.idle();
	}

	void playPause(SolviVan main) {
		main.findViewById(R.id.Btn_playpause).performClick();
		Phone.idleFor(100);
	}

	Notification notification() {
		// The service posts under the id R.string.service_started; null means no notification is
		// showing.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.service_started);
	}

	// ---------------------------------------------------------------- one test a job

	@Test
	public void job20_playsOnInBackgroundAndResumesAfterRestart() throws Exception {
		SolviVan main = Phone.start();
		playPause(main);
		Phone.home();
		Phone.idleFor(5000); // Alpha (2 s) ends, Beta follows
		assertTrue(Phone.running());
		assertTrue(Phone.service().isPlaying());
		assertEquals("Beta", Phone.service().getTrackName());
		playPause(Phone.launch());
		// After 5 s Alpha (2 s) has ended and Beta has played about 3 s, so the pause saves Beta's
		// index 1 and the position reads 00:03.
		assertEquals("5=1", Card.read(STATE).get(0));
		String pos = Phone.service().getCurrPos();
		assertEquals("00:03", pos);

		main = Phone.start(); // a new process
		assertEquals("Beta", ((TextView) main.findViewById(R.id.trackname)).getText().toString());
		// The restart restores Beta at its saved position without playing.
		assertEquals(pos, Phone.service().getCurrPos());
		playPause(main);
		Phone.idleFor(1000);
		assertTrue(Phone.service().isPlaying());
		assertEquals("Beta", Phone.service().getTrackName());
		// One more second of play from 00:03 gives 00:04.
		assertEquals("00:04", Phone.service().getCurrPos());
	}

	@Test
	public void job21_notificationWhilePlayingAndPausedWhenSet() {
		Card.prefs(R.string.pref_status_bar_icon, true);
		SolviVan main = Phone.start();
		assertEquals("MD Music", notification().extras.getString(Notification.EXTRA_TITLE));
		playPause(main);
		Notification n = notification();
		assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Alpha", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// FLAG_NO_CLEAR keeps the playing notification from being cleared by the user.
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		playPause(main);
		assertEquals("MD Music", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void job22_headsetBatteryAndCall() {
		Card.prefs(R.string.pref_pause_when_unplug, true);
		Card.prefs(R.string.pref_start_when_plug, true);
		Card.prefs(R.string.pref_battery_level, true);
		Card.prefs(R.string.pref_min_level, "20");
		Card.prefs(R.string.pref_min_action, "3");
		SolviVan main = Phone.start();
		Phone.idleFor(1500); // past the service's first second
		playPause(main);
		broadcast(headset(0));
		// With pause_when_unplug set, unplugging pauses; with start_when_plug set, plugging in
		// restarts play about a second later, hence the 1100 ms wait.
		assertFalse(Phone.service().isPlaying());
		broadcast(headset(1));
		Phone.idleFor(1100);
		assertTrue(Phone.service().isPlaying());

		call(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Phone.service().isPlaying());
		call(TelephonyManager.CALL_STATE_IDLE);
		Phone.idleFor(400);
		// The resume after a call comes between 400 and 600 ms after the call ends.
		assertFalse(Phone.service().isPlaying());
		Phone.idleFor(200);
		assertTrue(Phone.service().isPlaying());

		// 19 of 100 is 19 %, under the minimum of 20.
		broadcast(battery(19, 100, 0));
		assertFalse("the low-battery action (pause) as set", Phone.service().isPlaying());
	}

	@Test
	public void job23_scrobblerBroadcasts() {
		Card.prefs(R.string.pref_scrobbler_sls, true);
		SolviVan main = Phone.start();
		playPause(main); // start, pause, resume
		playPause(main);
		playPause(main);
		List<Intent> sent = scrobbles();
		// Three taps give exactly three scrobbles, each carrying Alpha's artist, album, title and
		// 2 s duration.
		assertEquals(3, sent.size());
		int[] states = { START, PAUSE, RESUME };
		for (int k = 0; k < 3; k++) {
			Intent i = sent.get(k);
			assertEquals(Arrays.asList(states[k], "Ann", "First", "Alpha", 2),
					Arrays.asList(i.getIntExtra("state", -1), i.getStringExtra("artist"), i.getStringExtra("album"),
							i.getStringExtra("track"), i.getIntExtra("duration", -1)));
		}
	}

	/**
	 * Keeps, in send order, the broadcasts Robolectric recorded whose action is the scrobbler's
	 * play-state action.
	 */
	List<Intent> scrobbles() {
		List<Intent> res = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.adam.aslfms.notify.playstatechanged".equals(i.getAction()))
				res.add(i);
		return res;
	}

	@Test
	public void job24_commandsByIntentStoredListAndMediaButtons() throws Exception {
		Card.song(C, "Cid", "Third", "Gamma", 2);
		Card.write("/sdcard/MDPlayList/Road.m3u", C, A);
		Phone.start();
		send(CMDPLAYPAUSE, null);
		assertEquals("Alpha", Phone.service().getTrackName());
		assertTrue(Phone.service().isPlaying());
		send(CMDNEXT, null);
		assertEquals("Beta", Phone.service().getTrackName());
		send(CMDPREVIOUS, null);
		assertEquals("Alpha", Phone.service().getTrackName());
		send(CMDSTOP, null);
		assertFalse(Phone.service().isPlaying());
		// SERVICECMD takes the command from CMDNAME and acts as CMDNEXT did above.
		send(SERVICECMD, CMDNEXT);
		assertEquals("Beta", Phone.service().getTrackName());

		// The named list comes from /sdcard/MDPlayList; it is copied over the working list and
		// starts at its first song, Gamma.
		send(CMDOPENPL, "Road.m3u");
		assertEquals("Gamma", Phone.service().getTrackName());
		assertTrue(Phone.service().isPlaying());
		assertEquals(Arrays.asList(C, A), Card.read("/sdcard/SolviVan/SolviVanList.m3u"));

		// In the list C, A, next from Gamma gives Alpha; the headset hook then pauses.
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Alpha", Phone.service().getTrackName());
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(Phone.service().isPlaying());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void stateFileRoundTripAndMalformedLine() throws Exception {
		SolviVan main = Phone.start();
		// The repeat tap and the two play/pause taps get the state saved, so the saved lines must
		// hold the repeat setting under key 10.
		main.findViewById(R.id.Btn_repeat).performClick();
		Phone.idleFor(100);
		playPause(main);
		playPause(main);
		assertTrue(Card.read(STATE).contains("10=" + REPEAT_ON));
		Phone.start();
		assertEquals(REPEAT_ON, Phone.service().getRepeatState());

		// The lines before "junk" take effect (Beta, shuffle on); the repeat line after it does
		// not, so repeat stays off.
		Card.write(STATE, "5=1", "8=" + SHUFFLE_ON, "junk", "10=" + REPEAT_ON);
		Phone.start();
		assertEquals("Beta", Phone.service().getTrackName());
		assertEquals(SHUFFLE_ON, Phone.service().getShuffleState());
		assertEquals(REPEAT_OFF, Phone.service().getRepeatState());
	}

	@Test
	public void byDefaultNoNotificationWhilePausedAndNoScrobbles() {
		SolviVan main = Phone.start();
		// With default prefs a notification shows only while playing, and nothing goes to the
		// scrobbler.
		assertNull(notification());
		playPause(main);
		assertNotNull(notification());
		playPause(main);
		assertNull(notification());
		assertTrue(scrobbles().isEmpty());
	}

	@Test
	public void batteryActsOnEachLowerLevelOnBatteryOnly() {
		Card.prefs(R.string.pref_battery_level, true);
		Card.prefs(R.string.pref_min_level, "15");
		Card.prefs(R.string.pref_min_action, "1");
		SolviVan main = Phone.start();
		main.onOptionsItemSelected(new RoboMenuItem(1)); // the settings screen, back: the service gets them
		Phone.idle();
		Phone.back();
		int[] beeps = { 0 };
		// Each MediaPlayer the service creates counts as one beep of the set action.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> beeps[0]++);
		// Trace: 16 % is above the 15 % minimum; 15 % reaches it; the same 15 % again is no
		// change; 14 % while plugged (2) is skipped; 20 % is above; 28 of 200 is 14 %, lower than
		// the last level acted on, so a second beep.
		broadcast(battery(16, 100, 0));
		assertEquals(0, beeps[0]);
		broadcast(battery(15, 100, 0));
		assertEquals(1, beeps[0]);
		broadcast(battery(15, 100, 0)); // no change
		assertEquals(1, beeps[0]);
		broadcast(battery(14, 100, 2)); // charging
		assertEquals(1, beeps[0]);
		broadcast(battery(10, 50, 0)); // 20 %
		assertEquals(1, beeps[0]);
		broadcast(battery(28, 200, 0)); // 14 %
		assertEquals(2, beeps[0]);
	}

	@Test
	public void headsetAndCallRules() {
		Card.prefs(R.string.pref_start_when_plug, true);
		SolviVan main = Phone.start();
		broadcast(headset(1)); // the sticky plug state at the service's creation
		Phone.idleFor(1500);
		// A plug state present when the service is created does not start playing.
		assertFalse(Phone.service().isPlaying());
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		// 600 ms covers the delayed resume seen in job22, yet nothing resumes because nothing
		// played when the call came.
		Phone.idleFor(600);
		assertFalse(Phone.service().isPlaying());
		playPause(main);
		broadcast(headset(0)); // pause_when_unplug off
		assertTrue(Phone.service().isPlaying());
		playPause(main); // the call found nothing playing, yet it ended: a plug starts playing
		broadcast(headset(1));
		Phone.idleFor(1100);
		assertTrue(Phone.service().isPlaying());
		call(TelephonyManager.CALL_STATE_RINGING); // played on during a call, the next call pauses
		playPause(main);
		call(TelephonyManager.CALL_STATE_IDLE);
		call(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Phone.service().isPlaying());
	}

	/** The system destroys the service while a song plays: its queued ticks go with it. */
	@Test
	public void destroyedWhilePlaying() {
		playPause(Phone.start());
		Phone.service().onDestroy();
		// No assertion: the test fails only if something throws during the second of idling after
		// the destroy.
		Phone.idleFor(1000);
	}

	/** The time goes on after a call and after a plug resume the song. */
	@Test
	public void timeMovesAfterACallAndAfterAPlug() {
		Card.prefs(R.string.pref_start_when_plug, true);
		SolviVan main = Phone.start();
		send(CMDNEXT, null); // Beta, 10 s
		call(TelephonyManager.CALL_STATE_RINGING);
		Phone.idleFor(1000);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertTimeMoves();
		playPause(main);
		Phone.idleFor(1000);
		// After the pause, the plug resumes play because start_when_plug is set.
		broadcast(headset(1));
		assertTimeMoves();
	}

	/**
	 * The first wait lets a delayed resume happen; over the next 2 s the whole-second position
	 * text must change if the clock runs. Beta's 10 s leave room for every wait.
	 */
	void assertTimeMoves() {
		Phone.idleFor(1500);
		String then = Phone.service().getCurrPos();
		Phone.idleFor(2000);
		assertTrue(Phone.service().isPlaying());
		assertNotEquals(then, Phone.service().getCurrPos());
	}

	@Test
	public void mediaButtonsNotCapturedWhenOff() {
		Card.prefs(R.string.pref_capture_media_btn, false);
		playPause(Phone.start());
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		// With capture off, neither key reaches the player: Alpha keeps playing.
		assertTrue(Phone.service().isPlaying());
		assertEquals("Alpha", Phone.service().getTrackName());
	}

	/** Off, a press in a new process (before the service is created) starts nothing and goes on to others. */
	@Test
	public void mediaButtonsNotCapturedWhenOffInANewProcess() {
		Card.prefs(R.string.pref_capture_media_btn, false);
		Phone.start();
		Phone.home(); // paused: the app ends its process
		int[] others = { 0 };
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Priority -1 places this receiver after the app's own media-button receiver in the
		// ordered delivery.
		f.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				others[0]++;
			}
		}, f);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(Phone.running());
		// The press started no process and did not end the broadcast, so the other receiver got it
		// once.
		assertEquals(1, others[0]);
	}
}
