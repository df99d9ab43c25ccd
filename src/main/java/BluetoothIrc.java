/*
 * Carries IRC lines over a Bluetooth stream connection to a relay server. connect finds or reuses
 * the stored service URL, opens the stream and first sends the target host and port. After that
 * the caller keeps invoking sendReceive, which splits incoming bytes into lines on vectorReceive
 * and writes at most one queued line from vectorSend. writeLine and readLine only touch these two
 * FIFO vectors, so nothing reaches the network until sendReceive runs. Bytes after the last line
 * break are kept in restbyte so that a line split across reads is joined again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

/**
 * Implements the basic functionality of the bluethooth IRC.
 *
 */
public class BluetoothIrc implements Irc {
	/**
	 * The Universally Unique Identifier.
	 */
	public static final UUID UID = new UUID("102030405060708090A0B0C0D0E0F010", false);

	/**
	 * Output stream to the server.
	 */
	private DataOutputStream out;

	/**
	 * Input stream from the server.
	 */
	private DataInputStream in;

	/**
	 * Connection which was aquaried to the server.
	 */
	private StreamConnection connection;

	/**
	 * True if a connection is established.
	 */
	private boolean isconnected = false;

	/**
	 * FIFO of outgoing lines, filled by writeLine and drained one element per sendReceive call.
	 */
	public Vector vectorSend;

	/**
	 * FIFO of complete, trimmed, non-empty incoming lines, drained by readLine.
	 */
	public Vector vectorReceive;

	private Display display;

	private Database db;

	/**
	 * Unterminated tail of the previous read; null until the first read leaves one.
	 */
	private byte[] restbyte;

	/**
	 * Creates a new BluetoothIrc object.
	 * 
	 * @param database
	 *            The database which is used to get all user information.
	 */
	public BluetoothIrc(Database database, Display display) {
		this.db = database;
		vectorSend = new Vector();
		vectorReceive = new Vector();
		this.display = display;
		restbyte = null;
	}

	/**
	 * @see Irc#isConnected
	 */
	public boolean isConnected() {
		return this.isconnected;
	}

	/**
	 * @see Irc#setConnected
	 */
	public void setConnected(boolean con) {
		this.isconnected = con;
	}

	/**
	 * Reads available data from the server into the receive vector and sends
	 * the next queued line from the send vector.
	 * 
	 * @param sending
	 *            Not used.
	 */
	public void sendReceive(boolean sending) throws IOException {
		// ---------------------------Start read in -----------------------------
		// read into buffer
		int lastpos = 0;
		int available = in.available();
		if (available > 0) {
			// Old tail bytes go first in the buffer so the new bytes continue the same line.
			int restlen = (restbyte == null ? 0 : restbyte.length);
			byte[] buffer = new byte[restlen+available];
			if (restbyte != null) {
				System.arraycopy(restbyte, 0, buffer, 0, restbyte.length);
			}
			in.readFully(buffer, restlen, available);

			// search for line breaks (CR or LF) and add lines to output vector
			for (int i = 0; i < buffer.length; i++) {
				// CR and LF both end a line, so a CRLF pair yields an empty line that the trim and
				// empty check then drop.
				if (buffer[i] == 13
						|| buffer[i] == 10) {
					String line = Encoding.toString(buffer, lastpos, i
							- lastpos, db.encoding);
					if (line != null) {
						line = line.trim();
						// If a line is not empty, ad it to the vector
						if (!line.equals("")) {
							System.out.println("IN> " + line);
							vectorReceive.addElement(line);
						}
					}
					// lastpos points at the break itself, so the next line starts with that CR or
					// LF byte; trim removes it.
					lastpos = i;
				}
			}
			// keep the unfinished rest for the next call
			if (lastpos != buffer.length) {
				// With no break in the buffer, lastpos stays 0 and the whole buffer is kept; for
				// example, 3 old bytes plus 5 new ones give a tail of 8.
				restbyte = new byte[buffer.length - lastpos];
				System.arraycopy(buffer, lastpos, restbyte, 0, restbyte.length);
			} 
		}

		// --------------------------- End read in --------------------------
		// ---------------------------Start write out---------------------------
		if (!vectorSend.isEmpty()) {
			// Only one line is written per call, so a queue of three lines needs three calls.
			String outbuffer = (String) Utils.popFifo(vectorSend);

			// Add carriage return and new line to command
			outbuffer += "\r\n";

			// Write data out
			out.write(Encoding.getBytes(outbuffer, db.encoding));
			// The line is flushed at once, so it goes out before the next poll.
			out.flush();
			System.out.println("OUT> " + outbuffer);
		}

		// ---------------------------End write out-----------------------------
		if (available < 1) {
			try {
				// The short pause when nothing arrived keeps a caller that loops on sendReceive
				// from spinning.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void findBlueToothServer(DiscoveryAgent agent)
			throws BluetoothStateException {
		// The service wasn't cached, search for it
		WLIrc.getConsole().writeInfo("Searching for bluetooth server");
		// Security flag 0 with master false asks for any device offering UID; a null result leaves
		// the stored URL null and unsaved.
		db.bluetoothstring = agent.selectService(UID, 0, false);
		if (db.bluetoothstring != null) {
			WLIrc.getConsole().writeInfo("BluetoothServer found");
			db.save(2);
		}
	}

	/**
	 * @see Irc#connect
	 */
	public void connect(String host, int port) throws IOException,
			ConnectionNotFoundException {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		DiscoveryAgent agent = local.getDiscoveryAgent();
		WLIrc.getConsole().writeInfo("Search for BluetoothServer");

		// Remembers whether the URL came from storage, so that only a stored URL gets one fresh
		// search and retry after a failed open.
		boolean cached = true;
		if (db.bluetoothstring == null || db.bluetoothstring.equals("")) {
			findBlueToothServer(agent);
			cached = false;
		}
		try {
			// and try to connect to server
			connection = (StreamConnection) Connector.open(db.bluetoothstring,
					Connector.READ_WRITE);
		} catch (Exception e) {
			if (cached) {
				WLIrc.getConsole().writeInfo(
						"Could not find cached bluetooth server");
				findBlueToothServer(agent);
				// search second try
				connection = (StreamConnection) Connector.open(
						db.bluetoothstring, Connector.READ_WRITE);
			} else {
				// On a fresh URL the failure is passed on, with non-IO exceptions wrapped in an
				// IOException.
				if (e instanceof IOException)
					throw (IOException) e;
				if (e instanceof ConnectionNotFoundException)
					throw (ConnectionNotFoundException) e;
				throw new IOException(e.toString());
			}
		}
		out = connection.openDataOutputStream();

		// As this is a BNC for the regular IRC relay, we need to send the
		// enduser's
		// IRC host so the relay knows where to go
		String outbuffer = host + ":" + port + "\n";
		// The relay reads this first line to pick the IRC server, so it must precede any IRC
		// traffic. It uses the platform default encoding, not db.encoding.
		try {
			out.write(outbuffer.getBytes());
			out.flush();
		} catch (IOException e) {
			out.close();
			connection.close();
			throw e;
		}

		in = connection.openDataInputStream();

		// Set only after both streams are open, so isConnected never reports a connection still
		// half set up.
		this.setConnected(true);
	}

	/**
	 * @see Irc#disconnect
	 */
	public void disconnect() throws IOException {
		// Send quit command to server
		writeLine("Quit :used WLIrc 2.0 Beta 4");

		// flush the queued lines, the quit command last
		try {
			while (!vectorSend.isEmpty()) {
				sendReceive(false);
			}
		} finally {
			// Close errors are ignored and each close is tried, so disconnect still completes on
			// a broken link.
			try { out.close(); } catch (Exception e) {}
			try { in.close(); } catch (Exception e) {}
			try { connection.close(); } catch (Exception e) {}
		}
	}

	/**
	 * @see Irc#readLine
	 */
	public String readLine() throws IOException {
		// Returns the next received line, or null if there is none
		if (!vectorReceive.isEmpty()) {
			// Non-blocking; returns null when sendReceive has not yet produced a line.
			return (String) Utils.popFifo(vectorReceive);
		}
		return null;
	}

	/**
	 * Adds a command to the output vector. Adds a string to the vectorSend
	 * which is later send to the server.
	 */
	public synchronized void writeLine(String line) throws IOException {
		// Null lines are dropped; the method is synchronized so that callers on other threads add
		// lines one at a time.
		if (line != null) {
			vectorSend.addElement(line);
		}
	}
}
