import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

/**
 * IRC socket class.
 * 
 */
public class SocketIrc implements Irc {
    private DataOutputStream out;

    private DataInputStream in;

    private StreamConnection connection;

    private boolean isconnected = false;

    public Vector vectorSend;

    public Vector vectorReceive;

    private Display display;

    private Database db;

    private byte[] restbyte;

    /**
     * Create instance of socket class.
     * 
     * @param db
     *            database instace.
     * @param display
     *            the display.
     */
    public SocketIrc(Database db, Display display) {
	this.db = db;
	vectorSend = new Vector();
	vectorReceive = new Vector();
	this.display = display;
	restbyte = null;
    }

    /**
     * @see Irc#isConnected()
     */
    public boolean isConnected() {
	return isconnected;
    }

    /**
     * @see Irc#setConnected(boolean)
     */
    public void setConnected(boolean connected) {
	isconnected = connected;
    }

    /**
     * @see Irc#sendReceive(boolean)
     */
    public void sendReceive(boolean first) throws IOException {
	// Reads only what is already available, so a call never waits for data.
	int s = in.available();

	if (s > 0) {
	    int len = (restbyte == null) ? 0 : restbyte.length;
	    byte[] tp = new byte[len + s];

	    // Bytes left over from the previous call go in front of the new data.
	    if (restbyte != null) {
		System.arraycopy(restbyte, 0, tp, 0, restbyte.length);
	    }
	    in.readFully(tp, len, s);

	    int r = 0;

	    for (int i = 0; i < tp.length; i++) {
		// CR and LF both end a line. r stays on the delimiter, so each line starts with it and
		// trim removes it, and the empty piece between CR and LF is dropped.
		if (tp[i] == (byte) 13 || tp[i] == (byte) 10) {
		    String line = Encoding.toString(tp, r, i - r, db.encoding);
		    if (line != null) {
			line = line.trim();
			if (!line.equals("")) {
			    System.out.println("IN> " + line);
			    vectorReceive.addElement(line);
			}
		    }
		    r = i;
		}
	    }

	    // keep the incomplete tail for the next call
	    if (r != tp.length) {
		// r is at most tp.length - 1, so the tail always starts at the last delimiter. With "PING
		// :x\r\nPO", r is 9 and "\nPO" is kept.
		restbyte = new byte[tp.length - r];
		System.arraycopy(tp, r, restbyte, 0, restbyte.length);
	    }
	}

	// Sends at most one queued line per call.
	if (!vectorSend.isEmpty()) {
	    String l = (String) Utils.popFifo(vectorSend);
	    l += "\r\n";
	    out.write(Encoding.getBytes(l, db.encoding));
	    out.flush();
	    System.out.println("OUT> " + l);
	}

	// Sleeps 100 ms only when nothing was read, which keeps the poll loop from spinning.
	if (s < 1) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	}
    }

    /**
     * @see Irc#connect(java.lang.String,int)
     */
    public void connect(String mywebhost, int port) throws IOException,
	    ConnectionNotFoundException {
	String url = "socket://" + mywebhost + ":" + port;
	System.err.println("URL: " + url);
	connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE);

	out = connection.openDataOutputStream();
	in = connection.openDataInputStream();
	isconnected = true;
    }

    /**
     * @see Irc#disconnect()
     */
    public void disconnect() throws IOException {
	writeLine("Quit :used WLIrc 2.0 Beta 4 ("
		+ System.getProperty("microedition.platform") + ")");
	// One sendReceive sends one line, so it runs until the queue, QUIT last, is sent.
	try {
	    while (!vectorSend.isEmpty()) {
		sendReceive(false);
	    }
	} finally {
	    // Close failures are ignored, and each close is tried.
	    try { out.close(); } catch (Exception e) {}
	    try { in.close(); } catch (Exception e) {}
	    try { connection.close(); } catch (Exception e) {}
	}
    }

    /**
     * @see Irc#readLine()
     */
    public String readLine() throws IOException {
	// Returns null when no complete line is buffered.
	if (!vectorReceive.isEmpty()) {
	    String l = (String) Utils.popFifo(vectorReceive);
	    return l;
	}

	return null;
    }

    /**
     * @see Irc#writeLine(java.lang.String)
     */
    public synchronized void writeLine(String l) throws IOException {
	// Only queues the line, and null is ignored. sendReceive writes it later with CRLF appended.
	if (l != null) {
	    vectorSend.addElement(l);
	}
    }
}
