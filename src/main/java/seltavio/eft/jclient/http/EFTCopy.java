/*
 * Copies one server resource to another path with an HTTP COPY request, using the first entries of
 * the source and target lists. begin and cancel do nothing, so the work happens only in execute.
 * It encodes both paths, authenticates, sends the request, and turns any reply other than 201 or
 * 204 into a ClientException.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTCopy extends EFTHTTPTransfer
{

    // the Log members used for logging events
	private static final Log log = LogFactory.getLog(EFTCopy.class);


    public void init() throws ClientException
    {
        super.init();

    }

	public void begin()
	{
	}
	
	public void cancel()
	{
	}


    public Object execute() throws ClientException
    {
        int ret;
        String sourcePath;
        String targetPath;
        try
        {
			String source = (String) getSource().get( 0 );
			String target = (String) getTarget().get( 0 );
            // Both paths are encoded with the transfer's encoding; an encoding error is logged and
            // rethrown as a ClientException before any request is built.
            sourcePath = URIUtil.encodePathQuery(source, getEncoding());
            targetPath = URIUtil.encodePathQuery(target, getEncoding());
        }
        catch(URIException eurl)
        {
            log.error(eurl);
            throw new ClientException(eurl);
        }

        super.authenticate();

        CopyMethod httpMethod = new CopyMethod(sourcePath, targetPath);

        HttpClient client = getClient();
        try
        {
            // Execute the method.
            ret = client.executeMethod(httpMethod);
            // 201 Created and 204 No Content are the only accepted replies; anything else raises
            // CANNOTCOPYFILE carrying the status line, and the finally block still releases the
            // connection.
            if ((ret != HttpStatus.SC_CREATED) && (ret != HttpStatus.SC_NO_CONTENT))
                throw new ClientException("CANNOTCOPYFILE", httpMethod.getStatusLine().toString());
            
        }
        catch(HttpException he)
        {
            log.error(he);
            throw new ClientException("HTTPERROR", he);
        }
        catch(IOException ioe)
        {
            log.error(ioe);
            throw new ClientException("IOERROR", ioe);
        }
        finally
        {
           // Release the connection.
           httpMethod.releaseConnection();
        }
        // Returns null on success, so callers learn of failure only through the exception.
        return null;

    }

}
