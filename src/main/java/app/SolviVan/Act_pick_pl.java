/*
 * Shows the stored playlists by name. A tap has SolviVanService open the chosen list with
 * CMDOPENPL, and then this screen closes.
 */
package app.SolviVan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Started by the widgets' open button (SolviVanService.startPickPl). A tap on a stored list has
 * the service open and play it.
 */
public class Act_pick_pl extends Activity implements OnItemClickListener {

	/**
	 * The adapter shows this same list, so a row's position indexes it directly.
	 */
	private ArrayList<String> names;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pick_pl);
		setTitle(R.string.app_pick_name);
		// The list is read once, at creation, and nothing refreshes it while this screen is open.
		names = FileManager.getStoredList();
		ListView list = (ListView) findViewById(R.id.pick_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_stored, names));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, SolviVanService.class);
		i.setAction(SolviVanService.CMDOPENPL);
		i.putExtra(SolviVanService.CMDNAME, names.get(position));
		startService(i);
		// The screen closes at once and leaves opening and playing the list to the service.
		finish();
	}
}
