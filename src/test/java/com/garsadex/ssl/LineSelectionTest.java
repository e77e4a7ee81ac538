/*
 * Tests line selection through the model singleton against local server sockets. A task resolves
 * an input host:port, probes it and reports a LineResult with a changed flag to a callback, and
 * saveSelectInfo writes the chosen line into global settings. Tasks are keyed by type, so a new
 * task of the same type replaces the running one and a cancel drops its result. Without a handler
 * results arrive on a background thread, so the callback pushes events into a blocking queue and
 * the tests wait with time limits. The Engine counts running selectors and is reset around every
 * test.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.LineSelectionTask.TaskType;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.stubs.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LineSelectionTest {

    private final LineSelectionModel model = LineSelectionModel.getInstance();
    private final SettingManager settings = SettingManager.getInstance();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket line;
    private ServerSocket full;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Application app = SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        // A mobile network (type 0), whose selected domain lines are cached.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Port 0 asks for a free ephemeral port on loopback; the tests build their host:port
        // strings from it.
        line = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
        for (Socket client : clients) {
            client.close();
        }
        line.close();
        if (full != null) {
            full.close();
        }
    }

    @Test
    public void selectSaveReselectAndResolveCandidates() throws Exception {
        String input = "localhost:" + line.getLocalPort();
        String ip = "127.0.0.1:" + line.getLocalPort();
        Results results = new Results();
        // A null handler leaves delivery on the selector's thread, so the result is read from the
        // callback's queue.
        model.postLineSelectTask(input, TaskType.OTHER, results, null);
        assertEquals("success:true", results.next());
        LineResult result = results.result;
        assertEquals(input, result.selectUrl);
        assertEquals(ip, result.vpnAddress);
        // A domain line gets type 2; the literal IP line in the third test gets type 1.
        assertEquals(2, result.lineType);
        assertEquals(Arrays.asList(ip), Arrays.asList(result.candidate));

        assertTrue(model.saveSelectInfo(input, result));
        assertEquals("127.0.0.1/localhost/" + input + "/" + input + "/" + ip,
                settings.getGlobalValue("key.string.L3VPN_HOST") + "/" + settings.getGlobalValue("twfid.host") + "/"
                        + settings.getGlobalValue("global_url") + "/" + settings.getGlobalValue("global_host_domain")
                        + "/" + settings.getGlobalValue("global_host"));

        // The overload without an input reselects from the saved line; the cached domain line is
        // reported as unchanged.
        model.postLineSelectTask(TaskType.CONNECT, results);
        assertEquals("the cached line is kept", "success:false", results.next());
        assertEquals("127.0.0.1", model.getCandidates());

        // The DNS task succeeds once candidates are cached.
        assertEquals(Boolean.TRUE, dnsResult());
    }

    @Test
    public void cancelAndReplaceRunningTasks() throws Exception {
        String hanging = fullServer();
        Results cancelled = new Results();
        model.postLineSelectTask(hanging, TaskType.OTHER, cancelled, null);
        // Waits until the hanging connect is in progress before cancelling it.
        awaitSelectors(1);
        model.doCancelLineTask(TaskType.OTHER);
        // Cancelling ends the selector, and the checks at the end show its callback never fires.
        awaitSelectors(0);

        Results replaced = new Results();
        Results replacing = new Results();
        model.postLineSelectTask(hanging, TaskType.CONNECT, replaced, null);
        awaitSelectors(1);
        // A second CONNECT task replaces the first: the new line succeeds and the hanging selector
        // ends without reporting.
        model.postLineSelectTask("127.0.0.1:" + line.getLocalPort(), TaskType.CONNECT, replacing, null);
        assertEquals("success:true", replacing.next());
        awaitSelectors(0);
        assertNull(cancelled.queue.poll());
        assertNull(replaced.queue.poll());
    }

    @Test
    public void failuresHandlerThreadAndSaveRules() throws Exception {
        Results results = new Results();
        // Port 1 on loopback has no listener here, so the connect fails; with a main-looper
        // handler the failure is posted there, so each pass idles the looper and polls for 25 ms,
        // up to about ten seconds.
        model.postLineSelectTask("127.0.0.1:1", TaskType.OTHER, results, new Handler(Looper.getMainLooper()));
        String failed = null;
        for (int i = 0; i < 400 && failed == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            failed = results.queue.poll(25, TimeUnit.MILLISECONDS);
        }
        // The ":main" suffix proves the failure callback ran on the main thread.
        assertEquals("on the handler's thread", "failed:" + LineSelectionTask.ErrorCode.NOT_CONN + ":main", failed);

        // A cancel that lands after the task's cancel check but before its post drops the result.
        CountDownLatch posted = new CountDownLatch(1);
        Handler cancelling = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                model.doCancelLineTask(TaskType.OTHER);
                posted.countDown();
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        model.postLineSelectTask("127.0.0.1:1", TaskType.OTHER, results, cancelling);
        // The latch is released inside sendMessageAtTime, after the cancel has run and before the
        // message is queued.
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(results.queue.poll());

        // A literal IP line is not cached, so it counts as changed every time.
        String ip = "127.0.0.1:" + line.getLocalPort();
        model.postLineSelectTask(ip, TaskType.OTHER, results, null);
        assertEquals("success:true", results.next());
        assertEquals(1, results.result.lineType);
        model.postLineSelectTask(ip, TaskType.OTHER, results, null);
        // Selecting the same literal IP again still reports the line as changed.
        assertEquals("success:true", results.next());

        // An empty input is rejected before any task starts.
        assertThrows(IllegalArgumentException.class, () -> model.postLineSelectTask("", TaskType.OTHER, results, null));
        // With no domain line cached the DNS task reports false.
        assertEquals("no candidates cached", Boolean.FALSE, dnsResult());

        assertFalse(model.saveSelectInfo("", results.result));
        // Saving refuses an empty input and one whose port is not a number, and writes nothing to
        // the settings.
        assertFalse(model.saveSelectInfo("vpn.example.com:port", results.result));
        assertNull(settings.getGlobalValue("global_url"));

        SdkTestSupport.resetSdk();
        // After the reset there is no network information, so doLineSelectTask refuses the task
        // and returns false.
        assertFalse("no network information", LineSelectManager.getInstance().doLineSelectTask(ip, TaskType.OTHER, results, null));
    }

    /** host:port of a local server whose accept queue is full, so a connect to it hangs. */
    private String fullServer() throws Exception {
        // A backlog of 1 lets the accept queue fill after a few connects that nobody accepts.
        full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        for (int i = 0; i < 16; i++) {
            Socket client = new Socket();
            clients.add(client);
            try {
                // Each connect gets 200 ms and up to 16 are tried; the first timeout shows the
                // queue is full. The clients stay open in the list until tearDown so the queue
                // stays full.
                client.connect(new InetSocketAddress("127.0.0.1", full.getLocalPort()), 200);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        return "127.0.0.1:" + full.getLocalPort();
    }

    private Boolean dnsResult() throws InterruptedException {
        AtomicReference<Boolean> dns = new AtomicReference<>();
        model.postDNSTask(dns::set);
        // Each pass idles the main looper, in case the answer is posted there, then sleeps 25 ms,
        // for up to about ten seconds; null means no answer came.
        for (int i = 0; i < 400 && dns.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return dns.get();
    }

    private static void awaitSelectors(int count) throws InterruptedException {
        // Polls the Engine's selector count every 25 ms for up to about five seconds before
        // asserting.
        for (int i = 0; i < 200 && Engine.getSelectorCount() != count; i++) {
            Thread.sleep(25);
        }
        assertEquals(count, Engine.getSelectorCount());
    }

    private static final class Results implements SelectLineCallback {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Volatile because the callback writes it on another thread than the one the test reads it
         * on.
         */
        volatile LineResult result;

        @Override
        public void onSelectLineSuccess(LineResult result, boolean lineChanged) {
            this.result = result;
            queue.add("success:" + lineChanged);
        }

        @Override
        public void onSelectLineFailed(int errorCode) {
            // Tags failures delivered on the main looper with ":main" so tests can tell which
            // thread ran the callback.
            queue.add("failed:" + errorCode + (Looper.myLooper() == Looper.getMainLooper() ? ":main" : ""));
        }

        String next() throws InterruptedException {
            // Waits up to ten seconds; a missing event fails the test instead of blocking forever.
            String event = queue.poll(10, TimeUnit.SECONDS);
            assertTrue("no line selection result", event != null);
            return event;
        }
    }
}
