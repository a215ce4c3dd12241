/*
 * Drives the download engine against a local HTTP server that answers Range requests with 206
 * slices and records each Range header. The test builds a one-file task whose checksum is the
 * data's SHA-1, starts it and waits on a latch that either outcome counts down. It then checks
 * several results: the written file equals the served bytes, there were exactly two 150 KB range
 * requests, the task stored in SQLite is DOWNLOADED with all its bytes, and only one outcome
 * fired. The RealClock shadow is also used by FirmwareToWatchTest.
 */
package com.cyrero.movetime.wifiwatch.fota.downloadengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.cyrero.movetime.wifiwatch.fota.model.DownloadInfo;
import com.cyrero.movetime.wifiwatch.fota.model.DownloadState;
import com.cyrero.movetime.wifiwatch.fota.model.UpdatePackage;
import com.cyrero.movetime.wifiwatch.fota.notify.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every SystemClock.sleep in this test, the engine's included, goes through RealClock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadEngineTest.RealClock.class)
public class DownloadEngineTest {
    /**
     * The engine's stall watchdog sleeps on its own thread: a real sleep, where the paused clock's
     * would move the clock on at once and take every part for stalled.
     */
    @Implements(SystemClock.class)
    public static class RealClock extends ShadowPausedSystemClock {
        /**
         * Robolectric swaps this in for SystemClock.sleep in code that runs under the shadow.
         */
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so the sleeping thread can still tell it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    private ServerSocket server;

    @After
    public void stopServer() throws IOException {
        if (server != null) server.close();
    }

    /**
     * Serves data over HTTP on this machine, each Range request with its slice (206), one request a
     * connection, connections at once. The engine tries HTTPS first: its TLS hello is read and the
     * connection closed at once, so the engine falls back to HTTP without waiting out its read
     * timeout. Gives the host.
     */
    private String serve(final byte[] data, final List<String> ranges) throws IOException {
        // Port 0 asks for any free port, with a backlog of 50; the socket listens on loopback
        // only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Each connection gets its own thread, so the engine's parts are served at the
                    // same time and not one after another.
                    new Thread(() -> answer(socket, data, ranges)).start();
                }
            } catch (IOException e) {
                // closed: the test is over
            }
        });
        // As a daemon, the thread blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The host has no scheme, and the test hands it to the engine as the mirror.
        return "localhost:" + server.getLocalPort();
    }

    private static void answer(Socket socket, byte[] data, List<String> ranges) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // A TLS record begins with the handshake type 0x16. On a plain HTTP request this read
            // eats only the first letter of the request line, which is never parsed.
            if (in.read() == 0x16) {
                // a TLS record: version, length, body
                in.skipBytes(2);
                // The two version bytes are skipped, then the record body by its 16-bit length, so
                // the whole hello is read before the socket closes.
                in.skipBytes(in.readUnsignedShort());
                return;
            }
            BufferedReader head = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String range = null;
            // Header lines are read up to the blank line that ends them, or to the end of the
            // stream.
            for (String line; (line = head.readLine()) != null && !line.isEmpty(); ) {
                // The header name is matched without regard to case; if Range comes more than
                // once, the last one wins.
                if (line.toLowerCase().startsWith("range:")) range = line.substring(6).trim();
            }
            // Ranges are recorded in the order requests arrive, from threads that run at the same
            // time.
            ranges.add(range);
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            // Only the bytes=from-to form is handled; matches() must run before group() can be
            // read.
            m.matches();
            int from = Integer.parseInt(m.group(1));
            // The end is clamped to the last index. For example, bytes=153600-999999 on 307200
            // bytes serves up to 307199.
            int to = Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            OutputStream out = s.getOutputStream();
            // Content-Length is to - from + 1, so bytes=0-153599 gives 153600. Connection: close
            // keeps it to one request per connection.
            out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (to - from + 1)
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data, from, to - from + 1);
        } catch (IOException e) {
            // the engine dropped the connection
        }
    }

    @Test
    public void fetchesPackageInRangesAndVerifiesChecksum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 300 * 1024 = 307200 bytes. The fixed seed 7 makes the content the same on every run.
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        // Server threads add to this list while the test thread reads it.
        List<String> ranges = new CopyOnWriteArrayList<>();
        String mirror = serve(data, ranges);

        // The check result names the file and its checksum; the download info its mirror and path.
        UpdatePackage check = new UpdatePackage();
        check.fileCount = 1;
        UpdatePackage.FileEntry entry = new UpdatePackage.FileEntry();
        entry.fileName = "M1test.ota";
        entry.fileId = "f1";
        entry.fileSize = data.length;
        StringBuilder sha1 = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, which gives 40 characters for SHA-1.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sha1.append(String.format("%02x", b));
        entry.checkSum = sha1.toString();
        check.files.add(entry);
        DownloadInfo info = new DownloadInfo();
        info.servers.add(mirror);
        DownloadInfo.FileInfo file = new DownloadInfo.FileInfo();
        file.url = "/files/M1test.ota";
        // The FileInfo and the FileEntry carry the same id, f1.
        file.fileId = "f1";
        info.files.add(file);

        DownloadTask task = new DownloadTask();
        task.setId("task1");
        task.setUpdateInfo(check.toJson());
        task.setDownloadInfo(info.toJson());
        // The task starts in CHECKED, with its update info and download info already set.
        task.setState(DownloadState.CHECKED.name());
        task.setTotalBytes(data.length);

        final List<String> outcomes = new CopyOnWriteArrayList<>();
        // A count of one: whichever outcome comes first releases the wait.
        final CountDownLatch done = new CountDownLatch(1);
        DownloadEngine engine = DownloadEngine.getInstance();
        // The singleton is initialised with the application before any task is added or started.
        engine.init(app);
        engine.addTask(task);
        engine.startTask(task, new DownloadListener() {
            public void onDownloadUpdated(DownloadTask t) { }
            public void onDownloadStarted(DownloadTask t) { }
            public void onDownloadResumed(DownloadTask t) { }
            public void onDownloadPaused(DownloadTask t) { }
            public void onDownloadRemoved(DownloadTask t) { }
            public void onDownloadSucceeded(DownloadTask t) { outcomes.add("succeeded"); done.countDown(); }
            public void onDownloadFailed(DownloadTask t) { outcomes.add("failed"); done.countDown(); }
        });

        // If neither outcome arrives within 20 seconds, the test fails.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // the other part finishes within moments: it must give no second outcome
        Thread.sleep(300);
        // The file is read back from the path DeviceInfo gives for that file name.
        assertArrayEquals(data, Files.readAllBytes(DeviceInfo.getUpdateFile("M1test.ota").toPath()));
        // two parts of 150 KB, one request each
        assertEquals(2, ranges.size());
        // 150 * 1024 = 153600. The second part ends at 307199, the last index of the data. On
        // failure the message shows the ranges list.
        assertTrue(ranges.toString(), ranges.contains("bytes=0-153599") && ranges.contains("bytes=153600-307199"));
        // The task is read back from the SQLite store, so its state and byte count are checked as
        // they were saved.
        DownloadTask stored = SqliteDownloadTaskStore.getInstance(engine, app).findById("task1");
        assertEquals(DownloadState.DOWNLOADED.name(), stored.getState());
        assertEquals(data.length, stored.getCurrentBytes());
        // Exactly one outcome, succeeded, must have fired, even after the 300 ms wait.
        assertEquals("[succeeded]", outcomes.toString());
    }
}
