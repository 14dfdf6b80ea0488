/*
 * Builds one list row as a view: a number on the left, a title over an artist line in the middle,
 * and a duration on the right. When a path is given, it is shortened and shown as a header strip
 * above that row. The size argument picks one of three text scales. The no-argument constructor
 * passes an empty path, "0" as the number and scale 0, so that cell has no header.
 */
package app.SolviVan;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyCellView_pl extends LinearLayout {
	private LinearLayout rowLayout = null, detailLayout = null, pathLayout = null;
	/**
	 * These four views stay public so code holding a cell can read or change their text after
	 * construction.
	 */
	public TextView textNum = null, textTitle = null, textArtist = null, textDuration = null;
	private TextView textPath = null;
	
	/**
	 * path must not be null, since path.equals is called on it below; an empty path means no
	 * header strip.
	 */
	public MyCellView_pl(Context context, String path, String num, String title, String artist, String duration, int size) {
		super(context);
		rowLayout = new LinearLayout(context);
		detailLayout = new LinearLayout(context);
		
		// Number
		textNum = new TextView(context);
		textNum.setText(num);
		textNum.setPadding(3, 0, 0, 0);
		// Scale 0 gives 14, 1 gives 15 and 2 gives 16; any other value leaves the TextView default
		// size, and title and duration use the same scale.
		switch (size) {
		case 0: textNum.setTextSize(14);
				break;
		case 1: textNum.setTextSize(15);
				break;
		case 2: textNum.setTextSize(16);
				break;
		}
		
		// Title
		textTitle = new TextView(context);
		textTitle.setText(title);
		textTitle.setTextColor(0xffffffff);
		textTitle.setSingleLine(true);
		textTitle.setEllipsize(TextUtils.TruncateAt.END);
		switch (size) {
		case 0: textTitle.setTextSize(14);
				break;
		case 1: textTitle.setTextSize(15);
				break;
		case 2: textTitle.setTextSize(16);
				break;
		}
		
		// Artist
		textArtist = new TextView (context);
		textArtist.setText(artist);
		textArtist.setSingleLine(true);
		textArtist.setEllipsize(TextUtils.TruncateAt.END);
		// The artist line is always 4 smaller than the other texts, e.g. scale 1 gives 11 against
		// 15.
		switch (size) {
		case 0: textArtist.setTextSize(10);
				break;
		case 1: textArtist.setTextSize(11);
				break;
		case 2: textArtist.setTextSize(12);
				break;
		}

		// Duration
		textDuration = new TextView(context);
		textDuration.setText(duration);
		textDuration.setPadding(5, 0, 7, 0);
		switch (size) {
		case 0: textDuration.setTextSize(14);
				break;
		case 1: textDuration.setTextSize(15);
				break;
		case 2: textDuration.setTextSize(16);
				break;
		}
		
		// The outer layout is vertical so that a header added before rowLayout is drawn above the
		// row.
		this.setOrientation(VERTICAL);
		rowLayout.setOrientation(HORIZONTAL);
		rowLayout.setPadding(0, 1, 0, 1);
		detailLayout.setOrientation(VERTICAL);
		detailLayout.addView(textTitle, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		detailLayout.addView(textArtist, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The detail column gets weight 1 in both branches, so it fills the width left over by the
		// wrap-content number and duration.
		LayoutParams layoutDetail = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if ( !path.equals("") ) {
			pathLayout = new LinearLayout(context);
			// replace removes every occurrence, not only a prefix: with root_music "/m",
			// "/m/Rock/a.mp3" becomes "Rock/a.mp3", and "CUE:" is then dropped wherever it
			// appears.
			path = path.replace(SolviVan.root_music + "/", "");
			path = path.replace("CUE:", "");
			textPath = new TextView(context);
			textPath.setText(path);
			textPath.setPadding(5, 0, 5, 1);
			textPath.setSingleLine(true);
			textPath.setEllipsize(TextUtils.TruncateAt.END);
			textPath.setBackgroundResource(R.drawable.div_folders);
			textPath.setTextSize(11);
			pathLayout.addView(textPath, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layoutDetail.weight = 1;
			this.addView(pathLayout);
		} else layoutDetail.weight = 1;
		
		rowLayout.addView(textNum, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rowLayout.addView(detailLayout, layoutDetail);
		rowLayout.addView(textDuration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(rowLayout);
	}
	
	public MyCellView_pl(Context context) {
		this(context, "", "0", "", "", "", 0);
	}
}
