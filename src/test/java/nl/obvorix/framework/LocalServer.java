/*
 * Serves every path on a loopback port the system picks. It records each request's method, URI,
 * Authorization and Content-Type headers and body in a list that tests can read concurrently. Then
 * it lets the test's Answer write the response. url builds addresses on the bound port, and stop
 * shuts the server down without waiting.
 */
package nl.obvorix.framework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the framework's networking tests: each request is kept, and the answer
 * comes from the test.
 */
public class LocalServer {

	public interface Answer {
		void answer(HttpExchange exchange, byte[] body) throws IOException;
	}

	/** What the server received: method, URI, Authorization header and body. */
	public static class Request {
		public String method;
		public String uri;
		public String authorization;
		public String contentType;
		public byte[] body;
	}

	/**
	 * Copy-on-write so tests can read it while the server thread appends.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final HttpServer server;

	public LocalServer(final Answer answer) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				Request request = new Request();
				request.method = exchange.getRequestMethod();
				request.uri = exchange.getRequestURI().toString();
				request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
				request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				// The body is read in full before the answer runs, so the Answer receives it as
				// bytes.
				request.body = exchange.getRequestBody().readAllBytes();
				requests.add(request);
				answer.answer(exchange, request.body);
			} finally {
				// Closing in finally ends the exchange even when the answer throws.
				exchange.close();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Sends the status with the body's length, then writes the body; closing the response stream
	 * completes the response.
	 */
	public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
