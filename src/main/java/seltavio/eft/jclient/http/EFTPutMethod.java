/*
 * A PUT request that can stream its body from a caller-supplied InputStream, replacing the
 * body-writing step of the HttpClient PutMethod it extends. writeRequestBody() prefers the stream
 * given through setInputStream(). Otherwise it falls back to the bytes from generateRequestBody(),
 * which are cached so a retried request resends the same bytes. A known length bounds the bytes
 * read from the body; a negative length sends it chunked. A streamed body can be written only
 * once, so a second attempt throws.
 */
package seltavio.eft.jclient.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.ChunkedOutputStream;
import org.apache.commons.httpclient.ContentLengthInputStream;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTPutMethod extends PutMethod
{
    private static final Log log = LogFactory.getLog(EFTPutMethod.class);
    /**
     * Set by setInputStream() and read only in writeRequestBody(); this class never closes it.
     */
    private InputStream requestStream;

    /**
     * Filled on the first write when no stream is set, so later writes reuse the same bytes.
     */
    private byte[] contentCache;

    /**
     * Counts body writes; with no cached bytes a second write is refused because the stream has
     * already been consumed.
     */
    private int repeatCount;

    public EFTPutMethod(String uri) {
	super(uri);
    }

    /**
     * A stream set here takes precedence over any buffered body. It is read but not closed here.
     * Given alone, it is the body too, sent chunked since its length is not known.
     */
    public void setInputStream(InputStream stream) {
	requestStream = stream;
	if (getRequestEntity() == null)
	    setRequestEntity(new InputStreamRequestEntity(stream, -1));
    }

    protected boolean writeRequestBody(HttpState state, HttpConnection conn) throws IOException, HttpException {

	log.trace("enter EntityEnclosingMethod.writeRequestBody(HttpState, HttpConnection)");

	if (!hasRequestContent()) {
	    log.debug("Request body has not been specified");
	    return true;
	}

	// A negative length means the size is unknown and selects chunked transfer below.
	long len = getRequestContentLength();
	InputStream input = null;

	// Prefer the unbuffered stream, otherwise use the buffered body
	if (requestStream != null)  {
	    log.debug("Using unbuffered request body");
	    input = requestStream;
	} else {
	    if (contentCache == null) {
		contentCache = generateRequestBody();
	    }
	    if (contentCache != null) {
		log.debug("Using buffered request body");
		input = new ByteArrayInputStream(contentCache);
	    }
	}
	

	if (input == null)  {
	    log.debug("Request body is empty");
	    return true;
	}

	// Re-sending an unbuffered body will result in indeterminant behavior,
	// so forbid it.
	if (repeatCount > 0 && contentCache == null)
	    {
	    throw new HttpException("Unbuffered entity enclosing request can not be repeated.");
	}

	repeatCount += 1;

	OutputStream outstream = conn.getRequestOutputStream();        
	// Chunked framing is used only when the length is unknown.
	if (len < 0)
	    outstream = new ChunkedOutputStream(outstream);
	if (len >= 0)  {
	    // Reading stops after len bytes, so any extra data in the stream is not sent.
	    input = new ContentLengthInputStream(input, len);
	}

	byte[] tmp = new byte[16384];
	int i;
 	long total = 0;
	
	while ((i = input.read(tmp)) >= 0) {
	    outstream.write(tmp, 0, i);
 	    total += i;
	}
	// finish() writes the terminating zero-length chunk that ends a chunked body.
	if (outstream instanceof ChunkedOutputStream)
	    ((ChunkedOutputStream) outstream).finish();
	outstream.flush();

	// Example: len 1000 but the stream ends after 600 bytes raises an IOException after those
	// bytes were already sent; a len of 0 is never checked.
	if (len > 0 && total < len) {
	    throw new IOException("Unexpected end of input stream after " 
				  + total + " bytes (expected " + len + " bytes)");
	}
	
	log.debug("Request body sent");
        return true;
    }
    
}
