/*
 * Keeps every user setting and the favorite strings as public fields, and copies them to and from
 * two one-record RecordStores as DataOutputStream byte images. load reads the settings image field
 * by field, then the favorites image, which is a count followed by that many strings. save(what)
 * rebuilds one image from the fields and overwrites that store's record. The record holds no field
 * names, so the read order in load must match the write order in save exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Holds every setting and the favorites, and keeps them in the MIDlet's RecordStore. The
 * settings are record store "settings" (save(2)), the favorites "favorites" (save(3)).
 */
public class Database {
	/**
	 * save writes the settings for any value other than FAVORITES, so SETTINGS only names the
	 * default case.
	 */
	public static final int SETTINGS = 2, FAVORITES = 3;

	public String nick = "", realname = "", channels = "", host = "", friends = "", password = "", startupScript = "";
	public int port = 6667;
	public String encoding = "ISO-8859-1";

	/* 0 Socket, 1 Http, 2 Bluetooth */
	public int connection = 0;
	public boolean socket_poll = false, dcc_proxy = false;
	public String dcc_proxy_server = "";
	public int dcc_proxy_port = 0;

	public String gateway = "";
	/**
	 * Seconds between HTTP gateway polls; PollHttpIrc multiplies it by 1000L, so 5 allows a poll
	 * every 5000 ms unless waitafterdata sends queued lines sooner.
	 */
	public int polltime = 5;
	public boolean waitafterdata = false, fastconnect = false;
	public String bluetoothstring = "";

	public int debug = 1, maxLinesInWindow = 100;
	public boolean gui_show_textfield = false, gui_show_names = true, gui_light = false, gui_timestamp = false, show_motd = false;

	/* Indices into the font form: size Large, Medium, Small; face Monospace, Propotional, System; style Plain, Bold, Italic */
	public int font_face = 2, font_size = 2, font_style = 0;

	/* Notifier letters, see WLIrc.getNotifierTypes */
	public String notifier_CHAN = "", notifier_FRIEND = "", notifier_PRIV = "";

	/**
	 * The favorite strings
	 */
	public Vector messages = new Vector();

	/**
	 * Used only to report storage errors over the screen that is current when they happen.
	 */
	private Display display;

	public Database(Display display) {
		this.display = display;
	}

	/**
	 * Reads the settings and favorites; what was never saved keeps its default.
	 */
	public void load() {
		try {
			// A settings record shorter than this sequence throws at the first missing field; the
			// catch then also skips the favorites, and fields read before the failure keep their
			// new values.
			DataInputStream in = read("settings");
			if (in != null) {
				nick = in.readUTF();
				realname = in.readUTF();
				channels = in.readUTF();
				host = in.readUTF();
				port = in.readInt();
				friends = in.readUTF();
				password = in.readUTF();
				startupScript = in.readUTF();
				encoding = in.readUTF();
				connection = in.readInt();
				socket_poll = in.readBoolean();
				dcc_proxy = in.readBoolean();
				dcc_proxy_server = in.readUTF();
				dcc_proxy_port = in.readInt();
				gateway = in.readUTF();
				polltime = in.readInt();
				waitafterdata = in.readBoolean();
				fastconnect = in.readBoolean();
				bluetoothstring = in.readUTF();
				debug = in.readInt();
				maxLinesInWindow = in.readInt();
				gui_show_textfield = in.readBoolean();
				gui_show_names = in.readBoolean();
				gui_light = in.readBoolean();
				gui_timestamp = in.readBoolean();
				show_motd = in.readBoolean();
				font_face = in.readInt();
				font_size = in.readInt();
				font_style = in.readInt();
				notifier_CHAN = in.readUTF();
				notifier_FRIEND = in.readUTF();
				notifier_PRIV = in.readUTF();
			}
			in = read("favorites");
			if (in != null) {
				messages.removeAllElements();
				// The record starts with the element count; a count of zero or less leaves the
				// vector empty, because removeAllElements already ran.
				for (int i = in.readInt(); i > 0; i--) {
					messages.addElement(in.readUTF());
				}
			}
		} catch (Exception e) {
			WLIrc.writeError(e, display, display.getCurrent());
		}
	}

	/**
	 * Writes the settings (SETTINGS) or the favorites (FAVORITES).
	 */
	public void save(int what) {
		try {
			// writeUTF throws for a string whose encoded form exceeds 65535 bytes; the catch then
			// reports it and the store keeps its previous record.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (what == FAVORITES) {
				out.writeInt(messages.size());
				for (int i = 0; i < messages.size(); i++) {
					out.writeUTF(messages.elementAt(i).toString());
				}
			} else {
				out.writeUTF(nick);
				out.writeUTF(realname);
				out.writeUTF(channels);
				out.writeUTF(host);
				out.writeInt(port);
				out.writeUTF(friends);
				out.writeUTF(password);
				out.writeUTF(startupScript);
				out.writeUTF(encoding);
				out.writeInt(connection);
				out.writeBoolean(socket_poll);
				out.writeBoolean(dcc_proxy);
				out.writeUTF(dcc_proxy_server);
				out.writeInt(dcc_proxy_port);
				out.writeUTF(gateway);
				out.writeInt(polltime);
				out.writeBoolean(waitafterdata);
				out.writeBoolean(fastconnect);
				// A null bluetoothstring is stored as an empty string, so load reads back ""
				// rather than null.
				out.writeUTF(bluetoothstring == null ? "" : bluetoothstring);
				out.writeInt(debug);
				out.writeInt(maxLinesInWindow);
				out.writeBoolean(gui_show_textfield);
				out.writeBoolean(gui_show_names);
				out.writeBoolean(gui_light);
				out.writeBoolean(gui_timestamp);
				out.writeBoolean(show_motd);
				out.writeInt(font_face);
				out.writeInt(font_size);
				out.writeInt(font_style);
				out.writeUTF(notifier_CHAN);
				out.writeUTF(notifier_FRIEND);
				out.writeUTF(notifier_PRIV);
			}
			byte[] data = bytes.toByteArray();
			// Each store holds one record: the first save adds it, and later saves overwrite the
			// first record the enumeration yields, whatever its id.
			RecordStore rs = RecordStore.openRecordStore(what == FAVORITES ? "favorites" : "settings", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			WLIrc.writeError(e, display, display.getCurrent());
		}
	}

	/**
	 * The record of the named store as a stream, or null when the store holds none.
	 */
	private DataInputStream read(String name) throws Exception {
		// Opening with create true makes a never-saved store here as an empty one, so read returns
		// null and load keeps the defaults.
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] data = null;
		if (rs.getNumRecords() > 0) {
			data = rs.enumerateRecords(null, null, false).nextRecord();
		}
		rs.closeRecordStore();
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The font chosen in the font form.
	 */
	public Font getFont() {
		int[] sizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
		int[] faces = { Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL, Font.FACE_SYSTEM };
		int[] styles = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC };
		// Each index must be 0 to 2; the defaults face 2, size 2, style 0 give FACE_SYSTEM,
		// SIZE_SMALL and STYLE_PLAIN.
		return Font.getFont(faces[font_face], styles[font_style], sizes[font_size]);
	}
}
