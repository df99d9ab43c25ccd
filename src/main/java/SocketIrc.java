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
	int available = in.available();

	if (available > 0) {
	    int len = (restbyte == null) ? 0 : restbyte.length;
	    byte[] buffer = new byte[len + available];

	    // Bytes left over from the previous call go in front of the new data.
	    if (restbyte != null) {
		System.arraycopy(restbyte, 0, buffer, 0, restbyte.length);
	    }
	    in.readFully(buffer, len, available);

	    int lastpos = 0;

	    for (int i = 0; i < buffer.length; i++) {
		// CR and LF both end a line. lastpos stays on the delimiter, so each line starts with it
		// and trim removes it, and the empty piece between CR and LF is dropped.
		if (buffer[i] == 13 || buffer[i] == 10) {
		    String line = Encoding.toString(buffer, lastpos, i - lastpos, db.encoding);
		    if (line != null) {
			line = line.trim();
			if (!line.equals("")) {
			    System.out.println("IN> " + line);
			    vectorReceive.addElement(line);
			}
		    }
		    lastpos = i;
		}
	    }

	    // keep the incomplete tail for the next call
	    if (lastpos != buffer.length) {
		// lastpos is at most buffer.length - 1, so the tail always starts at the last delimiter.
		// With "PING :x\r\nPO", lastpos is 9 and "\nPO" is kept.
		restbyte = new byte[buffer.length - lastpos];
		System.arraycopy(buffer, lastpos, restbyte, 0, restbyte.length);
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
	if (available < 1) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	}
    }

    /**
     * @see Irc#connect(java.lang.String,int)
     */
    public void connect(String host, int port) throws IOException,
	    ConnectionNotFoundException {
	String url = "socket://" + host + ":" + port;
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
	    return (String) Utils.popFifo(vectorReceive);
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
