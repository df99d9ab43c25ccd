/*
 * Status screen that echoes raw commands the user types. Server messages appear here only when
 * debugging is on, except type 3 messages, which always appear. Typed text is queued on the
 * connection through the shared ScreenOutput text box flow.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Status console which shows server messages and lets the user send raw
 * commands.
 * 
 */
public class Console extends ScreenOutput {
	/**
	 * The name for the console Tab.
	 */
	private static String CONSOLE_NAME = "Status";

	/**
	 * Creates a new Console.
	 * 
	 * @param display
	 *            The display.
	 * @param db
	 *            The database for all important saved information.
	 * @param irc
	 *            The connection which is used to write data away.
	 */
	public Console(Display display, Database db, Irc irc) {
		super(display, db, irc, CONSOLE_NAME, 12875730);
	}

	/**
	 * Adds a textbox to this screen. It has been overridden to ignore all
	 * arguments.
	 */
	protected void addTextBox(Command s, Displayable d) {
		// Always opens an empty raw-text box of up to 1000 characters, whatever command or screen
		// was passed in.
		textbox = new TextBox("Write raw text", "", 1000, TextField.ANY);
		textbox.setCommandListener(this);
		textbox.addCommand(sendCommand);
		textbox.addCommand(cancelCommand);
		display.setCurrent(textbox);
	}

	public void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
	}

	/**
	 * Queues the raw line, echoes it locally, returns to the console, and drops the finished text
	 * box.
	 */
	protected void sendData(String tosend) throws IOException {
		irc.writeLine(tosend);
		write(tosend, false);
		show();
		textbox = null;
	}

	/**
	 * @see ScreenOutput#write(Message)
	 */
	public void write(Message text) {
		// Shows error messages always
		if (db.debug != 0 || text.getType() == 3) {
			// Reached only when db.debug is non-zero or the message type is 3.
			super.write(text);
		}
	}
}
