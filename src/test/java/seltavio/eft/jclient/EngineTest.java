package seltavio.eft.jclient;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each test on both engines (commons-httpclient, and java.net with modeprefix "builtin")
 * in a server folder of the test's own.
 */
@RunWith(Parameterized.class)
public abstract class EngineTest extends UnlockedAppletTest
{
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

    @Before
    public void engine()
    {
        applet.setAppletProperty("modeprefix", engine.equals("builtin") ? "builtin" : "");
        dir = engine + ++tests;
        new File(root, dir).mkdirs();
        url = AppletFixture.url(server) + "/" + dir;
    }
}
