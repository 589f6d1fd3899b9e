/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.Iterator;
import java.util.Map;

import jfileupload.transfer.client.http.AbstractHTTPTransfer;

/**
 * A transfer over java.net.HttpURLConnection; all transfers share one client and its cookies.
 */
public abstract class HTTPTransfer extends AbstractHTTPTransfer
{
    private static final Client client = new Client();

    public Client getClient()
    {
        return client;
    }

    public void authenticate()
    {
        String username = getUsername();
        boolean none = username == null || username.length() == 0;
        client.setCredentials(none ? null : new PasswordAuthentication(username, String.valueOf(getPassword()).toCharArray()));
    }

    /** Null takes the proxy credentials from the custom parameters; none clears them. */
    public void setProxyAuthentication(PasswordAuthentication credentials)
    {
        String username = getProxyParameter("httpproxyusername");
        if (credentials == null && username != null)
            credentials = new PasswordAuthentication(username, String.valueOf(getProxyParameter("httpproxypassword")).toCharArray());
        client.setProxyCredentials(credentials);
    }

    protected String head(String url, Map headers, boolean followRedirects, Map response) throws IOException
    {
        HeadMethod method = new HeadMethod(url);
        method.getConnection().setInstanceFollowRedirects(followRedirects);
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            method.setRequestHeader((String) e.getKey(), (String) e.getValue());
        }
        try
        {
            client.executeMethod(method);
            for (int i = 1; method.getConnection().getHeaderFieldKey(i) != null; i++)
                response.put(method.getConnection().getHeaderFieldKey(i), method.getConnection().getHeaderField(i));
            return method.getStatusLine();
        }
        finally
        {
            method.releaseConnection();
        }
    }
}
