/*
 * Checks how EFTApplet reacts to settings given at start or changed later through
 * setAppletProperty and the static setEncoding, against a server started for each test, and checks
 * GsCheckSum's CRC32 and MD5 against the JDK's own results. Each test fills the server and applet
 * fields as it needs them. The @After method resets the static encoding and then stops whichever
 * of the two were started, so a test that fails midway still leaves the next one with the default
 * encoding and no running server.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Test;

import eftserver.EftServer;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.util.GsCheckSum;

/** Settings from the page and the applet's parameters, and GsCheckSum. */
public class SettingsTest
{
    /**
     * Left null by gsCheckSum, which starts no server, so stop checks both fields before using
     * them.
     */
    private EftServer server;
    private EFTApplet applet;

    @After
    public void stop()
    {
        // The encoding is static and so outlives the applet; it is reset here, before anything
        // else, so a test that set ISO-8859-1 and then failed cannot change the names sent by the
        // next test.
        EFTApplet.setEncoding(null);
        if (applet != null)
            applet.stop();
        if (server != null)
            server.stop();
    }

    @Test
    public void setEncodingListsNamesInThatCharsetOnBothEngines() throws Exception
    {
        File root = AppletFixture.folder("root");
        AppletFixture.write(new File(root, "caf\u00e9.txt"), "x".getBytes());
        // The server reads names as ISO-8859-1, so é is one byte on the wire and only a client
        // using the same charset names the file.
        server = AppletFixture.server(root, "--encoding", "ISO-8859-1");
        applet = AppletFixture.unlocked(server);
        String url = AppletFixture.url(server);
        EFTApplet.setEncoding("ISO-8859-1");
        assertTrue(applet.listRemote(url + "/").startsWith("[OK][[/caf\u00e9.txt|file|1|"));
        // Switches to the built-in engine and lists again, so the same encoding must hold on both
        // engines.
        applet.setAppletProperty("modeprefix", "builtin");
        assertTrue(applet.listRemote(url + "/").startsWith("[OK][[/caf\u00e9.txt|file|1|"));
        assertTrue(applet.infoRemote(url + "/caf\u00e9.txt").startsWith("[OK][" + url + "/caf\u00e9.txt|file|1|"));
        EFTApplet.setEncoding(null);
        // With the encoding back to its default, the same name is sent in another charset, the
        // server answers 404, and the applet reports CANNOTGETINFO with that status line.
        assertEquals("UTF-8 names do not name the file", "![CANNOTGETINFO][HTTP/1.1 404 Not Found]", applet.infoRemote(url + "/caf\u00e9.txt"));
    }

    @Test
    public void defaultEncodingIsUtf8() throws Exception
    {
        File root = AppletFixture.folder("root");
        File local = AppletFixture.write(new File(AppletFixture.folder("local"), "up.txt"), "\u00fc".getBytes("UTF-8"));
        server = AppletFixture.server(root);
        applet = AppletFixture.unlocked(server);
        // The @After has left the encoding null, so über.txt only appears on the server if the
        // name is sent in the charset the server reads by default.
        String id = AppletFixture.id(applet.upload(local.getPath(), AppletFixture.url(server) + "/\u00fcber.txt"));
        AppletFixture.await(applet, id, 1);
        assertTrue(new File(root, "\u00fcber.txt").isFile());
    }

    @Test
    public void initReadsQueueConcurrencyAndVerboseMode() throws Exception
    {
        server = AppletFixture.server(AppletFixture.folder("root"));
        applet = AppletFixture.unlocked(server, "queueconcurrency", "3", "verbosemode", "debug");
        assertEquals(3, QueueManager.getInstance().getConcurrency());
        // The logger name is arbitrary: a logger obtained after init shows what verbosemode set,
        // here debug on but trace off.
        Log log = LogFactory.getLog("seltavio.eft.jclient.Later");
        assertTrue(log instanceof SimpleLog);
        assertTrue(log.isDebugEnabled());
        assertFalse(log.isTraceEnabled());
        applet.stop();
        // A new applet runs init again; with verbosemode none, even error logging is off.
        applet = AppletFixture.unlocked(server, "verbosemode", "none");
        assertFalse(LogFactory.getLog("seltavio.eft.jclient.Quiet").isErrorEnabled());
        // queueconcurrency can also be changed after init, and the QueueManager singleton then
        // reports the new value.
        assertEquals("[OK]", applet.setAppletProperty("queueconcurrency", "2"));
        assertEquals(2, QueueManager.getInstance().getConcurrency());
    }

    @Test
    public void logMsgLogsAtInfo() throws Exception
    {
        server = AppletFixture.server(AppletFixture.folder("root"));
        applet = AppletFixture.unlocked(server);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // A handler on the java.util.logging logger named after EFTApplet captures what logMsg
        // writes; SimpleFormatter puts the level name before the message, hence the INFO: prefix
        // being searched for.
        java.util.logging.Handler handler = new java.util.logging.StreamHandler(new PrintStream(err), new java.util.logging.SimpleFormatter());
        java.util.logging.Logger.getLogger(EFTApplet.class.getName()).addHandler(handler);
        applet.logMsg("from the page");
        // StreamHandler buffers its output, so it is flushed before the bytes are read.
        handler.flush();
        assertTrue(err.toString(), err.toString().contains("INFO: from the page"));
    }

    @Test
    public void gsCheckSum() throws Exception
    {
        byte[] data = AppletFixture.data(5000, 3);
        File f = AppletFixture.write(new File(AppletFixture.folder("local"), "sum.bin"), data);
        CRC32 crc = new CRC32();
        crc.update(data);
        // calculateCRC32 must equal java.util.zip.CRC32 over the same bytes, and a missing file
        // must give CHECKSUM_ERROR instead of throwing.
        assertEquals(crc.getValue(), GsCheckSum.calculateCRC32(f.getPath()));
        assertEquals(GsCheckSum.CHECKSUM_ERROR, GsCheckSum.calculateCRC32(f.getPath() + ".none"));
        // createMD5 must equal the JDK MD5 digest of the file's bytes, and a missing file must
        // give null.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), new GsCheckSum().createMD5(f.getPath()));
        assertNull(new GsCheckSum().createMD5(f.getPath() + ".none"));
    }
}
