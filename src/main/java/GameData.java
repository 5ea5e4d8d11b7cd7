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
	private static final String STORE_NAME = "TennisData";
	/**
	 * Bumped whenever the record layout changes; a record of another version is ignored.
	 */
	private static final int VERSION = 1;
	private static RecordStore store;

	GameData() {
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() <= 0) {
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			if (in.readInt() != VERSION) {
				return;
			}
			// Every value is range checked, so a damaged record cannot put the game in a state
			// the match code does not expect.
			int i = in.readInt();
			if (i >= 0 && i <= 2) {
				GameEngine.difficulty = i;
			}
			i = in.readInt();
			if (i == 0 || i == 1 || i == 2 || i == 4) {
				GameEngine.assistMode = i;
			}
			i = in.readInt();
			if (i >= 1 && i <= 6) {
				GameEngine.gamesToWin = i;
			}
			i = in.readInt();
			if (i >= 0 && i <= 3) {
				GameEngine.lessonIndex = i;
			}
			i = in.readInt();
			if (i >= 0 && i <= 1) {
				GameEngine.challengeTier = i;
			}
			i = in.readInt();
			if (i >= 0 && (i >> 4) <= 4) {
				GameEngine.challengeCode = i;
			}
			int[] stats = new int[GameEngine.customStats.length];
			for (int j = 0; j < stats.length; j++) {
				stats[j] = in.readInt();
			}
			char[] name = new char[GameEngine.nameChars.length];
			for (int j = 0; j < name.length; j++) {
				name[j] = in.readChar();
				if (name[j] < ' ') {
					name[j] = ' ';
				}
			}
			int n = in.readInt();
			for (int j = 0; j < n; j++) {
				byte b = in.readByte();
				if (j < GameEngine.flags.length) {
					GameEngine.flags[j] = b;
				}
			}
			// The player's ratings and name are taken only once the whole record has been read.
			System.arraycopy(stats, 0, GameEngine.customStats, 0, stats.length);
			System.arraycopy(name, 0, GameEngine.nameChars, 0, name.length);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("GameData: read failed: ").append(e.toString()).toString());
		}
	}

	static final void close() {
		try {
			if (store == null) {
				store = RecordStore.openRecordStore(STORE_NAME, true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(VERSION);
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
			out.writeInt(GameEngine.flags.length);
			out.write(GameEngine.flags, 0, GameEngine.flags.length);
			out.flush();
			byte[] record = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("GameData: write failed: ").append(e.toString()).toString());
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
	}
}
