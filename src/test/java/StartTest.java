/*
 * Starts the MIDlet through Phone.start and checks that an alert titled "Beta version has
 * expired!" appears. It then checks that the main form shows the version and author text, has the
 * listed commands, and no longer has "Connect". A watcher thread polls the display's current
 * screen and keeps the first Alert title.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainFormAndExpiryAlertRemovesConnect() throws Exception {
		// the emulator shows the main form asynchronously, and that may come after the alert
		String[] alert = new String[1];
		Thread watch = new Thread(() -> {
			while (alert[0] == null) {
				// While WLIrc.mainForm is still null, the current screen is not read.
				Displayable d = WLIrc.mainForm == null ? null : Display.getDisplay(WLIrc.wlirc).getCurrent();
				if (d instanceof Alert) alert[0] = d.getTitle();
				Thread.yield();
			}
		});
		watch.start();
		Phone.start(null);
		// The join waits at most 15 seconds. If no alert came, alert[0] stays null and the next
		// assertion fails.
		watch.join(15000);
		assertEquals("Beta version has expired!", alert[0]);
		Form main = WLIrc.mainForm;
		assertEquals("WLIrc " + WLIrc.VERSION + "\n", ((StringItem) main.get(0)).getText());
		assertEquals("By Example Author", ((StringItem) main.get(1)).getText());
		for (String label : new String[] { "Configuration", "Advanced", "Notifiers", "Display settings", "FileBrowser", "Exit" })
			assertTrue(label, Press.has(main, label));
		assertFalse(Press.has(main, "Connect"));
		assertNotNull(WLIrc.PNG_HEADER_FADE_END);
	}
}
