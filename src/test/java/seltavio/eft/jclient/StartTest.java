/*
 * Starts one EFTApplet against one server for the whole class, with a host signature that does not
 * pass the licence check. The tests then check three things. Init must tell the page the applet is
 * not licensed. Calls that need a licence must all return the same not-initialized error. The
 * version, test and queue-size calls must still answer.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eftserver.EftServer;

/** EFTApplet starts in the host stand-in, and its licence check holds. */
public class StartTest
{
    private static EftServer server;
    private static EFTApplet applet;

    @BeforeClass
    public static void start() throws Exception
    {
        server = AppletFixture.server(AppletFixture.folder("root"));
        // The class is given by name, and the host signature passed does not unlock the applet, as
        // the tests below show.
        applet = (EFTApplet) AppletFixture.applet(EFTApplet.class.getName(), server, "hostsignature", "0123");
    }

    @AfterClass
    public static void stop()
    {
        applet.stop();
        server.stop();
    }

    @Test
    public void initTellsThePageItIsNotLicensed()
    {
        assertTrue(AppletFixture.said(), AppletFixture.said().contains("page> appletLoaded(false)"));
        // A later call to initializeApplet with the applet's own code base still fails.
        assertFalse(applet.initializeApplet(applet.getCodeBase()));
    }

    @Test
    public void gatedCallsAnswerNotInitialized()
    {
        // Each gated call returns exactly this text, whatever its arguments, instead of doing its
        // work.
        String refused = "![-1][Web Transfer Client is not properly initialized.]";
        assertEquals(refused, applet.listLocal(System.getProperty("java.io.tmpdir")));
        assertEquals(refused, applet.listRemote(AppletFixture.url(server) + "/"));
        assertEquals(refused, applet.upload(new File("x").getAbsolutePath(), AppletFixture.url(server) + "/x"));
        assertEquals(refused, applet.getLocalDefaultDirectory());
    }

    @Test
    public void ungatedCallsAnswer()
    {
        assertEquals("Acme EFT Applet 1.4.1/JFileUpload 2.8 Build BETA.001", applet.getVersion());
        assertEquals("just testing| here|dont you |know", applet.test());
        assertEquals("[OK][0]", applet.getQueueSize("0"));
    }
}
