/*
 * Replacement for the intranet portal, which can't be reached from here: a small HTTP server on
 * this machine. Every path asks for Basic auth against the accounts in users.properties; pages
 * and files come from the site folder beside this file; spring-dispatcher/mobiledevice/add keeps
 * the push devices each user registered.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PortalServer {

	public static final String REALM = "Intranet";
	public static final String DEVICE_ADD_PATH = "/spring-dispatcher/mobiledevice/add";

	private final Properties users = new Properties();
	private final Map<String, List<Map<String, String>>> devices = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;

	public PortalServer() throws IOException {
		try (InputStream in = PortalServer.class.getResourceAsStream("users.properties")) {
			users.load(in);
		}
	}

	/**
	 * Starts on a free port of this machine; getRoot tells where.
	 */
	public PortalServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String getRoot() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * The devices the user registered, each with its key, type and version.
	 */
	public synchronized List<Map<String, String>> getDevices(String username) {
		return new ArrayList<>(devices.getOrDefault(username, new ArrayList<>()));
	}

	/**
	 * Method and path of every request, with the user it was made as ("-" without valid
	 * credentials).
	 */
	public synchronized List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				requests.add(exchange.getRequestMethod() + " " + path + " " + (user == null ? "-" : user));
			}
			if (user == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
				send(exchange, 401, "text/html", "<html><body>Log in to the intranet.</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(DEVICE_ADD_PATH)) {
				addDevice(exchange, user);
			} else {
				serveFile(exchange, path.endsWith("/") ? path + "index.html" : path);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The user name when the Basic credentials match an account, otherwise null.
	 */
	private String authenticate(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String username = decoded.substring(0, colon);
		String password = users.getProperty(username);
		return password != null && password.equals(decoded.substring(colon + 1)) ? username : null;
	}

	private void addDevice(HttpExchange exchange, String user) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		boolean success;
		String message;
		String key = query.get("key");
		if (key == null || key.isEmpty()) {
			success = false;
			message = "The key of the device is missing";
		} else {
			synchronized (this) {
				List<Map<String, String>> userDevices = devices.computeIfAbsent(user, u -> new ArrayList<>());
				userDevices.removeIf(device -> key.equals(device.get("key")));
				userDevices.add(query);
			}
			success = true;
			message = "Device " + query.get("type") + " " + query.get("version") + " registered for " + user;
		}
		String json = "{\"success\": " + success + ", \"message\": \"" + message.replace("\"", "\\\"") + "\"}";
		send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		InputStream in = path.contains("..") ? null : PortalServer.class.getResourceAsStream("site" + path);
		if (in == null) {
			send(exchange, 404, "text/html", "<html><body>Page not found.</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body;
		try (InputStream content = in) {
			body = content.readAllBytes();
		}
		String type = URLConnection.guessContentTypeFromName(path);
		send(exchange, 200, type == null ? "application/octet-stream" : type, body);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
