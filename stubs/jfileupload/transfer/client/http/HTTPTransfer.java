/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * A transfer over commons-httpclient 3.1.
 */
public abstract class HTTPTransfer extends AbstractHTTPTransfer
{
    public HttpClient getClient()
    {
        return HttpClientFactory.getInstance().getClient();
    }

    /** Points the client at the proxy that the custom parameters name, or at none. */
    public void init() throws ClientException
    {
        super.init();
        String host = getProxyParameter("httpproxyhost");
        if (host == null)
            getClient().getHostConfiguration().setProxyHost(null);
        else
            getClient().getHostConfiguration().setProxy(host, getProxyPort());
    }

    public void authenticate()
    {
        HttpClient client = getClient();
        client.getParams().setAuthenticationPreemptive(isPreemptiveAuth());
        String username = getUsername();
        if (username == null || username.length() == 0)
            client.getState().clearCredentials();
        else
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, getPassword()));
    }

    /** Null takes the proxy credentials from the custom parameters; none clears them. */
    public void setProxyAuthentication(Credentials credentials)
    {
        String username = getProxyParameter("httpproxyusername");
        if (credentials == null && username != null)
        {
            String domain = getProxyParameter("httpntlmdomain");
            String password = getProxyParameter("httpproxypassword");
            credentials = domain == null ? new UsernamePasswordCredentials(username, password)
                : new NTCredentials(username, password, "", domain);
        }
        if (credentials == null)
            getClient().getState().clearProxyCredentials();
        else
            getClient().getState().setProxyCredentials(AuthScope.ANY, credentials);
    }

    protected String head(String url, Map headers, boolean followRedirects, Map response) throws IOException
    {
        HeadMethod method = new HeadMethod(url);
        method.setFollowRedirects(followRedirects);
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            method.setRequestHeader((String) e.getKey(), (String) e.getValue());
        }
        try
        {
            getClient().executeMethod(method);
            Header[] received = method.getResponseHeaders();
            for (int i = 0; i < received.length; i++)
                response.put(received[i].getName(), received[i].getValue());
            return method.getStatusLine().toString();
        }
        finally
        {
            method.releaseConnection();
        }
    }
}
