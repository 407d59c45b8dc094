import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resources in its JAR, and its record in the phone's record store: the settings and
 * the saved games, ChessCanvas.max_record bytes in one record.
 */
final class AssetStore {
	static AssetStore loader;
	/** Set once the game has read, or tried to read, its record. */
	static boolean ready;
	static byte[] data;
	/** data has changes that save has not written yet. */
	static boolean dirty;

	static void init() {
		if (loader == null) {
			loader = new AssetStore();
		}
		if (data == null) {
			data = new byte[ChessCanvas.max_record];
		}
	}

	/** Names are given with or without the leading slash; all resources lie at the JAR's root. */
	private static String path(String name) {
		return name.startsWith("/") ? name : "/" + name;
	}

	static Image loadImage(String name) throws Exception {
		return Image.createImage(path(name));
	}

	/** Reads length bytes of a resource, or all of it when length is -1; null when there is none. */
	final byte[] readBytes(String name, int length) {
		InputStream in = AssetStore.class.getResourceAsStream(path(name));
		if (in == null) return null;
		byte[] bytes = new byte[length < 0 ? 1024 : length];
		int count = 0;
		try {
			int read;
			while (count < bytes.length && (read = in.read(bytes, count, bytes.length - count)) > 0) {
				count += read;
				if (count == bytes.length && length < 0) {
					byte[] larger = new byte[bytes.length * 2];
					System.arraycopy(bytes, 0, larger, 0, count);
					bytes = larger;
				}
			}
			in.close();
		} catch (Exception e) {
		}
		byte[] result = new byte[count];
		System.arraycopy(bytes, 0, result, 0, count);
		return result;
	}

	/** The size of a resource in bytes, 0 when there is none. */
	final int sizeOf(String name) {
		byte[] bytes = this.readBytes(name, -1);
		return bytes == null ? 0 : bytes.length;
	}

	/** A text resource, plain UTF-8. */
	final String getText(String name) {
		try {
			return new String(this.readBytes(name, -1), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** One row a line of a text resource, the line in column 0. */
	final String[][] loadStrings(String name) {
		String[] lines = split(this.getText(name), '\n');
		String[][] rows = new String[lines.length][1];
		for (int a = 0; a < lines.length; a++) {
			rows[a][0] = lines[a];
		}
		return rows;
	}

	/**
	 * Breaks text into lines no wider than width in font's measure, at spaces; a word wider than
	 * that stands alone. keepBreaks keeps the text's own line ends, else they count as spaces.
	 */
	final String[] wrapText(String text, TextRenderer font, int width, boolean keepBreaks) {
		String[] paragraphs = split(keepBreaks ? text : text.replace('\n', ' '), '\n');
		Vector lines = new Vector();
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = split(paragraphs[p], ' ');
			String line = "";
			for (int w = 0; w < words.length; w++) {
				String longer = w == 0 ? words[w] : line + " " + words[w];
				if (w > 0 && font.width(longer) > width) {
					lines.addElement(line);
					line = words[w];
				} else {
					line = longer;
				}
			}
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Splits at each separator; a '\r' before a line end and one empty piece at the end drop out. */
	private static String[] split(String text, char separator) {
		Vector pieces = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			String piece = text.substring(start, end);
			pieces.addElement(piece.endsWith("\r") ? piece.substring(0, piece.length() - 1) : piece);
			start = end + 1;
		}
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/** Reads the game's record into data; throws when the phone holds none. */
	static void open() throws Exception {
		RecordStore store = RecordStore.openRecordStore(ChessCanvas.gameName, false);
		try {
			byte[] record = store.getRecord(1);
			System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
		} finally {
			store.closeRecordStore();
		}
	}

	/** Writes data as the game's record when it has changed. */
	static void save() {
		if (!dirty) return;
		try {
			RecordStore store = RecordStore.openRecordStore(ChessCanvas.gameName, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				dirty = false;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
