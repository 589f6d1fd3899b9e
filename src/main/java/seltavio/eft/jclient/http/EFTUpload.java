/*
 * Uploads local files with PUT requests on a background thread. begin() takes the first target
 * entry as the upload URL and starts run(), which fetches the allowed source files, announces them
 * with transferTriggered, calls transfer() for each file until cancelled and then reports
 * transferDone. transfer() may probe the remote copy with HEAD to resume by length or by CRC,
 * builds the headers, wraps the file stream for CRC or gzip and sends it through EFTPutMethod,
 * optionally checking the CRC afterwards. cancel() runs on another thread; it shares the cancelled
 * flag and the current stream pfin with the upload thread, and closing that stream is what
 * interrupts a running upload.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.GZIPTriggeredInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
Upload implementation
 */
public class EFTUpload extends EFTHTTPTransfer implements Runnable
{
    private final static Log log = LogFactory.getLog(EFTUpload.class);

    /**
     * Volatile because cancel() writes it from the caller's thread while the upload thread reads
     * it.
     */
    private volatile boolean cancelled = false;

    /**
     * The stream of the file currently being sent, which cancel() closes to break off the
     * transfer.
     */
    private InputStream pfin = null;
    private String uploadurl = null;
    private boolean m_bChunked = false;
    
    /**
     * Must be set before begin(); it has no effect for gzip uploads, which are chunked in any
     * case.
     */
    public void setChunked( boolean flag ) {
        m_bChunked = flag;
    }

    public EFTUpload()
    {
	cancelled = false;
	uploadurl = null;
	pfin = null;
    }

    public void init() throws ClientException
    {
	super.init();
    }

    public String getDirectionString()
    {
	return "UPLOAD";
    }

    public void begin()
    {
	// With no target entries the URL keeps whatever setUploadurl() or an earlier begin() left.
	List trg = getTarget();
	if(trg != null && trg.size()>0)
	    uploadurl = (String)trg.get(0);
	(new Thread(this)).start();
    }

    public void run()
    {
	// Cleared so a cancel from an earlier run does not stop this one.
	cancelled = false;

	ArrayList files = null;
        try
        {
	    // If this fails, listeners get transferFailed and run() then returns below because files
	    // is still null.
	    files = getAllowedSourceFiles();
	    List list = getTransferListeners();
	    Iterator it = list.iterator();
	    while (it.hasNext())
	    {
		TransferListener tl = (TransferListener) it.next();
		tl.transferTriggered(files, 1);
	    }
        }
        catch (ClientException ex)
        {
            log.debug(ex);
	    Iterator it = getTransferListeners().iterator();
	    while (it.hasNext())
	    {
		TransferListener tl = (TransferListener) it.next();
		tl.transferFailed(ex);
	    }

	    log.info("Upload failed - Files requirements");
        }

	// Returns silently on cancel, on a failed file lookup or when there are no files.
	if(cancelled || files == null || files.size() <= 0)
        {
	    return;
        }
        try
        {
	    Iterator it = files.iterator();
            while (it.hasNext())
            {
                pfin = null;
		if(cancelled) break;
		File f = (File)it.next();
	        // No extra per-file headers are passed, so the only headers sent come from the custom
	        // parameters.
	        transfer(f, null);
            }
	    // notify listeners
	    it = getTransferListeners().iterator();
	    while (it.hasNext())
	    {
		TransferListener tl = (TransferListener) it.next();
		tl.transferDone(files);
	    }
        }
        catch (ClientException ex)
        {
	    // A cancel closes the stream and makes the transfer throw, so failures are reported only
	    // when not cancelled.
	    if(!cancelled) {
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext())
		    {
			TransferListener tl = (TransferListener) it.next();
			if(ex instanceof ClientException)
			    tl.transferFailed(ex);
			else 
			    tl.transferFailed(new ClientException(ex));
		    }
		
		log.info("Upload failed; "+getFileName());
	    }
        }		
    }

    /**
     * Returns the first allowed source file as a string, or "" when there is none or the lookup
     * fails, whichever file was being sent.
     */
    public String getFileName() 
    {

	ArrayList files = null;
	File currentFile = null;
	try
        {		
	    files = getAllowedSourceFiles();
	    Iterator it = files.iterator();
	    if(it.hasNext()) {
		currentFile = (File)it.next();
	    }
	    else {
		return "";
	    }
	}
	catch ( ClientException e )
	{
	    log.error( " ### getFileName() failed :" + e.toString() );
	    return "";
	}	
	return currentFile.toString();
    }

    protected void transfer(File name, HashMap srcsubdirdetails) throws ClientException
    {
	log.debug(" +++ transfer() for file:"+name.toString());

	// notify transfer listeners
	Iterator it = getTransferListeners().iterator();
	while (it.hasNext())
	   {
	    TransferListener tl = (TransferListener) it.next();
	    // The local file length is announced as the expected size.
	    tl.transferStarted(name,name.length());
	}

	int tries = -1;
	String url = uploadurl;

	// a target ending with "/" is a directory: append the file name
	if (url.endsWith( "/" ))
	    url += name.getName();

	try {
	    // encode requested file path to transform characters which cannot be put into an URI like spaces.
	    url = URIUtil.encodePathQuery(url, getEncoding());
	 
	}
        catch (URIException eurl)
        {
            // An encoding failure is only logged, and the unencoded URL is used.
            log.error(eurl);
        }

	super.authenticate();
	long offset = -1;
	long crcoffset = -1;
	CRC32 checksum = null;
	// "xcrc" resumes only when the CRCs match; "true", or any other value except "false", resumes
	// by comparing lengths alone, since crctype stays null.
	if(getResume()!=null && !getResume().equalsIgnoreCase("false")) {
	    String crctype = null;
	    HashMap info = new HashMap();
	    if(getResume().equalsIgnoreCase("xcrc"))
		{
		crctype = "xcrc";
		}
	    else if(getResume().equalsIgnoreCase("true"))
		{
		crctype = null;
		}
	    // retrieve the remote file info
				
	    Map  res = null;
				
	    // A HEAD failure whose message contains "Access+Denied" is tolerated and treated as no
	    // remote information; any other failure aborts the file.
	    try{  res = headInfo(url,info, false);}
	    catch(ClientException e)
		{
		String sMsg = e.getExtMessage();
		if((sMsg == null) || (sMsg.indexOf("Access+Denied") == -1))
		     {
		     throw e;
		     }
		}
	    if(res != null)
		{
		String sizestr = (String)res.get("Content-Length");
		long tmpoffset;
		// Example: remote 400 bytes and local 1000 gives offset 400; a remote copy of 1200 bytes
		// is larger, so offset stays -1 and the whole file is sent.
		if(sizestr!=null && (tmpoffset=getLong(sizestr))>=0 && tmpoffset<=name.length())
		    {
		    // if the file on the server is not larger than the local copy
		    // then resume from the server's offset
		    offset = tmpoffset;
		    if(crctype != null)
			{
			String crcstr = (String)res.get("X-CRC");
			if(crcstr!=null && !crcstr.equals("") && crctype.equalsIgnoreCase("xcrc"))
			    {
			    long remoteCrc = getHexLong(crcstr);
			    // Now compute local crc
			    crcoffset = offset;
			    // The CRC of the first offset local bytes is compared with the remote X-CRC hex
			    // value.
			    checksum = getCRC(name, crcoffset);
			    long localCrc =  checksum.getValue();
			    log.debug("CRC32 : Remote=" + remoteCrc + " Local=" + localCrc + " ResumeOffset=" + crcoffset);

			    // A mismatch sends the whole file; a match with equal length skips the upload; a
			    // match with a shorter remote copy resumes and seeds the stream's CRC with
			    // checksum.
			    if(remoteCrc!=localCrc)
			    {
				// Files are different: upload the whole file
				offset = -1;
				checksum = null;
			    }
			    else if(name.length() == crcoffset)
			    {
				// CRC is equal, length is equal -> this file is already on the server
				String skipMsg = "Skipping upload '" + name.getName()
					+ "' because it is the same size and CRC on both local and remote. (WTC Optimization)";
				log.debug(skipMsg);
				it = getTransferListeners().iterator();
				while (it.hasNext())
				{
				    TransferListener tl = (TransferListener) it.next();
				    tl.transferCompleted(skipMsg, TransferListener.CRCStatusType.CRC_STATUS_NULL);
				}
				log.info("Upload completed");
				return;
			    }
			    }
			}
		    }
		}
	    else
		{
		tries = -404;
		}
	}
	// cancel() has already notified the listeners, so this exit sends nothing more.
	if(cancelled) {
	    log.debug("Upload cancelled between HEAD and PUT");
	    return;
	}
    EFTPutMethod method = new EFTPutMethod(url);
    
	log.info("Upload (PUT) started : "+name.getAbsolutePath()+" ("+url+")");

	// Name of the response header whose value becomes the error message; the ERRORHEADER parameter
	// itself is not sent as a request header.
	String hasHeaderErrorKey = null;

	if(getCustomParameters() != null)
	{
	    Iterator itHdr = getCustomParameters().keySet().iterator();
	    while(itHdr.hasNext())
	    {
		String sKey = (String)itHdr.next();
		String sValue = (String)getCustomParameters().get(sKey);
		log.debug(sKey+":"+sValue);
		// now override error key if explicitely set
		if(sKey.equalsIgnoreCase(ERRORHEADER))
		{
		    hasHeaderErrorKey = sValue;
		    continue;
		}
		method.setRequestHeader(sKey,sValue);
	    }
	}
	// Applied after the custom parameters, so a header with the same name replaces the earlier
	// value.
	if (srcsubdirdetails != null)
	{
	    Iterator custit = srcsubdirdetails.keySet().iterator();
	    String key, value;
	    while(custit.hasNext())
		{
		key = (String) custit.next();
		value = (String)(srcsubdirdetails.get(key));
		method.setRequestHeader(key, value);
		}
	}

	if(getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip"))
	    method.setRequestHeader("Content-Encoding", "gzip");

	String pf_status_line;
	try {
	    // Manage content type set by customFilenameMap.
	    String contentType = getCustomFilenameMap().getContentTypeFor(name.getName());
	    if(contentType != null) {
	        method.setRequestHeader("Content-Type", contentType);
	    }

	    pfin = new FileInputStream(name);
	    if(getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip"))
		pfin = new GZIPTriggeredInputStream(pfin,getTransferListeners());
	    else
		pfin = new CRCTriggeredInputStream(pfin,getTransferListeners(), true);
					
	    long reqLength = name.length();
	    // Example: offset 400 and length 1000 give "bytes 400-999/1000". The stream skips 400
	    // bytes and 600 are sent. A remote file as long as the local one leaves no range to send,
	    // so the whole file goes again, as a download does then.
	    if(offset > 0 && offset < name.length()) {
		// only resume from server
		method.setRequestHeader("Content-Range", "bytes "+offset+"-"+(name.length()-1)+"/"+name.length());
		pfin.skip(offset);
		reqLength -= offset;
		if(checksum != null)
		    {
		    ((CRCTriggeredInputStream)pfin).setCRC(checksum);
		    }
		}

	    // The entity length is the number of bytes left after any resume skip.
	    method.setRequestEntity(new InputStreamRequestEntity(pfin,reqLength));
      // Non-chunked uploads send an explicit Content-Length of the remaining bytes. Chunked
      // uploads send no length, and so does gzip, whose compressed length is not known ahead.
      if( !m_bChunked && !(pfin instanceof GZIPTriggeredInputStream) ){
        method.setContentChunked( false );
        method.setRequestHeader( "Content-Length", String.valueOf( reqLength ) );
      }
      else {
          method.setContentChunked( true );
      }

            HttpClient client = getClient();
            // enable "Expect: 100-continue"
            client.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
            // The entity is already set, so this only makes pfin the body that EFTPutMethod
            // writes.
            method.setInputStream(pfin);
	    int statusCode = client.executeMethod(method);
	    pfin.close();

        log.info( "Status code = " + statusCode );
	    // Only 200 and 201 count as success here; 204 does not.
	    if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
		// When a custom error header was named, its value is used, falling back to the status line
		// if the response lacks it.
		if (hasHeaderErrorKey != null)
		{
		    Header h = method.getResponseHeader(hasHeaderErrorKey);
		    if (h !=null)
			throw new ClientException("server error", h.getValue());
		    else
			throw new ClientException("server error", method.getStatusLine().toString());
		}
		else
		{
		    String err =  method.getStatusLine().toString();
		    Header eftServerError = method.getResponseHeader("EftHttpError");
		    // The server's EftHttpError text is appended only for 403, 412 and 413 replies.
		    if(eftServerError != null 
		       && (statusCode == HttpStatus.SC_FORBIDDEN 
			   || statusCode == HttpStatus.SC_PRECONDITION_FAILED 
			   || statusCode == HttpStatus.SC_REQUEST_TOO_LONG))
		    err += " = "+eftServerError.getValue();
		    throw new ClientException("server error", err);
		}
	    }
	    pf_status_line = method.getStatusLine().toString();
        }
	catch(HttpException e) {
	    log.error(e);
	    throw new ClientException(e);
	}
	catch(IOException e)  {
	    String err = e.toString();

	    // A socket write failure is reduced to the short code "SocketIO" for listeners.
	    if (err.indexOf("socket write error")!=-1)
		err = "SocketIO";

	    log.error(e);
	    throw new ClientException("server error", err);
	}
	finally {
	    method.releaseConnection();
	    // Read once into a local so the close uses one consistent reference even if the field
	    // changes.
	    InputStream in = pfin;
	    if (in != null) {
		try { in.close(); } catch (IOException e) { log.debug(e); }
	    }
	}		

	log.info( "Upload completed" ); 

	TransferListener.CRCStatusType crcType = TransferListener.CRCStatusType.CRC_STATUS_NULL;
	// CRC verification runs only when the applet requires it and the file is non-empty.
	if (EFTApplet.isCRCRequired() && name.length() > 0)
	{
	    long crcl = -1;
	    if (pfin != null)
		crcl = ((CRCTriggeredInputStream) pfin).getCRC().getValue();
	    if (crcl != -1)
	    {
	      int i = 1;
	      // Up to 5 checks while the server reports the file as locked, with 400 ms pauses, about
	      // 2 seconds at most.
	      for (; i <= 5; i++)
	      {
		crcType = checkCRC(crcl, url);
		if (crcType != TransferListener.CRCStatusType.CRC_STATUS_FILELOCKED)
		{
		  break;
		}
		try
		{
		    Thread.sleep(400);
		}
		catch (InterruptedException e)
		{
		    log.error(e);
		}
	      }
	    }
	    else
	    {
              	// Without a CRC from the stream, the check is made against the local file path
              	// instead.
              	crcType = checkCRC(name.getAbsolutePath(), url);
	    }
	}	
	// notify transfer listeners
	it = getTransferListeners().iterator();
	while (it.hasNext())
	{
	    TransferListener tl = (TransferListener) it.next();
	    tl.transferCompleted(pf_status_line,crcType);
	}
	// Cleared so a later cancel() does not close the stream of a finished file.
	pfin = null;
	
	    log.info( "Upload completed" );
    }
    
    /**
     * Sets the flag, closes the current stream to break off a blocked send, then notifies
     * listeners on the caller's thread.
     */
    public void cancel() {
	try {
	    cancelled = true;
	    // The upload thread clears the field itself; clearing it here could fail that thread.
	    InputStream in = pfin;
	    if(in != null)
			{
			in.close();
			}
	}
	catch(IOException e) {
	    log.debug(e);
	}
	List list = getTransferListeners();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    TransferListener tl = (TransferListener) it.next();
	    tl.transferCancelled();
	}
	
	log.info( "Upload cancelled" );
    }

    /**
     * Uploads run only through begin() on their own thread.
     */
    public Object execute() throws ClientException
    {
	throw new ClientException("Not implemented");
    }

    public String getUploadurl() {
        return uploadurl;
    }

    /**
     * begin() replaces this value when the target list is non-empty.
     */
    public void setUploadurl( String url) {
        uploadurl = url;
    }
    
}
