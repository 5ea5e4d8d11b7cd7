import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings and progress held in GameEngine in one record of a RecordStore. The
 * constructor reads them (a first run keeps GameEngine's defaults) and leaves the store open;
 * close() writes them back and closes it. GameEngine also calls close() after a change worth
 * keeping; the next close() opens the store again.
 */
public final class GameData {
	/**
	 * The store stays open between the constructor and the first close(); null means it is closed.
	 */
	private static final String STORE_NAME = "TennisData";
	private static RecordStore store;

	GameData() {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// A first run finds no record, and GameEngine's static defaults stay in place.
			if (store.getNumRecords() <= 0) {
				return;
			}
			// The first record added to a RecordStore gets id 1, and close() only ever writes that
			// one. Fields are read in exactly the order close() writes them, so a field added to
			// one method must be added to the other at the same place.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			GameEngine.difficulty = in.readInt();
			GameEngine.assistMode = in.readInt();
			GameEngine.gamesToWin = in.readInt();
			GameEngine.lessonIndex = in.readInt();
			GameEngine.challengeTier = in.readInt();
			GameEngine.challengeCode = in.readInt();
			for (int j = 0; j < GameEngine.customStats.length; j++) {
				GameEngine.customStats[j] = in.readInt();
			}
			for (int j = 0; j < GameEngine.nameChars.length; j++) {
				GameEngine.nameChars[j] = in.readChar();
			}
			// If the record is shorter than expected, an exception stops reading here. Fields
			// already read keep their stored values and the rest keep their defaults.
			in.readFully(GameEngine.flags);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("GameData: read failed: ").append(e.toString()).toString());
		}
	}

	static final void close() {
		try {
			// The store is null after an earlier close(), so it is reopened here to write.
			if (store == null) {
				store = RecordStore.openRecordStore(STORE_NAME, true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameEngine.difficulty);
			out.writeInt(GameEngine.assistMode);
			out.writeInt(GameEngine.gamesToWin);
			out.writeInt(GameEngine.lessonIndex);
			out.writeInt(GameEngine.challengeTier);
			out.writeInt(GameEngine.challengeCode);
			for (int j = 0; j < GameEngine.customStats.length; j++) {
				out.writeInt(GameEngine.customStats[j]);
			}
			for (int j = 0; j < GameEngine.nameChars.length; j++) {
				out.writeChar(GameEngine.nameChars[j]);
			}
			out.write(GameEngine.flags, 0, GameEngine.flags.length);
			out.flush();
			byte[] record = bytes.toByteArray();
			// Record 1 is overwritten once it exists, so the store never holds more than one
			// record.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("GameData: write failed: ").append(e.toString()).toString());
		}
		// The store is closed even when writing failed. It is then nulled so the next close()
		// opens it again.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
	}
}
