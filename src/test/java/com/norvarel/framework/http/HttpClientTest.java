/*
 * Robolectric tests that drive HttpClient and HttpManager against a local MockWebServer and check,
 * through the Recorder callback, which callbacks arrive and in what order. Settings, interceptors,
 * the default client and the DNS resolver are process-wide singletons, so setUp restarts the
 * manager with this test's server and no API key, and the HTTP DNS test undoes its changes in
 * finally. Asynchronous results are delivered on the main looper, so tests call await to run it
 * until the expected number of events has been recorded.
 */
package com.norvarel.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.http.basic.ApiService;
import com.norvarel.framework.http.basic.HttpSettings;
import com.norvarel.framework.http.callback.DownloadCallback;
import com.norvarel.framework.http.callback.ResponseCallback;
import com.norvarel.framework.http.dns.HttpDnsHelper;
import com.norvarel.framework.http.interceptor.Interceptor;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.framework.http.model.DownloadTask;
import com.norvarel.framework.http.model.JFError;
import com.norvarel.framework.http.model.RequestType;
import com.norvarel.framework.http.model.ResponseEvent;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static final Map<String, String> NO_PARAMS = Collections.emptyMap();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for every test, so each test gets its own server, client
     * and event list.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Answers DNS-over-HTTPS queries; only the HTTP DNS test starts it.
     */
    private final MockWebServer doh = new MockWebServer();
    private final HttpClient client = new HttpClient();
    private final RequestUtils.Builder builder = new RequestUtils.Builder();
    /**
     * A thread-safe list, since callbacks may be added from network threads while the test thread
     * reads it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * volatile because onProgress may run on OkHttp's threads while the test thread reads the
     * value.
     */
    private volatile String progress;

    /**
     * Target type for the JSON tests; Gson fills name by field name.
     */
    public static class User {
        String name;
    }

    /**
     * A minimal lifecycle source: Robolectric drives the Activity, and onDestroy emits DESTROY,
     * which ends any request bound with bindUntilEvent.
     */
    public static class LifecycleActivity extends Activity implements LifecycleProvider<ActivityEvent> {
        private final BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.create();

        @Override
        protected void onDestroy() {
            // Emitted before super.onDestroy, so bound requests are cut off while the Activity is
            // still being torn down.
            lifecycle.onNext(ActivityEvent.DESTROY);
            super.onDestroy();
        }

        @Override
        public Observable<ActivityEvent> lifecycle() {
            return lifecycle;
        }

        @Override
        public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
            return RxLifecycle.bindUntilEvent(lifecycle, event);
        }

        @Override
        public <T> LifecycleTransformer<T> bindToLifecycle() {
            // A call here fails the test, so requests must bind through bindUntilEvent.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Records failures and completion as strings in events and success bodies as they are, and
     * keeps only the latest progress as bytes/total. It extends DownloadCallback so one class
     * serves plain, upload and download calls.
     */
    class Recorder extends DownloadCallback {
        @Override
        public void onSuccess(Object body) {
            events.add(body);
        }

        @Override
        public void onFailed(APIStatus status) {
            events.add("failed " + status.code + " " + status.data);
        }

        @Override
        public void onCompleted() {
            events.add("completed");
        }

        @Override
        public void onProgress(long bytes, long total) {
            progress = bytes + "/" + total;
        }
    }

    @Before
    public void setUp() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpManager.getInstance().setBaseUrl(server.url("/").toString()).setApiKey(null).start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private ApiService service() {
        return client.createDefaultService();
    }

    /** Runs the main thread until count callbacks have arrived. */
    private void await(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; after that the caller's assertions see
        // whatever has arrived.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            // Runs the callbacks posted to the main looper meanwhile; Robolectric's looper holds
            // them until idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * tempPath and savePath sit in subfolders that do not exist yet, so a passing download shows
     * that parent folders are created.
     */
    private DownloadTask task(boolean synchronous) throws IOException {
        File dir = folder.newFolder();
        DownloadTask task = new DownloadTask();
        task.tempPath = new File(dir, "tmp/file.part").getPath();
        task.cachePath = new File(dir, "file.cache").getPath();
        task.savePath = new File(dir, "saved/file").getPath();
        task.synchronous = synchronous;
        return task;
    }

    @Test
    public void startAppliesSettingsAndInterceptors() throws Exception {
        final List<Object> heard = new CopyOnWriteArrayList<>();
        // The interceptor joins the process-wide list and stays there for later tests.
        HttpManager.getInstance().setBaseUrl("").setApiKey("secret").addInterceptor(new Interceptor() {
            @Override
            public void onResponse(ResponseEvent event) {
                heard.add(event.response.code());
            }

            @Override
            public void onError(JFError error) {
                heard.add("error " + error.response.code());
            }
        }).start();
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(404));
        // Each request is awaited before the next is sent, so the two queued responses go to a and
        // b in that order.
        client.sendRequest(builder, service().get("a", NO_PARAMS), new Recorder());
        await(1);
        client.sendRequest(builder, service().get("b", NO_PARAMS), new Recorder());
        await(2);

        // The base URL set in setUp is still in place after this start.
        assertEquals(server.url("/").toString(), HttpSettings.getInstance().baseUrl);
        // takeRequest returns the first recorded request, the one to a.
        assertEquals("secret", server.takeRequest().getHeader("apiKey"));
        // Both responses reach onResponse, and the 404 also reaches onError after it.
        assertEquals(Arrays.asList(200, 404, "error 404"), heard);
    }

    @Test
    public void sendRequestDeliversStringBodyUntilActivityDestroyed() throws Exception {
        // setup() runs the Activity up to resumed, so it emits no DESTROY until destroy() is
        // called.
        ActivityController<LifecycleActivity> screen = Robolectric.buildActivity(LifecycleActivity.class).setup();
        builder.context = screen.get();
        server.enqueue(new MockResponse().setBody("hello"));
        client.sendRequest(builder, service().get("a", Collections.singletonMap("page", "2")), new Recorder());
        await(1);
        assertEquals(Arrays.asList("hello"), events);
        RecordedRequest request = server.takeRequest();
        // The query map is sent as the query string, giving the path /a?page=2.
        assertEquals("/a?page=2", request.getPath());
        // setUp cleared the API key, so no header is added.
        assertNull(request.getHeader("apiKey"));

        server.enqueue(new MockResponse().setBody("too late"));
        client.sendRequest(builder, service().get("b", NO_PARAMS), new Recorder());
        // The Activity is destroyed right after sending; the wait and idle that follow show the
        // late body never reaches onSuccess.
        screen.destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("hello"), events);
    }

    @Test
    public void sendRequestWithTypeParsesJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"ann\"}"));
        // The text body is parsed into User, so onSuccess receives a User instead of a String.
        client.sendRequestWithType(builder, service().get("user", NO_PARAMS), User.class, new Recorder());
        await(1);
        assertEquals("ann", ((User) events.get(0)).name);
    }

    @Test
    public void executeSyncReturnsParsedObject() {
        server.enqueue(new MockResponse().setBody("{\"name\":\"bob\"}"));
        // executeSync blocks and returns the parsed object directly, so no await is needed.
        assertEquals("bob", client.executeSync(service().getSync("user"), User.class, new Recorder()).name);
    }

    @Test
    public void downloadFileSavesBodyAndCleansUp() throws Exception {
        // The same check runs once for a synchronous and once for an asynchronous task, with
        // events cleared each round.
        for (boolean synchronous : new boolean[] {true, false}) {
            events.clear();
            DownloadTask task = task(synchronous);
            // The cache file exists beforehand so that its deletion can be checked.
            assertTrue(new File(task.cachePath).createNewFile());
            server.enqueue(new MockResponse().setBody("file body"));
            Recorder callback = new Recorder();
            // The service is built on the download client, and the same Recorder serves as both
            // the progress listener and the result callback.
            client.downloadFile(builder, client.createServiceForType(RequestType.Download, callback).download("file"), task, callback);
            await(2);

            // onSuccess receives the DownloadTask itself, then onCompleted follows.
            assertEquals(Arrays.asList(task, "completed"), events);
            assertEquals("file body", new String(Files.readAllBytes(new File(task.savePath).toPath()), "UTF-8"));
            assertTrue(!new File(task.tempPath).exists() && !new File(task.cachePath).exists());
            // The body is 9 bytes long, so the last progress report is 9 of 9.
            assertEquals("9/9", progress);
        }
    }

    @Test
    public void uploadReportsProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        Recorder callback = new Recorder();
        // A five-byte body, so progress must end at 5/5 and the server must receive the bytes
        // unchanged.
        RequestBody body = RequestBody.create(HttpClient.MEDIA_OCTET_STREAM, "12345");
        // The service is built on the upload client, which counts bytes as they are written.
        client.sendRequest(builder, client.createServiceForType(RequestType.Upload, callback).post("upload", body), callback);
        await(1);

        assertEquals(Arrays.asList("stored"), events);
        assertEquals("5/5", progress);
        assertEquals("12345", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void sendSubscribeDeliversRawBodyThenCompletes() throws Exception {
        server.enqueue(new MockResponse().setBody("raw"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
        final Recorder recorder = new Recorder();
        // Forwards to a Recorder so that sendSubscribe's deliveries land in the shared events
        // list.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object body) {
                recorder.onSuccess(body);
            }

            @Override
            public void onFailed(APIStatus status) {
                recorder.onFailed(status);
            }

            @Override
            public void onCompleted() {
                recorder.onCompleted();
            }
        };
        client.sendSubscribe(builder, service().get("s", NO_PARAMS), callback);
        await(2);
        client.sendSubscribe(builder, service().get("t", NO_PARAMS), callback);
        // await counts all events so far: each request yields a result and then onCompleted, so
        // two requests make four.
        await(4);
        // onCompleted follows the failure too, and the 500 response's body becomes the failure
        // data.
        assertEquals(Arrays.asList("raw", "completed", "failed 500 oops", "completed"), events);
    }

    @Test
    public void offlineRequestsFailWithoutSending() throws Exception {
        // With no active network, NetworkChecker fails every call before anything is sent.
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Both calls return null and report the offline failure once each.
        assertNull(client.sendRequest(builder, service().get("a", NO_PARAMS), new Recorder()));
        assertNull(client.downloadFile(builder, service().download("f"), task(true), new Recorder()));

        String offline = "failed -10000 No network connection";
        assertEquals(Arrays.asList(offline, offline), events);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void httpDnsResolvesHostsAfterFiveErrors() throws Exception {
        HttpSettings settings = HttpSettings.getInstance();
        // Turned on only here and off again in finally, since the settings are shared by all
        // tests.
        settings.httpDnsEnabled = true;
        // RFC 8484 stand-in: A -> 127.0.0.1 for any name, other types an empty answer.
        doh.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query arrives base64-encoded in the dns parameter, which is how
                // DNS-over-HTTPS GET requests carry it.
                byte[] q = ByteString.decodeBase64(request.getRequestUrl().queryParameter("dns")).toByteArray();
                boolean a = q[q.length - 3] == 1;
                // The answer copies the query's first two bytes and everything from byte 12 on, so
                // it echoes the query it answers.
                Buffer m = new Buffer().write(q, 0, 2).writeShort(0x8180)
                        .writeShort(1).writeShort(a ? 1 : 0).writeShort(0).writeShort(0)
                        .write(q, 12, q.length - 12);
                if (a) {
                    m.writeShort(0xC00C).writeShort(1).writeShort(1).writeInt(60).writeShort(4).write(new byte[] {127, 0, 0, 1});
                }
                return new MockResponse().setHeader("Content-Type", "application/dns-message").setBody(m);
            }
        });
        // Bound to loopback like the main server; httpDnsUrl is set right after, before anything
        // starts HTTP DNS.
        doh.start(InetAddress.getByName("127.0.0.1"), 0);
        settings.httpDnsUrl = doh.url("/dns-query").toString();
        // The same shared resolver that the default client was built with, so starting it changes
        // lookups for that client.
        HttpDnsHelper dns = HttpDnsHelper.getInstance(App.get());
        try {
            // Errors add to one count over all requests, so earlier tests may have added some.
            for (int i = 1; i <= 5 && !dns.isStarted(); i++) {
                // An error Observable fails without any network traffic; await(i) waits for the
                // i-th recorded failure.
                client.sendRequest(builder, Observable.<Response<String>>error(new IOException("down")), new Recorder());
                await(i);
            }
            // Five errors, counted together with any from earlier tests, must have started HTTP
            // DNS.
            assertTrue(dns.isStarted());

            events.clear();
            server.enqueue(new MockResponse().setBody("via http dns"));
            // A name under the .test domain, so the request reaching the local server shows the
            // lookup went through the DNS-over-HTTPS server.
            client.sendRequest(builder, service().get("http://game.test:" + server.getPort() + "/", NO_PARAMS), new Recorder());
            await(1);
            assertEquals(Arrays.asList("via http dns"), events);
        } finally {
            // Started HTTP DNS refuses IP literals, and nothing stops it: later tests get a new one.
            settings.httpDnsEnabled = false;
            // Clearing the singleton by reflection makes the next getInstance build a resolver
            // that has not been started.
            Field instance = HttpDnsHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            doh.shutdown();
        }
    }

    @Test
    public void failuresReachOnFailed() throws Exception {
        // Six queued responses, taken in order by the two asynchronous calls and the four
        // executeSync calls; the two error Observables send nothing.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setResponseCode(410).setBody("gone"));
        server.enqueue(new MockResponse().setBody("cut off").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        client.sendRequest(builder, service().get("a", NO_PARAMS), new Recorder());
        await(1);
        client.sendRequestWithType(builder, service().get("b", NO_PARAMS), User.class, new Recorder());
        await(2);
        // An IOException is reported as code 500 with its message as data.
        client.sendRequest(builder, Observable.<Response<String>>error(new IOException("reset")), new Recorder());
        await(3);
        Response<String> unavailable = Response.error(503, ResponseBody.create(null, ""));
        // An HttpException keeps its response's 503 code and uses the exception message as data.
        client.sendRequest(builder, Observable.<Response<String>>error(new HttpException(unavailable)), new Recorder());
        await(4);
        // Synchronous calls take the remaining four responses in order and return null on every
        // failure.
        assertNull(client.executeSync(service().getSync("c"), User.class, new Recorder()));
        assertNull(client.executeSync(service().getSync("d"), User.class, new Recorder()));
        assertNull(client.executeSync(service().getSync("e"), User.class, new Recorder()));
        assertNull(client.executeSync(service().getSync("f"), User.class, new Recorder()));

        // For example, a 200 with a body that is not JSON fails with -10000 through
        // sendRequestWithType but with 200 and null data through executeSync.
        assertEquals(Arrays.asList("failed 404 missing", "failed -10000 not json", "failed 500 reset",
                "failed 503 HTTP 503 Response.error()", "failed 200 null", "failed 200 null", "failed 410 gone",
                "failed 500 unexpected end of stream"), events);
    }

    @Test
    public void downloadFailsAfterThreeRetries() throws Exception {
        // Four 500 responses: the first attempt plus three retries from RetryPolicy.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        Recorder callback = new Recorder();
        // A synchronous task, so the final failure is recorded before downloadFile returns and no
        // await is needed.
        client.downloadFile(builder, service().download("file"), task(true), callback);

        // After the fourth error, RetryPolicy passes it on, and it arrives as -10000 with the
        // exception's text as data.
        assertEquals(Arrays.asList("failed -10000 retrofit2.adapter.rxjava2.HttpException: HTTP 500 Server Error"), events);
        // Four requests in total confirm exactly three retries.
        assertEquals(4, server.getRequestCount());
    }
}
