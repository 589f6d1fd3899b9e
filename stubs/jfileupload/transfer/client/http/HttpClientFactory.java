/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * The one commons-httpclient client that all transfers share, with its cookies and credentials.
 */
public class HttpClientFactory
{
    private static final HttpClientFactory instance = new HttpClientFactory();
    private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

    public static HttpClientFactory getInstance()
    {
        return instance;
    }

    public HttpClient getClient()
    {
        return client;
    }
}
