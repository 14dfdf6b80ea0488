/*
 * Shows the app's settings screen, built from an XML preference resource, and keeps the summary
 * line under several preferences showing their current value. onCreate looks up each preference by
 * its key string, fills in its summary from the stored value and registers this activity as its
 * change listener. onPreferenceChange then rewrites the summary whenever the user picks a new
 * value. List preferences whose stored values are index strings show the matching entry label.
 * Crossfade timing shows seconds, minimum level shows a percent sign, and folder fields show their
 * raw text.
 */
package app.SolviVan;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsScreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The resource must be loaded before any findPreference call, otherwise the lookups below
	// return null and the casts and setSummary calls fail.
	addPreferencesFromResource(R.xml.preferences);
	
	EditTextPreference music_folder=(EditTextPreference) this.findPreference(this.getString(R.string.pref_music_folder));
	// The summary starts out as the stored folder text; later edits refresh it through
	// onPreferenceChange.
	music_folder.setSummary(music_folder.getText());
	music_folder.setOnPreferenceChangeListener(this);
	
	EditTextPreference abook_folder=(EditTextPreference) this.findPreference(this.getString(R.string.pref_abook_folder));
	abook_folder.setSummary(abook_folder.getText());
	abook_folder.setOnPreferenceChangeListener(this);
	
	EditTextPreference video_folder=(EditTextPreference) this.findPreference(this.getString(R.string.pref_video_folder));
	video_folder.setSummary(video_folder.getText());
	video_folder.setOnPreferenceChangeListener(this);
	
	EditTextPreference photo_folder=(EditTextPreference) this.findPreference(this.getString(R.string.pref_photo_folder));
	photo_folder.setSummary(photo_folder.getText());
	photo_folder.setOnPreferenceChangeListener(this);
	
	EditTextPreference other_folder=(EditTextPreference) this.findPreference(this.getString(R.string.pref_other_folder));
	other_folder.setSummary(other_folder.getText());
	other_folder.setOnPreferenceChangeListener(this);
	
	EditTextPreference min_level=(EditTextPreference) this.findPreference(this.getString(R.string.pref_min_level));
	// The stored number is shown with a percent sign, so a stored "15" appears as "15 %".
	min_level.setSummary(min_level.getText()+" %");
	min_level.setOnPreferenceChangeListener(this);
	
	ListPreference min_action=(ListPreference) this.findPreference(this.getString(R.string.pref_min_action));
    // The stored value is an index string into the entry labels, so a value of "1" shows
    // getEntries()[1]. A value that is not a number throws NumberFormatException, and one that is
    // out of range throws an index exception.
    min_action.setSummary(min_action.getEntries()[Integer.parseInt(min_action.getValue())]);
	min_action.setOnPreferenceChangeListener(this);
	
	ListPreference crossfade_timing=(ListPreference) this.findPreference(this.getString(R.string.pref_crossfade_timing));
	// Crossfade timing is not mapped through entries; its value is shown directly followed by the
	// seconds unit.
	crossfade_timing.setSummary(crossfade_timing.getValue()+" "+this.getString(R.string.Time_sec));
	crossfade_timing.setOnPreferenceChangeListener(this);
	
	ListPreference app_theme=(ListPreference) this.findPreference(this.getString(R.string.pref_theme));
	app_theme.setSummary(app_theme.getEntries()[Integer.parseInt(app_theme.getValue())]);
	app_theme.setOnPreferenceChangeListener(this);
	
	ListPreference files_sort=(ListPreference) this.findPreference(this.getString(R.string.pref_files_sort));
	files_sort.setSummary(files_sort.getEntries()[Integer.parseInt(files_sort.getValue())]);
	files_sort.setOnPreferenceChangeListener(this);
	
	ListPreference fontsize=(ListPreference) this.findPreference(this.getString(R.string.pref_fontsize));
	fontsize.setSummary(fontsize.getEntries()[Integer.parseInt(fontsize.getValue())]);
	fontsize.setOnPreferenceChangeListener(this);
	
	ListPreference songtap_action=(ListPreference) this.findPreference(this.getString(R.string.pref_songtap_action));
	songtap_action.setSummary(songtap_action.getEntries()[Integer.parseInt(songtap_action.getValue())]);
	songtap_action.setOnPreferenceChangeListener(this);
	
	ListPreference wdg_background=(ListPreference) this.findPreference(this.getString(R.string.pref_wdg_background));
	wdg_background.setSummary(wdg_background.getEntries()[Integer.parseInt(wdg_background.getValue())]);
	wdg_background.setOnPreferenceChangeListener(this);

}

@Override
public boolean onPreferenceChange(Preference p, Object o){
	// Preferences are told apart by their displayed title rather than their key, so each title
	// must equal the matching string resource exactly. For list preferences, o is the newly chosen
	// value as a String.
	if(p.getTitle().equals(this.getString(R.string.Min_action))){
   	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);
	}else if(p.getTitle().equals(this.getString(R.string.Theme_title))){
	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);		
	}else if(p.getTitle().equals(this.getString(R.string.Files_sort_title))){
   	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);
	}else if(p.getTitle().equals(this.getString(R.string.Fontsize_title))){
	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);
	}else if(p.getTitle().equals(this.getString(R.string.Songtap_action_title))){
	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);
	}else if(p.getTitle().equals(this.getString(R.string.Widget_background_title))){
	 ListPreference lp=(ListPreference)p;
   	 p.setSummary(lp.getEntries()[Integer.parseInt((String)o)]);
	}
	else  if(p.getTitle().equals(this.getString(R.string.Crossfade_timing))){
		// The new value is concatenated directly, the same way onCreate builds the crossfade
		// summary.
		p.setSummary(o+" "+this.getString(R.string.Time_sec));
	}
	else if(p.getTitle().equals(this.getString(R.string.Min_level))){
		// This keeps the same " %" format as onCreate. Any title not matched above, such as a
		// folder field, falls through to showing the raw new text.
		p.setSummary((CharSequence)o+" %");
	}
	else p.setSummary((CharSequence)o);
	
	// Returning true tells the framework to accept and persist the new value; the summary has
	// already been updated before that save happens.
	return true;
}

}
