/*
 * Tracks the progress and outcome of one transfer or compression run by registering itself, in the
 * constructor, as both transfer and compress listener on a TransferController and turning each
 * callback into a numeric status code, byte counts, a start time and an extended message. Failure
 * callbacks and required-CRC mismatches raise a consecutive-failure counter that any data read
 * resets. mustRequeueTransfer compares that counter with the applet's auto-requeue count to decide
 * whether to retry, and sets the status back to WAITING when it does. toString runs that check
 * first and then packs the state into a pipe-separated line.
 */
package seltavio.eft.jclient.core;

import seltavio.eft.jclient.EFTApplet;
import seltavio.eft.jclient.http.EFTDownload;
import seltavio.eft.jclient.http.EFTUpload;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.CompressListener;
import jfileupload.transfer.client.core.TransferController;
import jfileupload.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferStatus implements TransferListener, CompressListener {
	/**
	 * Status codes stored in status and written as the first field of toString; transferFailed
	 * picks most of the error codes by matching text in the exception's extended message.
	 */
	public static final int UNKNOWN = -1;

	public static final int WAITING = 0;

	public static final int COMPLETED = 1;

	public static final int CANCELLED = 2;

	public static final int FAILED = 3;

	public static final int UPLOADING = 4;

	public static final int DOWNLOADING = 5;

	public static final int CRCFAILED = 6;

	public static final int CRCUNATTAINABLE = 7;

	public static final int PENDING = 8;

	public static final int COMPRESSING = 9;

	public static final int TOOLONGPATH = 10;

	public static final int SOCKET_IO = 11;

	public static final int QUOTA_REACHED = 12;

	public static final int CRCFILELOCKED = 13;

	public static final int ACCESS_DENIED = 14;

	public static final int UPLOAD_XFER_LIMIT_EXCEEDED = 15;

	public static final int DOWNLOAD_XFER_LIMIT_EXCEEDED = 16;

	public static final int MAX_UPLOADS_EXCEEDED = 17;

	public static final int MAX_DOWNLOADS_EXCEEDED = 18;

	public static final int UNSPECIFIED_ERROR = 19;

	public static final int TIMED_OUT = 39;


	/**
	 * Direction values: transferTriggered compares its type argument with UPLOAD_VAL, and
	 * getXferDirNum reports one of the two.
	 */
	public static final int UPLOAD_VAL = 1;

	public static final int DOWNLOAD_VAL = 2;

	private long bytesTransferred = 0;
	private long size = 0;

	/**
	 * Start time in milliseconds while a run is active, set by transferStarted and
	 * compressStarted; -1 marks a finished, cancelled or failed run and stops
	 * getElapsedTimeInMilliseconds from recomputing elapsed.
	 */
	private long time = -1;

	/**
	 * Last elapsed value computed; set to 0 at each start and otherwise refreshed only inside
	 * getElapsedTimeInMilliseconds.
	 */
	private long elapsed = -1;
	private int status = WAITING;
	private String extendedStatus = null;

	/**
	 * Starts as an upload; only transferTriggered can switch it to download, and nothing here
	 * switches it back.
	 */
	private boolean isUpload = true;

	private TransferController controller = null;

	// the Log members used for logging events
	private static final Log log = LogFactory.getLog(TransferStatus.class);

	/**
	 * Stays "unknown" until mustRequeueTransfer sees a failure with auto-requeue enabled and the
	 * controller is one of the four upload or download classes it checks.
	 */
	private String sFileName = "unknown";

	/**
	 * dataRead clears it on any positive read, so it counts failures since bytes last arrived, not
	 * failures overall.
	 */
	private int nFailureCount = 0; // Number of consecutive failures

	/**
	 * Registers this object with the controller at construction, before begin can be called, so
	 * the controller's callbacks reach this status from the first event.
	 */
	public TransferStatus(TransferController tc) {

		controller = tc;
		controller.addTransferListener(this);
		controller.addCompressListener(this);
		bytesTransferred = 0;
		size = 0;
		time = -1;
		elapsed = -1;
		status = WAITING;
		extendedStatus = null;
	}

	public TransferController getController() {
		return controller;
	}

	// -----------------------------------------------------------------------
	/**
	 * start the controller and mark the operation as pending
	 *
     */

	public void begin() {
		// Pending first: a controller that fails at once reports FAILED before begin returns.
		status = PENDING;
		controller.begin();
	}

	// -----------------------------------------------------------------------
	/**
	 * get number of bytes transferred
	 *
	 * @return
     */
	public long getBytesTransferred() {
		return bytesTransferred;
	}

	// -----------------------------------------------------------------------
	/**
	 * set the operation status
	 *
     */
	public void setStatus( int status ) {
		this.status = status;
	}

	// -----------------------------------------------------------------------
	/**
	 * get the size of the operation
	 *
	 * @return
     */
	public long getSize() {
		return size;
	}

	// -----------------------------------------------------------------------
	/**
	 * get the elapsed time in milliseconds
	 *
	 * @return
     */
	public long getElapsedTimeInMilliseconds() {
		// time is positive only between a start callback and the next completion, cancel or
		// failure. After that, the value from the last call made while running is returned, or 0
		// if there was none, and -1 before any start.
		if ( time > 0 ) {
			elapsed = System.currentTimeMillis() - time;
		}
		return elapsed;
	}

	// -----------------------------------------------------------------------
	/**
	 * get the transferred percentage of the total size
	 *
	 * @return
     */
	public int getRate() {
		// Percent done, e.g. 512 of 2048 bytes gives 25. With size 0 and nothing read, 0/0 is NaN
		// and Math.round returns 0.
		int rate = Math.round( bytesTransferred * 100.0F / size );
		return rate;
	}

	// -----------------------------------------------------------------------
	/**
	 * get the operation status
	 *
	 * @return
     */
	public int getStatus() {
		return status;
	}

	// -----------------------------------------------------------------------
	/**
	 * get the extended operation status
	 *
	 * @return
     */
	public String getExtendedStatus() {
		return extendedStatus;
	}

	/**
	 * Any type other than UPLOAD_VAL marks the transfer as a download; fileList is not used.
	 */
	public void transferTriggered( List fileList , int type ) {
		if ( type != UPLOAD_VAL ) {
			isUpload = false;
		}
	}

	public void transferStarted( Object files , long totalsize ) {
		if ( isUpload ) {
			status = UPLOADING;
			size = totalsize;
		}
		else {
			status = DOWNLOADING;
			// For a download, the total is taken only while no bytes have been counted, so a
			// restart after data was read keeps the first size; uploads always take the new total.
			if ( bytesTransferred == 0 ) {
				size = totalsize;
			}
		}
		time = System.currentTimeMillis();
		elapsed = 0;
	}

	/**
	 * Zero and negative counts are ignored; a positive read both adds to the total and clears the
	 * failure streak.
	 */
	public void dataRead( long readBytes ) {
		if ( readBytes > 0 ) {
			nFailureCount = 0;		// Reset as we've got some data
			bytesTransferred += readBytes;
		}
	}

	public void transferCancelled() {
		status = CANCELLED;
		time = -1;
	}

	/**
	 * A null or successful CRC both give COMPLETED, and any outcome not listed falls through to
	 * CRCFAILED.
	 */
	public void transferCompleted( Object files , CRCStatusType crcStatus ) {

		if ( crcStatus == CRCStatusType.CRC_STATUS_NULL ) {
			status = COMPLETED;
		}
		else if ( crcStatus == CRCStatusType.CRC_STATUS_SUCCESSFUL ) {
			status = COMPLETED;
		}
		else if ( crcStatus == CRCStatusType.CRC_STATUS_UNATTAINABLE ) {
			status = CRCUNATTAINABLE;
		}
		else if ( crcStatus == CRCStatusType.CRC_STATUS_FILELOCKED ) {
			status = CRCFILELOCKED;
		}
		else {
			status = CRCFAILED;
		}

		time = -1;
		// files is cast to String and becomes the extended status that toString appends.
		extendedStatus = ( String ) files;

		// count CRC failures so the transfer can be requeued
		if ( EFTApplet.isCRCRequired() ) {
			// CRC mismatches count toward requeueing only when the applet requires CRC, matching
			// the CRCFAILED test in mustRequeueTransfer.
			if ( status == CRCFAILED ) {
				nFailureCount++;
			}
		}


	}

	/**
	 * Byte-array form of the CRC result: a first byte of 1 means COMPLETED. Otherwise a second
	 * byte of 1 gives CRCUNATTAINABLE, 2 gives CRCFILELOCKED, and anything else CRCFAILED. A null
	 * or empty array leaves status as it was, e.g. UPLOADING.
	 */
	public void transferCompleted( Object files , byte[] crcStatus ) {
		if ( crcStatus != null && crcStatus.length > 0 ) {
			if ( crcStatus[0] == 1 ) {
				status = COMPLETED;
			}
			else if ( crcStatus.length > 1 && crcStatus[1] == 1 ) {
				status = CRCUNATTAINABLE;
			}
			else if ( crcStatus.length > 1 && crcStatus[1] == 2 ) {
				status = CRCFILELOCKED;
			}
			else {
				status = CRCFAILED;
			}
		}

		time = -1;
		extendedStatus = ( String ) files;

		// count CRC failures so the transfer can be requeued
		if ( EFTApplet.isCRCRequired() ) {
			if ( status == CRCFAILED ) {
				nFailureCount++;
			}
		}
	}

	public void transferDone( List files ) {
	}

	/**
	 * Sets FAILED first, then narrows it by searching the extended message for fixed substrings in
	 * the order written. The first match wins, so a message holding both "Access+Denied" and
	 * "Max+Quota+Reached" yields ACCESS_DENIED. A null exception or message leaves plain FAILED.
	 */
	public void transferFailed( ClientException e ) {
		time = -1;
		extendedStatus = null;

		if ( e != null ) {
			extendedStatus = e.getExtMessage();
		}
		status = FAILED;

		if ( extendedStatus != null ) {
			if ( extendedStatus.indexOf( "Upload+Path+Too+Long" ) != -1 ) {
				status = TOOLONGPATH;
			}
			else if ( extendedStatus.indexOf( "Access+Denied" ) != -1 ) {
				status = ACCESS_DENIED;
			}
			else if ( extendedStatus.indexOf( "SocketIO" ) != -1 ) {
				// A socket I/O message keeps plain FAILED, which mustRequeueTransfer treats as
				// retryable, unlike the specific codes chosen by the other branches.
				status = FAILED;
			}
			else if ( extendedStatus.indexOf( "Max+Quota+Reached" ) != -1 ) {
				status = QUOTA_REACHED;
			}
			else if ( extendedStatus.indexOf( "Upload+Is+Not+Allowed+By+Transfer+Limits" ) != -1 ) {
				status = UPLOAD_XFER_LIMIT_EXCEEDED;
			}
			else if ( extendedStatus.indexOf( "Download+Is+Not+Allowed+By+Transfer+Limits" ) != -1 ) {
				status = DOWNLOAD_XFER_LIMIT_EXCEEDED;
			}
			else if ( extendedStatus.indexOf( "Exceeded+Max+Uploads" ) != -1 ) {
				status = MAX_UPLOADS_EXCEEDED;
			}
			else if ( extendedStatus.indexOf( "Exceeded+Max+Downloads" ) != -1 ) {
				status = MAX_DOWNLOADS_EXCEEDED;
			}
			else if ( extendedStatus.indexOf( "Unspecified_Upload_Error" ) != -1 || extendedStatus.indexOf("Unspecified_Download_Error") != -1) {
				status = UNSPECIFIED_ERROR;
            }
            else if (extendedStatus.indexOf("Timed out") != -1) {
                status = TIMED_OUT;
            }

			log.debug( "transferFailed() extendedStatus is not null" );
		}
		else {
			log.debug( "transferFailed() extendedStatus=null" );
		}

		// Every failure counts toward the streak whatever code was chosen, but only FAILED and
		// required-CRC CRCFAILED lead to a requeue.
		nFailureCount++;
	}

	// -----------------------------------------------------------------------
	/**
	 * Called when compression starts
	 *
	 * @param files
	 * @param totalsize
     */
	public void compressStarted( Object files , long totalsize ) {
		// Starts a fresh count: bytesTransferred is zeroed and stays 0 while compressing, because
		// dataCompressed records nothing.
		size = totalsize;
		bytesTransferred = 0;
		status = COMPRESSING;
		time = System.currentTimeMillis();
		elapsed = 0;
	}

	public void dataCompressed( long compressedBytes ) {
	}

	public void compressCompleted( Object files , long compressedSize ) {
		status = COMPLETED;
		time = -1;
	}

	public void compressCancelled() {
		status = CANCELLED;
		time = -1;
	}

	public void compressFailed( ClientException e ) {
		status = FAILED;
		time = -1;
		extendedStatus = e.getExtMessage();
	}

	public String toString() {
		// Runs first and may turn FAILED or CRCFAILED into WAITING, so a transfer being retried
		// shows WAITING in the string.
		mustRequeueTransfer();
		StringBuffer sb = new StringBuffer();

		// Fields are status|bytes|elapsed|size|extended, e.g. an upload at 512 of 2048 bytes after
		// 1200 ms with no message gives "4|512|1200|2048|".
		sb.append( status ).append( "|" );
		sb.append( getBytesTransferred() ).append( "|" );
		sb.append( getElapsedTimeInMilliseconds() ).append( "|" );
		sb.append( getSize() ).append( "|" );
		if ( getExtendedStatus() != null ) {
			sb.append( getExtendedStatus() );
		}
		// The count is appended with no separator after the extended status, e.g. ending in
		// "|Failure:2" when there is no message.
		if ( nFailureCount > 0 ) {
			sb.append( "Failure:" +
					Integer.toString( nFailureCount ) );
		}
		return sb.toString();
	}

	// Check to see if we have to requeue this transfer (if failures occured)
	public boolean mustRequeueTransfer() {
		// See if we have to requeue this upload
		boolean retVal = false;
		boolean bFailed = false;

		// A CRC mismatch counts as a failure only when the applet requires CRC; other error codes
		// such as ACCESS_DENIED never trigger a retry.
		if ( ( status == FAILED ) || ( ( status == CRCFAILED ) && EFTApplet.isCRCRequired() ) ) {
			bFailed = true;
		}

		int nAutorequeueCount = EFTApplet.getAutoRequeueCnt();
		// A count of 0 or below turns requeueing off: the method returns false and leaves status
		// alone.
		if ( nAutorequeueCount > 0 ) { // Only if we have to auto requeue
			// A failure has occurred
			if ( bFailed ) {
				// The file name comes from whichever of the two upload or two download controller
				// types is in use; for any other controller, sFileName keeps its last value.
				if ( controller instanceof EFTUpload ) {
					sFileName = ( ( EFTUpload ) controller ).getFileName();
				}
				else if ( controller instanceof seltavio.eft.jclient.http.builtin.EFTUpload ) {
					sFileName = ( ( seltavio.eft.jclient.http.builtin.EFTUpload ) controller ).getFileName();
				}
				else if ( controller instanceof EFTDownload ) {
					sFileName = ( ( EFTDownload ) controller ).getFileName();
				}
				else if ( controller instanceof seltavio.eft.jclient.http.builtin.EFTDownload ) {
					sFileName = ( ( seltavio.eft.jclient.http.builtin.EFTDownload ) controller ).getFileName();
				}
				else {
					log.debug( "toString() Unknown controller type " + controller.getClass().getName() + " handled." );
				}

				// Retries while the streak is at most the configured count, e.g. with a count of 2
				// the first and second consecutive failures requeue, and the third leaves FAILED
				// for the report.
				if ( nFailureCount <= nAutorequeueCount ) {
					if ( status == FAILED ) {
						log.debug( " #### mustRequeueTransfer() FAILED, retrying " + ( ( isUpload == true ) ?
								"upload" :
								"download" ) );
					}
					else {
						log.debug( " #### mustRequeueTransfer() CRCFAILED, retrying " + ( ( isUpload == true ) ?
								"upload" :
								"download" ) );
					}
					// Requeue this transfer
					retVal = true;
					status = WAITING; // Only reset the status if we're to retry, otherwise the status will be used in the report.
				}
			}
		}
		return retVal;
	}

	// Get the number of times a transfer has failed.
	public int getFailureCount() {
		return nFailureCount;
	}

	// Get whether is is an upload, or a download
	public int getXferDirNum() {
		return ( isUpload ? UPLOAD_VAL : DOWNLOAD_VAL );
	}

	public String getFileName() {
		return sFileName;
	}
}
