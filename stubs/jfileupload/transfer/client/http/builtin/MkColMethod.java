/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.net.ProtocolException;

/**
 * A WebDAV MKCOL request, which makes a folder.
 */
public class MkColMethod extends Method
{
    public MkColMethod(String url)
    {
        super(url);
        forceHTTPMethods(getConnection());
        try
        {
            getConnection().setRequestMethod("MKCOL");
        }
        catch (ProtocolException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
