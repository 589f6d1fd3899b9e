/*
 * Uploads local files by HTTP PUT on a background thread and reports each stage to the registered
 * transfer listeners. begin takes the first target URL and starts the thread. run collects the
 * allowed source files and calls transfer for each one until a cancel arrives. transfer can first
 * send a HEAD to resume from the length the server already holds, optionally checked by CRC. It
 * then builds the PUT, wraps the file stream for CRC or gzip, turns a failed status into a
 * ClientException and may verify a CRC afterwards. The volatile cancelled flag and the pfin stream
 * are shared between the upload thread and cancel, which sets the flag and closes whatever stream
 * pfin holds at that moment.
 */
package seltavio.eft.jclient.http.builtin;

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
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.http.builtin.Header;
import jfileupload.transfer.client.http.builtin.PutMethod;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EFTUpload extends EFTHTTPTransfer implements Runnable
{
	private static final Log log = LogFactory.getLog(EFTUpload.class);
	
	
	
	/*------------------------------------------------
  	 Attributes
	  ------------------------------------------------*/
	private volatile boolean cancelled = false;
	/**
	 * Stream of the file being sent, replaced for each file; cancel reads it from another thread,
	 * so readers copy it into a local before use.
	 */
	private InputStream pfin = null;


	/**
	 * Set from the first entry of getTarget in begin or through setUploadurl; a trailing slash
	 * makes transfer append the file name.
	 */
	private String uploadurl= null;

    /**
     * When false and gzip is off, the PUT carries a fixed Content-Length; otherwise chunked
     * streaming is switched on.
     */
    private boolean m_bChunked = false;

      public void setChunked(boolean value)
      {
          m_bChunked = value;
      }



	/*------------------------------------------------
	  constructors / init
	 ------------------------------------------------*/
    public EFTUpload()
    {
        super();

        cancelled = false;
        this.uploadurl= null;
        this.pfin = null;
    }

    public void init() throws ClientException
    {
        super.init();
    }


    public String  getDirectionString()
    {
        return "UPLOAD";
    }

    public void begin()
    {
        // With a null or empty target list, uploadurl keeps its earlier value, such as one given
        // to setUploadurl.
        List targets = getTarget();
        if ((targets != null) && (targets.size() > 0))
        {
              uploadurl = (String)targets.get(0);
        }

        // Each call starts a new thread running run, so begin returns at once.
        Thread t = new Thread(this);
        t.start();
    }


	public void run()
	{
		// Reset at the start of each run so an earlier cancel does not stop this one.
		cancelled = false;
		ArrayList allowedSourceFiles = null;
		try
		{
			// A failure here is reported through transferFailed and leaves allowedSourceFiles
			// null, so the upload loop below is skipped.
			allowedSourceFiles = getAllowedSourceFiles();
			for (Object tl : getTransferListeners()) 
			{
				TransferListener listener = ((TransferListener) tl);
				listener.transferTriggered(allowedSourceFiles, 1);
			}
			
		}
		catch( ClientException e )
		{
			log.debug(e);

            for (Object tl : getTransferListeners()) 
            {
                TransferListener listener = ( (TransferListener) tl );
                listener.transferFailed( e );
            }
			log.info("Upload failed - Files requirements");
		}
		// Uploads only when files were found and no cancel has come in meanwhile.
		if (!cancelled && allowedSourceFiles!=null&& allowedSourceFiles.size() > 0)
		{
            try 
            {
            	for( Iterator iter = allowedSourceFiles.iterator(); iter.hasNext(); )
            	{
            		// Cleared before each file so a cancel never closes the previous file's
            		// stream.
            		pfin = null;
            		// Checked before each file; after a break, transferDone is still sent with the
            		// whole list.
            		if( cancelled )
            			break;
                    File currentFile = (File) iter.next();
                    // A ClientException from any file ends the loop, so later files are not tried
                    // and transferDone is not sent.
                    transfer( currentFile, null );
                }

            	for (Object tl : getTransferListeners()) 
				{
					TransferListener listener = ((TransferListener) tl);
					listener.transferDone(allowedSourceFiles);
				}
            }
            catch( ClientException e )
            {
                // After a cancel, errors such as a closed stream are not reported, because cancel
                // has already sent transferCancelled.
                if( !cancelled )
                {
                    for (Object tl : getTransferListeners()) 
                    {
                        TransferListener listener = ( (TransferListener) tl );
                        if( e instanceof ClientException)
                            listener.transferFailed( e );
                        else
                        {
                            listener.transferFailed( new ClientException(e) );
                        }
                    }
                    log.info("Upload failed; " + getFileName());
                }
            }
        }
	}

    /**
     * Returns the path of the first allowed source file, or an empty string when the list is empty
     * or the lookup throws; used in the failure log.
     */
    public String getFileName()
    {
        ArrayList allowedSourceFiles = null;
        try
        {
            allowedSourceFiles = getAllowedSourceFiles();
            Iterator iter = allowedSourceFiles.iterator();
            if (iter.hasNext())
            {
                return ( (File) iter.next() ).toString();
            }
            return "";
        }
        catch(ClientException e)
        {
            log.error(" ### getFileName() failed :" + e.toString() );
            return("");
        }
    }


	/**
	 * Sends one file; aHeaders holds extra request headers and is null when there are none, as run
	 * passes. Returns normally on success, on a skipped identical file or on a cancel, and throws
	 * ClientException for a failed status or an I/O error.
	 */
	protected void transfer(File file, HashMap aHeaders) throws ClientException
	{
        log.debug(" +++ transfer() for file:" + file.toString());
		boolean zipOnFly = false;
        long resumePos = 0;

		for (Object tl : getTransferListeners()) 
        {
            TransferListener listener = ( (TransferListener) tl );
            // Reports the full local length even when only the remaining part is sent.
            listener.transferStarted( file, ( file.length() ) );
        }

        // A target URL ending in '/' is a folder: append the local file name.
        int statusCode = -1;
        String url = uploadurl;
        if (url.endsWith("/"))
        {
        	url = url + file.getName();
        }
		
        try
        {
        	// If encoding fails, the error is logged and the unencoded URL is used.
        	url = URIUtil.encodePathQuery(url, getEncoding());
        }
        catch (URIException e)
        {
        	log.error(e);
        }
        super.authenticate();
        
        
        // Stays -1 unless the HEAD reply gives a usable length; -1 or 0 later means a full upload.
        long resumeOffset = -1;
        long HEADcontentLength = -1;
        // Set only when the xcrc check passes; it holds the CRC of the first resumeOffset bytes.
        CRC32 crc = null;
        
        // Resume: ask the server (HEAD) how much of the file it already has.
        if (getResume() != null && !getResume().equalsIgnoreCase("false"))
        {
            // "xcrc" adds the CRC check; "true" and any other value except "false" resume by
            // length alone, since sResumeMode stays null.
            String sResumeMode = null;
            
            HashMap resumeHeaders = new HashMap();
            // Resume methods 
            if (getResume().equalsIgnoreCase("xcrc")) {
            	sResumeMode = "xcrc";
            }
            else
            if (getResume().equalsIgnoreCase("true")) {
                   sResumeMode = null;
            }

            Map head = null;
            try
            {
                head = headInfo(url, resumeHeaders, false);
            }
            catch(ClientException e)
            {
            	// An "Access Denied" answer to the HEAD request is tolerated; the upload goes on without resume.
            	String extMessage = e.getExtMessage();
            	if (extMessage != null && extMessage.indexOf("Access+Denied") != -1)
            		;
            	else           	
            		throw e;
            }
            if (head != null)
            {
                String sLen = (String)head.get("Content-Length");
                long nLen = -1;
                // A remote length counts only if it parses as non-negative and does not exceed the
                // local size. Example: remote 1200, local 1000 is ignored, so the whole file is
                // sent.
                if (sLen!=null && (nLen = getLong(sLen)) >= 0 && nLen <= file.length())
                {
                    resumeOffset = HEADcontentLength = nLen;

                    if (sResumeMode != null)
                    {
                        sLen = (String)head.get("X-CRC");
                        if (sLen != null && !sLen.equals("") && sResumeMode.equalsIgnoreCase("xcrc"))
                        {
                            // Compare CRC info with the same info about local file
                            long reportedCRC = getHexLong(sLen);
                            crc = getCRC(file, resumeOffset);
                            long localCRC = crc.getValue();
                            log.debug("CRC32 : Remote=" + reportedCRC + " Local=" + localCRC +" ResumeOffset=" + resumeOffset);
                            // On a mismatch, both the offset and the CRC are dropped and the whole
                            // file goes again.
                            if (reportedCRC != localCRC)
                            {
                               resumeOffset = -1;
                               crc = null;
                            }
                            else
                            if (file.length() == resumeOffset)
                            {
                                {
									// Equal length and equal CRC means nothing is sent; listeners
									// get transferCompleted at once with no CRC status.
									String skipMsg = "Skipping upload '" + file.getName()
													+ "' because it is the same size and CRC on both local and remote. (WTC Optimization)";
									log.debug(skipMsg);
									for (Object tl : getTransferListeners())
									{
										TransferListener listener = ((TransferListener) tl);
										listener.transferCompleted(skipMsg, TransferListener.CRCStatusType.CRC_STATUS_NULL);
									}
									log.info("Upload completed");
									return;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                HEADcontentLength = -404;
            }
        }
        // Returns without calling listeners, because cancel has already sent transferCancelled.
        if (cancelled)
        {
       	  log.debug("Upload cancelled between HEAD and PUT");
          return;
        }

        PutMethod put = new PutMethod(url);
		log.info("Upload (PUT) started : " + file.getAbsolutePath() + " (" + url + ")");
 
        // Names a response header that supplies the error text; the custom parameter under the
        // ERRORHEADER key is not sent as a request header.
        String errorheader = null;
        if (getCustomParameters() != null)
        {
            Iterator<String> it = getCustomParameters().keySet().iterator();
            while (it.hasNext())
            {
                String parname =  it.next();
                String parval= (String)getCustomParameters().get(parname);
                log.debug(parname+":"+parval);
                if (parname.equalsIgnoreCase(ERRORHEADER))
                	errorheader= parval;
                else
                    put.setRequestHeader(parname,parval);
            }
        }
        // Caller headers are set after the custom parameters.
        if(aHeaders != null)
        {
            Iterator hit = aHeaders.keySet().iterator();
            while (hit.hasNext())
            {
                String hname = (String)hit.next();
                String hval  = (String)aHeaders.get(hname);
                put.setRequestHeader(hname,hval);
            }

        }
        if (getZipOnFly() != null && getZipOnFly().equalsIgnoreCase("gzip"))
        {
            put.setRequestHeader("Content-Encoding", "gzip");
            // With gzip on, the body length is not known ahead, so the chunked branch below is
            // taken.
            zipOnFly= true;
        }        
        String contentType;				
        String message;
        try
        {
        	  // When no content type is mapped for the file name, no Content-Type header is sent.
        	  contentType = getCustomFilenameMap().getContentTypeFor(file.getName());        	
        	  
			  if( contentType != null )
			  {
	    		  put.setRequestHeader("Content-Type", contentType);
			  }	    
    		  pfin = new FileInputStream(file);
        
        	  // Both wrappers receive the listeners; after the PUT, only the CRC wrapper's CRC is
        	  // read for the check.
        	  if ( zipOnFly) 
        		  pfin = new GZIPTriggeredInputStream(pfin, getTransferListeners());        	  
        	  else            		
        		  pfin = new CRCTriggeredInputStream(pfin, getTransferListeners(), true); 
  
        	  long fileSize = file.length();
        	  // An offset of 0 or -1 means a full upload. Example: local 1000 bytes, remote 400
        	  // gives "bytes 400-999/1000", skips 400 bytes and sends 600. A remote file as long as
        	  // the local one leaves no range to send, so the whole file goes again, as a download
        	  // does then.
        	  if (resumeOffset > 0 && resumeOffset < file.length())
        	  {
    			put.setRequestHeader("Content-Range", "bytes "+resumeOffset+"-"+(file.length()-1)+"/"+file.length());
    			pfin.skip(resumeOffset);
    			fileSize -=(resumeOffset);
    			// Gives the stream the CRC of the skipped prefix, so the CRC read after the PUT
    			// starts from the bytes already on the server.
    			if (crc != null)
    			  ( (CRCTriggeredInputStream) pfin).setCRC(crc);
       	  	}
      
        	  put.setRequestBody(pfin);

              // Without chunking, the length must equal the bytes actually sent, which is the
              // remaining part after a resume.
              // A gzip body's compressed length is not known ahead, so it goes chunked.
              if (!m_bChunked && !zipOnFly) {
                  // set 'Content-Length' through the body
                  put.setBodyLength(fileSize);
                  // also explicitly set the 'Content-Length' request header
                  put.setRequestHeader("Content-Length", String.valueOf(fileSize));
              } else
              {
                  // Chunked streaming is turned on for both the client and the method.
                  getClient().setChunkedStreaming(true);
                  put.setChunkedStreaming(true);
              }
        	// Only 200 and 201 count as success; any other status throws below.
        	statusCode = getClient().executeMethod(put);
        	pfin.close();
        	log.info("Status code = " + statusCode);
        	if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED)
        	{
        		if (errorheader != null)
        		{
        			Header  eh= put.getResponseHeader(errorheader);
        			if (eh != null)
        			{
        				// The named header's value becomes the error text; without it, the status
        				// line is used.
        				throw new ClientException("server error", eh.getValue());
        			}
        			else
        			{
        				throw new ClientException("server error", put.getStatusLine().toString());
        			}
        		}
        		else
        		{
        			String statusMessage = put.getStatusLine().toString();
        			
            		// do specific processing only for predefined response codes
                    Header xEftError = put.getResponseHeader("EftHttpError");
                    // The server's EftHttpError text is added only for 403, 412 and 413.
                    if( xEftError != null && (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_PRECONDITION_FAILED || statusCode == HttpStatus.SC_REQUEST_TOO_LONG) )
                    	statusMessage += " = " + xEftError.getValue();
                        
        			throw new ClientException("server error", statusMessage);
        		}
        	}
    		message = put.getStatusLine().toString();
        }
        catch (IOException e)
        {
        	// Known I/O texts become short codes: "socket write error" turns into SocketIO and
        	// "insufficient data written" into Unspecified_Upload_Error; any other error keeps its
        	// own text.
        	message = e.toString();
        	if(message.indexOf("socket write error")!=-1)
        		message = "SocketIO"; 
        	else if(message.indexOf("insufficient data written")!=-1)
        	{
        		statusCode = HttpStatus.SC_REQUEST_TOO_LONG;
        		message = "Unspecified_Upload_Error";
        	}
            log.error(e);
       		throw new ClientException("server error", message);
        }
        finally
        {
        	// Runs on success and on every throw, including a bad status, so the connection and
        	// the stream are released in each case.
        	put.releaseConnection();
        	InputStream in = pfin;
        	if (in != null)
        	{
        		try { in.close(); } catch (IOException e) { log.debug(e); }
        	}
        }

        TransferListener.CRCStatusType crcStatus = TransferListener.CRCStatusType.CRC_STATUS_NULL;
        // Empty files, and runs where isCRCRequired is false, skip the check and report a null CRC
        // status.
        if(EFTApplet.isCRCRequired() && file.length() > 0)
        {
            long crcvalue = -1;
            if (pfin != null)
            {
                CRC32 crc32 = ( (CRCTriggeredInputStream) pfin).getCRC();
                              crcvalue = crc32.getValue();
            }
            if (crcvalue != -1)
            {
                // retry while the server reports the file as locked
                for (int i=1;i<=5;i++)
                {
                    // Up to five tries, sleeping 400 ms after each locked reply, so at most about
                    // 2 s; a reply that is still locked after the fifth try is kept as the result.
                    crcStatus = checkCRC(crcvalue, url);
                    if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_FILELOCKED)
                    {
                      try{ Thread.sleep(400); } catch (InterruptedException e) { log.error(e);}
                    }
                    else
                    {
                      break;
                    }
                }
            }
            else
            {
              // Without the stream's CRC the check uses the local file path.
              crcStatus = checkCRC(file.getAbsolutePath(), url);
            }
        }
		for (Object tl : getTransferListeners()) 
		{
			TransferListener listener = ((TransferListener) tl);
			// message holds the PUT status line text.
			listener.transferCompleted(message, crcStatus);
		}
		pfin = null;
		log.info("Upload completed");
	}


	 /**
	  * May be called from any thread, even when no upload is running; listeners receive
	  * transferCancelled on every call.
	  */
	 public void cancel()
	 {
		try
		{
			cancelled = true;
			// The upload thread clears the field itself; clearing it here could fail that thread.
			InputStream in = pfin;
			if (in != null)
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			log.debug(e);
		}
		for (Object tl : getTransferListeners()) 
        {
            TransferListener listener = ( (TransferListener) tl );
            listener.transferCancelled();
        }
		log.info("Upload cancelled");
	}


    /**
     * Always throws; uploads run only through begin and run.
     */
    public Object execute() throws ClientException
    {
        throw new ClientException("Not implemented");
    }


	public String getUploadurl() {
		return uploadurl;
	}

	public void setUploadurl(String uploadurl) {
		this.uploadurl = uploadurl;
	}
}
