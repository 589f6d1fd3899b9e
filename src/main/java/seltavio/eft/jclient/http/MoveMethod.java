/*
 * Sends a WebDAV-style MOVE through Commons HttpClient, asking the server to move the resource at
 * the request URI to the destination. The destination and overwrite flag are plain fields that are
 * read only when HttpClient builds the request headers, so they must be set before the method is
 * executed.
 */
package seltavio.eft.jclient.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

public class MoveMethod extends HttpMethodBase
{
  private String destination;

  /**
   * With the default true, no Overwrite header is sent at all.
   */
  private boolean overwrite = true;

  public MoveMethod()
  {

  }

  public MoveMethod(String uri)
  {
    super(uri);
  }

  public MoveMethod(String uri, String destination)
  {
    this(uri);
    setDestination(destination);
  }

  public MoveMethod(String uri, String destination, boolean overwrite)
  {
    this(uri, destination);
    setOverwrite(overwrite);
  }

  public String getName()
  {
    return "MOVE";
  }

  @Override
  public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException
  {   
    super.addRequestHeaders(state, conn);
    
    // Set after the base headers so this value replaces any Destination header already present.
    super.setRequestHeader("Destination", destination);
        
    if (!isOverwrite())
    {
      super.setRequestHeader("Overwrite", "F");
    }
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
