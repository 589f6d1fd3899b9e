/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs methods over HttpURLConnection with the client's user agent, credentials and the cookies
 * that servers set.
 */
public class Client
{
    private final Map cookies = new ConcurrentHashMap();
    private String userAgent = null;
    private String encoding = "UTF-8";
    private boolean chunkedStreaming = false;
    private PasswordAuthentication credentials = null;
    private PasswordAuthentication proxyCredentials = null;

    public int executeMethod(Method method) throws IOException
    {
        HttpURLConnection connection = method.getConnection();
        URL url = connection.getURL();
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        if (credentials != null)
            connection.setRequestProperty("Authorization", basic(credentials));
        if (proxyCredentials != null)
            connection.setRequestProperty("Proxy-Authorization", basic(proxyCredentials));
        StringBuilder cookieHeader = new StringBuilder();
        for (Iterator it = matching(url).iterator(); it.hasNext();)
        {
            Cookie c = (Cookie) it.next();
            cookieHeader.append(cookieHeader.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
        }
        if (cookieHeader.length() > 0)
            connection.setRequestProperty("Cookie", cookieHeader.toString());
        if (chunkedStreaming && method instanceof PutMethod)
            ((PutMethod) method).setChunkedStreaming(true);
        int code = method.execute();
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
        {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
            {
                Cookie c = Cookie.parse(connection.getHeaderField(i), url.getHost());
                if (c != null)
                    cookies.put(c.getDomain() + c.getPath() + c.getName(), c);
            }
        }
        return code;
    }

    private String basic(PasswordAuthentication auth) throws UnsupportedEncodingException
    {
        String pair = auth.getUserName() + ":" + new String(auth.getPassword());
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(encoding));
    }

    /** The cookies that go with a request to this address, or null when none does. */
    public Cookie[] getCookies(String address) throws IOException
    {
        List matching = matching(new URL(address));
        return matching.isEmpty() ? null : (Cookie[]) matching.toArray(new Cookie[matching.size()]);
    }

    private List matching(URL url)
    {
        List matching = new ArrayList();
        for (Iterator it = cookies.values().iterator(); it.hasNext();)
        {
            Cookie c = (Cookie) it.next();
            if (c.matches(url.getHost(), url.getPath().length() == 0 ? "/" : url.getPath(), "https".equalsIgnoreCase(url.getProtocol())))
                matching.add(c);
        }
        return matching;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /** The charset of the user name and password in Basic authentication. */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setChunkedStreaming(boolean chunked)
    {
        this.chunkedStreaming = chunked;
    }

    /** Sent as Basic authentication with every request; null sends none. */
    public void setCredentials(PasswordAuthentication credentials)
    {
        this.credentials = credentials;
    }

    public void setProxyCredentials(PasswordAuthentication credentials)
    {
        this.proxyCredentials = credentials;
    }
}
