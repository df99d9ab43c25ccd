import java.io.UnsupportedEncodingException;

/**
 * Turns bytes into text and back in the encoding chosen under Advanced, Text encoding. The names
 * stored there (ISO-8859-1, ISO-8859-2, KOI8R, CP1251, CP1257, in any case, or any other name
 * typed under "Other") are mapped to the platform's charset names.
 */
public class Encoding {

	public static String toString(byte[] b, int offset, int length, String encoding) {
		try {
			return new String(b, offset, length, charset(encoding));
		} catch (UnsupportedEncodingException e) {
			return new String(b, offset, length);
		}
	}

	public static byte[] getBytes(String s, String encoding) {
		try {
			return s.getBytes(charset(encoding));
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	private static String charset(String encoding) {
		String e = encoding.toLowerCase();
		if (isiso8859_2(e))
			return "ISO-8859-2";
		if (iskoi8r(e))
			return "KOI8-R";
		if (iscp1251(e))
			return "windows-1251";
		if (iscp1257(e))
			return "windows-1257";
		return encoding;
	}

	/**
	 * The name without '-', '_' and spaces, so "koi8-r", "koi8_r" and "koi8r" compare alike.
	 */
	private static String strip(String encoding) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < encoding.length(); i++) {
			char c = encoding.charAt(i);
			if (c != '-' && c != '_' && c != ' ')
				sb.append(c);
		}
		return sb.toString();
	}

	public static boolean isiso8859_2(String encoding) {
		return strip(encoding).equals("iso88592");
	}

	public static boolean iskoi8r(String encoding) {
		return strip(encoding).equals("koi8r");
	}

	public static boolean iscp1251(String encoding) {
		String e = strip(encoding);
		return e.equals("cp1251") || e.equals("windows1251");
	}

	public static boolean iscp1257(String encoding) {
		String e = strip(encoding);
		return e.equals("cp1257") || e.equals("windows1257");
	}
}
