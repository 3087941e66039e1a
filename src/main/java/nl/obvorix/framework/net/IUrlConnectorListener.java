package nl.obvorix.framework.net;

/**
 * Told of each stage of a UrlConnector request.
 */
public interface IUrlConnectorListener {

	public void onConnect(UrlConnector uc);

	/**
	 * totalBytes is the content length, which is -1 or less when the server does not send it.
	 */
	public void onDownload(UrlConnector uc, long bytesDownloaded, long totalBytes);

	/**
	 * When totalBytes is unknown, onDownload gives no end point, so this call is the only sign
	 * that the body is complete.
	 */
	public void onDownloadComplete(UrlConnector uc);

	/**
	 * @param error 1 no connection, 2 protocol error, 3 download broken off, 4 request could not
	 *            be prepared, 5 request aborted
	 */
	public void onError(UrlConnector uc, int error);
}
