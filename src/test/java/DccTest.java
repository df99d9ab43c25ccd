import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import javax.microedition.lcdui.*;
import org.junit.*;

public class DccTest {
	static File fs = new File(System.getProperty("user.home"), "fs");
	static Phone.Peer peer;
	static byte[] sent = new byte[250000];

	@BeforeClass
	public static void session() throws Exception {
		new File(fs, "c/d").mkdirs();
		new File(fs, "e").mkdirs();
		new java.util.Random().nextBytes(sent);
		Files.write(new File(fs, "c/s.txt").toPath(), sent);
		Phone.start(fs);
		peer = new Phone.Peer();
		Phone.configure("me", "#t", "127.0.0.1", peer.port());
		Phone.connect();
		peer.welcome("me");
		peer.expect("JOIN #t");
		peer.send(":me!u@h JOIN #t");
		peer.send(":irc.test 353 me = #t :me bob");
		peer.send(":irc.test 366 me #t :End");
		peer.send("PING :x");
		peer.expect("PONG");
	}

	@Test
	public void receiveSavesTheFileOnYesAndNoDoesNothing() throws Exception {
		byte[] data = "some bytes of a file\n".repeat(100).getBytes();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String offer = ":bob!b@h PRIVMSG me :\u0001DCC SEND f.txt 2130706433 " + server.getLocalPort() + " " + data.length + "\u0001";
		peer.send(offer);
		Press.command(Phone.shown("Dcc Recieve"), "Yes");
		server.setSoTimeout(10000);
		try (Socket s = server.accept()) {
			s.getOutputStream().write(data);
		}
		Press.select(Phone.shown("/"), "c/");
		Press.command(Phone.shown("/c/"), "Save here");
		File f = new File(fs, "c/f.txt");
		Phone.until("the file is saved", () -> f.length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));

		f.delete();
		peer.send(offer);
		Press.command(Phone.shown("Dcc Recieve"), "No");
		server.setSoTimeout(1000);
		assertThrows(SocketTimeoutException.class, server::accept);
		assertFalse(f.exists());
	}

	@Test
	public void sendOffersAndSendsTheFile() throws Exception {
		send(0);
	}

	@Test
	public void sendThroughTheDccProxy() throws Exception {
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				DccProxy.serve(proxy);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		send(proxy.getLocalPort());
	}

	/** Dcc send from the names list of #t to bob, through the DCC proxy on proxyPort unless 0. */
	void send(int proxyPort) throws Exception {
		Press.command(WLIrc.mainForm, "Advanced");
		Press.select(Phone.shown("Advanced"), "Connection");
		Form f = Phone.shown("Connection");
		((ChoiceGroup) f.get(0)).setSelectedIndex(0, proxyPort > 0);
		Press.command(f, "Save");
		if (proxyPort > 0) {
			Press.command(WLIrc.mainForm, "Advanced");
			Press.select(Phone.shown("Advanced"), "Dcc");
			f = Phone.shown("Dcc");
			((TextField) f.get(0)).setString("127.0.0.1");
			((TextField) f.get(1)).setString("" + proxyPort);
			Press.command(f, "Save");
		}
		Channel c = (Channel) WLIrc.getChannels().get("#T");
		c.show();
		while (!c.witem.list_use) Press.item(c.witem, "Names");
		c.witem.list_selected = c.list.indexOf("bob");
		Press.item(c.witem, "Dcc send");
		Press.select(Phone.shown("/"), "c/");
		Press.select(Phone.shown("/c/"), "s.txt");
		String[] w = peer.expect("PRIVMSG bob :\u0001DCC SEND s.txt ").split(" ");
		assertEquals("" + sent.length, w[7]);
		if (proxyPort > 0) assertEquals("2130706433", w[5]);
		byte[] got = new byte[sent.length];
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(w[6]))) {
			s.setSoTimeout(20000);
			// reads blocks of 1 KB and acknowledges as DCC receivers do: the count received so far after each read
			DataOutputStream ack = new DataOutputStream(s.getOutputStream());
			for (int n = 0, r; n < got.length && (r = s.getInputStream().read(got, n, Math.min(1024, got.length - n))) > 0; ack.writeInt(n += r));
		}
		assertArrayEquals(sent, got);
	}

	@Test
	public void mainMenuFileBrowserWalksFoldersAndBack() throws Exception {
		Phone.display.setCurrent(WLIrc.mainForm);
		Phone.until("the main form", () -> Phone.current() == WLIrc.mainForm);
		Press.command(WLIrc.mainForm, "FileBrowser");
		List roots = Phone.shown("/");
		assertEquals(2, roots.size());
		Press.select(roots, "c/");
		Press.select(Phone.shown("/c/"), "d/");
		Press.select(Phone.shown("/c/d/"), "..");
		List c = Phone.shown("/c/");
		assertEquals("..", c.getString(0));
		Press.select(c, "s.txt");
		Press.command(c, "Back");
		Press.command(Phone.shown("/"), "Back");
		Phone.until("the main form is back", () -> Phone.current() == WLIrc.mainForm);
	}
}
