package com.obvifen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvifen.hosts.ObjectStorageStandIn;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The one append a test's stop makes, with its 5-second limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushDataTaskTest {
    private final ObjectStorageStandIn storage = ObjectStorageStandIn.shared();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    /**
     * Each call builds a fresh task and sets the callback on what uploadData returns; each entry
     * carries the startOffset that the outcome reports.
     */
    private void push(long id, byte[] data, long position) {
        new PushDataTask(BaseApplication.getInstance()).uploadData(id, data, position).setCallback(new PushDataTask.UploadCallback() {
            @Override
            public void onSuccess(long startOffset) {
                results.add("success " + startOffset);
            }

            @Override
            public void onFail(long startOffset) {
                results.add("fail " + startOffset);
            }

            @Override
            public void onTimeOut(long startOffset) {
                results.add("timeout " + startOffset);
            }
        });
    }

    @Test
    public void anAppendGivesTheNextPositionARefusedOneFailsAndNoAnswerTimesOutAfterFiveSeconds() throws Exception {
        // Varies the id per run, so the key ecg/<id> is likely new in the shared storage.
        long id = 180000 + System.nanoTime() % 100000;
        byte[] data = {1, 2, 3, 4, 5};
        push(id, data, 0);
        // Five bytes appended at 0 report 5, the position where the next append starts.
        assertEquals("success 5", results.poll(5, TimeUnit.SECONDS));
        push(id, data, 0);
        // Repeating position 0 once the object holds 5 bytes is refused, and the stored bytes
        // remain those of the first append.
        assertEquals("fail 0", results.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(data, storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id));

        // storage that takes the request and never answers
        String endpoint = BasicService.OSS_ENDPOINT;
        // The OS accepts the connection into the backlog of 5, but nothing reads or replies, so
        // only the task's own timer can end the upload.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BasicService.OSS_ENDPOINT = "http://127.0.0.1:" + silent.getLocalPort();
            long start = System.currentTimeMillis();
            push(id, data, 5);
            // Waits past the 5-second limit; the elapsed-time check shows the timeout did not come
            // early.
            assertEquals("timeout 5", results.poll(8, TimeUnit.SECONDS));
            assertTrue(System.currentTimeMillis() - start >= PushDataTask.TIMEOUT_MS);
        } finally {
            // The endpoint is a shared static, so later tests would otherwise reach a closed
            // socket.
            BasicService.OSS_ENDPOINT = endpoint;
        }
        // the late failure of the closed connection is not reported
        assertNull(results.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void anAppendWithoutACallbackStopsItsTimerOnceStored() throws Exception {
        long id = 180000 + System.nanoTime() % 100000;
        byte[] data = {1, 2, 3, 4, 5};
        // Snapshot of the live threads, so that only threads started by this upload are checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        new PushDataTask(BaseApplication.getInstance()).uploadData(id, data, 0);
        long end = System.currentTimeMillis() + 5000;
        // With no callback, the test can only poll storage, for up to 5 seconds, to learn that the
        // append landed.
        while (storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertArrayEquals(data, storage.getObject(BasicService.OSS_BUCKET, "ecg/" + id));
        // Gives the task 1.5 seconds after storing to cancel its timer; java.util.Timer names its
        // threads "Timer-N" by default, so a new thread with that name means the timer is still
        // alive.
        Thread.sleep(1500);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName(), !before.contains(t) && t.getName().startsWith("Timer-"));
        }
    }
}
