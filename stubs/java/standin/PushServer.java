// Stands in for the app's push socket server: one JSON object a line (UTF-8); auth binds a connection to a user,
// heartbeats are answered, each pushed action stays queued for its user until acknowledged by its messageId.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PushServer {
	final ServerSocket server;
	private final ApiServer api;
	private long nextMessageId = 1;
	private final Map<String, Map<String, String>> queues = new HashMap<>();
	private final Map<String, PrintWriter> online = new HashMap<>();
	private final Set<Socket> sockets = new HashSet<>();
	private final Thread acceptor;

	PushServer(int port, ApiServer api) throws IOException {
		this.api = api;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					synchronized (this) {
						sockets.add(s);
					}
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		String userId = null;
		PrintWriter out = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			for (String line; (line = in.readLine()) != null;) {
				JsonObject o;
				try {
					o = JsonParser.parseString(line).getAsJsonObject();
				} catch (RuntimeException e) {
					continue;
				}
				String action = o.has("action") ? o.get("action").getAsString() : null;
				if ("auth".equals(action)) {
					String id = o.has("token") ? api.userOfToken(o.get("token").getAsString()) : null;
					if (id == null) {
						out.println(ApiServer.GSON.toJson(ApiServer.r(50001, "msg", "token invalid")));
					} else {
						userId = id;
						bind(userId, out);
					}
				} else if ("heartbeat".equals(action)) {
					out.println(ApiServer.GSON.toJson(ApiServer.r(0, "msg", "heartbeat", "timestamp",
							String.valueOf(System.currentTimeMillis()))));
				} else if (action == null && userId != null && o.has("messageId")) {
					acknowledge(userId, o.get("messageId").getAsString());
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			synchronized (this) {
				sockets.remove(s);
				if (userId != null) {
					online.remove(userId, out);
				}
			}
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private synchronized void bind(String userId, PrintWriter out) {
		online.put(userId, out);
		out.println(ApiServer.GSON.toJson(ApiServer.r(0, "msg", "auth ok")));
		for (String line : queue(userId).values()) {
			out.println(line);
		}
	}

	private synchronized void acknowledge(String userId, String messageId) {
		queue(userId).remove(messageId);
	}

	private Map<String, String> queue(String userId) {
		return queues.computeIfAbsent(userId, k -> new LinkedHashMap<>());
	}

	/** Pushes an action to a user (now if connected, else when the user connects); returns its messageId. */
	synchronized String send(String userId, String action, Object... fields) {
		String messageId = String.valueOf(nextMessageId++);
		Map<String, Object> m = ApiServer.m("action", action, "messageId", messageId);
		m.putAll(ApiServer.m(fields));
		String line = ApiServer.GSON.toJson(m);
		queue(userId).put(messageId, line);
		System.out.println("push to " + userId + ": " + line);
		PrintWriter out = online.get(userId);
		if (out != null) {
			out.println(line);
		}
		return messageId;
	}

	/** Messages pushed to this user and not yet acknowledged. */
	public synchronized int unacknowledged(String userId) {
		return queue(userId).size();
	}

	void close() {
		synchronized (this) {
			try {
				server.close();
				for (Socket s : sockets) {
					s.close();
				}
			} catch (IOException e) {
				// closing anyway
			}
		}
		try {
			// the port is free only once the accepting thread has left accept()
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
