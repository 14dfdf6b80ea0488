package app.SolviVan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The 4x1 widget. SolviVanService holds the instance from getInstance and calls notifyChange on
 * every change. Every redraw is a full update with all parts, so no part is lost.
 */
public class SolviVanWidgetProvider extends AppWidgetProvider {

	private static SolviVanWidgetProvider sInstance;

	/**
	 * Indexed by the widget_background setting: 0 black, 1 white, 2 red, 3 green, 4 blue.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.widget_background_black,
			R.drawable.widget_background_white, R.drawable.widget_background_red,
			R.drawable.widget_background_green, R.drawable.widget_background_blue };

	/**
	 * Static, so the instance the system creates for onUpdate draws what the service's instance
	 * last got. Both providers always get the same values.
	 */
	private static int sBackground = 0;
	private static boolean[] sButtons = { true, true };

	public static synchronized SolviVanWidgetProvider getInstance() {
		if (sInstance == null)
			sInstance = new SolviVanWidgetProvider();
		return sInstance;
	}

	/**
	 * A widget just placed: its buttons work at once, and the service (created if need be) redraws
	 * it with the background, the buttons and the track.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		appWidgetManager.updateAppWidget(appWidgetIds, build(context, null));
		context.startService(new Intent(context, SolviVanService.class));
	}

	/**
	 * background is read for BACKGROUND_CHANGED only, buttons ({open shown, stop shown}) for
	 * BUTTONS_CHANGED only. Only the placed widgets of this class are redrawn.
	 */
	public void notifyChange(SolviVanService service, String what, int background, boolean[] buttons) {
		if (SolviVanService.BACKGROUND_CHANGED.equals(what) && background >= 0
				&& background < BACKGROUNDS.length)
			sBackground = background;
		else if (SolviVanService.BUTTONS_CHANGED.equals(what) && buttons != null)
			sButtons = buttons;
		AppWidgetManager awm = AppWidgetManager.getInstance(service);
		int[] ids = awm.getAppWidgetIds(new ComponentName(service, getClass()));
		if (ids != null && ids.length > 0)
			awm.updateAppWidget(ids, build(service, service));
	}

	protected int getLayout() {
		return R.layout.widget41;
	}

	/**
	 * With service null (onUpdate) the texts stay as the layout has them.
	 */
	protected RemoteViews build(Context context, SolviVanService service) {
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
		views.setImageViewResource(R.id.wdg_iv, BACKGROUNDS[sBackground]);
		views.setViewVisibility(R.id.Btn_wdg_open, sButtons[0] ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.Btn_wdg_stop, sButtons[1] ? View.VISIBLE : View.GONE);
		setCommand(context, views, R.id.Btn_wdg_open, SolviVanService.CMDPICKPL);
		setCommand(context, views, R.id.Btn_wdg_prev, SolviVanService.CMDPREVIOUS);
		setCommand(context, views, R.id.Btn_wdg_playpause, SolviVanService.CMDPLAYPAUSE);
		setCommand(context, views, R.id.Btn_wdg_next, SolviVanService.CMDNEXT);
		setCommand(context, views, R.id.Btn_wdg_stop, SolviVanService.CMDSTOP);
		if (service != null) {
			views.setTextViewText(R.id.wdg_titlename, service.getTrackName());
			views.setTextViewText(R.id.wdg_artistname, service.getArtistName());
			views.setImageViewResource(R.id.Btn_wdg_playpause,
					service.isPlaying() ? R.drawable.btn_wdg_pause : R.drawable.btn_wdg_play);
		}
		return views;
	}

	private void setCommand(Context context, RemoteViews views, int id, String action) {
		Intent i = new Intent(context, SolviVanService.class);
		i.setAction(action);
		views.setOnClickPendingIntent(id, PendingIntent.getService(context, 0, i, 0));
	}
}
