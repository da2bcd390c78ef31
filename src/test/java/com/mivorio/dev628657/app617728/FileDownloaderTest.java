/*
 * Tests the FileDownloader service against an HttpServer bound to loopback and holds the helpers
 * that CacheTest reuses. serve starts the server and reloads the served bytes and both latches.
 * listen records local broadcasts as short strings, and download builds a request that refuses
 * text/html. The cancel test runs onHandleIntent on its own thread, while the /slow handler blocks
 * between its two writes. One latch tells the test the transfer is under way, and the other lets
 * the handler finish, including in tearDown.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The key prefix for every extra the downloader reads and sends.
     */
    static final String EXTRA = "com.mivorio.dev628657.app617728.extra.";
    /**
     * The downloader's broadcast actions are this prefix plus a state such as DOWNLOADING or
     * ERROR.
     */
    static final String DOWNLOADER = "com.mivorio.dev628657.app617728.FileDownloader.broadcast.";
    /**
     * The expected download contents, reloaded on each serve call from the chime asset in the
     * source tree.
     */
    static byte[] audio;
    static CountDownLatch halfSent;
    static CountDownLatch release;
    private HttpServer server;

    /**
     * A loopback server: /a.wav is a small audio file, /page an html page and /slow sends 2 MiB of
     * 3 and waits for release before the rest.
     */
    static HttpServer serve() throws IOException {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        audio = Files.readAllBytes(Paths.get("src/main/assets/Audio151119/chime.wav"));
        halfSent = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, and url reads back the port actually chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.equals("/slow");
                // 3 << 20 is 3,145,728 bytes. A new byte array is all zeros, so the size is the
                // only thing that matters here.
                byte[] body = slow ? new byte[3 << 20] : audio;
                // Only /page is served as text/html, which is the type the download requests list
                // as unacceptable.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
                // The response length is fixed up front, so the client expects the full 3 MiB even
                // while the handler is paused.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                if (slow) {
                    // 2 << 20 is the first 2 MiB, flushed so the client has really received it
                    // before halfSent opens.
                    out.write(body, 0, 2 << 20);
                    out.flush();
                    halfSent.countDown();
                    try {
                        // The wait gives up after 10 seconds and then sends the rest anyway,
                        // because the result of await is ignored.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The remaining 1 MiB starts at offset 2 MiB, which completes the declared 3
                    // MiB.
                    out.write(body, 2 << 20, 1 << 20);
                } else {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Forgets the static state an earlier test left: local receivers and registered cache maps.
     */
    /**
     * Records the last part of each action received, with its STATUS extra when it has one.
     */
    static List<String> listen(String... actions) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The text is the part of the action after its last dot, plus ":" and STATUS when
                // present, for example "STATUS_CHANGE:QUEUED".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The list only fills as broadcasts are delivered, so callers read it after running
        // services or idling.
        return received;
    }

    static List<String> listenToDownloader() {
        return listen(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED",
                DOWNLOADER + "ERROR", DOWNLOADER + "CANCELLED");
    }

    static Intent download(String uri, File to) {
        Intent intent = new Intent(TestHost.app(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getPath());
        // Marking text/html unacceptable is what turns the /page response into an error.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Before
    public void setUp() throws IOException {
        TestHost.reset();
        server = serve();
    }

    @After
    public void tearDown() {
        // Opening release first lets a /slow handler still waiting return before the server stops
        // without delay.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsFileWithProgress() throws IOException {
        List<String> received = listenToDownloader();
        File to = new File(TestHost.app().getFilesDir(), "a.wav");
        TestHost.app().startService(download(url(server, "/a.wav"), to));
        TestHost.runStartedServices();
        // A file this small gives a single progress broadcast between start and finish.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), received);
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void closedPortAndHtmlAreErrors() throws IOException {
        List<String> received = listenToDownloader();
        // Binding a socket claims a free port, and closing it leaves that port with no listener,
        // so the connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress());
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/a.wav";
        socket.close();
        File to = new File(TestHost.app().getFilesDir(), "a.wav");
        TestHost.app().startService(download(closed, to));
        TestHost.app().startService(download(url(server, "/page"), to));
        TestHost.runStartedServices();
        // Both queued downloads are handled in order, each ending in ERROR, and neither leaves a
        // file behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), received);
        assertFalse(to.exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        List<String> received = listenToDownloader();
        final String uri = url(server, "/slow");
        final File to = new File(TestHost.app().getFilesDir(), "slow.wav");
        // The service is built and created directly so that onHandleIntent can run on a separate
        // thread.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // This call blocks until the /slow handler sends the rest of the body.
                downloader.onHandleIntent(download(uri, to));
            }
        };
        thread.start();
        // The cancel is sent only once 2 MiB has been sent, so it hits a download already in
        // progress.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // onStartCommand is called on the test thread while the handler thread is still reading,
        // so the cancel must reach the running download.
        downloader.onStartCommand(new Intent("com.mivorio.dev628657.app617728.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // Letting the server finish shows that the cancel, not a stalled transfer, is what stops
        // the download.
        release.countDown();
        thread.join(10000);
        // Idling delivers the broadcasts that were sent from the handler thread.
        TestHost.idle();
        assertTrue(received.contains("CANCELLED"));
        assertFalse(received.contains("DOWNLOADED"));
        assertFalse(to.exists());

        // A cancel with nothing to cancel, queued as the host does, is no download either.
        received.clear();
        // This cancel goes through startService, as the host would send it, while no download is
        // running.
        TestHost.app().startService(new Intent("com.mivorio.dev628657.app617728.FileDownloader.action.CANCEL",
                null, TestHost.app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri));
        TestHost.runStartedServices();
        // The idle cancel must send no broadcast at all, not even CANCELLED.
        assertEquals(new ArrayList<String>(), received);
    }
}
