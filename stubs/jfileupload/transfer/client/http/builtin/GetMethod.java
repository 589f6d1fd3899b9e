/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

/**
 * A GET request.
 */
public class GetMethod extends Method
{
    public GetMethod(String url)
    {
        super(url);
    }
}
