/*
 * Holds the chosen theme index in a shared static field and applies the matching style to an
 * activity. Callers set sTheme and then call onActivityCreateSetTheme before that activity builds
 * its views.
 */
package app.SolviVan;

import android.app.Activity;

public class ThemeUtils {
    public static final int THEME_BLACKRED     = 0;
    public static final int THEME_BLACKGREEN   = 1;
    public static final int THEME_BLACKBLUE    = 2;
    public static final int THEME_WHITEGREEN   = 3;

    /**
     * Defaults to 0, the black-red theme. A value outside 0–3 matches no case, so the activity's
     * theme is left unchanged.
     */
    public static int sTheme = 0;

    public static void onActivityCreateSetTheme(Activity activity) {
        switch (sTheme) {
        case THEME_BLACKRED:
            activity.setTheme(R.style.Theme_BlackRed);
            break;
        case THEME_BLACKGREEN:
        	activity.setTheme(R.style.Theme_BlackGreen);
            break;
        case THEME_BLACKBLUE:
        	activity.setTheme(R.style.Theme_BlackBlue);
            break;
        case THEME_WHITEGREEN:
        	activity.setTheme(R.style.Theme_WhiteGreen);
            break;    
        }
    }
}
