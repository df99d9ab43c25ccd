/*
 * Connects through an in-process HttpGateway rather than a direct socket: the phone talks to the
 * gateway URL, the gateway reaches the loopback IRC peer, and one message is checked in each
 * direction.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

public class HttpTest {
	@Test
	public void connectThroughTheHttpGateway() throws Exception {
		// Port 0 gives the gateway a free port, which port() reads back for the URL.
		HttpGateway gateway = new HttpGateway(0);
		try (Phone.Peer peer = new Phone.Peer()) {
			Phone.start(null);
			Phone.configure("tom", "#chan", "127.0.0.1", peer.port());
			Form f = SettingsTest.advanced("Connection");
			((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
			Press.command(f, "Save");
			f = SettingsTest.advanced("Http");
			((TextField) f.get(0)).setString("http://127.0.0.1:" + gateway.port() + "/irc");
			((TextField) f.get(1)).setString("1");
			// force sending and fast connect
			((ChoiceGroup) f.get(2)).setSelectedFlags(new boolean[] { true, true });
			Press.command(f, "Save");
			Phone.connect();

			peer.accept();
			assertEquals("NICK tom", peer.expect("NICK"));
			peer.expect("USER tom");
			peer.send(":irc.test 001 tom :Welcome");
			assertEquals("JOIN #chan", peer.expect("JOIN"));
			peer.send(":tom!u@h JOIN #chan");
			peer.send(":bob!u@h PRIVMSG #chan :hello over http");
			// The channel may not exist yet when the message arrives, so the null check comes
			// first.
			Phone.until("the message shows", () -> WLIrc.getChannels().get("#CHAN") != null
					&& Phone.text((Channel) WLIrc.getChannels().get("#CHAN")).contains("bob> hello over http"));
			((Channel) WLIrc.getChannels().get("#CHAN")).sendData("hi from the phone");
			assertEquals("PRIVMSG #chan :hi from the phone", peer.expect("PRIVMSG"));
		}
	}
}
