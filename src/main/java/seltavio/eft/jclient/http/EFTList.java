/*
 * Lists a remote directory by sending an authenticated GET for the directory path and scraping the
 * HTML listing between the <pre> and </pre> tags into an EFTArrayList of FileInfo entries.
 * execute() takes the first source entry, ensures it ends with "/", encodes it, authenticates and
 * runs the request. Any status other than 200 becomes a "CANNOTLIST" ClientException. On success
 * each text run ending in "<br>" is parsed as a timestamp, a size token and an anchor whose href
 * is the entry's path. The connection is released in a finally block whatever the outcome.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTList extends EFTHTTPTransfer
{
    private final static Log log = LogFactory.getLog(EFTList.class);
    /**
     * The pattern expects day, short month name, year, four spaces, then hour and minute, as in "5
     * Mar 2010    14:05". The formatter is created once and reused by every execute() call on this
     * instance.
     */
    private SimpleDateFormat dateFormat = null;    

    /**
     * Link text that marks the parent directory row; the comparison ignores case and matching rows
     * are left out of the result.
     */
    public static String TOPARENTDIRECTORY = "[To Parent Directory]";

    public EFTList()
    {
        dateFormat = new SimpleDateFormat("d MMM yyyy    HH:mm", Locale.US);
    }

    public void init() throws ClientException
    {
        super.init();
    }

    public Object execute() throws ClientException
    {
        // The trailing "/" makes the GET address the directory itself, so the server answers with
        // its listing.
        String dirname = (String) getSource().get(0);
        if (!dirname.endsWith("/"))
            dirname += "/";

        try
        {
            // Characters not allowed in a URI, such as spaces, are escaped with the transfer's
            // encoding; a failure aborts before any request is sent.
            dirname = URIUtil.encodePathQuery(dirname, getEncoding());
        }
        catch (URIException eurl)
        {
            log.error(eurl);
            throw new ClientException(eurl);
        }
        // Credentials are applied before the client is fetched and the request runs.
        super.authenticate();

        GetMethod get = new GetMethod(dirname);
        HttpClient client = getClient();

        try
        {
            // Execute the method.
            int statusCode = client.executeMethod(get);
            // checking for server response
            if (statusCode != HttpStatus.SC_OK)
            {
                String error = get.getStatusLine().toString();
                if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED)
                {
                    String str_PAuth = "proxy authentication required";
                    // Example: a status line "HTTP/1.1 407 Proxy Authentication Required" is cut
                    // right after the phrase and then gets ", NTLM" or ", BASIC" appended, chosen
                    // by whether the Proxy-Authenticate header mentions ntlm.
                    int pos = error.toLowerCase().indexOf(str_PAuth);
                    if (pos != -1)
                    {
                        String prxy_err_msg = error.substring(0, pos + str_PAuth.length());
                        Header authHdr = get.getResponseHeader("Proxy-Authenticate");
                        if (authHdr.toString().toLowerCase().indexOf("ntlm") != -1)
                        {
                            error = prxy_err_msg + ", NTLM";
                        }
                        else
                        {
                            error = prxy_err_msg + ", BASIC";
                        }
                    }
                }
                else if(statusCode == HttpStatus.SC_PRECONDITION_FAILED)
                {
                    // On 412 the server's own error text, if present, is appended after " =".
                    Header eftServerError = get.getResponseHeader("EftHttpError");
                    if (eftServerError != null)
                        error += " ="+eftServerError.getValue();
                }
                throw new ClientException("CANNOTLIST", error);
            }
            // parsing of response
            String html = get.getResponseBodyAsString();
            EFTArrayList flist = new EFTArrayList();
            // the listing is between the <pre> tags, one entry per <br>
            int start = html.indexOf("<pre>");
            int end = html.indexOf("</pre>");
            // Both tags must be present, with "<pre>" past index 0 and "</pre>" after it;
            // otherwise the returned list is empty.
            if (start > 0 && end > start)
            {
                boolean bParentDir = false;
                // The 5 skips the "<pre>" tag itself.
                html = html.substring(start + 5, end);
                // pre marks the start of the current entry and cur the "<br>" that ends it; text
                // after the last "<br>" is never parsed.
                int cur = 0, pre = 0;
                while (-1 < (cur = html.indexOf("<br>", pre)))
                {
                    // cur > pre is a non-empty entry and cur == pre is an empty one directly
                    // before a "<br>"; the loop stops in any other case.
                    if (pre >= 0 && cur > pre)
                    {
                        bParentDir = false;
                        int sp1 = html.indexOf("<a href=\"", pre);
                        // An entry without an anchor of its own is stepped over.
                        if (sp1 == -1 || sp1 > cur)
                        {
                            pre = cur + 4;
                            continue;
                        }
                        // File size line, empty when the anchor starts the entry
                        String filesizestr = html.substring(pre, Math.max(pre, sp1 - 1));
                        // File name line
                        String filename = html.substring(sp1 + 9, cur);
                        sp1 = filename.indexOf("\">");
                        if (sp1 >= 0)
                        {
                            // the link text tells whether this is the parent directory entry
                            int sp2 = filename.indexOf("</a>");
                            if (sp2 > sp1)
                            {
                                String strLinkName = filename.substring(sp1 + 2,
                                        sp2);
                                if (strLinkName.equalsIgnoreCase(TOPARENTDIRECTORY))
                                    bParentDir = true;
                            }
                            // Only the href value is kept as the path.
                            filename = filename.substring(0, sp1);
                            if (bParentDir)
                            {
                                pre = cur + 4;
                                continue;
                            }
                        }

                        // The last space-separated token is taken as the size and what precedes
                        // it, trimmed, as the timestamp; in the example these are "1024" and "5
                        // Mar 2010    14:05".
                        int sp3 = filesizestr.lastIndexOf(" ");
                        String filesizestr2 = filesizestr.substring(sp3 + 1,
                                filesizestr.length());
                        String filetimestr = filesizestr.substring(0, Math.max(sp3, 0))
                                .trim();

                        FileInfo finfo = new FileInfo();

                        // The href is decoded back into a plain path with the same encoding used
                        // for the request.
                        finfo.setFullPath(URIUtil.decode(filename, getEncoding()));
                        long size = -1;
                        try
                        {
                            // A size token that does not parse as a number marks the entry as a
                            // directory, and its size stays -1.
                            size = Long.parseLong(filesizestr2);
                            finfo.setFile(true);
                        }
                        catch (NumberFormatException exc)
                        {
                            finfo.setFile(false);
                        }
                        finfo.setSize(size);
                        // This parse form returns null instead of throwing on a mismatch, so an
                        // unreadable date just leaves the timestamp unset.
                        Date d = dateFormat.parse(filetimestr, new ParsePosition(
                                0));
                        if (d != null)
                        {
                            finfo.setTimeStamp(d.getTime());
                        }
                        flist.add(finfo);
                        // Moves past the 4-character "<br>" to the start of the next entry.
                        pre = cur + 4; // TODO make symbolic offset for "<br>"
                    }
                    else if (pre == cur)
                    {
                        pre = cur+4; // TODO make symbolic offset for "<br>"
                    }
                    else
                    {
                        break;
                    }
                }
            }
            // The list may be empty when the body has no listing section or no anchored entries.
            return flist;
        }
        catch (HttpException e)
        {
            log.error(e);
            throw new ClientException("HTTPERROR", e);
        }
        catch (IOException e)
        {
            log.error(e);
            throw new ClientException("IOERROR", e);
        }
        finally
        {
            // Release current connection to the connection pool
            get.releaseConnection();
        }
    }

    /**
     * Nothing to start or stop here: the whole listing runs synchronously inside execute().
     */
    public void begin()
    {
    }

    public void cancel()
    {
    }

}
