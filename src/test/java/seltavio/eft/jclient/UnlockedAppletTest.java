package seltavio.eft.jclient;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import eftserver.EftServer;

/** One EFT server stand-in over a temporary folder, and EFTApplet unlocked behind its licence check. */
public abstract class UnlockedAppletTest
{
    protected static EftServer server;
    protected static EFTApplet applet;
    protected static File root;

    @BeforeClass
    public static void startServerAndApplet() throws Exception
    {
        root = AppletFixture.folder("root");
        server = AppletFixture.server(root);
        applet = AppletFixture.unlocked(server);
    }

    @AfterClass
    public static void stopServerAndApplet()
    {
        applet.stop();
        server.stop();
    }
}
