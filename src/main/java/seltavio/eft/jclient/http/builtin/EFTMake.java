/*
 * Creates one remote directory with a WebDAV MKCOL request. execute takes the first source entry,
 * forces a trailing slash, encodes it, authenticates and sends MKCOL. A status of 201 or 204 is
 * success. Any other status throws CANNOTMAKEDIRECTORY with the status line and any EftHttpError
 * value, and I/O errors throw IOERROR. The connection is always released, and the method returns
 * null.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;
import jfileupload.transfer.client.http.builtin.Header;
import jfileupload.transfer.client.http.builtin.MkColMethod;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a remote directory through a MKCOL request.
 */

public class EFTMake extends EFTHTTPTransfer {
    
    private static final Log log = LogFactory.getLog(EFTMake.class);

    public EFTMake(){
    }
    
	/*************************************************************************\
	**                         init                                          **
	\*************************************************************************/
    @Override
    public void init() throws ClientException{
        super.init();
    }

	/*************************************************************************\
	**                         Make directory                                **
	\*************************************************************************/
    @Override
    public Object execute() throws ClientException{

        String source = (String)getSource().get(0);
        // Adds the trailing slash so the request names a directory, for example "/docs" becomes
        // "/docs/".
        if (!source.endsWith("/")) source += "/";
        
        String serverUrl = null;
        try{
            serverUrl = URIUtil.encodePathQuery(source, getEncoding());
        }catch(URIException e){
            log.error(e);
            throw new ClientException(e);
        }
        super.authenticate();
        MkColMethod mkcol = new MkColMethod(serverUrl);
        Client client = getClient();
        try{
            int httpCode = client.executeMethod(mkcol);
            // Success is 201 (created) or 204; the method does not check whether the directory
            // already existed.
            if (httpCode == HttpStatus.SC_CREATED || httpCode == HttpStatus.SC_NO_CONTENT) {
            }else{
                Header error = mkcol.getResponseHeader("EftHttpError");
                String message = mkcol.getStatusLine().toString();
                // The server's reason is appended after " =", so the message reads as the status
                // line followed by " =" and that value.
                if (error != null) message += " ="+error.getValue();
                throw new ClientException("CANNOTMAKEDIRECTORY", message);
            }
        }catch (IOException e){
            log.error(e);
            throw new ClientException("IOERROR", e);
        }finally{
            // The finally block releases the connection after success, after a rejection and after
            // an I/O error.
            if (mkcol != null ) mkcol.releaseConnection();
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
