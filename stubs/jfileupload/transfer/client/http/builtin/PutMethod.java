/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.http.builtin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import jfileupload.transfer.client.core.AbstractTransferController;

/**
 * A PUT request whose body is read from a stream: with a known length, in chunks, or buffered.
 */
public class PutMethod extends Method
{
    private InputStream requestBody = null;
    private long bodyLength = -1;
    private boolean chunkedStreaming = false;

    public PutMethod(String url)
    {
        super(url);
        getConnection().setDoOutput(true);
    }

    public void setRequestBody(InputStream body)
    {
        requestBody = body;
    }

    public void setBodyLength(long length)
    {
        bodyLength = length;
    }

    public void setChunkedStreaming(boolean chunked)
    {
        chunkedStreaming = chunked;
    }

    public int execute() throws IOException
    {
        HttpURLConnection connection = getConnection();
        connection.setRequestMethod("PUT");
        if (bodyLength >= 0)
            connection.setFixedLengthStreamingMode(bodyLength);
        else if (chunkedStreaming)
            connection.setChunkedStreamingMode(AbstractTransferController.BUFFERSIZE);
        try (OutputStream out = connection.getOutputStream())
        {
            byte[] buffer = new byte[AbstractTransferController.BUFFERSIZE];
            int n;
            // a compressing body may answer 0 bytes before its end
            while (requestBody != null && (n = requestBody.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        return connection.getResponseCode();
    }
}
