/*
 * DccProxy: a small stand-in for the outside DCC proxy server, written from how this project's
 * DCC.DCCSend uses it. For each client that connects it opens a listening port on 127.0.0.1,
 * answers the 7-byte header DCCSend reads (byte 0: a type byte, 0, which DCCSend does not check;
 * bytes 1-4: the IP of that port; bytes 5-6: the port, high byte first), then hands every byte the
 * client sends to the first one who connects on that port (the DCC peer), reads what the peer
 * sends back until it closes, and closes both.
 * Start: java DccProxy <port>   (binds 127.0.0.1:<port>)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DccProxy {
	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1")));
	}

	/** Serves the clients of this server socket, each in its own thread, until it is closed. */
	static void serve(ServerSocket server) throws IOException {
		System.err.println("DccProxy listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket client = server.accept();
			new Thread(() -> relay(client, server.getInetAddress())).start();
		}
	}

	static void relay(Socket client, InetAddress address) {
		try (client; ServerSocket listen = new ServerSocket(0, 1, address)) {
			listen.setSoTimeout(120000);
			byte[] ip = address.getAddress();
			int port = listen.getLocalPort();
			OutputStream out = client.getOutputStream();
			out.write(new byte[] { 0, ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port });
			out.flush();
			try (Socket peer = listen.accept()) {
				long n = client.getInputStream().transferTo(peer.getOutputStream());
				System.err.println("DccProxy relayed " + n + " bytes to " + peer.getRemoteSocketAddress());
				peer.getInputStream().transferTo(OutputStream.nullOutputStream()); // the peer's acknowledgements, until it closes
			}
		} catch (IOException e) {
			System.err.println("DccProxy: " + e);
		}
	}
}
