package seltavio.eft.jclient.http;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * WebDAV MKCOL request for commons-httpclient: makes the folder that the URI names.
 */
public class MkColMethod extends HttpMethodBase
{
  public MkColMethod()
  {
  }

  public MkColMethod(String uri)
  {
    super(uri);
  }

  public String getName()
  {
    return "MKCOL";
  }
}
