package seltavio.eft.jclient.http.builtin;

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
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.http.builtin.GetMethod;
import jfileupload.transfer.client.http.builtin.Header;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads each source path on its own thread, started by begin, into the local path taken from
 * the first target entry. It can resume a partial local file by byte offset, optionally checked by
 * CRC, and reports progress and results to the transfer listeners.
 */
public class EFTDownload extends EFTHTTPTransfer implements Runnable
{
  private static final Log log = LogFactory.getLog(EFTDownload.class);

  private volatile boolean cancelled = false;

  private String localfolder = null;

  private InputStream in = null;

  /**
   * Initializes the transfer.
   */
  public void init() throws ClientException
  {
    super.init();
  }

  /**
   * @return String data direction string, "DOWNLOAD"
   */
  public String getDirectionString()
  {
    return "DOWNLOAD";
  }

  /*
   * (non-Javadoc)
   * 
   * @see jfileupload.transfer.client.core.Transfer#begin()
   */
  public void begin()
  {
    // the first target entry is the local file path
    List target = getTarget();

    if (target != null && target.size() > 0)
    {
      // With no target entry, localfolder stays null, and transfer then fails when it builds the
      // File.
      localfolder = (String) target.get(0);
    }

    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Run method for transferring the requested file(s) from the remote server.
   * Function contains notification management for transfer events and CRC
   * validation of downloaded files.
   */
  public void run()
  {
    // Reset here so a cancel from an earlier run does not stop this one.
    this.cancelled = false;

    List srcList = null;
    
    try
    {
      // set this up first so that any errors below are reported to the listeners
      srcList = getSource();
      
      // notify all listeners that transfer will commence momentarily
      Iterator listeners = getTransferListeners().iterator();
      
      while (listeners.hasNext())
      {
        TransferListener listener = (TransferListener) listeners.next();
        listener.transferTriggered(srcList, 0);
      }
    }
    catch (Exception e)
    {
      // If getSource threw, srcList is still null and nothing is downloaded. If a listener threw,
      // the list is already set and the download still goes ahead.
      log.debug(e);
      
      Iterator listeners = getTransferListeners().iterator();
      
      while (listeners.hasNext())
      {
        TransferListener listener = (TransferListener) listeners.next();
        listener.transferFailed(e instanceof ClientException ? (ClientException)e : new ClientException(e));
      }
        
      log.info("Download failed - Files requirements");
    }

    if (!this.cancelled && srcList != null && srcList.size() > 0)
    {
      try
      {
        Iterator downloads = srcList.iterator();
        
        // cancelled is checked between files; a cancel in the middle of a file is handled in the
        // read loop in transfer.
        while (downloads.hasNext() && !this.cancelled)
        {
          // Every source is written to the localfolder path, or into it under its own name when
          // it is a folder.
          transfer((String)downloads.next(), null);
        }
        
      	// transferDone is sent even when the loop stopped because of a cancel.
      	Iterator listeners = getTransferListeners().iterator();

        while (listeners.hasNext())
        {
          TransferListener listener = (TransferListener) listeners.next();
          listener.transferDone(srcList);
        }
        
      }
      catch (ClientException e)
      {
        failNotification(e);
      }
    }
  }

  /**
   * Helper function for notifying any listener that the transfer of a file has
   * failed for some reason.
   * 
   * @param e
   *        ClientException
   */
  public void failNotification(Exception e)
  {
    // Stays silent once cancelled, since a cancelled download normally ends in a short file and a
    // failure.
    if (!this.cancelled)
    {
      Iterator listeners = getTransferListeners().iterator();

      while (listeners.hasNext())
      {
        TransferListener listener = (TransferListener) listeners.next();

        if (e instanceof ClientException)
          listener.transferFailed((ClientException) e);
        else
          listener.transferFailed(new ClientException(e));
      }
      
      log.info("Download failed; " + getFileName());
    }
  }

  /**
   * Helper function to get the source filename being transferred.
   */
  public String getFileName()
  {
    // Returns the first allowed source file, or "" when there is none or the lookup fails.
    try
    {
      Iterator iter = getAllowedSourceFiles().iterator();

      if (!iter.hasNext())
      {
        return "";
      }
      else
      {
        File tempFile = (File) iter.next();

        return tempFile.toString();
      }
    }
    catch (ClientException e)
    {
      // return nothing if there is an error
      log.error(" ### getFileName() failed :" + e.toString() );
      return "";
    }
  }

  /**
   * transfer single file from given source path to local folder.
   * 
   * @param source
   *        String - The name of the source file
   * @param headers
   *        HashMap - Any headers which are required
   */
  protected void transfer(String source, HashMap headers) throws ClientException
  {
    Iterator listeners = getTransferListeners().iterator();

    while (listeners.hasNext())
    {
      TransferListener listener = (TransferListener) listeners.next();
      // Listeners get transferStarted twice per file; the second call carries the length from the
      // response, which is not known yet.
      listener.transferStarted(source, -1);
    }

    int status = -1;

    String sourcePath = source;

    try
    {
      sourcePath = URIUtil.encodePathQuery(sourcePath, this.getEncoding());
    }
    catch (URIException e1)
    {
      log.error(e1);
      throw new ClientException(e1);
    }

    authenticate();

    long startPos = -1;
    long contentLength = -1;
    long tempLength = 0;

    CRC32 crc = null;
    // A local folder as target takes each source under its own name.
    String FileName = localfolder;
    if (new File(FileName).isDirectory())
    {
      FileName = new File(FileName, source.substring(source.lastIndexOf('/') + 1)).getPath();
    }
    File lf = new File(FileName);

    // Resume is tried only when the setting is not "false" and the local file exists. Values other
    // than "xcrc" and "true" behave like "true": offset only, with no CRC check.
    if (getResume() != null && !getResume().equalsIgnoreCase("false") && lf.exists())
    {
      String crcMethod = null;

      HashMap preheaders = new HashMap();

      if (getResume().equalsIgnoreCase("xcrc"))
      {
        crcMethod = "xcrc";
        // For xcrc, the HEAD request carries a Range sized to the local file. The X-CRC in the
        // reply is then compared with a CRC of the whole local file.
        String sVal = "bytes=0-" + lf.length();
        preheaders.put("Range", sVal);
      }
      else if (getResume().equalsIgnoreCase("true"))
      {
        crcMethod = null;
      }

      Map remoteHeaders = headInfo(sourcePath, preheaders, false);

      String headerValue = (String) remoteHeaders.get("Content-Length");

      if (headerValue != null)
      {
        tempLength = getLong(headerValue);

        if (tempLength >= 0)
        {
          contentLength = tempLength;

          // A local file longer than the remote one leaves startPos at -1, so the whole file is
          // fetched again.
          if (contentLength >= lf.length())
          {
            startPos = lf.length();

            if (crcMethod != null)
            {
              headerValue = (String) remoteHeaders.get("X-CRC");

              if (headerValue != null && !headerValue.equals(""))
              {
                if (crcMethod.equalsIgnoreCase("xcrc"))
                {
                  long remoteCRCVal = getHexLong(headerValue);
                  crc = getCRC(lf, -1);

                  long actualCRCVal = crc.getValue();

                  log.info("CRC32 : Remote=" + remoteCRCVal + " Local=" + actualCRCVal + " ResumeOffset=" + startPos);

                  // On a mismatch the local bytes are not reused, and the download restarts from
                  // byte 0.
                  if (remoteCRCVal != actualCRCVal)
                  {
                    startPos = -1;
                    crc = null;
                  }
                  else
                  {
                    // Let's compare the file sizes because if they are the
                    // same, then there is no reason to waste time sending it
                    // again. (WTC Optimization)
                    if (contentLength == startPos)
                    {
                      String msg = "Skipping download for '" + source
                          + "' because it is the same size and CRC on both local and remote. (WTC Optimization)";
                      log.debug(msg);

                      listeners = getTransferListeners().iterator();

                      while (listeners.hasNext())
                      {
                        TransferListener listener = (TransferListener) listeners.next();
                        listener.transferCompleted(msg, TransferListener.CRCStatusType.CRC_STATUS_NULL);
                      }

                      log.info("Download completed");

                      // Returns before any GET, so the local file is left untouched and run still
                      // sends transferDone.
                      return;
                    }
                  }
                }
                else
                {
                  log.info("We are not doing XCRC checksum validation...");
                }

              }
            }
          }
        }
        else
        {
          contentLength = -1;
          startPos = -1;
        }
      }
      else
      {
        startPos = -1;
        // Any negative tempLength keeps the range checks below false, which forces a full
        // download.
        tempLength = -404;
      }
    }

    GetMethod httpGet = new GetMethod(sourcePath);
    String errorHeader = null;

    log.info("Download (GET) started : " + sourcePath);

    if (getCustomParameters() != null)
    {
      Iterator cit = getCustomParameters().keySet().iterator();

      while (cit.hasNext())
      {
        String key = (String) cit.next();

        String val = (String) getCustomParameters().get(key);

        log.debug(key + ":" + val);

        if (key.equalsIgnoreCase(ERRORHEADER))
        {
          // the value names the response header carrying the server error
          errorHeader = val;
        }
        else
          httpGet.setRequestHeader(key, val);
      }
    }

    if (headers != null)
    {
      Iterator hit = headers.keySet().iterator();

      while (hit.hasNext())
      {
        String key = (String) hit.next();

        String val = (String) headers.get(key);

        httpGet.setRequestHeader(key, val);
      }
    }
 
    // Asks for a gzip body; the response stream is then wrapped in the unzipping reader below.
    if(getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip")){
     httpGet.setRequestHeader("Accept-Encoding", "gzip");
    } 

    try
    {

      // A Range is sent only for a real offset, so an empty local file (startPos 0) gets a full
      // GET. Range ends are inclusive: a 4000-byte local file with 10000 remote bytes asks for
      // bytes=4000-9999.
      if (startPos > 0 && startPos < tempLength)
      {
        String rangeStr = "bytes=" + startPos + "-" + (tempLength - 1);
        httpGet.setRequestHeader("Range", rangeStr);
      }

      status = getClient().executeMethod(httpGet);

    }
    catch (IOException e)
    {
      log.error(e);
      httpGet.releaseConnection();
      throw new ClientException(e);
    }
    catch (Exception e)
    {
      log.error("transfer() Exception:"+e.toString());
      httpGet.releaseConnection();
      throw new ClientException(e);
    }

    // log the status code
    log.info("Status code = " + status);

    boolean isSupported = false;

    // Only 200 and 206 are accepted; every other status throws below.
    isSupported = ((status == HttpStatus.SC_OK) || (status == HttpStatus.SC_PARTIAL_CONTENT));
    // A server that ignores the Range sends the whole file, which then replaces the local one.
    if (status == HttpStatus.SC_OK)
    {
      startPos = -1;
    }

    if (!isSupported)
    {
      httpGet.releaseConnection();
      // A configured error header takes priority over the status-specific messages below.
      if (errorHeader != null)
      {
         Header errHdr = httpGet.getResponseHeader(errorHeader);
      	 if (errHdr!= null)
         {
           throw new ClientException("server error", errHdr.getValue());
         }
         else
         {
           throw new ClientException("server error", httpGet.getStatusLine().toString());
         }
      }
      else if ((status == HttpStatus.SC_PRECONDITION_FAILED) || (status == HttpStatus.SC_REQUEST_TOO_LONG))
      {
        // For 412 and 413 the EftHttpError header is appended. Without that header the message is
        // a fixed code, not the status line.
        String detailMsg = httpGet.getStatusLine().toString();
        Header hdr = httpGet.getResponseHeader("EftHttpError");

        if (hdr != null)
        {
          detailMsg = detailMsg + " =" + hdr.getValue();
        }
        else
        {
          detailMsg = "Unspecified_Download_Error";
        }
        throw new ClientException("server error", detailMsg);
      }
      else
        throw new ClientException("server error", httpGet.getStatusLine().toString());
    }

    String resmsg = httpGet.getStatusLine().toString();

    Header responseHeader = httpGet.getResponseHeader("Content-Length");

    // Stays -1 when Content-Length is missing or cannot be parsed.
    long filelength = -1;

    String rs = (responseHeader != null) ? responseHeader.getValue() : null;
    if (rs != null)
    {
      try
      {
        filelength = Long.parseLong(rs);
      }
      catch (NumberFormatException nfe)
      {
        log.debug(nfe);
        log.info("Cannot get Content-Length for " + sourcePath);
      }
      // For a ranged download the expected size is the full remote size, because the new bytes are
      // appended: 4000 local plus 6000 received gives 10000.
      if (startPos > 0 && startPos < tempLength)
        filelength = tempLength;
    }

    listeners = getTransferListeners().iterator();

    while (listeners.hasNext())
    {
      TransferListener listener = (TransferListener) listeners.next();
      listener.transferStarted(source, filelength);
    }

    RandomAccessFile raf = null;

    FileOutputStream fos = null;

    in = null;

    try
    {
      int len = -1;

      in = httpGet.getResponseBodyAsStream();

     	if(getZipOnFly()!=null && getZipOnFly().equalsIgnoreCase("gzip")){
	    in=new UNGZIPTriggeredInputStream(in, getTransferListeners());
     	}else {
      	
      	  in = new CRCTriggeredInputStream(in, getTransferListeners(), true);
     	}
     	
      byte[] buffer = new byte[BUFFERSIZE];
      len = -1;

      if (startPos > 0 && startPos < tempLength)
      {

        // crc is set after a matching xcrc check; a plain resume takes the CRC of the part on disk.
        // Seeding the stream with it makes the final CRC cover the existing prefix as well as the
        // new bytes.
        if (crc == null)
        {
          crc = getCRC(lf, startPos);
        }
        if (crc != null)
        {

          if (in instanceof CRCTriggeredInputStream){
           ((CRCTriggeredInputStream) in).setCRC(crc);
          }else if (in instanceof UNGZIPTriggeredInputStream){
           ((UNGZIPTriggeredInputStream)in).setCRC(crc);


          }
        }

        raf = new RandomAccessFile(FileName, "rw");
        // Writes after the bytes already on disk, and listeners are told those bytes count as
        // already read.
        raf.seek(startPos);

        listeners = getTransferListeners().iterator();

        while (listeners.hasNext())
        {
          TransferListener listener = (TransferListener) listeners.next();

          listener.dataRead(startPos);
        }
      }
      else
      {
        // FileOutputStream truncates any existing local file, so a full download starts from an
        // empty file.
        fos = new FileOutputStream(FileName);
      }

      while ((len = in.read(buffer)) > 0)
      {

        // The flag is checked after each read, so the chunk read when a cancel arrives is not
        // written.
        if (this.cancelled)
        {
          break;
        }

        if (fos != null)
        {
          fos.write(buffer, 0, len);
        }
        else
        {
          if (raf != null)
          {
            raf.write(buffer, 0, len);
          }
        }
      }

      if (fos != null)
      {
        fos.close();
      }
      else
      {
        if (raf != null)
        {
          raf.close();
        }
      }
      // Nulled so the finally block does not close the stream a second time.
      fos = null;

      // check that the whole file arrived
      File localFile = new File(FileName);

      // A cancelled or cut-short download fails here because the file is shorter than expected.
      // When filelength is -1 this check always fails. A gzip body's length is the compressed one,
      // so it is not compared; a cut gzip stream fails in its read instead.
      if (!(in instanceof UNGZIPTriggeredInputStream) && filelength != localFile.length())
      {
        throw new ClientException("Failed to read the entire file on download; possible early graceful close of socket(?)");
      }

    }
    catch (FileNotFoundException e)
    {
      log.error(e);
      throw new ClientException("Cannot access local folder", httpGet.getStatusLine().toString());
    }
    catch (IOException e)
    {
      // Network read errors also land here, with the same local-folder message.
      log.error(e);
      throw new ClientException("Cannot access local folder", httpGet.getStatusLine().toString());
    }
    finally
    {

      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (IOException e2)
      {
        // NOOP
      }

      try
      {
        if (fos != null)
          fos.close();
        else if (raf != null)
          raf.close();
      }
      catch (IOException e3)
      {
        log.error(e3);
      }

      // The connection is released last, after the stream and the file are closed, on every path.
      httpGet.releaseConnection();
    }

    // pass the CRC status back via the transferCompleted interface

    File doneFile = null;

    try
    {
      doneFile = new File(FileName);
    }
    catch (NullPointerException e)
    {
      log.error(e);
    }

    // if CRC required, let's start the CRC-32 checking logic
    if (EFTApplet.isCRCRequired() && doneFile != null && doneFile.exists() && doneFile.length() > 0)
    {
      
      long CRC = -1;
      
      // The wrapper kept in the field still holds its running CRC after close.
      if ((in != null) && (in instanceof CRCTriggeredInputStream))
        CRC = ((CRCTriggeredInputStream) in).getCRC().getValue();
    	else  if ((in != null) && (in instanceof UNGZIPTriggeredInputStream))
            CRC = ((UNGZIPTriggeredInputStream) in).getCRC().getValue();
      TransferListener.CRCStatusType crcStatus = TransferListener.CRCStatusType.CRC_STATUS_NULL;

      if (CRC != -1)
      {
        crcStatus = checkCRC(CRC, sourcePath);
      }
      else
      {
        crcStatus = checkCRC(FileName, sourcePath);
      }


      listeners = getTransferListeners().iterator();

      while (listeners.hasNext())
      {
        TransferListener listener = (TransferListener) listeners.next();
        listener.transferCompleted(resmsg, crcStatus);
      }
    }
    else
    {
      // Without CRC checking, or for an empty or missing file, completion is reported with no
      // message and CRC_STATUS_NULL.
      listeners = getTransferListeners().iterator();

      while (listeners.hasNext())
      {
        TransferListener listener = (TransferListener) listeners.next();
        listener.transferCompleted(null, TransferListener.CRCStatusType.CRC_STATUS_NULL);
      }
    }

    log.info("Download completed");
  }

  public void cancel()
  {
    try
    {
      // The flag is set before the pause, so a read that returns during the 500 ms leaves the loop
      // through the flag rather than through the stream closing under it.
      this.cancelled = true;
      InputStream stream = in;

      if (stream != null)
      {
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException ie)
        {
          // NOOP
        }
        stream.close();
      }
    }
    catch (IOException e1)
    {
      log.debug(e1);
    }
    
    // transferCancelled is sent even when no download was running.
    Iterator listeners = getTransferListeners().iterator();

    while (listeners.hasNext())
    {
      TransferListener listener = (TransferListener) listeners.next();
      listener.transferCancelled();
    }
    
    log.info("Download cancelled");
  }

  public Object execute() throws ClientException
  {
    throw new ClientException("Not implemented");
  }
}
