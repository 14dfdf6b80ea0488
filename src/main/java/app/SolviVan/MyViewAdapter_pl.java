/*
 * Serves a list from prebuilt MyCellView_pl rows. Cells are appended with add, and each position
 * returns its stored view, with the position as its id.
 */
package app.SolviVan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MyViewAdapter_pl extends BaseAdapter {
	
	private ArrayList<MyCellView_pl> cells = new ArrayList<MyCellView_pl>();
	
	public MyViewAdapter_pl(Context context) {
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the stored cell is returned, so a bad position throws
		// IndexOutOfBoundsException.
		return cells.get(position);
	}
	
	public void add(MyCellView_pl cell) {
		cells.add(cell);
	}
	
	@Override
	public final int getCount() {
		return cells.size();
	}
	
	@Override
	public final Object getItem(int position) {
		return cells.get(position);
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}	
}
