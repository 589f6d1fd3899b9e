/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (the JDK's jdk.jsobject module
 * lacks getWindow(Applet)): the page is this host's standard output, so each call prints what the
 * page would receive.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject
{
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object eval(String script)
    {
        System.out.println("page> " + script);
        return null;
    }

    public Object call(String function, Object[] args)
    {
        String list = args == null ? "" : Arrays.deepToString(args);
        System.out.println("page> " + function + "(" + (list.startsWith("[") ? list.substring(1, list.length() - 1) : list) + ")");
        return null;
    }
}
