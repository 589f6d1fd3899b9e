/*
 * Gzip-compresses data while it is read: each block read pulls raw bytes through the CRC parent,
 * so the checksum covers uncompressed data, feeds them to a GZIPOutputStream over an in-memory
 * buffer and returns the compressed output available. Output longer than the caller asked for
 * stays in compressed, with cursor at the next byte, and later reads drain it before taking more
 * input. At end of input the compressor is closed to emit its trailer and then dropped.
 */
package seltavio.eft.jclient.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GZIPTriggeredInputStream
	extends CRCTriggeredInputStream
{
	private static final Log log = LogFactory.getLog(GZIPTriggeredInputStream.class);
	private ByteArrayOutputStream compressed = null;
	private GZIPOutputStream compressor = null;
	/**
	 * -1 means no compressed bytes are waiting; otherwise the index in compressed of the next one
	 * to hand out.
	 */
	private int cursor = -1;
	
	public GZIPTriggeredInputStream
		(
			InputStream elementIn,
			List observerList
		)
	{
		super(elementIn, observerList, true);
		this.setCompression(4096);
	}

    public GZIPTriggeredInputStream
		(
			InputStream elementIn,
			int bufferSize,
			List observerList
		)
    {
        super(elementIn, bufferSize, observerList, true);
		this.setCompression(4096);
    }

	public int read
        (
            byte[] buffer,
            int offset,
            int length
        )
        throws IOException
    {
		int bytesRead = -1;

		if (cursor > 0){
			// hand out the rest of the compressed data left from the previous read
			int clen = compressed.size();
			byte[] cbuf = compressed.toByteArray();
			// Example: 10000 waiting, cursor 4096 and length 4096 give 4096 bytes and cursor 8192;
			// the next call gives the last 1808 and resets.
			if (clen > (cursor + length)){
				bytesRead = length;
			}else{
				bytesRead = clen - cursor;
			}
			System.arraycopy(cbuf, cursor, buffer, offset, bytesRead);
			cursor += bytesRead;
			if (cursor >= compressed.size()){
				cursor = -1;
				compressed.reset();
				if (compressor == null){
					compressed = null;
				}
			}
		}else{
			bytesRead = super.read(buffer, offset, length);
			if (this.compressor != null){
				if (bytesRead != -1){
					this.compressor.write(buffer, offset, bytesRead);
					this.compressor.flush();
					// The result is the compressed count, which may be 0 while the deflater holds
					// input back.
					bytesRead = compressed.size();
					if (bytesRead > 0){
						if (bytesRead > length){
							cursor = length;
							bytesRead = length;
						}
						byte[] cbuf = compressed.toByteArray();
						System.arraycopy(cbuf, 0, buffer, offset, bytesRead);
						// Only a fully handed-out buffer is reset; otherwise its tail waits for
						// the drain branch.
						if (cursor < 0){
							compressed.reset();
						}
					}
				}else{
					this.compressor.close();
					bytesRead = compressed.size();
					if (bytesRead > 0){
						if (bytesRead > length){
							cursor = length;
							bytesRead = length;
						}
						byte[] cbuf = compressed.toByteArray();
						System.arraycopy(cbuf, 0, buffer, offset, bytesRead);
						if (cursor < 0){
							compressed = null;
						}
					}
					// With no compressor left, later reads return the parent's results unchanged.
					compressor = null;
				}
			}
		}

        return bytesRead;
    }

    // InputStream methods
    public int read()
        throws IOException
    {
		int nextByte = 0;
		byte[] one = new byte[1];

		// One compressed byte through the block read, which answers 0 while the compressor holds
		// back what it was given.
		while (nextByte == 0){
			nextByte = read(one, 0, 1);
		}

        return (nextByte == -1) ? -1 : (one[0] & 0xff);
    }

	public long skip(long bytes)
		throws IOException
	{
		// Skipped bytes enter the CRC in the parent but never reach the compressor.
		return super.skip(bytes);
	}

	public void close()
		throws IOException
	{
		if (compressor != null){
			compressor.close();
			compressor = null;
			compressed = null;
		}
		super.close();
	}

	/**
	 * Creates a compressor only if none exists; a failure is logged and leaves compressor null,
	 * and reads then pass raw bytes through.
	 */
	public void setCompression(int bufferSize)
	{
		if (this.compressor == null){
			compressed = new ByteArrayOutputStream();
			try{
				compressor = new GZIPOutputStream(compressed, bufferSize);
			}catch (IOException ie){
				log.error(ie);
			}
		}
	}
}
