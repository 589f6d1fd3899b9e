/*
 * Builds a WebDAV MOVE request on the connection that the Method base class provides. The
 * constructors set the method name and, optionally, the destination and the overwrite flag.
 * execute adds the Destination header, adds Overwrite: F when overwrite is off, and then reads the
 * response code. releaseConnection does nothing.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import jfileupload.transfer.client.http.builtin.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveMethod extends Method
{
	private static final Log log = LogFactory.getLog(MoveMethod.class);

    private String destination;
    private boolean overwrite = true;

    public MoveMethod(String target)
    {
        super(target);
        // A ProtocolException from setting the method is only logged, so construction still
        // succeeds.
        try
        {
            forceHTTPMethods( getConnection() );
            getConnection().setRequestMethod("MOVE");
            log.debug("Connection: " + getConnection() + " Method: " + getConnection().getRequestMethod());
        }
        catch(ProtocolException e)
        {
            log.error(e);
        }
    }

    public MoveMethod(String target, String destination)
    {
        this( target );
        setDestination( destination );
    }

    public MoveMethod(String target, String destination, boolean overwrite)
    {
        this( target, destination );
        setOverwrite( overwrite );
    }

    /**
     * Headers have to be set before getResponseCode, which sends the request on an
     * HttpURLConnection; a null destination is passed on as it is.
     */
    public int execute() throws IOException
    {
        super.setRequestHeader("Destination", destination);
        if( !isOverwrite() ) super.setRequestHeader("Overwrite", "F");
        return getConnection().getResponseCode();
    }

    public void releaseConnection()
    {
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
