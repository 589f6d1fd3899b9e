/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Iterator;
import java.util.Map;

import jfileupload.transfer.client.core.ClientException;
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

    /** Sends the methods made from now on through the proxy that the custom parameters name, or none. */
    public void init() throws ClientException
    {
        super.init();
        String host = getProxyParameter("httpproxyhost");
        Method.proxy = host == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, getProxyPort()));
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
