package seltavio.eft.jclient;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eftserver.EftServer;
import plugin.AppletHost;

/**
 * Starts the EFT server stand-in on a temporary folder and an applet in the host stand-in, as the
 * README does, and records what the page is told.
 */
public class AppletFixture
{
    public static final ByteArrayOutputStream page = new ByteArrayOutputStream();

    static
    {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                synchronized (page)
                {
                    page.write(b);
                }
            }
        }, true));
    }

    public static File folder(String name) throws IOException
    {
        return Files.createTempDirectory(name).toFile();
    }

    public static EftServer server(File root, String... options) throws IOException
    {
        String[] args = {"--port", "0", "--root", root.getPath(), "--log", "quiet"};
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        return EftServer.start(all);
    }

    public static String url(EftServer server)
    {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Starts the applet with these page parameters (name, value, ...) against the server. */
    public static Applet applet(String code, EftServer server, String... params) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("code", code);
        props.setProperty("codebase", url(server) + "/applet/");
        props.setProperty("documentbase", url(server) + "/index.html");
        props.setProperty("param.url", url(server));
        props.setProperty("param.value6", "Acme");
        for (int i = 0; i < params.length; i += 2)
            props.setProperty("param." + params[i], params[i + 1]);
        return AppletHost.start(props);
    }

    /**
     * Starts EFTApplet and, as test code alone may, marks it initialized behind the licence check.
     */
    public static EFTApplet unlocked(EftServer server, String... params) throws Exception
    {
        EFTApplet applet = (EFTApplet) applet(EFTApplet.class.getName(), server, params);
        Field initialized = EFTApplet.class.getDeclaredField("m_bInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(applet, true);
        return applet;
    }

    public static String said()
    {
        synchronized (page)
        {
            return page.toString();
        }
    }

    /** The id in an answer "[OK][id]". */
    public static String id(String answer)
    {
        assertTrue(answer, answer.startsWith("[OK]["));
        return answer.substring(5, answer.length() - 1);
    }

    /** Waits until the item's status is one of these codes and answers the whole status. */
    public static String await(EFTApplet applet, String id, int... codes) throws InterruptedException
    {
        return until("item " + id, () -> applet.getItemStatus(id),
                status -> Arrays.stream(codes).anyMatch(code -> status.startsWith("[OK][" + code + "|")));
    }

    /** Asks the probe every 100 ms, for up to 20 seconds, until its answer passes the check. */
    public static String until(String what, Supplier<String> probe, Predicate<String> check) throws InterruptedException
    {
        String answer = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
        {
            answer = probe.get();
            if (check.test(answer))
                return answer;
        }
        throw new AssertionError(what + " still " + answer);
    }

    public static byte[] data(int size, long seed)
    {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    public static File write(File file, byte[] data) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}
