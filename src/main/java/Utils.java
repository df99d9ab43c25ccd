import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;

/**
 * Small helpers shared by the windows, the connections and the notifiers.
 */
public class Utils {

	/**
	 * Takes the oldest element out of a FIFO vector.
	 */
	public static Object popFifo(Vector v) {
		Object o = v.elementAt(0);
		v.removeElementAt(0);
		return o;
	}

	/**
	 * The bare nick of a names list entry ("@nick", "+nick") or a message prefix ("nick!user@host").
	 */
	public static String trimName(String name) {
		while (name.startsWith("@") || name.startsWith("+") || name.startsWith(":")) {
			name = name.substring(1);
		}
		int i = name.indexOf('!');
		return (i > -1 ? name.substring(0, i) : name).trim();
	}

	/**
	 * Splits s at every occurrence of the separator.
	 */
	public static String[] splitString(String s, String separator) {
		Vector parts = new Vector();
		int start = 0, i;
		while ((i = s.indexOf(separator, start)) > -1) {
			parts.addElement(s.substring(start, i));
			start = i + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * 7 gives "07", 12 gives "12".
	 */
	public static String addPrezedingZero(int i) {
		return (i < 10 ? "0" : "") + i;
	}

	public static boolean hasNoValue(String s) {
		return s == null || s.length() == 0;
	}

	public static String toString(char c) {
		return String.valueOf(c);
	}

	/**
	 * Switches the backlight on or off.
	 */
	public static void setLight(boolean on) {
		Display.getDisplay(WLIrc.wlirc).flashBacklight(on ? Integer.MAX_VALUE : 0);
	}

	/**
	 * Does what each letter of types names: A a message box, s a beep, S midi tones, F flashes the
	 * backlight, V vibrates, B brings the MIDlet back from the background.
	 * 
	 * @param d the screen to show after the message box, or null for the current one
	 */
	public static void notifier(String title, String text, String types, Database db, Display display, Displayable d) {
		if (types.indexOf("B") > -1) {
			display.setCurrent(WLIrc.background_display);
		}
		if (types.indexOf("A") > -1) {
			Alert alert = new Alert(title, text, null, AlertType.INFO);
			Displayable next = (d != null) ? d : display.getCurrent();
			if (next == null || next instanceof Alert) {
				display.setCurrent(alert);
			} else {
				display.setCurrent(alert, next);
			}
		}
		if (types.indexOf("s") > -1) {
			AlertType.ALARM.playSound(display);
		}
		if (types.indexOf("S") > -1) {
			try {
				Manager.playTone(72, 200, 100);
				Manager.playTone(76, 200, 100);
				Manager.playTone(79, 300, 100);
			} catch (Exception e) {
				System.err.println("TONES: " + e);
			}
		}
		if (types.indexOf("F") > -1) {
			display.flashBacklight(1000);
		}
		if (types.indexOf("V") > -1) {
			display.vibrate(1000);
		}
	}
}
