/*
 * Carries IRC lines over HTTP to a gateway (db.gateway) that holds the real TCP connection to the
 * IRC server, for phones without sockets. Every request is a POST whose body holds the lines to
 * send, each ending in CRLF, in db.encoding:
 *   {gateway}?host=H&port=P           opens a session; the answer's "Session" header names it
 *   {gateway}?session=ID              a poll: the body is sent, the answer holds the lines received
 *                                     since the last poll
 *   {gateway}?session=ID&close=1      sends the body and ends the session
 * Any answer but 200 is an error. writeLine and readLine only touch the two FIFO vectors; a poll
 * is made by sendReceive every db.polltime seconds, or at once for a queued line with "Force
 * sending of data". With "Use fast connect" the session is opened by the first poll, which also
 * carries the lines already queued.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * IRC through an HTTP polling gateway.
 */
public class PollHttpIrc implements Irc {
	/**
	 * True if a session is established (or, with fast connect, about to be opened).
	 */
	private boolean isconnected = false;

	/**
	 * FIFO of outgoing lines, filled by writeLine and emptied by each poll.
	 */
	private Vector vectorSend;

	/**
	 * FIFO of complete, trimmed, non-empty incoming lines, drained by readLine.
	 */
	private Vector vectorReceive;

	private Database db;

	/**
	 * The gateway's name for the session; null until it is opened.
	 */
	private String session;

	/**
	 * The query that opens the session, kept for fast connect's first poll.
	 */
	private String open;

	/**
	 * Time of the last poll in milliseconds.
	 */
	private long lastpoll;

	public PollHttpIrc(Database db, Display display) {
		this.db = db;
		vectorSend = new Vector();
		vectorReceive = new Vector();
	}

	/**
	 * @see Irc#isConnected
	 */
	public boolean isConnected() {
		return isconnected;
	}

	/**
	 * @see Irc#setConnected
	 */
	public void setConnected(boolean connected) {
		isconnected = connected;
	}

	/**
	 * Polls the gateway when the poll time has passed, or at once when a line is queued and
	 * "Force sending of data" is on. The first call opens the session under fast connect.
	 * 
	 * @param first
	 *            true on the first call of a session.
	 */
	public void sendReceive(boolean first) throws IOException {
		long now = System.currentTimeMillis();
		if (session == null || now - lastpoll >= db.polltime * 1000L
				|| (db.waitafterdata && !vectorSend.isEmpty())) {
			lastpoll = now;
			request(session == null ? open : "session=" + session);
		} else {
			// Nothing to do yet; the pause keeps the caller's loop from spinning.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Sends all queued lines in one POST with the given query and queues the lines of the answer.
	 */
	private void request(String query) throws IOException {
		StringBuffer body = new StringBuffer();
		synchronized (this) {
			while (!vectorSend.isEmpty()) {
				String l = (String) Utils.popFifo(vectorSend);
				System.out.println("OUT> " + l);
				body.append(l).append("\r\n");
			}
		}
		byte[] data = Encoding.getBytes(body.toString(), db.encoding);

		String url = db.gateway + (db.gateway.indexOf('?') < 0 ? "?" : "&") + query;
		HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		InputStream in = null;
		try {
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "text/plain");
			c.setRequestProperty("Content-Length", "" + data.length);
			OutputStream out = c.openOutputStream();
			out.write(data);
			out.close();

			int code = c.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("Gateway: " + code + " " + c.getResponseMessage());
			}
			if (session == null) {
				session = c.getHeaderField("Session");
				if (session == null) {
					throw new IOException("Gateway gave no session");
				}
			}

			in = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			byte[] b = bytes.toByteArray();

			// The gateway answers whole lines only; CR and LF both end one and empty ones are
			// dropped.
			int start = 0;
			for (int i = 0; i <= b.length; i++) {
				if (i == b.length || b[i] == 13 || b[i] == 10) {
					String line = Encoding.toString(b, start, i - start, db.encoding).trim();
					if (!line.equals("")) {
						System.out.println("IN> " + line);
						vectorReceive.addElement(line);
					}
					start = i + 1;
				}
			}
		} finally {
			// Close failures are ignored.
			try {
				if (in != null)
					in.close();
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Asks the gateway to open a session to the IRC server; with fast connect this waits for the
	 * first poll.
	 * 
	 * @see Irc#connect
	 */
	public void connect(String host, int port) throws IOException, ConnectionNotFoundException {
		open = "host=" + host + "&port=" + port;
		session = null;
		if (!db.fastconnect) {
			request(open);
		}
		lastpoll = System.currentTimeMillis();
		isconnected = true;
	}

	/**
	 * Sends QUIT with any lines still queued and ends the session.
	 * 
	 * @see Irc#disconnect
	 */
	public void disconnect() throws IOException {
		writeLine("Quit :used WLIrc 2.0 Beta 4");
		if (session != null) {
			request("session=" + session + "&close=1");
			session = null;
		}
	}

	/**
	 * @see Irc#readLine
	 */
	public String readLine() throws IOException {
		// Returns null when no line is waiting.
		if (!vectorReceive.isEmpty()) {
			return (String) Utils.popFifo(vectorReceive);
		}
		return null;
	}

	/**
	 * Queues a line for the next poll; null is ignored.
	 * 
	 * @see Irc#writeLine
	 */
	public synchronized void writeLine(String line) throws IOException {
		if (line != null) {
			vectorSend.addElement(line);
		}
	}
}
