/*
 * Runs uploads and downloads through the applet's queue against a live server, then compares the
 * bytes that arrive with the bytes that were sent. The cases cover plain, chunked and gzip bodies,
 * resume with and without a CRC check, a CRC mismatch, server error codes and requeueing. Each
 * transfer call returns an id. AppletFixture.await is given that id and the status codes it may
 * stop on, and returns the status line, which the test then checks. The @After method puts back
 * resume off, no compression, the CRC check on and no requeue, so each test starts from the same
 * settings.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import eftserver.EftServer;
import jfileupload.transfer.client.core.TransferController;
import seltavio.eft.jclient.core.EFTFactory;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.http.EFTPutMethod;

/** Queued uploads and downloads against the EFT server stand-in, on both engines. */
public class TransferTest extends EngineTest
{
    /**
     * One local folder for the whole class; file names built from dir keep each test's files
     * apart.
     */
    private static File local;

    @BeforeClass
    public static void localFolder() throws Exception
    {
        local = AppletFixture.folder("local");
    }

    @After
    public void settings()
    {
        applet.setAppletProperty("resume", "false");
        applet.setAppletProperty("ziponfly", "none");
        // The CRC flag is static on EFTApplet, so it is reset through the class, not the instance.
        EFTApplet.setCRCCheckSelection("true");
        applet.setRequeueCount("0");
    }

    private File remote(String name)
    {
        // The file under the server root that url + "/" + name serves, so tests can seed remote
        // files and read back what arrived.
        return new File(root, dir + "/" + name);
    }

    private byte[] read(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void upload() throws Exception
    {
        byte[] data = AppletFixture.data(300000, 1);
        File f = AppletFixture.write(new File(local, dir + ".bin"), data);
        // await may stop on 1, 3, 6 or 7, but the match then demands 1, both 300000 fields equal
        // to the file length, and the server's 201 as the last field.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/up.bin")), 1, 3, 6, 7);
        assertTrue(status, status.matches("\\[OK\\]\\[1\\|300000\\|\\d+\\|300000\\|HTTP/1.1 201 Created\\]"));
        assertArrayEquals(data, read(remote("up.bin")));
    }

    @Test
    public void doUploadToAFolderTakesTheFileName() throws Exception
    {
        File f = AppletFixture.write(new File(local, dir + "/name.txt"), "named".getBytes());
        // DoUpload to a URL ending in / stores the file under its own local name.
        AppletFixture.await(applet, AppletFixture.id(applet.DoUpload(f.getPath(), url + "/")), 1);
        assertEquals("named", new String(read(remote("name.txt"))));
    }

    @Test
    public void uploadChunked() throws Exception
    {
        byte[] data = AppletFixture.data(200000, 2);
        File f = AppletFixture.write(new File(local, dir + ".bin"), data);
        AppletFixture.await(applet, AppletFixture.id(applet.uploadChunked(f.getPath(), url + "/chunked.bin")), 1);
        assertArrayEquals(data, read(remote("chunked.bin")));
    }

    @Test
    public void gzipUpload() throws Exception
    {
        // 100000 identical bytes compress to far fewer, so the gzip body is much shorter than the
        // file it carries.
        byte[] data = new String(new char[100000]).replace('\0', 'z').getBytes();
        File f = AppletFixture.write(new File(local, dir + ".txt"), data);
        applet.setAppletProperty("ziponfly", "gzip");
        // With gzip on, the stored file must still equal the uncompressed local bytes.
        AppletFixture.await(applet, AppletFixture.id(applet.uploadChunked(f.getPath(), url + "/zipped.txt")), 1);
        assertArrayEquals(data, read(remote("zipped.txt")));
        // The plain upload call with gzip on may also stop on 3 or 19; only 1 passes, and the
        // failing status shows in the message.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/plain.txt")), 1, 3, 19);
        assertTrue(status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(remote("plain.txt")));
    }

    /** A gzip body is as long as the server compressed it, not as the file it holds. */
    @Test
    public void gzipDownload() throws Exception
    {
        byte[] data = new String(new char[100000]).replace('\0', 'y').getBytes();
        AppletFixture.write(remote("zipped.txt"), data);
        applet.setAppletProperty("ziponfly", "gzip");
        File target = new File(local, dir + "-zipped.txt");
        // Only the code and the bytes are checked here, because counts taken from a compressed
        // body need not match the 100000-byte file.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/zipped.txt", target.getPath())), 1, 3, 6);
        assertTrue(status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(target));
    }

    /** A body given to EFTPutMethod only as its stream goes chunked. */
    @Test
    public void putMethodWithAStreamAlone() throws Exception
    {
        // Skipped on any engine but default, since this drives EFTPutMethod directly through
        // HttpClient rather than through the applet.
        Assume.assumeTrue(engine.equals("default"));
        EFTPutMethod put = new EFTPutMethod(url + "/stream.txt");
        put.setInputStream(new ByteArrayInputStream("streamed".getBytes()));
        // 201 is the server's answer for a created file.
        assertEquals(201, new HttpClient().executeMethod(put));
        assertEquals("streamed", new String(read(remote("stream.txt"))));
    }

    @Test
    public void download() throws Exception
    {
        byte[] data = AppletFixture.data(250000, 3);
        AppletFixture.write(remote("down.bin"), data);
        File target = new File(local, dir + "-down.bin");
        String status = AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/down.bin", target.getPath())), 1, 3, 6, 7);
        // Checks code 1 and the 250000-byte length; the bytes on disk must match exactly.
        assertTrue(status, status.startsWith("[OK][1|250000|"));
        assertArrayEquals(data, read(target));
    }

    /** Several sources into a local folder: each keeps its own name. */
    @Test
    public void downloadIntoAFolder() throws Exception
    {
        AppletFixture.write(remote("one.txt"), "one".getBytes());
        AppletFixture.write(remote("two.txt"), "two".getBytes());
        File folder = new File(local, dir + "-folder");
        // Created first, so the single target names an existing folder and each source keeps its
        // own name inside it.
        folder.mkdirs();
        // The applet's download call takes one source and one target, so this transfer is built by
        // hand and given straight to QueueManager.add, whose return value serves as the id.
        TransferController tc = EFTFactory.getInstance().getDownloadTransferController();
        // Copied into ArrayList because List.of gives an unmodifiable list.
        tc.setSource(new ArrayList<>(List.of(url + "/one.txt", url + "/two.txt")));
        tc.setTarget(new ArrayList<>(List.of(folder.getPath())));
        String id = String.valueOf(QueueManager.getInstance().add(tc));
        // Polls the folder listing until both names appear, then waits for the item to end on 1.
        AppletFixture.until("files in " + folder, () -> Arrays.toString(folder.list()), list -> list.contains("one.txt") && list.contains("two.txt"));
        AppletFixture.await(applet, id, 1);
        assertEquals("one", new String(read(new File(folder, "one.txt"))));
        assertEquals("two", new String(read(new File(folder, "two.txt"))));
    }

    @Test
    public void resumeUpload() throws Exception
    {
        byte[] data = AppletFixture.data(100000, 4);
        File f = AppletFixture.write(new File(local, dir + ".bin"), data);
        // The server already holds the first 40000 of the 100000 bytes, leaving 60000 for resume
        // to send.
        AppletFixture.write(remote("part.bin"), java.util.Arrays.copyOf(data, 40000));
        applet.setAppletProperty("resume", "true");
        // 6 is the CRC failure that the next test gets on a wrong part, so ending on 1 here means
        // the part already on the server matched.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/part.bin")), 1, 6);
        assertTrue(status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(remote("part.bin")));
        // A second upload, with the remote file now complete, must still end OK and leave the file
        // unchanged.
        status = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/part.bin")), 1, 3, 6);
        assertTrue("a remote file as long as the local one: " + status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(remote("part.bin")));
    }

    /** The CRC check covers the part already on the server: a part that differs fails it. */
    @Test
    public void resumeUploadOnADifferentPartFailsTheCrcCheck() throws Exception
    {
        File f = AppletFixture.write(new File(local, dir + ".bin"), AppletFixture.data(100000, 10));
        // The 40000 remote bytes come from a different seed than the local file, so the part on
        // the server differs and the CRC over the whole file cannot match.
        AppletFixture.write(remote("wrong.bin"), AppletFixture.data(40000, 11));
        applet.setAppletProperty("resume", "true");
        String status = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/wrong.bin")), 1, 6);
        assertTrue(status, status.startsWith("[OK][6|"));
    }

    /** The skipped part counts in the CRC but is not compressed: the gzip stream starts after it. */
    @Test
    public void gzipResumeUpload() throws Exception
    {
        byte[] data = new String(new char[100000]).replace('\0', 'z').getBytes();
        File f = AppletFixture.write(new File(local, dir + ".txt"), data);
        AppletFixture.write(remote("zpart.txt"), java.util.Arrays.copyOf(data, 40000));
        applet.setAppletProperty("resume", "true");
        applet.setAppletProperty("ziponfly", "gzip");
        // uploadChunked with resume and gzip together must still leave all 100000 bytes on the
        // server.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.uploadChunked(f.getPath(), url + "/zpart.txt")), 1, 3, 6);
        assertTrue(status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(remote("zpart.txt")));
    }

    @Test
    public void resumeUploadWithXcrc() throws Exception
    {
        byte[] data = AppletFixture.data(100000, 5);
        File f = AppletFixture.write(new File(local, dir + ".bin"), data);
        // With xcrc, a matching 40000-byte part (same.bin) is continued, a differing one
        // (other.bin) ends replaced by the full file, and a file already complete is skipped with
        // a message.
        applet.setAppletProperty("resume", "xcrc");
        AppletFixture.write(remote("same.bin"), java.util.Arrays.copyOf(data, 40000));
        AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/same.bin")), 1);
        assertArrayEquals(data, read(remote("same.bin")));
        byte[] other = AppletFixture.data(40000, 6);
        AppletFixture.write(remote("other.bin"), other);
        AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/other.bin")), 1);
        assertArrayEquals(data, read(remote("other.bin")));
        String skipped = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), url + "/same.bin")), 1);
        assertTrue(skipped, skipped.contains("because it is the same size and CRC on both local and remote"));
    }

    @Test
    public void resumeDownloadWithXcrc() throws Exception
    {
        byte[] data = AppletFixture.data(100000, 7);
        AppletFixture.write(remote("d.bin"), data);
        applet.setAppletProperty("resume", "xcrc");
        // 30000 of the 100000 bytes are on disk, matching the start of the server's file.
        File partial = AppletFixture.write(new File(local, dir + "-partial.bin"), java.util.Arrays.copyOf(data, 30000));
        AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/d.bin", partial.getPath())), 1);
        assertArrayEquals(data, read(partial));
        // A different seed, so this local part disagrees with the server, yet it must still end as
        // the full file.
        File wrong = AppletFixture.write(new File(local, dir + "-wrong.bin"), AppletFixture.data(30000, 8));
        AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/d.bin", wrong.getPath())), 1);
        assertArrayEquals(data, read(wrong));
        String skipped = AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/d.bin", partial.getPath())), 1);
        assertTrue(skipped, skipped.contains("because it is the same size and CRC on both local and remote"));
    }

    @Test
    public void resumeDownload() throws Exception
    {
        byte[] data = AppletFixture.data(100000, 9);
        AppletFixture.write(remote("r.bin"), data);
        applet.setAppletProperty("resume", "true");
        File partial = AppletFixture.write(new File(local, dir + "-r.bin"), java.util.Arrays.copyOf(data, 30000));
        String status = AppletFixture.await(applet, AppletFixture.id(applet.download(url + "/r.bin", partial.getPath())), 1, 3, 6);
        assertTrue("the CRC check covers the part on disk: " + status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(partial));
    }

    /** A server that answers a ranged GET with the whole file: it replaces the partial one. */
    @Test
    public void resumeDownloadFromAServerThatIgnoresTheRange() throws Exception
    {
        byte[] data = AppletFixture.data(50000, 13);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer noRange = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noRange.createContext("/", ex -> {
            // HEAD gets only the length; -1 tells HttpServer that no body follows.
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head)
                ex.getResponseBody().write(data);
            ex.close();
        });
        noRange.start();
        applet.setAppletProperty("resume", "true");
        // With the CRC check off, the result rests on the bytes alone: the 20000 on disk must give
        // way to all 50000, not have them appended.
        EFTApplet.setCRCCheckSelection("false");
        File partial = AppletFixture.write(new File(local, dir + "-whole.bin"), java.util.Arrays.copyOf(data, 20000));
        String from = "http://127.0.0.1:" + noRange.getAddress().getPort() + "/whole.bin";
        String status = AppletFixture.await(applet, AppletFixture.id(applet.download(from, partial.getPath())), 1, 3);
        // Stopped before the assertions, so a failing assertion still frees the port.
        noRange.stop(0);
        assertTrue(status, status.startsWith("[OK][1|"));
        assertArrayEquals(data, read(partial));
    }

    /** A server whose X-CRC differs from what was sent: CRCFAILED, unless the check is off. */
    @Test
    public void crcCheckAfterTransfer() throws Exception
    {
        HttpServer wrongCrc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrongCrc.createContext("/", ex -> {
            // The request body is drained before the answer is sent, so the client can finish
            // sending it.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("X-CRC", "0");
            // 201 for PUT and 200 for any other method, with no body either way.
            ex.sendResponseHeaders(ex.getRequestMethod().equals("PUT") ? 201 : 200, -1);
            ex.close();
        });
        wrongCrc.start();
        File f = AppletFixture.write(new File(local, dir + ".txt"), "checked".getBytes());
        String target = "http://127.0.0.1:" + wrongCrc.getAddress().getPort() + "/f.txt";
        // With the CRC check on, the upload must end on 6.
        AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), target)), 6);
        EFTApplet.setCRCCheckSelection("false");
        // The same server with the check off: the mismatch is ignored and the item ends on 1.
        AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), target)), 1);
        wrongCrc.stop(0);
    }

    @Test
    public void missingLocalFileFails() throws Exception
    {
        // A local file that does not exist ends on 3, and its status ends with the path followed
        // by Failure:1.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.upload(new File(local, "none").getPath(), url + "/none")), 3);
        assertTrue(status, status.endsWith("|" + new File(local, "none").getPath() + "Failure:1]"));
    }

    @Test
    public void serverErrorsMapToStatuses() throws Exception
    {
        File f = AppletFixture.write(new File(local, dir + ".txt"), "data".getBytes());
        // Two more servers over the same root, one refusing writes and one with a quota of 1,
        // drive the 403 and 412 paths.
        EftServer readonly = AppletFixture.server(root, "--readonly");
        // A 403 maps to status 14 and a 412 to status 12, each carrying the status line and the
        // server's reason after "=".
        String denied = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), AppletFixture.url(readonly) + "/" + dir + "/x")), 14);
        assertTrue(denied, denied.contains("|HTTP/1.1 403 Forbidden = Access+Denied"));
        EftServer full = AppletFixture.server(root, "--quota", "1");
        String quota = AppletFixture.await(applet, AppletFixture.id(applet.upload(f.getPath(), AppletFixture.url(full) + "/" + dir + "/x")), 12);
        assertTrue(quota, quota.contains("|HTTP/1.1 412 Precondition Failed = Max+Quota+Reached"));
        readonly.stop();
        full.stop();
    }

    @Test
    public void requeueCountRetriesThenFails() throws Exception
    {
        // With 2 requeues, the missing file is tried three times, which is why the status ends in
        // Failure:3 and not Failure:1.
        assertEquals("[OK]", applet.setRequeueCount("2"));
        String id = AppletFixture.id(applet.upload(new File(local, "gone").getPath(), url + "/gone"));
        String status = AppletFixture.await(applet, id, 3);
        assertTrue(status, status.endsWith("Failure:3]"));
        // Once the item has finished, getQueueItems("2") must list its id in brackets.
        AppletFixture.until("finished items", () -> applet.getQueueItems("2"), items -> items.contains("[" + id + "]"));
    }
}
