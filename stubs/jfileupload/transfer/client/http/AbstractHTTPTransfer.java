/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.AbstractTransferController;
import jfileupload.transfer.client.core.ClientException;

/**
 * What both HTTP engines share: the applet's settings, the custom parameters, the HEAD request that
 * resume reads, the checksum of a local file and the checks of the files to send.
 */
public abstract class AbstractHTTPTransfer extends AbstractTransferController
{
    /** A custom parameter of this name names the response header that carries server errors. */
    public static final String ERRORHEADER = "errorheader";
    public static final String DEFAULT_ENCODING = "UTF-8";
    /** Custom parameters that configure the client's proxy and are not sent as headers. */
    protected static final List PROXY_PARAMETERS = Arrays.asList(new String[] {"httpproxyhost", "httpproxyport",
        "httpproxyusername", "httpproxypassword", "httpntlmdomain"});

    public URL getServerUrl()
    {
        try
        {
            return new URL(getProperty("url"));
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public String getUsername()
    {
        return getProperty("username");
    }

    public String getPassword()
    {
        return getProperty("password");
    }

    public boolean isPreemptiveAuth()
    {
        return "true".equalsIgnoreCase(getProperty("preemptiveauth"));
    }

    /** "false", "true" (by length) or "xcrc" (by length and CRC). */
    public String getResume()
    {
        return getProperty("resume");
    }

    /** "gzip" compresses uploads on the fly. */
    public String getZipOnFly()
    {
        return getProperty("ziponfly");
    }

    public String getEncoding()
    {
        String encoding = getProperty("encoding");
        return encoding == null ? DEFAULT_ENCODING : encoding;
    }

    /** param1..param9 with value1..value9, the proxy ones aside. */
    public Map getCustomParameters()
    {
        Map parameters = new LinkedHashMap();
        for (int i = 1; i <= 9; i++)
        {
            String name = getProperty("param" + i);
            String value = getProperty("value" + i);
            if (name != null && value != null && !PROXY_PARAMETERS.contains(name.toLowerCase()))
                parameters.put(name, value);
        }
        return parameters;
    }

    /** The value of the proxy parameter of this name, or null. */
    protected String getProxyParameter(String name)
    {
        for (int i = 1; i <= 9; i++)
        {
            if (name.equalsIgnoreCase(getProperty("param" + i)))
                return getProperty("value" + i);
        }
        return null;
    }

    /** The proxy's port, 80 when none is given. */
    protected int getProxyPort()
    {
        String port = getProxyParameter("httpproxyport");
        return port == null ? 80 : (int) getLong(port);
    }

    public FileNameMap getCustomFilenameMap()
    {
        return URLConnection.getFileNameMap();
    }

    /** The sources as files; each must be a readable file. */
    public ArrayList getAllowedSourceFiles() throws ClientException
    {
        ArrayList files = new ArrayList();
        List source = getSource();
        if (source == null)
            return files;
        for (Iterator it = source.iterator(); it.hasNext();)
        {
            Object o = it.next();
            File f = o instanceof File ? (File) o : new File(String.valueOf(o));
            if (!f.isFile() || !f.canRead())
                throw new ClientException("FILENOTFOUND", f.getPath());
            files.add(f);
        }
        return files;
    }

    public long getLong(String value)
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    /** Adds the first length bytes of the file to crc, the whole file when length is negative. */
    public void computeChecksum(File file, long length, CRC32 crc) throws IOException
    {
        byte[] buffer = new byte[BUFFERSIZE];
        long left = length < 0 ? Long.MAX_VALUE : length;
        try (InputStream in = new FileInputStream(file))
        {
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1)
            {
                crc.update(buffer, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Sends HEAD with these request headers and answers the response headers (names in any case);
     * null when the server answers 404.
     */
    public Map headInfo(String url, Map headers, boolean followRedirects) throws ClientException
    {
        Map response = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        String statusLine;
        try
        {
            statusLine = head(url, headers, followRedirects, response);
        }
        catch (IOException e)
        {
            throw new ClientException("IOERROR", e);
        }
        int code = (int) getLong(statusLine.split(" ")[1]);
        if (code == 404)
            return null;
        if (code != 200 && code != 204)
        {
            String error = (String) response.get("EftHttpError");
            throw new ClientException("CANNOTGETINFO", error == null ? statusLine : statusLine + " =" + error);
        }
        return response;
    }

    /** Sends one HEAD request, fills response with its headers and answers its status line. */
    protected abstract String head(String url, Map headers, boolean followRedirects, Map response) throws IOException;

    /** Hands the configured credentials to the client for the next request. */
    public abstract void authenticate();
}
