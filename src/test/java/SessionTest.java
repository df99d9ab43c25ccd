import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** One IRC session over a socket to a loopback server, step by step as a user goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	static Phone.Peer peer;

	@BeforeClass
	public static void start() throws Exception {
		peer = new Phone.Peer();
		Phone.start(null);
		Phone.configure("me", "#chan", "127.0.0.1", peer.port());
		Form server = SettingsTest.advanced("Server");
		((TextField) server.get(0)).setString("MODE me +i; AWAY :busy");
		Press.command(server, "Save");
		Press.command(WLIrc.mainForm, "Display settings");
		Form gui = Phone.shown("Display settings");
		((ChoiceGroup) gui.get(0)).setSelectedIndex(4, true);
		Press.command(gui, "Save");
	}

	@AfterClass
	public static void stop() throws Exception {
		peer.close();
	}

	static Channel chan() {
		return (Channel) WLIrc.getChannels().get("#CHAN");
	}

	/** Types a line into a window's text box and sends it. */
	static void say(ScreenOutput w, String text) throws Exception {
		Press.item(w.witem, "Msg");
		TextBox t = Phone.shown("Write text");
		t.setString(text);
		Press.command(t, "Send");
	}

	static void answer(ScreenOutput w, String command, String title, String text) throws Exception {
		Press.item(w.witem, command);
		TextBox t = Phone.shown(title);
		t.setString(text);
		Press.command(t, "Ok");
	}

	static void shows(ScreenOutput w, String text) throws Exception {
		Phone.until(w.getName() + " shows " + text, () -> Phone.text(w).contains(text));
	}

	static void displaySettings(boolean textField, String max) throws Exception {
		Press.command(WLIrc.mainForm, "Display settings");
		Form gui = Phone.shown("Display settings");
		((ChoiceGroup) gui.get(0)).setSelectedIndex(0, textField);
		((TextField) gui.get(3)).setString(max);
		Press.command(gui, "Save");
	}

	@Test
	public void a_connectRegistersRunsScriptAndJoins() throws Exception {
		Phone.connect();
		peer.accept();
		assertEquals("NICK me", peer.expect("NICK"));
		assertEquals("USER me 0 * :Real Name", peer.expect("USER"));
		peer.send(":irc.test 001 me :Welcome me");
		assertEquals("MODE me +i", peer.expect("MODE"));
		assertEquals("AWAY :busy", peer.expect("AWAY"));
		assertEquals("JOIN #chan", peer.expect("JOIN"));
		peer.send(":irc.test 372 me :- the motd");
		peer.send(":me!u@h JOIN :#chan");
		peer.send(":irc.test 332 me #chan :the topic");
		peer.send(":irc.test 353 me = #chan :@me bob +carol");
		peer.send(":irc.test 366 me #chan :End of NAMES list");
		Phone.until("the channel window", () -> chan() != null && chan().getDisplayable() == Phone.current());
		shows(WLIrc.getConsole(), "Connecting to 127.0.0.1:" + peer.port());
		shows(WLIrc.getConsole(), "- the motd");
		Phone.until("the names", () -> chan().list.toString().equals("[+carol, @me, bob]") && chan().witem.header.startsWith("#chan[3]"));
		assertEquals("#chan[3]: the topic", chan().witem.header);
	}

	@Test
	public void b_channelReadsAndSends() throws Exception {
		peer.out.write(":bob!b@h PRIVMSG #chan :hello");
		peer.out.flush();
		Thread.sleep(300);
		peer.send(" me");
		shows(chan(), "bob> hello me");
		say(chan(), "hi all");
		assertEquals("PRIVMSG #chan :hi all", peer.expect("PRIVMSG"));
		say(chan(), "/me waves");
		assertEquals("PRIVMSG #chan :\u0001ACTION waves\u0001", peer.expect("PRIVMSG"));
		shows(chan(), "* me waves");
		say(chan(), "/msg bob psst");
		assertEquals("PRIVMSG bob :psst ", peer.expect("PRIVMSG"));
		say(chan(), "/whois carol");
		assertEquals("whois carol", peer.expect("whois"));
		say(chan(), "/clear");
		chan().witem.keyPressed(Canvas.KEY_POUND);
		chan().witem.keyPressed(Canvas.KEY_POUND);
		assertEquals("window cleared!\n", Phone.text(chan()));
		assertEquals(1, chan().witem.v.size());
		displaySettings(false, "5");
		for (int i = 1; i <= 9; i++) peer.send(":bob!b@h PRIVMSG #chan :max " + i);
		shows(chan(), "max 9");
		StringBuilder lines = new StringBuilder();
		for (Object l : chan().witem.v) lines.append(((String[]) l)[0].substring(1)).append('|');
		assertEquals("bob> max 5|bob> max 6|bob> max 7|bob> max 8|bob> max 9|", lines.toString());
		displaySettings(false, "100");
		chan().show();
		chan().witem.keyPressed(Canvas.KEY_NUM5);
		Press.item(chan().witem, "View topic");
		assertEquals("the topic", ((Alert) Phone.shown("Topic")).getString());
	}

	@Test
	public void c_namesListCommands() throws Exception {
		WindowItem w = chan().witem;
		w.keyPressed(Canvas.KEY_NUM5);
		w.keyPressed(Canvas.KEY_NUM8);
		w.keyPressed(Canvas.KEY_NUM8);
		assertEquals("bob", chan().list.elementAt(w.list_selected));
		Press.item(w, "Whois");
		assertEquals("whois bob", peer.expect("whois"));
		Press.item(w, "Control");
		List control = Phone.shown("bob");
		Press.select(control, "Op");
		assertEquals("mode #chan +o bob", peer.expect("mode"));
		Press.select(control, "Devoice");
		assertEquals("mode #chan -v bob", peer.expect("mode"));
		// a new query window comes up over the control list; the user goes back to the channel
		peer.send(":gil!g@h PRIVMSG me :hi");
		Phone.until("gil's window", () -> WLIrc.getPrivates().get("GIL") != null && Phone.current() != control);
		Press.item(((ScreenOutput) WLIrc.getPrivates().get("GIL")).witem, "Close");
		chan().show();
		Press.item(w, "Ctcp");
		Press.select(Phone.shown("bob"), "Ping");
		String ping = peer.expect("PRIVMSG bob :\u0001PING ");
		peer.send(":bob!b@h NOTICE me :" + ping.substring(ping.indexOf('\u0001')) + "\u0001");
		shows(WLIrc.getConsole(), "Ping reply from bob: 0.");
		Press.item(w, "Control");
		Press.select(Phone.shown("bob"), "[Back]");
		Phone.until("the channel again", () -> Phone.current() == chan().getDisplayable());
		Press.item(w, "Control");
		Press.select(Phone.shown("bob"), "Kick");
		assertEquals("kick #chan bob", peer.expect("kick"));
		Press.item(w, "Query");
		Phone.until("a query window", () -> WLIrc.getPrivates().get("BOB") != null);
		w.keyPressed(Canvas.KEY_NUM5);
	}

	@Test
	public void d_othersEventsKeepNamesRight() throws Exception {
		peer.send(":dave!d@h JOIN #chan");
		peer.send(":me!u@h MODE #chan +ov-o dave bob me");
		peer.send(":bob!b@h NICK robert");
		peer.send(":me!u@h KICK #chan carol :out");
		peer.send(":dave!d@h TOPIC #chan :new topic");
		shows(chan(), "dave changed the topic to: new topic");
		assertEquals("[+robert, @dave, me]", chan().list.toString());
		peer.send(":dave!d@h PART #chan :bye");
		peer.send(":robert!b@h QUIT :gone");
		shows(chan(), "robert has quit (gone)");
		String text = Phone.text(chan());
		for (String s : new String[] { "dave has joined #chan", "me sets mode +ov-o dave bob me", "bob is now known as robert",
				"carol was kicked by me (out)", "dave has left #chan" })
			assertTrue(s, text.contains(s));
		assertEquals("[me]", chan().list.toString());
		assertEquals("#chan[1]: new topic", chan().witem.header);
	}

	@Test
	public void e_privateWindowsBothWays() throws Exception {
		peer.send(":eve!e@h PRIVMSG me :psst");
		Phone.until("eve's window", () -> WLIrc.getPrivates().get("EVE") != null);
		Private eve = (Private) WLIrc.getPrivates().get("EVE");
		shows(eve, "eve> psst");
		say(eve, "yes?");
		assertEquals("PRIVMSG eve :yes?", peer.expect("PRIVMSG"));
		for (String nick : new String[] { "eve", "fay" }) {
			answer(chan(), "Query", "Query", nick);
			Phone.until(nick + "'s window is shown", () -> ((ScreenOutput) WLIrc.getPrivates().get(nick.toUpperCase())).getDisplayable().isShown());
		}
		say(eve, "again");
		assertEquals("PRIVMSG eve :again", peer.expect("PRIVMSG"));
		Press.item(((Private) WLIrc.getPrivates().get("FAY")).witem, "Close");
		Press.item(eve.witem, "Close");
		assertNull(WLIrc.getPrivates().get("EVE"));
		assertFalse(WLIrc.allwindows.contains(eve));
	}

	@Test
	public void f_consoleSendsRawLinesAndShowsErrors() throws Exception {
		Console console = WLIrc.getConsole();
		say(console, "PRIVMSG bob :raw");
		assertEquals("PRIVMSG bob :raw", peer.expect("PRIVMSG"));
		shows(console, "PRIVMSG bob :raw");
		peer.send(":irc.test 401 me nobody :No such nick");
		shows(console, "nobody No such nick");
	}

	@Test
	public void g_windowsListSwitchingTabsScrollingAndStar() throws Exception {
		Press.item(chan().witem, "Windows");
		List windows = Phone.shown("Windows");
		assertEquals("Status #chan bob", windows.getString(0) + " " + windows.getString(1) + " " + windows.getString(2));
		Press.select(windows, "bob");
		ScreenOutput bob = (ScreenOutput) WLIrc.getPrivates().get("BOB");
		Phone.until("bob is shown", () -> bob.getDisplayable().isShown());
		bob.witem.traverse(Canvas.RIGHT, 0, 0, new int[4]);
		Phone.until("the right one, round to Status", () -> WLIrc.getConsole().getDisplayable().isShown());
		WLIrc.getConsole().witem.traverse(Canvas.LEFT, 0, 0, new int[4]);
		Phone.until("the left one, round to bob", () -> bob.getDisplayable().isShown());
		peer.send(":dave!d@h PRIVMSG #chan :while away");
		Phone.until("the #chan tab is marked", () -> chan().witem.windowstatus == 1);
		chan().show();
		for (int i = 0; i < 30; i++) peer.send(":dave!d@h PRIVMSG #chan :line " + i);
		shows(chan(), "line 29");
		WindowItem w = chan().witem;
		int bottom = w.v.size() - w.getMaxlinesScreen();
		assertTrue(bottom > 0);
		assertEquals(bottom, w.position);
		w.keyPressed(Canvas.KEY_NUM1);
		w.keyPressed(Canvas.KEY_NUM8);
		assertEquals(1, w.position);
		w.keyPressed(Canvas.KEY_NUM7);
		assertEquals(bottom, w.position);
		w.keyPressed('*');
		assertEquals("Write text", ((TextBox) Phone.shown("Write text")).getTitle());
	}

	@Test
	public void h_favoritesSaveCompleteDelete() throws Exception {
		TextBox t = (TextBox) Phone.current();
		t.setString("hello fav");
		Press.command(t, "Save Fav");
		assertEquals("[hello fav]", SettingsTest.restarted().messages.toString());
		Phone.display.setCurrent(t);
		t.setString("hel");
		Press.command(t, "Favorites");
		assertEquals("hello fav", t.getString());
		Press.command(t, "Delete Fav");
		Press.select(Phone.shown("Delete favorites"), "hello fav");
		Phone.shown("Deleted");
		assertEquals("[]", SettingsTest.restarted().messages.toString());
		// with the inline text field, Delete Fav returns to the window
		displaySettings(true, "100");
		peer.send(":ida!i@h PRIVMSG me :hi");
		Phone.until("ida's window", () -> WLIrc.getPrivates().get("IDA") != null);
		ScreenOutput ida = (ScreenOutput) WLIrc.getPrivates().get("IDA");
		Phone.until("ida's window is shown", () -> ida.getDisplayable().isShown());
		TextField field = (TextField) ((Form) ida.getDisplayable()).get(1);
		field.setString("inline fav");
		Press.item(field, "Save Fav");
		Press.command(Phone.shown("Saved"), "OK");
		Phone.until("ida's window after Saved", () -> ida.getDisplayable().isShown());
		Press.item(field, "Delete Fav");
		Press.select(Phone.shown("Delete favorites"), "inline fav");
		Press.command(Phone.shown("Deleted"), "OK");
		Phone.until("ida's window after Deleted", () -> ida.getDisplayable().isShown());
		assertEquals("[]", SettingsTest.restarted().messages.toString());
		displaySettings(false, "100");
	}

	@Test
	public void i_formattingCharsInsertedAndShown() throws Exception {
		Press.item(chan().witem, "Msg");
		TextBox t = Phone.shown("Write text");
		t.setString("x");
		Press.command(t, "Insert bold char");
		Press.command(t, "Insert color char");
		Press.command(t, "Insert Underline char");
		assertEquals("x\u0002\u0003\u001f", t.getString());
		Press.command(t, "Cancel");
		peer.send(":dave!d@h PRIVMSG #chan :\u0002bold\u0002 plain");
		Phone.until("the line is laid out", () -> ((String[]) chan().witem.v.lastElement()).length == 3);
		String[] parts = (String[]) chan().witem.v.lastElement();
		assertEquals("bold", parts[1].substring(1));
		assertEquals(Font.STYLE_BOLD, (parts[1].charAt(0) & 0xF) >> 1);
		assertEquals(Font.STYLE_PLAIN, (parts[2].charAt(0) & 0xF) >> 1);
		peer.send(":dave!d@h PRIVMSG #chan :red\u00034");
		Phone.until("a line ending in a colour code is laid out", () -> ((String[]) chan().witem.v.lastElement())[0].substring(1).equals("dave> red"));
	}

	@Test
	public void j_joinChannelAndChangeNick() throws Exception {
		answer(chan(), "Join", "Join channel", "other");
		assertEquals("JOIN #other", peer.expect("JOIN"));
		answer(chan(), "Change nick", "Change nick", "me2");
		assertEquals("NICK me2", peer.expect("NICK"));
		peer.send(":me!u@h NICK :me2");
		Phone.until("the names list has me2", () -> chan().list.toString().equals("[me2]"));
		say(chan(), "/me nods");
		shows(chan(), "* me2 nods");
	}

	@Test
	public void k_ctcpAnswers() throws Exception {
		peer.send(":bob!b@h PRIVMSG me2 :\u0001VERSION\u0001");
		assertTrue(peer.expect("NOTICE").startsWith("NOTICE bob :\u0001VERSION WLIrc 2.0 Beta 4"));
		peer.send(":bob!b@h PRIVMSG me2 :\u0001PING 42\u0001");
		assertEquals("NOTICE bob :\u0001PING 42\u0001", peer.expect("NOTICE"));
		peer.send(":bob!b@h PRIVMSG me2 :\u0001TIME\u0001");
		assertTrue(peer.expect("NOTICE").startsWith("NOTICE bob :\u0001TIME "));
	}

	static void notifier(String category) throws Exception {
		Phone.display.setCurrent(WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "Notifiers");
		Press.select(Phone.shown("Notifiers"), category);
		Form f = Phone.shown(category);
		((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
		Press.command(f, "Save");
	}

	@Test
	public void l_notificationsByChosenTypes() throws Exception {
		Press.command(WLIrc.mainForm, "Configuration");
		Form f = Phone.shown("Config");
		((TextField) f.get(5)).setString("zoe");
		Press.command(f, "Save");
		notifier("Channels");
		notifier("Friends");
		peer.send(":dave!d@h PRIVMSG #chan :look");
		assertEquals("dave> look", ((Alert) Phone.shown("#chan")).getString());
		peer.send(":zoe!z@h PRIVMSG me2 :hi friend");
		assertEquals("zoe> hi friend", ((Alert) Phone.shown("zoe")).getString());
	}

	@Test
	public void m_backgroundMainMenuResume() throws Exception {
		chan().show();
		Press.item(chan().witem, "Run in background");
		assertSame(chan().getDisplayable(), WLIrc.background_display);
		Press.item(chan().witem, "Main Menu");
		Phone.until("the main form", () -> Phone.current() == WLIrc.mainForm);
		assertFalse(Press.has(WLIrc.mainForm, "Connect"));
		Press.command(WLIrc.mainForm, "Resume connection");
		Phone.until("the console", () -> WLIrc.getConsole().getDisplayable().isShown());
	}

	@Test
	public void n_disconnectQuitsAndClearsWindows() throws Exception {
		Press.item(WLIrc.getConsole().witem, "Disconnect");
		assertTrue(peer.expect("Quit").startsWith("Quit :used WLIrc 2.0 Beta 4"));
		assertTrue(WLIrc.allwindows.isEmpty() && WLIrc.getChannels().isEmpty() && WLIrc.getPrivates().isEmpty());
		assertSame(WLIrc.mainForm, Phone.current());
	}
}
