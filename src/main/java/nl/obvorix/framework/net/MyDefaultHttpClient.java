/*
 * DefaultHttpClient gets its request executor from createRequestExecutor, so overriding it makes
 * this client's requests run through a MyHttpRequestExecutor that can be aborted.
 */
package nl.obvorix.framework.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * DefaultHttpClient whose requests run through a MyHttpRequestExecutor.
 */
public class MyDefaultHttpClient extends DefaultHttpClient {

	public MyDefaultHttpClient(HttpParams params) {
		super(params);
	}

	@Override
	protected HttpRequestExecutor createRequestExecutor() {
		return new MyHttpRequestExecutor();
	}
}
