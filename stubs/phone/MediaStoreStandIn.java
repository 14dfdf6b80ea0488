/*
 * STAND-IN for part of a phone: the media store, the content provider of the authority "media".
 * On a phone the media scanner indexes the SD card; here each query is answered from the file
 * itself, read by SongFile (jaudiotagger): real tags and real length. It answers what the app asks
 * of MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (the row of a path, "_data=?", or of an id),
 * takes the ringtone flags' update, and has no album art (FileNotFoundException), so covers come
 * from the song's folder. Phone registers it.
 */
package phone;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class MediaStoreStandIn extends ContentProvider {
	public static final String AUTHORITY = "media";
	static final List<String> COLUMNS = Arrays.asList("_id", "album_id", "artist", "album", "title",
			"duration", "_data", "mime_type", "is_ringtone", "is_notification", "is_alarm");
	static final List<String> FLAGS = Arrays.asList("is_ringtone", "is_notification", "is_alarm");

	// The store's own records, kept as long as the phone is on (one test): a number for each path
	// it has answered for, one for each album, and the flags set on an id.
	private static Application owner;
	private static final Map<String, Long> ids = new LinkedHashMap<String, Long>();
	private static final Map<String, Long> albumIds = new HashMap<String, Long>();
	private static final Map<Long, Map<String, Integer>> flags = new HashMap<Long, Map<String, Integer>>();

	/** A new phone (a new test) starts with an empty store. */
	private static void checkOwner() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			owner = app;
			ids.clear();
			albumIds.clear();
			flags.clear();
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
			String sortOrder) {
		checkOwner();
		Long id = audioId(uri);
		String[] cols = projection != null ? projection : COLUMNS.toArray(new String[0]);
		for (String c : cols)
			if (!COLUMNS.contains(c))
				throw new IllegalArgumentException("no such column: " + c);
		MatrixCursor cursor = new MatrixCursor(cols);
		String path;
		String sel = selection == null ? "" : selection.replace(" ", "");
		if (sel.isEmpty() && id != null)
			path = pathOf(id);
		else if (sel.equals("_data=?") && id == null)
			path = args[0];
		else if (sel.equals("_id=?") && id == null)
			path = pathOf(Long.parseLong(args[0]));
		else
			throw new UnsupportedOperationException("media store stand-in: it answers the row of a path (_data=?) "
					+ "or of an id, not " + uri + " where " + selection);
		Object[] row = row(path, cols);
		if (row != null)
			cursor.addRow(row);
		return cursor;
	}

	/** The row of an audio file on the card, or null when the store would not know it. */
	private Object[] row(String path, String[] cols) {
		if (path == null)
			return null;
		File f = new File(path);
		if (!f.isFile() || !SongFile.isAudio(f))
			return null;
		String artist, album, title;
		int length;
		try {
			SongFile s = SongFile.read(f);
			artist = s.artist;
			album = s.album;
			title = s.title;
			length = s.lengthMs;
		} catch (IOException e) {
			// the scanner files it all the same, with what the path tells
			artist = album = title = "";
			length = 0;
		}
		// what a scanner puts where a tag is missing
		if (artist.isEmpty())
			artist = "<unknown>";
		if (album.isEmpty())
			album = f.getParentFile().getName();
		if (title.isEmpty())
			title = f.getName().replaceAll("\\.[^.]*$", "");
		Long id = ids.get(path);
		if (id == null) {
			id = (long) ids.size() + 1;
			ids.put(path, id);
		}
		String albumKey = album + "\n" + f.getParent();
		Long albumId = albumIds.get(albumKey);
		if (albumId == null) {
			albumId = (long) albumIds.size() + 1;
			albumIds.put(albumKey, albumId);
		}
		Map<String, Integer> fl = flags.get(id);
		Object[] row = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			switch (cols[i]) {
			case "_id": row[i] = id; break;
			case "album_id": row[i] = albumId; break;
			case "artist": row[i] = artist; break;
			case "album": row[i] = album; break;
			case "title": row[i] = title; break;
			case "duration": row[i] = (long) length; break;
			case "_data": row[i] = path; break;
			case "mime_type": row[i] = mime(f); break;
			default: row[i] = fl != null && fl.containsKey(cols[i]) ? fl.get(cols[i]) : 0; break;
			}
		}
		return row;
	}

	/** Takes the ringtone flags (is_ringtone, is_notification, is_alarm) of one song's row. */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		checkOwner();
		Long id = audioId(uri);
		if (id == null || selection != null)
			throw new UnsupportedOperationException("media store stand-in: it updates one song by its id, not " + uri);
		String path = pathOf(id);
		if (path == null || !new File(path).isFile())
			return 0;
		Map<String, Integer> fl = flags.get(id);
		if (fl == null)
			flags.put(id, fl = new HashMap<String, Integer>());
		for (String key : values.keySet()) {
			if (!FLAGS.contains(key))
				throw new UnsupportedOperationException("media store stand-in: it takes the ringtone flags only, not " + key);
			fl.put(key, values.getAsInteger(key));
		}
		return 1;
	}

	@Override
	public synchronized String getType(Uri uri) {
		checkOwner();
		if (!isAudioTable(uri))
			return null;
		Long id = audioId(uri);
		if (id == null)
			return "vnd.android.cursor.dir/audio";
		String path = pathOf(id);
		return path == null ? null : mime(new File(path));
	}

	/** A song's bytes by its id; there is no album art. */
	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		checkOwner();
		if (!isAudioTable(uri))
			throw new FileNotFoundException("media store stand-in: no album art, nothing at " + uri);
		Long id = audioId(uri);
		String path = id == null ? null : pathOf(id);
		if (path == null || !"r".equals(mode))
			throw new FileNotFoundException("media store stand-in: nothing to open at " + uri + " (" + mode + ")");
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("media store stand-in: the store fills itself from the card");
	}

	/** Forgets a song's id (its file stays). */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		checkOwner();
		Long id = audioId(uri);
		String path = id == null || selection != null ? null : pathOf(id);
		if (path == null)
			return 0;
		ids.remove(path);
		flags.remove(id);
		return 1;
	}

	/** The id in content://media/external/audio/media/N, null for the table itself. */
	private static Long audioId(Uri uri) {
		if (!isAudioTable(uri))
			throw new IllegalArgumentException("media store stand-in: unknown URI " + uri);
		List<String> seg = uri.getPathSegments();
		return seg.size() == 4 ? Long.valueOf(seg.get(3)) : null;
	}

	private static boolean isAudioTable(Uri uri) {
		List<String> seg = uri.getPathSegments();
		return AUTHORITY.equals(uri.getAuthority()) && (seg.size() == 3 || seg.size() == 4)
				&& seg.get(0).equals("external") && seg.get(1).equals("audio") && seg.get(2).equals("media");
	}

	private static String pathOf(long id) {
		for (Map.Entry<String, Long> e : ids.entrySet())
			if (e.getValue() == id)
				return e.getKey();
		return null;
	}

	private static String mime(File f) {
		String n = f.getName().toLowerCase();
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
		case "mp3": return "audio/mpeg";
		case "m4a": return "audio/mp4";
		case "wma": return "audio/x-ms-wma";
		case "ogg": return "application/ogg";
		case "wav": return "audio/x-wav";
		case "amr": return "audio/amr";
		case "flac": return "audio/flac";
		case "aac": return "audio/aac";
		default: return "application/octet-stream";
		}
	}
}
