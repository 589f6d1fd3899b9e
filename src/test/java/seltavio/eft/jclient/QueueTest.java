/*
 * Exercises EFTApplet's transfer queue against a local HTTP server. The server takes or sends 64
 * KB of each transfer and then holds the exchange on a latch, so items stay in progress as long as
 * a test needs. After each test the latch is released, the server stopped, and queueconcurrency
 * put back to 10 on the shared applet. Status answers read "[OK][code|count|...]", and tests wait
 * for codes with AppletFixture.await.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The transfer queue of EFTApplet, with transfers held in progress by a server that stalls. */
public class QueueTest extends UnlockedAppletTest
{
    private static File big;
    private HttpServer stalling;
    private final CountDownLatch release = new CountDownLatch(1);
    private String url;

    @BeforeClass
    public static void bigFile() throws Exception
    {
        // 40 << 20 is 41,943,040 bytes, far more than the 64 KB the server reads, so an upload
        // cannot finish while the server stalls.
        big = AppletFixture.write(new File(AppletFixture.folder("local"), "big.bin"), new byte[40 << 20]);
    }

    /** Takes or sends 64 KB of a transfer, then stalls until released, then drops the connection. */
    @Before
    public void stallingServer() throws IOException
    {
        stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalling.createContext("/", ex -> {
            if (ex.getRequestMethod().equals("GET"))
            {
                // Announces 1 << 20 = 1,048,576 bytes but sends only 65,536, so a download stays
                // incomplete.
                ex.sendResponseHeaders(200, 1 << 20);
                ex.getResponseBody().write(new byte[65536]);
                ex.getResponseBody().flush();
            }
            else if (ex.getRequestMethod().equals("PUT"))
                ex.getRequestBody().readNBytes(65536);
            try
            {
                // HEAD requests are not held and get the 404 at once.
                if (!ex.getRequestMethod().equals("HEAD"))
                    release.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the handler still answers 404 and closes.
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // A pool that grows per exchange lets several stalled requests wait at the same time.
        stalling.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        stalling.start();
        url = "http://127.0.0.1:" + stalling.getAddress().getPort();
    }

    @After
    public void stopStalling()
    {
        // Releasing first lets held handlers finish before the server stops.
        release.countDown();
        stalling.stop(0);
        applet.setAppletProperty("queueconcurrency", "10");
    }

    @Test
    public void queueCalls() throws Exception
    {
        // One transfer at a time: the first upload runs and the second stays pending.
        applet.setAppletProperty("queueconcurrency", "1");
        String first = AppletFixture.id(applet.upload(big.getPath(), url + "/big.bin"));
        String second = AppletFixture.id(applet.upload(big.getPath(), url + "/second.bin"));
        // Waits for status 4 with a positive count in the second field.
        AppletFixture.until("bytes counted in item " + first, () -> applet.getItemStatus(first),
                status -> status.startsWith("[OK][4|") && Long.parseLong(status.split("\\|")[1]) > 0);
        assertEquals("[OK][1]", applet.getQueueSize("1"));
        assertEquals("[OK][1]", applet.getQueueSize("0"));
        assertEquals("[OK][[" + second + "]]", applet.getQueueItems("0"));
        // Cancelling without "true" is refused for an item in progress, and the answer carries its
        // status code.
        assertEquals("![CANNOTCANCELITEM][4]", applet.cancelItem(first, "false"));
        assertEquals("[OK]", applet.cancelAllPending());
        assertEquals("[OK][0]", applet.getQueueSize("0"));
        assertEquals("[OK]", applet.cancelItem(first, "true"));
        AppletFixture.await(applet, first, 2);
        // A pause before the item is looked for in the status-2 list.
        Thread.sleep(1000);
        assertTrue(applet.getQueueItems("2").contains("[" + first + "]"));
        assertEquals("[OK]", applet.removeItemFromQueueOut(first));
        assertFalse(applet.getQueueItems("2").contains("[" + first + "]"));
        // Once removed, the item is unknown to status queries.
        assertEquals("![ITEMNOTFOUND][null]", applet.getItemStatus(first));
    }

    /** A download whose server stops sending times out, and its read ends with it. */
    @Test
    public void stalledDownloadTimesOut() throws Exception
    {
        File target = new File(big.getParentFile(), "stalled.bin");
        String id = AppletFixture.id(applet.download(url + "/stalled.bin", target.getPath()));
        // Waits while the download is stalled; the release afterwards lets the held exchange end.
        AppletFixture.await(applet, id, 39, 3);
        release.countDown();
        Thread.sleep(1500);
        assertTrue(applet.getItemStatus(id), applet.getItemStatus(id).matches("\\[OK\\]\\[39\\|.*\\|Timed outFailure:1\\]"));
    }

    @Test
    public void cancelAllInProgressTellsTheDirections() throws Exception
    {
        String up = AppletFixture.id(applet.upload(big.getPath(), url + "/big.bin"));
        File target = new File(big.getParentFile(), "down.bin");
        String down = AppletFixture.id(applet.download(url + "/down.bin", target.getPath()));
        AppletFixture.await(applet, up, 4);
        AppletFixture.await(applet, down, 5);
        // cancelAllInProgress blocks until its transfers stop, so it runs on another thread. The
        // latch is released after 1.5 seconds to end the held exchanges. With one upload and one
        // download in progress, it answers "3".
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(applet::cancelAllInProgress);
        Thread.sleep(1500);
        release.countDown();
        assertEquals("3", answer.get(20, TimeUnit.SECONDS));
        AppletFixture.await(applet, up, 2);
        AppletFixture.await(applet, down, 2);
    }
}
