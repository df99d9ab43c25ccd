import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;

/**
 * Query window for the talk with one nick.
 */
public class Private extends ScreenOutput {

	public Private(Display display, Database db, Irc irc, String name) {
		super(display, db, irc, name, 13158655);
		witem.addCommand(closeCommand);
	}

	public void commandAction(Command c, Item item) {
		super.commandAction(c, item);
		if (c == closeCommand) {
			close();
		}
	}

	/**
	 * Writes a message with the sender in front.
	 */
	public void write(String who, String text, boolean action) {
		super.write(action ? "* " + who + " " + text : who + "> " + text, action);
	}

	/**
	 * Removes this window from the privates and closes it.
	 */
	public void close() {
		WLIrc.getPrivates().remove(getName().toUpperCase());
		super.close();
	}
}
