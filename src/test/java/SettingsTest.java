/*
 * Drives each settings screen through the emulator, then reads the stored values with a fresh
 * Database, as a restarted phone would. Methods run in name order and share one MIDlet started
 * once per JVM, so later tests see settings saved by earlier ones. Each check saves a form through
 * its Save command, loads a new Database and compares fields. Several checks also reopen the form
 * to see the saved choice selected again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The settings forms, each saved and read back as after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
	}

	/**
	 * A new Database loads from storage, so its fields show only what was saved, not what the open
	 * forms hold.
	 */
	static Database restarted() {
		Database db = new Database(Phone.display);
		db.load();
		return db;
	}

	/**
	 * Shows the main form first because Advanced is a main-form command, then opens the named
	 * entry and returns its form once that title is shown.
	 */
	static Form advanced(String entry) throws Exception {
		Phone.display.setCurrent(WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "Advanced");
		Press.select(Phone.shown("Advanced"), entry);
		return Phone.shown(entry);
	}

	@Test
	public void a_configurationSavesAndRefusesAnEmptyNick() throws Exception {
		Phone.configure("tester", "#one,#two", "127.0.0.1", 6668);
		Database db = restarted();
		assertEquals("tester|#one,#two|127.0.0.1|6668|Real Name", db.nick + "|" + db.channels + "|" + db.host + "|" + db.port + "|" + db.realname);
		Press.command(WLIrc.mainForm, "Configuration");
		Form f = Phone.shown("Config");
		((TextField) f.get(0)).setString("");
		// An empty nick raises a Warning alert and leaves the stored nick as it was.
		Press.command(f, "Save");
		Alert a = Phone.shown("Warning");
		assertEquals("Nick must be set", a.getString());
		assertEquals("tester", restarted().nick);
		((TextField) f.get(0)).setString("tester");
		((TextField) f.get(4)).setString("");
		// An empty port is not saved, so the earlier 6668 stays.
		Press.command(f, "Save");
		assertEquals(6668, restarted().port);
	}

	@Test
	public void b_notifiersSaveTypesAndTestFiresThem() throws Exception {
		Phone.display.setCurrent(WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "Notifiers");
		Press.select(Phone.shown("Notifiers"), "Channels");
		Form f = Phone.shown("Channels");
		((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] { true, true, false, false, true, false });
		Press.item(f.get(1), "Test");
		assertEquals("This is a test", ((Alert) Phone.shown("Test")).getString());
		Press.command(f, "Save");
		// The six flags set on the Channels notifier come back as this stored string.
		assertEquals("AsV", restarted().notifier_CHAN);
		Press.select(Phone.shown("Notifiers"), "Channels");
		// Reopening the form restores the saved choices.
		assertTrue(((ChoiceGroup) ((Form) Phone.shown("Channels")).get(0)).isSelected(4));
	}

	@Test
	public void c_advancedFormsSaveEachSetting() throws Exception {
		Form f = advanced("Connection");
		((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] { true, true });
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
		Press.command(f, "Save");
		f = advanced("Http");
		((TextField) f.get(0)).setString("http://127.0.0.1:8080/irc");
		((TextField) f.get(1)).setString("3");
		((ChoiceGroup) f.get(2)).setSelectedFlags(new boolean[] { true, false });
		Press.command(f, "Save");
		f = advanced("Dcc");
		((TextField) f.get(0)).setString("127.0.0.1");
		((TextField) f.get(1)).setString("7000");
		Press.command(f, "Save");
		f = advanced("Server");
		((TextField) f.get(0)).setString("MODE tester +i;AWAY :here");
		((TextField) f.get(1)).setString("secret");
		Press.command(f, "Save");
		f = advanced("Text encoding");
		((ChoiceGroup) f.get(0)).setSelectedIndex(2, true);
		Press.command(f, "Save");
		Database db = restarted();
		// All the advanced fields are joined into one string, in the order they were set, so one
		// assertion checks every value.
		assertEquals("1 true true http://127.0.0.1:8080/irc 3 true false 127.0.0.1 7000 MODE tester +i;AWAY :here secret KOI8R",
				db.connection + " " + db.dcc_proxy + " " + db.socket_poll + " " + db.gateway + " " + db.polltime + " " + db.waitafterdata + " "
						+ db.fastconnect + " " + db.dcc_proxy_server + " " + db.dcc_proxy_port + " " + db.startupScript + " " + db.password + " " + db.encoding);
		f = advanced("Text encoding");
		assertTrue(((ChoiceGroup) f.get(0)).isSelected(2));
		((ChoiceGroup) f.get(0)).setSelectedIndex(5, true);
		((TextField) f.get(1)).setString("UTF-8");
		// With the sixth entry chosen, the typed name UTF-8 is stored as the encoding, and that
		// entry stays selected when the form is reopened.
		Press.command(f, "Save");
		assertEquals("UTF-8", restarted().encoding);
		assertTrue(((ChoiceGroup) advanced("Text encoding").get(0)).isSelected(5));
	}

	@Test
	public void d_displaySettingsAndFontWithPreview() throws Exception {
		Phone.display.setCurrent(WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "Display settings");
		Form f = Phone.shown("Display settings");
		((ChoiceGroup) f.get(0)).setSelectedFlags(new boolean[] { true, false, false, true, true });
		((ChoiceGroup) f.get(2)).setSelectedIndex(0, true);
		((TextField) f.get(3)).setString("42");
		Press.command(f, "Save");
		Database db = restarted();
		assertEquals("true false false true true 0 42", db.gui_show_textfield + " " + db.gui_show_names + " " + db.gui_light + " "
				+ db.gui_timestamp + " " + db.show_motd + " " + db.debug + " " + db.maxLinesInWindow);
		Press.command(WLIrc.mainForm, "Display settings");
		((TextField) ((Form) Phone.shown("Display settings")).get(3)).setString("");
		// An empty max-lines field keeps the saved 42.
		Press.command((Form) Phone.current(), "Save");
		assertEquals(42, restarted().maxLinesInWindow);

		Press.command(WLIrc.mainForm, "Display settings");
		Press.item(((Form) Phone.shown("Display settings")).get(1), "Change font");
		Form font = Phone.shown("Config font");
		ChoiceGroup size = (ChoiceGroup) font.get(0);
		size.setSelectedIndex(0, true);
		// Calls the listener directly, as a user's change would, so the preview item takes the new
		// font before its size is read.
		WLIrc.wlirc.itemStateChanged(size);
		// Index 0 of the size group gives the preview a large font.
		assertEquals(Font.SIZE_LARGE, ((WindowItem) font.get(3)).f.getSize());
		Press.command(font, "Save");
		assertEquals(0, restarted().font_size);
	}
}
