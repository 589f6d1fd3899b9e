/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds a controller's source and target lists, its listeners and the applet's properties.
 */
public abstract class AbstractTransferController implements TransferController
{
    public static int BUFFERSIZE = 8192;

    private List source = null;
    private List target = null;
    private final List transferListeners = new ArrayList();
    private final List compressListeners = new ArrayList();
    private Properties properties = new Properties();

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    protected String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    /** Starts the controller afresh, with no listeners; a subclass prepares its own state. */
    public void init() throws ClientException
    {
        transferListeners.clear();
        compressListeners.clear();
    }

    public void setSource(List source)
    {
        this.source = source;
    }

    public List getSource()
    {
        return source;
    }

    public void setTarget(List target)
    {
        this.target = target;
    }

    public List getTarget()
    {
        return target;
    }

    /** A null listener, as the applet passes when the page gives none, adds nothing. */
    public void addTransferListener(TransferListener listener)
    {
        if (listener != null)
            transferListeners.add(listener);
    }

    public List getTransferListeners()
    {
        return transferListeners;
    }

    public void addCompressListener(CompressListener listener)
    {
        if (listener != null)
            compressListeners.add(listener);
    }

    public List getCompressListeners()
    {
        return compressListeners;
    }

    protected void compressionFailedNotification(ClientException e)
    {
        for (Iterator it = compressListeners.iterator(); it.hasNext();)
            ((CompressListener) it.next()).compressFailed(e);
    }
}
