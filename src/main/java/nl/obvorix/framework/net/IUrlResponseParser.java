/*
 * Converts a response stream into an object that UrlConnector.execute returns to its caller.
 */
package nl.obvorix.framework.net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public interface IUrlResponseParser
{
	/**
	 * bytesToDownload is the entity's content length, -1 when unknown. execute closes in after
	 * parse returns normally.
	 */
	public Object parse(HttpResponse response, InputStream in, long bytesToDownload) throws IOException;
}
