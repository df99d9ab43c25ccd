import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DCC implements Runnable, CommandListener {
	public String filename;

	public long longip;

	public int filesize;

	public String port;

	public int type;

	public Irc irc;

	public String nick;

	public Display display;

	public Displayable nextdisplay;

	private Command yesCommand = new Command("Yes", Command.OK, 1), noCommand = new Command(
			"No", Command.CANCEL, 1);

	public static final int TYPE_DCC_SEND_RECIEVE = 0;

	public static final int TYPE_DCC_SEND_SEND = 1;

	public static final int TYPE_FILEBROWSE = 2;

	private Database db;

	public DCC(Display display, Displayable nextdisplay) {
		this.display = display;
		this.nextdisplay = nextdisplay;
		type = TYPE_FILEBROWSE;
	}

	public DCC(Irc irc, String nick, Display display, Displayable nextdisplay,
			Database db) {
		this.irc = irc;
		this.nick = nick;
		this.display = display;
		this.nextdisplay = nextdisplay;
		this.db = db;
		type = TYPE_DCC_SEND_SEND;
	}

	/**
	 * Creates a new DCC
	 * 
	 * @param filename
	 * @param longip
	 * @param port
	 * @param filesize
	 * @param nick
	 * @param nextdisplay
	 */
	public DCC(Display display, String filename, long longip, String port,
			int filesize, String nick, Displayable nextdisplay) {
		this.filename = baseName(filename);
		this.longip = longip;
		this.port = port;
		this.filesize = filesize;
		this.display = display;
		this.nick = nick;
		this.nextdisplay = nextdisplay;
		this.type = TYPE_DCC_SEND_RECIEVE;

		Alert a = new Alert("Dcc Recieve", "Do you want to recieve " + this.filename
				+ " (" + filesize / 1024 + " KB ) " + "from " + nick, null,
				AlertType.CONFIRMATION);
		a.addCommand(yesCommand);
		a.addCommand(noCommand);
		a.setCommandListener(this);
		display.setCurrent(a);
	}

	/**
	 * Returns the file name without any leading path components.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(pos + 1);
	}

	public void commandAction(Command cmd, Displayable d) {
		this.display.setCurrent(nextdisplay);
		if (cmd == yesCommand) {
			Thread t = new Thread(this);
			t.start();
		}
	}

	public void recieveDCCSend() throws IOException {
		String ip = ((longip & 0xFF000000) >> 24) + "."
				+ ((longip & 0x00FF0000) >> 16) + "."
				+ ((longip & 0x0000FF00) >> 8) + "."
				+ (longip & 0x000000FF);
		System.err.println("IP: " + ip + ":" + port);

		StreamConnection c = (StreamConnection) Connector.open(
				"socket://" + ip + ":" + port, Connector.READ_WRITE);
		DataInputStream i = c.openDataInputStream();

		try {
			new FileBrowser(this.display, this.nextdisplay).writeFile(i,
					this.filesize, this.filename);
		} finally {
			try {
				i.close();
				c.close();
			} catch (Exception e) {
			} // end receiving data
		}

	}

	public void DCCSend() throws IOException {
		String ip;
		int porti;
		DataOutputStream o = null;
		Connection c = null;

		ServerSocketConnection scon = (ServerSocketConnection) Connector
				.open("socket://:0");
		System.err.println("LOCALADDRESS: " + scon.getLocalAddress() + ":"
				+ scon.getLocalPort());
		String[] iparr = Utils.splitString(scon.getLocalAddress(), ".");
		long intip = 256 * 256 * 256 * Long.parseLong(iparr[0]) + 256 * 256
				* Long.parseLong(iparr[1]) + 256
				* Long.parseLong(iparr[2]) + Long.parseLong(iparr[3]);

		this.filename = new FileBrowser(this.display, this.nextdisplay)
				.browseFile(false);
		FileConnection con = (FileConnection) Connector.open(
				"file://" + this.filename, Connector.READ);
		// strip the path from the file name
		while (this.filename.indexOf("/") != -1) {
			this.filename = this.filename.substring(this.filename.indexOf("/")+1);
		}
		this.filesize = (int) con.fileSize();

		if (db.dcc_proxy) { // PROXY PART
			// read data from proxy
			System.err.println("CONNECTO TO: " + db.dcc_proxy_server + " "
					+ db.dcc_proxy_port);
			c = (StreamConnection) Connector.open("socket://"
					+ db.dcc_proxy_server + ":" + db.dcc_proxy_port,
					Connector.READ_WRITE);
			System.err.println("CONNECTED");
			DataInputStream i = ((StreamConnection) c).openDataInputStream();
			o = ((StreamConnection) c).openDataOutputStream();

			// read the header from the server
			byte[] buffer = new byte[7];
			i.readFully(buffer, 0, 7);

			// build up the result from the proxy
			intip = 256 * 256 * 256 * (long) Utils.unsignedByteToInt(buffer[1])
					+ 256 * 256 * Utils.unsignedByteToInt(buffer[2])
					+ 256 * Utils.unsignedByteToInt(buffer[3])
					+ Utils.unsignedByteToInt(buffer[4]);
			porti = (Utils.unsignedByteToInt(buffer[5]) << 8)
					+ Utils.unsignedByteToInt(buffer[6]);
			// parse into result
			ip = db.dcc_proxy_server;
			System.err.println("IP PORT: " + intip + " _ " + porti);
		} else {
			ip = scon.getLocalAddress();
			porti = scon.getLocalPort();
		}

		WLIrc.getConsole().write(
				new Message("Sending file " + this.filename + " to "
						+ this.nick, 6));
		this.irc.writeLine("NOTICE " + this.nick + " :DCC Send "
				+ this.filename + " (" + ip + ")");
		this.irc.writeLine("PRIVMSG " + this.nick + " :\u0001"
				+ "DCC SEND " + this.filename + " " + intip + " " + porti
				+ " " + this.filesize);
		if (db.dcc_proxy == false) {
			c = (SocketConnection) scon.acceptAndOpen();
			o = ((SocketConnection) c).openDataOutputStream();
		}

		System.err.println("PRE SEND");
		DataInputStream din = con.openDataInputStream();
		int readlen = 1024, len = 0;
		// send the file in blocks of 1024 bytes, the last block is shorter
		while (readlen == 1024) {
			System.err.println("WRITING: " + readlen);
			if (len + readlen > filesize) {
				readlen = filesize - len;
			}
			len += readlen;
			byte[] b = new byte[readlen];
			din.readFully(b);
			o.write(b);
			o.flush();
		}

		System.err.println("AFT SEND");
		if (db.dcc_proxy == false) {
			// read the receiver's acknowledgements until it closes, so closing drops no data
			DataInputStream ack = ((SocketConnection) c).openDataInputStream();
			while (ack.read(new byte[1024]) != -1) {
			}
		}
		try {
			o.close();
			c.close();
			din.close();
			con.close();
			scon.close();
		} catch (Exception e) {
		}

		WLIrc.getConsole().write(
				new Message("File " + this.filename + " sent to " + this.nick,
						6));
	}

	public void run() {
		try {
			switch (type) {
			case DCC.TYPE_DCC_SEND_RECIEVE:
				this.recieveDCCSend();
				break;
			case DCC.TYPE_DCC_SEND_SEND:
				this.DCCSend();
				break;
			case DCC.TYPE_FILEBROWSE:
				FileBrowser fb = new FileBrowser(this.display,
						this.nextdisplay);
				fb.onlybrowse = true;
				fb.browseFile(false);
				break;
			}
		} catch (Exception ex) {
			WLIrc.writeError(ex, display, display.getCurrent());
		}
	}

}
