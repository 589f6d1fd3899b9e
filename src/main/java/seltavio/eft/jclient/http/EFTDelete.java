/*
 * Deletes one server resource, the first entry of the source list, with an HTTP DELETE request.
 * begin and cancel do nothing, so the deletion runs only inside execute. It encodes the path,
 * authenticates, sends the request and releases the connection in a finally block whether or not
 * it succeeded.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTDelete extends EFTHTTPTransfer
{

    // the Log members used for logging events
	private static final Log log = LogFactory.getLog(EFTDelete.class);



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
		String source;
        try
        {
			source = (String) getSource().get( 0 );
            // An encoding failure is logged and rethrown as a ClientException before
            // authentication or any request.
            sourcePath = URIUtil.encodePathQuery(source, getEncoding());
        }
        catch(URIException eurl)
        {
            log.error(eurl);
            throw new ClientException(eurl);
        }
        
        super.authenticate();
        
        DeleteMethod httpMethod = new DeleteMethod(sourcePath);

        HttpClient client = getClient();
        try
        {
            // Execute the method.
            ret = client.executeMethod(httpMethod);
            // Unlike the copy, 200 OK is accepted alongside 204 No Content; any other reply raises
            // CANNOTDELETE carrying the status line.
            if (ret != HttpStatus.SC_OK && ret != HttpStatus.SC_NO_CONTENT)
                throw new ClientException("CANNOTDELETE", httpMethod.getStatusLine().toString());
            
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
