/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.util.Date;

/**
 * A cookie that a server set, with the host and path it is sent back to.
 */
public class Cookie
{
    private final String name;
    private final String value;
    private String domain;
    private String path = "/";
    private boolean secure = false;
    private Date expiryDate = null;

    public Cookie(String name, String value, String domain)
    {
        this.name = name;
        this.value = value;
        this.domain = domain;
    }

    /** Reads a Set-Cookie value, for example "ID=5; Path=/; Max-Age=60", sent by host. */
    public static Cookie parse(String setCookie, String host)
    {
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0)
            return null;
        Cookie cookie = new Cookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim(), host);
        for (int i = 1; i < parts.length; i++)
        {
            String[] attr = parts[i].trim().split("=", 2);
            String key = attr[0].trim();
            String val = attr.length > 1 ? attr[1].trim() : "";
            if (key.equalsIgnoreCase("path"))
                cookie.path = val;
            else if (key.equalsIgnoreCase("domain"))
                cookie.domain = val.startsWith(".") ? val.substring(1) : val;
            else if (key.equalsIgnoreCase("secure"))
                cookie.secure = true;
            else if (key.equalsIgnoreCase("max-age"))
                cookie.expiryDate = new Date(System.currentTimeMillis() + 1000L * Long.parseLong(val));
        }
        return cookie;
    }

    /** Whether this cookie goes with a request to this host, path and scheme. */
    public boolean matches(String host, String requestPath, boolean https)
    {
        boolean live = expiryDate == null || expiryDate.after(new Date());
        boolean hostMatches = host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
        return live && hostMatches && requestPath.startsWith(path) && (https || !secure);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public Date getExpiryDate()
    {
        return expiryDate;
    }
}
