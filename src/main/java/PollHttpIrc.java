import java.io.IOException;
import javax.microedition.lcdui.Display;
public class PollHttpIrc implements Irc {
	public PollHttpIrc(Database db, Display display) {}
	public boolean isConnected() { return false; }
	public void setConnected(boolean connected) {}
	public void sendReceive(boolean first) throws IOException {}
	public void connect(String host, int port) throws IOException {}
	public void disconnect() throws IOException {}
	public String readLine() throws IOException { return null; }
	public void writeLine(String line) throws IOException {}
}
