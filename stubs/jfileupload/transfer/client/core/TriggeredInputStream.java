/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the listeners, through dataRead, how many bytes each read returned. A subclass that
 * reports by itself clears notification.
 */
public class TriggeredInputStream extends FilterInputStream
{
    protected boolean notification = true;
    private final List listeners;

    public TriggeredInputStream(InputStream in, List listeners)
    {
        super(in);
        this.listeners = listeners;
    }

    public TriggeredInputStream(InputStream in, int bufferSize, List listeners)
    {
        this(new BufferedInputStream(in, bufferSize), listeners);
    }

    public int read() throws IOException
    {
        int b = super.read();
        if (notification && b != -1)
            notifyListeners(1);
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int n = super.read(buffer, offset, length);
        if (notification)
            notifyListeners(n);
        return n;
    }

    protected void notifyListeners(long bytes)
    {
        if (bytes <= 0 || listeners == null)
            return;
        for (Iterator it = listeners.iterator(); it.hasNext();)
            ((TransferListener) it.next()).dataRead(bytes);
    }
}
