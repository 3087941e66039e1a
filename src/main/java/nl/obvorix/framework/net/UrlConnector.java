/*
 * Runs one HTTP GET or POST through its own Apache HttpClient and reports progress to listeners,
 * with ConnectionManager always among them. A caller sets the URL and method with setUrl and adds
 * parameters, credentials or listeners. It then calls execute on a thread run by the background
 * manager, after which getLastResponse gives the raw response. execute turns the parameters into a
 * query string or a multipart body, reads the body into bytes or hands it to a parser, and maps
 * failures to numeric error codes. recycle clears the per-request state and hands the object back
 * to ConnectionManager's pool for reuse.
 */
package nl.obvorix.framework.net;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.util.IRecyclable;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.StringUtils;
import nl.obvorix.framework.util.debug.Debug;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class UrlConnector implements IRecyclable
{
	/**
	 * Any method value other than HTTP_POST passed to setUrl gives a GET.
	 */
	public static final int HTTP_POST = 1;
	public static final int HTTP_GET = 2;
	
	/**
	 * Size of the default read buffer, and the cap on the output stream's starting capacity: 16 *
	 * 1024 = 16384 bytes.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

	/**
	 * Read only in init, so a change affects connectors constructed afterwards, not recycled ones.
	 */
	public static int TIMEOUT_CONNECTION = 10000;
	public static int TIMEOUT_SOCKET = 10000;

	/**
	 * Static and shared by every connector; execute uses them only when both are non-null and no
	 * private credentials were set.
	 */
	protected static String CREDENTIALS_USERNAME = null;
	protected static String CREDENTIALS_PASSWORD = null;

	private byte[] buffer;
	private URI uri;
	private DefaultHttpClient httpClient;
	private boolean privateCredentialsSet;
	/**
	 * Credentials the fresh client held for authScope; recycle restores them.
	 */
	private Credentials origionalCredentials;
	/**
	 * A null host and port -1 make the scope match any host and any port.
	 */
	private AuthScope authScope;
	private HttpRequestBase httpMethod;
	private List<IUrlConnectorListener> listeners;
	private List<KeyValuePair<String, Object>> params;
	private HttpResponse lastResponse;
	/**
	 * Kept for the life of the connector and passed to every execute call.
	 */
	private HttpContext localContext;

	public UrlConnector()
	{	
		init();
	}
	
	/**
	 * The given listener is notified after ConnectionManager, which init adds first.
	 */
	public UrlConnector(IUrlConnectorListener listener) {
		init();
		this.listeners.add(listener);
	}
	
	private void init() {
		buffer = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, UrlConnector.TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, UrlConnector.TIMEOUT_SOCKET);
		// execute casts this client's request executor to MyHttpRequestExecutor, so the client
		// built here must supply that type.
		this.httpClient = new MyDefaultHttpClient(httpParameters);
		
		resetUserAgent();
		
		this.privateCredentialsSet = false;
		this.authScope = new AuthScope(null, -1);
		this.origionalCredentials = this.httpClient.getCredentialsProvider().getCredentials(authScope);
		
		this.localContext = new BasicHttpContext();
		this.buffer = new byte[DEFAULT_BUFFER_SIZE];
		this.listeners = new Vector<IUrlConnectorListener>();
		this.params = new ArrayList<KeyValuePair<String, Object>>();
		
		// Every connector reports to the shared manager, which tracks running requests and shows
		// the connection dialog.
		this.listeners.add(ConnectionManager.getInstance());
		
		this.uri = null;
	}
	
	@Override
	public void recycle()
	{
		// Drops the listeners added by callers but keeps the manager, which matches the state init
		// leaves.
		this.listeners.clear();
		this.listeners.add(ConnectionManager.getInstance());
		this.params.clear();
		this.httpMethod = null;
		this.uri = null;
		this.lastResponse = null;
		this.privateCredentialsSet = false;
		// The provider takes no null credentials: without original ones it is left empty.
		this.httpClient.getCredentialsProvider().clear();
		if (origionalCredentials != null) {
			this.httpClient.getCredentialsProvider().setCredentials(authScope, origionalCredentials);
		}
		// Removes all cookies, including those added by enableTypo3SessionHijacking.
		httpClient.getCookieStore().clear();
		// Also undoes a user agent set by enableTypo3SessionHijacking or setHttpClientParameters;
		// other client parameters are not touched here.
		resetUserAgent();
		// Handed back to the pool only after all request state has been reset.
		ConnectionManager.getInstance().recycle(this);
	}

	private void resetUserAgent() {
		// Example: release 4.4 and SDK level 19 give a value starting "Android/4.4
		// Android-SDK/19", followed by the app name and version name joined by a slash, then the
		// code version.
		this.httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				String.format("Android/%s Android-SDK/%d %s/%s Application-CodeVersion/%s",
						Build.VERSION.RELEASE,
						Build.VERSION.SDK_INT,
						Application.getApplicationName(),
						Application.getApplicationVersionName(),
						Application.getApplicationCodeVersion()
						));
	}

	/**
	 * execute uses these for GET requests as well, as query parameters.
	 */
	public void addPostParam(String key, Object value)
	{
		this.params.add(new KeyValuePair<String, Object>(key, value));
	}
	
	public void addPostParams(List<KeyValuePair<String, Object>> args)
	{
		this.params.addAll(args);
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect the next execute.
	 */
	public List<KeyValuePair<String, Object>> getPostParams() {
		return this.params;
	}

	public void setUrl(String url, int method)
	{
		try
		{
			// execute later sets the request URI from this field. A URL that fails to parse is
			// only logged, and the previous uri (null after recycle) stays in place.
			this.uri = new URI(url);
		}
		catch (URISyntaxException e)
		{
			Debug.e(e);
		}

		if (method == UrlConnector.HTTP_POST)
		{
			this.httpMethod = new HttpPost(url);
		}
		else
		{
			this.httpMethod = new HttpGet(url);
		}
	}
	
	public void setUrl(URI uri, int method)
	{
		this.uri = uri;
		
		if (method == UrlConnector.HTTP_POST)
		{
			// The request gets no URI here; execute sets it from uri.
			this.httpMethod = new HttpPost();
		}
		else
		{
			this.httpMethod = new HttpGet();
		}
	}

	public void addListener(IUrlConnectorListener listener)
	{
		this.listeners.add(listener);
	}
	
	public void setHttpClientParameters(String name, Object value)
	{
		this.httpClient.getParams().setParameter(name, value);
	}
	
	public DefaultHttpClient getHttpClient()
	{
		return this.httpClient;
	}
	
	/**
	 * Sets the user agent and adds one cookie for each name=value part of cookieString split on
	 * ';'. cookieString must not be null, and each part must contain '='.
	 */
	public void enableTypo3SessionHijacking(String userAgent, String cookieString)
	{
		DefaultHttpClient htpclient = getHttpClient();
		htpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		if(!cookieString.equals("")) {
			String[] cookies = cookieString.split(";");
			for(int i=0; i<cookies.length; i++) {
				// Example: "a=1;b=2" gives cookies a=1 and b=2. For the part "a=x=y" only x is
				// kept as the value, and a space after ';' stays in the cookie name.
				String[] nvp = cookies[i].split("=");
				BasicClientCookie c = new BasicClientCookie(nvp[0], nvp[1]);
				// Every cookie gets the same fixed domain, so it is sent only to hosts that match
				// it.
				c.setDomain("app-v9.staging.example");
				htpclient.getCookieStore().addCookie(c);
			}
		}
	}
	
	/**
	 * Change the buffer size.
	 * Should not be called inside the background thread.
	 */
	public void setBufferSize(int bufferSize) {
		// bufferSize must be above zero: with a zero-length buffer, read returns 0 and the read
		// loop in execute never ends.
		this.buffer = new byte[bufferSize];
	}
	
	private void preparePostRequest() {
		try {
			HttpPost post = (HttpPost)httpMethod;
			MultipartEntity me = null;
			while(me == null) {
				try {
					me = new MultipartEntity();
				} catch(Exception e) { } // ignore
			}
			// Files become streamed parts named after the file. Any other value is sent as its
			// toString text, so values must not be null.
			for(KeyValuePair<String, Object> kvp : this.params) {
				if(kvp.value instanceof File) {
					File file = (File)kvp.value;
					// A missing file throws FileNotFoundException, an IOException. Listeners then
					// get error 4, the entity is left unset, and execute still sends the request.
					FileInputStream fis = new FileInputStream(file);
					me.addPart(kvp.key, new InputStreamBody(fis, file.getName()));
				} else {
					StringBody sb = new StringBody(kvp.value.toString());
					me.addPart(kvp.key, sb);
				}
			}
			post.setEntity(me);
		} catch (IOException e) {
			
			notifyListenersOnError(4);
			
			Debug.d(e);
		}
	}
	
	private void prepareGetRequest() {
		HttpGet get = (HttpGet)httpMethod;
		try {
			boolean first = true;
			StringBuilder query = new StringBuilder();
			for (KeyValuePair<String, Object> kvp : this.params) {
				// Only simple values can be sent in the query string.
				if(kvp.value instanceof String || kvp.value instanceof Integer || kvp.value instanceof Long || kvp.value instanceof Double) {
					// A URL that has a query already gets the parameters after an '&'.
					if(first && get.getURI().getRawQuery() == null) {
						query.append(StringUtils.QUESTION_MARK);
					} else {
						query.append(StringUtils.AMP);
					}
					query.append(kvp.key)
						.append(StringUtils.EQUALS)
						.append(URLEncoder.encode(kvp.value.toString(), HTTP.UTF_8));
					first = false;
				}
			}
			get.setURI(new URI(get.getURI().toString()+query.toString()));
		} catch (UnsupportedEncodingException e) {
			Debug.e(e);
		} catch (URISyntaxException e) {
			Debug.e(e);
		}
	}
	
	/**
	 * Execute the url attached to this Url Connector object. 
	 * @return the downloaded data from the url.
	 */
	public byte[] execute() {
		// Returns the raw body, or an empty array when the request failed.
		return (byte[])execute(null);
	}
	
	/**
	 * checks if private credentials are not set,
	 * and if global credentials are set.
	 * @return true if global credentials should be used.
	 */
	private boolean allowGlobalCredentials() {
		return !privateCredentialsSet && CREDENTIALS_USERNAME != null && CREDENTIALS_PASSWORD != null;
	}

	/**
	 * Turn on the credentials.
	 * This will effect all UrlConnectors in this application!
	 */
	public static void setGlobalCredentials(String username, String password) {
		CREDENTIALS_USERNAME = username;
		CREDENTIALS_PASSWORD = password;
	}
	
	/**
	 * Set the credential info for authentication.
	 */
	private void setGlobalCredentials() {
		// Written on every execute where allowed, so a change to the static values reaches this
		// connector on its next request.
		this.httpClient.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(CREDENTIALS_USERNAME, CREDENTIALS_PASSWORD));
	}
	
	public void setCredentials(String username, String password)
	{
		this.httpClient.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(username, password));
		// Global credentials are skipped from now on, until recycle clears this flag.
		privateCredentialsSet = true;
	}
	
	public Object execute(IUrlResponseParser urp) {
		// Each call starts from the bare uri, so a query appended by an earlier GET preparation is
		// not carried over.
		this.httpMethod.setURI(this.uri);
		
		int bytesDownloaded = 0;
		try {
			// onConnect fires before any preparation, so ConnectionManager counts the request as
			// running even if preparation fails.
			notifyListenersOnConnect();
			
			if (this.httpMethod instanceof HttpPost) {
				preparePostRequest();
			} else if (this.httpMethod instanceof HttpGet) {
				prepareGetRequest();
			}
			
			if(allowGlobalCredentials()) {
				setGlobalCredentials();
			} 
			
			if(Application.isDebugModeUrlEnabled()) {
				Debug.d("Requesting URL: "+this.uri);
				Debug.printList(getPostParams(),"Url Params");
			}
			
			MyHttpRequestExecutor hre = (MyHttpRequestExecutor) this.httpClient.getRequestExecutor();
			
			CustomRunnable task = Application.getBackgroundManager().getTaskByThread(Thread.currentThread());
			
			if(task != null) {
				task.addObjectToCleanAfterCancelAtRuntime(hre);
			} else {
				// This runtime exception is not caught below. It reaches the caller after
				// onConnect, with no error or completion callback.
				throw new IllegalStateException("Url request must run on a background thread from the background manager");
			}
			
			HttpResponse response = this.httpClient.execute(this.httpMethod, this.localContext);
			this.lastResponse = response;
			
			byte[] data = null;
			// An answer without a body, such as 204 No Content, reads as an empty one.
			if (response.getEntity() == null)
				response.setEntity(new ByteArrayEntity(new byte[0]));
			// getContentLength is -1 when the length is unknown, and 0 for the empty entity set
			// above.
			long bytesToDownload = response.getEntity().getContentLength();
			InputStream in = response.getEntity().getContent();
			
			if(urp == null) {
				ByteArrayOutputStream bout;
				if(bytesToDownload > 0) {
					// Example: a length of 100000 starts the stream at 16384 bytes and lets it
					// grow; a length of 500 starts it at 500.
					int length = (int) Math.min(bytesToDownload, (long) DEFAULT_BUFFER_SIZE);
					bout = new ByteArrayOutputStream(length);
				} else {
					bout = new ByteArrayOutputStream();
				}
				int len;
				while ((len = in.read(buffer)) >= 0) {
					bout.write(buffer, 0, len);
					// bytesDownloaded is the running total; the IOException handler also uses it
					// to tell error 3 from error 1.
					bytesDownloaded = bout.size();
					notifyListenersOnDownload(bytesDownloaded, bytesToDownload);
				}
	
				data = bout.toByteArray();
				
				notifyListenersOnDownloadComplete();
				bout.close();
				
				in.close();
				
				return data;
			} else {
				// The parser reads the stream itself, so bytesDownloaded stays 0 and a read
				// failure inside it reports error 1.
				Object parsedData = urp.parse(response, in, bytesToDownload);
				notifyListenersOnDownloadComplete();
				in.close();
				return parsedData;
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch must stay before
			// the IOException one.
			notifyListenersOnError(2);
			Application.getBackgroundManager().taskCanceledInRuntime(Thread.currentThread());
			Debug.d(e);
		} catch (IOException e) {
			// An IOException with the message "Request aborted" counts as a cancel: listeners get
			// error 5 and the task is marked canceled.
			if(e.getMessage() != null && e.getMessage().equals("Request aborted")) {
				// the request was canceled
				notifyListenersOnError(5);
				Application.getBackgroundManager().taskCanceledInRuntime(Thread.currentThread());
			} else {
				if(bytesDownloaded > 0) {
					// the download broke off after data was received
					notifyListenersOnError(3);
				} else {
					notifyListenersOnError(1);
				}
			}
			Debug.d(e);
		}
		
		// Every caught failure ends here, so parser callers get a byte array rather than null and
		// must check the type.
		return new byte[0];
	}
	
	/**
	 * Null until a response arrives, and again after recycle; a failed call leaves the previous
	 * value in place.
	 */
	public HttpResponse getLastResponse() {
		return lastResponse;
	}
	
	private void notifyListenersOnConnect()
	{
		// Listeners are called in the order they were added, on the thread running execute.
		for (IUrlConnectorListener listener : listeners)
		{
			listener.onConnect(this);
		}
	}

	private void notifyListenersOnDownloadComplete()
	{
		for (IUrlConnectorListener listener : listeners)
		{
			listener.onDownloadComplete(this);
		}
	}

	private void notifyListenersOnError(int error)
	{
		for (IUrlConnectorListener listener : listeners)
		{
			listener.onError(this, error);
		}
	}

	private void notifyListenersOnDownload(long downloaded, long total)
	{
		for (IUrlConnectorListener listener : listeners)
		{
			listener.onDownload(this, downloaded, total);
		}
	}

}
