package app.SolviVan;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class FileManager {
	public static Context mContext;
	// Marks handed over by SolviVan before delGroupFiles, keyed by full path.
	public static Hashtable<String, String> ht_check_dir = new Hashtable<String, String>();
	public static Hashtable<String, String> ht_check_file = new Hashtable<String, String>();

	/**
	 * Deletes the file, or the folder with all it holds. The media store hears of each deleted
	 * audio file through MDUtils.MediaScanner.
	 */
	public static void delSelectedFile(String path) {
		File f = new File(path);
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delSelectedFile(c.getPath());
		if (f.delete() && FillPlayList.isAudioFile(path))
			MDUtils.MediaScanner(path);
	}

	/**
	 * Deletes every marked folder and file, as delSelectedFile does.
	 */
	public static void delGroupFiles() {
		for (String path : ht_check_dir.keySet())
			delSelectedFile(path);
		for (String path : ht_check_file.keySet())
			delSelectedFile(path);
	}

	/**
	 * The names of the stored lists in /sdcard/MDPlayList, sorted by name, case ignored. Empty
	 * when the folder is missing or empty.
	 */
	public static ArrayList<String> getStoredList() {
		ArrayList<String> res = new ArrayList<String>();
		File[] files = new File("/sdcard/MDPlayList").listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile())
					res.add(f.getName());
		Collections.sort(res, String.CASE_INSENSITIVE_ORDER);
		return res;
	}
}
