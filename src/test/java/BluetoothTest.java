/*
 * Checks a Bluetooth connection end to end: a second JVM runs BluetoothRelay inside BlueCove's
 * emulated stack, and this JVM's phone joins the same emulated world through its RMI registry
 * port. The first connect must search, find the relay and carry IRC traffic both ways, and
 * disconnecting must end the relay's IRC link. The saved btspp URL then lets a second connect
 * reach the relay without searching.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Connect over Bluetooth: BlueCove's emulated stack, the relay stand-in in its own JVM (a device of its own). */
public class BluetoothTest {
	@Test
	public void connectFindsTheRelayAndTheNextConnectReusesItsUrl() throws Exception {
		int world;
		// Binding to port 0 takes a free port from the system; the socket closes at once so the
		// relay's JVM can bind that port as its registry.
		try (ServerSocket s = new ServerSocket(0)) {
			world = s.getLocalPort();
		}
		// the relay's JVM hosts the emulated Bluetooth world (on a free port) and offers the relay service in it
		Process relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryPort=" + world, "-cp", System.getProperty("java.class.path"), "BluetoothRelay").redirectErrorStream(true).start();
		try (Phone.Peer peer = new Phone.Peer()) {
			BufferedReader log = new BufferedReader(new InputStreamReader(relay.getInputStream()));
			// Blocks, echoing the relay's output, until it logs that it is offering the service;
			// if the relay exits first, the stream ends and the assertion fails.
			assertTrue(log.lines().peek(System.out::println).anyMatch(l -> l.contains("offering")));
			// Keeps draining the relay's output so the child process cannot stall on a full pipe.
			new Thread(() -> log.lines().forEach(System.out::println)).start();
			// Set before connecting so this JVM's BlueCove finds the registry that the relay
			// hosts.
			System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
			System.setProperty("bluecove.emu.rmiRegistryPort", "" + world);

			Phone.start(null);
			Phone.configure("bt", "#chan", "127.0.0.1", peer.port());
			Form f = SettingsTest.advanced("Connection");
			((ChoiceGroup) f.get(1)).setSelectedIndex(2, true);
			Press.command(f, "Save");
			Phone.connect();
			peer.accept();
			assertEquals("NICK bt", peer.expect("NICK"));
			assertEquals("USER bt 0 * :Real Name", peer.expect("USER"));
			peer.send(":irc.test 001 bt :Welcome bt");
			peer.expect("JOIN #chan");
			peer.send(":bt!u@h JOIN :#chan");
			Phone.until("#chan opens", () -> WLIrc.getChannels().get("#CHAN") != null);
			Channel chan = (Channel) WLIrc.getChannels().get("#CHAN");
			peer.send(":bob!u@h PRIVMSG #chan :hi over the air");
			Phone.until("the message shows", () -> Phone.text(chan).contains("bob> hi over the air"));
			SessionTest.say(chan, "hello bob");
			assertEquals("PRIVMSG #chan :hello bob", peer.expect("PRIVMSG"));
			assertTrue(Phone.text(WLIrc.getConsole()).contains("BluetoothServer found"));

			Press.item(chan.witem, "Disconnect");
			peer.expect("Quit");
			// A null line means the relay closed the IRC side once the phone dropped its link.
			assertNull("the relay ends the IRC link when the phone closes its own", peer.in.readLine());
			Database db = new Database(Phone.display);
			db.load();
			assertTrue(db.bluetoothstring, db.bluetoothstring.startsWith("btspp://"));
			Phone.connect();
			peer.welcome("bt");
			peer.expect("JOIN #chan");
			// With the saved URL no search runs, so the console never shows the search message.
			assertFalse(Phone.text(WLIrc.getConsole()).contains("Searching for bluetooth server"));
		} finally {
			relay.toHandle().destroy();
		}
	}
}
