/*
 * Starts a server whose root holds an incoming folder, plus a GSApplet that uploads there, and
 * drives the applet's page calls. All tests share the applet and server, so a test that changes
 * the busy flag or the ui field puts it back. addFiles blocks on a file chooser, which the helper
 * finds among the open windows and approves. Transfer results come back as page callbacks written
 * to standard output, and the tests read them through AppletFixture.said.
 */
package seltavio.eft.batchui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eftserver.EftServer;
import jfileupload.transfer.client.edesign.BatchTransferUI;
import seltavio.eft.jclient.AppletFixture;

/** GSApplet's page calls in the host stand-in, against the EFT server stand-in. */
public class GSAppletTest
{
    private static EftServer server;
    private static File root;
    private static File local;
    private static GSApplet applet;

    @BeforeClass
    public static void start() throws Exception
    {
        root = AppletFixture.folder("root");
        new File(root, "incoming").mkdir();
        local = AppletFixture.folder("local");
        server = AppletFixture.server(root);
        // Parameters come in name, value pairs. This url replaces the server URL that the fixture
        // set, so uploads land in root/incoming.
        applet = (GSApplet) AppletFixture.applet(GSApplet.class.getName(), server, "transfer",
            "seltavio.eft.jclient.http.EFTUpload", "url", AppletFixture.url(server) + "/incoming");
    }

    @AfterClass
    public static void stop()
    {
        applet.stop();
        server.stop();
    }

    private static JFileChooser openChooser(Container c)
    {
        // Depth-first search of the component tree: answers the first JFileChooser found, or null.
        for (Component child : c.getComponents())
        {
            if (child instanceof JFileChooser)
                return (JFileChooser) child;
            if (child instanceof Container && openChooser((Container) child) != null)
                return openChooser((Container) child);
        }
        return null;
    }

    /** Picks files in the chooser that addFiles opens, as a user would, and approves. */
    private static String addFiles(File... files) throws Exception
    {
        // addFiles does not return until the chooser closes, so it runs on another thread while
        // this one works the dialog.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(applet::addFiles);
        JFileChooser chooser = null;
        // Polls up to 100 times, 100 ms apart, for about 10 seconds. The sleep sits in the update
        // step, so the first look is immediate.
        for (int i = 0; i < 100 && chooser == null; i++, Thread.sleep(100))
        {
            for (Window w : Window.getWindows())
                chooser = w.isShowing() && openChooser(w) != null ? openChooser(w) : chooser;
        }
        JFileChooser found = chooser;
        // Selection and approval run on the Swing event thread. Approving closes the dialog and
        // lets addFiles answer.
        SwingUtilities.invokeAndWait(() -> {
            found.setCurrentDirectory(files[0].getParentFile());
            found.setSelectedFiles(files);
            found.approveSelection();
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void startsWithItsBatchPanel()
    {
        assertTrue(applet.ui instanceof BatchTransferUI);
    }

    @Test
    public void addFilesQueueInfoAndTransfer() throws Exception
    {
        assertEquals("EMPTY", applet.getFilenamesInQueue());
        File a = AppletFixture.write(new File(local, "a.txt"), "alpha".getBytes());
        File b = AppletFixture.write(new File(local, "b.bin"), AppletFixture.data(70000, 1));
        assertEquals("OK", addFiles(a, b));
        // Queued names are joined by | in selection order.
        assertEquals("a.txt|b.bin", applet.getFilenamesInQueue());
        applet.refreshUI();
        assertEquals(2, ((BatchTransferUI) applet.ui).getQueuePanel().getFiles().size());

        assertEquals("size=5|lastmodified=" + a.lastModified(), applet.getFileInfo(a.getPath()));
        // A bare name finds a queued file just as its full path does; a file that is not queued
        // answers an empty string.
        assertEquals("size=70000|lastmodified=" + b.lastModified(), applet.getFileInfo("b.bin"));
        assertEquals("", applet.getFileInfo(new File(local, "other.txt").getPath()));

        assertEquals("INPROGRESS", applet.startTransfer());
        // The done callback lists the uploaded paths joined by |, and the loop waits up to about
        // 10 seconds for it.
        String done = "page> transferDone(" + a.getPath() + "|" + b.getPath() + ")";
        for (int i = 0; i < 100 && !AppletFixture.said().contains(done); i++)
            Thread.sleep(100);
        assertTrue(AppletFixture.said().contains("page> transferTriggered("));
        assertTrue(AppletFixture.said().contains(done));
        assertEquals("alpha", new String(Files.readAllBytes(new File(root, "incoming/a.txt").toPath())));
        assertEquals(70000, new File(root, "incoming/b.bin").length());
    }

    /** The transfer callbacks set and clear the busy flag that gates the page calls. */
    @Test
    public void busyWhileTransferring()
    {
        // An empty list is enough to set the busy flag. While it is set, the gated calls answer
        // FAILED and the queue query answers INPROGRESS.
        applet.transferTriggered(List.of(), 1);
        assertEquals("FAILED", applet.addFiles());
        assertEquals("FAILED", applet.startTransfer());
        assertEquals("INPROGRESS", applet.getFilenamesInQueue());
        applet.transferFailed(null);
        // A null failure prints both arguments empty; failure and cancel both clear the busy flag.
        assertTrue(AppletFixture.said().contains("page> transferFailed(, )"));
        assertTrue(!applet.getFilenamesInQueue().equals("INPROGRESS"));
        applet.transferTriggered(List.of(), 1);
        applet.transferCancelled();
        assertTrue(!applet.getFilenamesInQueue().equals("INPROGRESS"));
    }

    @Test
    public void noBatchPanelFails()
    {
        Object ui = applet.ui;
        // With no batch panel every gated call fails. The finally block restores the panel for the
        // other tests sharing the applet.
        applet.ui = null;
        try
        {
            assertEquals("FAILED", applet.addFiles());
            assertEquals("FAILED", applet.startTransfer());
            assertEquals("FAILED", applet.getFilenamesInQueue());
        }
        finally
        {
            applet.ui = (jfileupload.transfer.client.core.TransferUI) ui;
        }
    }
}
