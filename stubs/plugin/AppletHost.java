/*
 * Stand-in for the browser and its Java plug-in, which load the applets in a page. It reads a
 * parameters file (applet class, codebase, document base and the page's <param>s as param.NAME),
 * shows the applet in a Frame, calls init() and start(), then plays the page's JavaScript: each line
 * typed on standard input, "method arg1 arg2 ..." (quote an argument that holds spaces), calls that
 * public method of the applet and prints what it answers.
 *
 *   java plugin.AppletHost stubs/eftapplet.properties
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts one applet named by a properties page in a Frame and answers its stub and context calls,
 * printing page actions to standard output rather than driving a browser.
 */
public class AppletHost implements AppletStub, AppletContext
{
    private final Properties page;
    private final Applet applet;

    private AppletHost(Properties page, Applet applet)
    {
        this.page = page;
        this.applet = applet;
    }

    private static boolean javascriptUrls = false;

    /** Loads the applet that the page names, shows it, and calls init() and start(). */
    public static Applet start(Properties page) throws Exception
    {
        synchronized (AppletHost.class)
        {
            // the page, not the network, runs "javascript:" addresses: see showDocument
            if (!javascriptUrls)
                URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler()
                {
                    protected URLConnection openConnection(URL url) throws IOException
                    {
                        throw new IOException("javascript: addresses run in the page");
                    }
                });
            javascriptUrls = true;
        }
        Applet applet = (Applet) Class.forName(page.getProperty("code")).getDeclaredConstructor().newInstance();
        AppletHost host = new AppletHost(page, applet);
        applet.setStub(host);
        Frame frame = new Frame(page.getProperty("code"));
        frame.add(applet);
        frame.setSize(Integer.parseInt(page.getProperty("width", "480")), Integer.parseInt(page.getProperty("height", "320")));
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        applet.init();
        frame.setVisible(true);
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception
    {
        Properties page = new Properties();
        try (FileReader in = new FileReader(args[0]))
        {
            page.load(in);
        }
        Applet applet = start(page);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() > 0)
                System.out.println("=> " + call(applet, line));
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    /** Runs one line of page script, "method arg1 arg2 ...", and answers what the method returned. */
    public static String call(Object target, String line) throws Exception
    {
        List args = new ArrayList();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find())
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        String name = (String) args.remove(0);
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if (methods[i].getName().equals(name) && types.length == args.size()
                && Collections.frequency(List.of(types), String.class) == types.length)
            {
                Object result = methods[i].invoke(target, args.toArray());
                return methods[i].getReturnType() == void.class ? "(done)" : String.valueOf(result);
            }
        }
        return "no method " + name + " with " + args.size() + " text arguments";
    }

    /**
     * Always true here, whereas a browser plug-in reports an applet active only from just before
     * start() until just before stop().
     */
    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return url("documentbase");
    }

    public URL getCodeBase()
    {
        return url("codebase");
    }

    private URL url(String key)
    {
        try
        {
            return new URL(page.getProperty(key));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(key + " of the page", e);
        }
    }

    public String getParameter(String name)
    {
        return page.getProperty("param." + name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url)
    {
        // Gives null here, unlike a browser plug-in, which returns a clip for the address.
        return null;
    }

    public Image getImage(URL url)
    {
        return applet.getToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return name.equals(page.getProperty("name")) ? applet : null;
    }

    public Enumeration getApplets()
    {
        // Lists only this host's single applet, while a browser lists every applet of the page.
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        String address = url.toString();
        System.out.println("page> " + (address.startsWith("javascript:") ? address.substring(11) : "showDocument " + address + " " + target));
    }

    public void showStatus(String status)
    {
        System.out.println("status> " + status);
    }

    public void setStream(String key, InputStream stream)
    {
        // Throws here, whereas a browser plug-in keeps the stream under its key for the page's
        // applets.
        throw new UnsupportedOperationException("streams are not kept by this host");
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
