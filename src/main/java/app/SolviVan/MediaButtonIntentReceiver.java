package app.SolviVan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

/**
 * Registered in the manifest for android.intent.action.MEDIA_BUTTON. Does nothing unless
 * "capture media buttons" is on; the saved setting is read, since the service (and its
 * isCapture) may not have been created yet in this process.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (!PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_capture_media_btn), true) || event == null)
			return;
		String cmd;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			cmd = SolviVanService.HEADSETHOOK;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			cmd = SolviVanService.CMDNEXT;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			cmd = SolviVanService.CMDPREVIOUS;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			cmd = SolviVanService.CMDSTOP;
			break;
		default:
			return;
		}
		// A press acts once, on its first down event; its repeats and up event are swallowed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			Intent i = new Intent(context, SolviVanService.class);
			i.setAction(SolviVanService.SERVICECMD);
			i.putExtra(SolviVanService.CMDNAME, cmd);
			context.startService(i);
		}
		// Only an ordered broadcast can be aborted; on another one abortBroadcast fails.
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
