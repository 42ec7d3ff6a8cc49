import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Resources by id, read from the jar on demand (works before init()); an id that ships nothing gives null.
 * Jar layout:
 *  - resource id N is the entry "/res/" + N as 8 lower-case hex digits (e.g. "/res/02000314"), raw bytes:
 *    type 2 PNG, type 4 palette (PLTE data + CRC), type 3 binary stream, 0xA mp3, 0xB MIDI,
 *    type 5 int table = big-endian s32 count, then count big-endian s32 values.
 *  - strings (type 1) of language L: one UTF-8 text "/res/strings_<code>.txt", code = en fr de it es pt for
 *    L = 0..5 (selectLanguage(L); default 0; a language that ships no file falls back to en).
 *    One string per line: id as 8 hex digits, '=', text; escapes \n \t \f \\ and \\uXXXX.
 * request/load/release calls are cache hints: requested ids are read into a cache until the batch is released;
 * each id read sends the progress event -2000000003 {done, total} that moves the loading bars.
 */
public final class ResourceLoader {
	private static final String[] LANGUAGES = {"en", "fr", "de", "it", "es", "pt"};

	private static Hashtable cache = new Hashtable();
	private static Vector pending = new Vector();
	private static Hashtable strings;
	private static int language;
	private static boolean paused;

	public static int getType(int id) {
		// 0x02000314 gives type 0x02000000 and index 0x314.
		return id & 0x0F000000;
	}

	public static int getIndex(int id) {
		return id & 0xFFFF;
	}

	private static String entryName(int id) {
		// Lower-case and unsigned, padded to the 8 digits ResBuild writes.
		String hex = Integer.toHexString(id);
		while (hex.length() < 8) {
			hex = "0" + hex;
		}
		return "/res/" + hex;
	}

	private static byte[] readAll(String name) {
		InputStream in = null;
		try {
			in = ResourceLoader.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			byte[] buf = new byte[4096];
			int len = 0;
			int n;
			while ((n = in.read(buf, len, buf.length - len)) != -1) {
				len += n;
				// The buffer doubles when full, so the next read always has room.
				if (len == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, len);
					buf = bigger;
				}
			}
			byte[] out = new byte[len];
			System.arraycopy(buf, 0, out, 0, len);
			return out;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static byte[] loadBytes(int id) {
		Integer key = new Integer(id);
		byte[] data = (byte[]) cache.get(key);
		if (data == null) {
			data = readAll(entryName(id));
			// Only requested ids are kept; any other id is read again on each call.
			if (data != null && pending.contains(key)) {
				cache.put(key, data);
			}
		}
		return data;
	}

	public static InputStream openStream(int id) {
		byte[] data = loadBytes(id);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public static int[] loadTable(int id) {
		byte[] b = loadBytes(id);
		if (b == null || b.length < 4) {
			return null;
		}
		int count = readInt(b, 0);
		// Bytes after the count values are ignored.
		if (count < 0 || 4 + count * 4 > b.length) {
			return null;
		}
		int[] table = new int[count];
		for (int i = 0; i < count; i++) {
			table[i] = readInt(b, 4 + i * 4);
		}
		return table;
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static Object loadResource(int id) {
		switch (getType(id)) {
			case 0x01000000:
				return getString(id);
			case 0x02000000:
				return ImageLoader.load(id);
			case 0x05000000:
				return loadTable(id);
			default:
				return loadBytes(id);
		}
	}

	public static void selectLanguage(int lang) {
		language = lang;
		// Dropping the table makes the next getString reload it in the new language.
		strings = null;
	}

	public static String getString(int id) {
		if (strings == null) {
			// An out-of-range language uses en.
			String code = LANGUAGES[language >= 0 && language < LANGUAGES.length ? language : 0];
			byte[] text = readAll("/res/strings_" + code + ".txt");
			if (text == null) {
				text = readAll("/res/strings_en.txt");
			}
			strings = parseStrings(text);
		}
		return (String) strings.get(new Integer(id));
	}

	private static Hashtable parseStrings(byte[] text) {
		Hashtable table = new Hashtable();
		if (text == null) {
			return table;
		}
		String all;
		try {
			all = new String(text, "UTF-8");
		} catch (Exception e) {
			return table;
		}
		int pos = 0;
		// A leading byte-order mark is skipped.
		if (all.length() > 0 && all.charAt(0) == '\uFEFF') {
			pos = 1;
		}
		while (pos < all.length()) {
			int end = all.indexOf('\n', pos);
			if (end == -1) {
				end = all.length();
			}
			String line = all.substring(pos, end);
			pos = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			// Lines without 8 characters and '=' at index 8 are skipped, and so are lines whose id
			// or escapes fail to parse.
			if (line.length() < 9 || line.charAt(8) != '=') {
				continue;
			}
			try {
				int id = (int) Long.parseLong(line.substring(0, 8), 16);
				table.put(new Integer(id), unescape(line.substring(9)));
			} catch (Exception e) {
			}
		}
		return table;
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A lone backslash at the end is kept as is.
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'n') {
				sb.append('\n');
			} else if (c == 't') {
				sb.append('\t');
			} else if (c == 'f') {
				sb.append('\f');
			} else if (c == 'u' && i + 4 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				// \\ and any other escaped char give that char.
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void request(int id) {
		Integer key = new Integer(id);
		// Each id is listed once.
		if (!pending.contains(key)) {
			pending.addElement(key);
		}
	}

	public static void loadRequested() {
		// While paused, nothing loads and no progress events are sent.
		if (paused) {
			return;
		}
		for (int i = 0; i < pending.size(); i++) {
			int id = ((Integer) pending.elementAt(i)).intValue();
			// String ids are loaded from the text file, not here, but they still count toward the
			// progress.
			if (getType(id) != 0x01000000) {
				loadBytes(id);
			}
			GameState2.handleEvent(-2000000003, 0, new int[] {i + 1, pending.size()});
		}
	}

	public static void release() {
		for (int i = 0; i < pending.size(); i++) {
			// Drops every cached entry of the batch, then the batch itself.
			cache.remove(pending.elementAt(i));
		}
		pending.removeAllElements();
	}

	public static void release(int id) {
		Integer key = new Integer(id);
		// Removing it from pending stops later loads of this id from being cached.
		cache.remove(key);
		pending.removeElement(key);
	}

	public static void purge() {
		System.gc();
	}

	public static void setPaused(boolean pause) {
		paused = pause;
	}
}
