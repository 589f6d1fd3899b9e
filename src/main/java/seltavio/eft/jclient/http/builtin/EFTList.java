/*
 * Lists a remote directory by fetching its HTML index page with GET and scraping the <pre> block
 * into an EFTArrayList of FileInfo. execute forces a trailing slash, encodes the URL,
 * authenticates and requires status 200. On failure it builds a ClientException message, naming
 * the proxy scheme for 407 or appending the server's EftHttpError for 412. Each entry in the block
 * is the text up to a <br>: the text before the anchor gives the timestamp and size, and the href
 * gives the path. A numeric size marks a file, and the parent directory link is skipped.
 */
package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.core.EFTArrayList;
import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.GetMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide information about current directory
 * Return an ArrayList of FileInfo
 * Parse a HTML page to get information
 */

public class EFTList extends EFTHTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTList.class);
    private SimpleDateFormat dateFormat = null;
    /**
     * Compared case-insensitively against each anchor's text so the parent link is never listed.
     */
    public static String TOPARENTDIRECTORY = "[To Parent Directory]";

    public EFTList(){
        log.debug("JSE HTTP");
        // The four spaces must match the gap between date and time in the listing's text.
        dateFormat = new SimpleDateFormat("d MMM yyyy    HH:mm", Locale.US);
    }
    
	/*************************************************************************\
	**                         init                                          **
	\*************************************************************************/
    @Override
    public void init() throws ClientException{
        super.init();
    }
        
	/*************************************************************************\
	**                         info                                         **
	\*************************************************************************/

    // Return ArrayList of FileInfo
    
    @Override
    public Object execute() throws ClientException{
        
        String source = (String)getSource().get(0);
        // A directory URL needs the trailing slash, so "/a" is requested as "/a/".
        if (!source.endsWith("/")) source += "/";

        String serverUrl = null;
        try{
            serverUrl = URIUtil.encodePathQuery(source, getEncoding());
        }catch(URIException e){
            log.error(e);
            throw new ClientException(e);
        }
        super.authenticate();
        GetMethod get = new GetMethod(serverUrl);        
        Client client = getClient();
        try{
            int httpCode = client.executeMethod(get);
            if (httpCode == HttpStatus.SC_OK ){
            }else{
                String message = get.getStatusLine().toString();
                // For 407, the status line is cut right after the reason phrase and the proxy
                // scheme is appended, for example "... Proxy Authentication Required, BASIC". The
                // phrase is searched in lower case, and the same index is used on the original
                // text.
                if (httpCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED){
                    // Append the authentication method
                    String reason = "proxy authentication required";
                    int i = message.toLowerCase().indexOf(reason);
                    if (i != -1) {
                        String m = message.substring(0, i + reason.length());
                        Header authName = get.getResponseHeader("Proxy-Authenticate");
                        // Any Proxy-Authenticate header mentioning ntlm reports NTLM; anything
                        // else, including no header, reports BASIC.
                        if (authName != null && authName.toString().toLowerCase().indexOf("ntlm") != -1) {
                            message = m + ", NTLM";
                        }else{
                            message = m + ", BASIC";
                        }
                    }
                }else if (httpCode == HttpStatus.SC_PRECONDITION_FAILED){
                    Header error = get.getResponseHeader("EftHttpError");
                    if (error != null) {
                        message += " ="+error.getValue();
                    }
                }
                throw new ClientException("CANNOTLIST", message);
            }
            // The body is decoded with the same encoding used for the URL, so names with non-ASCII
            // characters are read correctly.
            String content = new String(get.getResponseBody(), getEncoding());
            log.trace(content);
            EFTArrayList list = new EFTArrayList();
            
            // HTML Parsing
            
            int begintab = content.indexOf("<pre>");
            // Only the first <pre>...</pre> pair is parsed; the +5 below skips the five characters
            // of "<pre>". Without such a block, an empty list is returned.
            int endtab = content.indexOf("</pre>");
            if (begintab > 0 && endtab > begintab) {
                content = content.substring(begintab+5, endtab);
                
                // Each line: date time size <a href="...">name</a><br>
                int begintr = 0;
                
                while (true){
                    // Each entry ends at the next <br>; begintr always moves to endtr+4, just past
                    // that tag.
                    int endtr = content.indexOf("<br>", begintr);
                    if (endtr == -1) break;
                    if (begintr >= 0 && endtr > begintr){
                        
                        int middlea = 0;
                        int enda = 0;
                        // The search starts at begintr, so an anchor found after endtr belongs to
                        // a later entry.
                        middlea = content.indexOf("<a href=\"", begintr);
                        // An entry without an anchor of its own is stepped over.
                        if (middlea == -1 || middlea > endtr){
                            begintr = endtr+4;
                            continue;
                        }
                        // td is the text before the anchor (date, time, size), without the space
                        // that precedes "<a"; it is empty when the anchor starts the entry.
                        String td = content.substring(begintr, Math.max(begintr, middlea-1));
                        // The 9 skipped characters are the `<a href="` prefix; link runs from the
                        // href value to the entry's <br>.
                        String link = content.substring(middlea+9, endtr);
                        
                        // TAG link sanity
                        enda = link.indexOf("\">");
                        if (enda >= 0 ) {
                            int tmpenda = link.indexOf("</a>");
                            if (tmpenda > enda) {
                                
                                String file = link.substring(enda+2, tmpenda);
                                if (file.equalsIgnoreCase(TOPARENTDIRECTORY)) {
                                    begintr = endtr+4;
                                    continue;
                                }
                            }
                            // Keeps only the href value, which becomes the entry's path after URL
                            // decoding.
                            link = link.substring(0, enda);
                        }
                        
                        // The last space separates the size from the timestamp text; with no
                        // space, beginsize is -1, the whole of td is the size and the timestamp is
                        // empty.
                        int beginsize = td.lastIndexOf(" ");
                        String s_size = td.substring(beginsize+1, td.length());
                        String s_timedate = td.substring(0, Math.max(beginsize, 0)).trim();
                        
                        FileInfo fi = new FileInfo();
                        fi.setFullPath(URIUtil.decode(link, getEncoding()));
                        long size = -1;
                        try{
                            // A numeric last token (for example "1234") marks a file with that
                            // size; anything else marks a directory with size -1.
                            size = Long.parseLong(s_size);
                            fi.setFile(true);
                        }catch(NumberFormatException e){
                            fi.setFile(false);
                        }
                        fi.setSize(size);
                        
                        // A timestamp that does not match the pattern returns null and leaves the
                        // entry without one.
                        Date d = dateFormat.parse(s_timedate, new ParsePosition(0));
                        if (d != null) {
                            fi.setTimeStamp(d.getTime());
                        }
                        list.add(fi);
                        begintr = endtr+4;
                    }else if (begintr == endtr){
                        begintr = endtr+4;
                    }else{
                        break;
                    }
                }
            }            
            return list;
        }catch (IOException e){
            log.error(e);
            throw new ClientException("IOERROR", e);
        }finally{
            // Releases the connection whether the listing succeeded, threw CANNOTLIST or failed
            // with an IOException.
            if (get != null ) get.releaseConnection();
        }
    }
    
	/*************************************************************************\
	**                         Commons Commands                            **
	\*************************************************************************/

    @Override
    public void begin(){}
    
    @Override
    public void cancel(){
    }

}
