/*
 * Runs a server-side copy for the transfer framework. It URI-encodes the first source and target
 * paths, authenticates, and sends a COPY through the shared client. Status 201 or 204 counts as
 * success; any other status or an I/O error becomes a ClientException. begin and cancel do
 * nothing, so the work happens only in execute, which returns null.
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

public class EFTCopy extends EFTHTTPTransfer
{
  private static final Log log = LogFactory.getLog(EFTCopy.class);
  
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
    // we copy from a source to a target
    String sourcePath = (String) getSource().get(0);
    // Only the first source and target are used. An empty or null list throws an unchecked
    // exception here, before any request is sent.
    String targetPath = (String) getTarget().get(0);
    
    try
    {
      // part of the requirement for "correct" URI encoding
      sourcePath = URIUtil.encodePathQuery(sourcePath, getEncoding());
      // Both paths are escaped for use in a URI; for example, the space in /a b.txt becomes %20.
      targetPath = URIUtil.encodePathQuery(targetPath, getEncoding());
    }
    catch (URIException e)
    {
      log.error(e);
      throw new ClientException(e);
    }
    
    authenticate();
    
    CopyMethod copyMethod = new CopyMethod(sourcePath, targetPath);
    Client client = getClient(); 
    
    try
    {
      int result = client.executeMethod(copyMethod);
      
      // both 201 and 204 mean a successful COPY
      if (result != HttpStatus.SC_CREATED && result != HttpStatus.SC_NO_CONTENT)
      {
        // This ClientException is not an IOException, so it passes the catch below unchanged while
        // finally still runs.
        throw new ClientException("CANNOTCOPYFILE", copyMethod.getStatusLine().toString());
      }
    }
    catch (IOException e)
    {
      log.error(e);
      throw new ClientException("IOERROR", e);
    }
    finally
    {
      copyMethod.releaseConnection();
    }
    
    return null;
  }
  
}
