package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.core.CRCTriggeredInputStream;
import seltavio.eft.jclient.core.UNGZIPTriggeredInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads the source file(s) over HTTP into the local target, with optional
 * resume (plain or X-CRC checked), gzip on the fly and CRC verification.
 */
public class EFTDownload  extends EFTHTTPTransfer implements Runnable {
	
	private static final Log log = LogFactory.getLog(EFTDownload.class);
	
	private volatile boolean cancelled = false;
	
	private String localfolder = null;  
	private InputStream mInputStrm = null;
	// Either a FileOutputStream or a RandomAccessFile
	private Object mFout = null; 
	
	private GetMethod mHttpMethod   = null;
	private Timer downloadTimer;
	private DownloadTimeoutTask dlTimeoutTask   = null;
	private boolean bFirstTime = true;          // First download we give it more time to start
    public static final int DOWNLOAD_TO_SECS 	= 8;
    
    
	public EFTDownload() {
		super();
	}

	@Override
	public void init() throws ClientException{
		super.init();
		downloadTimer = new Timer(true);
	}



	@Override
	public String getDirectionString() {
		return _TRANSFERDIR_DOWNLOAD;
	}

	public void begin() {		
		List<?> listLocalTarget = getTarget();
		if (listLocalTarget != null) {
			if (listLocalTarget.size() > 0) {
				localfolder = (String) listLocalTarget.get(0);
			}
		}
		
		// launch thread that does the download
		mDownloadThread = new Thread(this);
		mDownloadThread.start();
	}


	public void run() {
		// The flag is cleared on each run, so a cancel from an earlier run does not stop this one.
		cancelled = false;
		
		
		List<String> sources = null;
		try {
			sources = getSource();
			
			for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
				TransferListener tl = iter.next(); 				
				tl.transferTriggered(sources, 0);
				
			}
			
		} catch (Exception e) {
			log.debug(e);
			for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
				TransferListener tl = iter.next();
				tl.transferFailed(e instanceof ClientException ? (ClientException)e : new ClientException(e));
			}
			log.info("Download failed - Files requirements");
		}
		if (!cancelled && sources != null && sources.size() > 0) {
			try {
				// Files are fetched in order, and cancel stops the loop between files. A
				// ClientException from any file aborts the remaining files and skips transferDone.
				for (Iterator<String> it = sources.iterator(); it.hasNext() && !cancelled;) {
					String source = it.next();
					transfer(source, null);
				}
				for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
					TransferListener tl = iter.next();
					tl.transferDone(sources);
				}
			} catch (ClientException e) {
				failNotification(e);
			}
		}	
		
	}
	
	public void failNotification(Exception e){
		// Failures after a cancel are not reported. Closing the stream in cancel() makes the
		// pending read fail, and that failure would otherwise reach the listeners.
		if(!cancelled) {
			for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
				TransferListener tl = iter.next();
				if(e instanceof ClientException) {
					tl.transferFailed((ClientException)e);
				} else {
					tl.transferFailed(new ClientException(e));
				}
			}
			log.info("Download failed; "+ getFileName());
		}
	}
	
	/**
	 * Returns the first allowed source file. It returns "" when that list is empty or cannot be
	 * obtained.
	 */
	public String getFileName(){
		File file = null;
		String name = "";
		try{
			Iterator<File> it = getAllowedSourceFiles().iterator();
			while (it.hasNext()) {
				file = it.next();
				return file.toString();
			}
			return name;
		}catch(ClientException e){
			log.error(" ### getFileName() failed :" + e.toString());
			return name;
		}
	}
	
	protected void transfer(String source, HashMap<String, String> headersMap) throws  ClientException {
		
		// The wait allowed between reads, in milliseconds. It is 8000 for the first transfer()
		// call on this instance and 3000 for every later call, including later files in the same
		// run.
		int timeout = 3000;
		if( bFirstTime ) {
			timeout = 8000;
			bFirstTime = false;
		}
			
		GetMethod httpMethod = null;
		String encodedSource = null;
		int code = -1;

		File localHandle = null;					// Handle for the local file
		CRC32 crc = null;
		long resumeOffset = -1;
		long contentLength = -1;
		


		try {
			encodedSource = URIUtil.encodePathQuery(source, getEncoding());
		} catch (URIException e) {
			log.error(e);
			throw new ClientException(e);
		}
		
		super.authenticate();
		
		// Detect Resume
		
		// A local folder as target takes each source under its own name.
		String targetFile = this.localfolder;
		if (new File(targetFile).isDirectory()) {
			targetFile = new File(targetFile, source.substring(source.lastIndexOf('/') + 1)).getPath();
		}
		localHandle = new File(targetFile);
		// A null or "false" resume setting disables resume. "xcrc" resumes only after the local
		// CRC matches the server's X-CRC. "true" resumes on length alone.
		if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
			
			// If we are looking for resume (xcrc or true )
			// check if the local file exists
			if(localHandle.exists() ) {
				//we already have the local file ..check X-CRC
				String detectResume = null;	
				HashMap<String,String> actualheaders = new HashMap<String, String>();
				
				if (getResume().equalsIgnoreCase("xcrc")) {
					detectResume = "xcrc";
					// Asks for the local length as the range end. A 100-byte local file gives
					// "bytes=0-100".
					actualheaders.put("Range", "bytes=0-" + localHandle.length());
				} else if (getResume().equalsIgnoreCase("true")) {
					detectResume = null;
				}
								
				Map<?, ?> info = headInfo(encodedSource, actualheaders, false);
				String contentLengthRemote = (String) info.get("Content-Length");
				if( contentLengthRemote != null ) {
					contentLength = getLong(contentLengthRemote);
					
					if( contentLength >= 0 ) {
						// See if local file is <= remote file
						if( contentLength >= localHandle.length() ) {
							resumeOffset = localHandle.length();
						
							// Check CRC
								if (detectResume != null ) {
									String xcrc = (String) info.get("X-CRC");
									
									if ((xcrc != null ) && xcrc.equals("")==false) {
									
										// if we detect a resume, we must check the XCRC validation
										if (detectResume.equalsIgnoreCase("xcrc")) {
											long remoteCRC = getHexLong(xcrc);
											// Compute the CRC of the local file						
											crc = getCRC(localHandle, -1);
											long crcLocal = crc.getValue();
											log.info("CRC32 : Remote=" + remoteCRC + " Local=" + crcLocal + " ResumeOffset=" +resumeOffset);
											// A CRC mismatch discards the local prefix, and the
											// GET below fetches the whole file again.
											if( remoteCRC != crcLocal ) {
												// CRC validation failed
												crc = null;
												resumeOffset = -1;									
											} else {
												// Same size and same CRC means there is nothing to
												// fetch. No GET is sent, and completion is reported
												// with a null CRC status.
												if( contentLength == resumeOffset ) {
													String msg = "Skipping download for '" + source + "' because it is the same size and CRC on both local and remote. (WTC Optimization)";													
													log.debug(msg);
													for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
														TransferListener tl = iter.next();
														// Send "Transfer Completed" notification
														tl.transferCompleted(msg, TransferListener.CRCStatusType.CRC_STATUS_NULL);														
													}
													log.info("Download completed");
													return;
												}
											}
										} else {
											log.info("We are not doing XCRC checksum validation...");
										}	
									
								} 			
							}
		
						} // if( contentLength >= localHandle.length() ) 
						
					} // if( contentLength >= 0 )

				} // if( contentLengthRemote != null )
				else {
					// Without a remote Content-Length, resumeOffset stays -1, so the GET below
					// downloads the whole file.
					contentLength = HttpStatus.SC_NOT_FOUND;
				}				
			}	// if(localHandle.exists())
			
		} // Check for Resume
				
		// Kept in a field so cleanUp() can release this connection.
		mHttpMethod = httpMethod = new GetMethod(encodedSource);
		log.info("Download (GET) started : " + encodedSource);
		
		String errorHeader = null;
		
		if (getCustomParameters() != null) {
			for (Iterator<String> it = getCustomParameters().keySet().iterator(); it.hasNext();) {
				String param = it.next();
				String value = (String) getCustomParameters().get(param);
				log.debug(param + ":" + value);
				// The ERRORHEADER parameter is not sent to the server. It names the response
				// header whose value becomes the error text on a failed status.
				if(param.equalsIgnoreCase(ERRORHEADER)) {
					errorHeader = value;
				} else {
					httpMethod.setRequestHeader(param, value);
				}
			}
		}

		if (headersMap != null ) {
			// this a custom header, it cannot be coming from the CustomParameters, but we may need it.
			for (Iterator<String> ius = headersMap.keySet().iterator(); ius.hasNext();) {
				String field = ius.next();
				String value = headersMap.get(field);
				httpMethod.setRequestHeader(field, value);				
			}
		}
		
		if ((getZipOnFly() != null) && (getZipOnFly().equalsIgnoreCase("gzip"))) {
			httpMethod.setRequestHeader("Accept-Encoding", "gzip");
		}

		
		try {
			// Ranges are inclusive, so resuming a 1000-byte file that has 400 bytes locally asks
			// for "bytes=400-999". An offset of 0, or one equal to the remote length, sends a
			// plain GET for the whole file.
			if (resumeOffset > 0 && resumeOffset < contentLength) {
				httpMethod.setRequestHeader("Range", "bytes=" + resumeOffset + "-" + (contentLength-1));
			}
			
			code = getClient().executeMethod(httpMethod);
		} 
		catch (HttpException e) {
			log.error(e);
			throw new ClientException(e);
		} 
		catch (IOException e) {
			log.error(e);
			throw new ClientException(e);
		}
		catch (Exception e) {
			log.error("transfer() Exception:" + e.toString());			
			throw new ClientException(e);
		}

		
		log.info("Status code = " + code);
		
		if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
			httpMethod.releaseConnection();
			// A configured error header takes precedence over the 412/413 handling below.
			if(errorHeader != null){
				Header hdr = httpMethod.getResponseHeader(errorHeader);
				if(hdr != null){
					throw new ClientException("server error", hdr.getValue());	
				} else{
					throw new ClientException("server error", httpMethod.getStatusLine().toString());	
				}								
			}
			else if( code == HttpStatus.SC_PRECONDITION_FAILED || code == HttpStatus.SC_REQUEST_TOO_LONG ) {
				// The server may give the reason in the "EftHttpError" header
				
				String initErrString = httpMethod.getStatusLine().toString();
				String eftErrString = "Unspecified_Download_Error";
				
				Header hdr = httpMethod.getResponseHeader("EftHttpError");
				if(hdr != null){ 					
					eftErrString = initErrString + " =" + hdr.getValue();
				}

				throw new ClientException("server error", eftErrString);	
			}
			else {
				throw new ClientException("server error", httpMethod.getStatusLine().toString());
			}
		}  
		
		// Request returned OK 200 or Partial OK 206	
		// A server that ignores the Range sends the whole file, which then replaces the local one.
		if (code == HttpStatus.SC_OK) {
			resumeOffset = -1;
		}
		
		String trInfo = httpMethod.getStatusLine().toString();
		
		// inform listener that transfer starts
		long transferLength = -1;
		Header contentLengthHeader = httpMethod.getResponseHeader("Content-Length");
		String contentLengthHeaderString = contentLengthHeader != null ? contentLengthHeader.getValue() : null;
		
		if (contentLengthHeaderString != null){
			try{
				transferLength = Long.parseLong(contentLengthHeaderString); // size of this response, partial when resuming
			}
			catch (NumberFormatException e)
			{
				log.debug(e);
				log.info("Cannot get Content-Length for " + encodedSource);
			} 
			// Listeners are told the full remote size, not the partial body size. For example, a
			// 600-byte body resuming a 1000-byte file reports 1000, and dataRead(resumeOffset)
			// below supplies the 400 already present.
			if (resumeOffset > 0 && resumeOffset < contentLength) {
				transferLength = contentLength;
			}
		}
		for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
			TransferListener tl = iter.next(); 
			
			// inform listener
			tl.transferStarted(source, transferLength);
		}
		
		mInputStrm = null;
		
		try {
			mInputStrm = httpMethod.getResponseBodyAsStream();			
			
			if ((getZipOnFly() != null) && (getZipOnFly().equalsIgnoreCase("gzip")))		{
				mInputStrm = new UNGZIPTriggeredInputStream(mInputStrm, getTransferListeners());
			} else {
				mInputStrm = new CRCTriggeredInputStream(mInputStrm, getTransferListeners(), true);
			}			
		
			
			byte b[] = new byte[BUFFERSIZE];
			int  n = -1;

			// An offset means an outstanding file, or resume...

			if( resumeOffset > 0 && resumeOffset < contentLength ) {
				// Set the CRC that started the resume.
				if( crc != null ) {
					if (mInputStrm instanceof CRCTriggeredInputStream ) {
						((CRCTriggeredInputStream)mInputStrm).setCRC(crc);
					}
					else if (mInputStrm instanceof UNGZIPTriggeredInputStream) {
						((UNGZIPTriggeredInputStream)mInputStrm).setCRC(crc);
					}
				}
				// Opening with "rw" keeps the bytes already on disk, and the seek appends after
				// them. The FileOutputStream below truncates the target and starts from byte 0.
				mFout = new RandomAccessFile(targetFile, "rw");
				((RandomAccessFile)mFout).seek( resumeOffset );
								
				for (Iterator<TransferListener> itr = getTransferListeners().iterator(); itr.hasNext(); ) {
					TransferListener tl = itr.next(); 
					tl.dataRead(resumeOffset);	
				}
			} else {
				mFout = new FileOutputStream(targetFile);
			}
			
			// Arm the read timeout
			dlTimeoutTask = new DownloadTimeoutTask(this);
			// The task is armed before the first read and re-armed after every read that returns
			// data. If nothing arrives within the timeout, processDownloadTimeout runs on the
			// timer thread.
			downloadTimer.schedule(dlTimeoutTask, timeout);

			// The loop stops on end of stream, on a read that returns no bytes, or once cancel()
			// has set the flag.
			while ((n = mInputStrm.read(b)) > 0 && !cancelled) {
				if( mFout instanceof FileOutputStream ) {
					((FileOutputStream)mFout).write(b, 0, n);
				} else if( mFout instanceof RandomAccessFile ) {
					((RandomAccessFile)mFout).write(b, 0, n);
				}
				
				// Reset timeout on read 
				if( dlTimeoutTask != null ) {
					dlTimeoutTask.cancel();
					dlTimeoutTask = null;
				}
				dlTimeoutTask = new DownloadTimeoutTask(this);
				downloadTimer.schedule(dlTimeoutTask, timeout);					
			} // while
			
			// safely destroy timer task.
			if( dlTimeoutTask != null ) {
				dlTimeoutTask.cancel();
				dlTimeoutTask = null;
			}
			
		    if( mFout instanceof FileOutputStream )
		    	((FileOutputStream)mFout).close();
		    else if(mFout instanceof RandomAccessFile)
		    	((RandomAccessFile)mFout).close();		    
		    mFout = null;
			// When no usable Content-Length came back, transferLength is still -1, so this length
			// check throws. When resuming, the whole remote length is compared against the whole
			// local file. A gzip body's length is the compressed one, so it is not compared; a cut
			// gzip stream fails in its read instead.
			if (!(mInputStrm instanceof UNGZIPTriggeredInputStream) && transferLength != new File(targetFile).length()){
				throw new ClientException("Failed to read the entire file on download; possible early graceful close of socket(?)");
			}
		}
		catch (FileNotFoundException e) {
			log.error(e);
			throw new ClientException("Cannot access local folder", httpMethod.getStatusLine().toString());
		}
		catch (IOException e) {
			log.error(e);
			throw new ClientException("Cannot access local folder", httpMethod.getStatusLine().toString());
		}
		finally {
			// This always runs, even when the copy fails or times out. It closes both streams and
			// releases the connection, which also nulls mInputStrm.
			cleanUp();
		}
		
		// The CRC is only verified when the applet requires it and the downloaded file is
		// non-empty. Otherwise completion carries a null CRC status.
		boolean needCRC = EFTApplet.isCRCRequired();
		File file = null;
		try {
			file = new File(targetFile);		
		} catch (NullPointerException npe){
			log.error(npe);
		}
		
		if ((needCRC ) && (file != null) && (file.exists() && file.length() > 0)) {
			long remoteCRC = -1;
			if (mInputStrm != null) {
				
				if( mInputStrm instanceof CRCTriggeredInputStream)
					remoteCRC = ((CRCTriggeredInputStream)mInputStrm).getCRC().getValue();
				else if( mInputStrm instanceof UNGZIPTriggeredInputStream)
					remoteCRC = ((UNGZIPTriggeredInputStream)mInputStrm).getCRC().getValue();
				
			}			
			// either verify the CRC with the server's
			// - or verify the CRc with the local file
			
			TransferListener.CRCStatusType result = TransferListener.CRCStatusType.CRC_STATUS_NULL;

			if (remoteCRC != -1) {
				// verify with server
				result = checkCRC(remoteCRC, encodedSource);
			} else {
				// verify with local file
				result = checkCRC(targetFile, encodedSource);
			}
			for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
				TransferListener tl = iter.next();
				// inform listener
				tl.transferCompleted(trInfo, result);				
			}
		} 
		else {
			// just send a null crc status
			for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
				TransferListener tl = iter.next();
				// inform listener
				tl.transferCompleted(null, TransferListener.CRCStatusType.CRC_STATUS_NULL);				
			}
		}	
			
		log.info("Download completed");
	}

	private void cleanUp() {
		try {
			if (mInputStrm != null) {
				mInputStrm.close();
				mInputStrm = null;
			}
		} catch (IOException e) {
		}
		try {
			if (mFout != null) {
				if( mFout instanceof FileOutputStream ) {
					((FileOutputStream)mFout).close();
				} else if(mFout instanceof RandomAccessFile) {
			    	((RandomAccessFile)mFout).close();		    
				}
				mFout = null;
			}
		} catch (IOException e) {
			log.error(e);
		}
		mHttpMethod.releaseConnection();
		mHttpMethod = null;
	}

	class DownloadTimeoutTask extends TimerTask {
		
		EFTDownload mDwnld = null;
		
		public DownloadTimeoutTask(EFTDownload d) {
			super();
			mDwnld = d;
		}
		
		public void run() {
			mDwnld.processDownloadTimeout();
		}
	}

	/**
	 * Processes download TimeOut task.
	 */
	public void processDownloadTimeout() {
		if( dlTimeoutTask != null ) {
			dlTimeoutTask.cancel();
			dlTimeoutTask = null;
		}
		
		ClientException ce = new ClientException("server error", "Timed out");		
		
		log.error( " processDownloadTimeout() Timed out on download");
		
		try{
			// Aborting the GET closes its connection, which ends a read that an interrupt cannot.
			// The flag keeps the failure of that read from being reported besides the timeout.
			cancelled = true;
			GetMethod method = mHttpMethod;
			if (method != null) {
				method.abort();
			}
			Thread thread = new Thread(interruptor);
			thread.start();
			thread.join(1000);
			// Gives the blocked download thread up to 1 s to leave its read before the failure is
			// reported.
			mDownloadThread.join(1000);
		}catch(Exception e){
			;
		}
		cancelled = false;
		
		failNotification(ce);
	}

	Thread interruptor = new Thread() {
		public void run() {
			mDownloadThread.interrupt();
		}
	};
	public Thread mDownloadThread;
	
	/**
	 * The flag is set first so the read loop and failNotification both see it. Closing the stream
	 * unblocks a pending read, and the IOException that follows is then not reported as a failure.
	 */
	public void cancel() {
		try {
			cancelled = true;
			InputStream in = mInputStrm;
			if (in != null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				// The download thread clears the field in its cleanUp().
				in.close();
			}
		} catch (IOException e) {
			log.debug(e);
		}
		// inform listeners of the cancellation
		for (Iterator<TransferListener> iter = getTransferListeners().iterator(); iter.hasNext();) {
			TransferListener tl = iter.next();
			tl.transferCancelled();
		}
		
		log.info("Download cancelled");
		
		
	}

	/**
	 * Downloads run through begin() and run() on their own thread; this entry point always throws.
	 */
	@Override
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

}
