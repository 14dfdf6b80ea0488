/*
 * STAND-IN for part of a phone: what the phone's media scanner and audio decoder learn from a song
 * file. Here the served tag library (net.jthink:jaudiotagger) reads the file itself: its tags
 * (artist, album, title) and its real length. Used by MediaStoreStandIn and DecoderStandIn.
 */
package phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

final class SongFile {
	/** The kinds of file a phone's scanner files as audio, by extension. */
	static final String[] AUDIO = { ".mp3", ".m4a", ".wma", ".ogg", ".wav", ".amr", ".flac", ".aac" };

	static {
		// the library reports every odd chunk it meets; a phone keeps that to itself
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	final String artist, album, title;
	final int lengthMs;

	private SongFile(String artist, String album, String title, int lengthMs) {
		this.artist = artist;
		this.album = album;
		this.title = title;
		this.lengthMs = lengthMs;
	}

	static boolean isAudio(File f) {
		String n = f.getName().toLowerCase();
		for (String e : AUDIO)
			if (n.endsWith(e))
				return true;
		return false;
	}

	/**
	 * Tags and length as the file holds them; blank tags stay "". Throws IOException when the file
	 * is missing or the library cannot read it.
	 */
	static SongFile read(File f) throws IOException {
		if (!f.isFile() || !f.canRead())
			throw new FileNotFoundException(f + ": no such file");
		try {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTag();
			double seconds = af.getAudioHeader().getPreciseTrackLength();
			return new SongFile(field(tag, FieldKey.ARTIST), field(tag, FieldKey.ALBUM),
					field(tag, FieldKey.TITLE), (int) Math.round(seconds * 1000));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(f + ": cannot read it: " + e.getMessage(), e);
		}
	}

	private static String field(Tag tag, FieldKey key) {
		if (tag == null)
			return "";
		try {
			String v = tag.getFirst(key);
			return v == null ? "" : v.trim();
		} catch (Exception e) {
			return "";
		}
	}
}
