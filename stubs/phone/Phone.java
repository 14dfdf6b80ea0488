/*
 * STAND-IN for a phone: Robolectric is the phone here, and this class supplies the parts of it the
 * app needs. It mounts the SD card (/sdcard is this machine's folder /sdcard, made if missing),
 * registers the media store (MediaStoreStandIn; the decoder, DecoderStandIn, is registered for every
 * test in robolectric.properties), creates SolviVanService and registers its binder so that
 * MDUtils.bindToService connects the activity to the real service, hands each startService intent
 * of the app, its widgets and its picker to the service (onStartCommand), starts the app's own
 * activities that the app asks for (Act_pick_pl, SettingsScreen) on top of the one in front, places
 * the two widgets, and starts SolviVan as the launcher does. ACTION_VIEW intents to other apps and
 * HOME stay recorded (ShadowApplication.getNextStartedActivity) for tests to read; they do not move
 * the app to the background (Phone.home() does). When the app ends its process
 * (Process.killProcess, which Robolectric only records), the phone drops that process as a phone
 * would; the next launcher start, service intent or app activity starts a new one.
 *
 * Tests start the app through Phone.start() in their own Robolectric tests. Run alone,
 * `mvn -B -q test -Dtest=Phone`, its one test starts the app on what /sdcard holds, prints what the
 * three screens and the widgets show, and saves a picture of the main screen as
 * target/phone-main.png.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import app.SolviVan.FileManager;
import app.SolviVan.FillPlayList;
import app.SolviVan.MDUtils;
import app.SolviVan.R;
import app.SolviVan.SolviVan;
import app.SolviVan.SolviVanService;
import app.SolviVan.SolviVanWidgetProvider;
import app.SolviVan.SolviVanWidgetProvider2;
import app.SolviVan.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	/** The SD card: this machine's folder /sdcard. */
	public static final File CARD = new File("/sdcard");
	private static final String APP = "app.SolviVan.";

	private static Application owner;
	/** Whether the app has a process: its statics, its service, its activities. */
	private static boolean alive;
	private static SolviVanService service;
	private static int startId;
	/** The app's activities, the front one last. */
	private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();
	/** Those of them that are stopped (in the background). */
	private static final Set<Object> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Those started while the one below was in front: closing them brings it back. */
	private static final Set<Object> overFront = Collections.newSetFromMap(new IdentityHashMap<>());
	private static int widget41, widget42;

	// ------------------------------------------------------------------ the helpers

	/**
	 * Turns the phone on for this test (card mounted, media store registered) and starts the app
	 * in a fresh process as the launcher does: SolviVanService created with its binder registered,
	 * then SolviVan; returns SolviVan once the lists are loaded and the service is bound. Called
	 * again in the same test, the app's old process ends first, as killed.
	 */
	public static SolviVan start() {
		if (owner != app()) {
			owner = app();
			alive = false;
			service = null;
			task.clear();
			stopped.clear();
			overFront.clear();
			widget41 = widget42 = 0;
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			CARD.mkdirs();
			Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
		} else
			endProcess();
		return launch();
	}

	/** Whether the app's process runs (it ends when the app kills it, Process.killProcess). */
	public static boolean running() {
		return alive;
	}

	/** The app's service, or null while it has none. */
	public static SolviVanService service() {
		return service;
	}

	/** The app's activity in front, or null when none is (the home screen or another app is). */
	public static Activity top() {
		ActivityController<?> front = task.isEmpty() ? null : task.get(task.size() - 1);
		return front == null || stopped.contains(front) ? null : front.get();
	}

	/** The topmost live activity of this class, or null. */
	public static <T extends Activity> T activity(Class<T> cls) {
		for (int k = task.size() - 1; k >= 0; k--)
			if (cls.isInstance(task.get(k).get()))
				return cls.cast(task.get(k).get());
		return null;
	}

	/**
	 * Runs the phone until nothing is left to do now: the main looper, the app's background tasks
	 * (AsyncTask), each startService intent handed to the service, each of the app's own activities
	 * asked for started, each finished activity closed (the one below comes back), and the app's
	 * process ended when the app killed it.
	 */
	public static void idle() {
		settle();
	}

	/** Lets ms of time pass (the looper clock, players included), acting at each step as idle(). */
	public static void idleFor(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		settle();
		for (long next; (next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= end;) {
			main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
			settle();
		}
		main.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
		settle();
	}

	/**
	 * The launcher's icon: brings the app's activities back to the front, or starts SolviVan (in a
	 * new process if the app has none).
	 */
	public static SolviVan launch() {
		phoneOn();
		if (task.isEmpty()) {
			ensureService();
			Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app(), SolviVan.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			task.add(Robolectric.buildActivity(SolviVan.class, i).setup());
		} else {
			ActivityController<?> front = task.get(task.size() - 1);
			if (stopped.remove(front))
				front.restart().resume();
		}
		idle();
		return activity(SolviVan.class);
	}

	/** The HOME key: the activity in front goes to the background (onPause, onStop). */
	public static void home() {
		phoneOn();
		ActivityController<?> front = task.isEmpty() ? null : task.get(task.size() - 1);
		if (front != null && stopped.add(front)) {
			front.pause().stop();
			checkKilled();
		}
		idle();
	}

	/** The BACK key, pressed and released on the activity in front. */
	public static void back() {
		phoneOn();
		Activity a = top();
		if (a != null) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		idle();
	}

	/** Places the 4x1 and the 4x2 widget on the home screen (their providers' onUpdate runs). */
	public static void placeWidgets() {
		phoneOn();
		ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app()));
		widget41 = m.createWidget(SolviVanWidgetProvider.class, R.layout.widget41);
		widget42 = m.createWidget(SolviVanWidgetProvider2.class, R.layout.widget42);
		idle();
	}

	/** What the 4x1 widget shows now (placeWidgets first). */
	public static View widget41() {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget41);
	}

	/** What the 4x2 widget shows now (placeWidgets first). */
	public static View widget42() {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget42);
	}

	// ------------------------------------------------------------------ how the phone works

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void phoneOn() {
		if (owner != app())
			throw new IllegalStateException("the phone is off: call Phone.start() first in this test");
	}

	/**
	 * A new process of the app. Robolectric keeps the app's static fields from test to test in one
	 * JVM, so what a new process has fresh is set back.
	 */
	private static void newProcess() {
		alive = true;
		service = null;
		startId = 0;
		freshStatics();
	}

	/**
	 * The app's static fields as a new process has them. Also set when a process ends: what runs
	 * of the app before its next process (a manifest receiver, a widget provider) sees them so.
	 */
	private static void freshStatics() {
		SolviVan.ht_check_dir.clear();
		SolviVan.ht_check_file.clear();
		SolviVan.root_music = "/";
		FileManager.ht_check_dir.clear();
		FileManager.ht_check_file.clear();
		FileManager.mContext = null;
		FillPlayList.ht_cue.clear();
		FillPlayList.ht_cue2.clear();
		FillPlayList.mContext = null;
		ThemeUtils.sTheme = 0;
		SolviVanService.isCapture = true;
		SolviVanService.currCover = null;
		MDUtils.sService = null;
		MDUtils.mContext = null;
		MDUtils.VersionSDK = "3";
		((Map<?, ?>) ReflectionHelpers.getStaticField(MDUtils.class, "sConnectionMap")).clear();
		ReflectionHelpers.setStaticField(SolviVanWidgetProvider.class, "sBackground", 0);
		ReflectionHelpers.setStaticField(SolviVanWidgetProvider.class, "sButtons", new boolean[] { true, true });
	}

	/**
	 * The service, created (in a new process if the app has none) with its binder registered, so
	 * that a bindService of the app connects to it.
	 */
	private static void ensureService() {
		if (!alive)
			newProcess();
		if (service == null) {
			Intent intent = new Intent(app(), SolviVanService.class);
			service = Robolectric.buildService(SolviVanService.class, intent).create().get();
			shadowOf(app()).setComponentNameAndServiceForBindService(
					new ComponentName(app(), SolviVanService.class), service.onBind(intent));
		}
	}

	/** Ends the process if the app killed it; true if it did. */
	private static boolean checkKilled() {
		if (!alive || !ShadowProcess.wasKilled(Process.myPid()))
			return false;
		ShadowProcess.clearKilledProcesses();
		endProcess();
		return true;
	}

	/**
	 * What a killed process leaves: nothing of it runs any more (no lifecycle call, no onDestroy);
	 * the system drops its receivers, its phone-state listener and its queued work. Files, the
	 * widgets' views and recorded intents stay.
	 */
	private static void endProcess() {
		if (!alive)
			return;
		alive = false;
		waitForBackground();
		Set<String> declared = new HashSet<>(); // the manifest's receivers are the system's to keep
		try {
			for (ActivityInfo r : app().getPackageManager().getPackageInfo(app().getPackageName(),
					PackageManager.GET_RECEIVERS).receivers)
				declared.add(r.name);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers())
			if (isApp(w.broadcastReceiver) && !declared.contains(w.broadcastReceiver.getClass().getName()))
				w.context.unregisterReceiver(w.broadcastReceiver);
		if (service != null)
			app().getSystemService(TelephonyManager.class).listen(
					ReflectionHelpers.getField(service, "phoneListener"), PhoneStateListener.LISTEN_NONE);
		MessageQueue queue = Looper.getMainLooper().getQueue();
		List<Message> queued = new ArrayList<>();
		synchronized (queue) {
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (isAppWork(m))
					queued.add(m);
		}
		for (Message m : queued)
			if (m.getTarget() == null)
				continue; // already removed (and recycled) with a like message before it
			else if (m.getCallback() != null)
				m.getTarget().removeCallbacks(m.getCallback());
			else
				m.getTarget().removeMessages(m.what, m.obj);
		service = null;
		task.clear();
		stopped.clear();
		overFront.clear();
		freshStatics();
	}

	private static boolean isApp(Object o) {
		return o != null && o.getClass().getName().startsWith(APP);
	}

	/** A message of the app's handlers, its players, its posted runnables or its AsyncTasks. */
	private static boolean isAppWork(Message m) {
		if (m.getTarget() == null)
			return false;
		if (isApp(m.getTarget()) || m.getTarget().getClass().getName().startsWith(ShadowMediaPlayer.class.getName()))
			return true;
		if (m.getCallback() != null)
			return isApp(m.getCallback());
		return m.obj != null && m.obj.getClass().getName().equals("android.os.AsyncTask$AsyncTaskResult")
				&& isApp(ReflectionHelpers.getField(m.obj, "mTask"));
	}

	private static void settle() {
		if (owner != app())
			return;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int round = 0; round < 10000; round++) {
			main.idle();
			boolean worked = waitForBackground();
			main.idle();
			worked |= checkKilled();
			worked |= deliverServiceStarts();
			worked |= startOwnActivities();
			worked |= closeFinished();
			if (!worked)
				return;
		}
		throw new IllegalStateException("the phone does not settle");
	}

	/** Waits for the AsyncTasks' worker threads; true if any was busy. */
	private static boolean waitForBackground() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		boolean busy = false;
		long limit = System.currentTimeMillis() + 60_000;
		// the serial executor's task in hand counts too: the pool's counts may not show it yet
		while (pool.getTaskCount() != pool.getCompletedTaskCount()
				|| ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
			busy = true;
			if (System.currentTimeMillis() > limit)
				throw new IllegalStateException("a background task of the app runs for a minute");
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return busy;
	}

	/**
	 * Hands each recorded startService intent for the app's service to its onStartCommand; the
	 * service is created first if the app has none (in a new process if need be).
	 */
	private static boolean deliverServiceStarts() {
		ShadowApplication sa = shadowOf(app());
		boolean worked = false;
		for (Intent i; (i = sa.peekNextStartedService()) != null && i.getComponent() != null
				&& i.getComponent().getClassName().equals(SolviVanService.class.getName());) {
			sa.getNextStartedService();
			ensureService();
			service.onStartCommand(i, 0, ++startId);
			worked = true;
		}
		return worked;
	}

	/** Starts each recorded intent for one of the app's own activities, on top of the others. */
	@SuppressWarnings("unchecked")
	private static boolean startOwnActivities() {
		List<Intent> started = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities");
		for (Intent i : new ArrayList<>(started)) {
			ComponentName c = i.resolveActivity(app().getPackageManager());
			if (c == null || !c.getPackageName().equals(app().getPackageName()))
				continue;
			started.remove(i);
			Class<? extends Activity> cls;
			try {
				cls = (Class<? extends Activity>) Class.forName(c.getClassName(), true, Phone.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (!alive)
				newProcess();
			ActivityController<?> below = task.isEmpty() ? null : task.get(task.size() - 1);
			boolean belowInFront = below != null && !stopped.contains(below);
			if (belowInFront)
				below.pause();
			ActivityController<?> opened = Robolectric.buildActivity(cls, i).setup();
			task.add(opened);
			if (belowInFront) {
				below.stop();
				stopped.add(below);
				overFront.add(opened);
				checkKilled();
			}
			return true;
		}
		return false;
	}

	/** Closes a finished activity; the one below comes back if it was in front before. */
	private static boolean closeFinished() {
		for (int k = task.size() - 1; k >= 0; k--) {
			ActivityController<?> c = task.get(k);
			if (!c.get().isFinishing())
				continue;
			boolean inFront = k == task.size() - 1 && !stopped.contains(c);
			task.remove(k);
			if (inFront) {
				c.pause();
				ActivityController<?> below = task.isEmpty() ? null : task.get(task.size() - 1);
				if (below != null && overFront.contains(c) && stopped.remove(below))
					below.restart().resume();
				c.stop();
			} else if (!stopped.contains(c))
				c.pause().stop();
			stopped.remove(c);
			overFront.remove(c);
			if (!checkKilled()) {
				c.destroy();
				checkKilled();
			}
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ the start run

	/** Starts the app on what /sdcard holds and prints what it shows. */
	@Test
	public void startRun() throws Exception {
		SolviVan main = start();
		placeWidgets();
		idle();
		ViewFlipper flipper = main.findViewById(R.id.solvivan);
		String[] names = { "player", "playlist", "file manager" };
		System.out.println("== SolviVan on " + CARD + " (screen " + (flipper.getDisplayedChild() + 1) + " in front)");
		for (int s = 0; s < flipper.getChildCount(); s++) {
			System.out.println("-- screen " + (s + 1) + ": " + (s < names.length ? names[s] : ""));
			print(flipper.getChildAt(s), true);
		}
		System.out.println("-- widget 4x1");
		print(widget41(), true);
		System.out.println("-- widget 4x2");
		print(widget42(), true);
		System.out.println("-- service: " + (service.isPlaying() ? "playing" : "not playing") + ", cover "
				+ (SolviVanService.currCover == null ? "none" : SolviVanService.currCover.getWidth() + "x" + SolviVanService.currCover.getHeight()) + ", "
				+ service.getCurrPos() + " / " + service.getCurrDur() + ", " + service.getNumCurrMax());
		File png = new File("target/phone-main.png");
		View decor = main.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric draws no frames by itself: a first frame starts what animates on drawing
		// (the cover's fade), the picture is the frame after it has run
		decor.draw(new Canvas(bm));
		idleFor(1500);
		bm.eraseColor(0);
		decor.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- picture of the main screen: " + png.getAbsolutePath() + " (" + bm.getWidth() + "x"
				+ bm.getHeight() + ")");
	}

	/**
	 * One line per text with an id, one line per row of a list; what is GONE is left out (the
	 * flipper's hidden screens are printed all the same).
	 */
	private static void print(View v, boolean screen) {
		if (!screen && v.getVisibility() == View.GONE)
			return;
		if (v instanceof AdapterView) {
			ListAdapter a = (ListAdapter) ((AdapterView<?>) v).getAdapter();
			int n = a == null ? 0 : a.getCount();
			System.out.println(idName(v) + ": " + n + " rows");
			for (int r = 0; r < n; r++)
				System.out.println("  " + (r + 1) + ": " + rowText(a.getView(r, null, (ViewGroup) v)));
		} else if (v instanceof TextView && v.getId() != View.NO_ID) {
			System.out.println(idName(v) + ": \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++)
				print(g.getChildAt(k), false);
		}
	}

	private static String rowText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() == View.GONE)
			return;
		String part = null;
		if (v instanceof TextView)
			part = ((TextView) v).getText().toString();
		else if (v instanceof ImageView)
			part = imageName((ImageView) v);
		if (part != null && !part.trim().isEmpty())
			sb.append(sb.length() > 0 ? " | " : "").append(part.trim());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				collect(((ViewGroup) v).getChildAt(k), sb);
	}

	/** [name] of the drawable resource an image shows, when Robolectric knows it. */
	private static String imageName(ImageView v) {
		try {
			int id = shadowOf(v.getDrawable()).getCreatedFromResId();
			return id > 0 ? "[" + v.getResources().getResourceEntryName(id) + "]" : null;
		} catch (Throwable e) {
			return null;
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return v.getClass().getSimpleName();
		}
	}
}
