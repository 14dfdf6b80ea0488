/*
 * Static helpers for a music player share one application context, mContext, which must be set
 * before any MediaStore, ringtone, cover or scanner call is made. Song lookups query the
 * MediaStore audio table by exact file path, adding a "/mnt" prefix when VersionSDK is "8". Other
 * helpers turn cue-style time stamps into milliseconds and display strings, read and write
 * playlists as line-per-entry text files under /sdcard, and build shuffled or restored orders as
 * lists of original indices. Binding helpers start and bind SolviVanService and publish its
 * interface in the shared sService field.
 */
package app.SolviVan;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class MDUtils {
	/**
	 * Shared by every lookup, ringtone, cover and scanner helper; a null value makes those calls
	 * throw.
	 */
	public static Context mContext;
	/**
	 * Only the value "8" changes behaviour: it makes the path lookups and getSongInfo prefix the
	 * path with "/mnt".
	 */
	public static String VersionSDK = "3";
	private static final String[] mCursorCols_SongId = new String[]{"_id"};
	private static final String[] mCursorCols_AlbumId = new String[]{"album_id"};
	private static final String[] mCursorCols_Duration = new String[]{"duration"};
	public static IMyRemoteService sService = null;
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	/**
	 * The column order matches the order in which getSongInfo fills its result: artist, album,
	 * title, album id, then duration, with _data queried but not read.
	 */
	private static final String[] mCursorCols_songInfo = new String[]{"artist", "album", "title", "album_id", "duration", "_data"};

	/**
	 * Each char is shifted on its own, so a string that already holds real Cyrillic code points is
	 * left alone. For example, code 192 becomes 192 + 848 = 1040, code 168 becomes 1025 and code
	 * 184 becomes 1105, while all other chars pass through unchanged.
	 */
	public static String CyrilictoUTF8(String srctemp){
		StringBuffer out = new StringBuffer();
		int[] mas = new int[]{848,857,921};
		char[] charr = srctemp.toCharArray();
		int count = charr.length;
		for (int i = 0; i < count; ++i) {
			char ch = charr[i];
	    	// Конвертируем строку в unicode
	    	if (ch < 0) ch += 256;
	    	// Если кириллическая буква, то
	    	if (ch > 191 && ch < 256) ch += mas[0];
	    	// Если буква 'Ё', то
	    	else if (ch == 168) ch += mas[1];
	    	// Если буква 'ё', то
	    	else if (ch == 184) ch += mas[2];
	    	// Добавляем символ в выходную строку
   		  	out.append(ch);
		} return out.toString();
	}

	/**
	 * Takes milliseconds. For example, 3725000 gives 1 hour, 2 minutes and 5 seconds, shown as
	 * "1:02:05", while 65000 gives "01:05". Zero or negative input keeps "00:00".
	 */
	public static String getSongTime(int duration){
		String tm = "00:00";
    	if (duration>0){
    		long hours = (duration/3600000);
    		long minutes = (duration - hours*3600000) / 60000; 
    		long seconds = (duration - hours*3600000 - minutes*60000) / 1000;
    		if (hours>0)
    			tm  = String.format("%d:%02d:%02d", hours, minutes, seconds);
    		else tm  = String.format("%02d:%02d", minutes, seconds); 
    	} return tm;
	}

	/**
	 * The current track ends where the next one starts: nextInd00 is used when it is not blank,
	 * and otherwise nextInd01. For example, a currInd01 of "01:00:00" with a blank nextInd00 and a
	 * nextInd01 of "03:30:00" gives 210000 − 60000 = 150000 ms, shown as "02:30". A negative
	 * difference is shown as "00:00".
	 */
	public static String getSongTime2(String currInd01,String nextInd00,String nextInd01){
		String tt;
		if (!nextInd00.trim().equals("")) {
			tt = getSongTime(getDuration(nextInd00) - getDuration(currInd01));
		} else {
			tt = getSongTime(getDuration(nextInd01) - getDuration(currInd01));
		} return tt;
	}

	/**
	 * Same choice of end point as getSongTime2, but it returns raw milliseconds, which can be
	 * negative.
	 */
	public static int getSongDuration(String currInd01,String nextInd00,String nextInd01){
		int tt;
		if (!nextInd00.trim().equals("")) {
			tt = getDuration(nextInd00) - getDuration(currInd01);
		} else {
			tt = getDuration(nextInd01) - getDuration(currInd01);
		} return tt;
	}

	/**
	 * The last field counts hundredths of a second (×10 ms). For example, "03:15:50" gives 180000
	 * + 15000 + 500 = 195500 ms, and a four-field string adds leading hours. Any other field count
	 * returns 0, and a non-numeric field throws NumberFormatException.
	 */
	public static int getDuration(String songTime){
		int res = 0;
		String[] time = songTime.trim().split(":");
		if (time.length == 4){
			res = 
			Integer.parseInt(time[0])*60*60*1000 +
			Integer.parseInt(time[1])*60*1000 +
			Integer.parseInt(time[2])*1000 +
			Integer.parseInt(time[3])*10;
		} else if (time.length == 3){
			res = 
			Integer.parseInt(time[0])*60*1000 +
			Integer.parseInt(time[1])*1000 +
			Integer.parseInt(time[2])*10;
		} return res;
	}

    public static void MediaScanner(String path){
        // Fire-and-forget: the notifier connects right away, and the scan starts only once the
        // connection reports back.
        new MediaScannerNotifier(mContext,path,"audio/*");  
    }

    /**
     * Scanning is driven by callbacks: connect in the constructor, scanFile in
     * onMediaScannerConnected, and disconnect in onScanCompleted.
     */
    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context mContext;
        private String mPath;
        private String mMimeType;    
        private MediaScannerConnection mConnection;
        public MediaScannerNotifier(Context context, String path, String mimeType) {
            mContext = context;
            mPath = path;
            mMimeType = mimeType;
            mConnection = new MediaScannerConnection(context, this);            
            mConnection.connect();
        }    
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }    
        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
            // Clearing the context after disconnecting stops the finished notifier from holding
            // it.
            mContext = null;
        }
    }

    public static void setAsRingtone(String path, int type) {
    	if (SdCard()){
	        String id = getDBSongId(path);
	        ContentResolver resolver = mContext.getContentResolver();

	        // A path that MediaStore has not indexed has no id, and nothing is set.
	        if (id.equals("")) return;
	        // A non-empty id comes from the _id column, so parseLong gets a number here.
	        Uri ringUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));

	        try {
	            // Marks the track as usable for ringtone, alarm and notification. Providers that
	            // reject the update throw UnsupportedOperationException, which is ignored so that
	            // the default can still be set below.
	            ContentValues values = new ContentValues(3);
	            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
	            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");
	            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "1");
	              resolver.update(ringUri, values, null, null);
	        } catch (UnsupportedOperationException ex) {
	        }

	        int tt = -1;
	        switch (type) {
	        case 1:
	        	tt = RingtoneManager.TYPE_RINGTONE;
	        	break;
	        case 2:
	        	tt = RingtoneManager.TYPE_NOTIFICATION;
	        	break;
	        case 3:
	        	tt = RingtoneManager.TYPE_ALARM;
	        	break;
	        case 4:
	        	tt = RingtoneManager.TYPE_ALL;
	        	break;
	        }
	        // TYPE_ALL holds the three type bits; the setter takes one type at a time.
	        for (int t = RingtoneManager.TYPE_RINGTONE; t <= RingtoneManager.TYPE_ALARM; t <<= 1)
	        	if ((tt & t) != 0)
	        		RingtoneManager.setActualDefaultRingtoneUri(mContext, t, ringUri);
    	}
    }	

    /**
     * Needs /sdcard/SolviVan to exist. Returns true only when art was decoded and the PNG write did
     * not throw.
     */
    public static boolean getDBSongCover(String AlbumId){
    	boolean result = false;
    	if (SdCard()){
	    	Bitmap bm = null;
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	        // An empty or non-numeric AlbumId makes parseLong throw NumberFormatException, which
	        // is not caught here.
	        Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(AlbumId));
	    	 try {
	    		    // A missing artwork entry surfaces as FileNotFoundException, a subclass of
	    		    // IOException, and leaves bm null. An undecodable stream also gives a null bm.
	    		    InputStream in = mContext.getContentResolver().openInputStream(uri);
	    		    bm = BitmapFactory.decodeStream(in);
	    		    if (in != null) in.close();
	    		} catch (IOException e) {  
	    	}
	    	if (bm != null){
	    		try {
					// Always writes to the same file, so each call replaces the previous cover.
					FileOutputStream out = new FileOutputStream("/sdcard/SolviVan/currcover.png");
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					result = true;
				} catch (Exception e) {}
			}
    	} return result;
    }

    /**
     * Only the first row that matches the exact _data path is used. An empty path or no match
     * returns "", which setAsRingtone checks for.
     */
    public static String getDBSongId(String path){
    	if (VersionSDK.equals("8")){path = "/mnt" + path;}
        String id = "";
        if (!path.equals("")){
            String[] selectionArgs = new String[]{ path };
            Cursor mCursor = mContext.getContentResolver()
                 .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols_SongId, "_data=?" , selectionArgs, null);
            try{
            	if (mCursor != null && mCursor.moveToFirst()) {
                    id = mCursor.getString(0);
            	}
            } finally{
            	if (mCursor != null) {
            		mCursor.close();
            	}
            }
        } return id;
    }

    public static String getDBSongAlbumId(String path){
    	if (VersionSDK.equals("8")){path = "/mnt" + path;}
        String id = "";
        if (!path.equals("")){
            String[] selectionArgs = new String[]{ path };
            Cursor mCursor = mContext.getContentResolver()
                 .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols_AlbumId, "_data=?" , selectionArgs, null);
            try{
            	if (mCursor != null && mCursor.moveToFirst()) {
                    id = mCursor.getString(0);
            	}
            } finally{
            	if (mCursor != null) {
            		mCursor.close();
            	}
            }
        } return id;
    }

    public static int getDBSongDuration(String path){
    	if (VersionSDK.equals("8")){path = "/mnt" + path;}
        int dur = 0;
        if (!path.equals("")){
            String[] selectionArgs = new String[]{ path };
            Cursor mCursor = mContext.getContentResolver()
                 .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols_Duration, "_data=?" , selectionArgs, null);
            try{
            	if (mCursor != null && mCursor.moveToFirst()) {
                    // The duration column is read as a string and parsed, so a missing value makes
                    // this call throw.
                    dur = Integer.parseInt(mCursor.getString(0));
            	}
            } finally{
            	if (mCursor != null) {
            		mCursor.close();
            	}
            }
        } return dur;
    }

    public static boolean bindToService(final Context context) {
        return bindToService(context, null);
    }

    public static boolean bindToService(final Context context,
            final ServiceConnection callback) {
        // Starting the service before binding keeps it running after the last client unbinds. Bind
        // flags of 0 do not create the service on their own.
        context.startService(new Intent(context, SolviVanService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        // One binder per context: binding the same context again replaces its map entry.
        sConnectionMap.put(context, sb);
        // The result is bindService's return value. sService is filled in later, in
        // ServiceBinder.onServiceConnected, not by this call.
        return context.bindService((new Intent()).setClass(context,
                SolviVanService.class), sb, 0);
    }

    public static void unbindFromService(final Context context) {
        // A context that was never bound finds no entry, and the call does nothing.
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb != null) {
            context.unbindService(sb);
            if (sConnectionMap.isEmpty()) {
                // presumably there is nobody interested in the service at this point,
                // so don't hang on to the ServiceConnection
                sService = null;
            }
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Sets the shared interface before forwarding, so the caller's callback can already
        	// use sService.
        	sService = IMyRemoteService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback, so the callback still sees the old interface.
            sService = null;
        }
    }

	public static void createProgramDir(){
		if (SdCard()){
        	File sddir = new File("/sdcard/SolviVan");
        	// mkdir creates only the last directory, so /sdcard itself must already exist.
        	if (!sddir.exists()){sddir.mkdir();}

        	File sddir1 = new File("/sdcard/MDPlayList");
        	if (!sddir1.exists()){sddir1.mkdir();}
	    }
	}

	/**
	 * Returns true only when a new file was created. An existing file or a failure returns false,
	 * and a failure is shown as a toast on the given context.
	 */
	public static boolean createProgramFile(Context context,String namedir,String namefile){
		Boolean res = false;
		if (SdCard()){
	    	File sdfile = new File("/sdcard/"+namedir+"/"+namefile);
	    	if (!sdfile.exists()){
				try {
					sdfile.createNewFile();
					res = true;
				} catch (IOException e) {
					Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
	    } return res;
	}

	/**
	 * Returns null when storage is unavailable, and an empty list for an empty file name or a
	 * failed open. Lines read before an exception are kept, and line separators are stripped.
	 */
	public static ArrayList<String> readLastList(Context context,String dir,String file){
		ArrayList<String> res = null;
		if (SdCard()){
	    	res = new ArrayList<String>();
	    	if (!file.equals("")){
				try (FileInputStream fstream = new FileInputStream("/sdcard/"+dir+"/"+file))
				{
			    	DataInputStream in = new DataInputStream(fstream);
			    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    	String tmpStr;

			    	while ((tmpStr = br.readLine()) != null) {
			    		res.add(tmpStr);
			        } in.close();
				}catch (Exception e){}
			}
		} return res;
	}

	@SuppressWarnings("resource")
	public static void writeLastList(Context context,String dir,String file,ArrayList<String> list){
		BufferedWriter bufferedWriter = null;
		try{
			if (SdCard()){
		    	String full_name = "/sdcard/"+dir+"/"+file;
		    	File f = new File(full_name);
		    	// создаем если его не существует
		    	if (!f.exists()){
		    		createProgramDir();
		    		createProgramFile(context,dir,file);
		    	}				
					// FileWriter truncates the file, so the whole list replaces the earlier
					// contents, one element per line.
					bufferedWriter = new BufferedWriter(new FileWriter(full_name));
					
					for (int i=0; i <= list.size() - 1; i++){
						bufferedWriter.write(list.get(i));
						bufferedWriter.newLine();
					}
		    }
	    } catch (FileNotFoundException e) {
	    	Toast.makeText(context, "write: FileNotFoundException", Toast.LENGTH_SHORT).show();
	    } catch (IOException e) {
	    	Toast.makeText(context, "write: IOException", Toast.LENGTH_SHORT).show();
	    } finally {
	    	if (bufferedWriter != null) {
	    		try {
					// Flushing in finally makes sure lines buffered before an exception are still
					// written before the file is closed.
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}

	/**
	 * SHUFFLE_ON builds a random order with the song at pos first, and SHUFFLE_OFF restores the
	 * original order. The result holds original indices as strings, parallel to pl_list. Any other state,
	 * or no SD card, gives an empty list or null.
	 */
	public static ArrayList<String> getShuffleList(int pos,int shuffleState,ArrayList<String> pl_original,ArrayList<String> pl_list,int[] currentSong){
		// On SHUFFLE_ON and SHUFFLE_OFF, pl_list is cleared and refilled in place, so the caller
		// sees the new order.
		ArrayList<String> res = null;
		if (SdCard()){
	    	res = new ArrayList<String>();
			// перешафлить, или заново отсортировать если надо
			if (shuffleState == SolviVanService.SHUFFLE_ON) {
				Hashtable<Integer,Integer> Shuffle = new Hashtable<Integer,Integer>();
				ArrayList<String> pl_tmp = new ArrayList<String>();
				pl_tmp.addAll(pl_original);

				// очистка
				pl_list.clear();

				Random rnd = new Random();
				int cnt = 0;
				int x = 0;
				int ii = 0;

				cnt = pl_tmp.size();
				// x is the number of random slots still to fill. It is one fewer when pos fixes
				// the first song, and pos must then be a valid index into pl_original.
				x = pl_tmp.size();

				// текущую песню ставим первой
				if (pos>=0) {
					--x;
					Shuffle.put(pos, pos);
					pl_list.add(pl_tmp.get(pos));
					res.add(String.valueOf(pos));	
				}

				// цикл от 0 до размера массива штатного .получим какае-то число и проверим получили ли мы его, если нет добавляем
				for (int i=0; i<x; ++i){
					// заполнение Hashtable Shuffle_
					while (true){
						ii = rnd.nextInt();
						// % on a negative int gives a value in (−cnt, 0], so taking abs yields an
						// index from 0 to cnt−1. Indices already in Shuffle are redrawn until an
						// unused one appears. For example, with 4 songs and pos 2, res starts as
						// ["2"] and then gets 0, 1 and 3 in random order, such as "2","3","0","1".
						ii = Math.abs(ii % cnt);
						if (Shuffle.containsKey(ii) == false) break;
					} Shuffle.put(ii, ii);
					pl_list.add(pl_tmp.get(ii));
					res.add(String.valueOf(ii));	
				} currentSong[0] = 0;
				// The current song now sits at position 0 of the shuffled list.
				currentSong[1] = 0;
			} else if (shuffleState == SolviVanService.SHUFFLE_OFF) {
				String str = "";
				if (pl_list.size()>0)
					str = pl_list.get(currentSong[0]);
				else str = pl_original.get(0);
				pl_list.clear();
				pl_list.addAll(pl_original);
				int cnt = pl_list.size() - 1;
				for (int i=0; i <= cnt; i++){
					// The first equal entry wins when paths repeat. If none matches, currentSong
					// keeps its old values.
					if (pl_list.get(i).equals(str)) {
						currentSong[0] = i;
						currentSong[1] = i;
						break;
					}
				}
				// With the original order restored, each position maps to itself: 0, 1, …, n−1.
				for (int i=0; i <= cnt; i++){
					res.add(String.valueOf(i));
				}
			}
	    }
	    return res;
	}

	public static boolean SdCard(){
		boolean res = false;
		// Any state other than shared, unmounted or removed counts as available, read-only media
		// included.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) && 
		    !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) && 
		    !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)){

			res = true;
		} return res;
	}

	public static String[] getSongInfo(String song_path){
		// artist, album, title, album_id, duration
		String[] sinf = new String[]{"","","","",""};
		if (SdCard()){
			String path_song = song_path;
    		if (VersionSDK.equals("8")){path_song = "/mnt" + song_path;}
			// Cue entries are matched without regard to case. Their cache key is the unprefixed
			// song_path, and the cue file name is the text between the first and second colon.
			if (path_song.toUpperCase().indexOf("CUE:")>=0) {
				if (!FillPlayList.ht_cue.containsKey(song_path)){
					String cue_name = song_path.split(":")[1];
					FillPlayList.getAudioFileNameFromCue(cue_name,true);
				}
				try {
					// The cached entry is split on ";" and replaces sinf. If the entry is still
					// missing, the exception is swallowed and the five empty fields are returned.
					sinf = FillPlayList.ht_cue.get(song_path).split(";");
				} catch (Exception e) {}
			} else {
			    Cursor mCursor = null;
			    try{
	    			if (!path_song.equals("")){
			            String[] selectionArgs = new String[]{ path_song };
			            mCursor = mContext.getContentResolver().query(
			            	    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursorCols_songInfo, "_data=?" , selectionArgs, null);
			            if(mCursor != null) {
			            	// The result of moveToFirst is ignored. With no matching row,
			            	// getString throws, and the catch below falls back to the file name.
			            	mCursor.moveToFirst();
			            		sinf[0] = CyrilictoUTF8(mCursor.getString(0));
			            		sinf[1] = CyrilictoUTF8(mCursor.getString(1));
			            		sinf[2] = CyrilictoUTF8(mCursor.getString(2));
			            		sinf[3] = mCursor.getString(3);
			            		// The stored duration in milliseconds is turned into display text
			            		// by getSongTime.
			            		sinf[4] = getSongTime(Integer.parseInt(mCursor.getString(4)));
			            	mCursor.close();
			            }
	    			}
	    		} catch (Exception e){
	    			if (mCursor != null) mCursor.close();
	    			// получаем имя файла из пути
			    	File f = new File(path_song);
	    			// Fields filled before the exception keep their values, and only the title is
	    			// replaced with the file name.
	    			sinf[2] = f.getName();
	    		}
	    	}
	    } return sinf;
	}

	/**
	 * Maps each entry of the shuffled list pl_l to the index of its first equal entry in pl_o. For
	 * example, with pl_o [a,b,c] and pl_l [c,a,b] the result is ["2","0","1"]. Lists of different
	 * or zero size give an empty result, and an entry with no match adds nothing, which shortens
	 * the result.
	 */
	public static ArrayList<String> buildShuffOrig(ArrayList<String> pl_o,ArrayList<String> pl_l,
			String curr_path,int[] currentSong){
		ArrayList<String> res = new ArrayList<String>();
		if (pl_o.size() > 0 && pl_o.size() == pl_l.size()){
			int cnt = pl_l.size() - 1;
			for (int i=0; i <= cnt; i++){
				int k=0;
				while (k <= cnt){
					if (pl_l.get(i).equals(pl_o.get(k))) {
						res.add(String.valueOf(k));
						break;
					} ++k;
				}
				// A currentSong[0] of −1 is left unchanged. Otherwise it is set to the last
				// position in pl_l that equals curr_path.
				if (currentSong[0] != -1 && pl_l.get(i).equals(curr_path)) {
					currentSong[0] = i;
				}
			} return res;
		} return res;
	}
}
