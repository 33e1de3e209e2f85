/*
 * Runs Opch and Infocast against a local head end that multicasts Infocast files. It checks that
 * files come back under names built from their two hex IDs and file name, and that each kind of
 * failure returns its own error code. It also checks that reads end once the app clock passes
 * their limit. The clock test advances Robolectric's SystemClock from the test thread while the
 * read blocks on a thread of its own.
 */
package com.RenmeNo.opch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.RenmeNo.MovistarFile;

import headend.HeadEnd;
import headend.HeadEnd.InfocastFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OpchTest {

    @Test
    public void readsTheCarouselAndItsFilesByName() throws Exception {
        int port = HeadEnd.freePort();
        try (HeadEnd headEnd = new HeadEnd()) {
            // Each name is the two IDs as four hex digits each, then the file name: 0x0001 and
            // 0x4000 give "0001_4000_cfg.resources.url".
            headEnd.infocast(port,
                    new InfocastFile(0x0001, 0x4000, "cfg.resources.url", "http://profiles.headend.test:2001/x".getBytes()),
                    new InfocastFile(0x0007, 0x0001, "var.utctime", "1765933200".getBytes()),
                    new InfocastFile(0x0003, 0x0001, "big.bin", new byte[1500]));
            Opch opch = new Opch("127.0.0.1", port);

            assertEquals(0, opch.updateOpchData());
            assertEquals("http://profiles.headend.test:2001/x", opch.getFile("0001_4000_cfg.resources.url").string);
            assertEquals("1765933200", opch.getFile("0007_0001_var.utctime").string);
            // The 1500-byte file holds only zero bytes, so it is checked by its buffer length
            // rather than its text.
            assertEquals(1500, opch.getFile("0003_0001_big.bin").bufferLength);
            assertNull(opch.getFile("0001_0001_missing"));
        }
    }

    @Test
    public void errorCodes() throws Exception {
        // "[::1" lacks its closing bracket and can't be resolved, yet the call still returns the
        // empty-file-list code.
        assertEquals("an address that can't be resolved leaves it without files",
                Infocast.EMPTY_FILELIST_ERROR, new Opch("[::1", 5000).updateOpchData());

        try (DatagramSocket taken = new DatagramSocket(HeadEnd.freePort())) {
            // The test's own socket already holds the port, and the read returns the I/O code.
            assertEquals(Infocast.IO_ERROR, new Opch("127.0.0.1", taken.getLocalPort()).updateOpchData());
        }

        int port = HeadEnd.freePort();
        try (HeadEnd headEnd = new HeadEnd()) {
            // A single 20-byte packet is too short for the header and gives the parse code.
            headEnd.carousel(port, Collections.singletonList(new byte[20]));
            assertEquals("a packet shorter than the header", Infocast.PARSE_ERROR, new Opch("127.0.0.1", port).updateOpchData());
        }
    }

    /** Runs a read on a thread of its own while the app's clock runs on, a minute at a time. */
    private static int readAsTheClockRuns(Callable<Integer> read) throws Exception {
        // At most 30 simulated minutes pass, with 200 ms of real time after each step for the
        // reading thread to see the new time. If the read is still running, get throws a
        // TimeoutException after one more second.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<Integer> result = thread.submit(read);
        for (int i = 0; i < 30 && !result.isDone(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            Thread.sleep(200);
        }
        thread.shutdown();
        return result.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void readsEndAtTheirTimeLimit() throws Exception {
        int silent = HeadEnd.freePort();
        // With no sender, the read lasts until its clock limit and ends with no files.
        assertEquals("nothing is sent", Infocast.EMPTY_FILELIST_ERROR,
                readAsTheClockRuns(() -> new Opch("127.0.0.1", silent).updateOpchData()));

        int port = HeadEnd.freePort();
        try (HeadEnd headEnd = new HeadEnd()) {
            headEnd.infocast(port, new InfocastFile(0x0007, 0x0001, "var.utctime", "1765933200".getBytes()));
            Infocast infocast = new Infocast("127.0.0.1", port);
            // The filter names only a file the head end never sends, so the read can't finish
            // early; var.utctime is sent but is not counted.
            HashMap<String, MovistarFile> filter = new HashMap<>();
            filter.put("0001_0001_never.sent", null);
            readAsTheClockRuns(() -> infocast.update(filter));
            assertEquals(0, infocast.getFilesNumber());
        }
    }
}
