package seltavio.eft.batchui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jfileupload.transfer.client.core.ClientException;
import jfileupload.transfer.client.core.TransferUI;
import jfileupload.transfer.client.edesign.BatchTransferUI;
import jfileupload.upload.client.JSMApplet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GSApplet extends JSMApplet {

    private static final Log log = LogFactory.getLog(GSApplet.class);
    /**
     * Gates every JavaScript entry point except getFileInfo and refreshUI. It is true from
     * transferTriggered until transferCancelled, transferFailed or transferDone.
     */
    private boolean transferring = false;
    private boolean threaded = false;

    @Override
    public void init() {
        super.init();
        log.info("GSApplet 1.0c");
        transferring = false;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * call this method from Javascript to add files to the queue. 
     * 
     * @return OK if the user clicked "Select File(s)" button
     */
    public String addFiles() {
        // Calls from page script run with the page's permissions, so the UI work is done inside
        // doPrivileged with the applet's own rights.
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (!transferring) {
                    TransferUI ui = GSApplet.this.ui;
                    if (ui != null && ui instanceof BatchTransferUI) {
                        BatchTransferUI bui = (BatchTransferUI) ui;
                        //simulate actionevent with "select files" button clicked
                        bui.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, conf.getResource("progress.button.select")));
                        return "OK";
                    } else {
                        return "FAILED";
                    }
                } else {
                    return "FAILED"; // busy
                }
            }
        });
    }

    /**
     * call this method from Javascript to start the Transfer.
     * @return INPROGRESS if the start action was sent to the transfer UI,
     * FAILED if a transfer is already running or no batch UI is available
     */
    public String startTransfer() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (!transferring) {
                    TransferUI ui = GSApplet.this.ui;
                    if (ui != null && ui instanceof BatchTransferUI) {
                        BatchTransferUI bui = (BatchTransferUI) ui;
                        //simulate actionevent with "start xfer" button clicked
                        bui.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "START_AC"));
                        // INPROGRESS only means the start event was sent. The busy flag is set
                        // later, by transferTriggered.
                        return "INPROGRESS";
                    } else {
                        return "FAILED";
                    }
                } else {
                    return "FAILED"; // busy
                }
            }
        });
    }

    /**
     * call this method from Javascript to get the filenames in the transfer queue
     * @return EMPTY when the queue is empty, INPROGRESS while transferring or FAILED in error conditions
     */
    public String getFilenamesInQueue() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String listOfFilenames = null;
                if (!transferring) {
                    TransferUI ui = GSApplet.this.ui;
                    if (ui != null && ui instanceof BatchTransferUI) {
                        BatchTransferUI bui = (BatchTransferUI) ui;
                        // Stays EMPTY when the queue list is null or has no entries.
                        listOfFilenames = "EMPTY";
                        List files = bui.getQueuePanel().getFiles();
                        if (files != null && files.size() > 0) {
                            List listOfFiles = new ArrayList();
                            Iterator i = files.iterator();
                            Object o;

                            while (i.hasNext()) {
                                o = i.next();
                                // File entries give only their name, so two queued files from
                                // different folders show up under the same name.
                                if (o instanceof File) {
                                    listOfFiles.add(((File) o).getName());
                                } else {
                                    listOfFiles.add(o.toString());
                                }
                            }
                            listOfFilenames = GSApplet.super.serializeList(listOfFiles);
                        }
                    } else {
                        listOfFilenames = "FAILED";
                    }
                } else {
                    listOfFilenames = "INPROGRESS";
                }
                return listOfFilenames;
            }
        });
    }

    /**
     * call this method from Javascript to get the file attributes of a particular file
     * @param filename -- path name of file
     * @return serialized list of file attributes, e.g. size and lastModifiedTimestamp
     */
    public String getFileInfo(final String filename) {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String attrs = "";
                if (filename != null) {
                    // Only files already in the queue are looked up, so this privileged call
                    // cannot report on other paths.
                    File f = findQueuedFile(filename);
                    if (f != null) {
                        List attrsList = new ArrayList();
                        attrsList.add("size=" + f.length());
                        attrsList.add("lastmodified=" + f.lastModified());
                        attrs = GSApplet.this.serializeList(attrsList);
                    }
                }
                // Empty string when filename is null or matches no queued file, e.g. "size=1024"
                // and "lastmodified=<millis>" otherwise.
                return attrs;
            }
        });
    }

    //look up a file that the user has placed in the transfer queue, by path or by name
    private File findQueuedFile(String filename) {
        TransferUI ui = this.ui;
        if (ui instanceof BatchTransferUI) {
            List files = ((BatchTransferUI) ui).getQueuePanel().getFiles();
            if (files != null) {
                // A relative name resolves against the applet's working directory, not the folder
                // the queued file came from.
                File requested = new File(filename).getAbsoluteFile();
                for (Iterator i = files.iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof File) {
                        File queued = (File) o;
                        // The first queued file matching by full path or bare name wins. Entries
                        // that are not File objects are never matched.
                        if (queued.getAbsoluteFile().equals(requested) || queued.getName().equals(filename)) {
                            return queued;
                        }
                    }
                }
            }
        }
        return null;
    }

    //force a repaint of the queue
    public void refreshUI() {
        TransferUI ui = this.ui;
        if (ui != null && ui instanceof BatchTransferUI) {
            BatchTransferUI bui = (BatchTransferUI) ui;
            bui.refresh();
        }
    }

    //called when xfer is triggered via the applet 
    @Override
    public void transferTriggered(List files, int type) {
        // Set before delegating, so any JavaScript call made while the superclass starts the batch
        // already sees the applet as busy and is refused.
        transferring = true;
        super.transferTriggered(files, type);
    }

    //called when each file is successfully uploaded.
    @Override
    public void transferCompleted(Object rawFile, byte[] serverResponse) {
        // Called once per file, so the busy flag stays set until the whole batch ends.
        super.transferCompleted(rawFile, serverResponse);

    }

    @Override
    public void transferStarted(Object rawFile, long totalsize) {
        super.transferStarted(rawFile, totalsize);
    }

    @Override
    public void transferCancelled() {
        // Cleared before delegating, so the page can queue or start again as soon as it is
        // notified.
        transferring = false;
        super.transferCancelled();
    }

    @Override
    public void transferFailed(ClientException ex) {
        transferring = false;
        super.transferFailed(ex);
    }

    @Override
    public void transferDone(List list) {
        transferring = false;
        super.transferDone(list);

    }
}
