/*
 * Pins down encoding lookups, nick trimming and string splitting by calling Encoding and Utils
 * directly, without the emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the windows and connections rest on: text encodings, nicks, splitting. */
public class RulesTest {
	@Test
	public void encodingsByTheirStoredNamesInAnyCase() {
		String russian = "\u041f\u0440\u0438\u0432\u0435\u0442";
		byte[] koi8 = { (byte) 0xf0, (byte) 0xd2, (byte) 0xc9, (byte) 0xd7, (byte) 0xc5, (byte) 0xd4 };
		// Stored encoding names match in any case: the same bytes come back from upper- and
		// lower-case names, and an unknown name uses the platform default.
		assertArrayEquals(koi8, Encoding.getBytes(russian, "KOI8R"));
		assertEquals(russian, Encoding.toString(koi8, 0, 6, "koi8r"));
		assertEquals(russian, Encoding.toString(Encoding.getBytes(russian, "CP1251"), 0, 6, "cp1251"));
		assertEquals("\u0105", Encoding.toString(new byte[] { (byte) 0xb1 }, 0, 1, "iso-8859-2"));
		assertEquals("\u0173", Encoding.toString(new byte[] { (byte) 0xf8 }, 0, 1, "CP1257"));
		assertTrue(Encoding.isiso8859_2("iso-8859-2") && Encoding.iskoi8r("koi8-r") && Encoding.iscp1251("windows-1251"));
		assertFalse(Encoding.iscp1257("cp1251"));
		// a name the platform does not know falls back to its default
		assertEquals("abc", Encoding.toString("abc".getBytes(), 0, 3, "no-such"));
	}

	@Test
	public void nicksAndSplitting() {
		assertEquals("bob", Utils.trimName("@bob"));
		assertEquals("bob", Utils.trimName("+bob"));
		assertEquals("bob", Utils.trimName("bob!b@host"));
		// Two separators in a row yield an empty string between them rather than being merged.
		assertArrayEquals(new String[] { "a", "", "b" }, Utils.splitString("a,,b", ","));
	}
}
