package app.SolviVan;

import android.graphics.Bitmap;

interface IMyRemoteService {
	void addPlaylist(in List<String> list, in List<String> shuff_orig);
	void playFile(int song, int pos);
	void playPause();
	void pause();
	void stop();
	void skipForward();
	void skipBack();
	void setCurrSong(int song);
	void seekTo(int pos);
	void isUI(int state);
	void setCallback(IBinder binder);
	void setRepeatState(int state);
	void setFadeinState(boolean state);
	void setStatusBarIconState(boolean state);
	void setStartWhenPlugState(boolean state);
	void setPauseWhenUnPlugState(boolean state);
	void setCaptureBtnState(boolean state);
	void setVibrateState(boolean state);
	void setScrobSLSState(boolean state);
	void setShuffleState(int state);
	void sleepTimer(int interval);
	void setBatteryControl(boolean isBattery, int minLevel, int minAction);
	void setCrossfadeControl(in boolean[] args, float timing);
	int getRepeatState();
	int getShuffleState();
	String getTrackName();
	String getArtistName();
	String getAlbumName();
	Bitmap getCover();
	boolean isPlaying();
	void setWdgBackground(int color);
	void setWdgButtons(in boolean[] btns);
}
