/*
 * A small stand-in for the Bluetooth relay server, the outside program that BluetoothIrc (Advanced >
 * Connection: Bluetooth) talks to; written from how BluetoothIrc calls it. It offers the SPP
 * service with the UUID of BluetoothIrc.UID on BlueCove's emulated stack, reads each client's
 * first line "host:port", opens a TCP connection to that IRC server (this machine only) and
 * copies bytes both ways until either side closes.
 *
 * Run it with -Dbluecove.stack=emulator. Unless started with -Dbluecove.emu.rmiRegistry=false (when
 * com.intel.bluetooth.emu.EmuServer runs on its own), this JVM also hosts BlueCove's emulated
 * Bluetooth world, on 127.0.0.1 only, at port 8090 or -Dbluecove.emu.rmiRegistryPort=N; the MIDlet's
 * JVM finds it there (BlueCove's defaults localhost:8090, else -Dbluecove.emu.rmiRegistryHost=127.0.0.1
 * -Dbluecove.emu.rmiRegistryPort=N). Start it before the MIDlet connects.
 */
import java.io.*;
import java.net.*;
import java.rmi.server.RMISocketFactory;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothRelay {
	public static void main(String[] args) throws Exception {
		if (!"false".equals(System.getProperty("bluecove.emu.rmiRegistry"))) {
			System.setProperty("bluecove.emu.rmiRegistry", "true");
			// the emulated world (an RMI registry and service) listens and advertises on loopback only
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}

				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}
			});
		}
		String uuid = "102030405060708090A0B0C0D0E0F010";
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=IRC relay");
		System.out.println("BluetoothRelay: offering " + uuid);
		while (true) {
			StreamConnection client = notifier.acceptAndOpen();
			new Thread(() -> relay(client)).start();
		}
	}

	static void relay(StreamConnection client) {
		Closeable[] all = { client::close, null, null, null };
		try {
			InputStream in = client.openInputStream();
			OutputStream out = client.openOutputStream();
			all[1] = in;
			all[2] = out;
			String target = firstLine(in);
			System.out.println("BluetoothRelay: client asks for " + target);
			int colon = target.lastIndexOf(':');
			String host = target.substring(0, colon).trim();
			// this machine only; a name other than localhost is not even looked up
			if (!host.matches("localhost|127(\\.\\d{1,3}){3}"))
				throw new IOException("not a loopback host: " + host);
			Socket irc = new Socket(InetAddress.getByName(host), Integer.parseInt(target.substring(colon + 1).trim()));
			all[3] = irc;
			Thread down = new Thread(() -> copy(irc::getInputStream, out, all));
			down.start();
			copy(() -> in, irc.getOutputStream(), all);
			down.join();
		} catch (Exception e) {
			System.out.println("BluetoothRelay: " + e);
			close(all);
		}
		System.out.println("BluetoothRelay: client gone");
	}

	/** The bytes up to the first LF, read one at a time so that no IRC byte after it is taken. */
	static String firstLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; line.write(b))
			if (b < 0) throw new EOFException("closed before host:port");
		return line.toString("ISO-8859-1").trim();
	}

	interface Source {
		InputStream get() throws IOException;
	}

	/** Copies until end of stream or an error, then closes everything so the other direction ends too. */
	static void copy(Source from, OutputStream to, Closeable[] all) {
		byte[] buf = new byte[4096];
		try {
			InputStream in = from.get();
			for (int n; (n = in.read(buf)) > 0;) {
				to.write(buf, 0, n);
				to.flush();
			}
		} catch (IOException e) {
		}
		close(all);
	}

	static void close(Closeable[] all) {
		for (Closeable c : all) {
			try {
				if (c != null) c.close();
			} catch (IOException e) {
			}
		}
	}
}
