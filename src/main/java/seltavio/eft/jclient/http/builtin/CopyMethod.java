/*
 * Builds a COPY request on the connection from the base Method. execute adds a Destination header
 * and, when overwrite is off, Overwrite: F, then returns the server's status code. The setters can
 * change destination and overwrite until execute runs, because the headers are only added there.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import jfileupload.transfer.client.http.builtin.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyMethod extends Method
{
  private static final Log log = LogFactory.getLog(CopyMethod.class);
  
  private String destination;
  
  private boolean overwrite = true;
  
  public  CopyMethod(String path)
  {
    super(path);
    
    try
    {
      forceHTTPMethods(getConnection());
      // forceHTTPMethods runs on the connection before the method is set. A ProtocolException from
      // either call is only logged, so construction still completes.
      getConnection().setRequestMethod("COPY");
      log.debug("Connection: " + getConnection() + " Method: " + getConnection().getRequestMethod());
    }
    catch (ProtocolException e)
    {
      log.error(e);
    }
  }
  
  public CopyMethod(String path, String destination)
  {
    this(path);
    setDestination(destination);
  }
  
  public CopyMethod(String path, String destination, boolean overwrite)
  {
    this(path, destination);
    setOverwrite(overwrite);
  }
  
  /* (non-Javadoc)
   * @see jfileupload.transfer.client.http.builtin.Method#execute()
   */
  @Override
  public int execute() throws IOException
  {
    // add the required headers
    super.setRequestHeader("Destination", destination);
    // Only false is sent, as Overwrite: F; with the default true the header is left out.
    if (!isOverwrite())
    {
      super.setRequestHeader("Overwrite", "F");
    }
    
    // Returns the raw status code and leaves judging success to the caller.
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

  /**
   * @return the destination
   */
  public String getDestination()
  {
    return destination;
  }

  /**
   * @param destination the destination to set
   */
  public void setDestination(String destination)
  {
    this.destination = destination;
  }

  /**
   * @return the overwrite
   */
  public boolean isOverwrite()
  {
    return overwrite;
  }

  /**
   * @param overwrite the overwrite to set
   */
  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }
}
