/*
 * Drives DownloadPool's queue by hand, with no network or transfer: requests are added, downloads
 * are taken out with getNext, and states are read back through the proxies. The tests cover
 * priority order with preemption and raising, a retry after an interruption against giving up on a
 * bad server response, and a download that is queued just as the processing loop finds the pool
 * empty.
 */
package de.ixlavan.sophia.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.ixlavan.sophia.util.RemoteFileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class DownloadPoolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every listener that add creates writes this field, so it holds the fail reason of the latest
     * state change of any request.
     */
    private DownloadFailReason lastFail;

    private DownloadProxy add(DownloadPool pool, String name, int priority) throws Exception {
        RemoteFileInfo info = new RemoteFileInfo(new URL("http://127.0.0.1/" + name), 10, new File(tmp.getRoot(), name));
        return pool.addRequest(new DownloadRequest(info, priority, new Downloader.DownloadListener() {
            public void onDownloadStateChanged(DownloadState state, DownloadFailReason failReason) { lastFail = failReason; }
            public void onDownloadProgress(long progress, long fileSize) { }
        }));
    }

    private String next(DownloadPool pool) {
        // Call this only while a download is waiting, because getNext gives null on an empty pool.
        return pool.getNext().getURL().getPath();
    }

    @Test
    public void higherPriorityPreemptsAndRequestsRaiseTheirDownload() throws Exception {
        DownloadPool pool = new DownloadPool(tmp.newFolder());
        DownloadProxy a = add(pool, "a", 1);
        assertEquals("/a", next(pool));
        assertEquals(DownloadState.STARTED, a.getState());
        add(pool, "b", 5);
        assertEquals(DownloadState.QUEUED, a.getState());
        add(pool, "c", 3);
        // This request raises a from 1 to 9, against b at 5 and c at 3, so the order is a, b, c.
        // Before that, b's arrival at 5 had put the started a back to QUEUED.
        add(pool, "a", 9);
        assertEquals("/a", next(pool));
        assertEquals("/b", next(pool));
        assertEquals("/c", next(pool));
    }

    @Test
    public void interruptionIsRetriedServerErrorIsNot() throws Exception {
        DownloadPool pool = new DownloadPool(tmp.newFolder());
        DownloadProxy a = add(pool, "a", 1);
        Download d = pool.getNext();
        // An interruption requeues the same Download with a retry delay, and getNext hands out
        // that very object again.
        d.fail(DownloadFailReason.INTERRUPTED);
        assertEquals(DownloadState.QUEUED, a.getState());
        assertTrue(d.getDelay() > 0);
        assertSame(d, pool.getNext());
        d.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
        assertEquals(DownloadState.COMPLETE, a.getState());
        assertEquals(DownloadFailReason.INVALID_SERVER_RESPONSE, lastFail);
        assertNull(pool.getNext());
        assertEquals(0, pool.getQueueSize());
    }

    @Test
    public void aDownloadQueuedAsTheLoopEndsIsStillProcessed() throws Exception {
        DownloadPool pool = new DownloadPool(tmp.newFolder()) {
            @Override
            protected synchronized Download getNext() {
                Download d = super.getNext();
                if (d == null && getQueueSize() == 0) {
                    // another thread queues b just as the loop finds the pool empty
                    try {
                        add(this, "b", 1);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                return d;
            }
        };
        // The processor runs its loop on the main looper, and runOneTask below runs exactly one of
        // its tasks.
        new DownloadQueueProcessor(Looper.getMainLooper(), pool, null).setConnectionAvailable(true);
        add(pool, "a", 1).pause();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the loop is posted again for b
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
