/*
 * Runs NetHelper against a JDK HttpServer on a free local port, started fresh before each test and
 * stopped after it. The shared replies handler records each request in seen and answers by path in
 * the JSON shape NetHelper parses. That is success, total and data, or code and message on
 * failure. Requests are asynchronous, so await polls a Result while idling the main looper, where
 * NetHelper posts its callbacks. NetHelper is a singleton, so each test re-inits it with this
 * server's base url and stops it afterwards; the https test re-inits it again against its own
 * server.
 */
package com.zenbeno.androidcore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * NetHelper against a real HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {

    private HttpServer server;
    /** Each request the server got: path, Content-Type, Cookie and body, joined by '|'. */
    private final List<String> seen = new CopyOnWriteArrayList<String>();
    private String base;

    /** What a listener was told, and whether on the main thread. */
    static class Result implements NetRequestListener {
        /**
         * Stays null until a callback arrives, which is what await and the cancel test look for.
         */
        String text;

        @Override
        public void onSuccess(String url, JSONArray data, int total) {
            // The last part records whether the callback ran on the main looper's thread.
            text = "ok " + url + " " + data + " " + total + " " + (Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void onFail(String url, String code, String msg) {
            text = "fail " + url + " " + code + " " + msg;
        }
    }

    private final HttpHandler replies = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws java.io.IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                body.write(b);
            }
            String path = exchange.getRequestURI().getPath();
            seen.add(path + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body.toString("UTF-8"));
            String reply;
            if (path.equals("/list")) {
                // The cookie value carries the server's port, so it differs from one server
                // instance to the next.
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + server.getAddress().getPort() + "; Path=/");
                reply = "{\"success\":true,\"total\":2,\"data\":[{\"id\":1},{\"id\":2}]}";
            } else if (path.equals("/one")) {
                reply = "{\"success\":true,\"total\":1,\"data\":{\"id\":3}}";
            } else if (path.equals("/echo")) {
                // The total is the body length, so replies to requests with bodies of different
                // lengths can be told apart.
                reply = "{\"success\":true,\"total\":" + body.size() + "}";
            } else {
                // Any other path fails with code E1 and message refused.
                reply = "{\"success\":false,\"code\":\"E1\",\"message\":\"refused\"}";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count of the reply, so the body is framed exactly.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", replies);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each test re-inits the singleton with this server's base url, so relative urls such as
        // list resolve against it.
        NetHelper.getInstance().init(RuntimeEnvironment.getApplication(), 0, null, base);
    }

    @After
    public void stopServer() {
        // Stopped before the server goes, so the singleton carries no running work into the next
        // test.
        NetHelper.getInstance().stop();
        server.stop(0);
    }

    private static String await(String url, String data) throws InterruptedException {
        Result result = new Result();
        NetHelper.getInstance().request(url, data, result);
        return await(result);
    }

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds. The looper is idled each round because
     * callbacks are posted to the main thread. Returns null if no callback came.
     */
    private static String await(Result result) throws InterruptedException {
        for (int i = 0; i < 500 && result.text == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.text;
    }

    @Test
    public void requestRepliesReachTheListenerOnTheMainThread() throws Exception {
        // The JSON body is sent form-encoded as user=ann, as the first seen entry shows.
        assertEquals("ok list [{\"id\":1},{\"id\":2}] 2 true", await("list", "{\"user\":\"ann\"}"));
        // A single object in data is handed on as a one-element array. A plain-text body goes as
        // text/plain and carries the session cookie.
        assertEquals("ok one [{\"id\":3}] 1 true", await("one", "plain text"));
        // The failure callback gets the url, then the code and message from the reply.
        assertEquals("fail bad E1 refused", await("bad", ""));

        String sid = "SID=" + server.getAddress().getPort();
        // seen.get(0) is also the assertion message, so a failure shows the recorded request.
        assertTrue(seen.get(0), seen.get(0).matches("/list\\|application/x-www-form-urlencoded.*\\|user=ann"));
        // The session cookie of the first reply goes back with the later requests.
        assertEquals(sid, NetHelper.getInstance().getSessionId());
        assertTrue(seen.get(1), seen.get(1).matches("/one\\|text/plain.*\\|" + sid + "\\|plain text"));

        // Two requests to one url before either reply each get their own reply.
        Result first = new Result();
        // first is sent without waiting. The second echo, of bbb, replies with total 3, and first
        // then gets total 1, so each listener gets its own reply even though the url repeats.
        NetHelper.getInstance().request("echo", "a", first);
        assertEquals("ok echo [] 3 true", await("echo", "bbb"));
        assertEquals("ok echo [] 1 true", await(first));
    }

    /**
     * Conscrypt mode is off, so the JDK TLS stack serves both the client and the server.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void httpsRequestsCarryTheClientCertificateFromTheRawResource() throws Exception {
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "client.p12");
        // keytool makes a PKCS12 store holding one self-signed RSA key pair for CN=localhost,
        // which matches the host name the client dials.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "client", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        final byte[] bytes = Files.readAllBytes(p12.toPath());
        store.load(new ByteArrayInputStream(bytes), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust manager is built from the same store, so each side trusts the one certificate
        // both of them present.
        trust.init(store);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The server demands the client's certificate and offers the same one, which the client trusts.
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                // The server requires a client certificate, so the request succeeds only if
                // NetHelper presents one.
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        secure.createContext("/", replies);
        secure.start();
        // The client's JDK trust store points at the same file, so the server's self-signed
        // certificate is accepted. Both properties are cleared in finally.
        System.setProperty("javax.net.ssl.trustStore", p12.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // Whatever raw resource id is opened, the reader gets the PKCS12 bytes, so init reads the
        // client store made above.
        Context withRaw = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(bytes);
                    }
                };
            }
        };
        try {
            // Stopped first because startServer already inited the singleton for the plain server.
            NetHelper.getInstance().stop();
            // With 1 and the store password, the test expects init to load the client key from the
            // raw resource.
            NetHelper.getInstance().init(withRaw, 1, "secret", "https://localhost:" + secure.getAddress().getPort() + "/");
            assertEquals("ok one [{\"id\":3}] 1 true", await("one", ""));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            secure.stop(0);
        }
    }

    @Test
    public void aServerThatIsDownGivesMinusOne() throws Exception {
        // Binding port 0 picks a free port. Closing the socket leaves nothing listening there, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String down = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
        socket.close();
        // A connection failure is reported with code -1.
        assertTrue(await(down, "").startsWith("fail " + down + " -1 "));
    }

    @Test
    public void cancelledAndStoppedRequestsGetNoCallback() throws Exception {
        Result cancelled = new Result();
        NetHelper.getInstance().request("one", "", cancelled);
        // Cancelling by url drops the listener before the reply can arrive.
        NetHelper.getInstance().requestCancel("one");
        // Whenever its reply comes, no listener is left for it.
        await("bad", "");
        // Checked only after another request's callback has come through the main looper.
        assertNull(cancelled.text);

        // After stop, a request gets no callback, even after 100 ms and a looper idle.
        NetHelper.getInstance().stop();
        Result stopped = new Result();
        NetHelper.getInstance().request("one", "", stopped);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stopped.text);
    }

    @Test
    public void postSendsHeadersAndReturnsTheReplyHeaders() throws Exception {
        Map<String, String> send = new HashMap<String, String>();
        send.put("Cookie", "mine=1");
        Map<String, String> reply = new HashMap<String, String>();
        // post runs synchronously on a full url. It sends the given headers and fills reply with
        // the response headers.
        String out = NetHelper.getInstance().post(base + "list", "x", send, reply);
        assertTrue(out.startsWith("{\"success\":true"));
        // The map is looked up by exact string, so the key must match the header name exactly as
        // post stores it.
        assertEquals("SID=" + server.getAddress().getPort() + "; Path=/", reply.get("Set-cookie"));
        // The caller's Cookie header reaches the server unchanged.
        assertTrue(seen.get(0).contains("|mine=1|"));
    }
}
