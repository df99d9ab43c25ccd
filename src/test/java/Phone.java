import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.*;

/** Test helper: runs the MIDlet in MicroEmulator (Headless) and plays a loopback IRC server. */
public class Phone {
	static Display display;

	/** Starts WLIrc as the emulator does, once per test JVM; files live under fsRoot when it is given. */
	static void start(File fsRoot) throws Exception {
		if (display != null) return;
		if (fsRoot != null) {
			Map<String, String> config = new HashMap<>();
			config.put("fsRoot", fsRoot.getAbsolutePath() + "/");
			new org.microemu.cldc.file.FileSystem().registerImplementation(config);
		}
		// MicroEmulator's event thread can die racing startApp over the main form's commands
		// (an emulator fault); a new thread then takes up its queue
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			try {
				java.lang.reflect.Field f = Display.class.getDeclaredField("eventDispatcher");
				f.setAccessible(true);
				if (t.getName().equals("event-thread")) new Thread((Runnable) f.get(Display.getDisplay(WLIrc.wlirc)), t.getName()).start();
			} catch (ReflectiveOperationException x) {
				throw new RuntimeException(x);
			}
		});
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "WLIrc" });
		// startApp has run when the expiry check took Connect off the menu
		until("the MIDlet runs", () -> WLIrc.mainForm != null && Press.has(WLIrc.mainForm, "Exit") && !Press.has(WLIrc.mainForm, "Connect"));
		display = Display.getDisplay(WLIrc.wlirc);
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (done.call()) return;
		throw new AssertionError("timed out waiting until " + what + "; showing " + title(current()));
	}

	static String title(Displayable d) {
		return d == null ? null : d.getTitle();
	}

	/** Waits until a screen with this title is shown and gives it. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T shown(String title) throws Exception {
		until(title + " is shown", () -> title.equals(title(current())));
		return (T) current();
	}

	/** The lines a window holds, as text, once it has laid them out (addText holds the item's lock). */
	static String text(ScreenOutput window) {
		StringBuilder sb = new StringBuilder();
		synchronized (window.witem) {
			for (Object m : window.witem.origmessage) sb.append(((Message) m).getText()).append('\n');
		}
		return sb.toString();
	}

	/** Fills the Configuration form and saves it. */
	static void configure(String nick, String channels, String host, int port) throws Exception {
		display.setCurrent(WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "Configuration");
		Form f = shown("Config");
		String[] values = { nick, "Real Name", channels, host, "" + port, "" };
		for (int i = 0; i < values.length; i++) ((TextField) f.get(i)).setString(values[i]);
		Press.command(f, "Save");
		until("the main form is back", () -> current() == WLIrc.mainForm);
	}

	/** Connects as the Connect command does; the expiry check removed it from the menu. */
	static void connect() {
		WLIrc.wlirc.commandAction(WLIrc.wlirc.connectCommand, WLIrc.mainForm);
	}

	/** A loopback IRC server for one client. */
	static class Peer implements Closeable {
		ServerSocket server;
		Socket socket;
		BufferedReader in;
		Writer out;

		Peer() throws IOException {
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		}

		int port() {
			return server.getLocalPort();
		}

		void accept() throws IOException {
			server.setSoTimeout(20000);
			socket = server.accept();
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
		}

		/** Reads the client's lines until one starts with the prefix, and gives it. */
		String expect(String prefix) throws IOException {
			for (String l; (l = in.readLine()) != null;)
				if (l.startsWith(prefix)) return l;
			throw new EOFException("closed before " + prefix);
		}

		void send(String line) throws IOException {
			out.write(line + "\r\n");
			out.flush();
		}

		/** Accepts the client and answers its registration. */
		void welcome(String nick) throws IOException {
			accept();
			expect("USER");
			send(":irc.test 001 " + nick + " :Welcome to the test net " + nick);
		}

		public void close() throws IOException {
			if (socket != null) socket.close();
			server.close();
		}
	}
}
