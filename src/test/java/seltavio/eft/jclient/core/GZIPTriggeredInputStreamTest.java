/*
 * Checks that GZIPTriggeredInputStream's output gunzips back to the source bytes, whether it is
 * read one byte at a time or in slices of a larger buffer. It also checks that a slice read never
 * writes outside its slice.
 */
package seltavio.eft.jclient.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import seltavio.eft.jclient.AppletFixture;

/** The gzip compression of an upload body, read as a caller may read any stream. */
public class GZIPTriggeredInputStreamTest
{
    private static byte[] gunzip(byte[] zipped) throws Exception
    {
        return new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes();
    }

    @Test
    public void readsByteByByteAndIntoPartOfABuffer() throws Exception
    {
        byte[] data = AppletFixture.data(20000, 12);
        InputStream single = new GZIPTriggeredInputStream(new ByteArrayInputStream(data), null);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Single-byte reads until -1 must yield the whole gzip stream.
        for (int b; (b = single.read()) != -1;)
            zipped.write(b);
        assertArrayEquals(data, gunzip(zipped.toByteArray()));

        InputStream part = new GZIPTriggeredInputStream(new ByteArrayInputStream(data), null);
        zipped.reset();
        byte[] buffer = new byte[1000];
        // Each read may fill at most 300 bytes starting at offset 100, so only bytes 100 to 399
        // may change; the zero check after each read catches any write outside that range.
        for (int n; (n = part.read(buffer, 100, 300)) != -1;)
        {
            zipped.write(buffer, 100, n);
            for (int i = 0; i < buffer.length; i++)
                if (i < 100 || i >= 400)
                    assertEquals("byte " + i, 0, buffer[i]);
        }
        assertArrayEquals(data, gunzip(zipped.toByteArray()));
    }
}
