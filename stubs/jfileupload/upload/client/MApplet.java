/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.upload.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferListener;
import jfileupload.transfer.client.core.TransferUI;
import jfileupload.transfer.client.edesign.BatchTransferUI;
import jfileupload.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An applet that reads its parameters into a Conf, shows a transfer UI and listens to transfers.
 */
public class MApplet extends Applet implements TransferListener
{
    private static final Log log = LogFactory.getLog(MApplet.class);
    /** The page parameters that become properties; param1..9 and value1..9 are added. */
    private static final String[] PARAMETERS = {"url", "username", "password", "resume", "ziponfly", "encoding",
        "preemptiveauth", "modeprefix", "verbosemode", "sm", "transfer"};

    protected Conf conf = new Conf();
    public TransferUI ui = null;
    private int selectionMode = JFileChooser.FILES_ONLY;

    public void init()
    {
        conf.setCodebase(getCodeBase());
        conf.setDocumentbase(getDocumentBase());
        loadParameters(conf.getProperties());
        conf.initVerboseMode();
        loadResources();
        setSM(conf.getProperty("sm"));
        loadUI();
    }

    public Conf getConf()
    {
        return conf;
    }

    public void loadParameters(Properties properties)
    {
        List names = new ArrayList(Arrays.asList(PARAMETERS));
        for (int i = 1; i <= 9; i++)
        {
            names.add("param" + i);
            names.add("value" + i);
        }
        for (Iterator it = names.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            String value = getParameter(name);
            if (value != null)
                properties.setProperty(name, value);
        }
    }

    public void loadResources()
    {
        try
        {
            conf.loadResources();
        }
        catch (IOException e)
        {
            log.error("Cannot load UI labels", e);
        }
    }

    /** Selection mode of the file chooser: "files" (default), "directories" or "both". */
    public void setSM(String sm)
    {
        if ("directories".equalsIgnoreCase(sm))
            selectionMode = JFileChooser.DIRECTORIES_ONLY;
        else if ("both".equalsIgnoreCase(sm))
            selectionMode = JFileChooser.FILES_AND_DIRECTORIES;
        else
            selectionMode = JFileChooser.FILES_ONLY;
    }

    public int getSelectionMode()
    {
        return selectionMode;
    }

    public void setProperty(String name, String value)
    {
        conf.getProperties().setProperty(name, value);
    }

    public void loadUI()
    {
        BatchTransferUI batch = new BatchTransferUI(this);
        setLayout(new BorderLayout());
        add(batch, BorderLayout.CENTER);
        ui = batch;
        validate();
    }

    /** "a|b|c" */
    public String serializeList(List list)
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext();)
            sb.append(sb.length() == 0 ? "" : "|").append(it.next());
        return sb.toString();
    }

    private void status(String key, Object detail)
    {
        if (ui != null)
            ui.setStatus(conf.getResource(key) + (detail == null ? "" : " " + detail));
    }

    public void transferTriggered(List files, int type)
    {
        status("progress.status.uploading", files.size() + " file(s)");
    }

    public void transferStarted(Object file, long totalsize)
    {
        status("progress.status.uploading", file);
    }

    public void dataRead(long readBytes)
    {
        if (ui != null)
            ui.refresh();
    }

    public void transferCancelled()
    {
        status("progress.status.cancelled", null);
    }

    public void transferCompleted(Object file, CRCStatusType crcStatus)
    {
        status("progress.status.done", file);
    }

    public void transferCompleted(Object file, byte[] serverResponse)
    {
        status("progress.status.done", file);
    }

    public void transferDone(List files)
    {
        status("progress.status.done", files.size() + " file(s)");
    }

    public void transferFailed(ClientException e)
    {
        status("progress.status.failed", e == null ? null : e.getExtMessage());
    }
}
