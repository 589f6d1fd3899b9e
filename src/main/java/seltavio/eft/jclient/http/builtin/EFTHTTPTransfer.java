/*
 * Defines the shared base for the HTTP commands (info, list, logout, make directory, rename),
 * built on the library's HTTPTransfer. init configures the shared client's encoding, user agent
 * and proxy authentication; subclasses are expected to call super.init before running execute.
 * getEncoding prefers the applet-wide encoding over the inherited one, and every subclass uses it
 * to encode URLs and decode bodies. The CRC helpers compute a local CRC32 and send it, with the
 * transfer direction, in a HEAD request. The server's status code, its EftHttpError header and its
 * X-CRC header are then mapped to a TransferListener.CRCStatusType.
 */
package seltavio.eft.jclient.http.builtin;

import seltavio.eft.jclient.EFTApplet;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.Cookie;
import jfileupload.transfer.client.http.builtin.HTTPTransfer;
import jfileupload.transfer.client.http.builtin.HeadMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for reusable HTTP commands.
 */

public abstract class EFTHTTPTransfer extends HTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTHTTPTransfer.class);
    
    /**
     * Direction labels sent in the X-DIRECTION header; this base class only ever reports UNKNOWN.
     */
    static final String _TRANSFERDIR_UPLOAD = "UPLOAD";
    static final String _TRANSFERDIR_DOWNLOAD = "DOWNLOAD";
    static final String _TRANSFERDIR_UNKNOWN = "UNKNOWN";
    
    public EFTHTTPTransfer(){
        log.info("JSE HTTP");
    }
    
	/*************************************************************************\
	**                         init                                          **
	\*************************************************************************/
    @Override
    public void init() throws ClientException{
        // The parent initialises the client first, so the overrides below apply to a client that
        // already exists.
        super.init();
        // Goes through the overridden getEncoding, so the applet's encoding wins when it is set.
        if (getEncoding() != null) getClient().setEncoding(getEncoding());
        getClient().setUserAgent("SeltaVio-EFTApplet");
        setProxyAuthentication(null);
    }
    
    /**
     * return the Encoding
     * @return encoding (seltavio.eft.jclient.EFTApplet.getEncoding() first value)
     * @see jfileupload.transfer.client.http.builtin.HTTPTransfer#getEncoding()
     */
    @Override
    public String getEncoding() {
        // A null applet encoding falls back to the inherited value, so the applet setting takes
        // precedence.
        String encoding = EFTApplet.getEncoding();
        if (encoding == null) {
            encoding = super.getEncoding();
        }
        return encoding;
    }
    
	/*************************************************************************\
	**                         UpDownLoad                                    **
	\*************************************************************************/

    /**
     * @return the direction sent to the server
     * for external CRC verification
     */
    public String getDirectionString(){
        // Upper-cased by checkCRC before it is sent; subclasses can override this to report a real
        // direction.
        return _TRANSFERDIR_UNKNOWN;
    }
    
    /**
     * Compute CRC
     * @param file
     * @param filesize
     * @return CRC32
     */
    public CRC32 getCRC(File file, long filesize){
        // Any failure is only logged, so the caller still gets a CRC32 object, which may cover
        // none or only part of the file.
        CRC32 crc = new CRC32();
        try{
            computeChecksum(file, filesize, crc);
        }catch(Exception e){
            log.error(e);
        }
        return crc;
    }

    /**
     * Get CRC for a local file and compare remote value
     * @param filename to compute CRC
     * @param serverUrl to retreive remote CRC
     * @return the CRC status
     * @see jfileupload.transfer.client.core.TransferListener.CRCStatusType
     */
    public TransferListener.CRCStatusType checkCRC(String filename, String serverUrl){
        // A local file that cannot be read leaves the CRC unattainable.
        CRC32 crc = new CRC32();
        try{
            // Unlike getCRC, a read failure here yields UNATTAINABLE instead of comparing a
            // partial checksum.
            computeChecksum(new File(filename), -1, crc);
        }catch(IOException e){
            log.error(e);
            return TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE;
        }
        return checkCRC(crc.getValue(), serverUrl);
    }

    /**
     * Compare a local CRC with the remote one
     * @param localCRC
     * @param serverUrl to retreive remote CRC
     * @return the CRC status
     * @see jfileupload.transfer.client.core.TransferListener.CRCStatusType
     */
    public TransferListener.CRCStatusType checkCRC(long localCRC, String serverUrl){
        // Stays UNATTAINABLE when the request throws an IOException, because the catch block does
        // not reassign it.
        TransferListener.CRCStatusType statusType = TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE;
        HeadMethod head = new HeadMethod(serverUrl);
        // The CRC is sent as upper-case hex, for example 255 becomes "FF".
        head.setRequestHeader("X-CRC", Long.toHexString(localCRC).toUpperCase());
        head.setRequestHeader("X-DIRECTION", getDirectionString().toUpperCase());
        Client client = getClient();
        try{
            // The cookies for the server URL are only dumped to the log here; nothing in this
            // method adds them to the HEAD request.
            Cookie[] cookies = client.getCookies(getServerUrl().toString());
            log.debug("-------- Cookies Dump : Begin --------------");
            if (cookies != null)  // can be null if no cookies
            for (int i = 0; i < cookies.length; i++)
            {
                Cookie c = cookies[i];
                log.info(c.getName() + " path=" + c.getPath() + " domain=" + c.getDomain() + " isSecure=" + c.isSecure() + " expire="+c.getExpiryDate());
            }
            log.debug("-------- Cookies Dump : End   --------------");
                
            // A status other than 200 or 204 is only logged; the status code is still examined
            // below to choose the result.
            int httpCode = client.executeMethod(head);
            if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_NO_CONTENT) {
            }else{
                log.error(head.getStatusLine().toString(), new ClientException("CANNOTGETINFO"));
            }
            // For 404, the EftHttpError value IOR_RESTRICTED means the file is locked; any other
            // value means the CRC is unattainable.
            if (head.getStatusCode() == HttpStatus.SC_NOT_FOUND){
                Header error = head.getResponseHeader("EftHttpError");
                if (error != null && error.getValue().equals("IOR_RESTRICTED")){
                    statusType = TransferListener.CRCStatusType.CRC_STATUS_FILELOCKED;
                }else{
                    statusType = TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE;
                }
            }else if (head.getStatusCode() == HttpStatus.SC_FORBIDDEN){
                // For 403, the value Access+Denied means unattainable; any other reason counts as
                // a failed check.
                Header error = head.getResponseHeader("EftHttpError");
                if (error != null && error.getValue().equals("Access+Denied")){
                    // User has no rights, then CRC is unattainable.
                    statusType = TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE;
                }else{
                    statusType = TransferListener.CRCStatusType.CRC_STATUS_FAILED;
                }
            }else{
                // For any other status, a present X-CRC header starts the result at FAILED, and
                // only an exact match upgrades it to SUCCESSFUL.
                Header xcrc = head.getResponseHeader("X-CRC");
                if (xcrc != null) {
                    statusType = TransferListener.CRCStatusType.CRC_STATUS_FAILED;
                    String xcrcval = xcrc.getValue();
                    if (xcrcval != null) {
                        long remoteCRC = -1; 
                        try {
                            // Parsed as hex, so "FF" gives 255. If parsing fails, remoteCRC stays
                            // -1, which never equals a CRC32 value (always 0 to 2^32-1), so the
                            // result stays FAILED.
                            remoteCRC = Long.parseLong(xcrcval, 16);
                        } catch (NumberFormatException e) {
                            log.info("Cannot parse X-CRC : "+e.getMessage());                                       
                        }
                        if (localCRC == remoteCRC) {
                            statusType = TransferListener.CRCStatusType.CRC_STATUS_SUCCESSFUL;
                        }else if(statusType == TransferListener.CRCStatusType.CRC_STATUS_FAILED){
                            log.info("CRC validation failed! Local CRC: "+localCRC+" ; Remote CRC: "+remoteCRC);                   
                        }
                    }
                }else{
                    log.info("Cannot get X-CRC field");
                }                       
            }
        }catch (IOException e){
            log.error(e);
        }finally{
            // Releases the connection on every path, including the IOException path.
            if (head != null ) head.releaseConnection();
        }
        return statusType;
    }


    /**
     * Parses a hex header value, for example "1A" gives 26; returns -1 for null or unparseable
     * input.
     */
    public long getHexLong(String header){
        long l = -1;
        if (header != null) {
            try {
                l = Long.parseLong(header, 16); 
            } catch (NumberFormatException e) {
                log.debug("Cannot parse "+header, e);                                       
            }
        }
        return l;
    }


    /**
     * Lifecycle hooks each command must supply; execute runs the request and returns the command's
     * result, or null.
     */
    public abstract void begin();
    
    public abstract void cancel();
    
    public abstract Object execute() throws ClientException;
}
