/*
 * Reads metadata for one remote file with a single HEAD request and returns it as a FileInfo.
 * execute takes the first source entry as a full URL, encodes it, authenticates, and throws a
 * ClientException for any status other than 200 or 204. Content-Type, Content-Length and
 * Last-Modified are copied into the FileInfo when present. Whether the entry counts as a file
 * depends only on whether a Last-Modified header is present.
 */
package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.core.FileInfo;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.HeadMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves information about a remote file through a HEAD request.
 */

public class EFTInfo extends EFTHTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTInfo.class);
    /**
     * Not thread-safe (SimpleDateFormat), so each instance keeps its own.
     */
    private SimpleDateFormat dateFormat = null;

    public EFTInfo(){
        // Matches HTTP Last-Modified values, for example weekday, day, month, year, time and zone;
        // Locale.US keeps the English day and month names independent of the default locale.
        dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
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

    // Return FileInfo
    
    @Override
    public Object execute() throws ClientException{
        
        // Only the first source entry is used, and it must be a full URL string.
        String source = (String)getSource().get(0);
        Object result = null;
        String serverUrl = null;
        try{
            serverUrl = URIUtil.encodePathQuery(source, getEncoding());
        }catch(URIException e){
            log.error(e);
            throw new ClientException(e);
        }
        // Authentication happens after encoding succeeds and before the request is built.
        super.authenticate();

        HeadMethod head = new HeadMethod(serverUrl);        
        Client client = getClient();
        try{
            int httpCode = client.executeMethod(head);
            // Only 200 or 204 counts as success; any other status aborts with CANNOTGETINFO and
            // the status line.
            if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_NO_CONTENT) {
            }else{
                throw new ClientException("CANNOTGETINFO", head.getStatusLine().toString());
            }
            
            FileInfo fileInfo = new FileInfo();
            
            fileInfo.setFullPath(source);
            
            Header contentType = head.getResponseHeader("Content-Type");
            if (contentType != null) {
                fileInfo.setContentType(contentType.getValue());
            }
            
            Header size = head.getResponseHeader("Content-Length");
            if (size != null) {
                String sizeval = size.getValue();
                if (sizeval != null) {
                    // An unparseable Content-Length is stored as -1; a missing header leaves the
                    // size untouched.
                    long l = -1; 
                    try {
                        l = Long.parseLong(sizeval);
                    } catch (NumberFormatException e) {
                        log.debug("Cannot read Content-Length : "+e.getMessage());                                       
                    }
                    fileInfo.setSize(l);
                }
            }
            
            Header lastModified = head.getResponseHeader("Last-Modified");
            if (lastModified != null) {
                String lastmod = lastModified.getValue();
                if (lastmod != null) {
                    log.debug("Loaded date :"+lastmod);
                    // This parse form returns null instead of throwing, so an unreadable date only
                    // skips the timestamp.
                    Date d = dateFormat.parse(lastmod, new ParsePosition(0));
                    if (d != null) {
                        fileInfo.setTimeStamp(d.getTime());
                        log.debug("Parsed date :"+dateFormat.format(d));
                    }else{
                        log.info("Cannot parsed date :"+lastmod);
                    }
                }
                // Only the presence of Last-Modified decides the file flag; a response without it
                // is treated as not a file.
                fileInfo.setFile(true);
            }else{
                fileInfo.setFile(false);
            }
            
            result = fileInfo;
        }catch (IOException e){
            log.error(e);
            // The IOException is wrapped as IOERROR, and the finally block still releases the
            // connection.
            throw new ClientException("IOERROR", e);
        }finally{
            if (head != null ) head.releaseConnection();
        }
        return result;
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
