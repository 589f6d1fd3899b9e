/*
 * Base for the HTTP transfer classes. `init` sets up the client from `HttpClientFactory` with the
 * character set and user agent. `getEncoding` lets the applet's encoding override the inherited
 * one. The CRC helpers send a local CRC32 to the server in a HEAD request and read back its
 * `X-CRC` answer. Subclasses supply the direction label and the `execute`, `begin` and `cancel`
 * behaviour, and the direction label travels with each CRC check.
 */
package seltavio.eft.jclient.http;

import seltavio.eft.jclient.EFTApplet;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener.CRCStatusType;
import jfileupload.transfer.client.http.HTTPTransfer;
import jfileupload.transfer.client.http.HttpClientFactory;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for all transfer method
 *
 */
public abstract class EFTHTTPTransfer extends HTTPTransfer {
	private static final Log log = LogFactory.getLog(EFTHTTPTransfer.class);
	
	static final String _TRANSFERDIR_UPLOAD = "UPLOAD";
	static final String _TRANSFERDIR_DOWNLOAD = "DOWNLOAD";
	static final String _TRANSFERDIR_UNKNOWN = "UNKNOWN";
	
	public EFTHTTPTransfer() {
		super();
		
		log.info("AHC HTTP");
	}

	/**
	 * The element-charset parameter is set only when an encoding is known. The user agent is set
	 * on every call, and proxy authentication is reset to null.
	 */
	public void init() throws ClientException {	
		super.init();
		HttpClient httpClient = HttpClientFactory.getInstance().getClient();
		if (getEncoding() != null)
			httpClient.getParams().setParameter("http.protocol.element-charset", getEncoding());
		httpClient.getParams().setParameter("http.useragent", "SeltaVio-EFTApplet");
		
		setProxyAuthentication(null);
	}

	/**
	 * A non-null applet-wide encoding wins; only a null one falls back to the inherited setting.
	 */
	public String getEncoding() {
		String encoding = EFTApplet.getEncoding();
		if (encoding == null)
			return super.getEncoding();
		else
			return encoding;
	}


	public String getDirectionString() {
		return _TRANSFERDIR_UNKNOWN;
	}
	
	/**
	 * An exception while checksumming is logged rather than thrown, so the caller always gets a
	 * `CRC32` object back and cannot tell that the failure happened.
	 */
	public CRC32 getCRC(File handle, long offset) {
	    CRC32 crc = new CRC32();
	    try{
	    	computeChecksum(handle, offset, crc);
	    }catch(Exception e){
	    	log.error(e);
	    }
	    return crc;
	}
	
	/**
	 * Checksums the whole file (offset -1) and hands the value to the server-side comparison
	 * below.
	 */
	public  CRCStatusType checkCRC (String pathTobeChecked, String remoteTarget){
		// A local file that cannot be read leaves the CRC unattainable.
		CRC32 crc = new CRC32();
		try{
			computeChecksum(new File(pathTobeChecked), -1, crc);
		}catch(IOException e){
			log.error(e);
			return CRCStatusType.CRC_STATUS_UNATTAINABLE;
		}
		return checkCRC(crc.getValue(), remoteTarget );		
	}
	
	/**
	 * The status starts as UNATTAINABLE and stays so on any `HttpException` or `IOException`,
	 * since both are only logged.
	 */
	public CRCStatusType checkCRC(long crcToBeChecked, String remoteTarget) {
		
		CRCStatusType crcStatus = CRCStatusType.CRC_STATUS_UNATTAINABLE;
		
		HttpMethod httpMethod = new HeadMethod(remoteTarget);
		// The server receives the CRC as uppercase hex, for example 255 becomes "FF", and the
		// reply is parsed back with radix 16.
		httpMethod.addRequestHeader("X-CRC", Long.toHexString(crcToBeChecked).toUpperCase());
		httpMethod.addRequestHeader("X-DIRECTION", getDirectionString().toUpperCase());

		HttpClient httpClient = getClient();
						
		try {			
			Cookie[] initCookies = httpClient.getState().getCookies();
					
			log.debug("-------- Cookies Dump : Begin --------------");
			if (initCookies != null)
				for (int i = 0; i < initCookies.length; i++) {
					Cookie  actualCookie = initCookies[i];					
					log.info(
							actualCookie.getName() + "=***" +
							" path=" +  actualCookie.getPath() + " domain=" +  actualCookie.getDomain() +
							" isSecure=" +  actualCookie.getSecure() + " expire=" + actualCookie.getExpiryDate());
				}
			log.debug("-------- Cookies Dump : End   --------------");
			
			int code = httpClient.executeMethod(httpMethod);
			
			// A status other than 200 or 204 is only logged here; the 404 and 403 cases below
			// still decide the result.
			if ((code != HttpStatus.SC_OK) && (code != HttpStatus.SC_NO_CONTENT)) {					
				log.error(httpMethod.getStatusLine().toString(), new ClientException("CANNOTGETINFO"));				
			}
			
			// A 404 whose `EftHttpError` header is exactly "IOR_RESTRICTED" reports a locked file;
			// any other 404 is unattainable.
			if (httpMethod.getStatusCode() == HttpStatus.SC_NOT_FOUND){
				Header errHdr = httpMethod.getResponseHeader("EftHttpError");				
				if(errHdr!= null && errHdr.getValue().equals("IOR_RESTRICTED")){
					//file which is or had another file locked to write operation
					crcStatus = CRCStatusType.CRC_STATUS_FILELOCKED;
					return crcStatus;
				}
				crcStatus = CRCStatusType.CRC_STATUS_UNATTAINABLE;
				return crcStatus;			
			}
			
			// A 403 with "Access+Denied" counts as unattainable; any other 403 counts as a failed
			// check.
			if (httpMethod.getStatusCode() == HttpStatus.SC_FORBIDDEN){
				Header errHdr = httpMethod.getResponseHeader("EftHttpError");				
				if(errHdr!= null && errHdr.getValue().equals("Access+Denied")){
					crcStatus = CRCStatusType.CRC_STATUS_UNATTAINABLE;											
				} else {
					crcStatus = CRCStatusType.CRC_STATUS_FAILED;
				}
				return crcStatus;			
			}
			
			
			// Once the header is present the result is FAILED unless the values match. An
			// unparsable value leaves `remoteCrc` at -1, which a CRC32 value (never negative)
			// cannot equal. A missing header keeps the result UNATTAINABLE.
			Header xcrc = httpMethod.getResponseHeader("X-CRC");
			if (xcrc != null) {
				crcStatus = CRCStatusType.CRC_STATUS_FAILED;
				String remoteCRC = xcrc.getValue();
				if (remoteCRC != null) {
					long remoteCrc = -1;
					try {
						remoteCrc = Long.parseLong(remoteCRC, 16);
					} catch (NumberFormatException e) {
						log.info("Cannot parse X-CRC : " + e.getMessage());
					}
					if (crcToBeChecked != remoteCrc) {
						log.info("CRC validation failed! Local CRC: " + crcToBeChecked + " ; Remote CRC: " + remoteCrc);
					}else{
						crcStatus = CRCStatusType.CRC_STATUS_SUCCESSFUL;
					}
				}
			} else {
				log.info("Cannot get X-CRC field");
			}
		} catch (HttpException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} finally {
			if (httpMethod != null)
				httpMethod.releaseConnection();
		}
		return crcStatus;
	}

	
	
	
	/**
	 * Returns -1 for a null or non-hex value; for example "1A" gives 26.
	 */
	public long getHexLong(String value) {
		long retval = -1;
		if (value != null) {
			try {
				retval = Long.parseLong(value, 16);
			} catch (NumberFormatException e) {
				log.debug("Cannot parse " + value, e);
			}
		}
		return retval;
	}

	public  abstract Object execute() throws ClientException;
	public abstract void begin();
	public abstract void cancel();

}
