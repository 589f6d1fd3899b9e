/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.net.ProtocolException;

/**
 * A HEAD request.
 */
public class HeadMethod extends Method
{
    public HeadMethod(String url)
    {
        super(url);
        try
        {
            getConnection().setRequestMethod("HEAD");
        }
        catch (ProtocolException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
