import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * A connection that carries IRC lines: over a socket (SocketIrc), through an HTTP gateway
 * (PollHttpIrc) or over Bluetooth to a relay (BluetoothIrc). writeLine queues a line, readLine
 * takes a received one, and sendReceive moves the data.
 */
public interface Irc {
	public boolean isConnected();

	public void setConnected(boolean connected);

	public void sendReceive(boolean first) throws IOException;

	public void connect(String host, int port) throws IOException, ConnectionNotFoundException;

	public void disconnect() throws IOException;

	public String readLine() throws IOException;

	public void writeLine(String line) throws IOException;
}
