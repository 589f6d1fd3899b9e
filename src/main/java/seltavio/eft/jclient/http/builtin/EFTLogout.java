/*
 * Ends the server session with a HEAD request to the configured server URL that carries X-SERVICE:
 * LOGOUT. execute encodes the URL, authenticates, sends the request and accepts 200 or 204. Any
 * other status becomes a CANNOTLOGOUT ClientException, and I/O errors become IOERROR. It always
 * returns null and releases the connection in every case.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.HeadMethod;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs out from the server through a HEAD request.
 */

public class EFTLogout extends EFTHTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTLogout.class);

    public EFTLogout(){
    }
    
	/*************************************************************************\
	**                         init                                          **
	\*************************************************************************/
    @Override
    public void init() throws ClientException{
        super.init();
    }

	/*************************************************************************\
	**                         Logout                                         **
	\*************************************************************************/
    @Override
    public Object execute() throws ClientException{
        // Unlike the other commands, this one targets the server URL itself rather than a source
        // entry.
        String serverUrl = getServerUrl().toExternalForm();
        try{
            serverUrl = URIUtil.encodePathQuery(serverUrl, getEncoding());
        }catch(URIException e){
            log.error(e);
            throw new ClientException(e);
        }
        super.authenticate();
        HeadMethod head = new HeadMethod(serverUrl);        
        // This header is what tells the server to log out; without it, the request is a plain
        // HEAD.
        head.setRequestHeader("X-SERVICE", "LOGOUT");        
        Client client = getClient();
        try{
            int httpCode = client.executeMethod(head);
            // SC_NO_CONTENT after a LOGOUT !
            if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_NO_CONTENT) {
            }else{
                throw new ClientException("CANNOTLOGOUT", head.getStatusLine().toString());
            }
        }catch (IOException e){
            log.error(e);
            throw new ClientException("IOERROR", e);
        }finally{
            if (head != null ) head.releaseConnection();
        }
        // There is no result on success; failures are reported only through exceptions.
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
