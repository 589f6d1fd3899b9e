/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.upload.client;

import java.util.List;

import jfileupload.transfer.client.core.ClientException;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An MApplet that tells the page of each transfer event by calling the page's JavaScript function
 * of the same name (dataRead aside, which is too frequent).
 */
public class JSMApplet extends MApplet
{
    private static final Log log = LogFactory.getLog(JSMApplet.class);

    protected void tellPage(String function, Object[] args)
    {
        try
        {
            JSObject.getWindow(this).call(function, args);
        }
        catch (RuntimeException e)
        {
            log.error("Cannot call " + function + " in the page", e);
        }
    }

    public void transferTriggered(List files, int type)
    {
        super.transferTriggered(files, type);
        tellPage("transferTriggered", new Object[] {serializeList(files), Integer.valueOf(type)});
    }

    public void transferStarted(Object file, long totalsize)
    {
        super.transferStarted(file, totalsize);
        tellPage("transferStarted", new Object[] {String.valueOf(file), Long.valueOf(totalsize)});
    }

    public void transferCancelled()
    {
        super.transferCancelled();
        tellPage("transferCancelled", new Object[0]);
    }

    public void transferCompleted(Object file, CRCStatusType crcStatus)
    {
        super.transferCompleted(file, crcStatus);
        tellPage("transferCompleted", new Object[] {String.valueOf(file), String.valueOf(crcStatus)});
    }

    public void transferCompleted(Object file, byte[] serverResponse)
    {
        super.transferCompleted(file, serverResponse);
        tellPage("transferCompleted", new Object[] {String.valueOf(file), serverResponse == null ? "" : new String(serverResponse)});
    }

    public void transferDone(List files)
    {
        super.transferDone(files);
        tellPage("transferDone", new Object[] {serializeList(files)});
    }

    public void transferFailed(ClientException e)
    {
        super.transferFailed(e);
        tellPage("transferFailed", new Object[] {e == null ? "" : e.getMessage(), e == null ? "" : String.valueOf(e.getExtMessage())});
    }
}
