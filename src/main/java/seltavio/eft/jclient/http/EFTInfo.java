/*
 * Fetches metadata for the first source with a single synchronous HEAD request and returns it as a
 * `FileInfo`. It fills the path, content type, size and timestamp from the `Content-Type`,
 * `Content-Length` and `Last-Modified` headers. `begin` and `cancel` do nothing, so all the work
 * happens in `execute`.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTInfo extends EFTHTTPTransfer
{
	private static final Log log = LogFactory.getLog(EFTInfo.class);
	/**
	 * One formatter per instance, built with `Locale.US` so English day and month names parse
	 * whatever the default locale is.
	 */
	private SimpleDateFormat dateFormat = null;
	

	public EFTInfo()
	{
		// HTTP date format of the Last-Modified header
		dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US); 
	}

	public void init() throws ClientException{
		super.init();
			
	}


	public Object execute() throws ClientException {
		// Only the first entry of the source list is queried; any others are ignored.
		String source = (String) getSource().get(0);
		String encodedSource = null;
		try {
			encodedSource = URIUtil.encodePathQuery(source, getEncoding());
		} catch (URIException e) {
			log.error(e);
			throw new ClientException(e);
		}

		super.authenticate();
		
		HttpMethod httpMethod = new HeadMethod(encodedSource);
		HttpClient httpClient = getClient();
		
		try {
			int code = httpClient.executeMethod(httpMethod);
			// Only 200 and 204 count as success; any other status becomes a CANNOTGETINFO error
			// carrying the status line.
			if ((code != HttpStatus.SC_OK) && (code != HttpStatus.SC_NO_CONTENT)) {
				throw new ClientException("CANNOTGETINFO", httpMethod.getStatusLine().toString());
			}
			FileInfo fileInfo = new FileInfo();
			fileInfo.setFullPath(source);
			Header contentType = httpMethod.getResponseHeader("Content-Type");
			if (contentType != null) {
				fileInfo.setContentType(contentType.getValue());
			}
			Header cL = httpMethod.getResponseHeader("Content-Length");
			if (cL != null) {
				String s = cL.getValue();
				if (s != null) {
					long l = -1;
					// An unparsable length still calls `setSize`, with -1.
					try {
						l = Long.parseLong(s);
					} catch (NumberFormatException e) {
						log.debug("Cannot read Content-Length : " + e.getMessage());
					}
					fileInfo.setSize(l);
				}
			}
			Header lastModified = httpMethod.getResponseHeader("Last-Modified");
			if (lastModified != null) {
				String s = lastModified.getValue();
				if (s != null) {
					log.debug("Loaded date :" + s);
					// Parsing with a `ParsePosition` returns null instead of throwing on a bad
					// date, so the timestamp is then simply not set.
					Date d = dateFormat.parse(s, new ParsePosition(0));
					if (d != null) {
						fileInfo.setTimeStamp(d.getTime());
						log.debug("Parsed date :" + dateFormat.format(d));
					} else {
						log.info("Cannot parsed date :" + s);
					}
				}
				// The file flag depends only on whether `Last-Modified` was sent, not on whether
				// its date parsed.
				fileInfo.setFile(true);
			} else {
				fileInfo.setFile(false);				
			}
			return fileInfo;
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
			// Runs on success and on every thrown error, so the connection is released in both
			// cases.
			httpMethod.releaseConnection();
		}
	}

	
	public void begin() {
		// nothing

	}

	public void cancel() {
		// nothing
	}

	
}
