import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsMainFormAndExpiryAlertRemovesConnect() throws Exception {
		Phone.start(null);
		Phone.until("the expiry alert", () -> Phone.current() instanceof Alert);
		assertEquals("Beta version has expired!", Phone.current().getTitle());
		Form main = WLIrc.mainForm;
		assertEquals("WLIrc " + WLIrc.VERSION + "\n", ((StringItem) main.get(0)).getText());
		assertEquals("By Example Author", ((StringItem) main.get(1)).getText());
		for (String label : new String[] { "Configuration", "Advanced", "Notifiers", "Display settings", "FileBrowser", "Exit" })
			assertTrue(label, Press.has(main, label));
		assertFalse(Press.has(main, "Connect"));
		assertNotNull(WLIrc.PNG_HEADER_FADE_END);
	}
}
