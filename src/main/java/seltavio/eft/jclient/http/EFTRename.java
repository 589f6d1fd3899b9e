/*
 * Renames or moves a remote path by sending an authenticated MoveMethod request from the first
 * source entry to the first target entry, both URI-encoded. A 201 or 204 reply counts as success.
 * Any other status becomes "CANNOTRENAME" with the status line plus the server's EftHttpError
 * value when present, and transport errors become "HTTPERROR" or "IOERROR". The connection is
 * released in every case and execute() returns null.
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

public class EFTRename extends EFTHTTPTransfer
{
	private final static Log log = LogFactory.getLog(EFTRename.class);

	public EFTRename()
	{
	}

	public void init() throws ClientException {
		super.init();
	}

	public Object execute() throws ClientException {
		// Unlike listing and directory creation, no "/" is appended, so both paths are used
		// exactly as given.
		String source = (String)getSource().get(0);
		String dest = (String)getTarget().get(0);
		try {
			source = URIUtil.encodePathQuery(source,getEncoding());
			// Both paths are encoded before authentication; one bad path aborts the whole rename.
			dest = URIUtil.encodePathQuery(dest,getEncoding());
		}
		catch(URIException eurl) {
			log.error(eurl);
			throw new ClientException(eurl);
		}
		super.authenticate();
		MoveMethod method = new MoveMethod(source, dest);
		HttpClient client = getClient();
		try {
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_NO_CONTENT) {
				String error = method.getStatusLine().toString();
				Header eftServerError = method.getResponseHeader("EftHttpError");
				if(eftServerError != null)
					error += " ="+eftServerError.getValue();
				throw new ClientException("CANNOTRENAME", error);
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
