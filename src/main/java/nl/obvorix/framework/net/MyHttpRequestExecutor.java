package nl.obvorix.framework.net;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Request executor that can be aborted: once abort is called, the running and every later request
 * fails with "Request aborted".
 */
public class MyHttpRequestExecutor extends HttpRequestExecutor {

	/**
	 * Set only while execute runs, so abort can shut down the connection in use; volatile because
	 * abort is called from another thread.
	 */
	private volatile HttpClientConnection connection;
	private volatile boolean aborted;

	@Override
	public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context)
			throws IOException, HttpException {
		checkAborted();
		this.connection = conn;
		try {
			return super.execute(request, conn, context);
		} catch (IOException e) {
			// A shutdown by abort surfaces here as an IOException; it is rethrown as "Request
			// aborted" so callers can tell it from a network error.
			checkAborted();
			throw e;
		} finally {
			this.connection = null;
		}
	}

	public void abort() {
		this.aborted = true;
		HttpClientConnection conn = this.connection;
		if (conn != null) {
			try {
				conn.shutdown();
			} catch (IOException e) {
				// the connection is gone either way
			}
		}
	}

	private void checkAborted() throws IOException {
		if (aborted) {
			throw new IOException("Request aborted");
		}
	}
}
