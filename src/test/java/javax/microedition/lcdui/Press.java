/*
 * Sits in javax.microedition.lcdui so that it can read an Item's package-level commands vector.
 * Each method finds a command or entry by its label and calls the registered listener directly. A
 * missing label fails with AssertionError.
 */
package javax.microedition.lcdui;

import java.util.Vector;

/** Test helper: picks commands and list entries as the user does, by their labels. */
public class Press {
	public static void command(Displayable d, String label) {
		d.getCommandListener().commandAction(find(d.getCommands(), label), d);
	}

	public static void item(Item i, String label) {
		i.getItemCommandListener().commandAction(find(i.commands, label), i);
	}

	public static void select(List l, String entry) {
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(entry)) {
				// Selecting before firing SELECT_COMMAND lets the listener read this entry as the
				// selected one.
				l.setSelectedIndex(i, true);
				l.getCommandListener().commandAction(List.SELECT_COMMAND, l);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + l.getTitle());
	}

	public static boolean has(Displayable d, String label) {
		for (Object c : d.getCommands())
			if (((Command) c).getLabel().equals(label)) return true;
		return false;
	}

	static Command find(Vector v, String label) {
		for (Object c : v)
			if (((Command) c).getLabel().equals(label)) return (Command) c;
		throw new AssertionError("no command " + label + " in " + v);
	}
}
