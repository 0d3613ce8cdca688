/*
 * Background thread that writes a save into the named record store, in slots 1 to 7 in this order:
 * url, player name, score, flag, level info, extra info, then the byte array. A flag of "0" skips
 * saving entirely. Otherwise any exception is caught and kept for getError, and
 * Controller.closeRecordStore is called afterwards, even when opening the store failed and store
 * is null.
 */
import javax.microedition.rms.RecordStore;

final class SaveRecordThread extends Thread
	 {

	private String storeName;
	private String url;
	String playerName;
	String playerScore;
	String saveFlag;
	String levelInfo;
	String extraInfo;
	byte[] saveData;
	private Exception error;

	public SaveRecordThread(String storeName, String url, String playerName, String playerScore, String saveFlag, String levelInfo, String extraInfo, byte[] saveData) {
		this.storeName = storeName;
		this.url = url;
		this.playerName = playerName;
		this.playerScore = playerScore;
		this.saveFlag = saveFlag;
		this.levelInfo = levelInfo;
		this.extraInfo = extraInfo;
		this.saveData = saveData;
	}

	public final void run() {
		RecordStore store;
		if ("0".equals(this.saveFlag)) {
			return;
		}

		store = null;

		try {
			store = RecordStore.openRecordStore(this.storeName, true);
			// Yields before and between the string writes and the byte write so other threads can
			// run during the save.
			Thread.yield();
			Session.writeString(store, 1, this.url);
			Session.writeString(store, 2, this.playerName);
			Session.writeString(store, 3, this.playerScore);
			Session.writeString(store, 4, this.saveFlag);
			Session.writeString(store, 5, this.levelInfo);
			Session.writeString(store, 6, this.extraInfo);
			Thread.yield();
			Session.writeBytes(store, 7, this.saveData);
			// Drops the reference so this thread no longer holds the save buffer after writing it.
			this.saveData = null;
		} catch (Exception e) {
			this.error = e;
		} finally {
			Controller.closeRecordStore(store);
		}

	}

	/**
	 * Null unless run caught an exception, so it is only meaningful once the thread has finished.
	 */
	public final Exception getError() {
		return this.error;
	}
}
