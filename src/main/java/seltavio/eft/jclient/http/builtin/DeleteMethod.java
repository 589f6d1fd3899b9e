/*
 * Builds an HTTP DELETE for the given path on the base Method's connection. execute returns the
 * server's raw status code, and there is nothing to release afterwards.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import jfileupload.transfer.client.http.builtin.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteMethod extends Method
{
  private static final Log log = LogFactory.getLog(DeleteMethod.class);
  
  public  DeleteMethod(String path)
  {
    super(path);
    
    try
    {
      // Unlike the COPY method, no forceHTTPMethods call comes before this. A ProtocolException is
      // only logged, and the object is still built.
      getConnection().setRequestMethod("DELETE");
    }
    catch (ProtocolException e)
    {
      log.error(e);
    }
  }
  
  /* (non-Javadoc)
   * @see jfileupload.transfer.client.http.builtin.Method#execute()
   */
  @Override
  public int execute() throws IOException
  {
    return getConnection().getResponseCode();
  }
  
  /*
   * (non-Javadoc)
   * @see jfileupload.transfer.client.http.builtin.Method#releaseConnection()
   */
  @Override
  public void releaseConnection()
  {
    // nothing to release
  }
}
