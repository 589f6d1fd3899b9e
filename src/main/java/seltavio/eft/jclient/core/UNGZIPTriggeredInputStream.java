package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import jfileupload.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decompresses a gzip stream and keeps a CRC32 over the decompressed bytes.
 */
public class UNGZIPTriggeredInputStream extends TriggeredInputStream {

	// the Log members used for logging events
    private static final Log log = LogFactory.getLog(UNGZIPTriggeredInputStream.class);


	private CRC32 crc = null;


    /**
     * Constructor for UNGZIPTriggeredInputStream
     * 
	 * @param is
	 * @param listeners
	 * @throws IOException
	 */
	public UNGZIPTriggeredInputStream( InputStream is , List listeners )
	throws IOException {
		super( new GZIPInputStream( is ), listeners );
		// Listeners are notified from the read and skip overrides below, with the count each call
		// returns.
		notification = false;
		setCRC( new CRC32() );
	}

	public UNGZIPTriggeredInputStream( InputStream is , int size , List listeners )
	throws IOException {
		super( new GZIPInputStream( is ), size, listeners );
		notification = false;
		setCRC( new CRC32() );
	}


	/**
	 * Method read
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public int read( byte b[],
	                 int off,
	                 int len ) throws IOException {
		int read = super.read( b, off, len );
		// Only the bytes actually read are added, from off onward; at end of stream (-1) nothing
		// is added, but listeners still get the -1.
		if ( crc != null && read > 0 ) {
			crc.update( b, off, read );
		}
		notifyListeners( read );
		return read;
	}


	/**
     * Method read
     * 
     * @return int
     * @throws IOException
     */
	public int read() throws IOException {
		int read = super.read();

		if ( crc != null && read != -1 ) {
			crc.update( read );
		}

		notifyListeners( read );

		return read;
	}

	/**
	 * Method skip
	 * 
	 * @return long
	 * @throws IOException
	 */
	public long skip( long read ) throws IOException {
		// Skipped bytes are reported to listeners but never added to the CRC.
		read = super.skip( read );

		notifyListeners( read );

		return read;
	}


	/**
	 * Method close
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (crc != null) {
			// Logged before super.close.
			log.debug("CRC=" + this.getCRC().getValue());	
		}
		super.close();
	}


	/**
	 * @param crc The crc to set.
	 */
	public void setCRC( CRC32 crc ) {
		this.crc = crc;
	}


	/**
	 * @return Returns the crc.
	 */
	public CRC32 getCRC() {
		return crc;
	}
}
