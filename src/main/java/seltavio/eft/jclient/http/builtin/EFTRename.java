/*
 * Renames or moves a remote resource with a MOVE request from the first source entry to the first
 * target entry. execute encodes both URLs, and a failure on either one throws before
 * authenticating. It then sends the MOVE and accepts 201 or 204. Any other status throws
 * CANNOTRENAME with the status line and any EftHttpError value, and I/O errors throw IOERROR. It
 * always returns null and releases the connection.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renames a remote file through a MOVE request.
 */

public class EFTRename extends EFTHTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTRename.class);

    public EFTRename(){
    }
    
	/*************************************************************************\
	**                         init                                          **
	\*************************************************************************/
    @Override
    public void init() throws ClientException{
        super.init();
    }

	/*************************************************************************\
	**                         Move                                          **
	\*************************************************************************/
    @Override
    public Object execute() throws ClientException{
        
        // Only the first entry of each list is used; both must be full URL strings.
        String source = (String)getSource().get(0);
        String target = (String)getTarget().get(0);
        String serverUrl = null;
        String targetUrl = null;
        try{
            serverUrl = URIUtil.encodePathQuery(source, getEncoding());
            // Both URLs are encoded with the same encoding, so the names stay consistent with what
            // the listing decodes.
            targetUrl = URIUtil.encodePathQuery(target, getEncoding());
        }catch(URIException e){
            log.error(e);
            throw new ClientException(e);
        }
        super.authenticate();
        // The request is sent to the encoded source, and the encoded target is handed to the
        // method as the destination.
        MoveMethod move = new MoveMethod(serverUrl, targetUrl);
        Client client = getClient();
        try{
            int httpCode = client.executeMethod(move);
            // 201 or 204 means the move took effect; any other status is turned into a
            // CANNOTRENAME error.
            if (httpCode == HttpStatus.SC_CREATED || httpCode == HttpStatus.SC_NO_CONTENT) {
            }else{
                String message = move.getStatusLine().toString();
                Header error = move.getResponseHeader("EftHttpError");
                // The server's EftHttpError value, when present, is appended to the status line to
                // explain the refusal.
                if (error != null) message += " ="+error.getValue();
                throw new ClientException("CANNOTRENAME", message);
            }
        }catch (IOException e){
            log.error(e);
            throw new ClientException("IOERROR", e);
        }finally{
            if (move != null ) move.releaseConnection();
        }
        return null;
    }
    
	/*************************************************************************\
	**                         Commons Commands                            **
	\*************************************************************************/

    @Override
    public void begin(){};
    
    @Override
    public void cancel(){

    }

}
