/*
 * STAND-IN for part of a phone: the audio decoder behind android.media.MediaPlayer. Robolectric's
 * ShadowMediaPlayer simulates playback on the looper clock; this shadow gives each data source the
 * real length of its file, read by SongFile (jaudiotagger), and makes setDataSource throw
 * IOException for a missing or unreadable file, as a phone does. A raw resource
 * (MediaPlayer.create(context, R.raw.x)) gets its real length too, and a player not prepared
 * answers 0 for its length, as on a phone. Only setDataSource(String) is given lengths: the app
 * uses no other. Registered for every test in src/test/resources/robolectric.properties
 * (shadows=phone.DecoderStandIn).
 */
package phone;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class DecoderStandIn extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		addMediaInfo(DataSource.toDataSource(path), new MediaInfo(lengthMs(path), 0));
		super.setDataSource(path);
	}

	/**
	 * A phone's player answers 0 (and reports an error) when asked its length before it is
	 * prepared; ShadowMediaPlayer would fail with a NullPointerException without a data source.
	 */
	@Implementation
	@Override
	protected int getDuration() {
		if (getMediaInfo() == null || !isPrepared() && getState() != State.STOPPED)
			return 0;
		return super.getDuration();
	}

	/** The real length of what path names: a file, file://, or android.resource://package/id. */
	static int lengthMs(String path) throws IOException {
		if (path == null)
			throw new IOException("setDataSource failed: no path");
		if (path.startsWith("android.resource://"))
			return resourceLengthMs(Uri.parse(path));
		if (path.startsWith("file://"))
			path = Uri.parse(path).getPath();
		if (!path.startsWith("/"))
			throw new IOException("setDataSource failed: the decoder stand-in plays files only, not " + path);
		return SongFile.read(new File(path)).lengthMs;
	}

	/** A raw resource is read from a copy that keeps its file's extension (res/raw/beep.wav). */
	private static int resourceLengthMs(Uri uri) throws IOException {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int id;
		try {
			id = Integer.parseInt(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			throw new IOException("setDataSource failed: " + uri);
		}
		TypedValue value = new TypedValue();
		String name;
		try {
			res.getValue(id, value, true);
			name = String.valueOf(value.string);
		} catch (Resources.NotFoundException e) {
			throw new IOException("setDataSource failed: no resource " + uri);
		}
		File copy = File.createTempFile("raw", name.substring(name.lastIndexOf('/') + 1));
		try (InputStream in = res.openRawResource(id); OutputStream out = new FileOutputStream(copy)) {
			in.transferTo(out);
		}
		try {
			return SongFile.read(copy).lengthMs;
		} finally {
			copy.delete();
		}
	}
}
