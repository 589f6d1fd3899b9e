package seltavio.eft.jclient;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import eftserver.EftServer;

/**
 * Runs each test on both engines (commons-httpclient, and java.net with modeprefix "builtin")
 * against one EFT server stand-in, in a server folder of the test's own.
 */
@RunWith(Parameterized.class)
public abstract class EngineTest
{
    protected static EftServer server;
    protected static EFTApplet applet;
    protected static File root;
    private static int tests = 0;
    @Parameter
    public String engine;
    protected String dir;
    protected String url;

    @Parameters(name = "{0}")
    public static List<Object[]> engines()
    {
        return List.of(new Object[] {"default"}, new Object[] {"builtin"});
    }

    @BeforeClass
    public static void start() throws Exception
    {
        root = AppletFixture.folder("root");
        server = AppletFixture.server(root);
        applet = AppletFixture.unlocked(server);
    }

    @AfterClass
    public static void stop()
    {
        applet.stop();
        server.stop();
    }

    @Before
    public void engine()
    {
        applet.setAppletProperty("modeprefix", engine.equals("builtin") ? "builtin" : "");
        dir = engine + ++tests;
        new File(root, dir).mkdirs();
        url = AppletFixture.url(server) + "/" + dir;
    }
}
