/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.Unsafe;

/**
 * One request on a java.net.HttpURLConnection, opened (not connected) when the method is made.
 */
public abstract class Method
{
    private static final Log log = LogFactory.getLog(Method.class);
    private static final String[] WEBDAV_METHODS = {"MOVE", "COPY", "MKCOL"};
    /** The proxy that new methods go through, set from the applet's settings. */
    static volatile Proxy proxy = Proxy.NO_PROXY;

    private final HttpURLConnection connection;
    private InputStream body = null;

    public Method(String url)
    {
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(url, e);
        }
        connection.setUseCaches(false);
    }

    public HttpURLConnection getConnection()
    {
        return connection;
    }

    public void setRequestHeader(String name, String value)
    {
        connection.setRequestProperty(name, value);
    }

    /** Sends the request and answers the status code. */
    public int execute() throws IOException
    {
        return connection.getResponseCode();
    }

    public int getStatusCode()
    {
        try
        {
            return connection.getResponseCode();
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    /** For example "HTTP/1.1 404 Not Found". */
    public String getStatusLine()
    {
        return connection.getHeaderField(0);
    }

    public Header getResponseHeader(String name)
    {
        String value = connection.getHeaderField(name);
        return value == null ? null : new Header(name, value);
    }

    /** The response body, or the error body for a failed status. */
    public InputStream getResponseBodyAsStream() throws IOException
    {
        if (body == null)
            body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return body;
    }

    public byte[] getResponseBody() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = getResponseBodyAsStream();
        if (in != null)
            in.transferTo(out);
        return out.toByteArray();
    }

    public void releaseConnection()
    {
        try
        {
            if (body != null)
                body.close();
        }
        catch (IOException e)
        {
            log.debug(e);
        }
    }

    /**
     * HttpURLConnection accepts only the methods in its static "methods" array; this adds MOVE,
     * COPY and MKCOL to it, once, through sun.misc.Unsafe.
     */
    protected static synchronized void forceHTTPMethods(HttpURLConnection connection)
    {
        try
        {
            Class type = connection.getClass();
            while (type != HttpURLConnection.class)
                type = type.getSuperclass();
            Field methods = type.getDeclaredField("methods");
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            unsafe.ensureClassInitialized(type);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObject(base, offset);
            if (Arrays.asList(known).containsAll(Arrays.asList(WEBDAV_METHODS)))
                return;
            String[] all = Arrays.copyOf(known, known.length + WEBDAV_METHODS.length);
            System.arraycopy(WEBDAV_METHODS, 0, all, known.length, WEBDAV_METHODS.length);
            unsafe.putObject(base, offset, all);
        }
        catch (ReflectiveOperationException e)
        {
            log.error("Cannot add WebDAV methods to HttpURLConnection", e);
        }
    }
}
