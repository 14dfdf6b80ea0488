package app.SolviVan;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.RuntimeEnvironment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Test helper: what a test puts on the SD card (this machine's /sdcard) and reads back. */
final class Card {
	static final String MUSIC = "/sdcard/Music";
	// the tag library reports every chunk it writes; kept quiet (held, so the setting stays)
	private static final Logger TAGS = Logger.getLogger("org.jaudiotagger");
	static {
		TAGS.setLevel(Level.OFF);
	}

	/** Empties the app's folders and the test's music folder, so each test starts from a new card. */
	static void clean() {
		for (String d : new String[] { "/sdcard/SolviVan", "/sdcard/MDPlayList", MUSIC })
			delete(new File(d));
		new File(MUSIC).mkdirs();
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	/** A silent WAV of the given length (8 kHz, 8 bit, mono) with artist, album and title tags. */
	static String song(String path, String artist, String album, String title, int seconds) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		int n = 8000 * seconds;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + n));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(n));
		byte[] silence = new byte[n];
		Arrays.fill(silence, (byte) 128);
		out.write(silence);
		out.close();
		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.TITLE, title);
		af.commit();
		return path;
	}

	static String write(String path, String... lines) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
		return path;
	}

	static List<String> read(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath());
	}

	/** Sets preferences before a start: pairs of a key's string id and its value (String or Boolean). */
	static void prefs(Object... keyValues) {
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = RuntimeEnvironment.getApplication().getString((Integer) keyValues[i]);
			if (keyValues[i + 1] instanceof Boolean)
				e.putBoolean(key, (Boolean) keyValues[i + 1]);
			else
				e.putString(key, (String) keyValues[i + 1]);
		}
		e.commit();
	}
}
