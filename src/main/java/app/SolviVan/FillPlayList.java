package app.SolviVan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;

public class FillPlayList {
	public static Context mContext;
	/**
	 * Cue tracks, keyed by the playlist entry "CUE:<cue path>:<n>", n counting the sheet's tracks
	 * from 1. ht_cue holds "artist;album;title;album_id;duration text", ht_cue2 holds
	 * "duration ms;start ms;end ms;audio file name relative to the sheet's folder".
	 */
	public static Hashtable<String, String> ht_cue = new Hashtable<String, String>();
	public static Hashtable<String, String> ht_cue2 = new Hashtable<String, String>();

	private static final String[] AUDIO = {".MP3", ".M4A", ".WMA", ".OGG", ".WAV", ".AMR"};
	private static final String[] PICTURE = {".JPG", ".PNG", ".BMP"};
	private static final Comparator<File> BY_NAME = new Comparator<File>() {
		public int compare(File a, File b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	/**
	 * The marked folders (with their subfolders) and files of SolviVan, in path order, case
	 * ignored. A folder gives its own playable files and cue tracks before its subfolders; the
	 * audio file a sheet names is played through its tracks only. Each entry comes once.
	 */
	public static ArrayList<String> Fill() {
		ArrayList<String> marks = new ArrayList<String>(SolviVan.ht_check_dir.keySet());
		marks.addAll(SolviVan.ht_check_file.keySet());
		Collections.sort(marks, String.CASE_INSENSITIVE_ORDER);
		LinkedHashSet<String> res = new LinkedHashSet<String>();
		HashSet<String> skip = new HashSet<String>();
		for (String path : marks) {
			File f = new File(path);
			if (f.isDirectory())
				addDir(f, res, skip);
			else if (f.isFile() && isAudioFile(path) && !skip.contains(path))
				res.add(path);
		}
		return new ArrayList<String>(res);
	}

	private static void addDir(File dir, LinkedHashSet<String> res, HashSet<String> skip) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, BY_NAME);
		ArrayList<String> own = new ArrayList<String>();
		for (File f : files) {
			if (!f.isFile())
				continue;
			if (f.getName().toUpperCase().endsWith(".CUE")) {
				getAudioFileNameFromCue(f.getPath(), true);
				String key;
				for (int n = 1; ht_cue2.containsKey(key = "CUE:" + f.getPath() + ":" + n); n++) {
					File audio = new File(dir, ht_cue2.get(key).split(";", 4)[3]);
					// a track whose file is missing could not play
					if (audio.isFile()) {
						own.add(key);
						skip.add(audio.getPath());
					}
				}
			} else if (isAudioFile(f.getPath()))
				own.add(f.getPath());
		}
		own.removeAll(skip);
		res.addAll(own);
		for (File f : files)
			if (f.isDirectory())
				addDir(f, res, skip);
	}

	public static boolean isAudioFile(String path) {
		return hasExt(path, AUDIO);
	}

	public static boolean isPictureFile(String path) {
		return hasExt(path, PICTURE);
	}

	private static boolean hasExt(String path, String[] exts) {
		String p = path.toUpperCase();
		for (String e : exts)
			if (p.endsWith(e))
				return true;
		return false;
	}

	/**
	 * Reads the cue sheet at cuePath (FILE, TRACK, TITLE, PERFORMER, INDEX 00 and 01). With fill
	 * true every track goes into ht_cue and ht_cue2. Returns the audio file of the first track,
	 * relative to the sheet's folder, or "" when the sheet gives none. Never throws.
	 */
	public static String getAudioFileNameFromCue(String cuePath, boolean fill) {
		String album = "", artist = "", file = "";
		// each track: title, performer, file, INDEX 00, INDEX 01
		ArrayList<String[]> tracks = new ArrayList<String[]>();
		String[] t = null;
		File dir = new File(cuePath).getParentFile();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cuePath)));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					line = line.replace("\uFEFF", "").trim();
					String key = line.toUpperCase();
					if (key.startsWith("FILE ")) {
						String v = line.substring(5).trim();
						// unquoted, the name ends before the file type (WAVE, MP3...)
						if (!v.startsWith("\"") && v.lastIndexOf(' ') > 0)
							v = v.substring(0, v.lastIndexOf(' '));
						file = unquote(v).replace('\\', '/');
					} else if (key.startsWith("TRACK ")) {
						t = new String[]{"", artist, file, "", ""};
						tracks.add(t);
					} else if (key.startsWith("TITLE ")) {
						if (t == null) album = unquote(line.substring(6));
						else t[0] = unquote(line.substring(6));
					} else if (key.startsWith("PERFORMER ")) {
						if (t == null) artist = unquote(line.substring(10));
						else t[1] = unquote(line.substring(10));
					} else if (key.startsWith("INDEX ") && t != null) {
						String[] idx = line.split("\\s+");
						int k = Integer.parseInt(idx[1]);
						if (k < 2) t[3 + k] = idx[2];
						// a track plays from the file its INDEX 01 is in (a gap may end the file before)
						if (k == 1) t[2] = file;
					}
				}
			} finally {
				br.close();
			}
			if (tracks.isEmpty())
				return "";
			if (!fill)
				return tracks.get(0)[2];
			String base = "CUE:" + cuePath + ":";
			for (int i = 0; i < tracks.size(); i++) {
				t = tracks.get(i);
				String audio = new File(dir, t[2]).getPath();
				String[] next = i + 1 < tracks.size() ? tracks.get(i + 1) : null;
				int start = MDUtils.getDuration(t[4]);
				int end;
				String time;
				if (next != null && next[2].equals(t[2])) {
					// up to the next track's INDEX 00, else its INDEX 01
					end = start + MDUtils.getSongDuration(t[4], next[3], next[4]);
					time = MDUtils.getSongTime2(t[4], next[3], next[4]);
				} else {
					// the last track of a file ends with the file
					end = fileLength(audio);
					time = MDUtils.getSongTime(end - start);
				}
				String albumId = null;
				try {
					albumId = MDUtils.getDBSongAlbumId(audio);
				} catch (Exception e) {}
				if (albumId == null) albumId = "";
				ht_cue.put(base + (i + 1), t[1] + ";" + album + ";" + t[0] + ";" + albumId + ";" + time);
				ht_cue2.put(base + (i + 1), Math.max(end - start, 0) + ";" + start + ";" + end + ";" + t[2]);
			}
			return tracks.get(0)[2];
		} catch (Exception e) {
			return "";
		}
	}

	private static String unquote(String s) {
		s = s.trim();
		int q = s.lastIndexOf('"');
		return s.startsWith("\"") && q > 0 ? s.substring(1, q) : s;
	}

	/**
	 * A file's length in ms as the media store has it, 0 when it has none.
	 */
	private static int fileLength(String path) {
		try {
			return MDUtils.getDBSongDuration(path);
		} catch (Exception e) {
			return 0;
		}
	}
}
