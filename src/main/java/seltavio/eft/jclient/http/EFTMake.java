/*
 * Creates a remote directory by sending an authenticated MKCOL request, through MkColMethod, for
 * the first source entry with a "/" appended. A 201 or 204 reply counts as success. Any other
 * status becomes "CANNOTMAKEDIRECTORY" with the status line plus the server's EftHttpError value
 * when present, and transport errors become "HTTPERROR" or "IOERROR". The connection is released
 * in every case and execute() returns null.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTMake extends EFTHTTPTransfer
{
	private final static Log log = LogFactory.getLog(EFTMake.class);

	public void init() throws ClientException {
		super.init();
	}

	public Object execute() throws ClientException {
		String dirname = (String)getSource().get(0);
    		// The trailing "/" names the path as a collection, matching how the listing addresses
    		// directories.
    		if(!dirname.endsWith("/"))
    			dirname += "/";
		try {
			dirname = URIUtil.encodePathQuery(dirname,getEncoding());
		}
		catch(URIException eurl) {
			log.error(eurl);
			throw new ClientException(eurl);
		}
		super.authenticate();
		MkColMethod method = new MkColMethod(dirname);
		HttpClient client = getClient();
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_NO_CONTENT) {
				Header eftServerError = method.getResponseHeader("EftHttpError");
				// Example message: "HTTP/1.1 403 Forbidden =" followed by the EftHttpError header
				// value.
				String error = method.getStatusLine().toString();
				if(eftServerError != null)
					error += " ="+eftServerError.getValue();
				throw new ClientException("CANNOTMAKEDIRECTORY", error);
			}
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
