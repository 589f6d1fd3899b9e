/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

/**
 * Events of a folder compression.
 */
public interface CompressListener
{
    void compressStarted(Object files, long totalsize);

    void dataCompressed(long compressedBytes);

    void compressCompleted(Object files, long compressedSize);

    void compressCancelled();

    void compressFailed(ClientException e);
}
