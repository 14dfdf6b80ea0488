package app.SolviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Job 19: the settings screen, its summaries, and what the app makes of a change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SettingsScreen screen;

	@Before
	public void setUp() {
		Card.clean();
	}

	/** Starts the app and opens the settings through the options menu. */
	private SolviVan open() {
		SolviVan main = Phone.start();
		PlaylistTest.option(main, R.string.Settings_title);
		screen = Phone.activity(SettingsScreen.class);
		return main;
	}

	private Preference pref(int key) {
		return screen.findPreference(screen.getString(key));
	}

	/** The listener the preference calls on a change, as its own editor does. */
	private static boolean edit(Preference p, String value) {
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	/** A change as the preference's own dialog makes it: the listener first, then the value kept. */
	private void change(int key, String value) {
		ListPreference p = (ListPreference) pref(key);
		assertTrue(edit(p, value));
		p.setValue(value);
	}

	@Test
	public void summariesShowValuesChangesReachServiceThemeAtNextStart() {
		Card.prefs(R.string.pref_music_folder, "/sdcard/Music", R.string.pref_min_level, "20",
				R.string.pref_min_action, "3", R.string.pref_crossfade_timing, "5");
		SolviVan main = open();
		assertEquals(screen, Phone.top());
		assertEquals("/sdcard/Music", pref(R.string.pref_music_folder).getSummary());
		assertEquals("20 %", pref(R.string.pref_min_level).getSummary());
		assertEquals(screen.getString(R.string.Min_action_close), pref(R.string.pref_min_action).getSummary());
		assertEquals("5 " + screen.getString(R.string.Time_sec), pref(R.string.pref_crossfade_timing).getSummary());
		assertEquals(screen.getString(R.string.Color_black), pref(R.string.pref_wdg_background).getSummary());

		change(R.string.pref_wdg_background, "2");
		assertEquals(screen.getString(R.string.Color_red), pref(R.string.pref_wdg_background).getSummary());
		change(R.string.pref_theme, "1");
		Phone.back();
		assertEquals(main, Phone.top());
		assertEquals(2, Phone.service().widgetBackground);

		Phone.home();
		SolviVan again = Phone.launch();
		assertEquals(R.style.Theme_BlackGreen, (int) shadowOf(again).callGetThemeResId());
	}

	/** onPreferenceChange tells the kinds apart by title: list entries, seconds, percent, plain text. */
	@Test
	public void changeSummaryByKind() {
		open();
		for (int key : new int[] { R.string.pref_min_action, R.string.pref_theme, R.string.pref_files_sort,
				R.string.pref_fontsize, R.string.pref_songtap_action, R.string.pref_wdg_background }) {
			ListPreference p = (ListPreference) pref(key);
			assertTrue(edit(p, "1"));
			assertEquals(p.getEntries()[1], p.getSummary());
		}
		assertTrue(edit(pref(R.string.pref_crossfade_timing), "3"));
		assertEquals("3 " + screen.getString(R.string.Time_sec), pref(R.string.pref_crossfade_timing).getSummary());
		assertTrue(edit(pref(R.string.pref_min_level), "30"));
		assertEquals("30 %", pref(R.string.pref_min_level).getSummary());
		assertTrue(edit(pref(R.string.pref_photo_folder), "/sdcard/DCIM"));
		assertEquals("/sdcard/DCIM", pref(R.string.pref_photo_folder).getSummary());
	}
}
