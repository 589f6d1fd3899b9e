/*
 * Wraps a TriggeredInputStream and, if asked at construction, runs each byte it yields through a
 * CRC32, whether it leaves by read or by skip. A null crc field means no checksum, so every path
 * tests it first; getCRC exposes the running value and close logs it at debug level.
 */
package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRCTriggeredInputStream extends TriggeredInputStream
{
    private static final Log log = LogFactory.getLog(CRCTriggeredInputStream.class);
    /**
     * Null when no checksum was requested; setCRC can replace or clear it later, and getCRC then
     * returns null.
     */
    private CRC32 crc = null;

    public CRCTriggeredInputStream
        (
            InputStream elementIn,
            List observerList,
            boolean computeCRC
        )
    {
        super(elementIn, observerList);
        if (computeCRC){
            this.setCRC(new CRC32());
        }
    }

    public CRCTriggeredInputStream
        (
            InputStream elementIn,
            int bufferSize,
            List observerList,
            boolean computeCRC
        )
    {
        super(elementIn, bufferSize, observerList);
        if (computeCRC){
            this.setCRC(new CRC32());
        }
    }

    // InputStream methods
    public int read
        (
            byte[] buffer,
            int offset,
            int length
        )
        throws IOException
    {
        int bytesRead = super.read(buffer, offset, length);
        // The bytesRead > 0 test keeps out end of stream (-1) and empty reads, and only the filled
        // range, offset to offset+bytesRead, enters the checksum.
        if ((crc != null) && (bytesRead > 0)){
            crc.update(buffer, offset, bytesRead);
        }
        return bytesRead;
    }

    // InputStream methods
    public int read()
        throws IOException
    {
        int nextByte = super.read();
        // A byte value 0 to 255 is added; -1 marks end of stream and is kept out.
        if ((crc != null) && (nextByte != -1)){
            crc.update(nextByte);
        }
        return nextByte;
    }

    // A resumed upload skips the part on the server, and its CRC check covers the whole file, so
    // the skipped bytes count too. super.read keeps them out of a subclass's own read.
    public long skip(long n)
        throws IOException
    {
        byte[] buffer = new byte[8192];
        long skipped = 0;
        int bytesRead;
        // Each pass reads at most 8192 bytes, so n = 20000 takes 8192, 8192 and 3616; end of
        // stream ends the loop early with a smaller count, and n of zero or less returns 0.
        while (skipped < n && (bytesRead = super.read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) > 0){
            if (crc != null){
                crc.update(buffer, 0, bytesRead);
            }
            skipped += bytesRead;
        }
        return skipped;
    }

	public void	close()
		throws IOException
	{
		if (crc != null){
			log.debug("CRC=" + this.getCRC().getValue());
		}
		super.close();
	}

    public void setCRC(CRC32 value)
    {
        this.crc = value;
    }

    public CRC32 getCRC()
    {
        return this.crc;
    }
}
