/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

import java.util.List;

/**
 * Events of one transfer. type is 1 for an upload and anything else for a download.
 */
public interface TransferListener
{
    /** Result of the CRC check made after a transfer. */
    enum CRCStatusType
    {
        CRC_STATUS_NULL, CRC_STATUS_SUCCESSFUL, CRC_STATUS_FAILED, CRC_STATUS_UNATTAINABLE, CRC_STATUS_FILELOCKED
    }

    void transferTriggered(List files, int type);

    void transferStarted(Object file, long totalsize);

    void dataRead(long readBytes);

    void transferCancelled();

    void transferCompleted(Object file, CRCStatusType crcStatus);

    void transferCompleted(Object file, byte[] serverResponse);

    void transferDone(List files);

    void transferFailed(ClientException e);
}
