import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;

/**
 * Runs one IRC session: connects, registers, then moves the lines of irc until Disconnect sets it
 * unconnected, and hands every received line to the windows it belongs to.
 */
public class Listener implements Runnable {
	private Display display;

	private Database db;

	private Irc irc;

	public Listener(Display display, Database db, Irc irc) {
		this.display = display;
		this.db = db;
		this.irc = irc;
	}

	public void run() {
		Console console = WLIrc.getConsole();
		try {
			console.writeInfo("Connecting to " + db.host + ":" + db.port);
			irc.connect(db.host, db.port);
			console.writeInfo("Connected, logging in as " + db.nick);
			if (!Utils.hasNoValue(db.password)) {
				irc.writeLine("PASS " + db.password);
			}
			irc.writeLine("NICK " + db.nick);
			irc.writeLine("USER " + db.nick + " 0 * :" + db.realname);

			boolean first = true;
			while (irc.isConnected()) {
				irc.sendReceive(first);
				first = false;
				String line;
				while ((line = irc.readLine()) != null) {
					handle(line);
				}
			}
			irc.disconnect();
		} catch (Exception e) {
			WLIrc.writeError(e, display, WLIrc.mainForm);
		}
	}

	/**
	 * Handles one line from the server, ":prefix COMMAND params :trailing".
	 */
	private void handle(String line) throws Exception {
		Console console = WLIrc.getConsole();
		String prefix = "";
		if (line.startsWith(":")) {
			int i = line.indexOf(' ');
			prefix = line.substring(1, i);
			line = line.substring(i + 1);
		}
		String text = "";
		int t = line.indexOf(" :");
		if (t > -1) {
			text = line.substring(t + 2);
			line = line.substring(0, t);
		}
		String[] p = Utils.splitString(line, " ");
		String cmd = p[0].toUpperCase();
		String nick = Utils.trimName(prefix);
		// The last parameter, whether it came after " :" or not
		String last = (t > -1) ? text : p[p.length - 1];

		if (cmd.equals("PING")) {
			irc.writeLine("PONG :" + last);
		} else if (cmd.equals("PRIVMSG") || cmd.equals("NOTICE")) {
			message(cmd.equals("NOTICE"), nick, p[1], text);
		} else if (cmd.equals("JOIN")) {
			if (nick.equalsIgnoreCase(db.nick)) {
				WLIrc.getChannel(last, display, db, irc);
			} else {
				Channel c = WLIrc.getChannel(last, display, db, irc);
				c.addName(nick);
				c.writeInfo(nick + " has joined " + c.getName());
				c.updateHeader();
			}
		} else if (cmd.equals("PART") || cmd.equals("KICK")) {
			Channel c = (Channel) WLIrc.getChannels().get(p[1].toUpperCase());
			String who = cmd.equals("KICK") ? p[2] : nick;
			if (c != null) {
				c.deleteName(who);
				c.writeInfo(cmd.equals("KICK") ? who + " was kicked by " + nick + " (" + text + ")" : who + " has left " + c.getName());
				c.updateHeader();
			}
		} else if (cmd.equals("QUIT")) {
			Enumeration e = WLIrc.getChannels().elements();
			while (e.hasMoreElements()) {
				Channel c = (Channel) e.nextElement();
				if (c.hasName(nick)) {
					c.deleteName(nick);
					c.writeInfo(nick + " has quit (" + text + ")");
					c.updateHeader();
				}
			}
		} else if (cmd.equals("NICK")) {
			if (nick.equalsIgnoreCase(db.nick)) {
				// our own nick: the server took the one asked for with Change nick
				for (int i = 0; i < WLIrc.allwindows.size(); i++) {
					((ScreenOutput) WLIrc.allwindows.elementAt(i)).changenick = null;
				}
				db.nick = last;
			}
			Enumeration e = WLIrc.getChannels().elements();
			while (e.hasMoreElements()) {
				Channel c = (Channel) e.nextElement();
				if (c.hasName(nick)) {
					c.updateName(nick, prefixOf(c, nick) + last);
					c.writeInfo(nick + " is now known as " + last);
				}
			}
		} else if (cmd.equals("MODE")) {
			mode(nick, p, text);
		} else if (cmd.equals("TOPIC") || cmd.equals("332")) {
			Channel c = WLIrc.getChannel(cmd.equals("TOPIC") ? p[1] : p[2], display, db, irc);
			c.topic = text;
			c.updateHeader();
			c.writeInfo(cmd.equals("TOPIC") ? nick + " changed the topic to: " + text : "Topic: " + text);
		} else if (cmd.equals("353")) {
			Channel c = WLIrc.getChannel(p[3], display, db, irc);
			if (!c.readinglist) {
				c.list.removeAllElements();
				c.readinglist = true;
			}
			String[] names = Utils.splitString(text.trim(), " ");
			for (int i = 0; i < names.length; i++) {
				if (names[i].length() > 0)
					c.addName(names[i]);
			}
		} else if (cmd.equals("366")) {
			Channel c = WLIrc.getChannel(p[2], display, db, irc);
			c.readinglist = false;
			c.updateHeader();
			c.witem.update();
		} else if (cmd.equals("001")) {
			// registered: the server says which nick we have
			db.nick = p[1];
			console.writeInfo(text);
			String[] script = Utils.splitString(db.startupScript, ";");
			for (int i = 0; i < script.length; i++) {
				if (script[i].trim().length() > 0)
					irc.writeLine(script[i].trim());
			}
			String[] chans = Utils.splitString(db.channels, ",");
			for (int i = 0; i < chans.length; i++) {
				if (chans[i].trim().length() > 0)
					irc.writeLine("JOIN " + chans[i].trim());
			}
		} else if (cmd.equals("375") || cmd.equals("372") || cmd.equals("376")) {
			if (db.show_motd) {
				console.write(new Message(text, 3));
			}
		} else if (cmd.equals("433")) {
			console.write(new Message("Nick " + p[2] + " is already in use", 3));
		} else if (cmd.equals("ERROR") || (cmd.length() == 3 && Character.isDigit(cmd.charAt(0)))) {
			String params = "";
			for (int i = 2; i < p.length; i++)
				params += p[i] + " ";
			console.write(new Message(params + text, 3));
		} else {
			console.write(new Message(prefix + " " + line + " " + text, 1));
		}
	}

	/**
	 * A PRIVMSG or NOTICE: CTCP requests and replies, else text for a channel or query window.
	 */
	private void message(boolean notice, String nick, String target, String text) throws Exception {
		Console console = WLIrc.getConsole();
		boolean channel = target.startsWith("#") || target.startsWith("&");
		if (text.startsWith("\u0001")) {
			String ctcp = text.substring(1, text.endsWith("\u0001") ? text.length() - 1 : text.length());
			String[] w = Utils.splitString(ctcp, " ");
			String what = w[0].toUpperCase();
			String arg = ctcp.substring(w[0].length()).trim();
			if (what.equals("ACTION")) {
				if (channel) {
					WLIrc.getChannel(target, display, db, irc).write(nick, arg, true);
				} else {
					WLIrc.getPrivate(nick, display, db, irc).write(nick, arg, true);
				}
				notify(nick, channel ? target : nick, "* " + nick + " " + arg, channel);
			} else if (notice) {
				Long sent = (Long) WLIrc.ctcplist.remove(arg);
				if (what.equals("PING") && sent != null) {
					long lag = System.currentTimeMillis() - sent.longValue();
					console.writeInfo("Ping reply from " + nick + ": " + lag / 1000 + "." + Utils.addPrezedingZero((int) (lag % 1000) / 10) + " seconds");
				} else {
					console.writeInfo("CTCP " + what + " reply from " + nick + ": " + arg);
				}
			} else if (what.equals("DCC") && w.length > 5 && w[1].equalsIgnoreCase("SEND")) {
				// DCC SEND file ip port size; the file name may hold spaces
				int n = w.length;
				String file = w[2];
				for (int i = 3; i < n - 3; i++)
					file += " " + w[i];
				new DCC(display, file, Long.parseLong(w[n - 3]), w[n - 2], Integer.parseInt(w[n - 1]), nick, display.getCurrent());
			} else {
				console.writeInfo("CTCP " + what + " from " + nick);
				String answer = null;
				if (what.equals("VERSION")) {
					answer = "WLIrc " + WLIrc.VERSION + " (" + System.getProperty("microedition.platform") + ")";
				} else if (what.equals("PING")) {
					answer = arg;
				} else if (what.equals("TIME")) {
					answer = Calendar.getInstance().getTime().toString();
				}
				if (answer != null) {
					irc.writeLine("NOTICE " + nick + " :\u0001" + what + " " + answer + "\u0001");
				}
			}
		} else if (notice) {
			if (channel) {
				WLIrc.getChannel(target, display, db, irc).write(new Message("-" + nick + "- " + text, 3));
			} else {
				console.write(new Message("-" + (nick.length() > 0 ? nick : target) + "- " + text, 3));
			}
		} else if (channel) {
			WLIrc.getChannel(target, display, db, irc).write(nick, text, false);
			notify(nick, target, nick + "> " + text, true);
		} else {
			WLIrc.getPrivate(nick, display, db, irc).write(nick, text, false);
			notify(nick, nick, nick + "> " + text, false);
		}
	}

	/**
	 * Fires the notifiers chosen for channel or private messages, and those for friends when the
	 * nick is on the friends list.
	 */
	private void notify(String nick, String title, String text, boolean channel) {
		String types = channel ? db.notifier_CHAN : db.notifier_PRIV;
		String[] friends = Utils.splitString(db.friends, ",");
		for (int i = 0; i < friends.length; i++) {
			if (friends[i].trim().equalsIgnoreCase(nick)) {
				types += db.notifier_FRIEND;
			}
		}
		Utils.notifier(title, text, types, db, display, null);
	}

	/**
	 * A mode change: an info line, and the @ and + of the names list kept right.
	 */
	private void mode(String nick, String[] p, String text) {
		String modes = "";
		for (int i = 2; i < p.length; i++)
			modes += p[i] + " ";
		modes += text;
		if (!p[1].startsWith("#") && !p[1].startsWith("&")) {
			WLIrc.getConsole().writeInfo(nick + " sets mode " + modes);
			return;
		}
		Channel c = WLIrc.getChannel(p[1], display, db, irc);
		c.writeInfo(nick + " sets mode " + modes);
		String flags = p.length > 2 ? p[2] : text;
		boolean plus = true;
		int arg = 3;
		for (int i = 0; i < flags.length(); i++) {
			char m = flags.charAt(i);
			if (m == '+' || m == '-') {
				plus = m == '+';
			} else if ("ovbkeI".indexOf(m) > -1 || (m == 'l' && plus)) {
				String who = arg < p.length ? p[arg] : text;
				arg++;
				if ((m == 'o' || m == 'v') && c.hasName(who)) {
					String old = prefixOf(c, who);
					String now = (m == 'o') ? (plus ? "@" : "") : (old.equals("@") ? "@" : (plus ? "+" : ""));
					c.updateName(who, now + who);
				}
			}
		}
		c.witem.update();
	}

	/**
	 * The "@" or "+" in front of nick in the names list of c.
	 */
	private String prefixOf(Channel c, String nick) {
		for (int i = 0; i < c.list.size(); i++) {
			String n = (String) c.list.elementAt(i);
			if (Utils.trimName(n).equals(nick)) {
				return n.substring(0, n.length() - nick.length());
			}
		}
		return "";
	}
}
