/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

/**
 * The visible part of an applet: it shows what the transfer callbacks report.
 */
public interface TransferUI
{
    void setStatus(String text);

    void refresh();
}
