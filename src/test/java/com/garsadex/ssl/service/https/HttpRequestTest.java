/*
 * Exercises HttpRequest and MultiHttpRequest against the server's echo endpoint, which answers
 * with JSON describing the request it got. Query switches such as size, status and setcookie shape
 * its answer. The tests cover GET and POST bodies, replaceable data targets and sources,
 * certificate checks over HTTPS, progress callbacks, the body as one stream, close and error
 * rules, and batches. Live-object counters on the shadows are read before and compared after close
 * to show that native objects are freed. Target and Source are small implementations whose answer
 * field decides what their callbacks return.
 */
package com.garsadex.ssl.service.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garsadex.SdkTestSupport;
import com.garsadex.sdk.base.SFSDKFlags;
import com.garsadex.stubs.Engine;
import com.garsadex.stubs.ShadowHttpInputStream;
import com.garsadex.stubs.ShadowHttpRequest;
import com.garsadex.stubs.ShadowHttpResponse;
import com.garsadex.stubs.ShadowMultiHttpRequest;
import com.garsadex.stubs.ShadowVpnServiceBuilder;
import com.garsadex.stubs.VpnServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private VpnServerStandIn server;
    private String echo;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        ShadowVpnServiceBuilder.reset();
        server = new VpnServerStandIn().start();
        echo = server.getUrl() + "/echo";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getWithParametersHeadersAndCookies() throws Exception {
        // Only this test starts the SDK; the other requests run without it.
        SdkTestSupport.startSdk(SFSDKFlags.FLAGS_VPN_MODE_L3VPN);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        // A null value is still sent, as an empty parameter: the echo reports an empty string for
        // it.
        params.put("empty", null);
        // Each setcookie switch makes the server send one Set-Cookie header; getCookies then
        // returns the request's own cookies followed by the received ones, in order, joined by
        // semicolons with no spaces.
        try (HttpRequest get = HttpRequest.get(echo + "?setcookie=sid=42&setcookie=lang=en", params)) {
            Map<String, String> cookies = new LinkedHashMap<>();
            cookies.put("k", "v");
            cookies.put("k2", "w");
            get.setRequestHeader("X-App", "demo").setCookies(cookies);
            assertEquals(200, get.getResponseCode());
            JSONObject json = new JSONObject(get.getResponse());
            assertEquals("GET", json.getString("method"));
            assertEquals("a b", json.getJSONObject("query").getString("q"));
            assertEquals("", json.getJSONObject("query").getString("empty"));
            assertEquals("demo", json.getJSONObject("headers").getString("x-app"));
            assertEquals("v w", json.getJSONObject("cookies").getString("k") + " " + json.getJSONObject("cookies").getString("k2"));
            // The header map key is spelled Set-cookie, and each value keeps its Path attribute.
            assertEquals(Arrays.asList("sid=42; Path=/", "lang=en; Path=/"), get.getHeaderList().get("Set-cookie"));
            assertEquals("k=v;k2=w;sid=42;lang=en", get.getCookies());
        }
    }

    @Test
    public void postSendsParametersBodyBytesOrFile() throws Exception {
        JSONObject form = post(HttpRequest.post(echo, Collections.singletonMap("a", "1")));
        assertEquals("POST", form.getString("method"));
        assertEquals("1", form.getJSONObject("form").getString("a"));

        // The later setPostBody(null) clears the earlier body, so zero bytes arrive.
        assertEquals(0, post(HttpRequest.post(echo).setPostBody("x=1").setPostBody(null)).getInt("bodyLength"));

        // The echo reports this body as Base64, decoded here for a byte-for-byte comparison that
        // includes 0 and 0xff.
        byte[] bytes = {0, 1, 2, (byte) 0xff};
        JSONObject data = post(HttpRequest.post(echo).setPostData(bytes));
        assertArrayEquals(bytes, Base64.getDecoder().decode(data.getString("bodyBase64")));

        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // FileInfo takes the file, an extra body, a content type and a part boundary; the uploaded
        // body has to contain the file's text.
        JSONObject upload = post(HttpRequest.post(echo).setPostFile(new FileInfo(file, "note=hi", "text/plain", "XyZ")));
        assertTrue(upload.getString("body").contains("file content"));
    }

    /** A data target takes the whole body; a source gives it; a negative answer from either fails the request. */
    @Test
    public void dataTargetAndSource() throws Exception {
        List<String> calls = new ArrayList<>();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (HttpRequest get = HttpRequest.get(echo + "?size=20000")) {
            // The second setDataTarget replaces the first, whose answer 0 makes onWrite throw, so
            // any write to it fails the test. setSize is recorded first with the full 20000, and
            // getResponse is empty because the body went to the target.
            get.setDataTarget(new Target(calls, received, 0)).setDataTarget(new Target(calls, received, 1));
            assertEquals(200, get.getResponseCode());
            assertEquals("", get.getResponse());
        }
        assertEquals("setSize 20000", calls.get(0));
        assertArrayEquals(VpnServerStandIn.sizedBody(20000), received.toByteArray());
        try (HttpRequest get = HttpRequest.get(echo + "?size=10")) {
            // Removing the target with null sends the body back through getResponse; a sized body
            // repeats the alphabet from a, so 10 bytes are a to j.
            get.setDataTarget(new Target(calls, received, 1)).setDataTarget(null);
            assertEquals("abcdefghij", get.getResponse());
        }
        // A target answering -1 from onWrite makes the request fail with SFException.
        try (HttpRequest get = HttpRequest.get(echo + "?size=10").setDataTarget(new Target(calls, received, -1))) {
            assertThrows(SFException.class, get::getResponseCode);
        }

        byte[] payload = "hello source".getBytes(StandardCharsets.UTF_8);
        // With answer 1, onRead returns the real byte count and the echo gets the whole text; with
        // -1 it still copies the data but reports failure, and the POST fails.
        assertEquals("hello source", post(HttpRequest.post(echo).setDataSource(new Source(payload, 1))).getString("body"));
        try (HttpRequest post = HttpRequest.post(echo).setDataSource(new Source(payload, -1))) {
            assertThrows(SFException.class, post::getResponse);
        }
    }

    @Test
    public void certificateVerifierDecidesOnTheServerCertificate() throws Exception {
        List<SSLSession> sessions = new ArrayList<>();
        try (HttpRequest get = HttpRequest.get(server.getHttpsUrl() + "/echo")) {
            // The verifier gets the server's SSLSession and its return value decides the
            // connection: add returns true here, so this one accepts.
            get.setCertificateVerifier(session -> sessions.add(session));
            assertEquals("https", new JSONObject(get.getResponse()).getString("scheme"));
        }
        assertEquals(VpnServerStandIn.getCertificate(), sessions.get(0).getX509Certificate());

        try (HttpRequest get = HttpRequest.get(server.getHttpsUrl() + "/echo").setCertificateVerifier(session -> false)) {
            assertThrows(SFException.class, get::getResponse);
        }
    }

    @Test
    public void progressIsReportedAndANonZeroAnswerAborts() throws Exception {
        List<Long> progress = new ArrayList<>();
        try (HttpRequest get = HttpRequest.get(echo + "?size=20000")) {
            // length is the total body size and now the bytes so far; returning 0 lets the
            // download go on, so any other length aborts it, and the last report must equal the
            // full 20000.
            get.setDownloadProgressListener((length, now) -> {
                progress.add(now);
                return length == 20000 ? 0 : 1;
            });
            assertEquals(20000, get.getResponse().length());
        }
        assertEquals(20000L, (long) progress.get(progress.size() - 1));
        // A listener that always answers 1 aborts the download, which fails with SFException.
        try (HttpRequest get = HttpRequest.get(echo + "?size=20000").setDownloadProgressListener((length, now) -> 1)) {
            assertThrows(SFException.class, get::getResponse);
        }
    }

    @Test
    public void bodyAsOneStream() throws Exception {
        // Counts open native streams so the test can show that closing the stream frees its native
        // side.
        int streams = ShadowHttpInputStream.openStreams();
        try (HttpRequest get = HttpRequest.get(echo + "?size=30")) {
            InputStream in = get.getInputStream();
            // getInputStream returns the same stream each time; 30 bytes are the alphabet followed
            // by its first four letters.
            assertSame(in, get.getInputStream());
            assertEquals("abcdefghijklmnopqrstuvwxyzabcd", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            in.close();
            assertEquals(streams, ShadowHttpInputStream.openStreams());
            assertThrows(IOException.class, in::read);
        }
    }

    /** Close frees every native object once; failures are SFExceptions, 4xx is an answer. */
    @Test
    public void closeAndErrors() throws Exception {
        // After close, the live count is back to its start value, and a second close, reading,
        // cookies, the stream and setters all throw IllegalStateException.
        int live = ShadowHttpRequest.liveObjects();
        HttpRequest request = HttpRequest.get(echo + "?status=404").setDataSource(new Source(new byte[0], 0))
                .setCertificateVerifier(session -> true).setDataTarget(new Target(new ArrayList<>(), new ByteArrayOutputStream(), 1));
        // A 404 is an answer: getResponseCode returns it rather than throwing, even with a source,
        // a verifier and a target set.
        assertEquals(404, request.getResponseCode());
        request.close();
        assertEquals(live, ShadowHttpRequest.liveObjects());
        for (ThrowingRunnable use : new ThrowingRunnable[] {request::close, request::getResponse, request::getCookies,
                request::getInputStream, () -> request.setPostBody("x"), () -> request.setFollowRedirects(true)}) {
            assertThrows(IllegalStateException.class, use);
        }

        // freePort binds port 0 and closes at once, so nothing listens there, the connection is
        // refused and the request fails with SFException.
        try (HttpRequest refused = HttpRequest.get("http://127.0.0.1:" + freePort() + "/echo")) {
            assertThrows(SFException.class, refused::getResponseCode);
        }
        // An empty URL, a null URL, a null inside a batch URL list, and URL and method lists of
        // different lengths are argument errors.
        for (ThrowingRunnable bad : new ThrowingRunnable[] {() -> HttpRequest.get(""), () -> HttpRequest.post(null, null),
                () -> MultiHttpRequest.get(Arrays.asList(echo, null)),
                () -> MultiHttpRequest.createRequests(Arrays.asList(echo, echo), Arrays.asList("GET"))}) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    /** Each URL is reported in order with its error code and response (null when it failed); close frees them. */
    @Test
    public void batchReportsEveryUrl() throws Exception {
        // Counters taken before the batch; after execute two responses stay alive, since the
        // refused URL has none, until close frees them.
        int responses = ShadowHttpResponse.liveResponses();
        int live = ShadowMultiHttpRequest.liveObjects();
        String refused = "http://127.0.0.1:" + freePort() + "/echo";
        List<String> results = new ArrayList<>();
        MultiHttpRequest batch = MultiHttpRequest.createRequests(
                Arrays.asList(echo + "?x=1", echo + "?status=500&size=3", refused), Arrays.asList("post", "GET", "GET"));
        batch.setResultCallback((url, error, response) -> {
            try {
                // Each result line is the URL's path and query, the error code, then the status
                // and body; the regex reduces an echo JSON to its method, while the 500 answer's
                // 3-byte body abc has no method field and stays whole.
                results.add(url.substring(url.lastIndexOf('/')) + " " + error + " " + (response == null ? null
                        : response.getResponseCode() + " " + new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                        .replaceAll("(?s).*\"method\":\"(\\w+)\".*", "$1")));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return 0;
        });
        // execute returns 1 here, with one of three URLs refused; that URL is reported with error
        // 7 and a null response.
        assertEquals(1, batch.execute());
        assertEquals(Arrays.asList("/echo?x=1 0 200 POST", "/echo?status=500&size=3 0 500 abc", "/echo 7 null"), results);
        assertEquals(responses + 2, ShadowHttpResponse.liveResponses());
        batch.close();
        assertEquals(responses, ShadowHttpResponse.liveResponses());
        assertEquals(live, ShadowMultiHttpRequest.liveObjects());
        assertThrows(IllegalStateException.class, batch::execute);
    }

    /**
     * Takes over the request, asserts a 200, parses the body as JSON and closes the request before
     * returning.
     */
    private static JSONObject post(HttpRequest request) throws Exception {
        try (HttpRequest post = request) {
            assertEquals(200, post.getResponseCode());
            return new JSONObject(post.getResponse());
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * answer 0 marks a target that must not be written, a negative answer reports failure, and any
     * other answer returns the count of bytes taken.
     */
    private static final class Target implements HttpRequest.DataTarget {
        private final List<String> calls;
        private final ByteArrayOutputStream out;
        private final int answer;

        Target(List<String> calls, ByteArrayOutputStream out, int answer) {
            this.calls = calls;
            this.out = out;
            this.answer = answer;
        }

        public void setSize(int size) {
            calls.add("setSize " + size);
        }

        public void reset() {
            calls.add("reset");
        }

        public int onWrite(ByteBuffer buffer) {
            if (answer == 0) {
                throw new AssertionError("replaced target written");
            }
            int n = buffer.remaining();
            // Writes the remaining bytes straight from the buffer's backing array, starting at its
            // position.
            out.write(buffer.array(), buffer.position(), n);
            return answer < 0 ? -1 : n;
        }
    }

    private static final class Source implements HttpRequest.DataSource {
        private final ByteBuffer data;
        private final int answer;

        Source(byte[] data, int answer) {
            this.data = ByteBuffer.wrap(data);
            this.answer = answer;
        }

        public int getSize() {
            return data.capacity();
        }

        public int onRead(ByteBuffer buffer) {
            // Copies as many bytes as the target has room for and the source still holds, then
            // advances the source past them.
            int n = Math.min(buffer.remaining(), data.remaining());
            buffer.put(data.array(), data.position(), n);
            data.position(data.position() + n);
            return answer < 0 ? -1 : n;
        }
    }
}
