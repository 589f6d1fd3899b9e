/*
 * Ends the server session by sending an authenticated HEAD request to the server URL that carries
 * the header X-SERVICE: LOGOUT. A 200 or 204 reply counts as success; any other status becomes
 * "CANNOTLOGOUT" with the status line, and transport errors become "HTTPERROR" or "IOERROR". The
 * connection is released in every case and execute() returns null.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTLogout extends EFTHTTPTransfer
{
	private final static Log log = LogFactory.getLog(EFTLogout.class);
	public void init() throws ClientException {
		super.init();
	}

	public Object execute() throws ClientException {
		String server = getServerUrl().toExternalForm();
		try {
			// The full external form of the server URL is escaped here, not just a path.
			server = URIUtil.encodePathQuery(server,getEncoding());
		}
		catch(URIException eurl) {
			log.error(eurl);
			throw new ClientException(eurl);
		}
		super.authenticate();
		HeadMethod method = new HeadMethod(server);
		// This header turns the otherwise plain HEAD probe into a logout request.
		method.setRequestHeader("X-SERVICE","LOGOUT");
		HttpClient client = getClient();
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT)
				throw new ClientException("CANNOTLOGOUT", method.getStatusLine().toString());
		}
		catch (HttpException e) {
			log.error(e);
			throw new ClientException("HTTPERROR", e);
		}
		catch (IOException e) {
			log.error(e);
			throw new ClientException("IOERROR", e);
		}
		finally {
		    method.releaseConnection();
		}		
		
		return null;
	}

	public void begin()
	{
	}

	public void cancel()
	{
	}

}
