/*
 * Runs Downloader against real HTTP on the loopback address. setUp writes four 300000-byte files
 * of seeded random data, serves them with ContentServer, and removes the network before creating
 * the Downloader, so each Request only queues. goOnline then restores the network, broadcasts the
 * change and drains the main looper, which starts the downloads. The Request listeners record
 * state, fail reason and progress; the tests poll these with waitFor, then compare the saved bytes
 * with the served files.
 */
package de.ixlavan.sophia.service.download;

import static de.ixlavan.sophia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import de.ixlavan.sophia.util.RemoteFileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds names in the order their downloads reach COMPLETE, which a failed download reports too
     * (as missing does). Callbacks may come from download threads, hence the concurrent list.
     */
    private final List<String> completed = new CopyOnWriteArrayList<>();
    private ContentServer server;
    private String baseURL;
    private File root;
    private Downloader downloader;
    private NetworkInfo network;

    /** Records a request's state; pauses its download at the first bytes when asked to. */
    private class Request implements Downloader.DownloadListener {
        final String name;
        final boolean pauseAtFirstBytes;
        final File target;
        /**
         * These are volatile because download callbacks write them while waitFor reads them on the
         * test thread.
         */
        volatile DownloadState state;
        volatile DownloadFailReason failReason;
        volatile long maxProgress;
        DownloadProxy proxy;

        /**
         * file is the path on the server, and name is the local target and the list label, so two
         * Requests can fetch one file, as b and b2 do. The size 300000 matches the files from
         * setUp.
         */
        Request(String file, String name, int priority, boolean pauseAtFirstBytes) throws IOException {
            this.name = name;
            this.pauseAtFirstBytes = pauseAtFirstBytes;
            target = new File(tmp.getRoot(), name);
            proxy = downloader.download(new RemoteFileInfo(url(file), 300000, target), priority, this);
        }

        public void onDownloadStateChanged(DownloadState state, DownloadFailReason failReason) {
            this.failReason = failReason;
            this.state = state;
            if (state == DownloadState.COMPLETE) {
                completed.add(name);
            }
        }

        public void onDownloadProgress(long progress, long fileSize) {
            // maxProgress is still 0 only on the first progress call, so the download pauses after
            // its first bytes and does not pause again after a resume.
            if (pauseAtFirstBytes && maxProgress == 0) {
                proxy.pause();
            }
            maxProgress = Math.max(maxProgress, progress);
        }

        void assertWhole(String file) throws IOException {
            assertArrayEquals(Files.readAllBytes(new File(root, file).toPath()), Files.readAllBytes(target.toPath()));
        }
    }

    private URL url(String file) throws IOException {
        return new URL(baseURL + "/" + file);
    }

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder();
        // The fixed seed gives the same bytes on every run, and each file takes the next 300000
        // bytes, so the four files differ.
        Random random = new Random(1);
        for (String name : new String[]{"a", "b", "c", "x"}) {
            byte[] bytes = new byte[300000];
            random.nextBytes(bytes);
            Files.write(new File(root, name).toPath(), bytes);
        }
        server = new ContentServer(root).start();
        baseURL = server.getBaseURL();
        // requests are queued while offline, so the order is the queue's alone
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so that goOnline can put it back.
        network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        downloader = new Downloader(app);
    }

    @After
    public void tearDown() {
        downloader.shutdown();
        server.stop();
    }

    private void goOnline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so idling it lets the Downloader see the
        // network and start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsWholeByPrioritySharingTransfersFailing404ForGood() throws Exception {
        Request a = new Request("a", "a", 1, false);
        Request b = new Request("b", "b", 5, false);
        Request c = new Request("c", "c", 3, false);
        Request b2 = new Request("b", "b2", 2, false);
        Request missing = new Request("missing", "missing", 4, false);
        goOnline();
        // The priorities are b 5, missing 4, c 3, b2 2 and a 1. missing gets a 404, ends with
        // INVALID_SERVER_RESPONSE and is still listed as completed.
        waitFor(() -> completed.size() == 5);
        // b2 shares b's transfer, so it doesn't wait for c
        assertEquals(Arrays.asList("b", "b2", "missing", "c", "a"), completed);
        assertEquals(DownloadFailReason.INVALID_SERVER_RESPONSE, missing.failReason);
        a.assertWhole("a");
        b.assertWhole("b");
        b2.assertWhole("b");
        c.assertWhole("c");
    }

    @Test
    public void pausedDownloadWaitsResumesWithRangeAndCancelRemovesIt() throws Exception {
        Request x = new Request("x", "x", 1, true);
        Request a = new Request("a", "a", 1, true);
        // a's partial data lives in the cache's downloads folder under the identifier of a's URL.
        // The info here has size 0 and no target, so the name is expected to depend on the URL
        // alone.
        File partialA = new File(app.getCacheDir(), "downloads/" + new RemoteFileInfo(url("a"), 0, null).getIdentifier());
        goOnline();
        waitFor(() -> x.state == DownloadState.PAUSED && partialA.length() > 0);
        // A paused download must stay PAUSED on its own, and the target stays absent until
        // completion.
        Thread.sleep(200);
        assertEquals(DownloadState.PAUSED, x.state);
        assertFalse(x.target.exists());
        x.proxy.resume();
        a.proxy.cancel();
        waitFor(() -> x.state == DownloadState.COMPLETE);
        x.assertWhole("x");
        // with Range only the rest was sent
        assertEquals(300000, x.maxProgress);
        assertEquals(DownloadState.CANCELED, a.state);
        // Cancelling removes both the partial file in the cache and the target.
        assertFalse(partialA.exists() || a.target.exists());
    }

    @Test
    public void aResumedDownloadAsksForThePlainRest() throws Exception {
        // a server that encodes whenever gzip is accepted; for a Range, the rest of the encoded bytes
        byte[] plain = Files.readAllBytes(new File(root, "x").toPath());
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(plain);
        }
        HttpServer gzipServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gzipServer.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Stripping non-digits from an open range such as bytes=1234- leaves the offset 1234.
            // The offset applies to whichever body is sent, so a resumed request that accepted
            // gzip would get the tail of the compressed stream, which does not fit the plain bytes
            // already saved.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            byte[] body = gzip ? gzipped.toByteArray() : plain;
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        gzipServer.start();
        // Setting baseURL before the Request is built makes url() address this server, while the
        // ContentServer from setUp runs until tearDown.
        baseURL = "http://127.0.0.1:" + gzipServer.getAddress().getPort();
        Request x = new Request("x", "x", 1, true);
        goOnline();
        waitFor(() -> x.state == DownloadState.PAUSED);
        x.proxy.resume();
        waitFor(() -> x.state == DownloadState.COMPLETE);
        x.assertWhole("x");
        gzipServer.stop(0);
    }
}
