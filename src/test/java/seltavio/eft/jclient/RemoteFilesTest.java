/*
 * Checks EFTApplet's remote file calls against an EFT test server. Through EngineTest, each test
 * runs once per HTTP engine in its own server folder, reached as url. Before each test the folder
 * gets a.txt (11 bytes) and sub, and the shared applet is connected without credentials. Several
 * tests start their own HttpServer to send crafted listings, error headers or proxy challenges.
 * Errors answer "![CODE][status line]", with any server error text appended after " =".
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import eftserver.EftServer;
import jfileupload.transfer.client.core.ClientException;
import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.http.RemoteFileSystem;

/** The remote file calls of EFTApplet against the EFT server stand-in, on both engines. */
public class RemoteFilesTest extends EngineTest
{
    @Before
    public void files() throws Exception
    {
        AppletFixture.write(new File(root, dir + "/a.txt"), "hello world".getBytes());
        new File(root, dir + "/sub").mkdirs();
        // Earlier tests leave credentials on the shared applet, so each test starts anonymous.
        connect(server, "", "");
    }

    private void connect(EftServer to, String user, String password)
    {
        applet.setConnectionInformation("http", "127.0.0.1", String.valueOf(to.getPort()), user, password);
    }

    @Test
    public void listRemote()
    {
        File a = new File(root, dir + "/a.txt");
        File sub = new File(root, dir + "/sub");
        String list = applet.listRemote(url + "/");
        long minute = 60000;
        // Listed paths are server-relative and folders end in a slash. Times are truncated to the
        // minute: a lastModified of 1,234,567 ms becomes 1,234,567 / 60000 * 60000 = 1,200,000.
        assertEquals("[OK][[/" + dir + "/a.txt|file|11|" + a.lastModified() / minute * minute + "|]**[/" + dir
            + "/sub/|dir|-1|" + sub.lastModified() / minute * minute + "|]]", list);
    }

    /** A parent link that opens the listing, and a line with no link, are stepped over. */
    @Test
    public void listRemoteWithTheParentLinkFirst() throws Exception
    {
        HttpServer iis = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iis.createContext("/", ex -> {
            // The first link points to the parent folder, and the note line has no link; only
            // a.txt, with size 5 and any time, must come out.
            byte[] page = ("<html><body><pre><a href=\"/\">[To Parent Directory]</a><br><br>note<br>"
                + " 3 Jun 2008    11:05 5 <a href=\"/x/a.txt\">a.txt</a><br></pre></body></html>").getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        iis.start();
        String list = applet.listRemote("http://127.0.0.1:" + iis.getAddress().getPort() + "/x/");
        iis.stop(0);
        assertTrue(list, list.matches("\\[OK\\]\\[\\[/x/a.txt\\|file\\|5\\|-?\\d+\\|\\]\\]"));
    }

    @Test
    public void infoRemote()
    {
        // Info times are truncated to seconds: 1,234,567 ms becomes 1,234,000.
        long time = new File(root, dir + "/a.txt").lastModified() / 1000 * 1000;
        assertEquals("[OK][" + url + "/a.txt|file|11|" + time + "|text/plain]", applet.infoRemote(url + "/a.txt"));
        // A missing file answers CANNOTGETINFO with the server's status line.
        assertEquals("![CANNOTGETINFO][HTTP/1.1 404 Not Found]", applet.infoRemote(url + "/none.txt"));
    }

    @Test
    public void renameRemote()
    {
        // Moves and renames in one call, into sub as b.txt.
        assertEquals("[OK]", applet.renameRemote(url + "/a.txt", url + "/sub/b.txt"));
        assertTrue(new File(root, dir + "/sub/b.txt").isFile());
        assertFalse(new File(root, dir + "/a.txt").exists());
    }

    @Test
    public void copyRemoteFile() throws Exception
    {
        assertEquals("[OK]", applet.copyRemoteFile(url + "/a.txt", url + "/c.txt"));
        assertEquals("hello world", new String(Files.readAllBytes(new File(root, dir + "/c.txt").toPath())));
        assertTrue(new File(root, dir + "/a.txt").exists());
        // A missing source answers CANNOTCOPYFILE with the server's status line.
        assertEquals("![CANNOTCOPYFILE][HTTP/1.1 404 Not Found]", applet.copyRemoteFile(url + "/x.txt", url + "/y.txt"));
    }

    @Test
    public void deleteRemote() throws Exception
    {
        assertEquals("[OK]", applet.deleteRemote(url + "/sub"));
        assertFalse(new File(root, dir + "/sub").exists());
        new File(root, dir + "/kept/in").mkdirs();
        // deleteRemote takes no recursive flag, so the file system class is called directly to
        // delete without recursion.
        RemoteFileSystem remote = new RemoteFileSystem(EFTFactory.getInstance());
        try
        {
            // A folder that still holds kept/in must be refused and left on disk.
            remote.delete(url + "/kept/", false);
            fail("a folder that is not empty is deleted without recursion");
        }
        catch (ClientException e)
        {
            assertTrue(new File(root, dir + "/kept/in").isDirectory());
        }
        // An empty folder goes without recursion.
        remote.delete(url + "/kept/in/", false);
        assertFalse(new File(root, dir + "/kept/in").exists());
    }

    @Test
    public void makeRemoteDirectory()
    {
        // A name with a space must arrive as the folder named new dir.
        assertEquals("[OK]", applet.makeRemoteDirectory(url + "/new dir"));
        assertTrue(new File(root, dir + "/new dir").isDirectory());
    }

    @Test
    public void quotaErrorsOnMakeDirectory() throws Exception
    {
        EftServer full = AppletFixture.server(root, "--quota", "1");
        String fullUrl = AppletFixture.url(full) + "/" + dir;
        // This server's quota makes folder creation fail with 412, and the text after " =" comes
        // from the server's error header.
        assertEquals("![CANNOTMAKEDIRECTORY][HTTP/1.1 412 Precondition Failed =Max+Quota+Reached]", applet.makeRemoteDirectory(fullUrl + "/d"));
        full.stop();
    }

    @Test
    public void listErrorCarriesTheServerError() throws Exception
    {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            // The value of the EftHttpError header is what the client appends to the status line
            // after " =".
            ex.getResponseHeaders().set("EftHttpError", "Folder+Not+Allowed");
            ex.sendResponseHeaders(412, -1);
            ex.close();
        });
        refusing.start();
        String answer = applet.listRemote("http://127.0.0.1:" + refusing.getAddress().getPort() + "/x");
        refusing.stop(0);
        assertEquals("![CANNOTLIST][HTTP/1.1 412 Precondition Failed =Folder+Not+Allowed]", answer);
    }

    /** Basic auth, the session cookie that the server sets, and logout ending it. */
    @Test
    public void authCookieAndLogout() throws Exception
    {
        EftServer secured = AppletFixture.server(root, "--user", "joe", "--password", "secret");
        String securedUrl = AppletFixture.url(secured) + "/" + dir + "/";
        // A wrong password gives 401 and CANNOTLIST.
        connect(secured, "joe", "wrong");
        assertEquals("![CANNOTLIST][HTTP/1.1 401 Unauthorized]", applet.listRemote(securedUrl));
        connect(secured, "joe", "secret");
        assertTrue(applet.listRemote(securedUrl).startsWith("[OK][[/" + dir + "/a.txt|"));
        // With credentials cleared, the listing still succeeds because the session cookie from the
        // last successful request is sent back. Logout ends that session and brings the 401 back.
        connect(secured, "", "");
        assertTrue("the session cookie is sent back", applet.listRemote(securedUrl).startsWith("[OK][["));
        assertEquals("[OK]", applet.logout());
        assertEquals("![CANNOTLIST][HTTP/1.1 401 Unauthorized]", applet.listRemote(securedUrl));
        secured.stop();
    }

    /** A proxy that asks for Basic credentials and records the headers of what it forwards. */
    private static HttpServer proxy(List<String> seen)
    {
        try
        {
            HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy.createContext("/", ex -> {
                // Records each request's URI with both authorization headers, so tests can check
                // which credentials each request carried.
                String credentials = ex.getRequestHeaders().getFirst("Proxy-Authorization");
                seen.add(ex.getRequestURI() + " proxy=" + credentials + " auth=" + ex.getRequestHeaders().getFirst("Authorization"));
                if (credentials == null)
                {
                    ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    // Without proxy credentials the proxy answers a 407 with a Basic challenge and
                    // forwards nothing.
                    ex.sendResponseHeaders(407, -1);
                    ex.close();
                    return;
                }
                // A proxy request carries an absolute URI, so it is opened directly with the same
                // method and the server's Authorization header.
                HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (ex.getRequestHeaders().getFirst("Authorization") != null)
                    c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
                int code = c.getResponseCode();
                c.getHeaderFields().forEach((k, v) -> {
                    // Transfer-Encoding and Content-Length are left out because
                    // sendResponseHeaders sets the length of the relayed body itself.
                    if (k != null && !k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Content-Length"))
                        ex.getResponseHeaders().put(k, v);
                });
                // Error statuses carry their body on the error stream. An empty body is sent with
                // length -1, meaning none.
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody())
                {
                    out.write(body);
                }
            });
            proxy.start();
            return proxy;
        }
        catch (java.io.IOException e)
        {
            // Wrapping the IOException lets the helper be called without a throws clause.
            throw new AssertionError(e);
        }
    }

    /** Through the proxy with its credentials; preemptive auth sends the server's on the first request. */
    @Test
    public void proxyAndPreemptiveAuth() throws Exception
    {
        EftServer secured = AppletFixture.server(root, "--user", "joe", "--password", "secret");
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = proxy(seen);
        String listed = AppletFixture.url(secured) + "/" + dir + "/";
        // The Proxy-Authorization value expected for proxy user pu and password pp.
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("pu:pp".getBytes());
        connect(secured, "joe", "secret");
        applet.setProxyInformation("127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "pu", "pp");
        try
        {
            applet.setPreemptiveAuth("false");
            assertTrue(applet.listRemote(listed).startsWith("[OK][[/" + dir + "/a.txt|"));
            // Without preemptive auth, the last request carries both credentials. With the default
            // engine, the first request carried neither and was answered by a challenge.
            assertTrue(seen.toString(), seen.get(seen.size() - 1).startsWith(listed + " proxy=" + basic + " auth=Basic "));
            if (engine.equals("default"))
                assertEquals(listed + " proxy=null auth=null", seen.get(0));
            seen.clear();
            secured.stop();
            // A new server, so the second half starts without the session of the first.
            secured = AppletFixture.server(root, "--user", "joe", "--password", "secret");
            connect(secured, "joe", "secret");
            applet.setPreemptiveAuth("true");
            listed = AppletFixture.url(secured) + "/" + dir + "/";
            assertTrue(applet.listRemote(listed).startsWith("[OK][["));
            // With preemptive auth, the very first request already carries both the proxy and the
            // server credentials.
            assertTrue(seen.get(0), seen.get(0).startsWith(listed + " proxy=" + basic + " auth=Basic "));
        }
        finally
        {
            // Turns preemptive auth off and removes param3 and param1 from the applet's
            // configuration properties before both servers stop, so later tests on the shared
            // applet start without these settings.
            applet.setPreemptiveAuth("false");
            applet.getConf().getProperties().remove("param3");
            applet.getConf().getProperties().remove("param1");
            proxy.stop(0);
            secured.stop();
        }
    }
}
