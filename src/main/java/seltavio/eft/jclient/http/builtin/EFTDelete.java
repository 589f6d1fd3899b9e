/*
 * Deletes one remote path for the transfer framework. The first source entry is URI-encoded,
 * authenticated for, and sent as a DELETE through the shared client. Status 200 or 204 is success,
 * and execute returns null. Other statuses raise CANNOTDELETE with the status line, and I/O errors
 * raise IOERROR. begin and cancel do nothing.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.http.builtin.Client;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTDelete extends EFTHTTPTransfer
{
  private static final Log log = LogFactory.getLog(EFTDelete.class);
  
  /*
   * (non-Javadoc)
   * 
   * @see jfileupload.transfer.client.core.Transfer#init()
   */
  @Override
  public void init() throws ClientException
  {
    super.init();
  }

  /*
   * (non-Javadoc)
   * 
   * @see jfileupload.transfer.client.core.Transfer#begin()
   */
  public void begin()
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see jfileupload.transfer.client.core.Transfer#cancel()
   */
  public void cancel()
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see jfileupload.transfer.client.core.Transfer#execute()
   */
  public Object execute() throws ClientException
  {
    // Only the first source path is used, and no target is read. An empty or null source list
    // throws an unchecked exception here.
    String path = (String) getSource().get(0);
    
    try
    {
      // part of the requirement for "correct" URI encoding
      path = URIUtil.encodePathQuery(path, getEncoding());
    }
    catch (URIException e)
    {
      log.error(e);
      throw new ClientException(e);
    }
    
    authenticate();
    
    DeleteMethod delMethod = new DeleteMethod(path);
    Client client = getClient(); 
    
    try
    {
      int result = client.executeMethod(delMethod);
      
      if (result != HttpStatus.SC_OK && result != HttpStatus.SC_NO_CONTENT)
      {
        throw new ClientException("CANNOTDELETE", delMethod.getStatusLine().toString());
      }
    }
    catch (IOException e)
    {
      log.error(e);
      throw new ClientException("IOERROR", e);
    }
    finally
    {
      // Runs on success and on both failure paths; for DeleteMethod it does nothing.
      delMethod.releaseConnection();
    }
    
    return null;
  }
}
