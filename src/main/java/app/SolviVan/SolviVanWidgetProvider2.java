/*
 * Draws the 4x2 widget on top of the 4x1 drawing. The parent's build fills the shared parts, using
 * widget42 through the overridden getLayout. When a service is given, album, track count, times
 * and cover are added after that.
 */
package app.SolviVan;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * The 4x2 widget: the 4x1 plus cover, album, times and "n / total". Only it gets
 * PLAYBACK_PROCESS, and every event redraws all of it.
 */
public class SolviVanWidgetProvider2 extends SolviVanWidgetProvider {

	/**
	 * Hides the parent's field, so each class's getInstance keeps its own provider.
	 */
	private static SolviVanWidgetProvider2 sInstance;

	public static synchronized SolviVanWidgetProvider2 getInstance() {
		if (sInstance == null)
			sInstance = new SolviVanWidgetProvider2();
		return sInstance;
	}

	@Override
	protected int getLayout() {
		return R.layout.widget42;
	}

	@Override
	protected RemoteViews build(Context context, SolviVanService service) {
		// Because getLayout is overridden, the parent inflates widget42 here and sets its
		// background, buttons, title, artist and play/pause image.
		RemoteViews views = super.build(context, service);
		if (service != null) {
			views.setTextViewText(R.id.wdg_albumname, service.getAlbumName());
			views.setTextViewText(R.id.wdg_num_curr_max, service.getNumCurrMax());
			views.setTextViewText(R.id.wdg_time_curr, service.getCurrPos());
			views.setTextViewText(R.id.wdg_time_max, service.getCurrDur());
			Bitmap cover = service.getWdgCover();
			if (cover != null)
				views.setImageViewBitmap(R.id.wdg_cover, cover);
			else
				views.setImageViewResource(R.id.wdg_cover, R.drawable.album_border_widget);
		}
		return views;
	}
}
