package app.SolviVan;

interface IMyCallBackService {
	void setPlayerState(int state, int song);
	void setSongInfo(int song);
	void closeApp();
	void setCurrentPos(int pos);
	void setCurrentDuration(int dur);
	void reInitPl(String storedPlName);
}
