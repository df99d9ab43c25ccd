/*
 * A small stand-in for the outside HTTP gateway that PollHttpIrc talks to, written from how this
 * project's code calls it. It holds one real TCP connection to the IRC server per session and
 * relays the lines both ways, as bytes. HTTP on 127.0.0.1 only, and it connects only to loopback
 * IRC servers. Every request is a POST (any path); its body holds lines for the IRC server:
 *   ?host=H&port=P          opens the connection, answers the session id in the header "Session"
 *   ?session=ID             writes the body, answers the whole lines received since the last poll
 *   ?session=ID&close=1     writes the body, answers as a poll, closes the connection
 * Unknown session: 404. Failed connect: 502. Once the IRC server has closed and all its lines
 * were handed over: 410, and the session is gone.
 * Start: java HttpGateway PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class HttpGateway {
	/** One relayed IRC connection. */
	static class Session {
		final Socket socket;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		volatile boolean ended;

		Session(Socket socket) {
			this.socket = socket;
			Thread t = new Thread(this::read);
			t.setDaemon(true);
			t.start();
		}

		void read() {
			byte[] b = new byte[4096];
			try {
				InputStream in = socket.getInputStream();
				for (int n; (n = in.read(b)) > 0;)
					synchronized (this) {
						received.write(b, 0, n);
					}
			} catch (IOException e) {
			}
			ended = true;
		}

		/** Takes the received bytes up to the last line break; a started line waits for its end. */
		synchronized byte[] lines() {
			byte[] all = received.toByteArray();
			int end = all.length;
			while (end > 0 && all[end - 1] != '\n' && all[end - 1] != '\r') end--;
			received.reset();
			received.write(all, end, all.length - end);
			return Arrays.copyOf(all, end);
		}
	}

	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final HttpServer server;
	final SecureRandom random = new SecureRandom();

	HttpGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		HttpGateway g = new HttpGateway(Integer.parseInt(args[0]));
		System.out.println("HTTP gateway on http://127.0.0.1:" + g.port() + "/");
	}

	void handle(HttpExchange x) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String query = x.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			byte[] body = x.getRequestBody().readAllBytes();
			String id = q.get("session");
			Session s;
			if (q.containsKey("host")) {
				String host = q.get("host");
				if (!host.equals("localhost") && !host.matches("127(\\.\\d{1,3}){3}")) {
					reply(x, 403, "only loopback IRC servers");
					return;
				}
				try {
					s = new Session(new Socket(host, Integer.parseInt(q.get("port"))));
				} catch (IOException | RuntimeException e) {
					reply(x, 502, e.toString());
					return;
				}
				id = Long.toHexString(random.nextLong());
				sessions.put(id, s);
				x.getResponseHeaders().set("Session", id);
				System.out.println("open " + id + " " + host + ":" + q.get("port"));
			} else if ((s = id == null ? null : sessions.get(id)) == null) {
				reply(x, 404, "no session " + id);
				return;
			}
			try {
				OutputStream out = s.socket.getOutputStream();
				out.write(body);
				out.flush();
			} catch (IOException e) {
				s.ended = true;
			}
			byte[] lines = s.lines();
			boolean gone = s.ended && lines.length == 0;
			if (gone || q.containsKey("close")) {
				sessions.remove(id);
				s.socket.close();
				System.out.println("close " + id);
			}
			log(id + " > ", body);
			log(id + " < ", lines);
			if (gone) reply(x, 410, "IRC connection closed");
			else reply(x, 200, lines);
		} finally {
			x.close();
		}
	}

	static void log(String prefix, byte[] lines) {
		for (String l : new String(lines, StandardCharsets.ISO_8859_1).split("[\r\n]+"))
			if (!l.isEmpty()) System.out.println(prefix + l);
	}

	static void reply(HttpExchange x, int code, String text) throws IOException {
		reply(x, code, text.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange x, int code, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", "text/plain");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) x.getResponseBody().write(b);
	}
}
